// Stand-in for Minecraft 1.7.10: net.minecraft.entity.EntityCreature (no registry serves it); only what this mod uses.
package net.minecraft.entity;

import net.minecraft.world.World;

public abstract class EntityCreature extends EntityLiving {
    protected Entity field_70789_a;

    public EntityCreature(World world) {
        super(world);
    }

    protected Entity func_70782_k() {
        return null;
    }

    public Entity func_70777_m() {
        return field_70789_a;
    }

    public void func_70784_b(Entity target) {
        this.field_70789_a = target;
    }
}
