/*
 * Models Vesta's position and brightness from a world time. calculate converts ticks into a
 * calendar day and moves Vesta along a tilted orbit whose radius swings between 2.15 and 2.57 AU.
 * It places Earth on a unit circle half a turn from the sun's longitude, then derives distance,
 * elongation, ecliptic coordinates, phase angle and an H/G magnitude from the Earth-to-Vesta
 * vector. The same day is mapped to an opposition cycle; oppositionDay finds that cycle's exact
 * day by bisection on oppositionLongitudeOffset and keeps it in a shared three-slot cache. Results
 * come back as an immutable State, and each single-value helper runs a fresh calculate and reads
 * one field.
 */
package com.talvatra.mc17101.util;

/**
 * Simplified Vesta ephemeris on the world clock: an inclined orbit with a cosine-varying radius,
 * Earth on a unit circle, the H/G phase function, a rotational lightcurve term, and opposition
 * days solved by bisection and cached.
 */
public final class VestaEphemeris {
    /**
     * A rounded figure; the opposition solver steps cycles by MODEL_SYNODIC_DAYS, not by this
     * value.
     */
    public static final int SYNODIC_DAYS = 504;
    public static final int ORBITAL_DAYS = 1325;
    /**
     * The lightcurve term uses sin(2 * phase), so the magnitude wobble completes two cycles per
     * ROTATION_TICKS ticks.
     */
    public static final double ROTATION_TICKS = 5342.0D;
    /**
     * Anchor day for the whole model: the orbit's true anomaly and the ascending node are both
     * phased so that Vesta sits at opposition on this day.
     */
    public static final double FAVOURABLE_OPPOSITION_DAY = 285.0D;
    public static final double NAKED_EYE_LIMIT_MAGNITUDE = 6.5D;

    /**
     * With the 0.21 AU amplitude below, the heliocentric radius runs from 2.15 AU (anomaly 0) to
     * 2.57 AU (anomaly 180).
     */
    private static final double MEAN_HELIOCENTRIC_DISTANCE_AU = 2.36D;
    private static final double HELIOCENTRIC_DISTANCE_AMPLITUDE_AU = 0.21D;
    public static final double INCLINATION_DEGREES = 7.1D;
    public static final double ARGUMENT_OF_PERIHELION_DEGREES = 151.7D;
    public static final double ABSOLUTE_MAGNITUDE_H = 3.2D;
    public static final double PHASE_SLOPE_G = 0.32D;
    private static final double TICKS_PER_DAY = 24000.0D;
    private static final double ROTATION_MAGNITUDE_AMPLITUDE = 0.055D;
    /**
     * The sun's longitude then advances 360/365 degrees per calendar day from this value.
     */
    private static final double SUN_LONGITUDE_DAY_ZERO_DEGREES = 280.0D;

    // Synodic period of the 365-day year against the 1325-day orbit: 365 * 1325 / (1325 - 365).
    private static final double MODEL_SYNODIC_DAYS = 503.7760416666667D;
    // 180 - ARGUMENT_OF_PERIHELION_DEGREES.
    private static final double OPPOSITION_TRUE_ANOMALY_DEGREES = 28.30000000000001D;
    // The sun's ecliptic longitude on FAVOURABLE_OPPOSITION_DAY.
    private static final double ASCENDING_NODE_DEGREES = normalizeDegrees(561.0958904109589D);
    /**
     * Initial bracket of plus or minus 2 days around the cycle's estimate; the solver widens it to
     * plus or minus 8 days if the offset has the same sign at both ends.
     */
    private static final double OPPOSITION_SEARCH_HALF_WIDTH_DAYS = 2.0D;
    /**
     * Forty-eight halvings shrink a 4-day bracket to about 1.4e-14 days.
     */
    private static final int OPPOSITION_BISECTION_STEPS = 48;

    /**
     * Most-recent-first slots of solved opposition days. Entries have only final fields and slots
     * are volatile, so readers can check them without the lock.
     */
    private static volatile OppositionCacheEntry oppositionCache0;
    private static volatile OppositionCacheEntry oppositionCache1;
    private static volatile OppositionCacheEntry oppositionCache2;

    private VestaEphemeris() {
    }

    public static State calculate(long worldTime) {
        return calculate(worldTime, 0.0F);
    }

