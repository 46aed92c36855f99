/*
 * Implements one block with two variants chosen by metadata, 0 and 1, each showing the top texture
 * of a vanilla block on all six faces. The variant also sets hardness and explosion resistance and
 * is kept in the dropped item, and the creative tab lists both.
 */
package com.talvatra.mc17101.block;

import cpw.mods.fml.relauncher.Side;
import cpw.mods.fml.relauncher.SideOnly;

import java.util.List;

import net.minecraft.block.Block;
import net.minecraft.block.material.Material;
import net.minecraft.client.renderer.texture.IIconRegister;
import net.minecraft.creativetab.CreativeTabs;
import net.minecraft.entity.Entity;
import net.minecraft.init.Blocks;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.util.IIcon;
import net.minecraft.world.World;

public final class BlockSeamless extends Block {

    /**
     * Any metadata other than 1 is treated as the stone variant by every method here.
     */
    private static final int META_STONE = 0;
    private static final int META_SANDSTONE = 1;

    public BlockSeamless() {
        super(Material.field_151576_e);
        func_149711_c(1.5F);
        func_149752_b(10.0F);
        func_149647_a(CreativeTabs.field_78030_b);
        func_149663_c("seamless_block");
    }

    @Override
    @SideOnly(Side.CLIENT)
    public void func_149651_a(IIconRegister reg) {
        // meta drives the icon
    }

    // -------------------------------------------------- Texture and metadata

    @Override
    @SideOnly(Side.CLIENT)
    public IIcon func_149691_a(int side, int meta) {
        // Every face uses side 1 of the borrowed block, so all six faces look the same.
        switch (meta) {
            case META_SANDSTONE:
                return Blocks.field_150322_A.func_149691_a(1, 0);
            case META_STONE:
            default:
                return Blocks.field_150334_T.func_149691_a(1, 0);
        }
    }

    /**
     * Drops keep the metadata, so each variant returns as itself.
     */
    @Override
    public int func_149692_a(int meta) { return meta; }

    // ------------------------------------------------ Hardness and resistance

    @Override
    public float func_149712_f(World world, int x, int y, int z) {
        // Hardness is read per position, overriding the 1.5 set in the constructor for variant 1
        // only.
        return (world.func_72805_g(x, y, z) == META_SANDSTONE) ? 0.8F : 1.5F;
    }

    @Override
    public float getExplosionResistance(Entity exploder, World world, int x, int y,
            int z, double explosionX, double explosionY, double explosionZ) {
        // Variant 1 gets a resistance of 0.8; the other variant keeps the inherited value.
        return (world.func_72805_g(x, y, z) == META_SANDSTONE) ? 0.8F : super.getExplosionResistance(exploder,
                world, x, y, z, explosionX, explosionY, explosionZ);
    }

    // ------------------------------------------------------------ Creative tab

    @Override
    @SideOnly(Side.CLIENT)
    @SuppressWarnings({"rawtypes", "unchecked"})
    public void func_149666_a(Item item, CreativeTabs tab, List list) {
        // Lists one stack per variant, stone first.
        list.add(new ItemStack(item, 1, META_STONE));
        list.add(new ItemStack(item, 1, META_SANDSTONE));
    }
}
