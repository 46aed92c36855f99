package com.talvatra.mc17101.client.music;

import cpw.mods.fml.relauncher.Side;
import cpw.mods.fml.relauncher.SideOnly;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.util.ResourceLocation;

/** One song the music player can play. */
@SideOnly(Side.CLIENT)
public final class MusicSong {

    /** Stable id, used by the disabled-songs config and the recent list. */
    public final String id;

    /** The sound file. */
    public final ResourceLocation file;

    /** The sound event name, derived from the id. */
    public final ResourceLocation event;

    public final double volume;
    public final double pitch;

    /** The display title. */
    public final String title;

    /** Where the song was defined. */
    public final String source;

    public final boolean fromPack;

    public final int group;

    /** Which events may pick this song. */
    final List<ResourceLocation> events;

    /** Written by the analyser, read by the client tick. */
    private volatile SongAnalysis analysis;

    MusicSong(String id, ResourceLocation file, double volume, double pitch, String title, String source,
                       boolean fromPack, List<ResourceLocation> events, int group) {
        this.id = id;
        this.file = file;
        // Colons in the id become dots in the event path: the id "a:b" gives
        // mc17101:btb_music.a.b.
        this.event = new ResourceLocation("mc17101", "btb_music." + id.replace(':', '.'));
        this.volume = volume;
        this.pitch = pitch;
        this.title = title;
        this.source = source;
        this.fromPack = fromPack;
        // The list is copied and wrapped, so later changes to the caller's list do not reach this
        // song and callers cannot change it.
        this.events = Collections.unmodifiableList(new ArrayList<>(events));
        this.group = group;
    }

    public List<ResourceLocation> events() {
        return events;
    }

    public SongAnalysis analysis() {
        return analysis;
    }

    /**
     * Record a new analysis — unless a MEASURED one is already known and
     * this is not one.
     */
    void setAnalysis(SongAnalysis analysis) {
        // The volatile field is read once, so the check and the decision see the same analysis.
        final SongAnalysis known = this.analysis;
        // A measured analysis is never replaced by an unmeasured one; an unmeasured one may
        // replace another unmeasured one.
        if (known != null && known.measured && !analysis.measured) return;
        this.analysis = analysis;
    }

    /** Length in seconds, 0 until analysed. */
    public float duration() {
        final SongAnalysis a = analysis;
        // The field is read once, so a concurrent write cannot slip in between the null check and
        // the read.
        return a == null ? 0 : a.duration;
    }

    @Override
    public String toString() {
        return title + " (" + id + ")";
    }
}
