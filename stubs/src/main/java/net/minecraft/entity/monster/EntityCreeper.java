// Stand-in for Minecraft 1.7.10: net.minecraft.entity.monster.EntityCreeper (no registry serves it); only what this mod uses.
package net.minecraft.entity.monster;

import net.minecraft.world.World;

public class EntityCreeper extends EntityMob {
    public EntityCreeper(World world) {
        super(world);
    }

    public boolean func_70830_n() {
        return false;
    }

    public boolean func_146078_ca() {
        return false;
    }

    public void func_146079_cb() {
    }
}
