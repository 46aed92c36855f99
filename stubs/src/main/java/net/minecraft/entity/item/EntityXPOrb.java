// Stand-in for Minecraft 1.7.10: net.minecraft.entity.item.EntityXPOrb (no registry serves it); only what this mod uses.
package net.minecraft.entity.item;

import net.minecraft.entity.Entity;
import net.minecraft.world.World;

public class EntityXPOrb extends Entity {
    private int xpValue;

    public EntityXPOrb(World world) {
        super(world);
    }

    public EntityXPOrb(World world, double x, double y, double z, int value) {
        super(world);
        func_70107_b(x, y, z);
        this.xpValue = value;
    }

    public int func_70526_d() {
        return xpValue;
    }

    public static int func_70527_a(int value) {
        return value;
    }
}
