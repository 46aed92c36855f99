package com.talvatra.mc17101.util;

import java.util.Random;

/**
 * Shooting-star classes keyed by seed: a long's {@code Random} stream draws {@code nextInt(100000)}
 * first to choose the class, so a seed determines its class on its own (the streak geometry draws
 * come after the roll and never disturb it).
 *
 * <p>The superbolide's terminal tick lands 80-160 ticks into the flight.
 */
public final class ShootingStarSeeds {

    /** nextInt bound of the class draw. */
    public static final int ROLL_RANGE = 100000;

    /** Exclusive cumulative roll boundaries per class, in the order {@link #classKeyOf} checks them. */
    public static final int ROLL_COMMON = 84990;
    /**
     * Each class spans the gap from the previous boundary: colorful covers 96990 - 84990 = 12000
     * rolls (12%), superbolide only the last 100000 - 99990 = 10 (0.01%). Boundaries must stay
     * ascending.
     */
    public static final int ROLL_COLORFUL = 96990;
    public static final int ROLL_FIREBALL = 99490;
    public static final int ROLL_EARTHGRAZER = 99890;
    public static final int ROLL_BOLIDE = 99990;
    // roll >= ROLL_BOLIDE -> superbolide

    private ShootingStarSeeds() {
    }

    /** The class roll — the first {@code nextInt(ROLL_RANGE)} of a seed's stream. */
    public static int rollOf(long seed) {
        return new Random(seed).nextInt(ROLL_RANGE);
    }

    /** The key of the class a seed deals. */
    public static String classKeyOf(long seed) {
        int roll = rollOf(seed);
        if (roll < ROLL_COMMON) {
            return "common";
        }
        if (roll < ROLL_COLORFUL) {
            return "colorful";
        }
        if (roll < ROLL_FIREBALL) {
            return "fireball";
        }
        if (roll < ROLL_EARTHGRAZER) {
            return "earthgrazer";
        }
        if (roll < ROLL_BOLIDE) {
            return "bolide";
        }
        return "superbolide";
    }

    /**
     * The superbolide's terminal tick for a seed: replays the class roll, then the geometry draws
     * (two when spawned from the radiant, three otherwise), then the terminal draw.
     */
    public static int superbolideTerminalTick(long seed, boolean fromRadiant) {
        Random random = new Random(seed);
        // Discards the class roll so that the geometry and terminal draws line up with the stream
        // order. Dropping it would shift every later draw.
        random.nextInt(ROLL_RANGE);
        int geometryDraws = fromRadiant ? 2 : 3;
        for (int i = 0; i < geometryDraws; i++) {
            random.nextFloat();
        }
        // nextInt(81) yields 0 to 80, so the tick lies in 80 to 160 inclusive.
        return 80 + random.nextInt(81);
    }

    /** Rejection-search a seed whose class roll lands in {@code [min, maxExclusive)}. */
    public static long findSeedInRange(int minRoll, int maxRollExclusive, Random rng) {
        // Loops forever if no roll can land in the range, for example when minRoll >=
        // maxRollExclusive or minRoll >= ROLL_RANGE.
        while (true) {
            long seed = rng.nextLong();
            int roll = rollOf(seed);
            if (roll >= minRoll && roll < maxRollExclusive) {
                return seed;
            }
        }
    }
}
