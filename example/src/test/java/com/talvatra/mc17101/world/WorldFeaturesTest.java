/*
 * Tests the mod's additions to vanilla generation without a running world. SwampPools.lay works on
 * a hand-built chunk block array, DesertWellChest.placeChest on a GenWorld in a desert biome, and
 * NetherFortressLoot's table and fill on a detached chest. Each chest test repeats its call with
 * the same Random seed on a fresh target and expects identical contents, so the chest code must
 * draw only from the Random it is given.
 */
package com.talvatra.mc17101.world;

import static com.talvatra.mc17101.world.GeneratorsTest.contents;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talvatra.mc17101.example.ModFixture;
import com.talvatra.mc17101.item.ModItems;

import java.util.HashSet;
import java.util.Random;
import java.util.Set;

import net.minecraft.block.Block;
import net.minecraft.init.Blocks;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.tileentity.TileEntityChest;
import net.minecraft.util.WeightedRandomChestContent;
import net.minecraft.world.biome.BiomeGenBase;
import net.minecraftforge.common.ChestGenHooks;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The features the mod adds to vanilla generation: swamp pools, the desert well's chest, fortress loot. */
class WorldFeaturesTest {

    @BeforeAll
    static void boot() {
        ModFixture.console();
    }

    /** Test data: a chunk's columns 128 high, with grass on top at the height given in column (3, 2). */
    private static Block[] column(int top) {
        // The array holds 16 × 16 columns of 128 blocks, stored one column after another, so a
        // block's index is column × 128 + y; every block this method doesn't set stays null.
        Block[] blocks = new Block[16 * 16 * 128];
        // Column (3, 2) starts at (2 × 16 + 3) × 128 = 35 × 128 = 4480.
        int base = (2 * 16 + 3) * 128;
        for (int y = 0; y <= top; y++) blocks[base + y] = y == top ? Blocks.field_150349_c : Blocks.field_150348_b;
        return blocks;
    }

    @Test
    void swampPoolsFloodColumnsToppingAtThePoolLevelWithLiliesWhereTheNoiseIsLow() {
        // The same column start as in column(); every case below reads and writes column (3, 2).
        int base = (2 * 16 + 3) * 128;
        Block[] lily = column(62);
        byte[] metas = new byte[lily.length];
        // A nonzero metadata is seeded under the top block so the assertion below proves that
        // flooding resets it to 0.
        metas[base + 62] = 5;
        SwampPools.lay(lily, metas, 3, 2, 0.05);
        assertSame(Blocks.field_150355_j, lily[base + 62]);
        assertEquals(0, metas[base + 62]);
        assertSame(Blocks.field_150392_bi, lily[base + 63]);

        Block[] open = column(62);
        // World coordinates (19, 34) must land on column (3, 2), since the checks use the same
        // base: 19 & 15 = 3 and 34 & 15 = 2. A null metadata array must be accepted. At noise 0.5
        // the column floods but gets no lily.
        SwampPools.lay(open, null, 19, 34, 0.5);
        assertSame(Blocks.field_150355_j, open[base + 62]);
        assertNull(open[base + 63]);

        // A top one block above the pool level is left as grass, and so is a top at the pool level
        // when the noise is -0.2.
        Block[] higher = column(63);
        SwampPools.lay(higher, null, 3, 2, 0.5);
        assertSame(Blocks.field_150349_c, higher[base + 63]);
        Block[] dry = column(62);
        SwampPools.lay(dry, null, 3, 2, -0.2);
        assertSame(Blocks.field_150349_c, dry[base + 62]);
    }

    /**
     * Collects the item of each entry's stack, so chest contents can be checked by item regardless
     * of stack size.
     */
    private static Set<Item> items(WeightedRandomChestContent[] table) {
        Set<Item> items = new HashSet<>();
        for (WeightedRandomChestContent entry : table) items.add(entry.field_76297_b.func_77973_b());
        return items;
    }

    @Test
    void aDesertWellGetsAChestOfItsLootBuriedUnderSand() {
        GenWorld world = new GenWorld(0, BiomeGenBase.field_76769_d);
        DesertWellChest.placeChest(world, 5, 64, 5, new Random(3L));
        // The chest goes three blocks below the y passed in, with the block above it covered.
        assertSame(Blocks.field_150354_m, world.func_147439_a(5, 62, 5));
        assertSame(Blocks.field_150486_ae, world.func_147439_a(5, 61, 5));
        int facing = world.func_72805_g(5, 61, 5);
        // Chest metadata 2 to 5 are the four horizontal facings.
        assertTrue(facing >= 2 && facing <= 5, "facing " + facing);

        TileEntityChest chest = (TileEntityChest) world.func_147438_o(5, 61, 5);
        // The table is read for the chest's loot category with its own Random, separate from the
        // one used for placement.
        Set<Item> table = items(ChestGenHooks.getItems(DesertWellChest.CATEGORY, new Random(1L)));
        assertTrue(table.contains(ModItems.DIAMOND_NUGGET) && table.contains(ModItems.STRAW_HAT), table.toString());
        assertTrue(contents(chest).size() >= 4, contents(chest).toString());
        for (int slot = 0; slot < chest.func_70302_i_(); slot++) {
            ItemStack stack = chest.func_70301_a(slot);
            if (stack != null) assertTrue(table.contains(stack.func_77973_b()), stack.toString());
        }

        // A second world with the same seed 3 must yield a chest with equal contents.
        GenWorld twin = new GenWorld(0, BiomeGenBase.field_76769_d);
        DesertWellChest.placeChest(twin, 5, 64, 5, new Random(3L));
        assertEquals(contents(chest), contents((TileEntityChest) twin.func_147438_o(5, 61, 5)));
    }

    @Test
    void fortressChestsDrawFromTheOwnTableWithTheCalmDiscTheSameForTheSameSeed() {
        Set<Item> table = items(NetherFortressLoot.table(new Random(1L)));
        // The calm disc must be listed in the table drawn with seed 1.
        assertTrue(table.contains(ModItems.CALM4_DISC), table.toString());

        TileEntityChest chest = new TileEntityChest();
        NetherFortressLoot.fill(chest, new Random(9L));
        assertTrue(contents(chest).size() >= 1, contents(chest).toString());
        for (int slot = 0; slot < chest.func_70302_i_(); slot++) {
            ItemStack stack = chest.func_70301_a(slot);
            if (stack != null) {
                // Apart from the table, only this one extra item is accepted in a fortress chest.
                assertTrue(table.contains(stack.func_77973_b()) || stack.func_77973_b() == net.minecraft.init.Items.field_151122_aG,
                        stack.toString());
            }
        }
        TileEntityChest twin = new TileEntityChest();
        NetherFortressLoot.fill(twin, new Random(9L));
        assertEquals(contents(chest), contents(twin));
    }
}
