/*
 * Tests /g, /speed, /tps and /hide with PlAda opped; after each test her speed is reset, she is
 * put back in survival and she is deopped. CommandSpeed.chosen and CommandSpeed.persisted read
 * back the chosen factor and its stored copy. Server ticks let the normal walk speed return once
 * she leaves creative.
 */
package com.talvatra.mc17101.command;

import static com.talvatra.mc17101.command.ServerCommandsTest.player;
import static com.talvatra.mc17101.example.ModFixture.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talvatra.mc17101.example.ModFixture;

import java.util.Arrays;

import net.minecraft.entity.player.EntityPlayerMP;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** /g, /speed, /tps and /hide: modes and names, the creative rule, the speed range and its keeper, the tick-rate colours. */
class PlayerCommandsTest {

    private EntityPlayerMP ada;

    @BeforeEach
    void operator() {
        ada = player("PlAda");
        run("/op PlAda");
    }

    @AfterEach
    void deop() {
        run("as PlAda /speed reset");
        run("/g s PlAda");
        run("/deop PlAda");
    }

    @Test
    void gNeedsAKnownModeAndAnOnlinePlayer() {
        // No mode prints the usage, an unknown mode names the three accepted letters, an unknown
        // player is named back, and the console must name a player.
        assertTrue(run("as PlAda /g").contains("[to PlAda] \u00a7cUsage: /g <c/s/a> [player]"));
        assertTrue(run("as PlAda /g spectator").contains("[to PlAda] \u00a7cUnknown game mode \"spectator\". Use c, s or a."));
        assertTrue(run("as PlAda /g c PlNobody").contains("[to PlAda] \u00a7cPlayer \"PlNobody\" not found."));
        assertTrue(run("/g c").contains("\u00a7cName a player when running this from the console."));
        // None of the refused commands put her into creative.
        assertFalse(ada.field_71075_bZ.field_75098_d);
        // The full mode word in capitals is accepted as well as the letter.
        String adventure = run("as PlAda /g ADVENTURE");
        assertTrue(adventure.contains("commands.gamemode.success.self gameMode.adventure"), adventure);
    }

    @Test
    void speedChangesOnlyInCreativeAndWithinZeroToAHundred() {
        // In survival the change is refused before the number is checked.
        String survival = run("as PlAda /speed 3");
        assertTrue(survival.contains("[to PlAda] Speed can only be changed in creative mode."), survival);
        run("as PlAda /g c");
        assertTrue(run("as PlAda /speed 101").contains("commands.generic.double.tooBig"));
        assertTrue(run("as PlAda /speed 2 3").contains("commands.generic.usage"));
        assertTrue(run("/speed 2").contains("You must specify which player you wish to perform this action on."));
        // After the failures above, the factor is still the default of 1.
        assertEquals(1F, CommandSpeed.chosen(ada));
        // Factor 0 sets walk speed to 0 but leaves fly speed at 0.001, and /speed then reports the
        // factor as 0.01.
        run("as PlAda /speed 0");
        assertEquals(0F, ada.field_71075_bZ.func_75093_a());
        assertEquals(0.001F, ada.field_71075_bZ.func_75094_b(), 1e-7F);
        assertTrue(run("as PlAda /speed").contains("Your speed factor is 0.01."));
        // Reset removes the stored key and restores the 0.05 walk speed.
        run("as PlAda /speed reset");
        assertFalse(CommandSpeed.persisted(ada).func_74764_b(CommandSpeed.KEY));
        assertEquals(0.05F, ada.field_71075_bZ.func_75093_a());
    }

    @Test
    void leavingCreativeGivesBackTheUsualSpeed() {
        run("as PlAda /g c");
        // Factor 4 gives a walk speed of 4 × 0.05 = 0.2.
        run("as PlAda /speed 4");
        assertEquals(0.2F, ada.field_71075_bZ.func_75093_a(), 1e-6F);
        run("as PlAda /g s");
        // Twenty server ticks give the speed keeper time to see survival mode and restore 0.05;
        // the chosen factor is back to 1 as well.
        for (int tick = 0; tick < 20; tick++) ModFixture.console().tick();
        assertEquals(0.05F, ada.field_71075_bZ.func_75093_a());
        assertEquals(1F, CommandSpeed.chosen(ada));
    }

    @Test
    void tpsIsCappedAtTwentyAndRedBelowFifteen() {
        // The server's recent tick durations, in nanoseconds; filling them all fixes the average
        // that /tps reads.
        long[] ticks = ModFixture.console().server().field_71311_j;
        Arrays.fill(ticks, 40_000_000L);
        // 40 ms per tick would be 1000 / 40 = 25 TPS, shown capped at 20.0 and in green.
        assertTrue(run("as PlAda /tps").contains("\u00a7a20.0 TPS \u00a77(40.0ms per tick)"));
        Arrays.fill(ticks, 100_000_000L);
        // 100 ms per tick gives 10.0 TPS, below 15, so it is shown in red.
        assertTrue(run("as PlAda /tps").contains("\u00a7c10.0 TPS \u00a77(100.0ms per tick)"));
    }

    @Test
    void hideIsForPlayersOnly() {
        // The console has no position to hide from the map.
        assertTrue(run("/hide").contains("\u00a7cOnly a player can hide from the map."));
    }
}
