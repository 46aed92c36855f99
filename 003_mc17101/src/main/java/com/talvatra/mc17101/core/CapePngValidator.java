package com.talvatra.mc17101.core;

/*
 * Whether supplied image bytes are a PNG within the size limits accepted for a cape.
 */
public final class CapePngValidator {

    /** Largest accepted cape image size. */
    public static final int MAX_WIDTH = 1024;
    public static final int MAX_HEIGHT = 512;

    private CapePngValidator() {
    }

    /** True when {@code pngBytes} starts with the PNG signature and lies within the cape dimension limits. */
    public static boolean hasAcceptableDimensions(byte[] pngBytes) {
        // The pixel cap is the full box, 1024 × 512 = 524,288, so only width and height can
        // reject. The signature test rejects other formats ImageIO could read.
        return ImageDimensionValidator.hasPngSignature(pngBytes)
                && ImageDimensionValidator.hasAcceptableDimensions(pngBytes, MAX_WIDTH, MAX_HEIGHT, (long) MAX_WIDTH * MAX_HEIGHT);
    }
}
