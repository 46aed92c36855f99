// Stand-in for Minecraft 1.7.10: net.minecraft.entity.item.EntityFireworkRocket (no registry serves it); only what this mod uses.
package net.minecraft.entity.item;

import net.minecraft.entity.Entity;
import net.minecraft.item.ItemStack;
import net.minecraft.world.World;

public class EntityFireworkRocket extends Entity {
    public EntityFireworkRocket(World world, double x, double y, double z, ItemStack stack) {
        super(world);
        func_70107_b(x, y, z);
    }
}
