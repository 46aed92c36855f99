/*
 * Drives /btb through ModFixture.run, which takes a command line and returns what was printed. A
 * line prefixed "as <name>" is sent by that player, and messages to a player show up as "[to
 * <name>] ..."; unprefixed lines run from the console. The tests cover the help index and its
 * op-only staff entry, finding op topics by English or Swedish word, the colour table, the op gate
 * on every staff word, and giving and taking the supporter perk. Op rights are granted around the
 * checks that need them and taken back in a finally block, so a failed assertion cannot leave
 * CbAnna opped for later tests.
 */
package com.talvatra.mc17101.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talvatra.mc17101.example.ModFixture;

import org.junit.jupiter.api.Test;

/** /btb typed through the server's command manager: the help index, its op topics, colours, the op gate and perks. */
class CommandBtbTest {

    @Test
    void helpListsPlayerCommandsAndOffersTheOpIndexOnlyToOps() {
        // A plain player gets the player index, and the staff entry must stay absent until the op
        // step below.
        String plain = ModFixture.run("as CbAnna /btb");
        assertTrue(plain.contains("[to CbAnna] §6--- BTB commands ---"), plain);
        assertTrue(plain.contains("[to CbAnna] §e/tps §7- server speed"), plain);
        assertFalse(plain.contains("Staff commands"), plain);
        // Without op rights, "/btb op" is refused outright rather than falling back to the player
        // index.
        assertTrue(ModFixture.run("as CbAnna /btb op").contains("[to CbAnna] §cOnly operators can use this."));

        ModFixture.run("/op CbAnna");
        try {
            // Upper-case HELP still reaches the help index, which now includes the staff entry.
            assertTrue(ModFixture.run("as CbAnna /btb HELP").contains("[to CbAnna] §b[Staff commands]"));
            String index = ModFixture.run("as CbAnna /btb op");
            assertTrue(index.contains("§6--- Staff topics ---"), index);
            assertTrue(index.contains("§eAnimals and loot §7(animals): §f/btb mules /btb findpet /btb restoreanimals"
                    + " /btb loot /btb loot"), index);
            // Splitting on the "[to CbAnna]" marker gives one more piece than there are marked
            // lines, so subtracting one counts them: the staff index must be exactly six messages.
            assertEquals(6, index.split("\\[to CbAnna\\]").length - 1, index);
        } finally {
            // Deopping in finally keeps CbAnna a plain player for every other test, even when an
            // assertion above fails.
            ModFixture.run("/deop CbAnna");
        }
    }

    @Test
    void everyStaffWordIsRefusedToAPlayerWhoIsNoOp() {
        // Each staff subcommand, given typical arguments, must reach the same op refusal; the word
        // is added to the failure text to show which one got through.
        for (String word : new String[] {"perk give CbBo", "summary", "mules", "findpet", "loot near", "discord list",
                "area list", "inspect", "l u:CbBo", "vem", "kista", "near", "rb t:1h", "restore t:1h", "history"}) {
            String said = ModFixture.run("as CbBo /btb " + word);
            assertTrue(said.contains("[to CbBo] §cOnly operators can use this."), word + ": " + said);
        }
        // An unknown word gets its own message, distinct from the op refusal.
        assertTrue(ModFixture.run("as CbBo /btb dance").contains("§cUnknown /btb subcommand."));
    }

    @Test
    void opTopicsResolveSwedishAliasesAndUnknownWordsShowTheIndex() {
        // Sent from the console, so no op step is needed; upper-case DJUR still resolves to the
        // animals topic.
        String animals = ModFixture.run("/btb op DJUR");
        assertTrue(animals.contains("§6--- Animals and loot ---"), animals);
        assertTrue(animals.contains("§e/btb loot reroll <table|all> [apply]"), animals);
        // Each pair is an alias and the heading it must open; the world topic is reached by both
        // the accented and the plain spelling.
        String[][] aliases = {{"chatt", "Chat and names"}, {"namn", "Chat and names"}, {"värld", "World and mobs"},
            {"varld", "World and mobs"}, {"mobbar", "World and mobs"}, {"loggar", "Logs and reports"},
            {"historik", "Block history and rollback"}};
        for (String[] alias : aliases) {
            assertTrue(ModFixture.run("/btb op " + alias[0]).contains("§6--- " + alias[1] + " ---"), alias[0]);
        }
        // A word that matches no topic prints an error naming the five topics and then still shows
        // the staff index.
        String unknown = ModFixture.run("/btb op weather");
        assertTrue(unknown.contains("§cUnknown topic \"weather\". Topics: chat, world, logs, history, animals"), unknown);
        assertTrue(unknown.contains("§6--- Staff topics ---"), unknown);
    }

    @Test
    void colorsShowsTheSixteenCodesOnTwoLinesOfEight() {
        // The sixteen codes are split 0-7 and 8-f, each entry in its own colour with its & form
        // and name, and each line ends with a space before the newline.
        String said = ModFixture.run("as CbCeci /btb colors");
        assertTrue(said.contains("[to CbCeci] §0&0 black §1&1 dark_blue §2&2 dark_green §3&3 dark_aqua §4&4 dark_red"
                + " §5&5 dark_purple §6&6 gold §7&7 gray \n"), said);
        assertTrue(said.contains("[to CbCeci] §8&8 dark_gray §9&9 blue §a&a green §b&b aqua §c&c red"
                + " §d&d light_purple §e&e yellow §f&f white \n"), said);
    }

    @Test
    void perkIsGivenAndTakenPerPlayerAndTellsOnlyTheNewSupporter() {
        // Both players are created first, because an unknown name makes perk give fail with
        // notFound (see the last test).
        ModFixture.console().player("CbDag");
        ModFixture.console().player("CbEbba");
        String given = ModFixture.run("/btb perk give CbDag");
        assertTrue(given.contains("§aGave the supporter perk to CbDag."), given);
        assertTrue(given.contains("[to CbDag] §aYou now have the supporter perk!"), given);
        assertTrue(ModFixture.run("/btb perk give CbEbba").contains("Gave the supporter perk to CbEbba."));
        // A repeat give, even written GIVE, only reports that the perk is already held and sends
        // CbDag nothing.
        String again = ModFixture.run("/btb perk GIVE CbDag");
        assertTrue(again.contains("§eCbDag already has the supporter perk."), again);
        assertFalse(again.contains("[to CbDag]"), again);

        // Removal mirrors giving: a second remove reports there is no perk, and CbEbba's perk is
        // unaffected by CbDag's.
        assertTrue(ModFixture.run("/btb perk remove CbDag").contains("§aRemoved the supporter perk from CbDag."));
        assertTrue(ModFixture.run("/btb perk remove CbDag").contains("§eCbDag has no supporter perk."));
        assertTrue(ModFixture.run("/btb perk remove CbEbba").contains("Removed the supporter perk from CbEbba."));
    }

    @Test
    void perkRefusesAMissingWordAnUnknownWordAndAnUnknownPlayer() {
        ModFixture.console().player("CbFrej");
        // A missing player and an unknown action word both fall back to the usage line.
        assertTrue(ModFixture.run("/btb perk give").contains("§cUsage: /btb perk <give|remove> <player>"));
        assertTrue(ModFixture.run("/btb perk lend CbFrej").contains("§cUsage: /btb perk <give|remove> <player>"));
        // An unknown player name is reported with the game's notFound translation key, which
        // appears here as the raw key.
        assertTrue(ModFixture.run("/btb perk give CbNobody").contains("commands.generic.player.notFound"));
    }
}
