package com.talvatra.mc17101.client.music;

import cpw.mods.fml.relauncher.Side;
import cpw.mods.fml.relauncher.SideOnly;

import java.util.Locale;

/**
 * The shape of a song, in seconds from its start: where sound begins, where it reaches full
 * strength, where it leaves full strength and where the sound ends. The crossfade is planned from
 * these marks.
 */
@SideOnly(Side.CLIENT)
public final class SongAnalysis {

    /** Length of the song. */
    public final float duration;

    /** The first moment anything is heard. */
    public final float audibleStart;

    /** Where the song reaches full strength. */
    public final float introEnd;

    /** Where the song leaves full strength for good. */
    public final float tailStart;

    /** The last moment anything is heard. */
    public final float audibleEnd;

    /** The song's loud level, in dB below full scale. */
    public final float loudDb;

    /** Measured from the decoded sound; false for an estimate. */
    public final boolean measured;

    public SongAnalysis(float duration, float audibleStart, float introEnd, float tailStart, float audibleEnd,
            float loudDb, boolean measured) {
        this.duration = duration;
        this.audibleStart = audibleStart;
        this.introEnd = introEnd;
        this.tailStart = tailStart;
        this.audibleEnd = audibleEnd;
        this.loudDb = loudDb;
        this.measured = measured;
    }

    /**
     * An unmeasured guess for a song of the given length: heard at full strength from start to
     * end, so it fades in by nothing and ends hard.
     */
    public static SongAnalysis estimate(float duration) {
        return new SongAnalysis(duration, 0, 0, duration, duration, -20, false);
    }

    /** How long the song takes by itself to grow from its first sound to full strength. */
    public float naturalFadeIn() {
        return introEnd - audibleStart;
    }

    /** How long the song takes by itself to die away from full strength to silence. */
    public float naturalFadeOut() {
        return audibleEnd - tailStart;
    }

    @Override
    public String toString() {
        return String.format(Locale.ROOT, "%.1f s, sound %.1f-%.1f, full %.1f-%.1f, loud %.1f dB%s",
                duration, audibleStart, audibleEnd, introEnd, tailStart, loudDb, measured ? "" : " (estimate)");
    }
}
