// Stand-in for Minecraft 1.7.10: net.minecraft.entity.monster.EntityGiantZombie (no registry serves it); only what this mod uses.
package net.minecraft.entity.monster;

import net.minecraft.world.World;

public class EntityGiantZombie extends EntityMob {
    public EntityGiantZombie(World world) {
        super(world);
    }
}
