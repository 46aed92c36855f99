// Stand-in for Minecraft 1.7.10: net.minecraft.entity.passive.EntityWolf (no registry serves it); only what this mod uses.
package net.minecraft.entity.passive;

import net.minecraft.world.World;

public class EntityWolf extends EntityTameable {
    public EntityWolf(World world) {
        super(world);
    }
}
