package com.talvatra.mc17101.client.texture;

import cpw.mods.fml.relauncher.Side;
import cpw.mods.fml.relauncher.SideOnly;

import java.awt.image.BufferedImage;
import java.io.InputStream;

import javax.imageio.ImageIO;

import net.minecraft.client.resources.IResourceManager;
import net.minecraft.client.resources.IResourceManagerReloadListener;
import net.minecraft.util.ResourceLocation;

/**
 * Whether the pumpkin overlay actually shows: if a pack replaces the file with
 * a (nearly) blank image there is no frame. Read again on every resource reload.
 */
@SideOnly(Side.CLIENT)
public final class PumpkinFrame implements IResourceManagerReloadListener {

    public static final PumpkinFrame INSTANCE = new PumpkinFrame();

    private static final ResourceLocation TEXTURE =
            new ResourceLocation("textures/misc/pumpkinblur.png");

    /**
     * Least share of non-transparent pixels for the overlay to count as shown.
     */
    private static final double BLANK_SHARE = 0.01;

    /** Assumed shown until the texture has been read. */
    private boolean shown = true;

    private PumpkinFrame() {
    }

    public static boolean shown() {
        return INSTANCE.shown;
    }

    @Override
    public void func_110549_a(IResourceManager manager) {
        try (InputStream in = manager.func_110536_a(TEXTURE).func_110527_b()) {
            BufferedImage image = ImageIO.read(in);
            int visible = 0;
            for (int y = 0; y < image.getHeight(); y++) {
                for (int x = 0; x < image.getWidth(); x++) {
                    // Counts pixels with any alpha.
                    if ((image.getRGB(x, y) >>> 24) != 0) {
                        visible++;
                    }
                }
            }
            // A 256x256 image has 65,536 pixels. At 0.01 it needs at least 655.36, so 656 pixels
            // must be visible.
            shown = visible >= BLANK_SHARE * image.getWidth() * image.getHeight();
        } catch (Exception e) {
            // If the texture can't be read, assume the frame shows.
            shown = true;
        }
    }
}
