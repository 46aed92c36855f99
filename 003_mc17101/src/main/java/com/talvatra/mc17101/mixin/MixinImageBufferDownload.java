package com.talvatra.mc17101.mixin;

import com.talvatra.mc17101.client.ISlimSkinHolder;

import java.awt.Graphics;
import java.awt.image.BufferedImage;

import net.minecraft.client.renderer.ImageBufferDownload;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Detects slim-armed 64×64 skins and keeps a full 64×64 copy of the parsed skin, exposed
 * through ISlimSkinHolder. State is volatile since it is read from other threads.
 */
@Mixin({ImageBufferDownload.class})
public abstract class MixinImageBufferDownload implements ISlimSkinHolder {

    @Unique
    private static final int SKIN_SIZE = 64;
    @Unique
    private static final int LEGACY_HEIGHT = 32;

    /** Alpha below this counts as transparent. */
    @Unique
    private static final int ALPHA_TRANSPARENT_THRESHOLD = 128;

    /**
     * Pixel regions {x, y, width, height} checked for slim arms; if all of them look empty,
     * the skin is treated as slim.
     */
    @Unique
    private static final int[][] SLIM_DIAGNOSTIC_REGIONS = {
            {50, 16, 2, 4}, {54, 20, 2, 12},
            {50, 32, 2, 4}, {54, 36, 2, 12}
    };

    // btb$is64x64 is only ever set to true here. btb$full64 keeps its last value when a later
    // input is not 64×64.
    @Unique
    private volatile boolean btb$isSlim = false;
    @Unique
    private volatile boolean btb$is64x64 = false;
    @Unique
    private volatile BufferedImage btb$full64 = null;
    @Unique
    private volatile boolean btb$processed = false;

    @Override
    public boolean btb$isSlimSkin() {
        return btb$isSlim;
    }

    @Override
    public boolean btb$is64x64Skin() {
        return btb$is64x64;
    }

    @Override
    public boolean btb$isProcessed() {
        return btb$processed;
    }

    @Override
    public BufferedImage btb$get64x64Image() {
        return btb$full64;
    }

    /** Slim detection on the unparsed input; only 64×64 skins are probed. */
    @Inject(method = {"parseUserSkin"}, at = @At("HEAD"))
    private void btb$detectOnHead(BufferedImage image, CallbackInfoReturnable<BufferedImage> cir) {
        // Non-64×64 inputs, such as 64×32 skins, leave btb$isSlim and btb$is64x64 unchanged.
        if (image == null) return;
        if (image.getWidth() != SKIN_SIZE || image.getHeight() != SKIN_SIZE) return;

        btb$is64x64 = true;

        // Read the whole image once; regions index into this 64×64 buffer.
        int[] pixels = new int[SKIN_SIZE * SKIN_SIZE];
        // Scansize 64 fills the buffer row-major, so pixel (x, y) sits at y * 64 + x.
        image.getRGB(0, 0, SKIN_SIZE, SKIN_SIZE, pixels, 0, SKIN_SIZE);

        boolean slim = true;
        for (int[] region : SLIM_DIAGNOSTIC_REGIONS) {
            if (!btb$regionLooksEmpty(pixels, region[0], region[1], region[2], region[3])) {
                slim = false;
                break;
            }
        }

        btb$isSlim = slim;
    }

    /** Combines vanilla's 64×32 result with the bottom half of the original 64×64 input. */
    @Inject(method = {"parseUserSkin"}, at = @At("RETURN"))
    private void btb$buildFull64(BufferedImage originalInput, CallbackInfoReturnable<BufferedImage> cir) {
        // Same size check as the HEAD injector, so btb$full64 is only built from 64×64 inputs.
        if (originalInput == null) return;
        if (originalInput.getWidth() != SKIN_SIZE || originalInput.getHeight() != SKIN_SIZE) return;

        BufferedImage vanillaTopHalf = cir.getReturnValue();
        // Only a 64×32 vanilla result is combined. Any other shape leaves btb$full64 as it was.
        if (vanillaTopHalf == null ||
                vanillaTopHalf.getWidth() != SKIN_SIZE ||
                vanillaTopHalf.getHeight() != LEGACY_HEIGHT) {
            return;
        }

        // TYPE_INT_ARGB keeps the alpha of both halves.
        BufferedImage expanded = new BufferedImage(SKIN_SIZE, SKIN_SIZE,
                BufferedImage.TYPE_INT_ARGB);
        Graphics g = expanded.getGraphics();
        try {
            g.drawImage(vanillaTopHalf, 0, 0, null);
            // Source and destination rectangles are both (0,32)-(64,64), so rows 32–63 are copied
            // from the input unscaled.
            g.drawImage(originalInput,
                    0, LEGACY_HEIGHT, SKIN_SIZE, SKIN_SIZE,
                    0, LEGACY_HEIGHT, SKIN_SIZE, SKIN_SIZE,
                    null);
        } finally {
            // Disposed in finally, so the Graphics is released even if drawImage throws.
            g.dispose();
        }

        btb$full64 = expanded;
    }

    /** Marks the skin as processed once parsing has returned. */
    @Inject(method = {"parseUserSkin"}, at = @At("RETURN"))
    private void btb$markProcessed(BufferedImage originalInput, CallbackInfoReturnable<BufferedImage> cir) {
        // Set on every return, including null and non-64×64 input, so processed does not mean a
        // 64×64 image is available.
        btb$processed = true;
    }

    // Example: region {54, 20, 2, 12} has 24 pixels. It is empty if all 24 equal the first pixel,
    // or if at least 13 have alpha below 128 (13 * 2 = 26 > 24).
    @Unique
    private boolean btb$regionLooksEmpty(int[] pixels, int x0, int y0, int w, int h) {
        // A region counts as empty when it is either uniformly colored or predominantly
        // transparent.
        int firstPixel = pixels[y0 * SKIN_SIZE + x0];
        int transparentCount = 0;
        boolean uniform = true;
        int total = w * h;
        for (int dy = 0; dy < h; dy++) {
            for (int dx = 0; dx < w; dx++) {
                int x = x0 + dx;
                int y = y0 + dy;
                int p = pixels[y * SKIN_SIZE + x];
                // Masking after the shift keeps the sign bit of p out of the alpha value.
                int alpha = (p >> 24) & 0xFF;
                if (alpha < ALPHA_TRANSPARENT_THRESHOLD) {
                    transparentCount++;
                }
                if (p != firstPixel) {
                    uniform = false;
                }
            }
        }
        return uniform || transparentCount * 2 > total;
    }
}
