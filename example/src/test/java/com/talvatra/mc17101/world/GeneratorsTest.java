/*
 * Checks the world generators the mod registered with GameRegistry by calling their generate on
 * small GenWorld instances: brick pyramids, an antiques house, footprints leading to a buried
 * chest, cyan flowers and nether camps. Each test lays a floor where one is needed, populates with
 * a fixed Random seed, and asserts on the placed blocks. It then repeats the run on a twin world
 * and compares snapshots to show the same seed gives the same blocks. Biome and dimension are
 * fixed per GenWorld, so the flower and camp tests also check that a generator places nothing in
 * another biome or dimension.
 */
package com.talvatra.mc17101.world;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talvatra.mc17101.block.ModBlocks;
import com.talvatra.mc17101.example.ModFixture;
import com.talvatra.mc17101.world.loot.LootChests;

import cpw.mods.fml.common.IWorldGenerator;
import cpw.mods.fml.common.registry.GameRegistry;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.minecraft.block.Block;
import net.minecraft.init.Blocks;
import net.minecraft.item.ItemStack;
import net.minecraft.tileentity.TileEntityChest;
import net.minecraft.world.biome.BiomeGenBase;
import net.minecraft.world.chunk.storage.AnvilChunkLoader;
import net.minecraft.world.gen.ChunkProviderServer;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The world generators the mod registers, run on small worlds: what they place, and the same for the same seed. */
class GeneratorsTest {

    private static final BiomeGenBase PLAINS = BiomeGenBase.field_76772_c;

    @BeforeAll
    static void boot() {
        ModFixture.console();
    }

    private static IWorldGenerator registered(Class<?> type) {
        // The first entry whose generator is an instance of the type wins. With no match, the
        // AssertionError names the missing type.
        for (Object[] entry : GameRegistry.worldGenerators) {
            if (type.isInstance(entry[0])) return (IWorldGenerator) entry[0];
        }
        throw new AssertionError(type + " is not registered");
    }

    /** Populates the chunk with the registered generator and a population random of the seed. */
    private static void populate(Class<?> type, GenWorld world, long seed, int chunkX, int chunkZ) {
        // The chunk generator and chunk provider are passed as null, so only the world and the
        // Random feed the generator.
        registered(type).generate(new Random(seed), chunkX, chunkZ, world, null, null);
    }

    /** A population seed whose first draw below the bound is 0. */
    private static long seedRolling0(int bound) {
        long seed = 0;
        while (new Random(seed).nextInt(bound) != 0) seed++;
        return seed;
    }

    /**
     * All six bounds are inclusive.
     */
    private static int count(GenWorld world, Block block, int x0, int y0, int z0, int x1, int y1, int z1) {
        int found = 0;
        for (int x = x0; x <= x1; x++) {
            for (int y = y0; y <= y1; y++) {
                for (int z = z0; z <= z1; z++) {
                    if (world.func_147439_a(x, y, z) == block) found++;
                }
            }
        }
        return found;
    }

    @Test
    void pyramidsRiseAtTheSeedsCentresInStepsDownFromTheApex() {
        GenWorld world = new GenWorld(0, PLAINS);
        // Each centre packs the chunk x in the high 32 bits and the chunk z in the low 32 bits of
        // a long.
        long[] centres = BrickPyramidGenerator.getActiveCenters(world);
        assertTrue(centres.length > 0);
        // A second fresh world of the same dimension yields the same centres.
        assertArrayEquals(centres, BrickPyramidGenerator.getActiveCenters(new GenWorld(0, PLAINS)));

        int chunkX = (int) (centres[0] >> 32);
        // The int cast keeps the low 32 bits, so a negative chunk z reads back intact: -2, stored
        // as 0xFFFFFFFE, reads back as -2.
        int chunkZ = (int) centres[0];
        populate(BrickPyramidGenerator.class, world, 1L, chunkX, chunkZ);
        // The centre column of the chunk: chunk 3 gives block 3 * 16 + 8 = 56.
        int x = chunkX * 16 + 8;
        int z = chunkZ * 16 + 8;
        assertSame(Blocks.field_150336_V, world.func_147439_a(x, 127, z));
        assertSame(Blocks.field_150350_a, world.func_147439_a(x, 128, z));
        // Eight blocks out from the apex, the top is at 119, eight below 127, so the pyramid drops
        // one step for each block out.
        assertSame(Blocks.field_150336_V, world.func_147439_a(x - 8, 119, z + 3));
        assertSame(Blocks.field_150350_a, world.func_147439_a(x - 8, 120, z + 3));
        // The same column is still brick at 64, far below its top.
        assertSame(Blocks.field_150336_V, world.func_147439_a(x - 8, 64, z + 3));

        // The neighbouring chunk of a world without a pyramid there gets nothing.
        GenWorld empty = new GenWorld(0, PLAINS);
        populate(BrickPyramidGenerator.class, empty, 1L, chunkX + 9, chunkZ);
        // Since x = chunkX * 16 + 8, x + 136 = (chunkX + 9) * 16. The range z - 8 to z + 7 is
        // chunkZ * 16 to chunkZ * 16 + 15, so the box is exactly that chunk's columns from 60 to
        // 128.
        assertEquals("", empty.snapshot(x + 136, 60, z - 8, x + 151, 128, z + 7));
    }

