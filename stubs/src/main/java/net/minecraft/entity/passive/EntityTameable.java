// Stand-in for Minecraft 1.7.10: net.minecraft.entity.passive.EntityTameable (no registry serves it); only what this mod uses.
package net.minecraft.entity.passive;

import net.minecraft.world.World;

public abstract class EntityTameable extends EntityAnimal {
    private boolean tamed;

    public EntityTameable(World world) {
        super(world);
    }

    public boolean func_70909_n() {
        return tamed;
    }

    public void func_70903_f(boolean tamed) {
        this.tamed = tamed;
    }

    public String func_152113_b() {
        return "";
    }

    public void func_152115_b(String owner) {
    }
}
