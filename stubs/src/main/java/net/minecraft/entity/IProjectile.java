// Stand-in for Minecraft 1.7.10: net.minecraft.entity.IProjectile (no registry serves it); only what this mod uses.
package net.minecraft.entity;

public interface IProjectile {
    default void func_70186_c(double x, double y, double z, float velocity, float inaccuracy) {
    }
}
