/*
 * A wall block that takes its face icons from another block at a fixed metadata, and can be made
 * to use one chosen face of that block everywhere. It offers a single creative item and always
 * drops metadata 0.
 */
package com.talvatra.mc17101.block;

import cpw.mods.fml.relauncher.Side;
import cpw.mods.fml.relauncher.SideOnly;

import java.util.List;

import net.minecraft.block.Block;
import net.minecraft.block.BlockWall;
import net.minecraft.creativetab.CreativeTabs;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.util.IIcon;

/**
 * A single-state wall that takes its appearance from another block.
 */
public final class BlockBtbWall extends BlockWall {
    private final Block base;
    private final int baseMeta;
    private final int faceSide;

    public BlockBtbWall(Block base, int baseMeta, String registryName) {
        // Passing -1 means no fixed face, so each face shows the matching face of the base block.
        this(base, baseMeta, registryName, -1);
    }

    public BlockBtbWall(Block base, int baseMeta, String registryName, int faceSide) {
        super(base);
        this.base = base;
        this.baseMeta = baseMeta;
        this.faceSide = faceSide;
        func_149663_c(registryName);
        setHarvestLevel("pickaxe", 0);
    }

    @SideOnly(Side.CLIENT)
    @Override
    public IIcon func_149691_a(int side, int meta) {
        // A negative faceSide passes the requested side through unchanged. For example, faceSide 1
        // makes every face show the base block's side-1 icon at baseMeta.
        return base.func_149691_a(faceSide < 0 ? side : faceSide, baseMeta);
    }

    @SideOnly(Side.CLIENT)
    @Override
    public void func_149666_a(Item item, CreativeTabs tab, List list) {
        list.add(new ItemStack(item, 1, 0));
    }

    @Override
    public int func_149692_a(int meta) {
        return 0;
    }
}
