/*
 * Checks the admin commands /grieflog, /audit, /logins, /modlist and /packcheck through command
 * text run from the console or, with "as <name>", as a player. The grief log tests place blocks as
 * fake players and read the entries back. The client query tests count the messages sent over
 * NetworkHandler and feed in fake client answers to see where each is relayed. Players are made op
 * only for the commands that need it and de-opped in finally blocks, because op status outlives a
 * single test.
 */
package com.talvatra.mc17101.command;

import static com.talvatra.mc17101.command.ServerCommandsTest.place;
import static com.talvatra.mc17101.command.ServerCommandsTest.player;
import static com.talvatra.mc17101.command.ServerCommandsTest.sentSince;
import static com.talvatra.mc17101.example.ModFixture.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talvatra.mc17101.core.network.NetworkHandler;
import com.talvatra.mc17101.example.ModFixture;
import com.talvatra.mc17101.handler.admin.AdminLog;
import com.talvatra.mc17101.network.MessageModListResponse;
import com.talvatra.mc17101.network.MessageRequestModList;
import com.talvatra.mc17101.network.MessageRequestResourcePack;
import com.talvatra.mc17101.network.MessageResourcePackResponse;

import cpw.mods.fml.common.network.simpleimpl.IMessage;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;

import org.junit.jupiter.api.Test;

/** /grieflog, /audit, /logins, /packcheck and /modlist: their arguments, limits and where a client's answer goes. */
class AdminCommandsTest {

    @Test
    void griefLogNearNeedsAPlayerAndANumber() {
        // From the console, "near" fails at once because there is no player position to measure
        // from.
        String console = run("/grieflog near");
        assertTrue(console.contains("\u00a7cMust be a player to use 'near'."), console);
        run("/op AdAda");
        try {
            String word = run("as AdAda /grieflog near far");
            // Replies to a player come out prefixed with "[to name]", and the bad radius is echoed
            // as typed.
            assertTrue(word.contains("[to AdAda] \u00a7cInvalid radius: far"), word);
            // "player" with no name and an unknown sub-command each get their own usage line.
            assertTrue(run("as AdAda /grieflog player").contains("\u00a7cUsage: /grieflog player <name>"));
            assertTrue(run("as AdAda /grieflog dance").contains("\u00a7cUsage: /grieflog [near [radius] | player <name>]"));
        } finally {
            run("/deop AdAda");
        }
    }

    @Test
    void griefLogNearShowsTheEntriesWithinTheRadius() {
        EntityPlayerMP ben = player("AdBen");
        // The player and blocks sit near 5000, 64, 5000, away from the other tests' blocks, so
        // only these two entries can be in range.
        ben.func_70107_b(5000.5, 64, 5000.5);
        place(ben, Blocks.field_150335_W, 5000, 64, 5000);
        place(ben, Blocks.field_150480_ab, 5003, 64, 5004);
        run("/op AdBen");
        String zero = run("as AdBen /grieflog near 0");
        String five = run("as AdBen /grieflog near 5");
        run("/deop AdBen");
        // A radius of 0 is reported as 1 block and still finds the TNT under the player. The fire
        // is 3 and 4 blocks off on x and z, a distance of 5, so it only appears at radius 5.
        assertTrue(zero.contains("1 entries within 1 blocks:") && zero.contains("placed TNT"), zero);
        assertTrue(five.contains("2 entries within 5 blocks:") && five.contains("placed FIRE"), five);
    }

    @Test
    void griefLogShowsAtMostTenEntriesTheNewestLast() {
        EntityPlayerMP cid = player("AdCid");
        // Twelve placements at x 6001 to 6012; with a limit of ten, the two oldest (6001 and 6002)
        // are left out and the rest are listed oldest first.
        for (int i = 1; i <= 12; i++) place(cid, Blocks.field_150335_W, 6000 + i, 64, 6000);
        String text = run("/grieflog player AdCid");
        assertTrue(text.contains("10 entries for \u00a7eAdCid"), text);
        assertFalse(text.contains("6002, 64, 6000"), text);
        assertTrue(text.indexOf("6003, 64, 6000") < text.indexOf("6012, 64, 6000"), text);
    }

