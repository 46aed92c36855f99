package com.talvatra.mc17101.voice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talvatra.mc17101.core.config.ModConfig;
import com.talvatra.mc17101.example.ClientFixture;
import com.talvatra.mc17101.network.MessageVoicePlayback;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import net.minecraft.client.Minecraft;
import net.minecraft.client.audio.SoundHandler;
import net.minecraft.client.audio.SoundManager;
import org.junit.jupiter.api.Test;
import paulscode.sound.SoundSystem;

/**
 * Voice: push-to-talk capture encodes 20 ms frames with Opus, and frames another player's voice brings are decoded
 * and fed to the sound system. The microphone is the capture's test input; the sound system a stand-in one, as the
 * game holds it once sound has started.
 */
class VoiceClientTest {

    /** A playback counter from the playback's statistics line. */
    private static long count(String name) {
        Matcher m = Pattern.compile(name + " (\\d+)").matcher(VoicePlayback.statsForTest());
        assertTrue(m.find());
        return Long.parseLong(m.group(1));
    }

    @Test
    void capturedSpeechIsEncodedAndAnothersVoiceIsDecodedAndPlayed() throws Exception {
        ClientFixture.player("VoiceViktor");
        List<byte[]> packets = Collections.synchronizedList(new ArrayList<byte[]>());
        List<short[]> speech = new ArrayList<>();
        for (int f = 0; f < 25; f++) {
            short[] frame = new short[960];
            for (int i = 0; i < frame.length; i++) {
                frame[i] = (short) (8000 * Math.sin(2 * Math.PI * 440 * (f * 960 + i) / 48000.0));
            }
            speech.add(frame);
        }
        VoiceCapture.testOutput = packets::add;
        VoiceCapture.testInput = speech.iterator();
        try {
            VoiceCapture.setPttHeld(true);
            for (int i = 0; i < 250 && packets.size() < 25; i++) Thread.sleep(20);
            VoiceCapture.setPttHeld(false);
            for (int i = 0; i < 250 && packets.get(packets.size() - 1).length > 0; i++) Thread.sleep(20);
        } finally {
            VoiceCapture.testInput = null;
            VoiceCapture.testOutput = null;
        }
        // One Opus packet a frame, each far smaller than the 1920 bytes of PCM, then the end of the turn.
        assertEquals(26, packets.size());
        for (byte[] packet : packets.subList(0, 25)) assertTrue(packet.length > 0 && packet.length < 400, "" + packet.length);
        assertEquals(0, packets.get(25).length);

        Field managerField = SoundHandler.class.getDeclaredField("field_147694_f");
        managerField.setAccessible(true);
        SoundManager manager = (SoundManager) managerField.get(Minecraft.func_71410_x().func_147118_V());
        Field systemField = SoundManager.class.getDeclaredField("field_148620_e");
        systemField.setAccessible(true);
        systemField.set(manager, new SoundSystem());
        try {
            assertTrue(ModConfig.voiceChatClientEnabled);
            VoicePlayback.resetStatsForTest();
            for (byte[] packet : packets.subList(0, 25)) {
                MessageVoicePlayback message = new MessageVoicePlayback();
                message.speakerId = 4711;
                message.opusData = packet;
                ClientFixture.receive(message);
            }
            // A burst arriving all at once is played up to the backlog the playback allows; the rest is dropped.
            for (int i = 0; i < 250 && count("fed") + count("dropped catching up") < 25; i++) Thread.sleep(20);
            assertEquals(25, count("fed") + count("dropped catching up"), VoicePlayback.statsForTest());
            assertTrue(count("fed") >= 10, VoicePlayback.statsForTest());
            assertTrue(VoicePlayback.statsForTest().contains("decode errors 0"), VoicePlayback.statsForTest());
        } finally {
            VoicePlayback.reset();
            systemField.set(manager, null);
        }
    }
}
