// Stand-in for Minecraft 1.7.10: net.minecraft.entity.item.EntityMinecartHopper (no registry serves it); only what this mod uses.
package net.minecraft.entity.item;

import net.minecraft.tileentity.IHopper;

public class EntityMinecartHopper extends EntityMinecartContainer implements IHopper {
}
