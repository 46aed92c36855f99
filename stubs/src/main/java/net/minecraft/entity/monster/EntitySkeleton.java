// Stand-in for Minecraft 1.7.10: net.minecraft.entity.monster.EntitySkeleton (no registry serves it); only what this mod uses.
package net.minecraft.entity.monster;

import net.minecraft.entity.EntityLivingBase;
import net.minecraft.world.World;

public class EntitySkeleton extends EntityMob {
    private int skeletonType;

    public EntitySkeleton(World world) {
        super(world);
    }

    public int func_82202_m() {
        return skeletonType;
    }

    public void func_82201_a(int type) {
        this.skeletonType = type;
    }

    public void func_85036_m() {
    }

    public void func_82196_d(EntityLivingBase target, float strength) {
    }
}
