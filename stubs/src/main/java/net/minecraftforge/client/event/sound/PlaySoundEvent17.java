// Stand-in for Minecraft Forge: net.minecraftforge.client.event.sound.PlaySoundEvent17 (no registry serves it); only what this mod uses.
package net.minecraftforge.client.event.sound;

import cpw.mods.fml.common.eventhandler.Event;
import net.minecraft.client.audio.ISound;
import net.minecraft.client.audio.SoundCategory;
import net.minecraft.client.audio.SoundManager;

public class PlaySoundEvent17 extends Event {
    public final ISound sound;
    public final String name;
    public ISound result;

    public PlaySoundEvent17(SoundManager manager, ISound sound, SoundCategory category) {
        this.sound = sound;
        this.name = sound.func_147650_b().func_110623_a();
        this.result = sound;
    }
}
