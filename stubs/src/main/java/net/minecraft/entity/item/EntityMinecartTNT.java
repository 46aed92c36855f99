// Stand-in for Minecraft 1.7.10: net.minecraft.entity.item.EntityMinecartTNT (no registry serves it); only what this mod uses.
package net.minecraft.entity.item;

import net.minecraft.world.World;

public class EntityMinecartTNT extends EntityMinecart {
    public EntityMinecartTNT(World world) {
        super(world);
    }

    public EntityMinecartTNT(World world, double x, double y, double z) {
        super(world);
        func_70107_b(x, y, z);
    }

    protected void func_94103_c(double strength) {
    }
}
