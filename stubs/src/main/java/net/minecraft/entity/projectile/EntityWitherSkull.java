// Stand-in for Minecraft 1.7.10: net.minecraft.entity.projectile.EntityWitherSkull (no registry serves it); only what this mod uses.
package net.minecraft.entity.projectile;

public class EntityWitherSkull extends EntityFireball {
}
