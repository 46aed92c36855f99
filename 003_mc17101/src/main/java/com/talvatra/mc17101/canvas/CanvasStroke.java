/*
 * Paints brush, grid-cell and flood-fill ops into one image, keeping for each pixel the strongest
 * coverage written during the current stroke and the value it had before the stroke first touched
 * it. begin clamps the op settings and clears the pen position. apply runs one op's points, plus
 * mirrored copies, and marks the touched rectangle dirty on the image. end clears coverage so
 * later strokes start fresh, while revert restores every covered pixel from its saved value. Every
 * pixel write goes through paint, which blends from the saved value and grows both the stroke-wide
 * and per-op bounding boxes.
 */
package com.talvatra.mc17101.canvas;

import java.util.Arrays;

/**
 * The stroke for ONE image: it rasterises brush/fill {@link CanvasOp}s directly
 * into the image's pixel buffer, remembering each written pixel's original value
 * so the stroke can be reverted back to the exact state it was started from.
 *
 * <p>When the op's mirror flag is set, every point is also drawn with the x
 * coordinate flipped around the image's vertical centre line.
 *
 * <p>One stroke belongs to exactly one {@link CanvasImage}: every pixel coordinate
 * it sees is {@code 0..image.width-1 / 0..image.height-1}, indexed
 * {@code y * width + x} into the image's own buffers.
 */
public final class CanvasStroke {

    /** Per-channel colour distance within which the fill tool keeps flooding. */
    private static final int FILL_TOLERANCE = 24;

    private final CanvasImage image;
    /**
     * Pre-stroke pixel values, captured when a pixel first gets non-zero coverage; read only where
     * coverage is non-zero.
     */
    private final int[] original;
    /**
     * Strongest mask value (1..255) written to each pixel in this stroke; zero means the pixel is
     * untouched and holds no saved original.
     */
    private final byte[] coverage;

    private boolean active;
    private int type;
    private int color;
    private int size;
    private int opacity;
    /**
     * MIN_VALUE means no previous point, so the next point is drawn alone rather than joined to a
     * segment; in grid-cell mode these hold cell coordinates, not pixels.
     */
    private int lastX = Integer.MIN_VALUE, lastY = Integer.MIN_VALUE;
    private boolean mirror;
    private int mirrorLastX = Integer.MIN_VALUE, mirrorLastY = Integer.MIN_VALUE;

    /**
     * Stroke-wide bounding box of painted pixels, empty while maxX < minX.
     */
    private int minX, minY, maxX, maxY;
    /**
     * Bounding box of the current apply call only, used for markDirty and lastOpBounds.
     */
    private int opMinX, opMinY, opMaxX, opMaxY;

    CanvasStroke(CanvasImage image) {
        this.image = image;
        this.original = new int[image.pixels.length];
        this.coverage = new byte[image.pixels.length];
        this.resetBounds();
        this.resetOpBounds();
    }

    /** The image this stroke rasterises into. */
    CanvasImage image() {
        return this.image;
    }

    public boolean isActive() {
        return this.active;
    }

    public void begin(CanvasOp op) {
        // Ending the old stroke clears its coverage, so its pixels become permanent and can no
        // longer be reverted.
        if (this.active) this.end();
        this.active = true;
        this.type = op.type;
        // Alpha is dropped and size and opacity are clamped, so a size of 100 becomes 64 and an
        // opacity of 0 becomes 1.
        this.color = op.color & 0xFFFFFF;
        this.size = Math.max(1, Math.min(64, op.size));
        this.opacity = Math.max(1, Math.min(255, op.opacity));
        this.mirror = op.mirror;
        this.resetPaths();
        this.resetBounds();
    }

    private void resetPaths() {
        this.lastX = this.lastY = Integer.MIN_VALUE;
        this.mirrorLastX = this.mirrorLastY = Integer.MIN_VALUE;
    }

    public void apply(CanvasOp op) {
        // An op flagged begin starts a new stroke even while one is active.
        if (!this.active || op.begin) {
            this.begin(op);
        }
        this.resetOpBounds();
        int w = this.image.width;
        // type 2: flood fill, type 1: grid cells, anything else: soft brush
        if (this.type == 2) {
            this.fill(op.x(0), op.y(0));
            // The mirrored x is w - 1 - x, so with w = 100 a seed at x = 10 also fills from x =
            // 89.
            if (this.mirror) this.fill(w - 1 - op.x(0), op.y(0));
        }
        else if (this.type == 1) {
            for (int i = 0; i < op.count; i++) {
                this.cellsTo(op.x(i), op.y(i), false);
                if (this.mirror) this.cellsTo(w - 1 - op.x(i), op.y(i), true);
            }
        }
        else {
            for (int i = 0; i < op.count; i++) {
                this.brushTo(op.x(i), op.y(i), false);
                if (this.mirror) this.brushTo(w - 1 - op.x(i), op.y(i), true);
            }
        }
        // The box stays empty when nothing was painted, for example when every point lies off the
        // image or every pixel already has equal or higher coverage.
        if (this.opMaxX >= this.opMinX) {
            this.image.markDirty(this.opMinX, this.opMinY, this.opMaxX, this.opMaxY);
        }
        if (op.end) this.end();
    }