    @Test
    void pyramidsBuiltOffALoadedSpotStayTheWorldsPyramidsAfterARestart() {
        // A world whose chunks are generated once loaded; its block writes are dropped, as only the centres are checked.
        GenWorld world = new GenWorld(0, PLAINS) {
            {
                // Both chunk-provider fields point at one ChunkProviderServer, so a chunk can be
                // loaded through field_73059_b.
                field_73020_y = field_73059_b = new ChunkProviderServer(this, new AnvilChunkLoader(null), null);
            }

            @Override
            public boolean func_147465_d(int x, int y, int z, Block block, int meta, int flags) {
                return true;
            }
        };
        long[] computed = BrickPyramidGenerator.getActiveCenters(world);
        // Loads the chunk at the first computed centre before buildPyramids runs.
        world.field_73059_b.func_73158_c((int) (computed[0] >> 32), (int) computed[0]);

        long[] built = BrickPyramidGenerator.buildPyramids(world);
        // The built centre differs from the computed one at the loaded chunk.
        assertNotEquals(computed[0], built[0]);
        BrickPyramidGenerator.clearCache(); // as the server's stop does
        // Once the cache is cleared, the centres read back for this world equal the built ones,
        // not the computed ones.
        assertArrayEquals(built, BrickPyramidGenerator.getActiveCenters(world));
    }

    @Test
    void theAntiquesHouseStandsInItsRegionsCandidateChunkOnly() {
        GenWorld world = new GenWorld(0, PLAINS);
        int[] candidate = null;
        // Scans chunks 0 to 349 on each axis, x outer, and stops at the first candidate.
        for (int cx = 0; cx < 350 && candidate == null; cx++) {
            for (int cz = 0; cz < 350 && candidate == null; cz++) {
                if (AntikensHusGenerator.isCandidate(world, cx, cz)) candidate = new int[] {cx, cz};
            }
        }
        assertNotNull(candidate);
        int x0 = candidate[0] * 16;
        int z0 = candidate[1] * 16;
        world.floor(Blocks.field_150349_c, 63, x0, z0, x0 + 15, z0 + 15);
        // The neighbour to the south (z + 1) is populated first. The twin below populates only the
        // candidate, so equal snapshots show the neighbour added nothing to the candidate's box.
        populate(AntikensHusGenerator.class, world, 7L, candidate[0], candidate[1] + 1);
        populate(AntikensHusGenerator.class, world, 7L, candidate[0], candidate[1]);

        int[] sign = null;
        for (int x = x0; x < x0 + 16; x++) {
            for (int z = z0; z < z0 + 16; z++) {
                // The sign at 62, under the floor, marks the house centre; if there are several,
                // the last one found is kept.
                if (world.func_147439_a(x, 62, z) == Blocks.field_150472_an) sign = new int[] {x, z};
            }
        }
        assertNotNull(sign, "the sign under the floor");
        int cx = sign[0];
        int cz = sign[1];
        // A 7x7 mossy shell from the floor at 63 to the roof at 68, hollow inside, with two torches and three chests.
        assertSame(Blocks.field_150341_Y, world.func_147439_a(cx - 3, 63, cz - 3));
        assertSame(Blocks.field_150341_Y, world.func_147439_a(cx + 3, 68, cz + 3));
        assertSame(Blocks.field_150350_a, world.func_147439_a(cx, 66, cz));
        assertEquals(2, count(world, Blocks.field_150478_aa, cx - 2, 64, cz - 2, cx + 2, 67, cz + 2));
        assertEquals(3, count(world, Blocks.field_150486_ae, cx - 2, 64, cz - 2, cx + 2, 64, cz + 2));
        // The two lowest rows: the 50 inside less three chests and two torches, plus the two-block entrance.
        assertEquals(50 - 3 - 2 + 2, count(world, Blocks.field_150350_a, cx - 3, 64, cz - 3, cx + 3, 65, cz + 3));

        GenWorld twin = new GenWorld(0, PLAINS);
        twin.floor(Blocks.field_150349_c, 63, x0, z0, x0 + 15, z0 + 15);
        populate(AntikensHusGenerator.class, twin, 7L, candidate[0], candidate[1]);
        assertEquals(world.snapshot(x0, 60, z0, x0 + 15, 70, z0 + 15), twin.snapshot(x0, 60, z0, x0 + 15, 70, z0 + 15));
        // The neighbour chunk has no floor, and its box stays empty.
        assertEquals("", world.snapshot(x0, 60, z0 + 16, x0 + 15, 70, z0 + 31));
    }

