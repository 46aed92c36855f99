// Stand-in for Minecraft 1.7.10: net.minecraft.entity.passive.EntityOcelot (no registry serves it); only what this mod uses.
package net.minecraft.entity.passive;

public class EntityOcelot extends EntityTameable {
}
