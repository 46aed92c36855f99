// Stand-in for Minecraft 1.7.10: net.minecraft.entity.projectile.EntityFireball (no registry serves it); only what this mod uses.
package net.minecraft.entity.projectile;

import net.minecraft.entity.Entity;

public class EntityFireball extends Entity {
}
