/*
 * Drives the /btb loot command through ModFixture.run and checks the chat replies, colour codes
 * included. version() reads a table's version from the reroll listing, and the tests compare
 * against values read just before, not fixed numbers. The near tests spawn marked chest carts
 * beside an opped player, and the finally blocks kill the carts and deop the player. That cleanup
 * matters because the empty-area test expects no containers within 48 blocks.
 */
package com.talvatra.mc17101.world.loot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talvatra.mc17101.example.ModFixture;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.entity.item.EntityMinecartChest;
import net.minecraft.world.WorldServer;

import org.junit.jupiter.api.Test;

/** /btb loot: containers near a player, and the loot-table versions a reroll bumps. */
class LootChestCommandTest {

    /** The version /btb loot reroll lists for a table. */
    private static int version(String table) {
        // Without a table name, reroll lists each table with its version.
        String list = ModFixture.run("/btb loot reroll");
        // The table name goes into the pattern as is, so it must contain no regex metacharacters.
        Matcher m = Pattern.compile("§e" + table + " §7version (\\d+),").matcher(list);
        assertTrue(m.find(), list);
        return Integer.parseInt(m.group(1));
    }

    @Test
    void rerollApplyBumpsOnlyTheChosenTableAndAPreviewNothing() {
        int dungeon = version("dungeonChest");
        int library = version("strongholdLibrary");
        // The name matches regardless of case. Without apply the command only previews: 0
        // untouched, since no dungeon chest is marked, and the version stays as it was.
        String preview = ModFixture.run("/btb loot reroll DUNGEONCHEST");
        assertTrue(preview.contains("§ePreview: rerolling dungeonChest would give 0 untouched"), preview);
        assertEquals(dungeon, version("dungeonChest"));

        assertTrue(ModFixture.run("/btb loot reroll dungeonChest apply").contains("§aLoot table dungeonChest bumped."));
        // A lowercase name and an uppercase APPLY still bump the table, so two applies give +2
        // while another table keeps its version.
        ModFixture.run("/btb loot reroll dungeonchest APPLY");
        assertEquals(dungeon + 2, version("dungeonChest"));
        assertEquals(library, version("strongholdLibrary"));
    }

    @Test
    void rerollAllBumpsEveryTable() {
        int dungeon = version("dungeonChest");
        int fortress = version("netherFortress");
        // The all form bumps each table exactly once.
        String done = ModFixture.run("/btb loot reroll all apply");
        assertTrue(done.matches("(?s).*§aAll \\d+ loot tables bumped\\..*"), done);
        assertEquals(dungeon + 1, version("dungeonChest"));
        assertEquals(fortress + 1, version("netherFortress"));
    }

    @Test
    void rerollRefusesAnUnknownTableAndAWordOtherThanApply() {
        assertTrue(ModFixture.run("/btb loot reroll treasure").contains("§cUnknown loot table \"treasure\"."));
        int dungeon = version("dungeonChest");
        // A trailing word other than apply gives the usage text and bumps nothing.
        assertTrue(ModFixture.run("/btb loot reroll dungeonChest now").contains("§cUsage: /btb loot near"));
        assertEquals(dungeon, version("dungeonChest"));
        assertTrue(ModFixture.run("/btb loot").contains("§cUsage: /btb loot near"));
    }

    /** A chest cart as a mineshaft places it, marked as its loot fill marks it (the fill hook can't run here). */
    private static EntityMinecartChest cart(int x) {
        WorldServer world = ModFixture.console().server().func_71218_a(0);
        EntityMinecartChest cart = new EntityMinecartChest(world, x + 0.5, 0, 0.5);
        world.func_72838_d(cart);
        LootChests.mark(cart, "mineshaftCorridor");
        return cart;
    }

    @Test
    void nearListsTheMarkedContainersAroundThePlayerNearestFirst() {
        EntityMinecartChest far = cart(30);
        EntityMinecartChest close = cart(4);
        // The player is opped for the commands below, which run as that player.
        ModFixture.run("/op LcPer");
        try {
            String both = ModFixture.run("as LcPer /btb loot near");
            // The default radius is 48, which takes in both carts (4 and 30 blocks away).
            assertTrue(both.contains("§6Loot containers within 48 blocks: §f2"), both);
            int first = both.indexOf("§amineshaftCorridor §7at 4 0 0 §auntouched");
            // The cart at 4 must be listed before the one at 30; first > 0 also requires text
            // ahead of it.
            assertTrue(first > 0 && first < both.indexOf("§amineshaftCorridor §7at 30 0 0 §auntouched"), both);
            assertTrue(both.contains("§7Untouched: §a2§7, opened: §c0§7, changed: §e0"), both);
            // A radius of 10 keeps only the cart at 4.
            assertTrue(ModFixture.run("as LcPer /btb loot near 10").contains("within 10 blocks: §f1"));
            String preview = ModFixture.run("/btb loot reroll mineshaftCorridor");
            // The reroll preview counts both marked carts as untouched.
            assertTrue(preview.contains("rerolling mineshaftCorridor would give 2 untouched"), preview);
        } finally {
            ModFixture.run("/deop LcPer");
            // Both carts are killed so they don't show up in the other near test.
            far.func_70106_y();
            close.func_70106_y();
        }
    }

    @Test
    void nearSearchesAroundAPlayerWithinAClampedRadius() {
        // From the console the command refuses, since there is no player to search around.
        assertTrue(ModFixture.run("/btb loot near").contains("§cOnly a player can search near themselves."));
        ModFixture.run("/op LcOlof");
        try {
            assertTrue(ModFixture.run("as LcOlof /btb loot near").contains("[to LcOlof] §7No loot containers within 48 blocks."));
            // The radius is clamped to 1..160: 500 becomes 160 and 0 becomes 1. A non-numeric
            // radius gives the usage text.
            assertTrue(ModFixture.run("as LcOlof /btb loot near 500").contains("within 160 blocks."));
            assertTrue(ModFixture.run("as LcOlof /btb loot near 0").contains("within 1 blocks."));
            assertTrue(ModFixture.run("as LcOlof /btb loot near far").contains("[to LcOlof] §cUsage: /btb loot near"));
        } finally {
            ModFixture.run("/deop LcOlof");
        }
    }
}
