package com.talvatra.mc17101.client.render.block;

import com.talvatra.mc17101.OnePointSevenMod;

import cpw.mods.fml.common.eventhandler.SubscribeEvent;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

import net.minecraft.block.BlockLiquid;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.IResource;
import net.minecraft.client.resources.IResourceManager;
import net.minecraft.client.resources.data.AnimationMetadataSection;
import net.minecraft.util.IIcon;
import net.minecraft.util.ResourceLocation;
import net.minecraftforge.client.event.TextureStitchEvent;

/**
 * Registers a neutral grey version of vanilla's still water on the block atlas,
 * so the cauldron renderer can tint it with any colour.
 */
public final class DyedCauldronTexture {

    /**
     * Single shared instance; the renderer reads waterIcon from it.
     */
    public static final DyedCauldronTexture INSTANCE = new DyedCauldronTexture();

    /** Sprite path; registered by {@link #onTextureStitchPre(TextureStitchEvent.Pre)}. */
    public static final String ICON_NAME = "mc17101:dyed_cauldron_water";

    /** The vanilla still-water sheet the sprite is made from. */
    private static final ResourceLocation VANILLA_WATER =
            new ResourceLocation("minecraft", "textures/blocks/water_still.png");

    private IIcon waterIcon;

    private DyedCauldronTexture() {}

    @SubscribeEvent
    public void onTextureStitchPre(TextureStitchEvent.Pre event) {
        if (event.map.func_130086_a() != 0) return; // blocks atlas only

        // A fresh sprite is made on every blocks-atlas stitch, since each stitch rebuilds the
        // atlas.
        NeutralWaterSprite sprite = new NeutralWaterSprite(ICON_NAME);

        // A false result means the name is already on the atlas. In that case the existing entry
        // is used so waterIcon points at what the atlas holds.
        if (event.map.setTextureEntry(ICON_NAME, sprite)) {
            waterIcon = sprite;
        } else {
            // Already registered: use the existing entry.
            waterIcon = event.map.getTextureExtry(ICON_NAME);
        }
    }

    /** The neutral water sprite, or vanilla's still water if none was registered. */
    public IIcon getWaterIcon() {
        // Falls back to vanilla still water before the first stitch or when the lookup gave null.
        return waterIcon != null ? waterIcon : BlockLiquid.func_149803_e("water_still");
    }

    /**
     * Loads vanilla's still water with its animation and replaces every pixel with a neutral grey.
     */
    private static final class NeutralWaterSprite extends TextureAtlasSprite {

        private NeutralWaterSprite(String iconName) {
            super(iconName);
        }

        @Override
        public boolean hasCustomLoader(IResourceManager manager,
                                       ResourceLocation location) {
            // True makes the atlas call load() instead of reading a file at this sprite's own
            // path.
            return true;
        }

        @Override
        public boolean load(IResourceManager manager,
                            ResourceLocation location) {
            try {
                IResource resource = manager.func_110536_a(VANILLA_WATER);
                BufferedImage neutral;
                try (InputStream in = resource.func_110527_b()) {
                    BufferedImage source = ImageIO.read(in);
                    // ImageIO.read gives null when no reader fits. The sprite is then given up, as
                    // on the error path.
                    if (source == null) return true;
                    neutral = neutralize(source);
                }

                // The vanilla water's animation metadata is reused, so the grey sprite animates
                // like the water it came from.
                AnimationMetadataSection water = (AnimationMetadataSection)resource.func_110526_a("animation");

                // Only the base level is filled; the other mip levels stay empty.
                BufferedImage[] mipLevels = new BufferedImage[5];
                mipLevels[0] = neutral;
                func_147964_a(mipLevels, water, false);
                // False after frames are loaded; true on each failure path.
                return false;
            } catch (IOException | RuntimeException e) {
                OnePointSevenMod.LOG.warn("Could not create the dyed-cauldron water texture", e);
                return true;
            }
        }

        private static BufferedImage neutralize(BufferedImage source) {
            int w = source.getWidth();
            int h = source.getHeight();
            int[] pixels = source.getRGB(0, 0, w, h, null, 0, w);
            for (int i = 0; i < pixels.length; i++) {
                pixels[i] = DyedCauldronTexture.neutral(pixels[i]);
            }
            // ARGB output keeps each pixel's alpha.
            BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
            out.setRGB(0, 0, w, h, pixels, 0, w);
            return out;
        }
    }

    /**
     * Turns an ARGB pixel into a grey of its luminance, lifted into the upper half of the
     * range, keeping its alpha. Multiplying a grey by a colour gives that colour at the
     * grey's brightness.
     */
    public static int neutral(int argb) {
        // >>> keeps the alpha byte from sign-extending.
        int a = argb >>> 24;
        // Rec.709 luma weights, in 1/256ths.
        int y = (((argb >> 16) & 0xFF) * 54 + ((argb >> 8) & 0xFF) * 183 + (argb & 0xFF) * 19) >> 8;
        // Examples: luminance 0 becomes 128, 100 becomes 228, and anything from 127 up clamps to
        // 255.
        y = Math.min(255, 0x80 + y);
        return (a << 24) | (y << 16) | (y << 8) | y;
    }
}
