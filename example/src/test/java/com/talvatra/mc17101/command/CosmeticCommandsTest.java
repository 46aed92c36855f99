/*
 * Checks /nick and /namecolor, reading results from NicknameRegistry, NameColorManager and the
 * player's display name. Each test starts with CoAda holding the supporter perk and ends by
 * resetting her nickname and colour and then taking the perk back, so no state carries between
 * tests. A nickname is limited to NicknameRegistry.MAX_LENGTH characters and may not be another
 * known player's real name, whether that player is online or offline. The clash check ignores
 * letter case and a leading colour code. Colouring another player needs op rights, and the colour
 * must be a single colour character, not a formatting code.
 */
package com.talvatra.mc17101.command;

import static com.talvatra.mc17101.command.ServerCommandsTest.player;
import static com.talvatra.mc17101.example.ModFixture.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talvatra.mc17101.core.NicknameRegistry;
import com.talvatra.mc17101.core.config.NameColorManager;

import net.minecraft.entity.player.EntityPlayerMP;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** /nick and /namecolor: the perk, who may change whom, the nickname rules and the colour codes. */
class CosmeticCommandsTest {

    private EntityPlayerMP ada;

    @BeforeEach
    void supporter() {
        ada = player("CoAda");
        // The perk is given before every test and taken back in plain().
        run("/btb perk give CoAda");
    }

    @AfterEach
    void plain() {
        // The nickname is reset while CoAda still has the perk, since /nick refuses players
        // without it.
        run("as CoAda /nick reset");
        run("/namecolor CoAda reset");
        run("/btb perk remove CoAda");
    }

    @Test
    void nickNeedsThePerkAndAPlayer() {
        // CoBen never got the perk, so the command is refused and nothing is registered.
        String noPerk = run("as CoBen /nick Benny");
        assertTrue(noPerk.contains("[to CoBen] \u00a7cYou need the supporter perk for this."), noPerk);
        assertNull(NicknameRegistry.displayFor("CoBen"));
        // The console has no player name of its own, so it is told to name a player.
        String console = run("/nick Console");
        assertTrue(console.contains("You must specify which player you wish to perform this action on."), console);
    }

    @Test
    void nickIsAtMostThirtyTwoCharacters() {
        // MAX_LENGTH is 32 here: 33 characters are refused with the count in the message, and
        // exactly 32 are stored.
        String longest = "n".repeat(NicknameRegistry.MAX_LENGTH);
        String tooLong = run("as CoAda /nick " + longest + "n");
        assertTrue(tooLong.contains("[to CoAda] \u00a7cToo long: at most 32 characters (yours has 33)."), tooLong);
        assertNull(NicknameRegistry.displayFor("CoAda"));
        run("as CoAda /nick " + longest);
        assertEquals(longest, NicknameRegistry.displayFor("CoAda"));
    }

    @Test
    void nickMayNotBeAnotherPlayersRealNameOnlineOrOffline() {
        player("CoCid");
        player("CoDee");
        run("quit CoDee");
        // CoCid is online and CoDee offline; both names clash despite the changed case and the
        // leading colour code.
        String online = run("as CoAda /nick \u00a7cCOCID");
        String offline = run("as CoAda /nick codee");
        assertTrue(online.contains("[to CoAda] \u00a7cThe name \"\u00a7cCOCID\" is already taken."), online);
        assertTrue(offline.contains("[to CoAda] \u00a7cThe name \"codee\" is already taken."), offline);
        assertNull(NicknameRegistry.displayFor("CoAda"));
        // Her own real name in a different case is allowed and becomes her display name.
        run("as CoAda /nick COADA");
        assertEquals("COADA", ada.getDisplayName());
    }

    @Test
    void bareNickClearsIt() {
        run("as CoAda /nick Stargazer");
        // A bare /nick clears the nickname, and the display name falls back to the real name.
        String cleared = run("as CoAda /nick");
        assertTrue(cleared.contains("[to CoAda] \u00a7aNickname cleared."), cleared);
        assertEquals("CoAda", ada.getDisplayName());
    }

    @Test
    void nameColorLetsOnlyOpsColourOthers() {
        player("CoEve");
        // Without op rights CoAda may colour only herself, even though she holds the perk.
        String other = run("as CoAda /namecolor CoEve c");
        assertTrue(other.contains("[to CoAda] \u00a7cYou can only change your own name colour."), other);
        String noPerk = run("as CoEve /namecolor CoEve c");
        assertTrue(noPerk.contains("[to CoEve] \u00a7cYou need the supporter perk for this."), noPerk);
        // Neither refusal above stored a colour for CoEve.
        assertNull(NameColorManager.getColor(player("CoEve").func_110124_au()));
        run("/op CoAda");
        // As an op, CoAda may colour CoEve, who has no perk; the stored value is the code
        // character itself.
        run("as CoAda /namecolor CoEve b");
        run("/deop CoAda");
        assertEquals(Character.valueOf('b'), NameColorManager.getColor(player("CoEve").func_110124_au()));
        // "clear" removes the colour, like "reset" in plain().
        run("/namecolor CoEve clear");
    }

    @Test
    void nameColorTakesOneColourCode() {
        // "cc" fails the length check; "z" and the formatting code "l" both fail the colour check
        // with the same message.
        String two = run("as CoAda /namecolor CoAda cc");
        String unknown = run("as CoAda /namecolor CoAda z");
        String bold = run("as CoAda /namecolor CoAda l");
        assertTrue(two.contains("\u00a7cThe colour code must be a single character, e.g. c for red."), two);
        assertTrue(unknown.contains("\u00a7c\"z\" is not a colour code."), unknown);
        assertTrue(bold.contains("\u00a7c\"l\" is not a colour code."), bold);
        assertNull(NameColorManager.getColor(ada.func_110124_au()));
    }

    @Test
    void nameColorNeedsAnOnlinePlayerAndACode() {
        // A player name with no code prints the usage, and an unknown player reports the notFound
        // key.
        String usage = run("as CoAda /namecolor CoAda");
        assertTrue(usage.contains("[to CoAda] \u00a7cUsage: \u00a7c/namecolor <player> <colorcode>"), usage);
        String unknown = run("as CoAda /namecolor CoNobody c");
        assertTrue(unknown.contains("[to CoAda] commands.generic.player.notFound"), unknown);
    }
}
