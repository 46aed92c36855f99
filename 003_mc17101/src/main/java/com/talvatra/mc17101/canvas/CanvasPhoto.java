package com.talvatra.mc17101.canvas;

import com.talvatra.mc17101.core.PhotoImageValidator;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * Turns a photo into canvas pixels: <b>cover-crop</b> to the canvas aspect
 * ratio (no stretching), area-averaged resample to the canvas grid, then
 * serpentine <b>Floyd–Steinberg dithering</b> against the shades of the
 * dyes in the mask ({@link CanvasColors#shade}).
 */
public final class CanvasPhoto {

	/** Hard cap on the photo <em>file</em> we will even decode (decoders allocate by pixel dimensions, not file size). */
	public static final int MAX_PHOTO_BYTES = 4 * 1024 * 1024;

	/** Fraction of the quantization error diffused to neighboring pixels. */
	public static final double DITHER_STRENGTH = 0.85;

	private CanvasPhoto() {
	}

	/**
	 * Five shades of every dye in the mask, as 0xRRGGBB.
	 */
	public static int[] palette(int paletteMask) {
		// Only the low 16 mask bits pick dyes, with five entries per dye; three dyes give 15
		// entries in dye order.
		int[] palette = new int[CanvasColors.count(paletteMask & 0xFFFF) * 5];
		int at = 0;
		for (int dye = 0; dye < 16; dye++) {
			if (!CanvasColors.has(paletteMask, dye)) continue;
			for (int sh = 0; sh < 5; sh++) {
				palette[at++] = CanvasColors.shade(dye, sh) & 0xFFFFFF;
			}
		}
		return palette;
	}

	/**
	 * Decode, cover-crop, resample and dither into a {@code w} x {@code h}
	 * ARGB grid (row-major).
	 *
	 * @param paletteMask the dye mask selecting the palette
	 * @return the render, or {@code null} when {@code file} cannot be used as a photo
	 */
	public static int[] render(byte[] file, int w, int h, int paletteMask) {
		if (file == null || file.length > MAX_PHOTO_BYTES || !CanvasImage.isValidSize(w, h)) return null;
		int[] srcPal = palette(paletteMask);
		// An empty mask leaves nothing to dither against.
		if (srcPal.length == 0) return null;
		// Check dimensions before decoding
		if (!PhotoImageValidator.hasAcceptableDimensions(file)) return null;

		byte[] safe = PhotoImageValidator.sanitizeForDecode(file);
		// The sanitizer can reject the file as well.
		if (safe == null) return null;
		final BufferedImage src;
		try {
			// Global ImageIO setting: decoding stays in memory without temporary files on disk.
			ImageIO.setUseCache(false);
			src = ImageIO.read(new ByteArrayInputStream(safe));
		} catch (IOException | RuntimeException e) {
			// ImageIO's decoders can throw unchecked on malformed files:
			// treat as "not an image"
			return null;
		}
		if (src == null || src.getWidth() < 1 || src.getHeight() < 1) return null;

		int sw = src.getWidth(), sh = src.getHeight();
		int[] pixels = new int[sw * sh];
		src.getRGB(0, 0, sw, sh, pixels, 0, sw);

		double[] sampled = cover(pixels, sw, sh, w, h);
		return quantize(sampled, w, h, srcPal);
	}

	/**
	 * Cover-crop + area-averaged resample: scale so the canvas is filled in
	 * both directions, then average the centered source window covered by
	 * each target pixel, weighted by overlap. Returns RGB triples.
	 */
	static double[] cover(int[] src, int sw, int sh, int w, int h) {
		// Window in source coordinates that the target grid samples
		double scale = Math.max((double) w / sw, (double) h / sh);
		// Example: a 400x200 photo onto 32x32 gives scale 0.16 and a 200x200 window, with x0 = 100
		// and y0 = 0.
		double cropW = w / scale, cropH = h / scale;
		double x0 = (sw - cropW) / 2.0, y0 = (sh - cropH) / 2.0;
		double stepX = cropW / w, stepY = cropH / h;

		double[] out = new double[w * h * 3];
		for (int gy = 0; gy < h; gy++) {
			double syTop = y0 + gy * stepY;
			double syBot = syTop + stepY;
			int iyStart = (int) Math.floor(syTop);
			int iyEnd = (int) Math.ceil(syBot);
			for (int gx = 0; gx < w; gx++) {
				double sxLeft = x0 + gx * stepX;
				double sxRight = sxLeft + stepX;
				int ixStart = (int) Math.floor(sxLeft);
				int ixEnd = (int) Math.ceil(sxRight);

				double accR = 0, accG = 0, accB = 0, weight = 0;
				for (int yy = iyStart; yy < iyEnd; yy++) {
					double dy = Math.min(syBot, yy + 1) - Math.max(syTop, yy);
					if (dy <= 0) continue;
					// Indices are clamped to the image edge so rounding at a border never reads
					// outside the array.
					int row = Math.max(0, Math.min(sh - 1, yy)) * sw;

					for (int xx = ixStart; xx < ixEnd; xx++) {
						double dx = Math.min(sxRight, xx + 1) - Math.max(sxLeft, xx);
						if (dx <= 0) continue;
						int c = src[row + Math.max(0, Math.min(sw - 1, xx))];
						double wgt = dx * dy;
						accR += ((c >> 16) & 0xFF) * wgt;
						accG += ((c >> 8) & 0xFF) * wgt;
						accB += (c & 0xFF) * wgt;
						weight += wgt;
					}
				}
				int o = (gy * w + gx) * 3;
				// With no overlap the pixel stays 0, which is black.
				if (weight > 0) {
					out[o] = accR / weight;
					out[o + 1] = accG / weight;
					out[o + 2] = accB / weight;
				}
			}
		}
		return out;
	}

	/**
	 * The rgb array is modified in place by error diffusion.
	 */
	static int[] quantize(double[] rgb, int w, int h, int[] pal) {
		int pc = pal.length;
		double[] pr = new double[pc];
		double[] pg = new double[pc];
		double[] pb = new double[pc];
		for (int i = 0; i < pc; i++) {
			pr[i] = (pal[i] >> 16) & 0xFF;
			pg[i] = (pal[i] >> 8) & 0xFF;
			pb[i] = pal[i] & 0xFF;
		}

		int[] out = new int[w * h];
		// Serpentine scan: alternating row direction keeps the error
		// spread symmetric instead of dragging it one way.
		for (int y = 0; y < h; y++) {
			// Even rows run left to right, odd rows right to left.
			boolean leftToRight = (y & 1) == 0;
			int dir = leftToRight ? 1 : -1;
			for (int i = 0; i < w; i++) {
				int x = leftToRight ? i : w - 1 - i;
				int idx = (y * w + x) * 3;
				// Diffused error can push values past 0..255, so each channel is clamped before
				// matching.
				double r = clamp(rgb[idx]);
				double g = clamp(rgb[idx + 1]);
				double b = clamp(rgb[idx + 2]);

				int best = nearest(r, g, b, pr, pg, pb);
				// Output is always fully opaque.
				out[y * w + x] = 0xFF000000 | pal[best];

				// Floyd–Steinberg: spread DITHER_STRENGTH of the error
				// over four neighbors
				double er = (r - pr[best]) * DITHER_STRENGTH, eg = (g - pg[best]) * DITHER_STRENGTH, eb = (b - pb[best]) * DITHER_STRENGTH;
				// The weights sum to 16/16, so 85% of the error moves on; any share falling
				// outside the grid is dropped.
				spread(rgb, w, h, x + dir, y, er, eg, eb, 7.0 / 16.0);
				spread(rgb, w, h, x - dir, y + 1, er, eg, eb, 3.0 / 16.0);
				spread(rgb, w, h, x, y + 1, er, eg, eb, 5.0 / 16.0);
				spread(rgb, w, h, x + dir, y + 1, er, eg, eb, 1.0 / 16.0);
			}
		}
		return out;
	}

	private static int nearest(double r, double g, double b, double[] pr, double[] pg, double[] pb) {
		int best = 0;
		double bestD = Double.MAX_VALUE;
		for (int i = 0; i < pr.length; i++) {
			// Redmean color distance (cheap perceptual approximation)
			double rm = (pr[i] + r) * 0.5;
			double dr = pr[i] - r, dg = pg[i] - g, db = pb[i] - b;
			// Red weight grows with the mean red and blue weight shrinks with it, while green is
			// weighted 4. Because the comparison is strict, the first palette entry wins ties.
			double d = (2.0 + rm / 256.0) * dr * dr + 4.0 * dg * dg + (2.0 + (255.0 - rm) / 256.0) * db * db;
			if (d < bestD) {
				bestD = d;
				best = i;
			}
		}
		return best;
	}

	private static void spread(double[] rgb, int w, int h, int x, int y, double er, double eg, double eb, double weight) {
		// No y < 0 check is needed because only rows y and y + 1 are written.
		if (x < 0 || x >= w || y >= h) return;
		int idx = (y * w + x) * 3;
		rgb[idx] += er * weight;
		rgb[idx + 1] += eg * weight;
		rgb[idx + 2] += eb * weight;
	}

	private static double clamp(double v) {
		return v < 0 ? 0 : (v > 255 ? 255 : v);
	}
}
