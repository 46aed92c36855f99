/*
 * Checks vanilla recipes as changed by the mod: it fills a 3x3 crafting grid and asks the game's
 * crafting manager for the result. The static craft helper is also imported by ModRecipesTest, so
 * changing how it maps arguments to slots changes both classes' tests. Most tests check an
 * output's item, metadata or count, and then a near-miss grid that must give null.
 */
package com.talvatra.mc17101.crafting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.talvatra.mc17101.example.ModFixture;

import net.minecraft.block.Block;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.init.Blocks;
import net.minecraft.init.Items;
import net.minecraft.inventory.Container;
import net.minecraft.inventory.InventoryCrafting;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.item.crafting.CraftingManager;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The recipe fixes the mod applies in init and postInit, as the game's crafting manager matches a grid. */
class RecipeFixesTest {

    /**
     * Runs once before any test. The recipes checked below are read after ModFixture.console()
     * returns.
     */
    @BeforeAll
    static void boot() {
        ModFixture.console();
    }

    /** What the crafting manager makes of a 3x3 grid with the given stacks in slots 0..8 (null for empty). */
    static ItemStack craft(Object... slots) {
        // The grid is built on a stub container whose only override answers true. Nothing else of
        // the container is used by this helper.
        InventoryCrafting grid = new InventoryCrafting(new Container() {
            @Override
            public boolean func_75145_c(EntityPlayer player) {
                return true;
            }
        }, 3, 3);
        // Arguments map to slots in order, so craft(a, null, b) puts a in slot 0 and b in slot 2,
        // and fewer than nine leave the rest empty. A Block or Item becomes a stack of one, an
        // ItemStack goes in as given, and null stays null.
        for (int i = 0; i < slots.length; i++) {
            Object slot = slots[i];
            grid.func_70299_a(i, slot instanceof Block ? new ItemStack((Block) slot)
                    : slot instanceof Item ? new ItemStack((Item) slot) : (ItemStack) slot);
        }
        // No world is passed to the match. A grid that matches no recipe gives null, which the
        // assertNull checks rely on.
        return CraftingManager.func_77594_a().func_82787_a(grid, null);
    }

    /**
     * Turns an output's item back into its block so it can be compared with Blocks fields. A null
     * stack would throw a NullPointerException here.
     */
    private static Block blockOf(ItemStack stack) {
        return Block.func_149634_a(stack.func_77973_b());
    }

    @Test
    void aVineTurnsCobblestoneOrPlainStoneBrickMossy() {
        // The vine in slot 1 sits above the cobblestone in slot 4 in the middle column. A
        // metadata-0 stone brick with the vine beside it gives metadata 1.
        assertSame(Blocks.field_150341_Y, blockOf(craft(null, Blocks.field_150395_bd, null, null, Blocks.field_150347_e)));
        assertEquals(1, craft(new ItemStack(Blocks.field_150417_aV, 1, 0), Blocks.field_150395_bd).func_77960_j());
        // A cracked stone brick (2) with a vine makes nothing.
        assertNull(craft(new ItemStack(Blocks.field_150417_aV, 1, 2), Blocks.field_150395_bd));
    }

    @Test
    void twoStoneBrickSlabsInAColumnMakeChiseledStoneBrick() {
        ItemStack slab = new ItemStack(Blocks.field_150333_U, 1, 5);
        // Metadata-5 slabs in slots 2 and 5 form a column on the right edge and give metadata 3.
        // Side by side in slots 0 and 1, or as metadata-0 slabs in a column, they give null.
        assertEquals(3, craft(null, null, slab, null, null, slab).func_77960_j());
        assertNull(craft(slab, slab));
        ItemStack stoneSlab = new ItemStack(Blocks.field_150333_U, 1, 0);
        assertNull(craft(stoneSlab, null, null, stoneSlab));
    }

    @Test
    void onlyPlainSandstoneMakesSmoothSandstone() {
        ItemStack plain = new ItemStack(Blocks.field_150322_A, 1, 0);
        // A 2x2 of plain metadata-0 sandstone gives 4 at metadata 2. The same grid at metadata 1
        // gives nothing.
        ItemStack smooth = craft(plain, plain, null, plain, plain);
        assertEquals(2, smooth.func_77960_j());
        assertEquals(4, smooth.field_77994_a);
        ItemStack chiseled = new ItemStack(Blocks.field_150322_A, 1, 1);
        assertNull(craft(chiseled, chiseled, null, chiseled, chiseled));
    }

