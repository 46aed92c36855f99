// Stand-in for Minecraft 1.7.10: net.minecraft.entity.monster.EntityMob (no registry serves it); only what this mod uses.
package net.minecraft.entity.monster;

import net.minecraft.entity.EntityCreature;
import net.minecraft.world.World;

public abstract class EntityMob extends EntityCreature implements IMob {
    public EntityMob(World world) {
        super(world);
    }

    protected boolean func_70814_o() {
        return true;
    }
}
