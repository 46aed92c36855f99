/*
 * Wraps each drawString call inside GuiMainMenu.drawScreen and rewrites only text that begins with
 * the vanilla brand; position, colour and all other strings pass through unchanged.
 */
package com.talvatra.mc17101.mixin;

import com.talvatra.mc17101.core.ModInfo;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.minecraft.client.gui.FontRenderer;
import net.minecraft.client.gui.GuiMainMenu;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Replaces the "Minecraft 1.7.10" prefix of the main menu's version line with the mod's
 * display version.
 */
@Mixin(GuiMainMenu.class)
public abstract class MixinGuiMainMenuBrand {

    /**
     * Matched as a prefix, so whatever follows it on the line is kept.
     */
    private static final String VANILLA_BRAND = "Minecraft 1.7.10";

    @WrapOperation(
            method = "drawScreen",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/client/gui/GuiMainMenu;drawString(Lnet/minecraft/client/gui/FontRenderer;Ljava/lang/String;III)V"
            )
    )
    private void btb$rebrandVersionLine(GuiMainMenu screen, FontRenderer font, String text,
                                        int x, int y, int colour, Operation<Void> original) {
        String shown = text;
        // A null text skips the check and reaches the original call as null.
        if (text != null && text.startsWith(VANILLA_BRAND)) {
            // The prefix is 16 characters, so "Minecraft 1.7.10 Forge" becomes DISPLAY_VERSION
            // followed by " Forge".
            shown = ModInfo.DISPLAY_VERSION + text.substring(VANILLA_BRAND.length());
        }
        // The original draw runs exactly once per call, with either the rewritten or the untouched
        // text.
        original.call(screen, font, shown, x, y, colour);
    }
}
