// Stand-in for Minecraft 1.7.10: net.minecraft.entity.item.EntityMinecartEmpty (no registry serves it); only what this mod uses.
package net.minecraft.entity.item;

public class EntityMinecartEmpty extends EntityMinecart {
}
