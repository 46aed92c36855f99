/*
 * Decides whether image bytes are acceptable by comparing fixed leading signature bytes and by
 * asking an ImageIO reader for the first image's width and height, without decoding pixel data.
 * hasAcceptableDimensions rejects anything empty, unreadable or outside the given limits. The
 * signature checks only compare leading bytes and can be combined with it, as the cape validator
 * does for PNG.
 */
package com.talvatra.mc17101.core;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.MemoryCacheImageInputStream;

/*
 * Checks image signatures and reads only the reported dimensions of an image,
 * without decoding its pixels.
 */
public final class ImageDimensionValidator {

    private static final byte[] PNG_SIGNATURE = new byte[]{(byte) 0x89, 'P', 'N', 'G', 0x0D, 0x0A, 0x1A, 0x0A};

    private ImageDimensionValidator() {
    }

    public static boolean hasAcceptableDimensions(byte[] bytes, int maxWidth, int maxHeight, long maxPixels) {
        // Non-positive limits reject every image, so zero cannot be passed to mean unlimited.
        if (bytes == null || bytes.length == 0 || maxWidth < 1 || maxHeight < 1 || maxPixels < 1L) {
            return false;
        }
        try (ImageInputStream input = new MemoryCacheImageInputStream(new ByteArrayInputStream(bytes))) {
            Iterator<ImageReader> readers = ImageIO.getImageReaders(input);
            if (!readers.hasNext()) {
                return false;
            }
            ImageReader reader = readers.next();
            try {
                // Seek-forward-only and ignore-metadata let the reader stop once it has the header
                // values it needs for the size.
                reader.setInput(input, true, true);
                int width = reader.getWidth(0);
                int height = reader.getHeight(0);
                // Widening to long keeps the area from overflowing; a 1024 by 512 image has an
                // area of 524288, which must not exceed maxPixels.
                return width >= 1 && height >= 1
                        && width <= maxWidth && height <= maxHeight
                        && (long) width * (long) height <= maxPixels;
            } finally {
                reader.dispose();
            }
        } catch (IOException | RuntimeException ignored) {
            return false;
        }
    }

    public static boolean hasPngSignature(byte[] bytes) {
        if (bytes == null || bytes.length < PNG_SIGNATURE.length) {
            return false;
        }
        for (int i = 0; i < PNG_SIGNATURE.length; i++) {
            if (bytes[i] != PNG_SIGNATURE[i]) {
                return false;
            }
        }
        return true;
    }

    public static boolean hasJpegSignature(byte[] bytes) {
        return bytes != null && bytes.length >= 3
                && (bytes[0] & 0xFF) == 0xFF
                && (bytes[1] & 0xFF) == 0xD8
                && (bytes[2] & 0xFF) == 0xFF;
    }
}
