/*
 * Takes over the raw-audio feed of the OpenAL streaming channel, and counts each step in
 * VoiceAlStats. Each call first unqueues the buffers the source has finished, adds their playing
 * time to the channel's total and deletes them. It then copies the incoming bytes into a reused
 * direct buffer, and generates, fills and queues one new AL buffer. After that it restarts the
 * source if it is not playing, and applies any spatial settings that VoiceAlBridge holds for this
 * byte array. The three scratch buffers belong to each channel instance, while the feed counter
 * and the logged-error flag are static and shared by every channel.
 */
package com.talvatra.mc17101.mixin;

import com.talvatra.mc17101.OnePointSevenMod;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;

import org.lwjgl.BufferUtils;
import org.lwjgl.openal.AL10;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;

import paulscode.sound.Channel;

// Replaces the raw-stream feeder; the original body never runs. Processed buffers are unqueued
// and deleted, and a freshly generated buffer is deleted again whenever filling or queueing it
// fails, so failed calls don't leak AL buffers. Returns the number of processed buffers on
// success and -1 on any failure.
@Pseudo
@Mixin(targets = "paulscode.sound.libraries.ChannelLWJGLOpenAL", remap = false)
public abstract class MixinPaulscodeRawStreamLeak {

    /**
     * These shadowed channel fields are the source id buffer, the format and rate used for each
     * new buffer, and the played-time total that unqueued buffers add to.
     */
    @Shadow(remap = false)
    public IntBuffer ALSource;
    @Shadow(remap = false)
    public int ALformat;
    @Shadow(remap = false)
    public int sampleRate;
    @Shadow(remap = false)
    private float millisPreviouslyPlayed;

    @Shadow(remap = false)
    abstract float millisInBuffer(int bid);

    @Unique
    // Feed counter for the periodic diagnostic log.
    private static long btb$feedCount;
    @Unique
    // Set once the first feed failure has been logged.
    private static boolean btb$loggedFeedError;
    /**
     * These scratch buffers are reused across calls on the same channel and replaced only when too
     * small, so a steady stream does not allocate direct memory on every feed.
     */
    @Unique
    private ByteBuffer btb$data;
    @Unique
    private IntBuffer btb$ids;
    @Unique
    private IntBuffer btb$fresh;

