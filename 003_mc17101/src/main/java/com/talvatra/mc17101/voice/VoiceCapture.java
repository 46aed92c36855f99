package com.talvatra.mc17101.voice;

import com.talvatra.mc17101.OnePointSevenMod;
import com.talvatra.mc17101.core.config.ModConfig;
import com.talvatra.mc17101.core.network.NetworkHandler;
import com.talvatra.mc17101.shadow.io.github.jaredmdobson.concentus.OpusApplication;
import com.talvatra.mc17101.shadow.io.github.jaredmdobson.concentus.OpusEncoder;
import com.talvatra.mc17101.shadow.io.github.jaredmdobson.concentus.OpusSignal;

import cpw.mods.fml.relauncher.Side;
import cpw.mods.fml.relauncher.SideOnly;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.function.Consumer;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.TargetDataLine;

/**
 * Client-side microphone capture. Owns the {@link TargetDataLine}, runs one
 * capture thread, and turns the mic into Opus frames sent via
 * {@link NetworkHandler#sendVoiceFrame}.
 *
 * The thread only reads the line while capture is wanted (PTT held, open mic
 * armed, or mic test running); otherwise it stops the line and waits.
 *
 * The capture AudioFormat is mono signed 16-bit little-endian PCM at 48 kHz.
 */
@SideOnly(Side.CLIENT)
public final class VoiceCapture {

    /** Mono 16-bit PCM @ 48 kHz, the rate the encoder is created with. */
    static final AudioFormat CAPTURE_FORMAT = new AudioFormat(48000, 16, 1, true, false);

    /**
     * 48000 samples/s × 0.020 s = 960 samples, so the loop produces 50 frames per second.
     */
    private static final int FRAME_SAMPLES = 960;   // 20 ms @ 48 kHz
    /**
     * Two bytes per mono 16-bit sample, so one frame is 1920 bytes.
     */
    private static final int FRAME_BYTES = FRAME_SAMPLES * 2;
    /**
     * Target speech loudness for the automatic gain. The {@link #CLIP_PEAK}
     * limiter keeps loud frames from clipping.
     */
    private static final double AGC_TARGET_RMS = 5000.0;
    /** AGC gain bounds: may attenuate a hot mic or boost a quiet one. */
    private static final double AGC_MIN = 0.25;
    /** Upper AGC bound. */
    private static final double AGC_MAX = 12.0;
    /** Adaptation exponent used when the gain has to come down (faster). */
    private static final double AGC_RATE_DOWN = 0.08;
    /** Adaptation exponent used when the gain has to go up (slow, so pauses
     *  between words and background noise are not pumped up). */
    private static final double AGC_RATE_UP = 0.015;
    /**
     * AGC only ADAPTS on frames at least this loud and above three times the
     * noise floor, so the gain does not climb on silence or background noise.
     */
    private static final int AGC_ADAPT_FLOOR_RMS = 60;
    /**
     * Peak limiter. If an amplified frame peaks above this, the AGC gain is
     * pulled down so the following frames land just under the rail instead of
     * being clipped by the int->short cast.
     */
    private static final double CLIP_PEAK = 30000.0;
    /** Frames the gate and the expander stay open after speech stops (300 ms). */
    private static final int HOLD_FRAMES = 15;
    /** Frames kept before the gate opens in voice-activation mode. */
    private static final int PRE_ROLL_FRAMES = 2;

    /**
     * One-pole high-pass coefficient for the noise-suppression filter: strips
     * DC, rumble and hum below the voice band so the gate sees voice, not room
     * tone.
     */
    private static final double HIGH_PASS_ALPHA = 0.984534960996653;

    /**
     * Expander: when noise suppression is active, frames are attenuated by
     * {@link #EXPANDER_CLOSED_GAIN} unless speech-level frames
     * ({@link #EXPANDER_ATTACK_FRAMES} in a row) opened it within the last
     * {@link #HOLD_FRAMES} frames, so the background noise between words fades.
     */
    private static final int EXPANDER_ATTACK_FRAMES = 2;
    /**
     * A closed expander scales samples and the reported level alike; for example, an rms of 500 is
     * reported as 60.
     */
    private static final double EXPANDER_CLOSED_GAIN = 0.12;

