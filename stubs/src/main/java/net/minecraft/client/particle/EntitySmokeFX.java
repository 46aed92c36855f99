// Stand-in for Minecraft 1.7.10: net.minecraft.client.particle.EntitySmokeFX (no registry serves it); only what this mod uses.
package net.minecraft.client.particle;

public class EntitySmokeFX extends EntityFX {
}
