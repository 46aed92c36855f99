// Stand-in for Minecraft 1.7.10: net.minecraft.entity.monster.EntityMagmaCube (no registry serves it); only what this mod uses.
package net.minecraft.entity.monster;

import net.minecraft.world.World;

public class EntityMagmaCube extends EntitySlime {
    public EntityMagmaCube(World world) {
        super(world);
    }
}
