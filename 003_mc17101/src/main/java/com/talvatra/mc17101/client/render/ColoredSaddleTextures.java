/*
 * Builds grayscale copies of the pig saddle and the horse, donkey and mule textures the first time
 * each is requested, registers them as dynamic textures and caches their locations. A resource
 * reload deletes the dynamic copies and clears the cache, so the next getter call rebuilds from
 * the new resources. If a copy cannot be made, the vanilla location is cached and returned
 * instead, and the reload leaves it in place.
 */
package com.talvatra.mc17101.client.render;

import com.talvatra.mc17101.OnePointSevenMod;
import com.talvatra.mc17101.client.ClientTextureUtil;

import cpw.mods.fml.relauncher.Side;
import cpw.mods.fml.relauncher.SideOnly;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.resources.IResourceManager;
import net.minecraft.client.resources.IResourceManagerReloadListener;
import net.minecraft.util.ResourceLocation;

/**
 * Provides grayscale copies of the vanilla pig and horse saddle textures, built lazily and
 * dropped on every resource reload.
 */
@SideOnly(Side.CLIENT)
public final class ColoredSaddleTextures implements IResourceManagerReloadListener {

    public static final ColoredSaddleTextures INSTANCE = new ColoredSaddleTextures();

    private static final ResourceLocation PIG_SOURCE =
        new ResourceLocation("textures/entity/pig/pig_saddle.png");
    private static final ResourceLocation HORSE_SOURCE =
        new ResourceLocation("textures/entity/horse/horse_white.png");
    private static final ResourceLocation DONKEY_SOURCE =
        new ResourceLocation("textures/entity/horse/donkey.png");
    private static final ResourceLocation MULE_SOURCE =
        new ResourceLocation("textures/entity/horse/mule.png");

    /**
     * Each cached location is null until first requested after construction or the last reload; it
     * equals its source location when conversion failed, so a failure is not retried until the
     * next reload.
     */
    private ResourceLocation neutralPig;
    private ResourceLocation neutralHorse;
    private ResourceLocation neutralDonkey;
    private ResourceLocation neutralMule;

    private ColoredSaddleTextures() {}

    public ResourceLocation getPig() {
        if (neutralPig == null) neutralPig = createNeutral(PIG_SOURCE, "btb_pig_saddle");
        return neutralPig;
    }

    /**
     * Type 1 selects the donkey texture, 2 the mule, and any other value, negative ones included,
     * the white horse texture.
     */
    public ResourceLocation getHorse(int horseType) {
        if (horseType == 1) {
            if (neutralDonkey == null) {
                neutralDonkey = createNeutral(DONKEY_SOURCE, "btb_donkey_saddle");
            }
            return neutralDonkey;
        }
        if (horseType == 2) {
            if (neutralMule == null) {
                neutralMule = createNeutral(MULE_SOURCE, "btb_mule_saddle");
            }
            return neutralMule;
        }
        if (neutralHorse == null) {
            neutralHorse = createNeutral(HORSE_SOURCE, "btb_horse_saddle");
        }
        return neutralHorse;
    }

    private static ResourceLocation createNeutral(ResourceLocation source, String name) {
        IResourceManager resources = Minecraft.func_71410_x().func_110442_L();
        // try-with-resources closes the resource stream on success and on every failure path.
        try (InputStream stream = resources.func_110536_a(source).func_110527_b()) {
            BufferedImage original = ImageIO.read(stream);
            if (original == null) throw new IOException("ImageIO returned no image");

            // Each pixel becomes gray at the brightness of its strongest channel, alpha kept.
            BufferedImage neutral =
                new BufferedImage(original.getWidth(), original.getHeight(), BufferedImage.TYPE_INT_ARGB);
            for (int y = 0; y < original.getHeight(); y++) {
                for (int x = 0; x < original.getWidth(); x++) {
                    int argb = original.getRGB(x, y);
                    int alpha = argb >>> 24;
                    // Example: 0x80C04020 has alpha 0x80 and channels C0, 40, 20, so it becomes
                    // 0x80C0C0C0.
                    int value = Math.max(argb >> 16 & 255, Math.max(argb >> 8 & 255, argb & 255));
                    neutral.setRGB(x, y, alpha << 24 | value << 16 | value << 8 | value);
                }
            }
            // Registers the image under the given name with the texture manager and returns the
            // location it is bound to.
            return Minecraft.func_71410_x().func_110434_K()
                .func_110578_a(name, new DynamicTexture(neutral));
        } catch (IOException | RuntimeException e) {
            // Catching runtime exceptions too means a bad image or texture upload also falls back
            // rather than breaking rendering.
            OnePointSevenMod.LOG.warn(
                "Could not create neutral saddle texture from {}. Falling back to its original colors.",
                source,
                e);
            // Fall back to the original texture.
            return source;
        }
    }

    @Override
    public void func_110549_a(IResourceManager resourceManager) {
        // Textures are deleted before the fields are nulled, because the fields are the only
        // handle to the old dynamic textures.
        TextureManager textures = Minecraft.func_71410_x().func_110434_K();
        deleteDynamic(textures, neutralPig, PIG_SOURCE);
        deleteDynamic(textures, neutralHorse, HORSE_SOURCE);
        deleteDynamic(textures, neutralDonkey, DONKEY_SOURCE);
        deleteDynamic(textures, neutralMule, MULE_SOURCE);
        neutralPig = null;
        neutralHorse = null;
        neutralDonkey = null;
        neutralMule = null;
    }

    private static void deleteDynamic(
        TextureManager textures, ResourceLocation texture, ResourceLocation source) {
        // Skips a texture that was never built and a fallback that is the vanilla source, so only
        // textures created here are deleted.
        if (texture == null || texture.equals(source)) return;
        ClientTextureUtil.deleteAndForget(textures, texture);
    }
}
