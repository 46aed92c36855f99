// Stand-in for Minecraft 1.7.10: net.minecraft.util.ScreenShotHelper (no registry serves it); only what this mod uses.
package net.minecraft.util;

import java.io.File;

import net.minecraft.client.shader.Framebuffer;

public class ScreenShotHelper {
    /** Saves a screenshot; the stand-in has no display, so it reports a failure. */
    public static IChatComponent func_148259_a(File gameDirectory, String name, int width, int height, Framebuffer buffer) {
        return new ChatComponentTranslation("screenshot.failure", "no display");
    }
}
