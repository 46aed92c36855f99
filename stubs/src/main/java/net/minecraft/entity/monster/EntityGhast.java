// Stand-in for Minecraft 1.7.10: net.minecraft.entity.monster.EntityGhast (no registry serves it); only what this mod uses.
package net.minecraft.entity.monster;

import net.minecraft.entity.EntityLiving;
import net.minecraft.world.World;

public class EntityGhast extends EntityLiving implements IMob {
    public EntityGhast(World world) {
        super(world);
    }
}
