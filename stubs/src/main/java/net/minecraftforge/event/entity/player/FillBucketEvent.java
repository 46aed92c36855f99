// Stand-in for Minecraft Forge: net.minecraftforge.event.entity.player.FillBucketEvent (no registry serves it); only what this mod uses.
package net.minecraftforge.event.entity.player;

public class FillBucketEvent extends PlayerEvent {
}
