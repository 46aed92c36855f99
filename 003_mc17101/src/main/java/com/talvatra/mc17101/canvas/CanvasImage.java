package com.talvatra.mc17101.canvas;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.zip.CRC32;

import javax.imageio.ImageIO;

/**
 * The canvas's pixel data plus its dirty tracking. An image is a whole
 * number of 128-pixel blocks on each side, up to {@link #MAX_SIDE}.
 */
public final class CanvasImage {

	public static final int PIXELS_PER_BLOCK = 128;
	public static final int MAX_BLOCKS = 4;
	/** Largest side in pixels. */
	public static final int MAX_SIDE = MAX_BLOCKS * PIXELS_PER_BLOCK;
	/** Largest image in pixels. */
	public static final int MAX_PIXELS = MAX_SIDE * MAX_SIDE;

	public final int width;
	public final int height;
	/** Opaque ARGB, row-major. */
	public final int[] pixels;

	/**
	 * Empty rectangle: the minimums start at MAX_VALUE and the maximums at -1, so the first
	 * markDirty sets all four and isDirty stays false until then.
	 */
	private int dirtyX0 = Integer.MAX_VALUE;
	private int dirtyY0 = Integer.MAX_VALUE;
	private int dirtyX1 = -1;
	private int dirtyY1 = -1;

	private CanvasStroke spareStroke;

	public CanvasImage(final int width, final int height, final int fill) {
		if (!isValidSize(width, height))
			throw new IllegalArgumentException("canvas " + width + "x" + height);
		this.width = width;
		this.height = height;
		// isValidSize caps each side at 512, so width * height is at most 262144.
		pixels = new int[width * height];
		fill(fill);
	}

	/** Wraps an already-decoded pixel array (PNG decode result). */
	private CanvasImage(final int width, final int height, final int[] pixels) {
		this.width = width;
		this.height = height;
		this.pixels = pixels;
	}

	public static boolean isValidSize(final int width, final int height) {
		return width >= PIXELS_PER_BLOCK && height >= PIXELS_PER_BLOCK
			&& width <= MAX_SIDE && height <= MAX_SIDE
			&& width % PIXELS_PER_BLOCK == 0 && height % PIXELS_PER_BLOCK == 0;
	}

	public void fill(final int argb) {
		// The alpha is forced so the pixels stay opaque.
		Arrays.fill(pixels, argb | 0xFF000000);
		markDirty(0, 0, width - 1, height - 1);
	}

	/**
	 * No bounds check here; callers test with contains first.
	 */
	public int get(final int x, final int y) {
		return pixels[y * width + x];
	}

	public boolean contains(final int x, final int y) {
		return x >= 0 && y >= 0 && x < width && y < height;
	}

	/**
	 * source must hold at least pixels.length values; any extra values are ignored.
	 */
	public void copyFrom(final int[] source) {
		System.arraycopy(source, 0, pixels, 0, pixels.length);
		markDirty(0, 0, width - 1, height - 1);
	}

	public int[] copyPixels() {
		return pixels.clone();
	}

	/** Blit {@code w*h} row-major ARGB {@code data} into the rectangle at
	 *  {@code (x, y)} and mark it dirty. Does nothing if the rectangle
	 *  does not lie fully inside the image or {@code data} is too short. */
	public void setRegion(final int x, final int y, final int w, final int h, final int[] data) {
		if (x < 0 || y < 0 || w <= 0 || h <= 0 || x + w > width || y + h > height
			|| data.length < w * h)
			return;
		for (int row = 0; row < h; row++)
			System.arraycopy(data, row * w, pixels, (y + row) * width + x, w);
		markDirty(x, y, x + w - 1, y + h - 1);
	}

	/** The rectangle at {@code (x, y)} as a fresh row-major w*h array. */
	public int[] getRegion(final int x, final int y, final int w, final int h) {
		// No bounds check; the rectangle must lie inside the image.
		final int[] out = new int[w * h];
		for (int row = 0; row < h; row++)
			System.arraycopy(pixels, (y + row) * width + x, out, row * w, w);
		return out;
	}

	// ---- dirty tracking ----------------------------------------------

	public void markDirty(final int x0, final int y0, final int x1, final int y1) {
		// The rectangle only grows. Coordinates may lie outside the image, because takeDirty clips
		// them.
		if (x0 < dirtyX0)
			dirtyX0 = x0;
		if (y0 < dirtyY0)
			dirtyY0 = y0;
		if (x1 > dirtyX1)
			dirtyX1 = x1;
		if (y1 > dirtyY1)
			dirtyY1 = y1;
	}

	public boolean isDirty() {
		return dirtyX1 >= dirtyX0 && dirtyY1 >= dirtyY0;
	}

	/**
	 * The accumulated dirty rectangle, clipped to the image, as
	 * {@code {x, y, w, h}}, reset afterwards; {@code null} if nothing
	 * changed.
	 */
	public int[] takeDirty() {
		if (!isDirty())
			return null;
		final int x0 = Math.max(0, dirtyX0);
		final int y0 = Math.max(0, dirtyY0);
		final int x1 = Math.min(width - 1, dirtyX1);
		final int y1 = Math.min(height - 1, dirtyY1);
		// The reset happens before the emptiness check, so a marked area lying wholly off the
		// image is dropped rather than kept.
		dirtyX0 = Integer.MAX_VALUE;
		dirtyY0 = Integer.MAX_VALUE;
		dirtyX1 = -1;
		dirtyY1 = -1;
		if (x1 < x0 || y1 < y0)
			return null;
		return new int[] {x0, y0, x1 - x0 + 1, y1 - y0 + 1};
	}