    public void end() {
        if (!this.active) return;
        // Only the stroke bounds are cleared, which works because paint grows the bounds for every
        // pixel it gives coverage.
        this.clearCoverage();
        this.active = false;
        this.resetPaths();
        this.resetBounds();
    }

    public void revert() {
        // The stroke stays active after a revert, so later ops continue it with an empty history.
        if (!this.active) return;
        if (this.maxX >= this.minX) {
            int w = this.image.width;
            for (int y = this.minY; y <= this.maxY; y++) {
                int row = y * w;
                for (int x = this.minX; x <= this.maxX; x++) {
                    int idx = row + x;
                    if (this.coverage[idx] != 0) {
                        this.image.pixels[idx] = this.original[idx];
                        this.coverage[idx] = 0;
                    }
                }
            }
            this.image.markDirty(this.minX, this.minY, this.maxX, this.maxY);
        }
        this.resetPaths();

        this.resetBounds();
    }

    /**
     * Returns x, y, width and height, or null when nothing has been painted.
     */
    public int[] bounds() {
        if (this.maxX < this.minX || this.maxY < this.minY) return null;
        return new int[]{this.minX, this.minY, this.maxX - this.minX + 1, this.maxY - this.minY + 1};
    }

    public int[] lastOpBounds() {
        if (this.opMaxX < this.opMinX || this.opMaxY < this.opMinY) return null;
        return new int[]{this.opMinX, this.opMinY, this.opMaxX - this.opMinX + 1, this.opMaxY - this.opMinY + 1};
    }

    private void brushTo(int x, int y, boolean mirrored) {
        int fromX = mirrored ? this.mirrorLastX : this.lastX;
        int fromY = mirrored ? this.mirrorLastY : this.lastY;
        if (fromX == Integer.MIN_VALUE) {
            this.stamp(x, y);
        }
        else {
            double dx = x - fromX;
            double dy = y - fromY;
            double distance = Math.sqrt(dx * dx + dy * dy);
            // Dabs are spaced a quarter of the brush size apart, at least one pixel. With size 16
            // from (0,0) to (10,0): spacing 4, distance 10, 3 steps, stamping x = 3, 7 and 10. The
            // loop starts at 1 so the previous end point is not stamped again.
            double spacing = Math.max(1.0, this.size * 0.25);
            int steps = Math.max(1, (int) Math.ceil(distance / spacing));
            for (int i = 1; i <= steps; i++) {
                double t = (double) i / steps;
                this.stamp((int) Math.round(fromX + dx * t), (int) Math.round(fromY + dy * t));
            }
        }
        if (mirrored) {
            this.mirrorLastX = x;
            this.mirrorLastY = y;
        }
        else {
            this.lastX = x;
            this.lastY = y;
        }
    }

    private void stamp(int cx, int cy) {
        // The mask is a side-by-side grid stored row-major and centred on the point; zero entries
        // and off-image pixels are skipped.
        byte[] mask = CanvasBrush.mask(this.size);
        int side = CanvasBrush.side(this.size);
        int ox = cx - side / 2;
        int oy = cy - side / 2;
        int w = this.image.width, h = this.image.height;
        for (int j = 0; j < side; j++) {
            int y = oy + j;
            if (y < 0 || y >= h) continue;
            int maskRow = j * side;
            for (int i = 0; i < side; i++) {
                int x = ox + i;
                if (x < 0 || x >= w) continue;
                int m = mask[maskRow + i] & 0xFF;
                if (m == 0) continue;
                this.paint(x, y, m);
            }
        }
    }

    private void cellsTo(int x, int y, boolean mirrored) {
        int g = this.size;
        // floorDiv maps negative coordinates to negative cells: x = -1 with g = 8 gives cell -1,
        // not 0.
        int cx = Math.floorDiv(x, g);
        int cy = Math.floorDiv(y, g);
        int fromX = mirrored ? this.mirrorLastX : this.lastX;
        int fromY = mirrored ? this.mirrorLastY : this.lastY;
        if (fromX != Integer.MIN_VALUE) {
            // This is a Bresenham line over cell coordinates, so consecutive points fill every
            // cell between them with no gaps; dy is kept negative and err combines both axes.
            int dx = Math.abs(cx - fromX), dy = -Math.abs(cy - fromY);
            int sx = fromX < cx ? 1 : -1, sy = fromY < cy ? 1 : -1;
            int err = dx + dy;
            int x0 = fromX;
            int y0 = fromY;
            while (true) {
                this.cell(x0, y0);
                if (x0 == cx && y0 == cy) break;
                int e2 = 2 * err;
                if (e2 >= dy) {
                    err += dy;
                    x0 += sx;
                }
                if (e2 <= dx) {
                    err += dx;
                    y0 += sy;
                }
            }
        }
        else {
            this.cell(cx, cy);
        }
        if (mirrored) {
            this.mirrorLastX = cx;
            this.mirrorLastY = cy;
        }
        else {
            this.lastX = cx;
            this.lastY = cy;
        }
    }

