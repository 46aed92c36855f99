package com.talvatra.mc17101.crafting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Method;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.init.Blocks;
import net.minecraft.init.Items;
import net.minecraft.inventory.Container;
import net.minecraft.inventory.InventoryCrafting;
import net.minecraft.item.ItemStack;
import net.minecraft.item.crafting.CraftingManager;
import net.minecraft.item.crafting.FurnaceRecipes;
import net.minecraft.item.crafting.IRecipe;
import net.minecraft.item.crafting.ShapedRecipes;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The recipe fixes as CommonProxy.postInit and the mod's init add them, matched by the game's crafting manager. */
class RecipeFixesTest {

    @BeforeAll
    static void addFixes() {
        ChiseledStoneRecipeFix.apply();
        MossyCobblestoneRecipeFix.apply();
        MossyStoneBrickRecipeFix.apply();
        CrackedStoneBrickRecipe.init();
    }

    /** A 3x3 crafting grid with the given stacks in slots 0..8 (null for empty). */
    private static InventoryCrafting grid(ItemStack... slots) {
        InventoryCrafting grid = new InventoryCrafting(new Container() {
            @Override
            public boolean func_75145_c(EntityPlayer player) {
                return true;
            }
        }, 3, 3);
        for (int i = 0; i < slots.length; i++) {
            grid.func_70299_a(i, slots[i]);
        }
        return grid;
    }

    private static ItemStack craft(ItemStack... slots) {
        return CraftingManager.func_77594_a().func_82787_a(grid(slots), null);
    }

    @Test
    void cobblestoneOrPlainStoneBrickWithAVineTurnMossy() {
        ItemStack mossy = craft(null, new ItemStack(Blocks.field_150395_bd), null, null, new ItemStack(Blocks.field_150347_e));
        assertSame(Blocks.field_150341_Y, net.minecraft.block.Block.func_149634_a(mossy.func_77973_b()));

        ItemStack mossyBrick = craft(new ItemStack(Blocks.field_150417_aV, 1, 0), new ItemStack(Blocks.field_150395_bd));
        assertEquals(1, mossyBrick.func_77960_j());
        // Only the plain brick takes the vine: a cracked brick (2) with a vine makes nothing.
        assertNull(craft(new ItemStack(Blocks.field_150417_aV, 1, 2), new ItemStack(Blocks.field_150395_bd)));
    }

    @Test
    void twoStoneBrickSlabsInAnyColumnMakeChiseledBrick() {
        ItemStack slab = new ItemStack(Blocks.field_150333_U, 1, 5);
        assertEquals(3, craft(null, null, slab, null, null, slab).func_77960_j());
        assertNull(craft(slab, slab));
        ItemStack stoneSlab = new ItemStack(Blocks.field_150333_U, 1, 0);
        assertNull(craft(stoneSlab, null, null, stoneSlab));
    }

    @Test
    void onlyPlainStoneBrickSmeltsIntoCrackedBrick() {
        FurnaceRecipes furnace = FurnaceRecipes.func_77602_a();
        assertEquals(2, furnace.func_151395_a(new ItemStack(Blocks.field_150417_aV, 1, 0)).func_77960_j());
        assertNull(furnace.func_151395_a(new ItemStack(Blocks.field_150417_aV, 1, 1)));
    }

    /** ModRecipes swaps vanilla's shaped rod-and-carrot recipe for one that keeps the rod's wear. */
    @Test
    void carrotOnAStickKeepsTheRodsWear() throws Exception {
        Items.field_151112_aM.func_77656_e(64);
        Items.field_151146_bM.func_77656_e(25);
        ShapedRecipes vanilla = new ShapedRecipes(2, 2, new ItemStack[] {new ItemStack(Items.field_151112_aM), null,
                null, new ItemStack(Items.field_151172_bF)}, new ItemStack(Items.field_151146_bM));
        CraftingManager.func_77594_a().func_77592_b().add(vanilla);
        Method replace = ModRecipes.class.getDeclaredMethod("replaceVanillaCarrotStickRecipe");
        replace.setAccessible(true);
        replace.invoke(null);
        assertFalse(CraftingManager.func_77594_a().func_77592_b().contains(vanilla));

        ItemStack worn = craft(new ItemStack(Items.field_151172_bF), null, null, null, null, null, null, null,
                new ItemStack(Items.field_151112_aM, 1, 48));
        assertSame(Items.field_151146_bM, worn.func_77973_b());
        assertEquals(19, worn.func_77960_j());
        // A nearly spent rod still gives a stick with one use left.
        assertEquals(24, craft(new ItemStack(Items.field_151112_aM, 1, 63), new ItemStack(Items.field_151172_bF))
                .func_77960_j());
        assertNull(craft(new ItemStack(Items.field_151112_aM, 1, 64), new ItemStack(Items.field_151172_bF)));
        assertNull(craft(new ItemStack(Items.field_151112_aM), new ItemStack(Items.field_151112_aM),
                new ItemStack(Items.field_151172_bF)));
        assertTrue(CraftingManager.func_77594_a().func_77592_b().stream()
                .anyMatch(r -> r instanceof RecipeCarrotStickPreserveDurability));
    }
}