    @Test
    void auditTakesAPlayerAndACountClampedToAtLeastOne() {
        // Two commands are logged for AdDee and one for AdDee2, a name that starts with the first.
        run("as AdDee /tps");
        run("as AdDee /hide");
        run("as AdDee2 /tps");
        // The log must flush within its 5 000 limit before /audit can read these events.
        assertTrue(AdminLog.flush(5_000L));
        assertTrue(run("/audit").contains("\u00a7cUsage: /audit <player> [count]"));
        assertTrue(run("/audit AdDee some").contains("\u00a7cInvalid count: some"));
        // The name matches regardless of case and is echoed as typed, and a count of 0 is raised
        // to 1, so only the newest event (/hide) is shown.
        String newest = run("/audit adDEE 0");
        assertTrue(newest.contains("AdDee ran: /hide") && !newest.contains("ran: /tps"), newest);
        assertTrue(newest.contains("adDEE \u00a77- 1 events, newest last:"), newest);
        // AdDee2's events are not listed for AdDee: the name must match in full, not as a prefix.
        assertFalse(run("/audit AdDee").contains("AdDee2"));
        assertTrue(run("/audit AdNobody").contains("\u00a77No logged events found for \u00a7eAdNobody"));
    }

    @Test
    void loginsForAnUnknownPlayerSaysSo() {
        String text = run("/logins AdNobody");
        assertTrue(text.contains("History for \u00a7eAdNobody") && text.contains("No login history found."), text);
    }

    @Test
    void clientQueriesNeedAnOnlinePlayer() {
        assertTrue(run("/modlist").contains("Usage: /modlist <player>"));
        assertTrue(run("/packcheck").contains("Usage: /packcheck <player>"));
        // The send count is taken first, so an unknown player can be shown to cause no request to
        // be sent.
        int from = NetworkHandler.INSTANCE.sent.size();
        assertTrue(run("/modlist AdNobody").contains("Player \"AdNobody\" not found."));
        assertTrue(run("/packcheck AdNobody").contains("Player \"AdNobody\" not found."));
        assertEquals(0, NetworkHandler.INSTANCE.sent.size() - from);
    }

    @Test
    void aModListAnswerGoesToWhoAskedForItOnce() throws Exception {
        int from = NetworkHandler.INSTANCE.sent.size();
        EntityPlayerMP roy = player("AdRoy");
        run("/op AdSue");
        try {
            run("as AdSue /modlist AdRoy");
            // Roy's client answers each question it was sent: the login audit's first, then Sue's.
            long asked = sentSince(from, MessageRequestModList.class).stream().filter(s -> s.target == roy).count();
            // One request to Roy's client came from the login audit and one from Sue's command.
            assertEquals(2, asked);
            String relayed = ModFixture.printed(() -> {
                for (int i = 0; i < asked; i++) answer(roy, new MessageModListResponse(-1, 2, "FML, mc17101"));
            });
            assertTrue(relayed.contains("[to AdSue] [ModList] AdRoy (2 mods):"), relayed);
            assertTrue(relayed.contains("[to AdSue]   FML, mc17101"), relayed);
            // Two answers produce exactly two lines for Sue, a header and the mod list, so only
            // the answer to her request reaches her.
            assertEquals(2, relayed.split("\\[to AdSue\\]").length - 1, relayed);
            // A further answer with no open request is relayed to nobody.
            String again = ModFixture.printed(() -> answer(roy, new MessageModListResponse(-1, 2, "FML, mc17101")));
            assertFalse(again.contains("AdSue"), again);
        } finally {
            run("/deop AdSue");
        }
    }

    @Test
    void aPackAnswerIsShownOnlyToARequesterWhoIsStillOp() throws Exception {
        EntityPlayerMP tim = player("AdTim");
        // The first answer uses up the request from the login audit, so the next answer belongs to
        // Uma's request.
        answer(tim, new MessageResourcePackResponse(-1, "login audit"));
        run("/op AdUma");
        run("as AdUma /packcheck AdTim");
        String shown = ModFixture.printed(() -> answer(tim, new MessageResourcePackResponse(-1, "Faithful 32x")));
        assertTrue(shown.contains("[to AdUma] [ResourcePack] AdTim: Faithful 32x"), shown);
        // A second request is left open while Uma is still op; after she is de-opped, its answer
        // must not reach her.
        run("as AdUma /packcheck AdTim");
        run("/deop AdUma");
        String hidden = ModFixture.printed(() -> answer(tim, new MessageResourcePackResponse(-1, "Sphax")));
        assertFalse(hidden.contains("Sphax"), hidden);
        int from = NetworkHandler.INSTANCE.sent.size();
        // Without op the command is refused with a permission error and sends no new pack request.
        assertTrue(run("as AdUma /packcheck AdTim").contains("commands.generic.permission"));
        assertEquals(0, sentSince(from, MessageRequestResourcePack.class).size());
    }

    /** The player's client answers over the mod's channel (mod lists as message 8, packs as 6), as the mod registered them. */
    private static void answer(EntityPlayerMP from, IMessage reply) {
        // Any reply that is not a mod list answer is delivered as message 6.
        ModFixture.deliver(reply instanceof MessageModListResponse ? 8 : 6, reply, from);
    }
}
