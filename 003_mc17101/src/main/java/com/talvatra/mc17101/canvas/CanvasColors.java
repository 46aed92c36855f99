package com.talvatra.mc17101.canvas;

import net.minecraft.item.ItemDye;

/**
 * Canvas colour helpers. The 16-bit palette mask tracks which dye
 * colours a canvas is allowed to contain.
 */
public final class CanvasColors {

	public static final int DYE_COUNT = 16;
	public static final int BLACK = 0;
	public static final int WHITE = 15;
	/** A full palette: every dye unlocked. */
	public static final int ALL_DYES = 0xFFFF;
	/** Number of shade steps per dye colour (see {@link #SHADE_MIX}). */
	public static final int SHADES = 5;

	private CanvasColors() {}

	/** Vanilla dye colour for item damage 0..15, opaque ARGB. */
	public static int dye(int damage) {
		// Masking the damage with 0x0F keeps the index in 0..15, so any damage maps to a dye, and
		// the alpha is forced opaque.
		return 0xFF000000 | ItemDye.field_150922_c[damage & 0x0F];
	}

	/**
	 * Shade {@code shade} (0..{@code SHADES - 1}, clamped) of vanilla dye
	 * {@code damage}, opaque ARGB. Each step mixes a fixed share toward
	 * white or black; the middle step is the plain dye colour.
	 */
	public static int shade(int damage, int shade) {
		final int rgb = dye(damage);
		final float shadeStep = SHADE_MIX[Math.max(0, Math.min(SHADES - 1, shade))];
		// At the middle step the mix is 0, so the black target has no effect and the plain dye
		// colour comes out.
		final int target = shadeStep > 0 ? 0xFF : 0x00;
		final float mix = Math.abs(shadeStep);
		// Example for one channel: a value of 100 at shade 0 gives 100 + (255 - 100) * 0.55 =
		// 185.25, which rounds to 185.
		final int shaded = 0xFF000000
			| Math.round(((rgb >> 16) & 0xFF) + (target - ((rgb >> 16) & 0xFF)) * mix) << 16
			| Math.round(((rgb >> 8) & 0xFF) + (target - ((rgb >> 8) & 0xFF)) * mix) << 8
			| Math.round((rgb & 0xFF) + (target - (rgb & 0xFF)) * mix);
		return shaded;
	}

	/** Per-step mix toward white (positive) or black (negative), from
	 *  the lightest step at index 0 to the darkest at the last index;
	 *  the middle entry is the plain dye colour. */
	private static final float[] SHADE_MIX = {+0.55f, +0.28f, 0, -0.30f, -0.55f};

	public static boolean has(int paletteMask, int damage) {
		// The damage is masked to 0..15, so only the low 16 palette bits are ever tested or set.
		return (paletteMask >> (damage & 0x0F) & 1) != 0;
	}

	public static int with(int paletteMask, int damage) {
		return paletteMask | (1 << (damage & 0x0F));
	}

	public static int count(int paletteMask) {
		// Bits above the 16 dye bits are ignored.
		return Integer.bitCount(paletteMask & ALL_DYES);
	}

	/**
	 * Average two colours per channel, then rescale the result so its
	 * brightest channel matches the average of the two inputs' brightest
	 * channels (capped at 255).
	 */
	public static int mix(int previous, int incoming) {
		final int r = ((previous >> 16) & 0xFF) + ((incoming >> 16) & 0xFF);
		final int g = ((previous >> 8) & 0xFF) + ((incoming >> 8) & 0xFF);
		final int b = (previous & 0xFF) + (incoming & 0xFF);
		// Example: previous (200,0,0) and incoming (0,0,100) average to (100,0,50); maxHalved is
		// (200+100)/2 = 150, so the result is scaled by 1.5 to (150,0,75).
		final float maxHalved = (Math.max(((previous >> 16) & 0xFF),
			Math.max(((previous >> 8) & 0xFF), (previous & 0xFF)))
			+ Math.max(((incoming >> 16) & 0xFF),
				Math.max(((incoming >> 8) & 0xFF), (incoming & 0xFF)))) / 2f;
		int ar = r / 2;
		int ag = g / 2;
		int ab = b / 2;
		final float max = Math.max(ar, Math.max(ag, ab));
		// Two black inputs give opaque black here, which also avoids dividing by zero below.
		if (max <= 0) return 0xFF000000;
		ar = (int) (ar * maxHalved / max);
		ag = (int) (ag * maxHalved / max);
		ab = (int) (ab * maxHalved / max);
		return 0xFF000000 | Math.min(0xFF, ar) << 16 | Math.min(0xFF, ag) << 8
			| Math.min(0xFF, ab);
	}

	/** {@code color} mixed with the white dye colour via {@link #mix}. */
	public static int lighter(int color) {
		return mix(color, dye(WHITE));
	}

	/** {@code color} mixed with the black dye colour via {@link #mix}. */
	public static int darker(int color) {
		return mix(color, dye(BLACK));
	}
}
