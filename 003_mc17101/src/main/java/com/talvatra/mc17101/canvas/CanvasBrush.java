package com.talvatra.mc17101.canvas;

/**
 * The shared round brush mask. For a brush {@code size}, a square grid of
 * side {@code size + 2} holding per-pixel coverage 0..255: pixels well
 * inside the circle are full, the edge ring is antialiased by distance.
 * Masks are cached per size.
 */
final class CanvasBrush {

	/**
	 * Indexed by brush size, so only sizes 0..64 have a slot, matching CanvasOp.MAX_SIZE; a larger
	 * size throws.
	 */
	private static final byte[][] MASKS = new byte[65][];

	private CanvasBrush() {}

	static int side(int size) {
		return size + 2;
	}

	/** Shared coverage mask (0..255 per pixel), keyed by brush size. */
	static byte[] mask(int size) {
		byte[] mask = MASKS[size];
		if (mask != null) return mask;
		final int side = side(size);
		mask = new byte[side * side];
		final double radius = size / 2.0d;
		final double centre = side / 2.0d;
		for (int j = 0; j < side; j++)
			for (int i = 0; i < side; i++) {
				final double dx = i + 0.5d - centre;
				final double dy = j + 0.5d - centre;
				// Distance inside the circle edge plus half a pixel. For size 4 (radius 2), a
				// pixel centre exactly 2 from the centre gets 0.5, stored as 128.
				double coverage = radius - Math.sqrt(dx * dx + dy * dy) + 0.5d;
				if (coverage <= 0) continue;
				if (coverage > 1) coverage = 1;
				// rounded, not truncated
				mask[j * side + i] = (byte) Math.round(coverage * 255.0d);
			}
		MASKS[size] = mask;
		return mask;
	}
}
