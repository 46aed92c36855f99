/*
 * Checks server-side handlers by driving ModFixture's console. A chat line raises the player's
 * chatMessagesSent statistic unless its event was cancelled. The difficulty command gets a refusal
 * in place of the vanilla success. The world-border settings read from the config file push a
 * player who stands outside. Every test uses one player looked up by name; reset puts the border
 * switch, position, motion, age and mount back after each test. Tests that change ModConfig's
 * static fields or its file restore them in finally blocks, since later tests read the same static
 * state.
 */
package com.talvatra.mc17101.handler.server;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talvatra.mc17101.core.PlayerActionStats;
import com.talvatra.mc17101.core.config.ModConfig;
import com.talvatra.mc17101.example.ModFixture;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.entity.item.EntityBoat;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.ServerChatEvent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The server handlers the mod registers: chat stats, the difficulty lock and the world border. */
class ServerHandlersTest {

    /**
     * JUnit makes a new instance for each test, so the player is looked up again each time;
     * whatever a test changes on it is undone by reset.
     */
    private final EntityPlayerMP player = ModFixture.console().player("SrvAlice");

    @AfterEach
    void reset() {
        // The border is off unless a test turns it on, so the tests that rely on it being off do
        // not depend on the order tests run in.
        ModConfig.worldBorderEnabled = false;
        // A spot near the origin is well inside any radius, and the config never lets the radius
        // go under 100.
        player.func_70107_b(0.5, 64.0, 0.5);
        // Clears the push the border gave, so a later assertion of 0.0 sees only what its own tick
        // did.
        player.field_70159_w = player.field_70179_y = 0.0;
        // tickOutside sets the age itself; the config test runs its tick at age 0.
        player.field_70173_aa = 0;
        // Drops the boat mount set by the mount test, so other tests push the player itself.
        player.field_70154_o = null;
    }

    private int chatCount() {
        // Tests compare this with a value read at their start, so chat sent earlier by the same
        // player does not matter.
        return player.func_147099_x().func_77444_a(PlayerActionStats.chatMessagesSent);
    }

    @Test
    void chatLinesAreCountedUnlessCancelled() {
        int before = chatCount();
        // The "as" prefix makes the fixture send the rest as that player's chat line; the echoed
        // line shows it went through the normal chat path.
        String text = ModFixture.run("as SrvAlice hello");
        assertTrue(text.contains("[to SrvAlice] <SrvAlice> hello"), text);
        assertEquals(before + 1, chatCount());

        // A ServerChatEvent posted straight on the Forge bus, already cancelled, must leave the
        // count where the real chat line put it.
        ServerChatEvent dropped = new ServerChatEvent(player, "spam");
        dropped.setCanceled(true);
        MinecraftForge.EVENT_BUS.post(dropped);
        assertEquals(before + 1, chatCount());
    }

    @Test
    void theDifficultyCommandIsRefusedOnTheDedicatedServer() {
        // Only the mod's own reply may appear; the vanilla success key missing shows the command's
        // action did not run.
        String text = ModFixture.run("/difficulty 1");
        assertTrue(text.contains("On this server the difficulty is set in the config file."), text);
        assertFalse(text.contains("commands.difficulty.success"), text);
    }

    /** The mod's config read from the file as at boot. */
    private static void reloadConfig(File dir) {
        // cfg is cleared first so that load starts over from the file as the test wrote it.
        ModConfig.cfg = null;
        ModConfig.load(dir);
    }

