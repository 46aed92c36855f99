// Stand-in for Minecraft 1.7.10: net.minecraft.entity.projectile.EntityEgg (no registry serves it); only what this mod uses.
package net.minecraft.entity.projectile;

public class EntityEgg extends EntityThrowable {
}
