/*
 * Tests the commands that sweep and count entities, with EnAda opped before each test and deopped
 * after it. Each test places players and summons mobs at its own far-apart coordinates, so one
 * test's sweep does not reach another's mobs, and survivors a test no longer needs are removed. A
 * sweep spares named, tamed and ridden mobs unless "force" is given, and the players standing
 * there survive it. A type word matches a registered or class name exactly, ignoring case, and
 * otherwise matches as part of a name.
 */
package com.talvatra.mc17101.command;

import static com.talvatra.mc17101.command.ServerCommandsTest.player;
import static com.talvatra.mc17101.command.ServerCommandsTest.summon;
import static com.talvatra.mc17101.example.ModFixture.run;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityLiving;
import net.minecraft.entity.passive.EntityHorse;
import net.minecraft.entity.passive.EntityWolf;
import net.minecraft.entity.player.EntityPlayerMP;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** /killchunk, /mobs and /debugentities: who a sweep spares, how a type is matched, the radius and the fall-backs. */
class EntityCommandsTest {

    private EntityPlayerMP ada;

    @BeforeEach
    void operator() {
        ada = player("EnAda");
        run("/op EnAda");
    }

    @AfterEach
    void deop() {
        run("/deop EnAda");
    }

    @Test
    void sweepsSpareNamedTamedAndRiddenMobsUnlessForced() {
        // 2088.5 lies in chunk 130 on both axes (2088.5 / 16 = 130.5, floored), the chunk named in
        // the reply; every mob below is placed within 2080-2095 so that it falls inside it.
        ada.func_70107_b(2088.5, 64, 2088.5);
        EntityPlayerMP ben = player("EnBen");
        ben.func_70107_b(2090.5, 64, 2090.5);
        // Four protected mobs: a named cow, a tamed wolf, a tamed horse and a pig that Ben rides.
        Entity named = summon("Cow", 2081.5, 64, 2081.5);
        ((EntityLiving) named).func_94058_c("Bessie");
        Entity wolf = summon("Wolf", 2082.5, 64, 2082.5);
        ((EntityWolf) wolf).func_70903_f(true);
        Entity horse = summon("EntityHorse", 2083.5, 64, 2083.5);
        ((EntityHorse) horse).func_110234_j(true);
        Entity ridden = summon("Pig", 2090.5, 64, 2090.5);
        ben.func_70078_a(ridden);
        Entity plain = summon("Cow", 2094.5, 64, 2094.5);

        // Only the plain cow dies, and the four protected mobs are counted in the spared note.
        String spared = run("as EnAda /killchunk all");
        assertTrue(spared.contains("Killed \u00a7f1\u00a7a entities in chunk \u00a7f130, 130"), spared);
        assertTrue(spared.contains("[to EnAda] \u00a774 protected entities were spared; add \"force\""), spared);
        assertTrue(plain.field_70128_L && !named.field_70128_L && !wolf.field_70128_L && !horse.field_70128_L
                && !ridden.field_70128_L);
        // "*" works like "all", and FORCE is accepted in capitals; the four protected mobs die
        // while both players live.
        String forced = run("as EnAda /killchunk * FORCE");
        assertTrue(forced.contains("Killed \u00a7f4\u00a7a entities"), forced);
        assertFalse(forced.contains("spared"), forced);
        assertTrue(named.field_70128_L && wolf.field_70128_L && horse.field_70128_L && ridden.field_70128_L);
        assertFalse(ada.field_70128_L || ben.field_70128_L);
        // Ben is put back on foot, so he is no longer riding the dead pig.
        ben.func_70078_a(null);
    }

    @Test
    void aRegisteredNameOrClassNameMatchesExactlyAnyOtherWordAsPartOfTheName() {
        ada.func_70107_b(2248.5, 64, 2248.5);
        Entity cow = summon("Cow", 2241.5, 64, 2241.5);
        // MushroomCow contains both "oo" and "Cow" but is not named Cow, which separates part
        // matching from exact matching.
        Entity mooshroom = summon("MushroomCow", 2242.5, 64, 2242.5);
        Entity pig = summon("Pig", 2243.5, 64, 2243.5);
        // "oo" is no exact name, so it matches as part of a name, and only MushroomCow contains
        // it.
        run("as EnAda /killchunk oo");
        assertTrue(mooshroom.field_70128_L && !cow.field_70128_L && !pig.field_70128_L);
        // COW matches the registered name Cow exactly, whatever the case, so only the cow dies and
        // the pig survives.
        run("as EnAda /killchunk COW");
        assertTrue(cow.field_70128_L && !pig.field_70128_L);
        // EntityPig matches the pig's class name exactly.
        run("as EnAda /killchunk EntityPig");
        assertTrue(pig.field_70128_L);
    }

