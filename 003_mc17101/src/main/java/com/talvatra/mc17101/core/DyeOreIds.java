package com.talvatra.mc17101.core;

import java.util.Arrays;

import net.minecraftforge.oredict.OreDictionary;

/**
 * Ore-dictionary ids of the sixteen Forge dye names, indexed by vanilla dye metadata
 * (0 = dyeBlack ... 15 = dyeWhite), looked up once in postInit.
 */
public final class DyeOreIds {

    private static final String[] NAMES = {
        "dyeBlack", "dyeRed", "dyeGreen", "dyeBrown", "dyeBlue", "dyePurple", "dyeCyan", "dyeLightGray",
        "dyeGray", "dyePink", "dyeLime", "dyeYellow", "dyeLightBlue", "dyeMagenta", "dyeOrange", "dyeWhite"
    };

    /** Ore id by dye metadata; -1 until {@link #init()} has run. */
    public static final int[] IDS = new int[NAMES.length];

    static {
        Arrays.fill(IDS, -1);
    }

    private DyeOreIds() {
    }

    public static void init() {
        for (int meta = 0; meta < NAMES.length; meta++) {
            IDS[meta] = OreDictionary.getOreID(NAMES[meta]);
        }
    }
}
