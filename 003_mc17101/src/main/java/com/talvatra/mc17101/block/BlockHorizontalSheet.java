package com.talvatra.mc17101.block;

import java.util.Random;

import net.minecraft.block.Block;
import net.minecraft.block.material.Material;
import net.minecraft.creativetab.CreativeTabs;
import net.minecraft.item.Item;
import net.minecraft.world.IBlockAccess;

/**
 * A thin horizontal sheet block; glass sheets shatter instead of dropping.
 */
public class BlockHorizontalSheet extends Block {
    /**
     * When false, side faces are never drawn.
     */
    private final boolean edges;
    /**
     * Set from the material, not from a constructor flag.
     */
    private final boolean shatters;

    public BlockHorizontalSheet(Material material, String texture, SoundType sound,
            float bottomY, float topY, float hardness, boolean edges) {
        super(material);
        this.edges = edges;
        // Only glass-material sheets shatter.
        shatters = material == Material.field_151592_s;
        // Full block width and depth, but only between bottomY and topY.
        func_149676_a(0.0f, bottomY, 0.0f, 1.0f, topY, 1.0f);
        func_149658_d(texture);
        func_149672_a(sound);
        func_149711_c(hardness);
        func_149647_a(CreativeTabs.field_78031_c);
        func_149713_g(0);
    }

    @Override
    public Item func_149650_a(int meta, Random random, int fortune) {
        // Glass sheets drop nothing when broken.
        return shatters ? null : super.func_149650_a(meta, random, fortune);
    }

    @Override
    protected boolean func_149700_E() {
        // Glass sheets can still be collected with silk touch.
        return shatters || super.func_149700_E();
    }

    @Override
    public boolean func_149662_c() {
        return false;
    }

    @Override
    public boolean func_149686_d() {
        return false;
    }

    @Override
    public boolean func_149646_a(IBlockAccess world, int x, int y, int z, int side) {
        // Side faces render only when edges are enabled.
        if (side >= 2) {
            if (!edges) return false;
            // No side face between two sheets of the same block.
            if (world.func_147439_a(x, y, z) == this) return false;
        }
        // Top and bottom faces, and side faces next to other blocks, fall through to the default
        // check.
        return super.func_149646_a(world, x, y, z, side);
    }
}
