// Stand-in for Minecraft 1.7.10: net.minecraft.entity.monster.EntityZombie (no registry serves it); only what this mod uses.
package net.minecraft.entity.monster;

import net.minecraft.world.World;

public class EntityZombie extends EntityMob {
    public EntityZombie(World world) {
        super(world);
    }

    public void func_82227_f(boolean child) {
    }
}
