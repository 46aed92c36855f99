package com.talvatra.mc17101.util;

/**
 * The raw-direction vocabulary of hanging-entity floor/ceiling support.
 *
 * <p>Floor hangings use the direction band 10..13 and ceiling hangings the band 20..23.
 * Legacy saves may contain raw 4 (floor) or 5 (ceiling).
 */
public final class HangingDirections {
    /** Band for floor hangings; every member means "on the floor". */
    public static final int FLOOR_DIR_MIN = 10;
    public static final int FLOOR_DIR_MAX = 13;
    /** Band for ceiling hangings; every member means "from the ceiling". */
    public static final int CEILING_DIR_MIN = 20;
    public static final int CEILING_DIR_MAX = 23;
    /** The bare legacy values for floor (4) and ceiling (5) hangings. */
    public static final int LEGACY_FLOOR_DIR = 4;
    public static final int LEGACY_CEILING_DIR = 5;

    private HangingDirections() {}

    /**
     * The legacy values 4 and 5 lie outside both bands and read as neither floor nor ceiling.
     */
    public static boolean isFloor(int dir) {
        return dir >= FLOOR_DIR_MIN && dir <= FLOOR_DIR_MAX;
    }

    public static boolean isCeiling(int dir) {
        return dir >= CEILING_DIR_MIN && dir <= CEILING_DIR_MAX;
    }

    /**
     * False for every value outside the two bands, including the legacy raw values.
     */
    public static boolean isFloorOrCeiling(int dir) {
        return isFloor(dir) || isCeiling(dir);
    }
}
