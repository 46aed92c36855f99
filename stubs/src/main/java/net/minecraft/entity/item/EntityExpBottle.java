// Stand-in for Minecraft 1.7.10: net.minecraft.entity.item.EntityExpBottle (no registry serves it); only what this mod uses.
package net.minecraft.entity.item;

import net.minecraft.entity.projectile.EntityThrowable;
import net.minecraft.world.World;

public class EntityExpBottle extends EntityThrowable {
    public EntityExpBottle(World world) {
        super(world);
    }
}
