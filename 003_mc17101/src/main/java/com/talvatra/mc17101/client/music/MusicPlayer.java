package com.talvatra.mc17101.client.music;

import com.talvatra.mc17101.OnePointSevenMod;
import com.talvatra.mc17101.client.gui.options.GuiBtbOptions;
import com.talvatra.mc17101.core.config.ModConfig;

import cpw.mods.fml.common.eventhandler.SubscribeEvent;
import cpw.mods.fml.common.gameevent.TickEvent;
import cpw.mods.fml.relauncher.Side;
import cpw.mods.fml.relauncher.SideOnly;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.audio.MusicTicker;
import net.minecraft.client.audio.SoundCategory;
import net.minecraft.client.audio.SoundHandler;
import net.minecraft.client.audio.SoundManager;
import net.minecraft.util.MathHelper;

import paulscode.sound.SoundSystem;

/**
 * Plays the 1.7.10 music through vanilla's sound handler, while choosing songs,
 * timing the gaps between them and crossfading itself.
 *
 * ### Crossfading
 *
 * With no gaps, the next song is started while the current one fades out: its
 * audible start meets the start of the current song's fade-out. Each tick the
 * position of every playback is read and its source volume is set from its
 * fade-in, fade-out and any handover fade.
 */
@SideOnly(Side.CLIENT)
public final class MusicPlayer {

    /**
     * The single player instance; its constructor is private, so this is the only one.
     */
    public static final MusicPlayer INSTANCE = new MusicPlayer();

    /** Normal game gaps between songs. */
    public static final int GAP_NORMAL = 0;
    /** Shorten the game's longer random gaps. */
    public static final int GAP_SHORTER = 1;
    /** Never pause; songs only cross over. */
    public static final int GAP_NONE = 2;

    public static final int POOL_BY_PLACE = 0;
    public static final int POOL_EVERYWHERE = 1;

    /** The fade-out given to a song when the music place changes. */
    static final float PLACE_FADE = 3.0F;

    /** The fade-out for user actions: play, skip and stop. */
    static final float USER_FADE = 2.0F;

    /** The out-fade when a song has no fade of its own to match. */
    static final float HARD_END_OVERLAP = 5.0F;

    /** The shortest natural fade-out that defines a crossfade window. */
    static final float MIN_OVERLAP = 4.0F;

    /** The longest crossfade window, even if a song's fade-out runs longer. */
    static final float MAX_OVERLAP = 10.0F;

    /** The longest fade-in after a song that fades out by itself. */
    static final float MAX_FADE_IN = 3.0F;

    /** A song whose own fade-in is at least this long gets no added fade-in. */
    static final float SOFT_INTRO = 2.0F;

    /** In the shorter gap mode, the cap on a gap's minimum, in ticks. */
    static final int SHORT_MIN = 600;
    /** In the shorter gap mode, the cap on a gap's maximum, in ticks. */
    static final int SHORT_MAX = 2400;

    /** The lowest volume a playing sound is given. */
    static final float SILENT = 0.0005F;

    public static volatile boolean keepAcrossWorldChange;

    private final Minecraft mc = Minecraft.func_71410_x();
    private final Random rand = new Random();

    /** The song we want to be heard; null when between songs. */
    private Playback current;

    /** Songs on their fade-out, on their way to silence. */
    private final List<Playback> fading = new ArrayList<>();

    /**
     * Ticks left before a fresh song starts: 100 ticks is five seconds at 20 ticks a second. It
     * holds Integer.MAX_VALUE while a song plays, so the countdown only restarts once the current
     * song has ended.
     */
    private int delay = 100;

    private MusicTicker.MusicType lastType;

    /** Set by stop; cleared by play, skip and resume. */
    private boolean userStopped;

    /**
     * Ids of the last songs started, newest last, capped at eight by start. pick keeps the newest
     * few out of the draw.
     */
    private final LinkedList<String> recent = new LinkedList<>();

    /** Whether the music plays on under the pause screen for the music tab. */
    private boolean previewing;

    /** Whether the game was paused on the last tick. */
    private boolean wasPaused;

    /** Game ticks elapsed, not frames. */
    private int ticks;

