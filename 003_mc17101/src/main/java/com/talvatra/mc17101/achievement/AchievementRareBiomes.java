/*
 * Adds a list of unvisited rare biomes to the achievement's tooltip. func_75989_e starts from the
 * superclass description and calls missing(). missing() compares RareBiomes.NAMES against the
 * static ClientBiomeCache.rareBiomes set, and only does so once ClientBiomeCache.rareSynced is
 * true. When missing() returns null, the description is returned unchanged.
 */
package com.talvatra.mc17101.achievement;

import com.talvatra.mc17101.handler.achievement.ClientBiomeCache;

import cpw.mods.fml.relauncher.Side;
import cpw.mods.fml.relauncher.SideOnly;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.item.ItemStack;
import net.minecraft.stats.Achievement;
import net.minecraft.util.EnumChatFormatting;
import net.minecraft.util.StatCollector;

/**
 * Achievement for visiting every {@link RareBiomes rare biome}. Its tooltip
 * lists the rare biomes still left to visit.
 */
public final class AchievementRareBiomes extends Achievement {

    public AchievementRareBiomes(String name, String displayName, int x, int y,
                                 ItemStack icon, Achievement parent) {
        super(name, displayName, x, y, icon, parent);
    }

    @Override
    @SideOnly(Side.CLIENT)
    public String func_75989_e() {
        String base = super.func_75989_e();
        List<String> missing = missing();
        // missing() returns null in every case where there is nothing to list, so this one check
        // covers all of them: no player, achievement held, data not synced, or nothing left.
        if (missing == null) return base;

        StringBuilder sb = new StringBuilder(base);
        sb.append("\n\n")
                .append(EnumChatFormatting.RED)
                .append(StatCollector.func_74837_a("tooltip.mc17101.adventuringtime.missing",
                        missing.size()))
                .append(EnumChatFormatting.GRAY)
                .append("\n");
        // Joins names with ", " and puts no separator before the first, so two names A and B give
        // "A, B". The raw names from NAMES are shown; they are not passed through
        // BiomeDisplayNames.
        for (int i = 0; i < missing.size(); i++) {
            if (i > 0) sb.append(", ");
            sb.append(missing.get(i));
        }
        return sb.toString();
    }

    /** Rare biome names still unvisited, or null when none are, the achievement is held, or nothing is synced. */
    @SideOnly(Side.CLIENT)
    public List<String> missing() {
        Minecraft mc = Minecraft.func_71410_x();
        if (mc.field_71439_g == null) return null;
        if (mc.field_71439_g.func_146107_m().func_77443_a(this)) return null;
        // Without this guard, an empty cache before sync would report all nineteen names as
        // missing.
        if (!ClientBiomeCache.rareSynced) return null;

        List<String> missing = new ArrayList<>();
        for (String name : RareBiomes.NAMES) {
            if (!ClientBiomeCache.rareBiomes.contains(name)) missing.add(name);
        }
        if (missing.isEmpty()) return null;
        Collections.sort(missing, String.CASE_INSENSITIVE_ORDER);
        return missing;
    }
}
