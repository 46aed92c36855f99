/*
 * Changes sign typing in keyTyped in two ways. The length constant is replaced, and each typed
 * character is checked first against SignTyping.fits for the line being edited, so the board's
 * width becomes the real limit.
 */
package com.talvatra.mc17101.mixin;

import com.talvatra.mc17101.client.SignTyping;

import net.minecraft.client.gui.inventory.GuiEditSign;
import net.minecraft.tileentity.TileEntitySign;
import net.minecraft.util.ChatAllowedCharacters;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.ModifyConstant;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

// Raises the sign line limit from 15 to 90 characters; instead, a typed
// character is dropped when the line would no longer fit on the board.
@Mixin(GuiEditSign.class)
public abstract class MixinGuiEditSignLength {

    @Shadow private TileEntitySign field_146848_f;
    @Shadow private int field_146851_h;

    @ModifyConstant(
        method = "keyTyped",
        constant = @Constant(intValue = 15)
    )
    private int btb$allowLongerSignLines(int vanillaLimit) {
        return 90;
    }

    @ModifyVariable(method = "keyTyped", at = @At("HEAD"), argsOnly = true)
    private char btb$stopAtBoardEdge(char typedChar) {
        // Disallowed characters, such as control keys, pass through untouched, so vanilla still
        // handles them.
        if (!ChatAllowedCharacters.func_71566_a(typedChar)) {
            return typedChar;
        }
        // With no sign, or an edit line outside the text array, there is nothing to measure, so
        // the character is left to vanilla.
        if (field_146848_f == null || field_146851_h < 0 || field_146851_h >= field_146848_f.field_145915_a.length) {
            return typedChar;
        }
        String line = field_146848_f.field_145915_a[field_146851_h];
        // Measures the line as it would be after this key, with a null line treated as empty. On a
        // line already at the board edge, any further letter becomes char 0.
        return SignTyping.fits((line == null ? "" : line) + typedChar) ? typedChar : 0;
    }
}
