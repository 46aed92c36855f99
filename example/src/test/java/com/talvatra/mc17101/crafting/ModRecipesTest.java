/*
 * Crafts grids through RecipeFixesTest.craft, which lays its arguments into slots 0 to 8 row by
 * row and returns what the crafting manager makes, or null. Each test pairs a grid that must give
 * a set item, metadata or count with grids that must give nothing. The recipes covered are the
 * explosive arrow's fixed pattern, shears carving a melon, dyeing one straw hat, and log bark.
 */
package com.talvatra.mc17101.crafting;

import static com.talvatra.mc17101.crafting.RecipeFixesTest.craft;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talvatra.mc17101.block.ModBlocks;
import com.talvatra.mc17101.example.ModFixture;
import com.talvatra.mc17101.item.ItemStrawHat;
import com.talvatra.mc17101.item.ModItems;

import net.minecraft.block.Block;
import net.minecraft.init.Blocks;
import net.minecraft.init.Items;
import net.minecraft.item.ItemStack;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The mod's own recipes with a rule of their own, as the game's crafting manager matches a grid. */
class ModRecipesTest {

    @BeforeAll
    static void boot() {
        ModFixture.console();
    }

    @Test
    void anExplosiveArrowTakesGunpowderBesideAStickInTheFixedPattern() {
        Object gold = Items.field_151074_bl;
        Object powder = Items.field_151016_H;
        Object stick = Items.field_151055_y;
        Object feather = Items.field_151008_G;
        // The eight arguments fill slots 0 to 7: gold at top middle, then powder, stick, powder
        // across the middle row, and the feather at bottom middle. Slot 8 stays empty.
        assertSame(ModItems.EXPLOSIVE_ARROW, craft(null, gold, null, powder, stick, powder, null, feather).func_77973_b());
        // Shifted one column it is no longer the pattern.
        assertNull(craft(null, null, gold, null, powder, stick, null, null, feather));
    }

    @Test
    void shearsCarveAMelonInTheGridAndTheCarvedMelonGivesSeeds() {
        Object melon = Blocks.field_150440_ba;
        // Shears in slot 0 and one melon in slot 2 give the carved melon's item form. Adding a
        // second melon in slot 1 gives nothing.
        assertSame(ModBlocks.CARVED_MELON, Block.func_149634_a(craft(Items.field_151097_aZ, null, melon).func_77973_b()));
        assertNull(craft(Items.field_151097_aZ, melon, melon));
        // A lone carved melon in slot 0 must give exactly 4 seeds.
        ItemStack seeds = craft(ModBlocks.CARVED_MELON);
        assertSame(Items.field_151081_bc, seeds.func_77973_b());
        assertEquals(4, seeds.field_77994_a);
    }

    @Test
    void aDyeColoursOneStrawHat() {
        ItemStrawHat hat = (ItemStrawHat) ModItems.STRAW_HAT;
        // An undyed hat fails func_82816_b_ and reads as ItemStrawHat.NATURAL. After dyeing, it
        // passes func_82816_b_.
        assertFalse(hat.func_82816_b_(new ItemStack(hat)));
        assertEquals(ItemStrawHat.NATURAL, hat.func_82814_b(new ItemStack(hat)));

        ItemStack red = new ItemStack(Items.field_151100_aR, 1, 1);
        // The hat stack holds 2, yet the result holds 1, so only one hat is coloured. Two separate
        // hats with the dye, or a hat with a stick, make nothing.
        ItemStack dyed = craft(new ItemStack(hat, 2), null, red);
        assertSame(hat, dyed.func_77973_b());
        assertTrue(hat.func_82816_b_(dyed));
        assertEquals(1, dyed.field_77994_a);
        assertNull(craft(hat, hat, red));
        assertNull(craft(hat, Items.field_151055_y));
    }

    @Test
    void fourLogsMakeBarkThatSplitsIntoPlanksOfItsWood() {
        ItemStack acacia = new ItemStack(Blocks.field_150363_s, 1, 0);
        // Four metadata-0 logs in the top-left 2x2 (slots 0, 1, 3, 4) give 3 items at metadata 12.
        // One item at metadata 13 on its own gives 4 planks at metadata 5.
        ItemStack bark = craft(acacia, acacia, null, acacia, acacia);
        assertEquals(12, bark.func_77960_j());
        assertEquals(3, bark.field_77994_a);
        ItemStack planks = craft(new ItemStack(Blocks.field_150363_s, 1, 13));
        assertSame(Blocks.field_150344_f, Block.func_149634_a(planks.func_77973_b()));
        assertEquals(5, planks.func_77960_j());
        assertEquals(4, planks.field_77994_a);
    }
}
