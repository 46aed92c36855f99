package com.talvatra.mc17101.util;

import com.talvatra.mc17101.OnePointSevenMod;

import cpw.mods.fml.relauncher.Side;
import cpw.mods.fml.relauncher.SideOnly;

import java.awt.image.BufferedImage;
import java.nio.IntBuffer;

import net.minecraft.client.renderer.OpenGlHelper;
import net.minecraft.client.shader.Framebuffer;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;

/**
 * Reads the frame just drawn into a {@link BufferedImage}, in memory. Unlike the vanilla
 * screenshot helper it writes no file. Call it on the render thread, after the frame is drawn
 * and before the framebuffer is shown.
 */
@SideOnly(Side.CLIENT)
public final class ScreenshotMemoryHelper {

    private ScreenshotMemoryHelper() {
    }

    /** The top-left {@code width} x {@code height} pixels of the frame, or null on failure. */
    public static BufferedImage capture(int width, int height, Framebuffer framebuffer) {
        if (width <= 0 || height <= 0) return null;
        try {
            // With framebuffers on, the frame lives in the game's framebuffer, so it is read from
            // there; otherwise from the default one.
            if (framebuffer != null && OpenGlHelper.func_148822_b()) {
                framebuffer.func_147610_a(false);
            }
            IntBuffer buffer = BufferUtils.createIntBuffer(width * height);
            GL11.glPixelStorei(GL11.GL_PACK_ALIGNMENT, 1);
            GL11.glReadPixels(0, 0, width, height, GL12.GL_BGRA, GL12.GL_UNSIGNED_INT_8_8_8_8_REV, buffer);
            int[] pixels = new int[width * height];
            buffer.get(pixels);

            // GL rows run bottom-up; image rows run top-down.
            BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
            for (int row = 0; row < height; row++) {
                image.setRGB(0, height - 1 - row, width, 1, pixels, row * width, width);
            }
            return image;
        } catch (RuntimeException e) {
            OnePointSevenMod.LOG.warn("Could not capture the frame for a photo", e);
            return null;
        }
    }
}
