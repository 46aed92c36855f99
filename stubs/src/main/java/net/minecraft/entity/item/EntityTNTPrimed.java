// Stand-in for Minecraft 1.7.10: net.minecraft.entity.item.EntityTNTPrimed (no registry serves it); only what this mod uses.
package net.minecraft.entity.item;

import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityLivingBase;
import net.minecraft.world.World;

public class EntityTNTPrimed extends Entity {
    public int field_70516_a;
    private EntityLivingBase placer;

    public EntityTNTPrimed(World world, double x, double y, double z, EntityLivingBase placer) {
        super(world);
        func_70107_b(x, y, z);
        this.placer = placer;
    }

    public EntityLivingBase func_94083_c() {
        return placer;
    }
}