    /**
     * partialTicks is added before dividing by 24000, so both orbital motion and rotation move
     * smoothly between ticks. Example at day 285 exactly: r is about 2.175 AU and Vesta lies
     * straight outward from Earth, so distance is about 1.175 AU, elongation 180, latitude 0 and
     * phase angle 0. The magnitude is about 3.2 + 5 * log10(2.556), roughly 5.24, plus or minus
     * the rotation term.
     */
    public static State calculate(long worldTime, float partialTicks) {
        double absoluteTick = (double) worldTime + partialTicks;
        double calendarDay = absoluteTick / TICKS_PER_DAY;
        // True anomaly advances one full turn per ORBITAL_DAYS and equals 28.3 on the anchor day;
        // normalizing keeps it in [0, 360) for any sign of the day offset.
        double trueAnomaly = normalizeDegrees(OPPOSITION_TRUE_ANOMALY_DEGREES
                + (calendarDay - FAVOURABLE_OPPOSITION_DAY) * 360.0D / ORBITAL_DAYS);
        double anomalyRadians = Math.toRadians(trueAnomaly);
        double vestaRadius = MEAN_HELIOCENTRIC_DISTANCE_AU - HELIOCENTRIC_DISTANCE_AMPLITUDE_AU
                * Math.cos(anomalyRadians);

        double inclination = Math.toRadians(INCLINATION_DEGREES);
        // The argument of latitude is 180 on the anchor day, which puts Vesta on the node line on
        // the side facing away from the node.
        double argumentOfLatitude = Math.toRadians(trueAnomaly + ARGUMENT_OF_PERIHELION_DEGREES);
        double ascendingNode = Math.toRadians(ASCENDING_NODE_DEGREES);
        double cosNode = Math.cos(ascendingNode);
        double sinNode = Math.sin(ascendingNode);
        double cosAol = Math.cos(argumentOfLatitude);
        double sinAol = Math.sin(argumentOfLatitude);
        double cosI = Math.cos(inclination);
        double sinI = Math.sin(inclination);

        // Standard rotation of the in-orbit position by inclination and ascending node into
        // ecliptic x, y, z; z is the only height off the ecliptic.
        double vestaX = vestaRadius * (cosNode * cosAol - sinNode * sinAol * cosI);
        double vestaY = vestaRadius * (sinNode * cosAol + cosNode * sinAol * cosI);
        double vestaZ = vestaRadius * sinAol * sinI;

        double sunLongitude = normalizeDegrees(SUN_LONGITUDE_DAY_ZERO_DEGREES
                + calendarDay * 360.0D / 365.0D);
        // Earth lies opposite the sun's apparent longitude, at 1 AU and z = 0.
        double earthLongitude = Math.toRadians(sunLongitude + 180.0D);
        double earthX = Math.cos(earthLongitude);
        double earthY = Math.sin(earthLongitude);

        double deltaX = vestaX - earthX;
        double deltaY = vestaY - earthY;
        double deltaZ = vestaZ;
        // The floor keeps the divisions below finite.
        double geocentricDistance = Math.max(1.0E-9D, Math.sqrt(
                deltaX * deltaX + deltaY * deltaY + deltaZ * deltaZ));
        double eclipticLongitude = normalizeDegrees(Math.toDegrees(Math.atan2(deltaY, deltaX)));
        double eclipticLatitude = Math.toDegrees(Math.asin(clamp(
                deltaZ / geocentricDistance, -1.0D, 1.0D)));
        // -earth is the unit vector from Earth toward the sun; Earth's z is 0, so the z component
        // drops out of the dot product.
        double cosElongation = clamp((deltaX * -earthX + deltaY * -earthY) / geocentricDistance,
                -1.0D, 1.0D);
        double elongation = Math.toDegrees(Math.acos(cosElongation));

        // Dotting Vesta's position with the Earth-to-Vesta vector gives the angle at Vesta between
        // the sun and Earth.
        double cosPhaseAngle = clamp((vestaX * deltaX + vestaY * deltaY + vestaZ * deltaZ)
                / (vestaRadius * geocentricDistance), -1.0D, 1.0D);
        double phaseAngle = Math.acos(cosPhaseAngle);
        double halfTangent = Math.tan(phaseAngle * 0.5D);
        // At phase angle 0 the half tangent is 0, both phi terms are 1, and the phase term adds
        // nothing to the magnitude.
        double phi1 = Math.exp(-3.33D * Math.pow(halfTangent, 0.63D));
        double phi2 = Math.exp(-1.87D * Math.pow(halfTangent, 1.22D));
        double reflectedLightFunction = (1.0D - PHASE_SLOPE_G) * phi1 + PHASE_SLOPE_G * phi2;
        double rotationPhase = 2.0D * Math.PI * absoluteTick / ROTATION_TICKS;
        double rotationOffset = ROTATION_MAGNITUDE_AMPLITUDE * Math.sin(2.0D * rotationPhase);
        double magnitude = ABSOLUTE_MAGNITUDE_H
                + 5.0D * Math.log10(vestaRadius * geocentricDistance)
                - 2.5D * Math.log10(reflectedLightFunction)
                + rotationOffset;

        // Nearest cycle index around the anchor. Example: day 0 gives (0 - 285) / 503.78 = -0.566,
        // which rounds to -1. Its opposition falls near day -218.8, so the previous opposition is
        // that day and the next is near 285. The signed value is then about -218.8, because the
        // previous opposition is nearer.
        long syntheticCycle = Math.round((calendarDay - FAVOURABLE_OPPOSITION_DAY)
                / MODEL_SYNODIC_DAYS);
        double currentOppositionDay = oppositionDay(syntheticCycle);
        double previousOppositionDay;
        double nextOppositionDay;
        // Rounding can pick a cycle whose opposition lies ahead of or behind the current day, so
        // the neighbouring cycle is looked up on whichever side is missing.
        if (calendarDay < currentOppositionDay) {
            previousOppositionDay = oppositionDay(syntheticCycle - 1L);
            nextOppositionDay = currentOppositionDay;
        } else {
            previousOppositionDay = currentOppositionDay;
            nextOppositionDay = oppositionDay(syntheticCycle + 1L);
        }
        double daysSincePrevious = Math.max(0.0D, calendarDay - previousOppositionDay);
        double daysUntilNext = Math.max(0.0D, nextOppositionDay - calendarDay);
        // Ties go to the upcoming opposition, giving a positive value.
        double signedNearestOpposition = daysUntilNext <= daysSincePrevious
                ? daysUntilNext : -daysSincePrevious;
        // On the opposition itself the else branch would report a whole cycle until the next one;
        // this forces both values to 0.
        if (Math.abs(calendarDay - currentOppositionDay) < 0.000000001D) {
            daysUntilNext = 0.0D;
            signedNearestOpposition = 0.0D;
        }

        return new State(magnitude, elongation, eclipticLongitude, eclipticLatitude,
                vestaRadius, geocentricDistance, Math.toDegrees(phaseAngle),
                rotationOffset, daysUntilNext, signedNearestOpposition);
    }