    // ---- shared state, touched from the main/network threads --------------
    private static final Object LOCK = new Object();
    /** Bumped when the user picks a different device; the capture thread reopens. */
    private static volatile int deviceGeneration;

    private static volatile boolean pttHeld;
    /** Always-on hands-free: capture continuously through the gate instead of
     * requiring PTT. */
    private static volatile boolean voiceActivationArmed;
    /** Mic-test: play captured audio back locally so we hear ourselves. */
    private static volatile boolean loopbackTest;
    private static volatile boolean running;
    private static volatile Thread captureThread;
    /** Gate a microphone failure until the user changes device or toggles capture. */
    private static volatile boolean lineFailed;
    /** Wait before retrying a microphone that failed to open. */
    private static final long LINE_RETRY_MILLIS = 5_000L;

    // ---- read by the HUD / screens ----------------------------------------
    private static volatile int lastRms;
    private static volatile boolean transmitting;

    /** Frames remaining in an active noise-floor calibration run (0 = idle). */
    private static volatile int calibrationFramesLeft;
    private static long calibrationSum;

    /**
     * Frames of ambient noise the calibration averages: 125 × 20 ms = 2.5 s.
     */
    private static final int CALIBRATION_FRAMES = 125;

    /**
     * Measure the ambient noise floor for 2.5 s and set the gate threshold
     * above it (ambient × 4 + 50, clamped to 50..4000). The user should be
     * silent meanwhile.
     */
    public static void startCalibration() {
        // The sum is reset before the volatile count is written, so once the capture thread sees a
        // nonzero count it also sees the zeroed sum.
        calibrationSum = 0;
        calibrationFramesLeft = CALIBRATION_FRAMES;
    }

    /** Is a noise-floor calibration run in progress? */
    public static boolean isCalibrating() {
        return calibrationFramesLeft > 0;
    }

    private VoiceCapture() {
    }

    /** PTT key state. */
    public static void setPttHeld(boolean held) {
        // Repeated calls with the same state return here and do not wake or restart the capture
        // thread.
        if (held == pttHeld) return;
        pttHeld = held;
        wake();
    }

    /**
     * Open-mic state. While armed the capture loop runs without PTT and
     * transmits whatever passes the voice-activation gate.
     */
    public static void setVoiceActivationArmed(boolean armed) {
        if (armed == voiceActivationArmed) return;
        voiceActivationArmed = armed;
        wake();
    }

    /**
     * Mic-test loopback: while enabled, captured audio is played back to the
     * LOCAL speakers and the level meter runs WITHOUT PTT. Nothing is sent over
     * the network (only this client hears it).
     */
    public static void setLoopbackTest(boolean enabled) {
        if (enabled == loopbackTest) return;
        loopbackTest = enabled;
        wake();
    }

    public static boolean isLoopbackTest() {
        return loopbackTest;
    }

    public static boolean isTransmitting() {
        return transmitting;
    }

    public static boolean isArmed() {
        // Reports false while a microphone open has failed, even though capture is requested.
        return (pttHeld || voiceActivationArmed || loopbackTest) && running && !lineFailed;
    }

    /** Last frame's level as 0–32767, for the push-to-talk HUD meter. */
    public static int getLastRms() {
        return lastRms;
    }

    /**
     * Names of the capture-capable mixers on this machine, for the microphone
     * picker. Empty list if the platform exposes none.
     */
    public static List<String> listMicrophones() {
        List<String> names = new ArrayList<>();
        DataLine.Info lineInfo = new DataLine.Info(TargetDataLine.class, CAPTURE_FORMAT);
        for (Mixer.Info info : AudioSystem.getMixerInfo()) {
            try {
                if (AudioSystem.getMixer(info).isLineSupported(lineInfo)) {
                    names.add(info.getName());
                }
            } catch (Exception ignored) {
                // some mixers refuse to enumerate; skip them quietly
            }
        }
        return names;
    }

    /** Make the capture thread reopen the configured microphone. */
    public static void reopenDevice() {
        // The capture loop compares this against the generation its line was opened for and closes
        // the line when they differ.
        deviceGeneration++;
        lineFailed = false;
        synchronized (LOCK) {
            LOCK.notifyAll();
        }
    }

