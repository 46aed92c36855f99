package com.talvatra.mc17101.core;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

/** The checks on uploaded capes and photos: format, size, camera shape and the PNG chunk filter. */
class ImageValidatorsTest {

    private static byte[] encode(BufferedImage image, String format) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, format, out);
        return out.toByteArray();
    }

    private static byte[] png(int width, int height) throws IOException {
        return encode(new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB), "png");
    }

    @Test
    void capeMustBeAPngWithinTheCapeBox() throws IOException {
        assertTrue(CapePngValidator.hasAcceptableDimensions(png(1024, 512)));
        assertFalse(CapePngValidator.hasAcceptableDimensions(png(64, 513)));
        byte[] jpeg = encode(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg");
        assertFalse(CapePngValidator.hasAcceptableDimensions(jpeg));
        assertTrue(PhotoImageValidator.hasAcceptableDimensions(jpeg));
        assertFalse(ImageDimensionValidator.hasAcceptableDimensions(png(4, 4), 4, 4, 15L));
    }

    @Test
    void cameraPhotoIsAnOpaque512Square() throws IOException {
        BufferedImage photo = new BufferedImage(512, 512, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < 512; y++) for (int x = 0; x < 512; x++) photo.setRGB(x, y, 0xFF336699);
        assertTrue(PhotoImageValidator.isCameraPhoto(encode(photo, "png")));
        photo.setRGB(511, 511, 0x00336699);
        assertFalse(PhotoImageValidator.isCameraPhoto(encode(photo, "png")));
        assertFalse(PhotoImageValidator.hasCameraHeader(png(512, 256)));
    }

    @Test
    void pngSanitizerDropsForeignChunksAndRefusesBrokenOnes() throws IOException {
        byte[] clean = PhotoImageValidator.sanitizePng(png(3, 3));
        byte[] text = "Comment\0hidden".getBytes(StandardCharsets.ISO_8859_1);
        CRC32 crc = new CRC32();
        crc.update("tEXt".getBytes(StandardCharsets.ISO_8859_1));
        crc.update(text);
        ByteBuffer withText = ByteBuffer.allocate(clean.length + 12 + text.length + 5);
        withText.put(clean, 0, clean.length - 12).putInt(text.length).put("tEXt".getBytes(StandardCharsets.ISO_8859_1))
                .put(text).putInt((int) crc.getValue()).put(clean, clean.length - 12, 12).put(new byte[5]);
        assertArrayEquals(clean, PhotoImageValidator.sanitizeUpload(withText.array()));

        byte[] badCrc = clean.clone();
        badCrc[clean.length - 13]++;
        assertNull(PhotoImageValidator.sanitizePng(badCrc));
        byte[] jpeg = encode(new BufferedImage(2, 2, BufferedImage.TYPE_INT_RGB), "jpg");
        assertNull(PhotoImageValidator.sanitizeUpload(jpeg));
        assertSame(jpeg, PhotoImageValidator.sanitizeForDecode(jpeg));
    }
}