	/**
	 * Hands out the spare stroke if one was released, otherwise a fresh
	 * one.
	 */
	public CanvasStroke obtainStroke() {
		// Only one spare is kept; releasing a second stroke replaces the first.
		final CanvasStroke spare = spareStroke;
		if (spare != null) {
			spareStroke = null;
			return spare;
		}
		return new CanvasStroke(this);
	}

	/** Ends a stroke of this image and keeps it as the spare. */
	public void releaseStroke(final CanvasStroke stroke) {
		// Strokes of another image are ignored, so the spare always belongs to this image.
		if (stroke == null || stroke.image() != this)
			return;
		stroke.end();
		spareStroke = stroke;
	}

	// ---- blending ----------------------------------------------------

	/**
	 * Linear blend of {@code c} over {@code o} per channel with alpha
	 * {@code a} (0..255), opaque result.
	 */
	public static int blend(final int o, final int c, final int a) {
		if (a <= 0)
			return o | 0xFF000000;
		if (a >= 255)
			return c | 0xFF000000;
		final int or = (o >> 16) & 0xFF, og = (o >> 8) & 0xFF, ob = o & 0xFF;
		// Integer division truncates toward zero. For example, 0 toward 255 at a=128 gives 128,
		// while 255 toward 0 at a=128 gives 255 - 128 = 127.
		final int r = or + ((((c >> 16) & 0xFF) - or) * a) / 255;
		final int g = og + ((((c >> 8) & 0xFF) - og) * a) / 255;
		final int b = ob + (((c & 0xFF) - ob) * a) / 255;
		return 0xFF000000 | r << 16 | g << 8 | b;
	}

	// ---- checksum ----------------------------------------------------

	public long crc32() {
		return crc32(pixels);
	}

	/** CRC32 over the RGB bytes of every pixel (alpha ignored). */
	public static long crc32(final int[] pixels) {
		final CRC32 crc = new CRC32();
		// 4095 is a multiple of 3, so the buffer holds exactly 1365 pixels and a flush never
		// splits a pixel.
		final byte[] chunk = new byte[4095 - 4095 % 3];
		int at = 0;
		for (final int p : pixels) {
			// The alpha byte is not fed in, so pixels that differ only in alpha checksum the same.
			chunk[at++] = (byte) (p >> 16);
			chunk[at++] = (byte) (p >> 8);
			chunk[at++] = (byte) p;
			if (at == chunk.length) {
				crc.update(chunk, 0, at);
				at = 0;
			}
		}
		if (at > 0)
			crc.update(chunk, 0, at);
		return crc.getValue();
	}

	// ---- PNG ---------------------------------------------------------

	/** Encodes the pixels as an RGB PNG. IO errors propagate. */
	public static byte[] encodePng(final int width, final int height, final int[] pixels)
		throws IOException {
		final BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		image.setRGB(0, 0, width, height, pixels, 0, width);
		final ByteArrayOutputStream out = new ByteArrayOutputStream(65536);
		// Turns off ImageIO's disk cache, so in-memory streams need no temporary files; the
		// setting is global.
		ImageIO.setUseCache(false);
		if (!ImageIO.write(image, "png", out))
			throw new IOException("no PNG writer");
		return out.toByteArray();
	}

	/**
	 * Any malformation — empty data, invalid or mismatched size, decode
	 * failure — yields {@code null}.
	 */
	public static CanvasImage decodePng(final byte[] data, final int width, final int height) {
		if (data == null || data.length == 0 || !isValidSize(width, height))
			return null;
		// Decode only after the header confirmed the expected size.
		if (!declaresSize(data, width, height))
			return null;
		try {
			ImageIO.setUseCache(false);
			final BufferedImage image = ImageIO.read(new ByteArrayInputStream(data));
			// The decoded size is checked again, as well as the header.
			if (image == null || image.getWidth() != width || image.getHeight() != height)
				return null;
			final int[] pixels = new int[width * height];
			image.getRGB(0, 0, width, height, pixels, 0, width);
			// A PNG with transparency can decode with alpha below 255; alpha is forced so the
			// pixels stay opaque.
			for (int i = 0; i < pixels.length; i++)
				pixels[i] |= 0xFF000000;
			return new CanvasImage(width, height, pixels);
		} catch (final IOException | RuntimeException ignored) {
			return null;
		}
	}

	/**
	 * Reads the IHDR size without decoding, so a mismatched image is rejected before ImageIO
	 * allocates pixels for it.
	 */
	private static boolean declaresSize(final byte[] data, final int width, final int height) {
		// PNG header: 8 signature bytes, then IHDR with the big-endian
		// width at offset 16 and height at offset 20.
		if (data.length < 24)
			return false;
		// Only the first four signature bytes are compared.
		if ((data[0] & 0xff) != 0x89 || data[1] != 'P' || data[2] != 'N' || data[3] != 'G')
			return false;
		final int w = (data[16] & 0xff) << 24 | (data[17] & 0xff) << 16
			| (data[18] & 0xff) << 8 | data[19] & 0xff;
		final int h = (data[20] & 0xff) << 24 | (data[21] & 0xff) << 16
			| (data[22] & 0xff) << 8 | data[23] & 0xff;
		return w == width && h == height;
	}
}
