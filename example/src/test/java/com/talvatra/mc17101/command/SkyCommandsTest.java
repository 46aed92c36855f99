/*
 * Checks /star and /pyramids through ModFixture.run, reusing ServerCommandsTest's player,
 * sentSince and wire helpers. SkAda is opped before each test and SkBen stands by as a second
 * player. After each test, operator status, the clock and the daylight cycle are set back, so no
 * test sees another's time. Credit is read from each player's saved data, sent messages from
 * NetworkHandler's list, and message fields by absolute offset in the wire bytes.
 */
package com.talvatra.mc17101.command;

import static com.talvatra.mc17101.command.ServerCommandsTest.player;
import static com.talvatra.mc17101.command.ServerCommandsTest.sentSince;
import static com.talvatra.mc17101.command.ServerCommandsTest.wire;
import static com.talvatra.mc17101.example.ModFixture.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talvatra.mc17101.core.network.NetworkHandler;
import com.talvatra.mc17101.example.ModFixture;
import com.talvatra.mc17101.network.MessageShootingStar;

import cpw.mods.fml.common.network.simpleimpl.SimpleNetworkWrapper;

import io.netty.buffer.ByteBuf;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.nbt.NBTTagList;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** /star and /pyramids: the sky event classes, who sees and is credited with an event, the readout, the console's listing. */
class SkyCommandsTest {

    private EntityPlayerMP ada;
    private EntityPlayerMP ben;

    @BeforeEach
    void operator() {
        ada = player("SkAda");
        ben = player("SkBen");
        run("/op SkAda");
    }

    @AfterEach
    void deop() {
        run("/deop SkAda");
        run("/time set 0");
        ModFixture.daylightCycle(false);
    }

    /** Whether the player is credited with having seen the sky event. */
    private static boolean credited(EntityPlayerMP player, String event) {
        // Credit lives under PlayerPersisted, then SkyExperienceTracker, as a list named Keys of
        // NBT string tags (type 8); the event counts as seen if any entry equals its name.
        NBTTagList seen = player.getEntityData().func_74775_l("PlayerPersisted")
                .func_74775_l("SkyExperienceTracker").func_150295_c("Keys", 8);
        for (int i = 0; i < seen.func_74745_c(); i++) {
            if (seen.func_150307_f(i).equals(event)) return true;
        }
        return false;
    }

    @Test
    void starNeedsAKnownClass() {
        int from = NetworkHandler.INSTANCE.sent.size();
        // A missing or unknown class earns only a usage line, and no star message is sent.
        assertTrue(run("as SkAda /star").contains("[to SkAda] \u00a7cUsage: /star <common|colorful|"));
        assertTrue(run("as SkAda /star nova").contains("[to SkAda] \u00a7cUnknown class. /star <common|"));
        assertEquals(0, sentSince(from, MessageShootingStar.class).size());
    }

    @Test
    void aPersonalStarIsSeenAndCreditedByTheSenderOnlyAndAllByEveryone() {
        int from = NetworkHandler.INSTANCE.sent.size();
        // Without ALL the star is personal: only the sender is credited and the reply lacks
        // "(everyone)".
        String mine = run("as SkAda /star aurora");
        assertFalse(mine.contains("(everyone)"), mine);
        assertTrue(credited(ada, "aurora") && !credited(ben, "aurora"));
        // With ALL every online player is credited, and the send is dimension-wide, with target 0
        // where a player would be.
        String all = run("as SkAda /star procession ALL");
        assertTrue(all.contains("Meteor procession started - watch the sky for 3-5 minutes. \u00a77(everyone)"), all);
        assertTrue(credited(ada, "procession") && credited(ben, "procession"));
        List<SimpleNetworkWrapper.Sent> sent = sentSince(from, MessageShootingStar.class);
        assertEquals(ada, sent.get(0).target);
        assertEquals(0, sent.get(1).target);
        assertEquals(MessageShootingStar.TYPE_PROCESSION, wire(sent.get(1).message).getByte(8));
    }