    public static double apparentMagnitude(long worldTime) {
        return calculate(worldTime).getMagnitude();
    }

    public static double elongationDegrees(long worldTime) {
        return calculate(worldTime).getElongationDegrees();
    }

    public static double eclipticLongitudeDegrees(long worldTime) {
        return calculate(worldTime).getEclipticLongitudeDegrees();
    }

    public static double eclipticLatitudeDegrees(long worldTime) {
        return calculate(worldTime).getEclipticLatitudeDegrees();
    }

    public static double daysUntilNextOpposition(long worldTime) {
        return calculate(worldTime).getDaysUntilNextOpposition();
    }

    public static double daysToNearestOpposition(long worldTime) {
        return calculate(worldTime).getDaysToNearestOpposition();
    }

    public static boolean isPotentiallyVisible(long worldTime) {
        return calculate(worldTime).isPotentiallyVisible();
    }

    /** Same as {@link #isPotentiallyVisible(long)}. */
    public static boolean isVisibleToNakedEye(long worldTime) {
        return isPotentiallyVisible(worldTime);
    }

    /**
     * Java's % keeps the dividend's sign, so -30 becomes -30 + 360 = 330, and 561.0958 becomes
     * 201.0958.
     */
    private static double normalizeDegrees(double degrees) {
        return positiveModulo(degrees, 360.0D);
    }

    private static double positiveModulo(double value, double modulus) {
        double result = value % modulus;
        return result < 0.0D ? result + modulus : result;
    }

