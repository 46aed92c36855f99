// Stand-in for Minecraft 1.7.10: net.minecraft.entity.item.EntityMinecartFurnace (no registry serves it); only what this mod uses.
package net.minecraft.entity.item;

import net.minecraft.world.World;

public class EntityMinecartFurnace extends EntityMinecart {
    public double field_94111_a;
    public double field_94109_b;
    public int field_94110_c;

    public EntityMinecartFurnace(World world) {
        super(world);
    }

    public EntityMinecartFurnace(World world, double x, double y, double z) {
        super(world);
        func_70107_b(x, y, z);
    }

    protected boolean func_94108_c() {
        return false;
    }
}
