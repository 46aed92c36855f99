/*
 * Exercises /setjoinmsg and /setleavemsg, reading the stored results back through
 * ServerMessageData.joinMessageFor and leaveMessageFor. A player may set their own message only
 * with the supporter perk, while "-p <name>" and "-all" need op rights; the console can use both.
 * A stored message gets "%player%" put in front when the text lacks it, and 64 typed characters is
 * the most accepted. Perks and messages are removed in finally blocks or at the end of a test, so
 * later tests start without them.
 */
package com.talvatra.mc17101.command;

import static com.talvatra.mc17101.command.ServerCommandsTest.player;
import static com.talvatra.mc17101.example.ModFixture.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talvatra.mc17101.core.config.ServerMessageData;

import net.minecraft.entity.player.EntityPlayerMP;

import org.junit.jupiter.api.Test;

/** /setjoinmsg and /setleavemsg: the perk and op rules, the length cap, the placeholder, other and offline players, the shared fallback. */
class ConnectionMessageCommandsTest {

    @Test
    void ownMessageNeedsThePerkAndOthersMessagesNeedOp() {
        // CmBen exists only so the test can check that his messages stay unset after the refusals.
        EntityPlayerMP ben = player("CmBen");
        String noPerk = run("as CmAda /setjoinmsg hello all");
        assertTrue(noPerk.contains("[to CmAda] \u00a7cYou need the supporter perk for this."), noPerk);
        run("/btb perk give CmAda");
        try {
            String other = run("as CmAda /setjoinmsg -p CmBen hi");
            String shared = run("as CmAda /setleavemsg -all bye");
            // Both op-only forms are refused with the permission key, even though CmAda holds the
            // perk.
            assertTrue(other.contains("[to CmAda] commands.generic.permission"), other);
            assertTrue(shared.contains("[to CmAda] commands.generic.permission"), shared);
            assertNull(ServerMessageData.joinMessageFor(ben));
            assertNull(ServerMessageData.leaveMessageFor(ben));
            // Only "-p" itself is a flag: any other first word is the start of the sender's own message.
            run("as CmAda /setjoinmsg -P CmBen hi");
            // "-P" is not the flag, so the whole line becomes CmAda's own message, with the name
            // placeholder added in front.
            assertEquals("%player% -P CmBen hi", ServerMessageData.joinMessageFor(player("CmAda")));
        } finally {
            // A bare command removes the sender's own message, and this must happen before the
            // perk is taken away.
            run("as CmAda /setjoinmsg");
            run("/btb perk remove CmAda");
        }
    }

    @Test
    void messagesAreCappedAtSixtyFourCharactersBeforeTheNameIsPutInFront() {
        EntityPlayerMP cid = player("CmCid");
        // Exactly 64 characters is accepted; the stored value is longer because of the "%player% "
        // prefix, so the cap counts only the typed text.
        String longest = "x".repeat(64);
        run("/setleavemsg -p CmCid " + longest);
        assertEquals("%player% " + longest, ServerMessageData.leaveMessageFor(cid));
        // 65 characters are rejected with both counts in the reply, and the stored 64-character
        // message is left unchanged.
        String tooLong = run("/setleavemsg -p CmCid " + longest + "y");
        assertTrue(tooLong.contains("Too long: at most 64 characters (yours has 65)."), tooLong);
        assertEquals("%player% " + longest, ServerMessageData.leaveMessageFor(cid));
        run("/setleavemsg -p CmCid");
    }

    @Test
    void minusPNeedsAKnownPlayerWhoMayBeOffline() {
        EntityPlayerMP dee = player("CmDee");
        String usage = run("/setjoinmsg -p");
        assertTrue(usage.contains("commands.generic.usage /setjoinmsg <message>"), usage);
        String unknown = run("/setjoinmsg -p CmNobody hi");
        assertTrue(unknown.contains("commands.generic.player.notFound"), unknown);

        // Lower-case cmdee finds CmDee, and the confirmation names him with his real
        // capitalisation.
        String set = run("/setjoinmsg -p cmdee Hi, I am %player%");
        assertTrue(set.contains("Join message set: \u00a7fHi, I am %player%\u00a77 (CmDee)"), set);
        // After CmDee quits, "-p" still finds him as a known offline player, so his message can be
        // removed.
        run("quit CmDee");
        String offline = run("/setjoinmsg -p cmdee");
        assertTrue(offline.contains("Join message removed.\u00a77 (CmDee)"), offline);
        assertNull(ServerMessageData.joinMessageFor(dee));
    }

    @Test
    void theSharedMessageGreetsPlayersWithoutAMessageOfTheirOwn() {
        player("CmEve");
        player("CmFay");
        run("/btb perk give CmFay");
        // CmFay sets her own message while she has the perk; quitting makes her a returning player
        // for the join below.
        run("as CmFay /setjoinmsg %player% is back");
        run("quit CmFay");
        try {
            // The console's own message is the shared one.
            String set = run("/setjoinmsg Say hello to %player%");
            assertTrue(set.contains("Join message set: \u00a7fSay hello to %player%\u00a77 (-all)"), set);
            // A bare "as <name>" logs that player in, and CmEve, already online, receives the join
            // line. CmGus has no message of his own and gets the shared one, while CmFay keeps
            // hers.
            String newcomer = run("as CmGus");
            String regular = run("as CmFay");
            assertTrue(newcomer.contains("[to CmEve] \u00a7eSay hello to CmGus\u00a7e"), newcomer);
            assertTrue(regular.contains("[to CmEve] \u00a7eCmFay\u00a7e is back"), regular);
        } finally {
            run("/setjoinmsg -all");
            run("as CmFay /setjoinmsg");
            run("/btb perk remove CmFay");
        }
        // With the shared message removed, CmGus rejoining no longer produces its text.
        String after = run("quit CmGus") + run("as CmGus");
        assertTrue(!after.contains("Say hello"), after);
    }
}