    @Test
    void aShowerIsEightMeteorsFromOneRadiant() {
        int from = NetworkHandler.INSTANCE.sent.size();
        // One /star shower sends eight dimension-wide messages of the shower type; the floats at
        // offsets 9 and 13 match on all of them, and the one at 9, cut to an int, is the PA in the
        // reply.
        String text = run("/star shower");
        assertTrue(text.contains("8 shower meteors, radiant PA="), text);
        List<SimpleNetworkWrapper.Sent> sent = sentSince(from, MessageShootingStar.class);
        assertEquals(8, sent.size());
        ByteBuf first = wire(sent.get(0).message);
        for (SimpleNetworkWrapper.Sent meteor : sent) {
            ByteBuf bytes = wire(meteor.message);
            assertEquals("dimension", meteor.how);
            assertEquals(MessageShootingStar.TYPE_SHOWER_STAR, bytes.getByte(8));
            assertEquals(first.getFloat(9), bytes.getFloat(9));
            assertEquals(first.getFloat(13), bytes.getFloat(13));
        }
        assertTrue(text.contains("radiant PA=" + (int) first.getFloat(9) + "\u00b0"), text);
    }

    @Test
    void starInfoReadsTheSkyAndSendsNothing() {
        int from = NetworkHandler.INSTANCE.sent.size();
        // The readout is only text to the asker; no star message goes out.
        String text = run("as SkAda /star info");
        assertTrue(text.contains("[to SkAda] \u00a76[Star] \u00a7fDay "), text);
        assertTrue(text.contains("Venus:") && text.contains("Next comet: \u00a7b/time add "), text);
        assertEquals(0, sentSince(from, MessageShootingStar.class).size());
    }

    @Test
    void eachTickAdvancesTheTimeOfDayAndTheConsolesTimeMovesTheSky() {
        ModFixture.daylightCycle(true);
        run("/time set 0");
        assertTrue(run("/star info").contains("daytime (no stars)"));
        long before = ModFixture.overworld().func_72820_D();
        // Each empty run advances one tick, so with the daylight cycle on, 200 runs add exactly
        // 200 to the world time.
        for (int i = 0; i < 200; i++) run("");
        assertEquals(before + 200, ModFixture.overworld().func_72820_D());
        // Adding 13000 to the 200 already elapsed gives 13200, which the readout must call night.
        run("/time add 13000");
        String night = run("/star info");
        assertTrue(night.contains("night (stars active)"), night);
    }

    @Test
    void theCometTheReadoutAnnouncesReachesTheOverworldsPlayers() {
        ModFixture.daylightCycle(true);
        run("/time set 0");
        String info = run("/star info");
        // The readout gives how many ticks to add for the next comet; the test adds exactly that,
        // then runs up to 200 ticks until the first star message appears.
        Matcher next = Pattern.compile("Next comet: \u00a7b/time add (\\d+)").matcher(info);
        assertTrue(next.find(), info);
        int from = NetworkHandler.INSTANCE.sent.size();
        run("/time add " + next.group(1));
        for (int i = 0; i < 200 && sentSince(from, MessageShootingStar.class).isEmpty(); i++) run("");
        SimpleNetworkWrapper.Sent comet = sentSince(from, MessageShootingStar.class).get(0);
        // The comet goes out dimension-wide to target 0 and credits SkAda.
        assertEquals(0, comet.target);
        assertEquals(MessageShootingStar.TYPE_COMET, wire(comet.message).getByte(8));
        assertTrue(credited(ada, "comet"));
    }

    @Test
    void pyramidsFromTheConsoleGiveNoDistance() {
        // From the console there is no position, so no distance or direction follows the
        // coordinates.
        String text = run("/pyramids");
        assertTrue(text.contains("#1: \u00a7fx="), text);
        assertFalse(text.contains("m N") || text.contains("\u00a77- "), text);
    }
}
