// Stand-in for Minecraft 1.7.10: net.minecraft.entity.monster.EntityEnderman (no registry serves it); only what this mod uses.
package net.minecraft.entity.monster;

import net.minecraft.block.Block;
import net.minecraft.world.World;

public class EntityEnderman extends EntityMob {
    private boolean field_104003_g;
    private Block carried;
    private int carriedMeta;

    public EntityEnderman(World world) {
        super(world);
    }

    /** The block carried, or null. */
    public Block func_146080_bZ() {
        return carried;
    }

    public int func_70824_q() {
        return carriedMeta;
    }

    public void func_70817_b(int meta) {
        this.carriedMeta = meta;
    }

    public void func_70819_e(boolean screaming) {
    }

    public void func_146081_a(Block block) {
        this.carried = block;
    }
}
