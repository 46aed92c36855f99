/*
 * Drives the /btb discord command through ModFixture.run as the console and checks its chat
 * replies, colour codes included. The tests share one fixture, so each test removes again every
 * player it listed before it ends, and the listing checks stay free of leftovers. Dates in the
 * replies are compared against TODAY.
 */
package com.talvatra.mc17101.handler.admin;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talvatra.mc17101.example.ModFixture;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.junit.jupiter.api.Test;

/** /btb discord: the left-the-Discord list with its dated notes. */
class LeftDiscordCommandTest {

    /**
     * Built once when the class loads, as yyyy-MM-dd in the local time zone with Locale.ROOT. Both
     * the "since" date of an entry and the date of each note must print as this same string.
     */
    private static final String TODAY = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(new Date());

    @Test
    void addListsPlayersWithTheirNotesAndRemoveTakesThemOff() {
        // LdPia is brought online before she is added, so the add reply reports that she is online
        // right now.
        ModFixture.console().player("LdPia");
        // Everything after the name becomes the first note of the entry, as the listing below
        // shows for LdOtto.
        assertTrue(ModFixture.run("/btb discord add LdOtto left in May").contains("§aLdOtto is now on the left-Discord list"));
        String pia = ModFixture.run("/btb discord add LdPia");
        assertTrue(pia.contains("§eLdPia is online right now."), pia);

        // Players appear in the order they were added, each followed by its numbered notes. LdPia
        // was added without text, so no note lines follow her entry.
        String list = ModFixture.run("/btb discord");
        assertTrue(list.contains("§eLdOtto §7since " + TODAY + ", added by Server\n§e1. §fleft in May §7(" + TODAY
                + ", Server)\n§eLdPia §7since " + TODAY + ", added by Server\n"), list);

        // Removal matches the name in any case, but the reply uses the stored spelling LdOtto.
        // Removing the same player a second time finds nothing.
        assertTrue(ModFixture.run("/btb discord remove ldotto").contains("§aLdOtto is off the left-Discord list."));
        assertTrue(ModFixture.run("/btb discord remove LdOtto").contains("§cLdOtto is not on the list."));
        assertTrue(ModFixture.run("/btb discord remove LdPia").contains("§aLdPia is off"));
        // Uses the explicit list word, which must also leave out a player who was removed.
        assertFalse(ModFixture.run("/btb discord list").contains("LdPia"));
    }

    @Test
    void notesAreNumberedAddedDeletedAndKeptWhenAPlayerIsListedAgain() {
        ModFixture.run("/btb discord add LdRut spammed");
        // Text after note appends to an existing entry. The count of 2 includes the note written
        // by add.
        String noted = ModFixture.run("/btb discord note LdRut was rude twice");
        assertTrue(noted.contains("§aNote added to LdRut (2 notes)."), noted);
        // Adding a player who is already listed keeps the old notes and appends the new text as
        // note 3.
        ModFixture.run("/btb discord add LdRut back again");
        // Note with no text lists the notes, and the name in capitals still finds LdRut.
        String notes = ModFixture.run("/btb discord note LDRUT");
        assertTrue(notes.contains("§6Notes on LdRut:\n§e1. §fspammed §7(" + TODAY + ", Server)\n§e2. §fwas rude twice"
                + " §7(" + TODAY + ", Server)\n§e3. §fback again"), notes);

        // Note numbers start at 1. Deleting note 2 moves "back again" down from 3 to 2, so the
        // numbering has no gaps.
        assertTrue(ModFixture.run("/btb discord delnote LdRut 2").contains("§aDeleted note 2 on LdRut: §7was rude twice"));
        assertTrue(ModFixture.run("/btb discord note LdRut").contains("§e2. §fback again"));
        // Only two notes remain, so number 3 is refused.
        assertTrue(ModFixture.run("/btb discord delnote LdRut 3").contains("§cLdRut has no note number 3."));
        // Deleting note 1 twice empties the list, because each delete renumbers the notes that are
        // left.
        ModFixture.run("/btb discord delnote LdRut 1");
        ModFixture.run("/btb discord delnote LdRut 1");
        String none = ModFixture.run("/btb discord note LdRut");
        assertTrue(none.contains("§6Notes on LdRut:\n§7No notes."), none);
        // Clears the entry so other tests see an empty list.
        ModFixture.run("/btb discord remove LdRut");
    }

    @Test
    void usageForAMissingNameAWrongWordOrNumberAndNotListedForAStranger() {
        // Each malformed form below answers with this same usage line.
        String usage = "§cUsage: /btb discord list";
        assertTrue(ModFixture.run("/btb discord add").contains(usage));
        // An unknown subcommand, and delnote without a number, both fall back to the usage line.
        assertTrue(ModFixture.run("/btb discord kick LdSven").contains(usage));
        assertTrue(ModFixture.run("/btb discord delnote LdSven").contains(usage));
        // Note with text on an unlisted name is refused and does not create an entry. Delnote on
        // that name reports a missing note number.
        assertTrue(ModFixture.run("/btb discord note LdSven hello").contains("§cLdSven is not on the list."));
        assertTrue(ModFixture.run("/btb discord delnote LdSven 1").contains("§cLdSven has no note number 1."));
    }
}
