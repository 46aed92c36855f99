// Stand-in for Minecraft 1.7.10: net.minecraft.entity.item.EntityFallingBlock (no registry serves it); only what this mod uses.
package net.minecraft.entity.item;

import net.minecraft.block.Block;
import net.minecraft.entity.Entity;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.world.World;

public class EntityFallingBlock extends Entity {
    private Block block;
    public int field_145812_b;
    public boolean field_145813_c = true;

    public EntityFallingBlock(World world) {
        super(world);
    }

    public EntityFallingBlock(World world, double x, double y, double z, Block block) {
        super(world);
        func_70107_b(x, y, z);
        this.block = block;
    }

    /**
     * Saves and loads nothing here; the game stores the block, metadata and fall time.
     */
    @Override
    protected void func_70037_a(NBTTagCompound tag) {
    }

    @Override
    protected void func_70014_b(NBTTagCompound tag) {
    }

    public Block func_145805_f() {
        return block;
    }
}
