package com.talvatra.mc17101.util;

import net.minecraft.world.World;

/**
 * Single source of truth for the sky's observational geometry — how far the sun's elevation lets
 * stars, diffuse sky light, zodiacal light and Venus show through twilight.
 */
public final class SkyVisibility {
    // Venus' visibility while the sun stands 10 degrees or more above the horizon.
    private static final float VENUS_DAYLIGHT_ALPHA = 0.13f;

    private SkyVisibility() {
    }

    /** Sun elevation in degrees: 90 at noon, 0 at the horizon, negative below it; 90 without a world. */
    public static float sunElevation(World world, float partialTicks) {
        if (world == null) {
            return 90f;
        }

        // Treated as a fraction of a full turn. A fraction of 0 gives cos 1 and elevation 90; 0.25
        // gives cos 0 and elevation 0.
        double angle = world.func_72826_c(partialTicks) * Math.PI * 2.0;

        return (float) Math.toDegrees(Math.asin(Math.cos(angle)));
    }

    /**
     * Twilight visibility of stars of the given magnitude (1 under a dark sky). Fading in starts at
     * a sun elevation of -4 - 2 * magnitude (clamped to [-15, 0]) and completes 4 degrees lower, but
     * no lower than -18 — brighter stars appear earlier.
     */
    public static float stellarTwilight(float sunElevation, float magnitude) {
        // Worked values: magnitude 0 starts at -4 and is full at -8. Magnitude 5.5 starts at -15
        // and is full at -19, floored to -18. Magnitude -3 computes +2, clamped to start at 0.
        float start = clamp(-4f - 2f * magnitude, -15f, 0f);
        float full = Math.max(-18f, start - 4f);

        return descendingSmoothstep(sunElevation, start, full);
    }

    /** Diffuse-sky layers: fade in like magnitude-5.5 stars, between sun-at -15 and -18. */
    public static float diffuseTwilight(float sunElevation) {
        return stellarTwilight(sunElevation, 5.5f);
    }

    /** Zodiacal light: rises between sun-at -4 and -10, fades out again between -14 and -20. */
    public static float zodiacalTwilight(float sunElevation) {
        float emerge = descendingSmoothstep(sunElevation, -4f, -10f);
        float deepNight = descendingSmoothstep(sunElevation, -14f, -20f);

        // Peaks at 1 between sun-at -10 and -14 and returns to 0 below -20.
        return emerge * (1f - deepNight);
    }

    /** Venus' visibility through twilight: the dim daylight value down to sun-at 10, rising to 0.45
     *  at the horizon, then to full visibility by -6. */
    public static float venusTwilight(float sunElevation) {
        if (sunElevation >= 10f) {
            return VENUS_DAYLIGHT_ALPHA;
        }
        if (sunElevation >= 0f) {
            // At sun-at 10 this gives exactly 0.13 and at 0 exactly 0.45, so the branches meet
            // without a jump.
            return lerp(VENUS_DAYLIGHT_ALPHA, 0.45f, smootherstep((10f - sunElevation) / 10f));
        }
        if (sunElevation >= -6f) {
            return lerp(0.45f, 1f, smootherstep(-sunElevation / 6f));
        }
        return 1f;
    }

    /** True wherever the stellar twilight of magnitude-0 stars clears the floor. */
    public static boolean starsActive(World world) {
        // Magnitude-0 stars begin at sun-at -4, so this turns true just below that. A null world
        // reads as 90 and gives false.
        return stellarTwilight(sunElevation(world, 1f), 0f) > 0.01f;
    }

    /** 0 at or above [start], 1 at or below [full], smootherstep-eased between. */
    private static float descendingSmoothstep(float value, float start, float full) {
        if (value >= start) {
            return 0f;
        }

        if (value <= full) {
            return 1f;
        }

        // Reached only when full < value < start, so start - full is positive and never zero.
        return smootherstep((start - value) / (start - full));
    }

    /** Ken Perlin's smoother S-curve: zero first and second derivatives at both ends, so the fade
     *  eases in and out with no seam. */
    private static float smootherstep(float value) {
        float x = clamp(value, 0f, 1f);

        return x * x * x * (x * (x * 6f - 15f) + 10f);
    }

    private static float lerp(float from, float to, float value) {
        return from + (to - from) * value;
    }

    private static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }
}
