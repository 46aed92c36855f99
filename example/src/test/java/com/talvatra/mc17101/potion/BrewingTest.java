/*
 * Checks CustomBrewing.result, which takes a potion damage value, an ingredient item and that
 * ingredient's metadata and returns a new damage value, or -1 when no custom recipe applies. It
 * also checks ModPotions.effects for the results. The custom potions here sit at 30001 and up, and
 * their splash forms are 1000 higher (30005 gives 31005). boot runs ModFixture.console once so
 * that the mod's ingredients and potions are registered before any test.
 */
package com.talvatra.mc17101.potion;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talvatra.mc17101.example.ModFixture;
import com.talvatra.mc17101.item.ModItems;

import net.minecraft.init.Blocks;
import net.minecraft.init.Items;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.potion.Potion;
import net.minecraft.potion.PotionEffect;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The custom brewing results of the mod's potions, from the ingredients the mod registered, and their effects. */
class BrewingTest {

    /**
     * 16 is the vanilla awkward potion's damage value; every custom chain here starts from it.
     */
    private static final int AWKWARD = 16;

    @BeforeAll
    static void boot() {
        ModFixture.console();
    }

    @Test
    void rottenFleshBrewsHungerThatLengthensStrengthensAndSplashes() {
        int hunger = CustomBrewing.result(AWKWARD, Items.field_151078_bh, 0);
        assertEquals(30005, hunger);
        assertEquals(30006, CustomBrewing.result(hunger, Items.field_151137_ax, 0));
        // A chain: 30005 becomes 30006, and 30006 becomes 30007.
        assertEquals(30007, CustomBrewing.result(30006, Items.field_151114_aO, 0));
        int splash = CustomBrewing.result(hunger, Items.field_151016_H, 0);
        assertEquals(31005, splash);
        assertEquals(31006, CustomBrewing.result(splash, Items.field_151137_ax, 0));
        // A splash potion cannot be splashed a second time.
        assertEquals(-1, CustomBrewing.result(splash, Items.field_151016_H, 0));

        // 31007 is the splash form of 30007. Its first effect has a duration of 45 * 20 = 900
        // ticks (45 seconds at 20 ticks a second) and amplifier 1.
        PotionEffect effect = ModPotions.effects(31007).get(0);
        assertEquals(Potion.field_76438_s.field_76415_H, effect.func_76456_a());
        assertEquals(45 * 20, effect.func_76459_b());
        assertEquals(1, effect.func_76458_c());
    }

    @Test
    void theDiamondNuggetAndSlimeballBrewEffectlessBasesForHasteAndGrasshop() {
        assertTrue(ModPotions.isCustomBrewIngredient(new ItemStack(ModItems.DIAMOND_NUGGET)));
        int carbonated = CustomBrewing.result(AWKWARD, ModItems.DIAMOND_NUGGET, 0);
        assertEquals(30001, carbonated);
        // An empty list, not null: the value has an entry but no effects. Compare the null for
        // springy's splash value further down.
        assertEquals(0, ModPotions.effects(carbonated).size());
        assertEquals(-1, CustomBrewing.result(carbonated, Items.field_151016_H, 0));
        assertEquals(30002, CustomBrewing.result(carbonated, Items.field_151043_k, 0));

        int springy = CustomBrewing.result(AWKWARD, Items.field_151123_aH, 0);
        assertEquals(30008, springy);
        Item grass = Item.func_150898_a(Blocks.field_150329_H);
        // The third argument is the ingredient's metadata: grass with metadata 1 brews, and
        // metadata 2 does not.
        assertEquals(30009, CustomBrewing.result(springy, grass, 1));
        assertEquals(-1, CustomBrewing.result(springy, grass, 2));
        assertNull(ModPotions.effects(springy + ModPotions.SPLASH_OFFSET));
    }

    @Test
    void onlyAnInkSacBrewsBlindnessWhichHasNoStrongForm() {
        assertEquals(30012, CustomBrewing.result(AWKWARD, Items.field_151100_aR, 0));
        // The same item with metadata 4 gives nothing.
        assertEquals(-1, CustomBrewing.result(AWKWARD, Items.field_151100_aR, 4));
        assertEquals(-1, CustomBrewing.result(30013, Items.field_151114_aO, 0));
        // A vanilla potion (regeneration) is left to vanilla brewing.
        assertEquals(-1, CustomBrewing.result(8193, Items.field_151137_ax, 0));
    }
}
