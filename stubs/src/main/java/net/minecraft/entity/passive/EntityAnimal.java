// Stand-in for Minecraft 1.7.10: net.minecraft.entity.passive.EntityAnimal (no registry serves it); only what this mod uses.
package net.minecraft.entity.passive;

import net.minecraft.entity.EntityAgeable;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.world.World;

public abstract class EntityAnimal extends EntityAgeable {
    public EntityAnimal(World world) {
        super(world);
    }

    public boolean func_70880_s() {
        return false;
    }

    public EntityPlayer func_146083_cb() {
        return null;
    }

    public void func_146082_f(EntityPlayer player) {
    }
}
