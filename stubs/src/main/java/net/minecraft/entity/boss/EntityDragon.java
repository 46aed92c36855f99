// Stand-in for Minecraft 1.7.10: net.minecraft.entity.boss.EntityDragon (no registry serves it); only what this mod uses.
package net.minecraft.entity.boss;

import net.minecraft.entity.EntityLiving;
import net.minecraft.entity.monster.IMob;
import net.minecraft.world.World;

public class EntityDragon extends EntityLiving implements IBossDisplayData, IMob {
    public EntityDragon(World world) {
        super(world);
    }
}
