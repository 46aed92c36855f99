/*
 * Static helper that extends a given description with the biomes not yet visited. It collects the
 * field_76791_y names from BiomeGenBase.field_150597_n that are absent from
 * ClientBiomeCache.visitedBiomes, sorts them case-insensitively, and shows each through
 * BiomeDisplayNames. The input is returned untouched when there is no player, when
 * AchievementList.field_150961_L is already held, when the cache is empty, or when nothing is
 * missing.
 */
package com.talvatra.mc17101.achievement;

import com.talvatra.mc17101.handler.achievement.ClientBiomeCache;
import com.talvatra.mc17101.util.BiomeDisplayNames;

import cpw.mods.fml.relauncher.Side;
import cpw.mods.fml.relauncher.SideOnly;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.stats.AchievementList;
import net.minecraft.util.EnumChatFormatting;
import net.minecraft.util.StatCollector;
import net.minecraft.world.biome.BiomeGenBase;

/**
 * Appends the list of biomes not yet visited to the Adventuring Time
 * tooltip, while that achievement is still locked.
 */
@SideOnly(Side.CLIENT)
public final class AdventuringTimeTooltip {

    public static final int WIDTH = 200;

    private AdventuringTimeTooltip() {}

    public static String append(String baseDescription) {
        Minecraft mc = Minecraft.func_71410_x();
        if (mc.field_71439_g == null) return baseDescription;
        if (mc.field_71439_g.func_146107_m().func_77443_a(AchievementList.field_150961_L)) {
            return baseDescription;
        }

        // Nothing known about visited biomes yet.
        if (ClientBiomeCache.visitedBiomes.isEmpty()) return baseDescription;

        List<String> missing = new ArrayList<>();
        // Entries are iterated as raw Objects and cast. Null slots and biomes with a null
        // field_76791_y are skipped, so gaps in the array never add null names.
        for (Object o : BiomeGenBase.field_150597_n) {
            BiomeGenBase biome = (BiomeGenBase) o;
            if (biome == null || biome.field_76791_y == null) continue;
            if (!ClientBiomeCache.visitedBiomes.contains(biome.field_76791_y)) {
                missing.add(biome.field_76791_y);
            }
        }
        if (missing.isEmpty()) return baseDescription;

        // Sorting happens on the raw names before display mapping, so the shown order follows the
        // raw names, not the mapped ones.
        Collections.sort(missing, String.CASE_INSENSITIVE_ORDER);

        StringBuilder sb = new StringBuilder(baseDescription);
        sb.append("\n\n")
                .append(EnumChatFormatting.RED)
                .append(StatCollector.func_74837_a("tooltip.mc17101.adventuringtime.missing", missing.size()))
                .append(EnumChatFormatting.GRAY)
                .append("\n");
        // Separator goes before every name except the first, so no trailing comma is left.
        for (int i = 0; i < missing.size(); i++) {
            if (i > 0) sb.append(", ");
            sb.append(BiomeDisplayNames.of(missing.get(i)));
        }

        return sb.toString();
    }
}
