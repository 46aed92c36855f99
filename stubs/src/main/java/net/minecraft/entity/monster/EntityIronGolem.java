// Stand-in for Minecraft 1.7.10: net.minecraft.entity.monster.EntityIronGolem (no registry serves it); only what this mod uses.
package net.minecraft.entity.monster;

import net.minecraft.world.World;

public class EntityIronGolem extends EntityGolem {
    public EntityIronGolem(World world) {
        super(world);
    }
}