    @Test
    void aBorderRadiusUnder100InTheConfigFileIsReadAs100AndPushesPlayersBack() throws IOException {
        File dir = new File(ModFixture.folder(), "config");
        Path file = dir.toPath().resolve("mc17101.cfg");
        // The file's bytes are kept and written back in finally, so later tests load the same
        // config as before.
        byte[] original = Files.readAllBytes(file);
        try {
            // The file holds a client category with onePointSevenStyleEnabled=false and a volume
            // of 3.5, and a gameplay category with the border on and a radius of 5.
            Files.write(file, ("client {\n    B:onePointSevenStyleEnabled=false\n    D:oceanAmbienceVolume=3.5\n}\n\n"
                    + "gameplay {\n    B:worldBorderEnabled=true\n    I:worldBorderRadius=5\n}\n")
                    .getBytes(StandardCharsets.UTF_8));
            reloadConfig(dir);
            // onePointSevenStyleEnabled=false is expected to leave all eight style flags false.
            assertArrayEquals(new boolean[8], ModConfig.styleForTest());
            // 3.5 is read back as 1.0, so the loaded volume never ends up above 1.0.
            assertEquals(1.0f, ModConfig.oceanAmbienceVolume);
            // A radius of 5 is raised to 100 on load.
            assertEquals(100, ModConfig.worldBorderRadius);
            // After loading, the file on disk no longer has the onePointSevenStyleEnabled key, so
            // load writes the file back.
            assertFalse(new String(Files.readAllBytes(file), StandardCharsets.UTF_8)
                    .contains("onePointSevenStyleEnabled"));

            // At 150.5 and 99.5 against a radius of 100, only the first coordinate is past the
            // border, so only field_70159_w gets a push, -1.5, toward the middle. The age is 0
            // after reset, and the warning is sent on this tick.
            player.func_70107_b(150.5, 64.0, 99.5);
            // An empty console line lets the fixture run a tick with nothing typed.
            String text = ModFixture.run("");
            assertEquals(-1.5, player.field_70159_w);
            assertEquals(0.0, player.field_70179_y);
            assertTrue(text.contains("[to SrvAlice] You are outside the world border! Turn back."), text);
        } finally {
            Files.write(file, original);
            reloadConfig(dir);
        }
    }

    /** Where the player stands after one tick at the given age, outside a border of 100 on both axes. */
    private String tickOutside(int age) {
        // Set here because the config test can load a different radius.
        ModConfig.worldBorderRadius = 100;
        // Outside on both axes: the expected push is +1.5 on field_70159_w and -1.5 on
        // field_70179_y, both toward the origin.
        player.func_70107_b(-150.5, 64.0, 150.5);
        player.field_70159_w = player.field_70179_y = 0.0;
        player.field_70173_aa = age;
        return ModFixture.run("");
    }

    @Test
    void theBorderChecksEveryTenTicksAndWarnsEveryFortyAndLeavesPlayersAloneWhenOff() {
        // tickOutside overwrites the static radius, so the old value is kept and put back in
        // finally.
        int radius = ModConfig.worldBorderRadius;
        try {
            // The border is still off from reset, so even a tick at age 0 neither warns nor
            // pushes.
            assertFalse(tickOutside(0).contains("[to SrvAlice]"));
            assertEquals(0.0, player.field_70159_w);

            ModConfig.worldBorderEnabled = true;
            // Age 10 gets the push on both axes but no warning, which fits a check every ten ticks
            // and a warning every forty.
            String text = tickOutside(10);
            assertEquals(1.5, player.field_70159_w);
            assertEquals(-1.5, player.field_70179_y);
            assertFalse(text.contains("[to SrvAlice]"), text);

            // Age 15 is not a multiple of ten, so the motion zeroed by tickOutside stays 0.
            tickOutside(15);
            assertEquals(0.0, player.field_70159_w);

            // Standing exactly on the edge at 100 and -100 counts as inside: at age 40 there is
            // neither a warning nor a push.
            player.func_70107_b(100.0, 64.0, -100.0);
            player.field_70173_aa = 40;
            assertFalse(ModFixture.run("").contains("[to SrvAlice]"));
            assertEquals(0.0, player.field_70159_w);
        } finally {
            ModConfig.worldBorderRadius = radius;
        }
    }

    @Test
    void aRiddenMountIsPushedBackWithItsRider() {
        int radius = ModConfig.worldBorderRadius;
        try {
            ModConfig.worldBorderEnabled = true;
            // The boat lies only past the third coordinate's border, 250.5 against 100.
            EntityBoat boat = new EntityBoat(player.field_70170_p);
            boat.func_70107_b(0.5, 64.0, 250.5);
            // Setting field_70154_o to the boat is how the test makes the player ride it.
            player.field_70154_o = boat;
            tickOutside(10);
            // The push follows the boat's position and lands on the boat: -1.5 on its
            // field_70179_y. The player's field_70159_w would be 1.5 if the player at -150.5 were
            // pushed itself, but it stays 0.
            assertEquals(-1.5, boat.field_70179_y);
            assertEquals(0.0, player.field_70159_w);
        } finally {
            ModConfig.worldBorderRadius = radius;
        }
    }
}