    private static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Three lock-free checks first. On a miss the lock is taken, the slots are checked again so
     * that two threads do not both solve the same cycle, and then the new entry is pushed in front
     * while the oldest slot is dropped. calculate needs at most two cycles per call, so
     * consecutive calls over nearby times keep hitting.
     */
    private static double oppositionDay(long syntheticCycle) {
        OppositionCacheEntry cached = oppositionCache0;
        if (cached != null && cached.cycle == syntheticCycle) {
            return cached.day;
        }
        cached = oppositionCache1;
        if (cached != null && cached.cycle == syntheticCycle) {
            return cached.day;
        }
        cached = oppositionCache2;
        if (cached != null && cached.cycle == syntheticCycle) {
            return cached.day;
        }

        synchronized (VestaEphemeris.class) {
            cached = oppositionCache0;
            if (cached != null && cached.cycle == syntheticCycle) {
                return cached.day;
            }
            cached = oppositionCache1;
            if (cached != null && cached.cycle == syntheticCycle) {
                return cached.day;
            }
            cached = oppositionCache2;
            if (cached != null && cached.cycle == syntheticCycle) {
                return cached.day;
            }

            double solved = solveOppositionDay(syntheticCycle);
            oppositionCache2 = oppositionCache1;
            oppositionCache1 = oppositionCache0;
            oppositionCache0 = new OppositionCacheEntry(syntheticCycle, solved);
            return solved;
        }
    }

    /**
     * Starts from the linear estimate, anchor plus cycle * MODEL_SYNODIC_DAYS. It then keeps the
     * half of the bracket whose end values still differ in sign, and returns the midpoint after 48
     * steps unless a midpoint hits exactly zero first.
     */
    private static double solveOppositionDay(long syntheticCycle) {
        double approximate = FAVOURABLE_OPPOSITION_DAY + syntheticCycle * MODEL_SYNODIC_DAYS;
        double low = approximate - OPPOSITION_SEARCH_HALF_WIDTH_DAYS;
        double high = approximate + OPPOSITION_SEARCH_HALF_WIDTH_DAYS;
        double lowDifference = oppositionLongitudeOffset(low);
        double highDifference = oppositionLongitudeOffset(high);
        if (lowDifference * highDifference > 0.0D) {
            low = approximate - 8.0D;
            high = approximate + 8.0D;
            lowDifference = oppositionLongitudeOffset(low);
            highDifference = oppositionLongitudeOffset(high);
        }
        for (int step = 0; step < OPPOSITION_BISECTION_STEPS; step++) {
            double middle = (low + high) * 0.5D;
            double middleDifference = oppositionLongitudeOffset(middle);
            if (middleDifference == 0.0D) {
                return middle;
            }
            // If the middle has the same sign as the low end, the root lies in the upper half.
            if (lowDifference < 0.0D == middleDifference < 0.0D) {
                low = middle;
                lowDifference = middleDifference;
            } else {
                high = middle;
                highDifference = middleDifference;
            }
        }
        return (low + high) * 0.5D;
    }

    /**
     * Repeats calculate's orbit and Earth math without the z coordinate, so any change to the
     * model there must be mirrored here. It returns, in radians, the signed ecliptic angle from
     * Earth's sun-facing-away direction to the Earth-to-Vesta vector. This is 0 at opposition and
     * jumps at plus or minus pi on the far side, so brackets must stay near an opposition.
     */
    private static double oppositionLongitudeOffset(double calendarDay) {
        double trueAnomaly = normalizeDegrees(OPPOSITION_TRUE_ANOMALY_DEGREES
                + (calendarDay - FAVOURABLE_OPPOSITION_DAY) * 360.0D / ORBITAL_DAYS);
        double anomalyRadians = Math.toRadians(trueAnomaly);
        double vestaRadius = MEAN_HELIOCENTRIC_DISTANCE_AU - HELIOCENTRIC_DISTANCE_AMPLITUDE_AU
                * Math.cos(anomalyRadians);

        double inclination = Math.toRadians(INCLINATION_DEGREES);
        double argumentOfLatitude = Math.toRadians(trueAnomaly + ARGUMENT_OF_PERIHELION_DEGREES);
        double ascendingNode = Math.toRadians(ASCENDING_NODE_DEGREES);
        double cosNode = Math.cos(ascendingNode);
        double sinNode = Math.sin(ascendingNode);
        double cosAol = Math.cos(argumentOfLatitude);
        double sinAol = Math.sin(argumentOfLatitude);
        double cosI = Math.cos(inclination);

        double vestaX = vestaRadius * (cosNode * cosAol - sinNode * sinAol * cosI);
        double vestaY = vestaRadius * (sinNode * cosAol + cosNode * sinAol * cosI);

        double sunLongitude = normalizeDegrees(SUN_LONGITUDE_DAY_ZERO_DEGREES
                + calendarDay * 360.0D / 365.0D);
        double earthLongitude = Math.toRadians(sunLongitude + 180.0D);
        double earthX = Math.cos(earthLongitude);
        double earthY = Math.sin(earthLongitude);

        double deltaX = vestaX - earthX;
        double deltaY = vestaY - earthY;
        return Math.atan2(earthX * deltaY - earthY * deltaX,
                earthX * deltaX + earthY * deltaY);
    }

