// Stand-in for Minecraft Forge: net.minecraftforge.event.entity.EntityStruckByLightningEvent (no registry serves it); only what this mod uses.
package net.minecraftforge.event.entity;

public class EntityStruckByLightningEvent extends EntityEvent {
}
