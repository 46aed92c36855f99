// Stand-in for Minecraft 1.7.10: net.minecraft.entity.passive.EntityWolf (no registry serves it); only what this mod uses.
package net.minecraft.entity.passive;

public class EntityWolf extends EntityTameable {
}