    /**
     * Open the TargetDataLine of the mixer named by {@code ModConfig.voiceMicDevice},
     * or — if that's blank, missing or unsupported — the platform default.
     */
    private static TargetDataLine openConfiguredLine() throws Exception {
        String wanted = ModConfig.voiceMicDevice;
        if (wanted != null && !wanted.isEmpty()) {
            DataLine.Info lineInfo = new DataLine.Info(TargetDataLine.class, CAPTURE_FORMAT);
            for (Mixer.Info info : AudioSystem.getMixerInfo()) {
                if (!wanted.equals(info.getName())) continue;
                Mixer mixer = AudioSystem.getMixer(info);
                if (mixer.isLineSupported(lineInfo)) {
                    // stay quiet while retrying a line that already failed
                    if (!lineFailed) {
                        OnePointSevenMod.LOG.info("Voice capture using microphone '{}'", wanted);
                    }
                    return (TargetDataLine) mixer.getLine(lineInfo);
                }
            }
            if (!lineFailed) {
                OnePointSevenMod.LOG.warn("Configured microphone '{}' not found; using the default device",
                        wanted);
            }
        }
        if (!lineFailed) {
            OnePointSevenMod.LOG.info("Voice capture using Java's default microphone");
        }
        return AudioSystem.getTargetDataLine(CAPTURE_FORMAT);
    }

    /** Stop capture entirely. */
    public static void shutdown() {
        pttHeld = false;
        voiceActivationArmed = false;
        loopbackTest = false;
        running = false;
        transmitting = false;
        calibrationFramesLeft = 0;
        synchronized (LOCK) {
            LOCK.notifyAll();
        }
        // Clearing the owner makes the capture loop's ownership check fail, so the old thread
        // exits even if it is woken late.
        captureThread = null;
    }

    private static void wake() {
        if (pttHeld || voiceActivationArmed || loopbackTest) {
            // a start gives a previously failed microphone a fresh try
            lineFailed = false;
            ensureThread();
        }
        synchronized (LOCK) {
            LOCK.notifyAll();
        }
    }

    private static void ensureThread() {
        // A live capture thread is reused; only a dead or missing one is replaced.
        if (running && captureThread != null && captureThread.isAlive()) return;
        running = true;
        captureThread = new Thread(VoiceCapture::captureLoop, "BTB Voice Capture");
        captureThread.setDaemon(true);
        captureThread.start();
    }

    private static boolean wantsAudio() {
        return pttHeld || voiceActivationArmed || loopbackTest;
    }

