/*
 * Checks the server relay of voice frames. A frame delivered as coming from val is queued as a
 * MessageVoicePlayback on leo's connection, who is in range, and not on fay's, who is beyond the
 * radius, nor on val's own. mark and received read each connection's sent list by index, and heard
 * decodes a queued packet on the client side. restore undoes the config switches that tests flip.
 */
package com.talvatra.mc17101.voice;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talvatra.mc17101.core.config.ModConfig;
import com.talvatra.mc17101.example.ModFixture;
import com.talvatra.mc17101.network.MessageVoiceConfig;
import com.talvatra.mc17101.network.MessageVoiceFrame;
import com.talvatra.mc17101.network.MessageVoicePlayback;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.network.Packet;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Voice frames a client sends, relayed to the listeners in range, and the voice settings the server sends. */
class VoiceMessagesTest {

    private final EntityPlayerMP val = ModFixture.console().player("VoiceVal");
    private final EntityPlayerMP leo = ModFixture.console().player("VoiceLeo");
    private final EntityPlayerMP fay = ModFixture.console().player("VoiceFay");

    @BeforeEach
    void place() {
        val.func_70080_a(0.5, 64, 0.5, 0, 0);
        leo.func_70080_a(10.5, 64, 0.5, 0, 0);
        // fay stands radius + 1.5 along x, one block past the radius from val at 0.5.
        fay.func_70080_a(ModConfig.voiceChatRadius + 1.5, 64, 0.5, 0, 0);
    }

    @AfterEach
    void restore() {
        ModConfig.voiceChatEnabled = true;
        // heard sets deafened, so it is reset after every test.
        ModConfig.voiceDeafened = false;
    }

    /** The packets queued on the player's connection since the call before. */
    private static List<Packet> received(EntityPlayerMP player, int from) {
        // A copy of the tail, so that later sends do not change a list a test already holds.
        List<Packet> sent = player.field_71135_a.field_147371_a.sent;
        return new ArrayList<>(sent.subList(from, sent.size()));
    }

    private static int mark(EntityPlayerMP player) {
        // The current length, passed later as from.
        return player.field_71135_a.field_147371_a.sent.size();
    }

    /** The relayed packet read on the listener's client; the client is deafened, so nothing is played. */
    private static MessageVoicePlayback heard(Packet packet) {
        ModConfig.voiceDeafened = true;
        return ModFixture.deliver(20, packet, null);
    }

    @Test
    void aFrameIsRelayedToListenersInRangeWithTheSpeakersPlace() {
        // Marks are taken before the delivery so that packets queued earlier are excluded.
        int leoFrom = mark(leo), fayFrom = mark(fay), valFrom = mark(val);
        byte[] opus = {1, 2, 3, 4, 5};
        ModFixture.deliver(19, new MessageVoiceFrame(opus, false), val);
        List<Packet> toLeo = received(leo, leoFrom);
        assertEquals(1, toLeo.size());
        assertEquals(0, received(fay, fayFrom).size());
        assertEquals(0, received(val, valFrom).size());

        MessageVoicePlayback playback = heard(toLeo.get(0));
        assertEquals(val.func_145782_y(), playback.speakerId);
        // x is the speaker's x, and y is the speaker's feet (64) plus eye height.
        assertEquals(0.5f, playback.x);
        assertEquals(64f + val.func_70047_e(), playback.y, 1e-4);
        assertArrayEquals(opus, playback.opusData);
    }

    @Test
    void anOversizedFrameGoesOnEmptyAndNothingIsRelayedWithVoiceOff() {
        int leoFrom = mark(leo);
        // 513 bytes is too large: leo still gets a packet, but its data is empty and the end flag
        // sent is kept.
        ModFixture.deliver(19, new MessageVoiceFrame(new byte[513], true), val);
        List<Packet> toLeo = received(leo, leoFrom);
        assertEquals(1, toLeo.size());
        MessageVoicePlayback playback = heard(toLeo.get(0));
        assertEquals(0, playback.opusData.length);
        assertTrue(playback.end);

        ModConfig.voiceChatEnabled = false;
        ModFixture.deliver(19, new MessageVoiceFrame(new byte[8], false), val);
        // Still one packet counted from leoFrom, the one from before voice was switched off.
        assertEquals(1, received(leo, leoFrom).size());
    }

    @Test
    void theVoiceSettingsSentAtLoginReachTheClient() {
        // The last one sent is used, in case leo was sent more than one.
        List<MessageVoiceConfig> sent = ModFixture.sentTo(leo, MessageVoiceConfig.class);
        ModFixture.deliver(33, sent.get(sent.size() - 1), null);
        assertEquals(ModConfig.voiceChatRadius, VoiceClientController.serverRadius());
    }
}
