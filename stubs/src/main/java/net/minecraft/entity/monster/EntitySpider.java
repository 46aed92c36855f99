// Stand-in for Minecraft 1.7.10: net.minecraft.entity.monster.EntitySpider (no registry serves it); only what this mod uses.
package net.minecraft.entity.monster;

import net.minecraft.world.World;

public class EntitySpider extends EntityMob {
    public EntitySpider(World world) {
        super(world);
    }
}