    @WrapMethod(method = "feedRawAudioData", remap = false, require = 0)
    private int btb$leakFreeFeed(byte[] buffer, Operation<Integer> original) {
        Channel self = (Channel) (Object) this;
        com.talvatra.mc17101.voice.VoiceAlStats.CALLS.incrementAndGet();
        // Channel type 1 is a streaming channel.
        if (self.channelType != 1 || ALSource == null) {
            com.talvatra.mc17101.voice.VoiceAlStats.NOT_STREAMING.incrementAndGet();
            return -1;
        }

        // The source id is read from slot 0 of the shadowed buffer.
        int src = ALSource.get(0);
        int bid = -1;
        // This count is also the method's return value on success, so 0 means nothing had finished
        // since the last feed.
        int processed = AL10.alGetSourcei(src, AL10.AL_BUFFERS_PROCESSED);
        if (processed > 0) {
            // The buffer grows to max(16, processed). For example, 3 processed ids fit the 16-slot
            // buffer, while 20 processed ids get a new 20-slot buffer.
            if (btb$ids == null || btb$ids.capacity() < processed)
                btb$ids = BufferUtils.createIntBuffer(Math.max(16, processed));
            IntBuffer ids = btb$ids;
            ids.clear();
            // Limiting to processed makes the unqueue call ask for exactly that many ids and no
            // more.
            ids.limit(processed);
            AL10.alSourceUnqueueBuffers(src, ids);
            // On an unqueue error the method returns before any played time is added or any buffer
            // is deleted.
            if (AL10.alGetError() != AL10.AL_NO_ERROR) {
                com.talvatra.mc17101.voice.VoiceAlStats.UNQUEUE_ERRORS.incrementAndGet();
                btb$logFeedError("alSourceUnqueueBuffers", -1);
                return -1;
            }
            com.talvatra.mc17101.voice.VoiceAlStats.BUFFERS_PLAYED.addAndGet(processed);
            ids.rewind();
            while (ids.hasRemaining()) {
                bid = ids.get();
                // alIsBuffer guards millisInBuffer against ids that are not valid buffers; those
                // ids add no time.
                if (AL10.alIsBuffer(bid))
                    millisPreviouslyPlayed += millisInBuffer(bid);
            }
            // The read loop consumed the buffer, so it is rewound before every unqueued id is
            // passed to alDeleteBuffers.
            ids.rewind();
            AL10.alDeleteBuffers(ids);
            // Reading alGetError resets the OpenAL error state, so a delete error cannot be
            // reported later as an alGenBuffers failure.
            AL10.alGetError();
        }

        // The data buffer grows to max(4096, length). For example, 1920 bytes reuse a 4096-byte
        // buffer, and 6000 bytes get a new 6000-byte buffer.
        if (btb$data == null || btb$data.capacity() < buffer.length)
            btb$data = BufferUtils.createByteBuffer(Math.max(4096, buffer.length));
        ByteBuffer data = btb$data;
        data.clear();
        data.put(buffer);
        // Flipping sets position 0 and the limit to the array length, which is the range that
        // alBufferData uploads.
        data.flip();

        if (btb$fresh == null)
            btb$fresh = BufferUtils.createIntBuffer(1);
        IntBuffer ids = btb$fresh;
        ids.clear();
        AL10.alGenBuffers(ids);
        // The error is read straight after each AL call, so a failure is counted and logged
        // against the stage that caused it.
        int genError = AL10.alGetError();
        if (genError != AL10.AL_NO_ERROR) {
            com.talvatra.mc17101.voice.VoiceAlStats.GEN_ERRORS.incrementAndGet();
            btb$logFeedError("alGenBuffers", genError);
            return -1;
        }
        bid = ids.get(0);

        AL10.alBufferData(bid, ALformat, data, sampleRate);
        int dataError = AL10.alGetError();
        if (dataError != AL10.AL_NO_ERROR) {
            com.talvatra.mc17101.voice.VoiceAlStats.DATA_ERRORS.incrementAndGet();
            btb$logFeedError("alBufferData", dataError);
            AL10.alDeleteBuffers(ids);
            return -1;
        }

        AL10.alSourceQueueBuffers(src, ids);
        int queueError = AL10.alGetError();
        if (queueError != AL10.AL_NO_ERROR) {
            com.talvatra.mc17101.voice.VoiceAlStats.QUEUE_ERRORS.incrementAndGet();
            btb$logFeedError("alSourceQueueBuffers", queueError);
            AL10.alDeleteBuffers(ids);
            return -1;
        }

        com.talvatra.mc17101.voice.VoiceAlStats.FED.incrementAndGet();
        com.talvatra.mc17101.voice.VoiceAlStats.noteQueued(AL10.alGetSourcei(src, AL10.AL_BUFFERS_QUEUED));

        // A source that is stopped, or was never started, gets alSourcePlay once new data is
        // queued. Its error is cleared and not checked.
        if (AL10.alGetSourcei(src, AL10.AL_SOURCE_STATE) != AL10.AL_PLAYING) {
            AL10.alSourcePlay(src);
            AL10.alGetError();
            com.talvatra.mc17101.voice.VoiceAlStats.RESTARTS.incrementAndGet();
        }

        // The lookup is keyed on this byte array. When it returns null, the source's position and
        // gain are left as they were.
        float[] spatial = com.talvatra.mc17101.voice.VoiceAlBridge.take(buffer);
        if (spatial != null) {
            // spatial: [relative flag, x, y, z, gain]
            AL10.alSourcei(src, AL10.AL_SOURCE_RELATIVE, spatial[0] != 0 ? AL10.AL_TRUE : AL10.AL_FALSE);
            AL10.alSource3f(src, AL10.AL_POSITION, spatial[1], spatial[2], spatial[3]);
            // A rolloff of 0 turns off distance attenuation, and a max gain of 2 lets gain exceed
            // 1. The gain is clamped to the range 0 to 2, so 3.5 becomes 2 and -1 becomes 0.
            AL10.alSourcef(src, AL10.AL_ROLLOFF_FACTOR, 0);
            AL10.alSourcef(src, AL10.AL_MAX_GAIN, 2);
            AL10.alSourcef(src, AL10.AL_GAIN, Math.max(0, Math.min(2, spatial[4])));
            AL10.alGetError();
            com.talvatra.mc17101.voice.VoiceAlStats.SPATIAL_APPLIED.incrementAndGet();
        }

        btb$feedCount++;
        // A diagnostic line is logged on feeds 1, 250, 500 and so on, counted across all channels.
        // The float buffers below are allocated only on these calls.
        if (btb$feedCount == 1 || btb$feedCount % 250 == 0) {
            FloatBuffer sourcePos = BufferUtils.createFloatBuffer(3);
            FloatBuffer listenerPos = BufferUtils.createFloatBuffer(3);
            AL10.alGetSource(src, AL10.AL_POSITION, sourcePos);
            AL10.alGetListener(AL10.AL_POSITION, listenerPos);
            AL10.alGetError();
            float dx = sourcePos.get(0) - listenerPos.get(0);
            float dy = sourcePos.get(1) - listenerPos.get(1);
            float dz = sourcePos.get(2) - listenerPos.get(2);
            OnePointSevenMod.LOG.info(
                    "Raw-stream feed #{}: source {} state {} queued {} gain {} pos [{}, {}, {}] listener [{}, {}, {}] dist {} rolloff {} refDist {} maxDist {}",
                    btb$feedCount, src, AL10.alGetSourcei(src, AL10.AL_SOURCE_STATE),
                    AL10.alGetSourcei(src, AL10.AL_BUFFERS_QUEUED), AL10.alGetSourcef(src, AL10.AL_GAIN),
                    sourcePos.get(0), sourcePos.get(1), sourcePos.get(2),
                    listenerPos.get(0), listenerPos.get(1), listenerPos.get(2),
                    (float) Math.sqrt(dx * dx + dy * dy + dz * dz),
                    AL10.alGetSourcef(src, AL10.AL_ROLLOFF_FACTOR),
                    AL10.alGetSourcef(src, AL10.AL_REFERENCE_DISTANCE),
                    AL10.alGetSourcef(src, AL10.AL_MAX_DISTANCE));
        }

        return processed;
    }

    @Unique
    private static void btb$logFeedError(String stage, int alError) {
        // The flag is static, so only the first failure from any channel is logged and later ones
        // are only counted.
        if (btb$loggedFeedError) return;
        btb$loggedFeedError = true;
        OnePointSevenMod.LOG.warn("Raw-stream feed failed at {} (AL error {})", stage, alError);
    }
}