    @Test
    void footprintsLeadAcrossTheGroundToABuriedChestOfTheirLoot() {
        // The seed whose first nextInt(300) is 0.
        long seed = seedRolling0(300);
        GenWorld world = new GenWorld(0, PLAINS);
        world.floor(Blocks.field_150349_c, 63, 0, 0, 15, 15);
        populate(GickFootstepGenerator.class, world, seed, 0, 0);
        // Footprints lie in the grass layer itself at 63.
        assertTrue(count(world, Blocks.field_150405_ch, 0, 63, 0, 15, 63, 15) >= 2);

        List<TileEntityChest> chests = new ArrayList<>();
        for (int x = 0; x < 16; x++) {
            for (int z = 0; z < 16; z++) {
                if (world.func_147438_o(x, 61, z) instanceof TileEntityChest) {
                    chests.add((TileEntityChest) world.func_147438_o(x, 61, z));
                    assertSame(Blocks.field_150405_ch, world.func_147439_a(x, 63, z));
                    // The chest is buried at 61, with a footprint at 63 above it and
                    // field_150354_m at 62 between them.
                    assertSame(Blocks.field_150354_m, world.func_147439_a(x, 62, z));
                }
            }
        }
        assertEquals(1, chests.size());
        TileEntityChest chest = chests.get(0);
        // The chest's loot mark names the footprint chest category.
        assertEquals(GickFootstepChest.CATEGORY, LootChests.markOf(chest).category());
        assertTrue(contents(chest).size() > 0);

        GenWorld twin = new GenWorld(0, PLAINS);
        twin.floor(Blocks.field_150349_c, 63, 0, 0, 15, 15);
        populate(GickFootstepGenerator.class, twin, seed, 0, 0);
        assertEquals(world.snapshot(0, 58, 0, 15, 66, 15), twin.snapshot(0, 58, 0, 15, 66, 15));
        // The twin's chest at the same x and z holds the same stacks in the same slots.
        assertEquals(contents(chest), contents((TileEntityChest) twin.func_147438_o(chest.field_145851_c, 61,
                chest.field_145849_e)));
    }

    /** The chest's stacks as "slot stack". */
    static List<String> contents(TileEntityChest chest) {
        List<String> stacks = new ArrayList<>();
        for (int slot = 0; slot < chest.func_70302_i_(); slot++) {
            ItemStack stack = chest.func_70301_a(slot);
            // Empty slots are skipped, but each entry keeps its slot number, so a stack moved to
            // another slot makes lists unequal.
            if (stack != null) stacks.add(slot + " " + stack);
        }
        return stacks;
    }

