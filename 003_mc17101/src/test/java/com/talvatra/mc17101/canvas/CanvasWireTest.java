package com.talvatra.mc17101.canvas;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.io.IOException;

import org.junit.jupiter.api.Test;

/** Canvas paint operations on the wire and the canvas image they change and ship as PNG. */
class CanvasWireTest {

    @Test
    void brushOpSurvivesTheWireAndBadOpsAreRefused() {
        CanvasOp op = new CanvasOp();
        op.reset(CanvasOp.BRUSH, 0xFF123456, 3, 200);
        op.begin = true;
        op.addPoint(1, 2);
        op.addPoint(30, 40);
        ByteBuf buf = Unpooled.buffer();
        op.write(buf);
        CanvasOp read = CanvasOp.read(buf);
        assertEquals(0x123456, read.color);
        assertTrue(read.begin && !read.end);
        assertEquals(40, read.y(1));
        assertTrue(read.isValid(128, 128));
        assertFalse(read.isValid(30, 128));

        ByteBuf cut = Unpooled.buffer();
        op.write(cut);
        assertNull(CanvasOp.read(cut.slice(0, cut.readableBytes() - 1)));
        read.type = CanvasOp.FILL;
        assertFalse(read.isValid(128, 128));
    }

    @Test
    void pngRoundTripKeepsPixelsAndRefusesAnotherSize() throws IOException {
        CanvasImage image = new CanvasImage(128, 128, 0xFFFFFFFF);
        assertArrayEquals(new int[] {0, 0, 128, 128}, image.takeDirty());
        image.setRegion(5, 6, 2, 1, new int[] {0xFF0000FF, 0xFF00FF00});
        byte[] png = CanvasImage.encodePng(128, 128, image.pixels);
        CanvasImage back = CanvasImage.decodePng(png, 128, 128);
        assertArrayEquals(image.pixels, back.pixels);
        assertEquals(image.crc32(), back.crc32());
        assertNull(CanvasImage.decodePng(png, 256, 128));

        assertArrayEquals(new int[] {5, 6, 2, 1}, image.takeDirty());
        image.markDirty(-5, 120, 3, 200);
        assertArrayEquals(new int[] {0, 120, 4, 8}, image.takeDirty());
        assertNull(image.takeDirty());
        assertEquals(0xFF808080, CanvasImage.blend(0x000000, 0xFFFFFF, 128));
    }
}
