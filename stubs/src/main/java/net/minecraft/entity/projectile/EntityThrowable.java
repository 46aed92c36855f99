// Stand-in for Minecraft 1.7.10: net.minecraft.entity.projectile.EntityThrowable (no registry serves it); only what this mod uses.
package net.minecraft.entity.projectile;

import net.minecraft.entity.Entity;
import net.minecraft.entity.IProjectile;

public class EntityThrowable extends Entity implements IProjectile {
}
