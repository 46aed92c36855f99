// Stand-in for Minecraft 1.7.10: net.minecraft.entity.projectile.EntityPotion (no registry serves it); only what this mod uses.
package net.minecraft.entity.projectile;

import net.minecraft.item.ItemStack;
import net.minecraft.world.World;

public class EntityPotion extends EntityThrowable {
    public EntityPotion(World world, double x, double y, double z, ItemStack stack) {
        super(world, x, y, z);
    }
}
