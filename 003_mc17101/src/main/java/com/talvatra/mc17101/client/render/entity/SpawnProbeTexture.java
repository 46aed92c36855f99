/*
 * Builds, once, a recoloured copy of a texture for the spawn probe and caches its location in a
 * static field. location reads the source image through the resource manager and copies it into an
 * ARGB buffer. It then paints chosen pixels of an inclusive 8..15 square opaque white and
 * registers the result as a dynamic texture. reset clears the cache so the next call rebuilds it.
 */
package com.talvatra.mc17101.client.render.entity;

import cpw.mods.fml.relauncher.Side;
import cpw.mods.fml.relauncher.SideOnly;

import java.awt.image.BufferedImage;
import java.io.InputStream;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.util.ResourceLocation;

/**
 * A marked copy of the source texture for the spawn probe: bluish and bright
 * pixels inside a fixed patch are painted white.
 */
@SideOnly(Side.CLIENT)
public final class SpawnProbeTexture {

    // Source texture path, stored as character codes.
    private static final int[] SOURCE = {116, 101, 120, 116, 117, 114, 101, 115, 47,
            101, 110, 116, 105, 116, 121, 47, 115, 116, 101, 118, 101, 46, 112, 110, 103};

    /**
     * Rebuilds the path string from the code array on every call, one char per entry.
     */
    private static ResourceLocation source() {
        StringBuilder path = new StringBuilder(SOURCE.length);
        for (int code : SOURCE) {
            path.append((char) code);
        }
        return new ResourceLocation(path.toString());
    }

    // Inclusive pixel patch to recolour: minX, minY, maxX, maxY.
    private static final int[] PATCH = {8, 8, 15, 15};
    private static final int FLAT = 0xFFFFFFFF;

    /**
     * A pixel counts as hat when blue exceeds red by more than 24 and is above 56; for example
     * r=30, b=60 passes, since 60 > 54 and 60 > 56. It counts as fringe when all three channels
     * exceed 190.
     */
    private static final int HAT_MAX_R2 = 24, HAT_MIN_B2 = 56, BRIGHT = 190;
    private static ResourceLocation location;

    private SpawnProbeTexture() {
    }

    /** The marked texture, built and registered once. */
    public static ResourceLocation location() {
        if (location != null) {
            return location;
        }
        ResourceLocation source = source();
        try {
            InputStream stream = Minecraft.func_71410_x()
                    .func_110442_L().func_110536_a(source).func_110527_b();
            BufferedImage base;
            try {
                base = ImageIO.read(stream);
            } finally {
                stream.close();
            }
            // Drawing into a fresh TYPE_INT_ARGB image gives a writable copy with a known pixel
            // layout, whatever image type ImageIO returned.
            BufferedImage marker = new BufferedImage(
                    base.getWidth(), base.getHeight(), BufferedImage.TYPE_INT_ARGB);
            marker.getGraphics().drawImage(base, 0, 0, null);
            // The inclusive bounds cover 8 by 8 = 64 pixels. An image smaller than 16 by 16 makes
            // getRGB throw, which lands in the fallback below, as does a null image from ImageIO.
            for (int y = PATCH[1]; y <= PATCH[3]; y++) {
                for (int x = PATCH[0]; x <= PATCH[2]; x++) {
                    int argb = marker.getRGB(x, y);
                    int r = argb >> 16 & 0xff, g = argb >> 8 & 0xff, b = argb & 0xff;
                    boolean hat = b > r + HAT_MAX_R2 && b > HAT_MIN_B2;
                    boolean fringe = r > BRIGHT && g > BRIGHT && b > BRIGHT;
                    if (hat || fringe) {
                        marker.setRGB(x, y, FLAT);
                    }
                }
            }
            location = Minecraft.func_71410_x().func_110434_K()
                    .func_110578_a("btb_probe", new DynamicTexture(marker));
        } catch (Exception unreadable) {
            // Missing or malformed texture: fall back to the unmodified source.
            location = source;
        }
        // The fallback source location is cached as well, so a failed build is not retried until
        // reset is called.
        return location;
    }

    public static void reset() {
        location = null;
    }
}
