package com.talvatra.mc17101.client;

import com.talvatra.mc17101.achievement.ModAchievements;

import cpw.mods.fml.relauncher.Side;
import cpw.mods.fml.relauncher.SideOnly;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.stats.Achievement;
import net.minecraft.stats.AchievementList;
import net.minecraft.stats.StatFileWriter;

/**
 * Client-only bookkeeping for the achievement screen: tracks the locked ancestors of earned
 * achievements and adjusts the connector step count drawn between an achievement and its parent.
 */
@SideOnly(Side.CLIENT)
public final class AchievementScreenPaths {

    /** Locked ancestors of earned achievements, rebuilt by {@link #collect}. */
    private static final Set<Achievement> PATH = new HashSet<Achievement>();

    private AchievementScreenPaths() {}

    /** Rebuild the set from the given stats. */
    public static void collect(StatFileWriter stats) {
        // Cleared first, so null stats leave an empty set rather than stale entries.
        PATH.clear();
        if (stats == null) return;
        for (Object o : AchievementList.field_76007_e) {
            Achievement a = (Achievement) o;
            if (!stats.func_77443_a(a)) continue;
            Achievement p = a.field_75992_c;
            // The walk stops at the first earned ancestor; only the locked stretch above an earned
            // achievement is collected.
            while (p != null && !stats.func_77443_a(p)) {
                // A failed add means this ancestor, and everything above it, was already gathered
                // from another branch.
                if (!PATH.add(p)) break; // joined a chain already walked
                p = p.field_75992_c;
            }
        }
    }

    /**
     * Connector steps to render between {@code achievement} and its parent. Collected ancestors
     * and the part-5 achievement are capped at 2; ancestors of part 5 are capped at 4.
     */
    public static int steps(int decay, Achievement achievement) {
        // This is checked before part 5, so collected ancestors are capped even when part 5 is not
        // registered.
        if (decay > 2 && PATH.contains(achievement)) return 2;
        Achievement part5 = ModAchievements.SKY_CARTOGRAPHER_PART_FIVE;
        if (part5 == null) return decay;
        if (achievement == part5) return Math.min(decay, 2);
        // Ancestors of part 5 are capped at 4 steps.
        if (decay > 4) {
            for (Achievement p = part5.field_75992_c; p != null; p = p.field_75992_c) {
                if (p == achievement) return 4;
            }
        }
        return decay;
    }
}
