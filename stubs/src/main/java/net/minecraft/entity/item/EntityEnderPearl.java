// Stand-in for Minecraft 1.7.10: net.minecraft.entity.item.EntityEnderPearl (no registry serves it); only what this mod uses.
package net.minecraft.entity.item;

import net.minecraft.entity.EntityLivingBase;
import net.minecraft.entity.projectile.EntityThrowable;
import net.minecraft.world.World;

public class EntityEnderPearl extends EntityThrowable {
    public EntityEnderPearl(World world, EntityLivingBase thrower) {
        super(world, thrower);
    }
}
