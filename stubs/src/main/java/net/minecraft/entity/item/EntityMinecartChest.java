// Stand-in for Minecraft 1.7.10: net.minecraft.entity.item.EntityMinecartChest (no registry serves it); only what this mod uses.
package net.minecraft.entity.item;

import net.minecraft.world.World;

public class EntityMinecartChest extends EntityMinecartContainer {
    public EntityMinecartChest(World world) {
        super(world);
    }

    public EntityMinecartChest(World world, double x, double y, double z) {
        super(world);
        func_70107_b(x, y, z);
    }
}
