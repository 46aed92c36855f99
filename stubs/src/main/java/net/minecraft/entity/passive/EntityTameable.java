// Stand-in for Minecraft 1.7.10: net.minecraft.entity.passive.EntityTameable (no registry serves it); only what this mod uses.
package net.minecraft.entity.passive;

public class EntityTameable extends EntityAnimal {
}
