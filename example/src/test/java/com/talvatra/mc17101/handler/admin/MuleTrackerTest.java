/*
 * Summons animals through /summon, names some of them, and checks what /btb mules and /btb findpet
 * report for part of a name, in any case. The summon helper remembers each animal it returns.
 * After each test, removeTheAnimals kills them all and runs one tick so that later searches do not
 * find them. Replies are read through runUntil with a word from the final reply, because findpet
 * first prints a searching line.
 */
package com.talvatra.mc17101.handler.admin;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talvatra.mc17101.example.ModFixture;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.entity.EntityLiving;
import net.minecraft.entity.passive.EntityHorse;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** /btb mules and /btb findpet: the named animals of the loaded worlds, found by part of their name. */
class MuleTrackerTest {

    /**
     * Animals returned by summon in the current test, so removeTheAnimals can kill each one of
     * them.
     */
    private final List<EntityLiving> summoned = new ArrayList<>();

    /** An animal summoned as the console would, then named with a name tag. */
    private EntityLiving summon(String type, int x, String name) {
        // Every summon lands at y 64, z -7, so x alone tells the animals apart and each call must
        // use its own x.
        ModFixture.run("/summon " + type + " " + x + " 64 -7");
        // Scans the server world for dimension 0 for the entity that was just summoned.
        for (Object o : ModFixture.console().server().func_71218_a(0).field_72996_f) {
            EntityLiving animal = o instanceof EntityLiving ? (EntityLiving) o : null;
            // Skips animals that were already taken, and compares x truncated to an int, so an
            // animal at 301.5 counts as 301.
            if (animal != null && !summoned.contains(animal) && (int) animal.field_70165_t == x) {
                if (name != null) animal.func_94058_c(name);
                summoned.add(animal);
                return animal;
            }
        }
        // Fails the test when no new living entity stands at that x.
        throw new AssertionError("no " + type + " at " + x);
    }

    @AfterEach
    void removeTheAnimals() {
        // Ticking once after the kills lets the world drop the dead animals before the next test
        // searches.
        for (EntityLiving animal : summoned) animal.func_70106_y();
        ModFixture.console().tick();
    }

    @Test
    void mulesFindsTheNamedHorsesWhoseNameHoldsTheWord() {
        summon("EntityHorse", 301, "QzBess");
        EntityHorse clover = (EntityHorse) summon("EntityHorse", 302, "qzClover");
        // These three calls on clover give the reply its "Mule" kind and an owner id for MtOla,
        // which prints in brackets.
        clover.func_110214_p(2);
        clover.func_110234_j(true);
        clover.func_152120_b(ModFixture.console().player("MtOla").func_110124_au().toString());
        // An unnamed horse and a named wolf must both stay out of the count of 2.
        summon("EntityHorse", 303, null);
        summon("Wolf", 304, "QzRex");

        // Uppercase QZ still matches QzBess and qzClover.
        String said = ModFixture.runUntil("/btb mules QZ", "Found");
        assertTrue(said.contains("§6Found 2:"), said);
        assertTrue(said.contains("§eHorse §f\"QzBess\"§7 at 301 64 -7 in Overworld, §aloaded"), said);
        assertTrue(said.contains("§eMule §f\"qzClover\"§7 [MtOla] at 302 64 -7 in Overworld, §aloaded"), said);
        assertFalse(said.contains("QzRex"), said);
    }

    @Test
    void findpetFindsNamedAnimalsOfEveryKindAndMulesSkipsThem() {
        summon("Wolf", 311, "QxRex");
        summon("EntityHorse", 312, "QxBess");

        String pets = ModFixture.runUntil("/btb findpet qx", "Found");
        assertTrue(pets.contains("§7Searching the world for named animals..."), pets);
        assertTrue(pets.contains("§6Found 2:"), pets);
        assertTrue(pets.contains("§eWolf §f\"QxRex\"§7 at 311 64 -7 in Overworld"), pets);
        // Mules lists horses only, so the wolf findpet found gives no match here.
        String none = ModFixture.runUntil("/btb mules qxrex", "match");
        assertTrue(none.contains("named animals match."), none);
    }
}