    /**
     * Immutable snapshot of one calculate call; all angles are in degrees and distances in AU.
     */
    public static final class State {
        private final double magnitude;
        private final double elongationDegrees;
        private final double eclipticLongitudeDegrees;
        private final double eclipticLatitudeDegrees;
        private final double heliocentricDistanceAu;
        private final double geocentricDistanceAu;
        private final double phaseAngleDegrees;
        private final double rotationMagnitudeOffset;
        private final double daysUntilNextOpposition;
        private final double signedDaysToNearestOpposition;

        private State(
                double magnitude,
                double elongationDegrees,
                double eclipticLongitudeDegrees,
                double eclipticLatitudeDegrees,
                double heliocentricDistanceAu,
                double geocentricDistanceAu,
                double phaseAngleDegrees,
                double rotationMagnitudeOffset,
                double daysUntilNextOpposition,
                double signedDaysToNearestOpposition
        ) {
            this.magnitude = magnitude;
            this.elongationDegrees = elongationDegrees;
            this.eclipticLongitudeDegrees = eclipticLongitudeDegrees;
            this.eclipticLatitudeDegrees = eclipticLatitudeDegrees;
            this.heliocentricDistanceAu = heliocentricDistanceAu;
            this.geocentricDistanceAu = geocentricDistanceAu;
            this.phaseAngleDegrees = phaseAngleDegrees;
            this.rotationMagnitudeOffset = rotationMagnitudeOffset;
            this.daysUntilNextOpposition = daysUntilNextOpposition;
            this.signedDaysToNearestOpposition = signedDaysToNearestOpposition;
        }

        public double getMagnitude() {
            return magnitude;
        }

        /** Angle between Vesta and the sun as seen from Earth, in degrees (0 to 180). */
        public double getElongationDegrees() {
            return elongationDegrees;
        }

        public double getEclipticLongitudeDegrees() {
            return eclipticLongitudeDegrees;
        }

        public double getEclipticLatitudeDegrees() {
            return eclipticLatitudeDegrees;
        }

        public double getHeliocentricDistanceAu() {
            return heliocentricDistanceAu;
        }

        public double getGeocentricDistanceAu() {
            return geocentricDistanceAu;
        }

        /** Sun-Vesta-Earth angle in degrees, used by the H/G phase function. */
        public double getPhaseAngleDegrees() {
            return phaseAngleDegrees;
        }

        public double getRotationMagnitudeOffset() {
            return rotationMagnitudeOffset;
        }

        /**
         * Never negative, and 0 exactly on an opposition.
         */
        public double getDaysUntilNextOpposition() {
            return daysUntilNextOpposition;
        }

        /** Positive values count days until the next opposition; negative values count days since
         *  the previous one, whichever is nearer. */
        public double getSignedDaysToNearestOpposition() {
            return signedDaysToNearestOpposition;
        }

        public double getDaysToNearestOpposition() {
            return Math.abs(signedDaysToNearestOpposition);
        }

        /**
         * Depends only on magnitude: the sun's position and elongation play no part.
         */
        public boolean isPotentiallyVisible() {
            return magnitude <= NAKED_EYE_LIMIT_MAGNITUDE;
        }

        public boolean isVisibleToNakedEye() {
            return isPotentiallyVisible();
        }
    }

    /**
     * Pairs a cycle index with its solved day; final fields let it be shared through the volatile
     * slots without further locking.
     */
    private static final class OppositionCacheEntry {
        private final long cycle;
        private final double day;

        private OppositionCacheEntry(long cycle, double day) {
            this.cycle = cycle;
            this.day = day;
        }
    }
}