    /** The tick the music tab last called {@link #markTabVisible}. */
    private int tabSeenTick = -100;

    /** When onClientTick last ran, to get an honest {@code dt}. */
    private long lastNanos;

    /**
     * Only the first tick failure is logged, so a failure that repeats every tick cannot flood the
     * log.
     */
    private boolean failedOnce;

    /** Crossfade starts that failed. */
    int startFailures;

    /** Song A's position when the last crossfade handover fired. */
    float lastHandOverAt = -1;

    /** The disabled ids, rebuilt into a set only when the config array changes. */
    private String[] disabledSource;
    private Set<String> disabled = Collections.emptySet();

    /** One song playing or fading out. */
    static final class Playback {
        final MusicSong song;
        final MusicSound sound;

        /** Started by playNow rather than by the cadence. */
        final boolean manual;

        /** The sound system's source name for this sound. */
        String source;
        int startTick;

        /**
         * Where the song is, in seconds. Read from the audio's own clock when it
         * has one; {@link #audibleTime} otherwise.
         */
        float pos;
        float audibleTime;
        boolean clockWorks;

        /** The fade-in start (pos) and how long it runs; length 0 = none. */
        float fadeInStart;
        float fadeInLen;

        /** The fade-out start (pos) and how long it runs; length 0 = none. */
        float fadeOutStart = Float.MAX_VALUE;
        float fadeOutLen;

        /** Where this song is stopped. */
        float stopAt = Float.MAX_VALUE;

        /** Where this song starts the NEXT one; infinite if it has none. */
        float transitionAt = Float.MAX_VALUE;

        /** What we plan to play next, and what that song fades in for. */
        MusicSong next;
        int nextFadeKind;
        float nextFadeIn;
        boolean planned;

        /** The plan was made from measured analyses of both songs. */
        boolean plannedOnMeasurement;

        /** A handover fade-out begun at this audible time, if any. */
        float nowFadeAt = -1;
        float nowFadeLen;

        /** The gain last applied. */
        float gain = 1;
        boolean ended;

        /** An analysis used instead of the song's own. */
        SongAnalysis override;

        /** Whether {@link #next} was handed to us rather than picked locally. */
        boolean keepNext;

        Playback(MusicSong song, MusicSound sound, boolean manual) {
            this.song = song;
            this.sound = sound;
            this.manual = manual;
        }
    }

    private MusicPlayer() {
    }

    // ---------------------------------------------------------------- config

    /** Whether the sound internals this player needs are available. */
    public static boolean takesOver() {
        return SoundInternals.available();
    }

    public static int gapMode() {
        // Out-of-range config values snap to the nearest mode: 5 gives GAP_NONE and -1 gives
        // GAP_NORMAL.
        return Math.max(GAP_NORMAL, Math.min(GAP_NONE, ModConfig.musicGap));
    }

    public static int poolMode() {
        return Math.max(POOL_BY_PLACE, Math.min(POOL_EVERYWHERE, ModConfig.musicPool));
    }

    public boolean isEnabled(MusicSong song) {
        return !disabledSet().contains(song.id);
    }

    /**
     * The disabled ids, as a set for fast lookup. It is rebuilt only when the
     * config array is a different instance from the one it was built from.
     */
    private Set<String> disabledSet() {
        String[] now = ModConfig.musicDisabledSongs;
        // This is an identity check, so editing the config array in place is not noticed;
        // writeDisabled always stores a new array.
        if (now != disabledSource) {
            disabledSource = now;
            disabled = now == null ? Collections.<String>emptySet() : new HashSet<>(Arrays.asList(now));
        }
        return disabled;
    }

    /** Enabled is the default, so only the exceptions are stored. */
    public void setEnabled(MusicSong song, boolean on) {
        Set<String> set = new HashSet<>(disabledSet());
        if (on) set.remove(song.id); else set.add(song.id);
        // Sorted so the stored list does not depend on hash order.
        List<String> sorted = new ArrayList<>(set);
        Collections.sort(sorted);
        writeDisabled(sorted.toArray(new String[0]));
    }

    public void enableAll() {
        writeDisabled(new String[0]);
    }

