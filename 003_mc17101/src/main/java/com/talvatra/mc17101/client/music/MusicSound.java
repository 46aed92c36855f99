package com.talvatra.mc17101.client.music;

import cpw.mods.fml.relauncher.Side;
import cpw.mods.fml.relauncher.SideOnly;

import net.minecraft.client.audio.ISound;
import net.minecraft.util.ResourceLocation;

/**
 * One song played through the sound handler: the song's own event in the music category, heard
 * everywhere alike, never repeated. {@link MusicPlayer} drives its volume every tick.
 */
@SideOnly(Side.CLIENT)
public final class MusicSound implements ISound {

    private final MusicSong song;

    /** The sound's own volume, kept in step with the playback's gain. */
    volatile float volume;

    MusicSound(MusicSong song, float volume) {
        this.song = song;
        this.volume = volume;
    }

    @Override
    public ResourceLocation func_147650_b() {
        return song.event;
    }

    @Override
    public boolean func_147657_c() {
        return false;
    }

    @Override
    public int func_147652_d() {
        return 0;
    }

    @Override
    public float func_147653_e() {
        return volume;
    }

    /** The song's own pitch comes with its sound entry, so the sound adds none. */
    @Override
    public float func_147655_f() {
        return 1.0F;
    }

    @Override
    public float func_147649_g() {
        return 0.0F;
    }

    @Override
    public float func_147654_h() {
        return 0.0F;
    }

    @Override
    public float func_147651_i() {
        return 0.0F;
    }

    @Override
    public ISound.AttenuationType func_147656_j() {
        return ISound.AttenuationType.NONE;
    }
}
