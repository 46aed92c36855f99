// Stand-in for Minecraft Forge: net.minecraftforge.event.entity.PlaySoundAtEntityEvent (no registry serves it); only what this mod uses.
package net.minecraftforge.event.entity;

public class PlaySoundAtEntityEvent extends EntityEvent {
}
