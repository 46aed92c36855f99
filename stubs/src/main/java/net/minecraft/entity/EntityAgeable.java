// Stand-in for Minecraft 1.7.10: net.minecraft.entity.EntityAgeable (no registry serves it); only what this mod uses.
package net.minecraft.entity;

import net.minecraft.world.World;

public abstract class EntityAgeable extends EntityCreature {
    private int growingAge;
    private float field_98056_d = -1.0F;
    private float field_98057_e;

    public EntityAgeable(World world) {
        super(world);
    }

    public int func_70874_b() {
        return growingAge;
    }

    public void func_70873_a(int age) {
        this.growingAge = age;
    }

    @Override
    public boolean func_70631_g_() {
        return growingAge < 0;
    }
}
