// Stand-in for Minecraft 1.7.10: net.minecraft.entity.item.EntityMinecartContainer (no registry serves it); only what this mod uses.
package net.minecraft.entity.item;

import net.minecraft.inventory.IInventory;

public class EntityMinecartContainer extends EntityMinecart implements IInventory {
}
