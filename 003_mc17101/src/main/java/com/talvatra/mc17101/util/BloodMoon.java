package com.talvatra.mc17101.util;

import java.util.Random;

/**
 * A blood-red sky on occasional full-moon nights.
 *
 * <p><b>Thread safety:</b> stateless (no fields); the method is a pure function of its args.
 */
public final class BloodMoon {

    /** One in {@code ECLIPSE_ODDS} full-moon nights turns blood red (~7.1%). */
    public static final int ECLIPSE_ODDS = 14;

    private BloodMoon() {}

    /**
     * Night-red factor in [0,1] to lerp the sky dome's colour toward blood red by. Zero on every
     * night but a sampled full-moon eclipse night, and outside that night's 14000-22000-tick
     * span; the curve ramps 0 -> 1 -> 0 so dusk and dawn ease in and out.
     */
    public static float eclipseFactor(long worldTime, float moonPhaseFactor) {
        if (moonPhaseFactor < 0.99f) return 0.0f; // full moon only
        long day = worldTime / 24000L;
        // Seeded from the day number, so every call within a night gets the same 1-in-14 outcome.
        Random r = new Random(day * 0x9E3779B97F4A7C15L ^ 0x10EC1175EL); // per-night odds, daily-stable
        if (r.nextInt(ECLIPSE_ODDS) != 0) return 0.0f;

        // A negative world time gives a negative remainder, which the check below turns into 0.
        long tod = worldTime % 24000L;
        if (tod < 14000L || tod > 22000L) return 0.0f;
        // A half sine: 0 at 14000, 1 at 18000, 0 at 22000.
        return (float) Math.sin((tod - 14000L) / 8000.0 * Math.PI);
    }
}
