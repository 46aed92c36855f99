// Stand-in for Minecraft 1.7.10: net.minecraft.entity.item.EntityBoat (no registry serves it); only what this mod uses.
package net.minecraft.entity.item;

import net.minecraft.entity.Entity;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.world.World;

public class EntityBoat extends Entity {
    private double field_70276_b = 0.07D;
    public EntityBoat(World world) {
        super(world);
    }

    public EntityBoat(World world, double x, double y, double z) {
        super(world);
        func_70107_b(x, y, z);
    }

    @Override
    protected void func_70037_a(NBTTagCompound tag) {
    }

    @Override
    protected void func_70014_b(NBTTagCompound tag) {
    }

    /**
     * Fixed values in these three getters; the game reads them from synced entity data.
     */
    public float func_70271_g() {
        return 0.0F;
    }

    public int func_70268_h() {
        return 0;
    }

    public int func_70267_i() {
        return 1;
    }

    public void func_70270_d(boolean empty) {
    }
}
