package com.talvatra.mc17101.canvas;

import com.talvatra.mc17101.entity.item.EntityCanvas;

import net.minecraft.entity.EntityHanging;
import net.minecraft.entity.item.EntityPainting;
import net.minecraft.util.AxisAlignedBB;
import net.minecraft.world.World;

/**
 * The block sizes a canvas may have, from 1×1 up to 4×4.
 */
public final class CanvasShapes {

	/** The allowed shapes as {@code [wide, high]} in blocks. */
	public static final int[][] SHAPES = {
		{1, 1}, {2, 1}, {1, 2}, {2, 2}, {4, 2}, {4, 3}, {4, 4}};

	private CanvasShapes() {}

	public static boolean isShape(final int wide, final int high) {
		for (final int[] shape : SHAPES)
			if (shape[0] == wide && shape[1] == high)
				return true;
		return false;
	}

	/**
	 * The largest allowed shape that is no bigger than the painting's
	 * own art and fits at the painting's spot — or {@code null} if none
	 * fits.
	 */
	public static int[] forPainting(final World world, final EntityPainting painting) {
		// Move the painting's bounding box out of the way while probing,
		// so the probe does not collide with the painting itself.
		final AxisAlignedBB parked = painting.field_70121_D.func_72329_c();
		// Collapses the box to a point far below the painting, so the probe's surface check does
		// not meet the painting.
		painting.field_70121_D.func_72324_b(0, -1000, 0, 0, -1000, 0);
		try {
			// Art sizes are in pixels, 16 per block, so a 32x16 art allows up to 2x1.
			final int ownWide = painting.field_70522_e.field_75703_B / 16;
			final int ownHigh = painting.field_70522_e.field_75704_C / 16;
			int[] best = null;
			int bestArea = 0;
			for (final int[] shape : SHAPES) {
				if (shape[0] > ownWide || shape[1] > ownHigh)
					continue;
				final int area = shape[0] * shape[1];
				// bigger area wins; on equal area the wider shape wins
				if (area < bestArea
					|| (area == bestArea && best != null && shape[0] <= best[0]))
					continue;
				// Only a candidate that would beat the current best is probed.
				if (fits(world, painting, shape[0], shape[1])) {
					best = shape;
					bestArea = area;
				}
			}
			return best;
		} finally {
			// Restored in finally, so the painting gets its box back even if probing throws.
			painting.field_70121_D.func_72328_c(parked);
		}
	}

	private static boolean fits(final World world, final EntityHanging at,
		final int wide, final int high) {
		// The probe is only constructed, never spawned, and is used just for its placement check.
		final EntityCanvas probe = new EntityCanvas(world, at.field_146063_b,
			at.field_146064_c, at.field_146062_d, at.field_82332_a, wide, high);
		return probe.func_70518_d();
	}
}
