// Stand-in for Minecraft 1.7.10: net.minecraft.entity.item.EntityMinecartHopper (no registry serves it); only what this mod uses.
package net.minecraft.entity.item;

import net.minecraft.tileentity.IHopper;
import net.minecraft.world.World;

public class EntityMinecartHopper extends EntityMinecartContainer implements IHopper {
    public EntityMinecartHopper(World world) {
        super(world);
    }

    public EntityMinecartHopper(World world, double x, double y, double z) {
        super(world);
        func_70107_b(x, y, z);
    }
}
