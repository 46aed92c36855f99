/*
 * Keeps a static table that maps achievement stat ids to a {column, row} pair, plus a set of ids
 * marked as hanging off the root. The static initializer fills both once, through at and offRoot,
 * and both helpers add the "achievement." prefix. reposition takes the stat id from argument 0 of
 * an intercepted Args and overwrites arguments 2 and 3 with the stored column and row. Ids missing
 * from the table leave the arguments untouched. hangsOffRoot only tests membership in the off-root
 * set.
 */
package com.talvatra.mc17101.mixinplugin;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.spongepowered.asm.mixin.injection.invoke.arg.Args;

/**
 * The positions the achievement makeover assigns, keyed by achievement {@code statId}
 * (e.g. {@code "achievement.mineWood"}), plus the set of achievements that don't hang off
 * the tree root. Editing the layout is a one-line change here.
 */
public final class AchievementMakeoverTable {

    /**
     * Keys hold the full "achievement."-prefixed id, so they match the value read from
     * args.get(0). Each value is a two-element array with the column at index 0 and the row at
     * index 1.
     */
    private static final Map<String, int[]> POSITIONS = new HashMap<>();
    private static final Set<String> OFF_ROOT = new HashSet<>();

    static {
        //       statId              col  row
        at("openInventory",            -3,  -6);

        // exploreAllBiomes is the only name passed to offRoot, so hangsOffRoot is true for that id
        // alone.
        at("exploreAllBiomes",         -1,  -4); offRoot("exploreAllBiomes");
        at("mineWood",                 18,  -4);
        at("buildWorkBench",           18,  -2);
        at("buildHoe",                  1,   0);
        at("buildPickaxe",             18,   0);
        at("buildSword",               30,   0);
        at("makeBread",                -1,   2);
        at("bakeCake",                  1,   2);
        at("buildFurnace",             10,   2);
        at("buildBetterPickaxe",       25,   2);
        at("killCow",                  28,   2);
        at("killEnemy",                31,   2);
        at("cookFish",                  5,   4);
        at("acquireIron",              10,   4);
        at("flyPig",                   27,   4);
        at("breedCow",                 29,   4);
        at("snipeSkeleton",            31,   4);
        at("onARail",                   7,   6);
        at("diamonds",                 12,   6);
        at("diamondsToYou",             9,   8);
        at("enchantments",             12,   8);
        at("portal",                   16,   8);
        at("overkill",                 11,  10);
        at("bookcase",                 13,  10);
        at("ghast",                    15,  10);
        at("blazeRod",                 18,  10);
        at("potion",                   17,  12);
        at("theEnd",                   19,  12);
        at("theEnd2",                  19,  14);
        at("spawnWither",              21,   8);
        at("killWither",               21,  10);
        at("fullBeacon",               21,  12);
    }

    private AchievementMakeoverTable() {}

    private static void at(String name, int column, int row) {
        // For example, at("mineWood", 18, -4) stores "achievement.mineWood" → {18, -4}. A repeated
        // name would replace the earlier pair, because HashMap.put overwrites.
        POSITIONS.put("achievement." + name, new int[]{column, row});
    }

    private static void offRoot(String name) {
        OFF_ROOT.add("achievement." + name);
    }

    public static boolean hangsOffRoot(Object statId) {
        // Only prefixed Strings are ever added and null never is, so a null statId returns false.
        return OFF_ROOT.contains(statId);
    }

    /** Overwrites the Achievement constructor's posX/posY args with this layout, if here. */
    public static void reposition(Args args) {
        // A null pos means the id has no entry, and the constructor keeps its own posX/posY.
        int[] pos = POSITIONS.get(args.get(0));
        if (pos != null) {
            // Index 2 takes the column and index 3 the row. For example, "achievement.buildSword"
            // sets them to 30 and 0.
            args.set(2, pos[0]);
            args.set(3, pos[1]);
        }
    }
}
