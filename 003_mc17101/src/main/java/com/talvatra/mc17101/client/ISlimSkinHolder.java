package com.talvatra.mc17101.client;

import java.awt.image.BufferedImage;

/**
 * Per-player skin flags.
 */
public interface ISlimSkinHolder {
    /** True when the skin implies arms narrower than the default 4 px. */
    boolean btb$isSlimSkin();

    /** True when the downloaded skin is in the 64x64 layout. */
    boolean btb$is64x64Skin();

    /** True after the skin checks have been performed once. */
    boolean btb$isProcessed();

    /** The 64x64 skin image, or null when there is none. */
    BufferedImage btb$get64x64Image();
}