    public int disabledCount() {
        int n = 0;
        // Counts only songs in the library; disabled ids with no matching song are not counted.
        for (MusicSong s : MusicLibrary.INSTANCE.songs()) if (!isEnabled(s)) n++;
        return n;
    }

    private static void writeDisabled(String[] ids) {
        ModConfig.musicDisabledSongs = ids;
        if (ModConfig.cfg != null) {
            ModConfig.cfg.getCategory("client").get("musicDisabledSongs").set(ids);
            // The file is saved only when the value actually changed.
            if (ModConfig.cfg.hasChanged()) ModConfig.cfg.save();
        }
    }

    /** The song we want heard; null between songs. */
    public MusicSong currentSong() {
        Playback p = current;
        return p == null ? null : p.song;
    }

    /** Elapsed seconds in the current song. */
    public float currentPosition() {
        Playback p = current;
        return p == null ? 0 : p.pos;
    }

    public boolean isStoppedByUser() {
        return userStopped;
    }

    /** Seconds until the next song starts; -1 while one plays, after a stop, or when none is due. */
    public float secondsToNext() {
        if (current != null) return -1;
        if (userStopped) return -1;
        if (delay == Integer.MAX_VALUE) return -1;
        // Ticks to seconds at 20 ticks a second: a delay of 600 reads as 30 seconds.
        return Math.max(0, delay) / 20.0F;
    }

    /** Called by the music tab while it is shown, so music keeps playing under the pause screen. */
    public void markTabVisible() {
        tabSeenTick = ticks;
    }

    // --------------------------------------------------------------- user actions

    /** Start {@code song}, intro and all, fading the others out meanwhile. */
    public boolean playNow(MusicSong song) {
        if (song == null || !ready()) return false;
        userStopped = false;
        SongAnalysis a = song.analysis();
        // A manual play gets a 0.5 s fade-in unless the song already fades in by itself. The
        // manual flag also keeps a place change from replacing it.
        Playback next = start(song, true, a != null && a.naturalFadeIn() >= SOFT_INTRO ? 0 : 0.5F);
        if (next == null) return false;
        // The new song is started before the handover because handOver clears current; the old
        // song then fades out beside it.
        handOver(USER_FADE);
        current = next;
        // Holding the delay at Integer.MAX_VALUE means no fresh song can start while this one
        // plays.
        delay = Integer.MAX_VALUE;
        return true;
    }

    /** Crossfade to a new song from the current place. */
    public boolean skip() {
        if (!ready()) return false;
        userStopped = false;
        MusicTicker.MusicType type = mc.func_147109_W();
        MusicSong song = pick(type, currentSong());
        if (song == null) return false;
        SongAnalysis a = song.analysis();
        Playback next = start(song, false, a != null && a.naturalFadeIn() >= SOFT_INTRO ? 0 : 1.0F);
        if (next == null) return false;
        handOver(USER_FADE);
        current = next;
        delay = Integer.MAX_VALUE;
        return true;
    }

    /** Fade out and start nothing until resumed or a song is played. */
    public void stop() {
        userStopped = true;
        handOver(USER_FADE);
    }

    /** Undo {@link #stop}; the next song starts right away. */
    public void resume() {
        userStopped = false;
        delay = 0;
    }

    /** Whether the sound system is loaded and usable. */
    private boolean ready() {
        if (!SoundInternals.available()) return false;
        SoundManager manager = SoundInternals.manager(mc.func_147118_V());
        return SoundInternals.loaded(manager) && SoundInternals.system(manager) != null;
    }

    /**
     * Hand whatever is playing to a fade and forget it. Used by actions that do
     * not wait for a song boundary.
     */
    private void handOver(float fade) {
        Playback p = current;
        if (p == null) return;
        fadeNow(p, fade);
        fading.add(p);
        current = null;
    }

    /** Begin a fade now. Never restarts one already running. */
    private static void fadeNow(Playback p, float seconds) {
        // A second handover keeps the first fade's start and length, so the volume never jumps
        // back up.
        if (p.nowFadeAt >= 0) return;
        p.nowFadeAt = p.audibleTime;
        p.nowFadeLen = seconds;
    }

    // --------------------------------------------------------------------- tick

