// Stand-in for Minecraft 1.7.10: net.minecraft.entity.passive.EntityCow (no registry serves it); only what this mod uses.
package net.minecraft.entity.passive;

import net.minecraft.world.World;

public class EntityCow extends EntityAnimal {
    public EntityCow(World world) {
        super(world);
    }
}
