// Stand-in for Minecraft 1.7.10: net.minecraft.entity.passive.EntityBat (no registry serves it); only what this mod uses.
package net.minecraft.entity.passive;

import net.minecraft.entity.EntityLiving;
import net.minecraft.world.World;

public class EntityBat extends EntityLiving {
    private boolean hanging;

    public EntityBat(World world) {
        super(world);
    }

    public boolean func_82235_h() {
        return hanging;
    }

    public void func_82236_f(boolean hanging) {
        this.hanging = hanging;
    }
}
