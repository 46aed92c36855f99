// Stand-in for Minecraft 1.7.10: net.minecraft.world.gen.structure.StructureComponent (no registry serves it); only what this mod uses.
package net.minecraft.world.gen.structure;

import java.util.Random;

import net.minecraft.block.Block;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.world.World;

public abstract class StructureComponent {
    protected StructureBoundingBox field_74887_e;
    protected int field_74885_f;

    public StructureComponent() {
    }

    /**
     * Stores no type, unlike Minecraft, which keeps it.
     */
    protected StructureComponent(int type) {
        this.field_74885_f = -1;
    }

    protected void func_143012_a(NBTTagCompound tag) {
    }

    protected void func_143011_b(NBTTagCompound tag) {
    }

    public abstract boolean func_74875_a(World world, Random random, StructureBoundingBox box);

    public StructureBoundingBox func_74874_b() {
        return field_74887_e;
    }

    /**
     * Ignores the facing and z, unlike Minecraft, where the offset depends on the facing.
     */
    protected int func_74865_a(int x, int z) {
        return field_74887_e.field_78897_a + x;
    }

    protected int func_74862_a(int y) {
        return field_74885_f == -1 ? y : y + field_74887_e.field_78895_b;
    }

    protected int func_74873_b(int x, int z) {
        return field_74887_e.field_78896_c + z;
    }

    /**
     * Places nothing; Minecraft places the block when the position lies inside the box.
     */
    protected void func_151550_a(World world, Block block, int meta, int x, int y, int z, StructureBoundingBox box) {
    }

    protected void func_151549_a(World world, StructureBoundingBox box, int minX, int minY, int minZ, int maxX, int maxY, int maxZ, Block border, Block inside, boolean keepAir) {
    }

    protected boolean func_74879_a(World world, StructureBoundingBox box, Random random, int x, int y, int z, net.minecraft.util.WeightedRandomChestContent[] contents, int count) {
        return false;
    }

    protected void func_74871_b(World world, int x, int y, int z, StructureBoundingBox box) {
    }

    protected void func_151554_b(World world, Block block, int meta, int x, int y, int z, StructureBoundingBox box) {
    }
}