    private static void captureLoop() {
        TargetDataLine line = null;
        OpusEncoder encoder = null;
        int encoderBitrate = -1;

        byte[] pcmBytes = new byte[FRAME_BYTES];
        short[] pcm = new short[FRAME_SAMPLES];
        // Each encoded Opus packet is limited to this buffer's 512 bytes.
        byte[] encoded = new byte[512];

        double agcGain = 1.0;
        boolean gateOpen = false;
        int holdRemaining = 0;
        // whether frames of the current turn went out, so it still needs an end marker
        boolean sentAnything = false;
        boolean loggedFlow = false;
        // the device generation the current line was opened for; a mismatch
        // means the user picked another microphone
        int lineDeviceGeneration = deviceGeneration;
        /** Mic-test diagnostics: per-second RMS average + one silent-mic hint. */
        int diagFrames = 0;
        long diagRmsSum = 0;
        int diagPeak = 0;
        boolean warnedSilentMic = false;
        // high-pass filter state (only touched while noise suppression is on)
        double hpPrevIn = 0;
        double hpPrevOut = 0;
        // adaptive noise floor (RMS). Starts at a typical indoor level and
        // converges toward the real ambience.
        double noiseFloor = 60.0;
        // expander state: consecutive speech-level frames, remaining hold frames
        int expanderRun = 0;
        int expanderHold = 0;
        short[] unattenuated = new short[FRAME_SAMPLES];
        /**
         * Activation-mode pre-roll: the last couple of frames before any
         * expander attenuation, kept in a small ring. When the gate opens, they
         * are sent ahead of the trigger frame so the start of the word is kept.
         */
        short[][] preRoll = new short[PRE_ROLL_FRAMES][FRAME_SAMPLES];
        int preRollCount = 0;
        int preRollNext = 0;

        try {
            // The loop runs only while this thread is still the registered owner; a replaced
            // thread stops on its next check.
            while (running && captureThread == Thread.currentThread()) {
                if (lineDeviceGeneration != deviceGeneration) {
                    // mic changed: close the line to the old device so the
                    // configured one is opened below
                    if (line != null) {
                        line.stop();
                        line.close();
                        line = null;
                    }
                }
                if (!wantsAudio()) {
                    if (sentAnything) {
                        // capture stopped: end the open stream
                        send(new byte[0], true);
                        sentAnything = false;
                    }
                    transmitting = false;
                    lastRms = 0;
                    gateOpen = false;
                    holdRemaining = 0;
                    preRollCount = 0;
                    diagFrames = 0;
                    diagRmsSum = 0;
                    diagPeak = 0;
                    warnedSilentMic = false;
                    calibrationFramesLeft = 0;
                    if (line != null) line.stop();
                    // idle: park until the next start
                    synchronized (LOCK) {
                        // The wait sits in a loop so spurious wakeups re-check the same exit
                        // conditions before capture resumes.
                        while (running && captureThread == Thread.currentThread() && !wantsAudio()) {
                            LOCK.wait();
                        }
                    }
                    continue;
                }

                // with test input set, frames come from testInput instead of a
                // microphone, so no line is needed
                boolean testing = testInput != null;
                if (line == null && !testing) {
                    try {
                        // The generation is recorded before the open, so a device change made
                        // during the open causes another reopen on the next pass.
                        lineDeviceGeneration = deviceGeneration;
                        loggedFlow = false;
                        hpPrevIn = 0;
                        hpPrevOut = 0;
                        line = openConfiguredLine();
                        // four frames of buffer; the loop drains at 50/s
                        line.open(CAPTURE_FORMAT, FRAME_BYTES * 4);
                        OnePointSevenMod.LOG.info("Voice capture line open ({} Hz mono)",
                                (int) CAPTURE_FORMAT.getSampleRate());
                    } catch (Exception e) {
                        // a missing/unusable mic must never kill the loop:
                        // report it once, then retry after LINE_RETRY_MILLIS
                        if (!lineFailed) {
                            OnePointSevenMod.LOG.warn("Voice chat could not open a microphone: {}",
                                    e.toString());
                            com.talvatra.mc17101.voice.VoiceClientController.notifyMicUnavailable();
                        }
                        lineFailed = true;
                        line = null;
                        synchronized (LOCK) {
                            if (running && captureThread == Thread.currentThread()) {
                                // This waits for at most LINE_RETRY_MILLIS, and any notifyAll,
                                // such as a device change or a new start, cuts the wait short.
                                LOCK.wait(LINE_RETRY_MILLIS);
                            }
                        }
                        continue;
                    }
                }

                int wantedBitrate = ModConfig.voiceBitrate;
                // A bitrate change in the config replaces the encoder, so its internal state
                // starts fresh.
                if (encoder == null || encoderBitrate != wantedBitrate) {
                    encoder = new OpusEncoder(48000, 1, OpusApplication.OPUS_APPLICATION_VOIP);
                    encoder.setBitrate(wantedBitrate);
                    encoder.setComplexity(10);
                    encoder.setSignalType(OpusSignal.OPUS_SIGNAL_VOICE);
                    encoder.setUseVBR(true);
                    encoderBitrate = wantedBitrate;
                }

                // accumulate a full 20 ms frame
                int read = 0;
                if (!testing) {
                    if (!line.isActive()) {
                        // Flushing before a restart drops audio left in the line from before it
                        // was stopped.
                        line.flush();
                        line.start();
                    }
                    // Reading stops early once capture is no longer wanted; the partial frame is
                    // then dropped below.
                    while (read < FRAME_BYTES && running && wantsAudio()) {
                        int n = line.read(pcmBytes, read, FRAME_BYTES - read);
                        if (n <= 0) break;
                        read += n;
                    }
                } else {
                    read = readTestFrame(pcmBytes);
                }
                if (read < FRAME_BYTES) {
                    // Sleeping only when nothing arrived, such as when test input is exhausted,
                    // keeps the loop from spinning.
                    if (read == 0) Thread.sleep(20);
                    continue;
                }

                // bytes -> pcm, applying AGC gain (+ optional high-pass), tracking level
                boolean suppress = ModConfig.voiceNoiseSuppression;
                double gain = ModConfig.voiceInputGain * agcGain;
                long sumSquares = 0;
                double peak = 0;
                for (int i = 0; i < FRAME_SAMPLES; i++) {
                    // Little-endian: the low byte is masked to 0..255 and the high byte keeps its
                    // sign; bytes 0x00, 0x80 give -32768.
                    double s = (short) (((pcmBytes[i * 2] & 0xFF)) | (pcmBytes[i * 2 + 1] << 8));
                    if (suppress) {
                        // high-pass strips DC, rumble and hum that would
                        // otherwise register as speech and hold the gate open
                        double y = HIGH_PASS_ALPHA * (hpPrevOut + s - hpPrevIn);
                        hpPrevIn = s;
                        hpPrevOut = y;
                        s = y;
                    }
                    double sv = s * gain;
                    // The peak is taken before clamping, so the limiter sees how far the frame
                    // overshot the 16-bit range.
                    if (Math.abs(sv) > peak) peak = Math.abs(sv);
                    // The cast truncates toward zero, and the clamp keeps the value inside the
                    // short range before storing it.
                    int si = (int) sv;
                    if (si > Short.MAX_VALUE) si = Short.MAX_VALUE;
                    if (si < Short.MIN_VALUE) si = Short.MIN_VALUE;
                    pcm[i] = (short) si;
                    // Even at full scale, 960 × 32768² is about 1.03e12, which fits easily in a
                    // long.
                    sumSquares += (long) si * si;
                }
                int rms = (int) Math.sqrt(sumSquares / (double) FRAME_SAMPLES);

                // clip limiter: if this amplified frame peaked too high, pull the
                // AGC gain down so the next frames land under CLIP_PEAK
                if (peak > CLIP_PEAK) {
                    // Example: agcGain 2.0 with a peak of 45000 gives 2.0 × 30000 / 45000 ≈ 1.33,
                    // but never less than AGC_MIN.
                    agcGain = Math.max(AGC_MIN, agcGain * CLIP_PEAK / peak);
                }

                // adaptive noise floor: slow average of every frame that is
                // clearly NOT speech (< floor*3), bounded to 15..2000
                int adaptRms = rms;
                if (rms < noiseFloor * 3.0) {
                    // The floor moves 5% toward the frame level; floor 60 with rms 120 gives 63.
                    noiseFloor += (rms - noiseFloor) * 0.05;
                    if (noiseFloor < 15.0) noiseFloor = 15.0;
                    if (noiseFloor > 2000.0) noiseFloor = 2000.0;
                }
                // speech for the expander: well above the noise floor (×4, at least 120)
                boolean speechLevel = rms > Math.max(noiseFloor * 4.0, 120.0);

                // a running noise-floor calibration averages the AMBIENT level
                // BEFORE any expander attenuation, then retunes the threshold
                if (calibrationFramesLeft > 0) {
                    calibrationSum += adaptRms;
                    if (--calibrationFramesLeft == 0) {
                        // Example: ambient 100 gives a threshold of 450; ambient 1000 gives 4050,
                        // which is clamped to 4000.
                        int ambient = (int) (calibrationSum / CALIBRATION_FRAMES);
                        int threshold = Math.max(50, Math.min(4000, ambient * 4 + 50));
                        ModConfig.voiceActivationThreshold = threshold;
                        OnePointSevenMod.LOG.info(
                                "Voice gate auto-calibrated: ambient rms {}, threshold {}",
                                ambient, threshold);
                    }
                }

                // keep the clean (pre-expander) frame for the activation-mode
                // pre-roll — a copy, since the expander below scales in place
                System.arraycopy(pcm, 0, unattenuated, 0, FRAME_SAMPLES);

                // expander: EXPANDER_ATTACK_FRAMES speech-level frames in a row
                // open it for HOLD_FRAMES; while closed, the frame is attenuated
                if (suppress) {
                    if (speechLevel) {
                        // Only a run of consecutive speech frames reaches the attack count; any
                        // quiet frame resets the run to 0.
                        if (++expanderRun >= EXPANDER_ATTACK_FRAMES) expanderHold = HOLD_FRAMES;
                    } else {
                        expanderRun = 0;
                        if (expanderHold > 0) expanderHold--;
                    }
                    if (expanderHold <= 0) {
                        for (int i = 0; i < FRAME_SAMPLES; i++) {
                            pcm[i] = (short) (pcm[i] * EXPANDER_CLOSED_GAIN);
                        }
                        // The level is scaled instead of recomputed, so the gate below compares
                        // against the attenuated level.
                        rms = (int) (rms * EXPANDER_CLOSED_GAIN);
                    }
                } else {
                    expanderRun = 0;
                    expanderHold = 0;
                }
                lastRms = rms;

                // mic-test diagnostics, once a second: log the average and peak
                // level, and hint once if the mic looks silent
                if (loopbackTest) {
                    diagFrames++;
                    diagRmsSum += rms;
                    if (rms > diagPeak) diagPeak = rms;
                    // 50 frames equal one second, which is why the sum is divided by 50.
                    if (diagFrames % 50 == 0) {
                        int average = (int) (diagRmsSum / 50);
                        OnePointSevenMod.LOG.info(
                                "Mic test: avg rms {}, peak {} over the last second"
                                        + " (input gain {}, agc {})",
                                average, diagPeak,
                                ModConfig.voiceInputGain, (float) agcGain);
                        if (average < 30 && !warnedSilentMic) {
                            warnedSilentMic = true;
                            com.talvatra.mc17101.voice.VoiceClientController.notifyMicSilent();
                        }
                        diagRmsSum = 0;
                        diagPeak = 0;
                    }
                }

                // activation gate: opens at the configured threshold and stays
                // open for HOLD_FRAMES after the level drops below it
                if (rms >= ModConfig.voiceActivationThreshold) {
                    gateOpen = true;
                    holdRemaining = HOLD_FRAMES;
                } else if (gateOpen) {
                    if (--holdRemaining <= 0) gateOpen = false;
                }
                // PTT and the mic test pass every frame; only activation mode depends on the gate.
                boolean passing = pttHeld || loopbackTest || gateOpen;

                // AGC adapts only on a passing frame that carries real speech
                // energy, moving the gain toward AGC_TARGET_RMS
                boolean agcSpeech = adaptRms >= Math.max(noiseFloor * 3.0, AGC_ADAPT_FLOOR_RMS);
                if (passing && agcSpeech) {
                    // Example: adaptRms 2500 gives desired 2, so the gain is multiplied by 2^0.015
                    // ≈ 1.010. adaptRms 10000 gives 0.5^0.08 ≈ 0.946.
                    double desired = AGC_TARGET_RMS / Math.max(adaptRms, 1);
                    double rate = desired < 1.0 ? AGC_RATE_DOWN : AGC_RATE_UP;
                    agcGain = clamp(agcGain * Math.pow(desired, rate), AGC_MIN, AGC_MAX);
                }

                // activation mode keeps a small PRE-ROLL of frames from before
                // the gate opened; PTT and the mic test keep none
                boolean activationOnly = voiceActivationArmed && !pttHeld && !loopbackTest;
                // A frame that does not pass also ends any open turn with an end marker.
                if (!passing) {
                    transmitting = false;
                    if (sentAnything) {
                        send(new byte[0], true);
                        sentAnything = false;
                    }
                    if (activationOnly) {
                        // ring-buffer the clean frame for a future pre-roll
                        System.arraycopy(unattenuated, 0,
                                preRoll[preRollNext], 0, FRAME_SAMPLES);
                        preRollNext = (preRollNext + 1) % PRE_ROLL_FRAMES;
                        if (preRollCount < PRE_ROLL_FRAMES) preRollCount++;
                        // This continue skips the reset below, so the ring keeps up to
                        // PRE_ROLL_FRAMES frames between gate openings.
                        continue;
                    }
                    preRollCount = 0;
                    continue;
                }
                // fresh turn starts (activation mode only): emit the pre-roll
                // frames first, oldest -> newest, in order, then the trigger frame
                if (activationOnly && !sentAnything) {
                    for (int i = preRollCount; i > 0; i--) {
                        // Adding PRE_ROLL_FRAMES keeps the index non-negative. With next = 1 and
                        // count = 2, the order is idx 1 (oldest) and then idx 0.
                        int idx = (preRollNext - i + PRE_ROLL_FRAMES) % PRE_ROLL_FRAMES;
                        short[] old = preRoll[idx];
                        int oldLen = encoder.encode(old, 0, FRAME_SAMPLES,
                                encoded, 0, encoded.length);
                        // Pre-roll frames go straight to send, even while the mic test is on,
                        // because this branch is reached only in activation-only mode.
                        if (oldLen > 0) {
                            byte[] oldCopy = new byte[oldLen];
                            System.arraycopy(encoded, 0, oldCopy, 0, oldLen);
                            send(oldCopy, false);
                            sentAnything = true;
                        }
                    }
                }
                // The pre-roll is used once per turn; later frames in the turn are sent without
                // it.
                preRollCount = 0;

                int len = encoder.encode(pcm, 0, FRAME_SAMPLES, encoded, 0, encoded.length);
                if (len <= 0) continue;
                byte[] data = new byte[len];
                System.arraycopy(encoded, 0, data, 0, len);
                transmitting = true;
                if (!loggedFlow) {
                    loggedFlow = true;
                    OnePointSevenMod.LOG.info("Voice frames flowing ({}, rms {})",
                            loopbackTest ? "loopback" : "network", rms);
                }
                // Loopback frames do not set sentAnything, so no end marker is ever sent for a mic
                // test.
                if (loopbackTest) {
                    // local monitor: into the jitter buffer, never onto the net
                    com.talvatra.mc17101.voice.VoicePlayback.enqueueLoopback(data);
                    continue;
                }
                send(data, false);
                sentAnything = true;
            }
        } catch (InterruptedException ignored) {
            // Restores the interrupt flag that was cleared when the InterruptedException was
            // thrown.
            Thread.currentThread().interrupt();
        } catch (Exception e) {
            OnePointSevenMod.LOG.error("Voice capture stopped unexpectedly", e);
        } finally {
            // ensure an open stream is never left forever
            if (sentAnything) send(new byte[0], true);
            if (line != null) {
                line.stop();
                line.close();
            }
            // Only the current owner resets the shared flags, so an old thread cannot clear the
            // state of its replacement.
            if (captureThread == Thread.currentThread()) {
                transmitting = false;
                lastRms = 0;
                running = false; // the next start spawns a new thread
            }
        }
    }

