/*
 * Decides for each populated chunk whether to plant Cyan Flower blocks, and then places them.
 * generate first checks the world provider's id field and the flat-world preset. It then maps the
 * biome at the chunk centre to a one-in-N chance through getSpawnChance, and asks canPlaceFlower
 * to vet each random column before setting the block. The returned chance also acts as a tag: a
 * value equal to FLOWER_FOREST_CHANCE raises the cluster count. Nothing is kept between calls, and
 * all randomness comes from the Random passed in.
 */
package com.talvatra.mc17101.world;

import com.talvatra.mc17101.block.ModBlocks;
import com.talvatra.mc17101.world.beta.BetaBiome;

import cpw.mods.fml.common.IWorldGenerator;

import java.util.Random;

import net.minecraft.block.Block;
import net.minecraft.init.Blocks;
import net.minecraft.world.World;
import net.minecraft.world.WorldType;
import net.minecraft.world.biome.BiomeGenBase;
import net.minecraft.world.chunk.IChunkProvider;
import net.minecraft.world.gen.FlatGeneratorInfo;

/**
 * Scatters small clusters of Cyan Flowers on grass or dirt in the overworld.
 * Beta plains, forest, seasonal forest and rainforest as well as the plains,
 * sunflower plains and flower forest biomes are eligible; flower forests get
 * them more often and in larger clusters.
 */
public final class CyanFlowerGenerator implements IWorldGenerator {

    /**
     * One-in-15 chance per eligible chunk, shared by the beta biome kinds and the vanilla
     * plains-like biomes.
     */
    private static final int PLAINS_CHANCE = 15;
    /**
     * A smaller denominator means more often, one eligible chunk in 8 on average. generate
     * compares chance to this value to choose the larger cluster count, so it must stay different
     * from PLAINS_CHANCE.
     */
    private static final int FLOWER_FOREST_CHANCE = 8;

    @Override
    public void generate(Random random, int chunkX, int chunkZ, World world,
                         IChunkProvider chunkGenerator, IChunkProvider chunkProvider) {
        // Returns unless the provider's id field is 0, so no other dimension gets flowers.
        if (world.field_73011_w.field_76574_g != 0) return;
        // For the world type compared here, generation goes on only if the preset has a decoration
        // key.
        if (world.func_72912_H().func_76067_t() == WorldType.field_77138_c
            && !flatWorldDecorates(world)) {
            return;
        }

        int x0 = chunkX * 16;
        int z0 = chunkZ * 16;
        // The biome is sampled once, 8 blocks in from the chunk corner, and the whole chunk
        // follows that single result.
        BiomeGenBase biome = world.func_72807_a(x0 + 8, z0 + 8);
        int chance = getSpawnChance(biome);
        // A chance of 0 or less means ineligible, and this test also keeps nextInt from getting a
        // bound it rejects. Example: a chance of 15 passes only when nextInt(15) returns 0.
        if (chance <= 0 || random.nextInt(chance) != 0) return;

        // Flower forests get 2 to 4 iterations (2 + nextInt(3)); every other eligible biome gets
        // exactly 2. Each iteration places at most one block.
        int clusters = chance == FLOWER_FOREST_CHANCE ? 2 + random.nextInt(3) : 2;
        for (int i = 0; i < clusters; i++) {
            // The difference of two nextInt(8) draws is -7..+7, so x stays within x0+1..x0+15,
            // inside this chunk. Example: chunkX 3 gives x0 48 and x in 49..63.
            int x = x0 + 8 + random.nextInt(8) - random.nextInt(8);
            int z = z0 + 8 + random.nextInt(8) - random.nextInt(8);
            int y = world.func_72825_h(x, z);
            // A height of 0 or less, or a failed placement check, skips only this iteration.
            if (y <= 0 || !canPlaceFlower(world, x, y, z)) continue;
            world.func_147465_d(x, y, z, ModBlocks.CYAN_FLOWER, 0, 2);
        }
    }

    /** Superflat worlds only get flowers when their preset enables decoration. */
    private static boolean flatWorldDecorates(World world) {
        // Any RuntimeException while parsing the preset counts as no decoration, so a bad preset
        // turns flowers off instead of aborting population.
        try {
            FlatGeneratorInfo info = FlatGeneratorInfo.func_82651_a(
                world.func_72912_H().func_82571_y());
            // Only the presence of the key matters, not its value.
            return info.func_82644_b().containsKey("decoration");
        } catch (RuntimeException e) {
            return false;
        }
    }

    /**
     * Returns the one-in-N denominator, or -1 when flowers must not spawn; the caller treats any
     * value of 0 or less as ineligible.
     */
    private int getSpawnChance(BiomeGenBase biome) {
        // Beta biomes are matched on their kind. Four kinds qualify and every other kind returns
        // -1.
        if (biome instanceof BetaBiome) {
            switch (((BetaBiome) biome).kind) {
                case PLAINS:
                case FOREST:
                case SEASONAL_FOREST:
                case RAINFOREST:
                    return PLAINS_CHANCE;
                default:
                    return -1;
            }
        }
        // Vanilla biomes are matched by display name, plus one identity check against a
        // BiomeGenBase constant. A null name falls through to -1.
        if (biome.field_76791_y != null) {
            if (biome.field_76791_y.equals("Flower Forest")) return FLOWER_FOREST_CHANCE;
            if (biome == BiomeGenBase.field_76772_c
                || biome.field_76791_y.equals("Sunflower Plains")) {
                return PLAINS_CHANCE;
            }
        }
        return -1;
    }

    private boolean canPlaceFlower(World world, int x, int y, int z) {
        // The target must pass the world's check at that spot, and the block below must be one of
        // exactly two block types.
        if (!world.func_147437_c(x, y, z)) return false;
        Block below = world.func_147439_a(x, y - 1, z);
        return below == Blocks.field_150349_c || below == Blocks.field_150346_d;
    }
}
