// Stand-in for Minecraft 1.7.10: net.minecraft.entity.projectile.EntityPotion (no registry serves it); only what this mod uses.
package net.minecraft.entity.projectile;

public class EntityPotion extends EntityThrowable {
}
