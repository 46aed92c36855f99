// Stand-in for Minecraft 1.7.10: net.minecraft.entity.monster.EntityGolem (no registry serves it); only what this mod uses.
package net.minecraft.entity.monster;

import net.minecraft.entity.EntityCreature;
import net.minecraft.world.World;

public abstract class EntityGolem extends EntityCreature {
    public EntityGolem(World world) {
        super(world);
    }
}
