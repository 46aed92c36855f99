// Stand-in for Minecraft 1.7.10: net.minecraft.dispenser.BehaviorProjectileDispense (no registry serves it); only what this mod uses.
package net.minecraft.dispenser;

import net.minecraft.entity.IProjectile;
import net.minecraft.world.World;

public abstract class BehaviorProjectileDispense extends BehaviorDefaultDispenseItem {
    protected abstract IProjectile func_82499_a(World world, IPosition position);
}
