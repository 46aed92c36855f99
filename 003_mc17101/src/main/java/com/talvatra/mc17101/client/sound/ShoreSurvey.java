package com.talvatra.mc17101.client.sound;

import com.talvatra.mc17101.world.beta.BetaBiome;

import cpw.mods.fml.relauncher.Side;
import cpw.mods.fml.relauncher.SideOnly;

import net.minecraft.block.Block;
import net.minecraft.block.material.Material;
import net.minecraft.init.Blocks;
import net.minecraft.util.MathHelper;
import net.minecraft.world.World;
import net.minecraft.world.biome.BiomeGenBase;

/**
 * Where the sea is around the player.
 *
 * Eight compass points at two ranges each give sixteen probes. Each loaded probe
 * column gets a sea weight, from its biome or, for Beta biomes, from the water
 * actually there. From that two things are derived:
 *   strength — the average sea weight over the probes.
 *   dir      — the weighted-average horizontal direction to the sea, scaled by
 *              how coherent that direction is: near zero with the sea all round,
 *              clearly on one side when it lies in one direction.
 */
@SideOnly(Side.CLIENT)
public final class ShoreSurvey {

    /**
     * Unit vectors on x and z, starting at -z and turning in 45° steps. 0.7071 is about 1/√2.
     */
    private static final float[][] DIRECTIONS = {
            {0F, -1F}, {0.7071F, -0.7071F}, {1F, 0F}, {0.7071F, 0.7071F},
            {0F, 1F}, {-0.7071F, 0.7071F}, {-1F, 0F}, {-0.7071F, -0.7071F},
    };
    /**
     * Each direction is probed at both ranges, giving 16 probes.
     */
    private static final int[] RADII = {16, 32};

    /** Partial sea weight for frozen ocean and ice-covered sea. */
    private static final float FROZEN_WEIGHT = 0.6F;

    /** Average sea weight over the probes: how open the player is to the sea. */
    public float strength;
    /** Direction to the sea, scaled by how much of it lies in one direction; zero when all around. */
    public float dirX;
    public float dirZ;

    /** Sea surface block height. */
    private static final int SEA_SURFACE = 62;

    /** How far below the surface water must still be found to count as sea. */
    private static final int SEA_DEPTH = 6;

    /**
     * How much a column of this biome counts as sea: full for ocean and deep
     * ocean, partial for frozen ocean, none otherwise.
     */
    public static float seaWeight(BiomeGenBase biome) {
        if (biome == BiomeGenBase.field_76771_b || biome == BiomeGenBase.field_150575_M) return 1F;
        if (biome == BiomeGenBase.field_76776_l) return FROZEN_WEIGHT;
        return 0F;
    }

    /** Beach biomes. */
    public static boolean isShore(BiomeGenBase biome) {
        return biome == BiomeGenBase.field_76787_r
                || biome == BiomeGenBase.field_150576_N
                || biome == BiomeGenBase.field_150577_O;
    }

    /** Whether the biome is sea or shore. */
    public static boolean qualifies(BiomeGenBase biome) {
        return biome != null && (seaWeight(biome) > 0F || isShore(biome));
    }

    /**
     * Beta biomes are judged by the terrain height at the column instead of by
     * the biome itself.
     */
    public static boolean qualifiesAt(World world, BiomeGenBase biome, int x, int z) {
        if (biome instanceof BetaBiome) {
            // Beta biomes qualify by the height test alone, whatever the biome is.
            return world.func_72874_g(x, z) <= 67;
        }
        return qualifies(biome);
    }

    /**
     * The sea weight of one column. For Beta biomes the column must have water
     * (or ice) at sea level with nothing above it and water further down.
     */
    public static float seaWeightAt(World world, BiomeGenBase biome, int x, int z) {
        if (!(biome instanceof BetaBiome)) {
            return seaWeight(biome);
        }
        // Only a column whose top is exactly one above the sea surface can count.
        if (world.func_72874_g(x, z) != SEA_SURFACE + 1) return 0F;
        final Block surface = world.func_147439_a(x, SEA_SURFACE, z);
        // Ice at the surface counts as frozen sea.
        final boolean frozen = surface == Blocks.field_150432_aD;
        if (!frozen && surface.func_149688_o() != Material.field_151586_h) return 0F;
        // Water must still be there SEA_DEPTH blocks below the surface.
        if (world.func_147439_a(x, SEA_SURFACE - SEA_DEPTH, z).func_149688_o() != Material.field_151586_h) return 0F;
        return frozen ? FROZEN_WEIGHT : 1F;
    }

    /** Measure the coast around the given position; unloaded probes are skipped. */
    public void measure(World world, double x, double z) {
        // Leaves strength and dir unchanged.
        if (world == null) return;
        float total = 0F;
        float sumX = 0F;
        float sumZ = 0F;
        int counted = 0;
        for (float[] dir : DIRECTIONS) {
            for (int radius : RADII) {
                final int px = MathHelper.func_76128_c(x + dir[0] * radius);
                final int pz = MathHelper.func_76128_c(z + dir[1] * radius);
                final float weight;
                try {
                    // Probes in unloaded or empty columns are skipped without being counted, so
                    // they do not dilute strength.
                    if (!world.func_72899_e(px, SEA_SURFACE, pz)
                            || world.func_72938_d(px, pz).func_76621_g()) {
                        continue;
                    }
                    weight = seaWeightAt(world, world.func_72807_a(px, pz), px, pz);
                } catch (RuntimeException unpopulated) {
                    continue;
                }
                // Land probes are counted, so they lower strength. For example, 4 full-sea probes
                // out of 16 give 0.25.
                counted++;
                if (weight <= 0F) continue;
                total += weight;
                sumX += dir[0] * weight;
                sumZ += dir[1] * weight;
            }
        }
        // With no loaded probe at all, the previous strength and dir are kept.
        if (counted == 0) return;
        strength = total / counted;
        if (total <= 0F) { dirX = 0F; dirZ = 0F; return; }
        final float length = MathHelper.func_76129_c(sumX * sumX + sumZ * sumZ);
        // Sea on opposite sides cancels out here.
        if (length <= 0.0001F) { dirX = 0F; dirZ = 0F; return; }
        // Coherence is how much of the sea is in that one direction: a single bay
        // off one shoulder scores high, the sea all around scores near zero.
        final float coherence = length / total;
        dirX = (sumX / length) * coherence;
        dirZ = (sumZ / length) * coherence;
    }

    /**
     * Raise strength to at least the sea weight of the player's own column,
     * which the ring probes do not sample.
     */
    public void includeOwn(World world, BiomeGenBase biome, int x, int z) {
        final float own = seaWeightAt(world, biome, x, z);
        if (own > strength) strength = own;
    }
}
