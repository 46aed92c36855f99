// Stand-in for Minecraft 1.7.10: net.minecraft.entity.monster.EntitySnowman (no registry serves it); only what this mod uses.
package net.minecraft.entity.monster;

import net.minecraft.world.World;

public class EntitySnowman extends EntityGolem {
    public EntitySnowman(World world) {
        super(world);
    }
}
