package com.talvatra.mc17101.core;

import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.CRC32;

import javax.imageio.ImageIO;

/**
 * Checks and sanitizes photo image bytes: dimension limits, the camera's exact PNG shape,
 * and PNG chunk filtering.
 */
public final class PhotoImageValidator {

    public static final int MAX_WIDTH = 1024;
    public static final int MAX_HEIGHT = 1024;
    /**
     * 1024 × 1024 = 1,048,576. The long cast keeps the product safe if the limits grow.
     */
    public static final long MAX_PIXELS = (long) MAX_WIDTH * MAX_HEIGHT;
    private static final int MAX_PNG_CHUNKS = 4_096;
    private static final int PNG_SIGNATURE_LENGTH = 8;
    private static final int CHUNK_IHDR = 0x49484452; // IHDR
    private static final int CHUNK_PLTE = 0x504C5445; // PLTE
    private static final int CHUNK_TRNS = 0x74524E53; // tRNS
    private static final int CHUNK_IDAT = 0x49444154; // IDAT
    private static final int CHUNK_IEND = 0x49454E44; // IEND

    /** Exact width and height of camera photos (8-bit RGBA). */
    public static final int CAMERA_SIZE = 512;
    private static final int IHDR_LENGTH = 13;
    private static final int BIT_DEPTH_8 = 8;
    private static final int COLOR_TYPE_RGBA = 6;
    private static final int OPAQUE = 255;

    private PhotoImageValidator() {}

    /** Checks the PNG/JPEG signature and the header dimensions against the limits. */
    public static boolean hasAcceptableDimensions(byte[] png) {
        return (ImageDimensionValidator.hasPngSignature(png)
               || ImageDimensionValidator.hasJpegSignature(png))
            && ImageDimensionValidator.hasAcceptableDimensions(
                    png, MAX_WIDTH, MAX_HEIGHT, MAX_PIXELS);
    }

    /**
     * Recognizes the exact camera shape without running a PNG decoder: signature, an IHDR
     * first chunk, 512x512, 8-bit RGBA and no interlacing. Full decode still runs in
     * {@link #isCameraPhoto(byte[])}.
     */
    public static boolean hasCameraHeader(byte[] png) {
        // 29 bytes is 8 signature + 4 length + 4 type + 13 IHDR data, the last byte read being the
        // interlace flag at 28.
        if (!ImageDimensionValidator.hasPngSignature(png) || png.length < 29) return false;
        int ihdr = 8;
        // Width, height, bit depth, colour type and interlace are checked. The compression and
        // filter bytes at ihdr+18 and ihdr+19 are not.
        return readInt(png, ihdr) == IHDR_LENGTH
            && readInt(png, ihdr + 4) == CHUNK_IHDR
            && readInt(png, ihdr + 8) == CAMERA_SIZE
            && readInt(png, ihdr + 12) == CAMERA_SIZE
            && png[ihdr + 16] == BIT_DEPTH_8
            && png[ihdr + 17] == COLOR_TYPE_RGBA
            && png[ihdr + 20] == 0;
    }

    /**
     * True when the PNG has the camera header and decodes to a 512x512 image whose every
     * pixel is fully opaque.
     */
    public static boolean isCameraPhoto(byte[] png) {
        // a decoder failure counts as "not a camera photo", never escapes as an exception
        if (!hasCameraHeader(png)) return false;
        try {
            // ImageIO.read returns null when no installed reader accepts the stream.
            BufferedImage image = ImageIO.read(new ByteArrayInputStream(png));
            if (image == null || image.getWidth() != CAMERA_SIZE || image.getHeight() != CAMERA_SIZE) return false;
            WritableRaster alpha = image.getAlphaRaster();
            // A decoded image without an alpha raster is rejected even if the header said RGBA.
            if (alpha == null) return false;
            int[] row = new int[CAMERA_SIZE];
            for (int y = 0; y < CAMERA_SIZE; y++) {
                alpha.getSamples(0, y, CAMERA_SIZE, 1, 0, row);
                for (int sample : row) if (sample != OPAQUE) return false;
            }
            return true;
        } catch (IOException | RuntimeException malformedPng) {
            return false;
        }
    }

    /**
     * Sanitizes an uploaded PNG with {@link #sanitizePng}; anything that is not a PNG
     * becomes {@code null}.
     */
    public static byte[] sanitizeUpload(byte[] input) {
        return ImageDimensionValidator.hasPngSignature(input) ? sanitizePng(input) : null;
    }

    /**
     * Sanitizes PNG input with {@link #sanitizePng}, passes JPEG through unchanged, and
     * turns any other body into {@code null}.
     */
    public static byte[] sanitizeForDecode(byte[] input) {
        if (ImageDimensionValidator.hasPngSignature(input)) return sanitizePng(input);
        return ImageDimensionValidator.hasJpegSignature(input) ? input : null;
    }

    /**
     * Rebuilds a PNG keeping only its IHDR, PLTE, tRNS, IDAT and IEND chunks; {@code null}
     * when the chunk framing or a CRC is invalid, IHDR is not first, there is no IDAT
     * before IEND, or IEND is missing or not empty.
     */
    public static byte[] sanitizePng(byte[] input) {
        if (!ImageDimensionValidator.hasPngSignature(input)) return null;
        ByteArrayOutputStream output = new ByteArrayOutputStream(input.length);
        output.write(input, 0, PNG_SIGNATURE_LENGTH);
        CRC32 crc = new CRC32();
        int offset = PNG_SIGNATURE_LENGTH;
        int chunks = 0;
        boolean sawData = false;
        // 12 bytes are the chunk overhead: 4 length, 4 type and 4 CRC. Running out of input before
        // IEND returns null.
        while (offset + 12 <= input.length) {
            int length = readInt(input, offset);
            // A length with the top bit set reads as negative and is rejected. Comparing against
            // input.length - offset - 12 avoids overflow in offset + 12 + length.
            if (length < 0 || length > input.length - offset - 12) return null;
            // The cap bounds work even for input made of many zero-length chunks.
            if (++chunks > MAX_PNG_CHUNKS) return null;
            int type = readInt(input, offset + 4);
            crc.reset();
            // The CRC covers type and data, not the length field.
            crc.update(input, offset + 4, 4 + length);
            if ((int) crc.getValue() != readInt(input, offset + 8 + length)) return null;
            boolean firstIsHeader = type == CHUNK_IHDR;
            // IHDR must be the first chunk and appear nowhere else, so a second IHDR also fails.
            if (firstIsHeader != (chunks == 1)) return null;
            // only the chunks needed to decode the image are kept
            boolean retained = firstIsHeader || type == CHUNK_PLTE
                || type == CHUNK_TRNS || type == CHUNK_IDAT;
            if (type == CHUNK_IEND) {
                // An IEND before any IDAT, or with data, rejects the whole file.
                if (length != 0 || !sawData) return null;
                // Bytes after IEND are dropped.
                output.write(input, offset, 12); // retain the mandatory, empty end chunk
                return output.toByteArray();
            }
            if (type == CHUNK_IDAT) sawData = true;
            if (retained) output.write(input, offset, 12 + length);
            offset += 12 + length;
        }
        return null;
    }

    private static int readInt(byte[] data, int offset) {
        // Big-endian, as PNG stores all integers.
        return ((data[offset] & 0xFF) << 24) | ((data[offset + 1] & 0xFF) << 16)
            | ((data[offset + 2] & 0xFF) << 8) | (data[offset + 3] & 0xFF);
    }
}
