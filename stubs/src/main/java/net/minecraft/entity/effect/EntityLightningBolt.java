// Stand-in for Minecraft 1.7.10: net.minecraft.entity.effect.EntityLightningBolt (no registry serves it); only what this mod uses.
package net.minecraft.entity.effect;

import net.minecraft.entity.Entity;
import net.minecraft.world.World;

public class EntityLightningBolt extends Entity {
    public EntityLightningBolt(World world, double x, double y, double z) {
        super(world);
        func_70107_b(x, y, z);
    }
}
