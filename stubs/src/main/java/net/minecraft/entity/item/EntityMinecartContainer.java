// Stand-in for Minecraft 1.7.10: net.minecraft.entity.item.EntityMinecartContainer (no registry serves it); only what this mod uses.
package net.minecraft.entity.item;

import net.minecraft.inventory.IInventory;
import net.minecraft.world.World;

public abstract class EntityMinecartContainer extends EntityMinecart implements IInventory {
    public EntityMinecartContainer(World world) {
        super(world);
    }

    public EntityMinecartContainer(World world, double x, double y, double z) {
        super(world);
        func_70107_b(x, y, z);
    }
}
