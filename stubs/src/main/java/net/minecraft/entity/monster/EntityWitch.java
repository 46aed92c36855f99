// Stand-in for Minecraft 1.7.10: net.minecraft.entity.monster.EntityWitch (no registry serves it); only what this mod uses.
package net.minecraft.entity.monster;

import net.minecraft.world.World;

public class EntityWitch extends EntityMob {
    public EntityWitch(World world) {
        super(world);
    }
}
