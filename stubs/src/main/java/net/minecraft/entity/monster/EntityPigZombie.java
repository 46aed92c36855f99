// Stand-in for Minecraft 1.7.10: net.minecraft.entity.monster.EntityPigZombie (no registry serves it); only what this mod uses.
package net.minecraft.entity.monster;

import net.minecraft.world.World;

public class EntityPigZombie extends EntityZombie {
    public EntityPigZombie(World world) {
        super(world);
    }
}