    @Test
    void cyanFlowersGrowOnTheGrassOfPlainsChunksOnly() {
        // The seed whose first nextInt(15) is 0.
        long seed = seedRolling0(15);
        GenWorld plains = new GenWorld(0, PLAINS);
        plains.floor(Blocks.field_150349_c, 63, 0, 0, 15, 15);
        populate(CyanFlowerGenerator.class, plains, seed, 0, 0);
        int flowers = count(plains, ModBlocks.CYAN_FLOWER, 0, 64, 0, 15, 64, 15);
        // Flowers are counted only at 64, the layer on top of the grass.
        assertTrue(flowers >= 1 && flowers <= 2, "flowers " + flowers);

        GenWorld twin = new GenWorld(0, PLAINS);
        twin.floor(Blocks.field_150349_c, 63, 0, 0, 15, 15);
        populate(CyanFlowerGenerator.class, twin, seed, 0, 0);
        assertEquals(plains.snapshot(0, 64, 0, 15, 64, 15), twin.snapshot(0, 64, 0, 15, 64, 15));

        // Same grass floor and seed as the plains world; only the biome differs.
        GenWorld desert = new GenWorld(0, BiomeGenBase.field_76769_d);
        desert.floor(Blocks.field_150349_c, 63, 0, 0, 15, 15);
        populate(CyanFlowerGenerator.class, desert, seed, 0, 0);
        assertEquals(0, count(desert, ModBlocks.CYAN_FLOWER, 0, 64, 0, 15, 64, 15));
    }

    /** The chunks of the first 12x12-chunk region whose centre got a camp's flagpole, over a floor at 40. */
    private static List<String> campsOnNetherFloor(GenWorld nether) {
        for (int cx = 0; cx < 12; cx++) {
            for (int cz = 0; cz < 12; cz++) {
                // Each chunk gets an 11 by 11 floor over its columns 3 to 13 at height 40. All
                // floors are laid before any chunk is populated, so a population reaching into a
                // neighbour chunk finds its floor.
                nether.floor(Blocks.field_150424_aL, 40, cx * 16 + 3, cz * 16 + 3, cx * 16 + 13, cz * 16 + 13);
            }
        }
        List<String> camps = new ArrayList<>();
        for (int cx = 0; cx < 12; cx++) {
            for (int cz = 0; cz < 12; cz++) {
                // Every chunk is populated with seed 11.
                populate(NetherMiningOutpostGenerator.class, nether, 11L, cx, cz);
                // The flagpole block is checked at 41, on the floor above the chunk's centre
                // column. A hit is recorded as "cx cz".
                if (nether.func_147439_a(cx * 16 + 8, 41, cz * 16 + 8) == Blocks.field_150386_bk) camps.add(cx + " " + cz);
            }
        }
        return camps;
    }

    @Test
    void netherCampsRaiseTheirFlagpoleAtTheRegionsCandidateChunksInTheNetherOnly() {
        GenWorld nether = new GenWorld(-1, BiomeGenBase.field_76778_j);
        List<String> camps = campsOnNetherFloor(nether);
        // The 144 chunks hold one or two camps.
        assertTrue(camps.size() >= 1 && camps.size() <= 2, camps.toString());
        String[] first = camps.get(0).split(" ");
        int x = Integer.parseInt(first[0]) * 16 + 8;
        int z = Integer.parseInt(first[1]) * 16 + 8;
        // The pole still stands at 46, and field_150325_L is at 47 above it.
        assertSame(Blocks.field_150386_bk, nether.func_147439_a(x, 46, z));
        assertSame(Blocks.field_150325_L, nether.func_147439_a(x, 47, z));

        GenWorld twin = new GenWorld(-1, BiomeGenBase.field_76778_j);
        assertEquals(camps, campsOnNetherFloor(twin));
        // x - 8 to x + 7 and z - 8 to z + 7 cover exactly the camp chunk's columns.
        assertEquals(nether.snapshot(x - 8, 41, z - 8, x + 7, 60, z + 7), twin.snapshot(x - 8, 41, z - 8, x + 7, 60, z + 7));

        // The same chunk of the overworld stays as it was.
        GenWorld overworld = new GenWorld(0, PLAINS);
        overworld.floor(Blocks.field_150424_aL, 40, x - 5, z - 5, x + 5, z + 5);
        // x >> 4 recovers the chunk: (cx * 16 + 8) >> 4 = cx.
        populate(NetherMiningOutpostGenerator.class, overworld, 11L, x >> 4, z >> 4);
        assertFalse(overworld.func_147439_a(x, 41, z) == Blocks.field_150386_bk);
    }
}
