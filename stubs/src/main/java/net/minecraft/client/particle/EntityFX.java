// Stand-in for Minecraft 1.7.10: net.minecraft.client.particle.EntityFX (no registry serves it); only what this mod uses.
package net.minecraft.client.particle;

import net.minecraft.entity.Entity;

public class EntityFX extends Entity {
}
