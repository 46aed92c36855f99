// Stand-in for Minecraft 1.7.10: net.minecraft.entity.passive.EntityPig (no registry serves it); only what this mod uses.
package net.minecraft.entity.passive;

import net.minecraft.world.World;

public class EntityPig extends EntityAnimal {
    private boolean saddled;

    public EntityPig(World world) {
        super(world);
    }

    public boolean func_70901_n() {
        return saddled;
    }

    public void func_70900_e(boolean saddled) {
        this.saddled = saddled;
    }
}
