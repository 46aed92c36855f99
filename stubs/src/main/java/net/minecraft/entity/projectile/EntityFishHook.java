// Stand-in for Minecraft 1.7.10: net.minecraft.entity.projectile.EntityFishHook (no registry serves it); only what this mod uses.
package net.minecraft.entity.projectile;

import net.minecraft.block.Block;
import net.minecraft.entity.Entity;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.world.World;

public class EntityFishHook extends Entity {
    public EntityPlayer field_146042_b;
    public Entity field_146043_c;
    private int field_146037_g = -1;
    private int field_146048_h = -1;
    private int field_146050_i = -1;
    private Block field_146046_j;
    private boolean field_146051_au;

    public EntityFishHook(World world) {
        super(world);
    }
}