    /**
     * The cell covers pixels g*cx up to g*cx + g - 1 on each axis, clipped to the image.
     */
    private void cell(int cx, int cy) {
        int g = this.size;
        int x0 = cx * g, y0 = cy * g;
        int x1 = Math.min(this.image.width, x0 + g);
        int y1 = Math.min(this.image.height, y0 + g);
        for (int y = Math.max(0, y0); y < y1; y++) {
            for (int x = Math.max(0, x0); x < x1; x++) {
                this.paint(x, y, 255);
            }
        }
    }

    private void fill(int seedX, int seedY) {
        if (!this.image.contains(seedX, seedY)) return;
        int w = this.image.width, h = this.image.height;
        int[] pixels = this.image.pixels;
        // The target colour is read from the seed before painting, and every channel must stay
        // within FILL_TOLERANCE of it: a target red of 100 accepts reds from 76 to 124.
        int target = pixels[seedY * w + seedX];
        int tr = (target >> 16) & 0xFF, tg = (target >> 8) & 0xFF, tb = target & 0xFF;
        int[] stack = new int[1 << 12];
        int top = 0;
        stack[top++] = seedY * w + seedX;
        while (top > 0) {
            int idx = stack[--top];
            // Covered pixels are skipped, so each pixel is painted at most once, and pixels
            // already painted earlier in this stroke block the flood.
            if (this.coverage[idx] != 0) continue;
            int p = pixels[idx];
            if (Math.abs(((p >> 16) & 0xFF) - tr) > FILL_TOLERANCE) continue;
            if (Math.abs(((p >> 8) & 0xFF) - tg) > FILL_TOLERANCE) continue;
            if (Math.abs((p & 0xFF) - tb) > FILL_TOLERANCE) continue;
            int x = idx % w, y = idx / w;
            this.paint(x, y, 255);
            // Growing the stack beforehand guarantees room for up to four neighbour pushes.
            if (top + 4 > stack.length) stack = Arrays.copyOf(stack, stack.length * 2);
            if (x > 0) stack[top++] = idx - 1;
            if (x < w - 1) stack[top++] = idx + 1;
            if (y > 0) stack[top++] = idx - w;
            if (y < h - 1) stack[top++] = idx + w;
        }
    }

    private void paint(int x, int y, int m) {
        int w = this.image.width;
        int idx = y * w + x;
        int c = this.coverage[idx] & 0xFF;
        // A pixel is rewritten only with stronger coverage, so overlapping dabs never build up
        // past the strongest one.
        if (m <= c) return;
        if (c == 0) this.original[idx] = this.image.pixels[idx];
        this.coverage[idx] = (byte) m;
        // Blending always starts from the saved original, with weight m * opacity / 255 rounded: m
        // = 255 and opacity 128 give (32640 + 127) / 255 = 128.
        this.image.pixels[idx] = CanvasImage.blend(this.original[idx], this.color, (m * this.opacity + 127) / 255);
        if (x < this.minX) this.minX = x;
        if (y < this.minY) this.minY = y;
        if (x > this.maxX) this.maxX = x;
        if (y > this.maxY) this.maxY = y;
        if (x < this.opMinX) this.opMinX = x;
        if (y < this.opMinY) this.opMinY = y;
        if (x > this.opMaxX) this.opMaxX = x;
        if (y > this.opMaxY) this.opMaxY = y;
    }

    private void clearCoverage() {
        if (this.maxX < this.minX || this.maxY < this.minY) return;
        int w = this.image.width;
        for (int y = this.minY; y <= this.maxY; y++) {
            Arrays.fill(this.coverage, y * w + this.minX, y * w + this.maxX + 1, (byte) 0);
        }
    }

    private void resetBounds() {
        // MAX_VALUE and -1 make the box empty until paint writes its first pixel.
        this.minX = this.minY = Integer.MAX_VALUE;
        this.maxX = this.maxY = -1;
    }

    private void resetOpBounds() {
        this.opMinX = this.opMinY = Integer.MAX_VALUE;
        this.opMaxX = this.opMaxY = -1;
    }
}