    @Test
    void doorsComeInTwosAndStairsInSixes() {
        Object planks = Blocks.field_150344_f;
        // Planks in columns 0 and 1 of all three rows make 2 doors. Iron in columns 1 and 2 makes
        // 2 of Items.field_151139_aw, so either column pair works. Both stair grids fill the
        // lower-left staircase and give 6.
        assertEquals(2, craft(planks, planks, null, planks, planks, null, planks, planks).field_77994_a);
        Object iron = Items.field_151042_j;
        ItemStack irons = craft(null, iron, iron, null, iron, iron, null, iron, iron);
        assertSame(Items.field_151139_aw, irons.func_77973_b());
        assertEquals(2, irons.field_77994_a);
        Object cobble = Blocks.field_150347_e;
        ItemStack stairs = craft(cobble, null, null, cobble, cobble, null, cobble, cobble, cobble);
        assertSame(Blocks.field_150446_ar, blockOf(stairs));
        assertEquals(6, stairs.field_77994_a);
        assertEquals(6, craft(planks, null, null, planks, planks, null, planks, planks, planks).field_77994_a);
    }

    @Test
    void nineIceMakePackedIce() {
        Object ice = Blocks.field_150432_aD;
        // Ice in all nine slots gives packed ice. With slot 8 left empty, the eight remaining ice
        // give null.
        assertSame(Blocks.field_150403_cj, blockOf(craft(ice, ice, ice, ice, ice, ice, ice, ice, ice)));
        assertNull(craft(ice, ice, ice, ice, ice, ice, ice, ice));
    }

    @Test
    void netherBrickFencesTakeNetherBrickItemsBetweenTheBlocks() {
        Object block = Blocks.field_150385_bj;
        Object brick = Items.field_151130_bT;
        // Block, brick, block across the top two rows gives 6 fences. The same two rows with only
        // blocks, or with brick, block, brick, give the mod's wall and gate.
        ItemStack fences = craft(block, brick, block, block, brick, block);
        assertSame(Blocks.field_150386_bk, blockOf(fences));
        assertEquals(6, fences.field_77994_a);
        // The old all-blocks grid now makes nether brick walls; the gate swaps the columns.
        assertSame(com.talvatra.mc17101.block.ModBlocks.NETHER_BRICK_WALL,
                blockOf(craft(block, block, block, block, block, block)));
        assertSame(com.talvatra.mc17101.block.ModBlocks.NETHER_FENCE_GATE,
                blockOf(craft(brick, block, brick, brick, block, brick)));
    }

    @Test
    void aCarrotOnAStickKeepsTheRodsWear() {
        // Both last 100 uses here (ItemTweaks), so the wear carries over as it is.
        ItemStack worn = craft(Items.field_151172_bF, null, null, null, null, null, null, null,
                new ItemStack(Items.field_151112_aM, 1, 48));
        // The carrot in slot 0 and the rod in slot 8 are at opposite corners, and later grids use
        // other places. The rod's metadata 48 comes through unchanged.
        assertSame(Items.field_151146_bM, worn.func_77973_b());
        assertEquals(48, worn.func_77960_j());
        // The old recipe, rod over carrot, gave a new stick.
        assertEquals(48, craft(new ItemStack(Items.field_151112_aM, 1, 48), null, null, null,
                Items.field_151172_bF).func_77960_j());
        // A nearly spent rod still gives a stick with one use left; a spent one gives nothing.
        assertEquals(99, craft(new ItemStack(Items.field_151112_aM, 1, 99), Items.field_151172_bF).func_77960_j());
        // At metadata 100, equal to the 100 uses, nothing is made. A second rod in the grid also
        // makes nothing.
        assertNull(craft(new ItemStack(Items.field_151112_aM, 1, 100), Items.field_151172_bF));
        assertNull(craft(Items.field_151112_aM, Items.field_151112_aM, Items.field_151172_bF));
    }
}
