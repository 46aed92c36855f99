// Stand-in for Minecraft 1.7.10: net.minecraft.client.particle.EntityDiggingFX (no registry serves it); only what this mod uses.
package net.minecraft.client.particle;

public class EntityDiggingFX extends EntityFX {
}
