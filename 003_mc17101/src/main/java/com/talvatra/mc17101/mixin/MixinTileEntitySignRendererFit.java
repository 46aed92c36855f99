package com.talvatra.mc17101.mixin;

import com.talvatra.mc17101.core.SignText;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.minecraft.client.gui.FontRenderer;
import net.minecraft.client.renderer.tileentity.TileEntitySignRenderer;

import org.lwjgl.opengl.GL11;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Draw over-long sign lines smaller so they fit on the board instead of running past its edges.
 *
 * <p>Only lines longer than 15 characters that {@code SignText} measures as too wide are touched,
 * so an ordinary sign renders exactly as before.
 */
@Mixin(TileEntitySignRenderer.class)
public abstract class MixinTileEntitySignRendererFit {

    /** Width a sign line may take before it is drawn scaled down. */
    private static final int BOARD_WIDTH = 100;

    @WrapOperation(
            method = "renderTileEntityAt",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/client/gui/FontRenderer;drawString(Ljava/lang/String;III)I"))
    private int btb$fitLongSignLine(FontRenderer font, String text, int x, int y, int colour,
            Operation<Integer> original) {
        if (text == null) {
            return original.call(font, text, x, y, colour);
        }
        // The editing markers must not count against the width.
        String measured = btb$undecorate(text);
        // After undecorating, lines of 15 characters or fewer always draw unchanged, whatever
        // their width.
        if (measured.length() <= 15) {
            return original.call(font, text, x, y, colour);
        }

        float scale = SignText.scaleFor(font.func_78256_a(measured), BOARD_WIDTH);
        if (scale >= 1.0F) {
            return original.call(font, text, x, y, colour);
        }

        // Scale about the line's vertical centre and draw it centred on the origin.
        int width = font.func_78256_a(text);
        // Push and pop sit in try/finally, so the translation and scale never carry over to later
        // lines, even if drawing throws.
        GL11.glPushMatrix();
        try {
            GL11.glTranslatef(0.0F, y + font.field_78288_b * 0.5F, 0.0F);
            GL11.glScalef(scale, scale, 1.0F);
            // Integer division: with a font height of 9 and y of 20, the origin moves to 24.5 and
            // the line draws from -4. The passed-in x is replaced by -width/2.
            return original.call(font, text, -width / 2, -font.field_78288_b / 2, colour);
        } finally {
            GL11.glPopMatrix();
        }
    }

    /** Strips the "> ... <" selection markers and the trailing "_" cursor of a line being edited. */
    @Unique
    private static String btb$undecorate(String text) {
        String stripped = text;
        // The length check stops "> <" (3 characters) from matching both markers and giving
        // substring a negative range.
        if (stripped.length() >= 4 && stripped.startsWith("> ") && stripped.endsWith(" <")) {
            stripped = stripped.substring(2, stripped.length() - 2);
        }
        if (stripped.endsWith("_")) {
            stripped = stripped.substring(0, stripped.length() - 1);
        }
        return stripped;
    }
}
