/*
 * Runs one decoration pass: up to ten clay placements, then ore passes bracketed by OreGenEvent
 * Pre and Post posts on the Forge ore bus. Every step first asks TerrainGen whether listeners
 * allow that event type, so denying one type skips only that step. All steps share the random
 * source field_76813_b in a fixed order, so reordering them changes what a given seed produces.
 */
package com.talvatra.mc17101.world.beta;

import net.minecraft.block.material.Material;
import net.minecraft.init.Blocks;
import net.minecraft.world.biome.BiomeDecorator;
import net.minecraft.world.gen.feature.WorldGenMinable;
import net.minecraft.world.gen.feature.WorldGenerator;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.terraingen.DecorateBiomeEvent;
import net.minecraftforge.event.terraingen.OreGenEvent;
import net.minecraftforge.event.terraingen.TerrainGen;

/**
 * Decoration for the beta generator: clay patches under water followed by
 * the ore passes, each behind the usual Forge terrain-gen events.
 */
final class BetaDecorator extends BiomeDecorator {

	private final WorldGenerator clay = new WorldGenMinable(Blocks.field_150435_aG, 32, Blocks.field_150354_m);

	protected void func_76797_b() {
		// When listeners deny CLAY, the whole loop is skipped and no random values are drawn for
		// it.
		if (TerrainGen.decorate(field_76815_a, field_76813_b, field_76814_c, field_76811_d, DecorateBiomeEvent.Decorate.EventType.CLAY)) {
			// clay only where the sampled block is water
			for (int i = 0; i < 10; ++i) {
				// Each attempt picks a block 0 to 15 blocks past field_76814_c and field_76811_d
				// on each axis, at a height from 0 to 127.
				int x = field_76814_c + field_76813_b.nextInt(16);
				int y = field_76813_b.nextInt(128);
				int z = field_76811_d + field_76813_b.nextInt(16);

				// The three coordinates are drawn even when the check fails, so the clay step
				// always consumes 30 random values.
				if (field_76815_a.func_147439_a(x, y, z).func_149688_o() == Material.field_151586_h) {
					clay.func_76484_a(field_76815_a, field_76813_b, x, y, z);
				}
			}
		}

		// Pre is posted even if every ore pass below is denied, and Post follows the last pass.
		MinecraftForge.ORE_GEN_BUS.post(new OreGenEvent.Pre(field_76815_a, field_76813_b, field_76814_c, field_76811_d));

		if (TerrainGen.generateOre(field_76815_a, field_76813_b, field_76823_i, field_76814_c, field_76811_d, OreGenEvent.GenerateMinable.EventType.DIRT)) {
			// Dirt, gravel and coal pass 0 and 128 as the last two arguments; iron, gold, redstone
			// and diamond pass smaller upper values (64, 32, 16, 16).
			func_76795_a(20, field_76823_i, 0, 128);
		}

		if (TerrainGen.generateOre(field_76815_a, field_76813_b, field_76820_j, field_76814_c, field_76811_d, OreGenEvent.GenerateMinable.EventType.GRAVEL)) {
			func_76795_a(10, field_76820_j, 0, 128);
		}

		if (TerrainGen.generateOre(field_76815_a, field_76813_b, field_76821_k, field_76814_c, field_76811_d, OreGenEvent.GenerateMinable.EventType.COAL)) {
			func_76795_a(20, field_76821_k, 0, 128);
		}

		if (TerrainGen.generateOre(field_76815_a, field_76813_b, field_76818_l, field_76814_c, field_76811_d, OreGenEvent.GenerateMinable.EventType.IRON)) {
			func_76795_a(20, field_76818_l, 0, 64);
		}

		if (TerrainGen.generateOre(field_76815_a, field_76813_b, field_76819_m, field_76814_c, field_76811_d, OreGenEvent.GenerateMinable.EventType.GOLD)) {
			func_76795_a(2, field_76819_m, 0, 32);
		}

		if (TerrainGen.generateOre(field_76815_a, field_76813_b, field_76816_n, field_76814_c, field_76811_d, OreGenEvent.GenerateMinable.EventType.REDSTONE)) {
			func_76795_a(8, field_76816_n, 0, 16);
		}

		if (TerrainGen.generateOre(field_76815_a, field_76813_b, field_76817_o, field_76814_c, field_76811_d, OreGenEvent.GenerateMinable.EventType.DIAMOND)) {
			func_76795_a(1, field_76817_o, 0, 16);
		}

		if (TerrainGen.generateOre(field_76815_a, field_76813_b, field_76831_p, field_76814_c, field_76811_d, OreGenEvent.GenerateMinable.EventType.LAPIS)) {
			// Lapis alone goes through func_76793_b, with 16 and 16 as its last arguments.
			func_76793_b(1, field_76831_p, 16, 16);
		}

		MinecraftForge.ORE_GEN_BUS.post(new OreGenEvent.Post(field_76815_a, field_76813_b, field_76814_c, field_76811_d));
	}
}
