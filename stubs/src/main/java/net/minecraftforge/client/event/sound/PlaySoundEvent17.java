// Stand-in for Minecraft Forge: net.minecraftforge.client.event.sound.PlaySoundEvent17 (no registry serves it); only what this mod uses.
package net.minecraftforge.client.event.sound;

import cpw.mods.fml.common.eventhandler.Event;

public class PlaySoundEvent17 extends Event {
}