    /** Route a frame to the network, or to the test sink when one is set. */
    private static void send(byte[] data, boolean end) {
        Consumer<byte[]> sink = testOutput;
        if (sink != null) {
            // For end markers the test sink always receives an empty array, whatever data was
            // passed.
            sink.accept(end ? new byte[0] : data);
        } else {
            NetworkHandler.sendVoiceFrame(data, end);
        }
    }

    /**
     * Feed the OFFLINE capture test: pop one synthetic mic frame off
     * {@link #testInput}, LE-encoded to 1920 bytes. Returns 0 when the test
     * input is missing or exhausted.
     */
    private static int readTestFrame(byte[] pcmBytes) {
        Iterator<short[]> source = testInput;
        if (source == null || !source.hasNext()) return 0;
        short[] frame = source.next();
        for (int i = 0; i < FRAME_SAMPLES; i++) {
            // Shorter test frames are zero-padded to 960 samples; extra samples are ignored.
            short s = i < frame.length ? frame[i] : 0;
            pcmBytes[i * 2] = (byte) (s & 0xFF);
            // The arithmetic shift keeps the sign, and the cast keeps the high byte; -1 becomes
            // 0xFF, 0xFF.
            pcmBytes[i * 2 + 1] = (byte) (s >> 8);
        }
        return FRAME_BYTES;
    }

    private static double clamp(double v, double min, double max) {
        return v < min ? min : (v > max ? max : v);
    }

    /**
     * OFFLINE capture-path test input: raw captured frames (960 shorts = one
     * 20 ms frame at 48 kHz mono) the capture loop encodes instead of reading
     * the microphone while testInput is set — the test therefore runs the PRODUCTION encode path
     * (agc, gate, Opus).
     */
    static volatile Iterator<short[]> testInput;
    /** OFFLINE capture-path test output: receives frames instead of the network. */
    static volatile Consumer<byte[]> testOutput;
}
