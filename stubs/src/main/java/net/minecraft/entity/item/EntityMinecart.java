// Stand-in for Minecraft 1.7.10: net.minecraft.entity.item.EntityMinecart (no registry serves it); only what this mod uses.
package net.minecraft.entity.item;

import net.minecraft.entity.Entity;
import net.minecraft.util.Vec3;
import net.minecraft.world.World;

public abstract class EntityMinecart extends Entity {
    public EntityMinecart(World world) {
        super(world);
    }

    public EntityMinecart(World world, double x, double y, double z) {
        super(world);
        func_70107_b(x, y, z);
    }

    /**
     * Always null here; the game gives null only off a rail.
     */
    public Vec3 func_70489_a(double x, double y, double z) {
        return null;
    }

    public Vec3 func_70495_a(double x, double y, double z, double offset) {
        return null;
    }

    public boolean func_145818_k_() {
        return false;
    }
}