    @SubscribeEvent
    public void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        try {
            tick();
        } catch (Throwable failure) {
            // Music must never crash the client. Say so once and carry on.
            if (!failedOnce) {
                failedOnce = true;
                OnePointSevenMod.LOG.error("Music player tick failed", failure);
            }
        }
    }

    private void tick() {
        ticks++;
        if (!SoundInternals.available()) return;

        SoundHandler handler = mc.func_147118_V();
        SoundManager manager = SoundInternals.manager(handler);
        final SoundSystem system = SoundInternals.system(manager);

        long now = System.nanoTime();
        // The first tick assumes one 20 Hz tick. Later gaps are capped at half a second so a stall
        // does not leap through a fade.
        float dt = lastNanos == 0L ? 0.05F : Math.min(0.5F, (now - lastNanos) / 1_000_000_000.0F);
        lastNanos = now;

        if (system == null || !SoundInternals.loaded(manager)) return;

        // While paused, music plays on only while the music tab is shown.
        boolean paused = mc.func_147113_T();
        // Preview needs both a music-tab call within the last 3 ticks and that screen being open,
        // so leaving the tab stops the preview soon after.
        boolean preview = paused && ticks - tabSeenTick <= 3 && mc.field_71462_r instanceof GuiBtbOptions;
        syncPreview(system, paused, preview);

        // Time only advances while the music can be heard.
        boolean audible = !paused || preview;

        float level = mc.field_71474_y.func_151438_a(SoundCategory.MUSIC);
        if (level <= 0 && (current != null || !fading.isEmpty())) {
            // Music turned off: stop everything at once.
            for (Playback p : all()) handler.func_147683_b(p.sound);
            current = null;
            fading.clear();
            // With no gaps the next song may start as soon as the music level comes back;
            // otherwise a normal random gap is drawn.
            delay = gapMode() == GAP_NONE ? 0 : randomGap(mc.func_147109_W(), false);
        }

        // When the music cannot be heard, dt is 0, so fades and the counted clock hold still.
        if (current != null) update(current, manager, system, audible ? dt : 0, level);

        Iterator<Playback> it = fading.iterator();
        while (it.hasNext()) {
            Playback p = it.next();
            update(p, manager, system, audible ? dt : 0, level);
            if (p.ended) it.remove();
        }
        // This happens when the source vanished or the planned stop was reached with no song
        // planned after it.
        if (current != null && current.ended) {
            // The current song ended with nothing after it: wait a gap.
            current = null;
            // Taking the minimum keeps a shorter delay that is already pending, such as 0 from
            // resume. While playing, the delay is Integer.MAX_VALUE, so the random gap wins.
            delay = gapMode() == GAP_NONE ? 0 : Math.min(randomGap(mc.func_147109_W(), false), delay);
        }

        // Nothing new starts and no place change is handled while the music is silent under the
        // pause screen.
        if (!audible) return;

        MusicTicker.MusicType type = mc.func_147109_W();

        // A change of music place hands the current song over.
        if (lastType != null && type != lastType) placeChanged(type);
        lastType = type;

        // User stop, music silenced, sound off: start nothing.
        if (userStopped || level <= 0 || mc.field_71474_y.func_151438_a(SoundCategory.MASTER) <= 0) {
            return;
        }

        if (current == null) {
            // The decrement happens after the check, so a delay of 0 starts the song on this same
            // tick.
            if (delay-- <= 0) startFresh(type);
        } else if (gapMode() == GAP_NONE) {
            crossfadeStep(type);
        }
    }

    /** Keep the sources playing or paused to match the pause screen. */
    private void syncPreview(SoundSystem system, boolean paused, boolean preview) {
        if (!paused) {
            if (wasPaused) {
                // Unpaused: resume whatever the pause stopped.
                for (Playback p : all()) if (p.source != null && !p.ended) system.play(p.source);
            }
            wasPaused = false;
            previewing = false;
            return;
        }
        wasPaused = true;
        // While paused, sources are only touched when the preview state flips, not on every tick.
        if (preview == previewing) return;
        previewing = preview;
        for (Playback p : all()) {
            if (p.source == null) continue;
            if (preview) system.play(p.source);
            else system.pause(p.source);
        }
    }

    private List<Playback> all() {
        List<Playback> list = new ArrayList<>(fading);
        if (current != null) list.add(current);
        return list;
    }

    /**
     * Advance a playback and give its source this tick's equal-power gain, or
     * stop it once a fade has finished or its planned stop is reached.
     */
    private void update(Playback p, SoundManager manager, SoundSystem system, float dt, float level) {
        if (p.ended) return;
        String source = SoundInternals.sourceOf(manager, p.sound);
        if (source == null) {
            // The sound is gone: this playback is over.
            p.ended = true;
            return;
        }
        p.source = source;

        p.audibleTime += dt;
        // Use the source's own clock once it reports one; until then, count
        // audible time.
        float ms = system.millisecondsPlayed(source);
        // A reading of 0 means the clock has not started. After it has once reported, a 0 keeps
        // the last position instead of falling back to counted time.
        if (ms > 0) {
            p.clockWorks = true;
            p.pos = ms / 1000.0F;
        } else if (!p.clockWorks) {
            p.pos = p.audibleTime;
        }

        // Fades compose multiplicatively.
        float g = 1;
        if (p.fadeInLen > 0) {
            float x = (p.pos - p.fadeInStart) / p.fadeInLen;
            // A quarter sine in and a quarter cosine out keep the summed power steady, since sin²
            // + cos² = 1. Halfway through a fade-in, x = 0.5 gives a gain of about 0.707.
            g *= x <= 0 ? 0 : x >= 1 ? 1 : MathHelper.func_76126_a(x * (float) Math.PI / 2.0F);
        }
        if (p.fadeOutLen > 0 && p.pos > p.fadeOutStart) {
            float x = (p.pos - p.fadeOutStart) / p.fadeOutLen;
            g *= x >= 1 ? 0 : MathHelper.func_76134_b(x * (float) Math.PI / 2.0F);
        }
        boolean faded = false;
        if (p.nowFadeAt >= 0) {
            // Measured in audible time, so the fade waits while the music is paused.
            float x = (p.audibleTime - p.nowFadeAt) / p.nowFadeLen;
            if (x >= 1) faded = true;
            else g *= MathHelper.func_76134_b(Math.max(0.0F, x) * (float) Math.PI / 2.0F);
        }
        // This is read from the song position, so it is true once the planned fade-out has fully
        // run.
        boolean fadedOut = p.fadeOutLen > 0 && p.pos >= p.fadeOutStart + p.fadeOutLen;

        // Stop once any fade has finished or the planned stop is reached.
        if (faded || fadedOut || p.pos >= p.stopAt) {
            mc.func_147118_V().func_147683_b(p.sound);
            p.gain = 0;
            p.ended = true;
            return;
        }
        p.gain = g;

        // Keep the sound's own volume in step, never fully silent.
        p.sound.volume = Math.max(SILENT, g);

        // Apply the song's volume and the music level to the source directly.
        float volume = (float) Math.max(0, Math.min(1, g * p.song.volume * level));
        system.setVolume(source, volume);
    }

    // ----------------------------------------------------- cadence and crossfade

    /** The music place changed: hand the song over, crossfading when there are no gaps. */
    private void placeChanged(MusicTicker.MusicType type) {
        final Playback p = current;
        // Manual plays are kept across place changes.
        if (p == null || p.manual) return;

        if (gapMode() == GAP_NONE) {
            // No gaps means no silence: hand off to a song the new place calls for.
            MusicSong song = pick(type, p.song);
            if (song == null) { handOver(PLACE_FADE); return; }
            SongAnalysis a = song.analysis();
            // The replacement is started before the handover so that handOver fades the old
            // current. If it gets no source, the next attempt comes 20 ticks later.
            Playback next = start(song, false, a != null && a.naturalFadeIn() >= SOFT_INTRO ? 0 : 2.5F);
            handOver(PLACE_FADE);
            if (next != null) current = next;
            delay = next != null ? Integer.MAX_VALUE : 20;
        } else {
            handOver(PLACE_FADE);
            // After a place change the wait is drawn between 0 and half the place's minimum gap.
            delay = randomGap(type, true);
        }
    }

    /** Start a song after a gap; with no gaps, it fades in unless it fades in by itself. */
    private void startFresh(MusicTicker.MusicType type) {
        MusicSong song = pick(type, null);
        // An empty pool is tried again in 100 ticks. A song with no source is retried sooner, in
        // 40 ticks.
        if (song == null) { delay = 100; return; }
        float fadeIn = 0;
        if (gapMode() == GAP_NONE) {
            SongAnalysis a = song.analysis();
            fadeIn = a != null && a.naturalFadeIn() >= SOFT_INTRO ? 0 : 1.5F;
        }
        Playback p = start(song, false, fadeIn);
        if (p == null) { delay = 40; return; }
        current = p;
        delay = Integer.MAX_VALUE;
    }

    /** Play {@code song} through the sound handler; null if it got no source. */
    private Playback start(MusicSong song, boolean manual, float fadeIn) {
        SongAnalyzer.INSTANCE.request(song, true);
        // A song that will fade in starts near silence, so nothing is heard loudly before the
        // first update sets its gain.
        MusicSound sound = new MusicSound(song, fadeIn > 0 ? SILENT : 1.0F);

        SoundHandler handler = mc.func_147118_V();
        handler.func_147682_a(sound);

        // No source means the sound handler dropped it; it must not be counted
        // as playing.
        SoundManager manager = SoundInternals.manager(handler);
        // The source is looked up right after play; none means the handler did not take the sound.
        String source = SoundInternals.sourceOf(manager, sound);
        if (source == null) {
            return null;
        }

        Playback p = new Playback(song, sound, manual);
        p.source = source;
        p.startTick = ticks;
        if (fadeIn > 0) {
            SongAnalysis a = song.analysis();
            // The fade-in is measured from the audible start, so a silent lead-in does not use up
            // the fade.
            p.fadeInStart = a != null ? a.audibleStart : 0.0F;
            p.fadeInLen = fadeIn;
            p.gain = 0;
        }
        recent.addLast(song.id);
        while (recent.size() > 8) recent.removeFirst();
        return p;
    }

    // ------------------------------------------------------------- picking

    /** Every enabled song for {@code type}'s place, or every enabled song when the pool is everywhere. */
    public List<MusicSong> pool(MusicTicker.MusicType type) {
        List<MusicSong> base = poolMode() == POOL_EVERYWHERE
                ? MusicLibrary.INSTANCE.songs()
                : MusicLibrary.INSTANCE.forEvent(type.func_148635_a());
        List<MusicSong> out = new ArrayList<>();
        for (MusicSong s : base) if (isEnabled(s)) out.add(s);
        return out;
    }

    /** The next song for this place, with the recent tail kept out unless forced. */
    MusicSong pick(MusicTicker.MusicType type, MusicSong exclude) {
        List<MusicSong> pool = pool(type);
        // A pool with a single song may repeat it; the exclusion only applies when there is an
        // alternative.
        if (exclude != null && pool.size() > 1) pool.remove(exclude);
        if (pool.isEmpty()) return null;

        // Avoid the last few songs, but always leave at least one to pick.
        int avoid = Math.min(3, pool.size() - 1);
        List<MusicSong> fresh = new ArrayList<>(pool);
        int i = recent.size() - 1;
        for (int skipped = 0; i >= 0 && skipped < avoid; i--, skipped++) {
            String id = recent.get(i);
            Iterator<MusicSong> it = fresh.iterator();
            while (it.hasNext()) if (it.next().id.equals(id)) it.remove();
        }
        // If every song was filtered out, fall back to the whole pool; it is non-empty here, so
        // nextInt gets a positive bound.
        List<MusicSong> from = fresh.isEmpty() ? pool : fresh;
        return from.get(rand.nextInt(from.size()));
    }

    /**
     * A random gap in ticks, honouring the user's gap mode; a place change
     * waits at most half the place's minimum.
     */
    int randomGap(MusicTicker.MusicType type, boolean placeChange) {
        int min = type.func_148634_b();
        int max = type.func_148633_c();
        if (gapMode() == GAP_NONE) return 0;
        // A minimum of Integer.MAX_VALUE is left as it is, not shortened.
        if (gapMode() == GAP_SHORTER && min != Integer.MAX_VALUE) {
            min = Math.min(min, SHORT_MIN);
            max = Math.min(max, SHORT_MAX);
        }
        if (placeChange) return MathHelper.func_76136_a(rand, 0, min / 2);
        return MathHelper.func_76136_a(rand, min, max);
    }

    // ------------------------------------------------------------- crossfade

    /**
     * Plan the crossfade for the current song and start the next song when it
     * is due.
     *
     * The next song is chosen when the plan is first made; a replan once both
     * songs are measured keeps it.
     */
    private void crossfadeStep(MusicTicker.MusicType type) {
        Playback a = current;

        // Never fade into a song the current pool no longer holds.
        if (a.next != null && !pool(type).contains(a.next)) {
            a.next = null;
            a.planned = false;
        }

        // Replan once when both songs become measured, if there is still time.
        boolean measuredNow = !a.plannedOnMeasurement && measured(a) && measured(a.next);
        // A replan on measurement happens only while there is at least a second left before the
        // planned handover.
        if (!a.planned || (measuredNow && a.pos < a.transitionAt - 1)) {
            plan(a, type, !a.planned);
        }
        // A song with nothing planned after it plays out, and the tick's end handles it.
        if (!a.planned || a.next == null || a.pos < a.transitionAt) return;

        Playback b = start(a.next, false, a.nextFadeIn);
        if (b == null) {
            // Retry shortly rather than leaving A with nothing after it.
            startFailures++;
            // Retries two song-seconds later, keeping A's fade-out plan.
            a.transitionAt = a.pos + 2;
            return;
        }

        lastHandOverAt = a.pos;

        // A moves to the fading list and keeps its planned fade-out and stop.
        fading.add(a);
        current = b;

        // A handover after A's fade-out is under way: replace the planned
        // fade-out with a quick fade from here.
        if (a.pos > a.fadeOutStart + 0.5F) {
            a.fadeOutLen = 0;
            fadeNow(a, Math.max(1.5F, Math.min(HARD_END_OVERLAP, a.stopAt - a.pos)));
        }
    }

    /** A song with a measured shape. */
    private static boolean measured(MusicSong song) {
        return song != null && song.analysis() != null && song.analysis().measured;
    }

    /** Whether the analysis a playback is planned from is measured. */
    private static boolean measured(Playback p) {
        SongAnalysis a = analysisOf(p);
        return a != null && a.measured;
    }

    private static SongAnalysis analysisOf(Playback p) {
        return p.override != null ? p.override : p.song.analysis();
    }

    /**
     * Work out when the current song fades out and stops, when the next one
     * starts and how long it fades in. Nothing is planned while the current
     * song has no analysis.
     */
    private void plan(Playback a, MusicTicker.MusicType type, boolean pickAgain) {
        // Pick the next song on a first plan unless it was pinned, or when there is none.
        if (pickAgain && !a.keepNext || a.next == null) {
            a.next = pick(type, a.song);
            if (a.next != null) SongAnalyzer.INSTANCE.request(a.next, true);
        }
        SongAnalysis A = analysisOf(a);
        // With no analysis, planned stays false, so crossfadeStep tries again on every tick.
        if (A == null) return;
        a.planned = true;
        a.plannedOnMeasurement = A.measured && measured(a.next);
        if (a.next == null) {
            a.transitionAt = Float.MAX_VALUE;
            return;
        }

        // Plan against an estimate until the next song is analysed.
        SongAnalysis B = a.next.analysis();
        // B is re-read on every plan, so a later analysis replaces the estimate when the song is
        // planned again.
        if (B == null) B = SongAnalysis.estimate(0);
        float[] plan = transition(A, B);
        a.fadeOutStart = plan[0];
        a.fadeOutLen = plan[1];
        a.stopAt = plan[2];
        a.transitionAt = plan[3];
        a.nextFadeIn = plan[4];
    }

    /**
     * The crossfade from A into B as {@code {fadeOutStart, fadeOutLen, stopAt,
     * transitionAt, nextFadeIn}}.
     *
     * A fades out until its audible end and is stopped a little after it. B is
     * started so that its audible start meets the start of A's fade-out. B gets
     * no fade-in when it fades in by itself.
     */
    public static float[] transition(SongAnalysis A, SongAnalysis B) {
        final float end = A.audibleEnd;
        float natural = A.naturalFadeOut();
        boolean fadesByItself = natural >= MIN_OVERLAP;
        float overlap = fadesByItself
                ? Math.max(MIN_OVERLAP, Math.min(MAX_OVERLAP, natural * 0.6F))
                : HARD_END_OVERLAP;

        // never fade across more than a quarter of a short song
        overlap = Math.min(overlap, Math.max(1.5F, A.duration * 0.25F));

        // Worked example: audibleEnd 180 with a natural fade-out of 8 gives overlap max(4, min(10,
        // 4.8)) = 4.8 and a fade-out start of 175.2. With B's audible start at 1.5 and no soft
        // intro, the result is {175.2, 4.8, 180.3, 173.7, 3}.
        float fadeOutStart = Math.max(0.0F, end - overlap);
        float fadeIn;
        if (B.naturalFadeIn() >= SOFT_INTRO) fadeIn = 0;
        else fadeIn = fadesByItself ? Math.min(MAX_FADE_IN, overlap) : overlap;

        // Starting B this early makes its audible start land on A's fade-out start. The value is
        // clamped at 0.
        float transitionAt = Math.max(0.0F, fadeOutStart - B.audibleStart);
        // A is stopped 0.3 s after its audible end.
        return new float[] {fadeOutStart, end - fadeOutStart, end + 0.3F, transitionAt, fadeIn};
    }

    // ----------------------------------------------------- library rebuilt

    /** The library was reloaded: forget every playback and wait before the next song. */
    void onLibraryRebuilt() {
        current = null;
        fading.clear();
        previewing = false;
        MusicTicker.MusicType type = lastType != null ? lastType : MusicTicker.MusicType.MENU;
        // Waits at least 100 ticks after a rebuild, or 20 ticks with no gaps.
        delay = gapMode() == GAP_NONE ? 20 : Math.max(100, randomGap(type, false));
    }

    // ------------------------------------------------------------ realtime seams

    /** Current playbacks as {@code [id, gain, pos, isCurrent, manual]}. */
    List<Object[]> stateForTest() {
        List<Object[]> out = new ArrayList<>();
        for (Playback p : all()) {
            out.add(new Object[] {p.song.id, p.gain, p.pos, p == current, p.manual});
        }
        return out;
    }

    /**
     * Rewrite the current song's shape so its audible end falls {@code seconds}
     * from now, and make it plan again. A given {@code next} is pinned as the
     * song that follows.
     */
    boolean endSoonForTest(float seconds, MusicSong next) {
        Playback a = current;
        if (a == null) return false;
        if (next != null) {
            a.next = next;
            a.keepNext = true;
        }
        float end = a.pos + seconds;
        // The rewritten length is kept at least 0.2 s past the new end.
        float len = Math.max(end + 0.2F, a.song.duration());
        a.override = new SongAnalysis(len, 0, 0, end, end, -20, true);
        a.planned = false;
        a.plannedOnMeasurement = false;
        return true;
    }

    /** Whether the engine reported a position — false means we ran the clock. */
    boolean clockWorksForTest() {
        final Playback p = current;
        return p != null && p.clockWorks;
    }

    int delayForTest() {
        return delay;
    }

    void setDelayForTest(int ticks) {
        delay = ticks;
    }

    /** Where the current song's crossfade is planned to begin; -1 = no current song. */
    float plannedTransitionForTest() {
        final Playback p = current;
        return p == null ? -1.0F : p.transitionAt;
    }

    /** How long the planned next song fades in; -1 = no current song. */
    float plannedFadeInForTest() {
        final Playback p = current;
        return p == null ? -1.0F : p.nextFadeIn;
    }

    /** What the current song has planned to follow it; null = nothing planned. */
    MusicSong plannedNextForTest() {
        final Playback p = current;
        return p == null ? null : p.next;
    }

    boolean previewingForTest() {
        return previewing;
    }
}
