package com.talvatra.mc17101.util;

/**
 * Single source for the sky's celestial periods — the number of days each synodic motion repeats
 * on ({@code *_SYNODIC_DAYS}) and the starting phase of its phase math ({@code *_PHASE0}).
 */
public final class SkyPeriods {

    /** Days in the sky calendar's year. */
    public static final int YEAR_DAYS = 365;

    /** Jupiter's synodic period and starting phase. */
    public static final int JUPITER_SYNODIC_DAYS = 399;
    /**
     * Phase math reads each period together with its starting phase, so changing one alone moves
     * where the body stands on every day.
     */
    public static final float JUPITER_PHASE0 = 200f;

    /** Mars's synodic period. */
    public static final int MARS_SYNODIC_DAYS = 780;
    /** Mars's starting phase. */
    public static final float MARS_PHASE0 = 60f;
    /** Mars's apparent-retrograde pass: amplitude and width. */
    public static final float MARS_RETRO_AMP = 12f;
    /**
     * Both retrograde values shape Mars's position only, not its period.
     */
    public static final float MARS_RETRO_WIDTH = 7f;

    /** Saturn's synodic period and starting phase. */
    public static final int SATURN_SYNODIC_DAYS = 378;
    public static final float SATURN_PHASE0 = 310f;

    /** Uranus's synodic period and starting phase. */
    public static final int URANUS_SYNODIC_DAYS = 370;
    public static final float URANUS_PHASE0 = 141f;

    /** Venus' cycle length in days. */
    public static final int VENUS_EPOCH_DAYS = 292;

    /** Mercury's cycle length in days. */
    public static final int MERCURY_EPOCH_DAYS = 58;

    /** Sirius's starting phase in degrees. */
    public static final float SIRIUS_PHASE0 = 178.7128f;

    /**
     * Holds constants only and is never instantiated.
     */
    private SkyPeriods() {
    }
}
