package com.talvatra.mc17101.mixin;

import com.talvatra.mc17101.client.SignTyping;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.minecraft.client.gui.inventory.GuiEditSign;
import net.minecraft.tileentity.TileEntitySign;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.ModifyConstant;

/**
 * Adjusts LWJGL3ify's sign text input: the per-line character cap is raised, and each typed
 * chunk is cut back so the line still fits on the sign (see {@link SignTyping}).
 * Both injections are {@code require = 0}, so nothing changes when the target is absent.
 */
@Mixin(value = GuiEditSign.class, priority = 1500)
public abstract class MixinGuiEditSignLwjgl3ifyText {

    @Shadow
    private TileEntitySign field_146848_f;
    @Shadow
    private int field_146851_h;

    /** Replaces LWJGL3ify's limit of 15 in {@code onTextEvent} with 90. */
    @ModifyConstant(method = "onTextEvent", constant = @Constant(intValue = 15),
            remap = false, require = 0)
    private int btb$allowLongerTypedLines(int lwjgl3ifyLimit) {
        // The wrap below trims each chunk to what fits, so 90 only bounds the chunk and is not the
        // effective line length.
        return 90;
    }

    // Shortens the substring taken from the typed text until the edited line
    // still fits; without a current line the call runs unchanged.
    @WrapOperation(
            method = "onTextEvent",
            at = @At(value = "INVOKE",
                    target = "Ljava/lang/String;substring(II)Ljava/lang/String;"),
            remap = false,
            require = 0
    )
    private String btb$typeToBoardEdge(String typed, int begin, int end,
            Operation<String> original) {
        // field_146851_h is range-checked against field_145915_a, so a null sign or an
        // out-of-range index falls back to the unmodified substring call.
        String line = field_146848_f == null || field_146851_h < 0
                || field_146851_h >= field_146848_f.field_145915_a.length ? null
                : field_146848_f.field_145915_a[field_146851_h];
        if (line == null) {
            return original.call(typed, begin, end);
        }
        // Drops one character at a time from the end, calling SignTyping.fits up to (end - begin)
        // times. If not even one character fits, fit reaches begin and an empty string is passed
        // on.
        int fit = end;
        while (fit > begin && !SignTyping.fits(line + typed.substring(begin, fit))) {
            fit--;
        }
        return original.call(typed, begin, fit);
    }
}