    @Test
    void killChunkNeedsAPlayerStandingInTheChunk() {
        // The console has no current chunk, so it is refused.
        String console = run("/killchunk all");
        assertTrue(console.contains("\u00a7cMust be run by a player (uses your current chunk)."), console);
        // -4000.5 lies in chunk -251 (-4000.5 / 16 = -250.03, floored); nothing was summoned
        // there, so the reply reports the chunk empty.
        ada.func_70107_b(-4000.5, 64, -4000.5);
        String empty = run("as EnAda /killchunk");
        assertTrue(empty.contains("No (non-player) entities in chunk \u00a7f-251, -251"), empty);
    }

    @Test
    void mobsKillWithARadiusClearsASphereAroundThePlayer() {
        ada.func_70107_b(2400.5, 64, 2400.5);
        // near is 3 m away; above is 10 m up; diagonal is about 5.66 m away (4 on both x and z),
        // just outside 5.5, so the radius is measured as a sphere around her, not a box. The reply
        // prints the radius as 5m.
        Entity near = summon("Squid", 2403.5, 64, 2400.5);
        Entity above = summon("Squid", 2400.5, 74, 2400.5);
        Entity diagonal = summon("Squid", 2404.5, 64, 2404.5);
        String text = run("as EnAda /mobs kill squid 5.5");
        assertTrue(text.contains("Removed \u00a7f1\u00a7a \"squid\" within 5m."), text);
        assertTrue(near.field_70128_L && !above.field_70128_L && !diagonal.field_70128_L);
        // The surviving squids are removed so they do not linger for later tests.
        above.func_70106_y();
        diagonal.func_70106_y();
    }

    @Test
    void mobsKillRefusesABadRadius() {
        Entity squid = summon("Squid", 2500.5, 64, 2500.5);
        // A non-number, zero and NaN are refused; a radius given from the console has no centre; a
        // missing type prints the usage. None of these kill the squid.
        assertTrue(run("as EnAda /mobs kill squid wide").contains("\u00a7cInvalid radius."));
        assertTrue(run("as EnAda /mobs kill squid 0").contains("\u00a7cRadius must be a finite positive number."));
        assertTrue(run("as EnAda /mobs kill squid NaN").contains("\u00a7cRadius must be a finite positive number."));
        assertTrue(run("/mobs kill squid 5").contains("\u00a7cA radius requires running this as a player."));
        assertTrue(run("/mobs kill").contains("\u00a7cUsage: /mobs kill <type> [radius] [force]"));
        assertFalse(squid.field_70128_L);
        squid.func_70106_y();
    }

    @Test
    void mobsFallsBackToTheCountAndShowsAsManyClustersAsAsked() {
        // An unknown word falls back to the count of loaded entities with their top types.
        String unknown = run("/mobs dance");
        assertTrue(unknown.contains("loaded entities - top types:"), unknown);
        String none = run("/mobs find zebra");
        assertTrue(none.contains("\u00a7cNo loaded entities match \"zebra\"."), none);
        Entity[] chickens = {summon("Chicken", 2600.5, 64, 2600.5), summon("Chicken", 2700.5, 64, 2700.5)};
        // The two chickens lie 100 blocks apart on both axes, so they form separate clusters;
        // asking for 1 shows only #1.
        String one = run("/mobs hotspots 1");
        assertTrue(one.contains("#1:") && !one.contains("#2:"), one);
        // -3 is not used as a count, so the default count applies and a second cluster of one
        // chicken is shown.
        String defaults = run("/mobs find chicken -3");
        assertTrue(defaults.contains("#2: 1\u00a77\u00d7"), defaults);
        for (Entity chicken : chickens) chicken.func_70106_y();
    }

    @Test
    void debugEntitiesKillSparesProtectedEntitiesUnlessForced() {
        // The named ocelot is protected from /debugentities kill just as from /killchunk.
        Entity named = summon("Ozelot", 2800.5, 64, 2800.5);
        ((EntityLiving) named).func_94058_c("Tiger");
        String spared = run("/debugentities kill Ozelot");
        assertTrue(spared.contains("1 protected entities were spared"), spared);
        assertFalse(named.field_70128_L);
        // Without a type, kill only lists the totals and kills nothing.
        String listed = run("/debugentities kill");
        assertTrue(listed.contains("Total Entities:"), listed);
        assertFalse(named.field_70128_L);
        // Lower-case ozelot with force removes the protected ocelot.
        run("/debugentities kill ozelot force");
        assertTrue(named.field_70128_L);
    }
}
