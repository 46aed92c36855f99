// Stand-in for Minecraft 1.7.10: net.minecraft.entity.passive.EntityVillager (no registry serves it); only what this mod uses.
package net.minecraft.entity.passive;

import net.minecraft.entity.EntityAgeable;
import net.minecraft.entity.IMerchant;
import net.minecraft.world.World;

public class EntityVillager extends EntityAgeable implements IMerchant {
    private int profession;

    public EntityVillager(World world) {
        super(world);
    }

    public EntityVillager(World world, int profession) {
        super(world);
        this.profession = profession;
    }

    public int func_70946_n() {
        return profession;
    }
}
