package com.talvatra.mc17101.potion;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import net.minecraft.init.Items;
import net.minecraft.potion.Potion;
import net.minecraft.potion.PotionEffect;

import org.junit.jupiter.api.Test;

/** The brewing chain of the mod's potions and the values they stand for. */
class CustomBrewingTest {

    @Test
    void hungerChainBrewsLongStrongAndSplashForms() {
        int hunger = CustomBrewing.result(16, Items.field_151078_bh, 0);
        assertEquals(30005, hunger);
        assertEquals(30006, CustomBrewing.result(hunger, Items.field_151137_ax, 0));
        assertEquals(30007, CustomBrewing.result(30006, Items.field_151114_aO, 0));
        int splash = CustomBrewing.result(hunger, Items.field_151016_H, 0);
        assertEquals(31005, splash);
        assertEquals(31006, CustomBrewing.result(splash, Items.field_151137_ax, 0));
        assertEquals(-1, CustomBrewing.result(splash, Items.field_151016_H, 0));

        PotionEffect effect = ModPotions.effects(31007).get(0);
        assertEquals(Potion.field_76438_s.field_76415_H, effect.func_76456_a());
        assertEquals(45 * 20, effect.func_76459_b());
        assertEquals(1, effect.func_76458_c());
    }

    @Test
    void refusesWrongDyeEffectlessSplashAndMissingStrongForm() {
        assertEquals(30012, CustomBrewing.result(16, Items.field_151100_aR, 0));
        assertEquals(-1, CustomBrewing.result(16, Items.field_151100_aR, 4));
        assertEquals(-1, CustomBrewing.result(30008, Items.field_151016_H, 0));
        assertEquals(-1, CustomBrewing.result(30013, Items.field_151114_aO, 0));
        assertEquals(-1, CustomBrewing.result(8193, Items.field_151137_ax, 0));
    }

    @Test
    void unknownValuesAreNotCustomPotions() {
        assertNull(ModPotions.effects(31008));
        assertNull(ModPotions.nameKey(30014));
        assertEquals(-1, ModPotions.color(8193));
        assertEquals(0, ModPotions.effects(30001).size());
        assertEquals(13 + 11, ModPotions.creativeOrder().length);
    }
}
