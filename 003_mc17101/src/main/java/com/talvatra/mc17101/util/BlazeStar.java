package com.talvatra.mc17101.util;

/**
 * The Blazing Star's light curve, as pure arithmetic.  No vanilla state is touched.
 *
 * <p>Outbursts recur roughly every {@link #CYCLE_YEARS} years.  Within an outburst: a short rise
 * to maximum, then a fast and a slower decline back to the quiet magnitude.
 *
 * <p><b>Thread safety:</b> pure functions of their inputs.
 */
public final class BlazeStar {
    public static final float POLAR_DISTANCE = 64.0798f;
    public static final float POSITION_ANGLE = 73.944f;
    public static final float NAKED_EYE_LIMIT = 6.5f;
    /** Visual magnitude outside an outburst. */
    public static final float QUIET_MAGNITUDE = 10.0f;
    private static final int YEAR_DAYS = 365;
    private static final int CYCLE_YEARS = 10;
    /** Repeat-outburst spacing varies; recurrence is kept as a small deterministic year offset. */
    private static final int JITTER_YEARS = 2;
    /** Cycle 0's fixed eruption day. */
    private static final int FIRST_ERUPTION_DAY = 148;
    /** Later eruptions fall within a season of this many days starting at this day of the year. */
    private static final int SEASON_FIRST_DAY = 59;
    private static final int SEASON_DAYS = 182;
    private static final double RISE_START = 0.45;
    private static final double PEAK = 0.75;
    private static final double EARLY_DECLINE_PER_DAY = 0.5;
    private static final double EARLY_DECLINE_DAYS = 6.0;
    private static final double LATE_DECLINE_PER_DAY = 0.3;
    private static final double LIGHT_CURVE_DAYS = 40.0;
    private static final long SALT_YEAR = 1413698114L;
    private static final long SALT_DAY = 1112293722L;
    private static final long SALT_PEAK = 1313822273L;

    private BlazeStar() {}

    /** Eruption day of one cycle (cycle 0 erupts on a fixed day). */
    public static long eruptionDay(long cycle) {
        if (cycle == 0) return FIRST_ERUPTION_DAY;
        // unit() is in [0, 1), so times 5 gives 0..4 and the jitter lies in -2..2 years.
        int jitter = Math.min(JITTER_YEARS, (int) (unit(cycle, SALT_YEAR) * (JITTER_YEARS * 2 + 1)) - JITTER_YEARS);
        // Day of year falls in 59..240; the min guards against the product rounding up to 182.
        int dayOfYear = SEASON_FIRST_DAY + Math.min(SEASON_DAYS - 1, (int) (unit(cycle, SALT_DAY) * SEASON_DAYS));
        // Example: cycle 1, jitter -1, day 100 gives (10 - 1) * 365 + 100 = 3385.
        return ((long) CYCLE_YEARS * cycle + jitter) * YEAR_DAYS + dayOfYear;
    }

    /**
     * This outburst's peak visual magnitude (2 .. 3, brighter than the quiet 10).
     */
    public static float peakMagnitude(long cycle) {
        // unit() is below 1, so the peak lies in [2, 3).
        return 2.0f + unit(cycle, SALT_PEAK);
    }

    /**
     * Day of peak brightness for this cycle.
     */
    public static double peakDay(long cycle) {
        return eruptionDay(cycle) + PEAK;
    }

    /** Visual magnitude on game day {@code t}, as the brighter of the nearest outbursts. */
    public static float magnitude(double t) {
        float best = QUIET_MAGNITUDE;
        long nearest = nearestCycle(t);
        // Neighbouring cycles are checked too, since jitter can move an eruption across the
        // rounding boundary; lower magnitude is brighter.
        for (long c = nearest - 1; c <= nearest + 1; c++) {
            best = Math.min(best, outburstMagnitude(c, t - eruptionDay(c)));
        }
        return best;
    }

    /**
     * How far the nearest peak has receded: 0 up to the peak, rising to 1 over
     * {@link #EARLY_DECLINE_DAYS} after it and held there until {@link #LIGHT_CURVE_DAYS} after it;
     * 0 outside any outburst.
     */
    public static float decline(double t) {
        long nearest = nearestCycle(t);
        for (long c = nearest - 1; c <= nearest + 1; c++) {
            double sincePeak = t - peakDay(c);
            // -0.3 equals RISE_START - PEAK, so the window opens exactly when the rise begins.
            if (sincePeak >= -LATE_DECLINE_PER_DAY && sincePeak < LIGHT_CURVE_DAYS) {
                return (float) Math.max(0, Math.min(1, sincePeak / EARLY_DECLINE_DAYS));
            }
        }
        return 0.0f;
    }

    /**
     * The first peak at or after day {@code t}.
     */
    public static double nextPeakDay(double t) {
        long nearest = nearestCycle(t);
        // Scans past the nearest cycle so a day after its peak still finds the following one.
        for (long c = nearest - 1; c <= nearest + 3; c++) {
            double peak = peakDay(c);
            if (peak >= t) {
                return peak;
            }
        }
        return peakDay(nearest + 3);
    }

    /** One outburst's magnitude as a function of days since eruption. */
    private static float outburstMagnitude(long cycle, double sinceRiseDay) {
        if (sinceRiseDay < RISE_START || sinceRiseDay >= LIGHT_CURVE_DAYS) return QUIET_MAGNITUDE;
        double peak = peakMagnitude(cycle);
        if (sinceRiseDay < PEAK) {
            double x = (sinceRiseDay - RISE_START) / (PEAK - RISE_START); // smoothstep: 10 -> peak
            double eased = x * x * (3.0 - 2.0 * x);
            return (float) (QUIET_MAGNITUDE + (peak - QUIET_MAGNITUDE) * eased);
        }
        double sincePeak = sinceRiseDay - PEAK; // crest, then a fast and a slower decline
        // Example: peak 2.5 gives 5.5 six days after the peak and 8.5 at sixteen; the result never
        // exceeds 10.
        double magnitude = sincePeak <= EARLY_DECLINE_DAYS
                ? peak + EARLY_DECLINE_PER_DAY * sincePeak
                : peak + EARLY_DECLINE_PER_DAY * EARLY_DECLINE_DAYS
                        + LATE_DECLINE_PER_DAY * (sincePeak - EARLY_DECLINE_DAYS);
        return (float) Math.min(QUIET_MAGNITUDE, magnitude);
    }

    private static long nearestCycle(double t) {
        // Whole years, then rounded to the nearest ten-year cycle: day 5000 is year 13, cycle 1.
        double year = Math.floor(t / YEAR_DAYS);
        return Math.round(year / (double) CYCLE_YEARS);
    }

    /** Stateless [0,1) draw derived from the cycle number, so the schedule survives reloads. */
    private static float unit(long cycle, long salt) {
        // Depends only on cycle and salt, so every call for a cycle gives the same draw.
        long z = cycle + salt + 0x9E3779B97F4A7C15L; // scramble nearby cycles apart
        z = (z ^ (z >>> 30)) * 0xBF58476D1CE4E5B9L;
        z = (z ^ (z >>> 27)) * 0x94D049BB133111EBL;
        z ^= z >>> 31;
        // Top 24 bits fit a float's significand exactly, so the result stays strictly below 1.
        return (z >>> 40 & 0xFFFFFFL) / 16777216.0f;
    }
}
