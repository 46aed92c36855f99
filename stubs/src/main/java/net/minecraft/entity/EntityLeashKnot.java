// Stand-in for Minecraft 1.7.10: net.minecraft.entity.EntityLeashKnot (no registry serves it); only what this mod uses.
package net.minecraft.entity;

import net.minecraft.world.World;

public class EntityLeashKnot extends EntityHanging {
    public EntityLeashKnot(World world) {
        super(world);
    }
}
