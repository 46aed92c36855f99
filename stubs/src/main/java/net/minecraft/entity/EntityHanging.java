// Stand-in for Minecraft 1.7.10: net.minecraft.entity.EntityHanging (no registry serves it); only what this mod uses.
package net.minecraft.entity;

import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.world.World;

public abstract class EntityHanging extends Entity {
    public int field_82332_a;
    public int field_146063_b;
    public int field_146064_c;
    public int field_146062_d;

    public EntityHanging(World world) {
        super(world);
    }

    public EntityHanging(World world, int x, int y, int z, int direction) {
        super(world);
        this.field_146063_b = x;
        this.field_146064_c = y;
        this.field_146062_d = z;
        this.field_82332_a = direction;
    }

    public void func_82328_a(int direction) {
        this.field_82332_a = direction;
    }

    /**
     * Always true in this stub, while Minecraft checks for solid blocks behind and no other
     * hanging entity overlapping.
     */
    public boolean func_70518_d() {
        return true;
    }

    public int func_82329_d() {
        return 0;
    }

    public int func_82330_g() {
        return 0;
    }

    public void func_110128_b(Entity breaker) {
    }

    @Override
    public void func_70014_b(NBTTagCompound tag) {
    }

    @Override
    public void func_70037_a(NBTTagCompound tag) {
    }
}
