package com.talvatra.mc17101.block;

import cpw.mods.fml.relauncher.Side;
import cpw.mods.fml.relauncher.SideOnly;

import java.util.List;

import net.minecraft.block.Block;
import net.minecraft.block.material.Material;
import net.minecraft.client.renderer.texture.IIconRegister;
import net.minecraft.creativetab.CreativeTabs;
import net.minecraft.init.Blocks;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.util.IIcon;

/**
 * The horizontal glass pane in the sixteen stained-glass colours, the colour held in the
 * metadata (0 white ... 15 black, as vanilla stained glass). Like the clear pane it shatters
 * unless mined with silk touch.
 */
public final class BlockHorizontalStainedPane extends BlockHorizontalSheet {

    /** Colour names by metadata, used in the item's unlocalized name. */
    public static final String[] COLOURS = {
        "white", "orange", "magenta", "lightBlue", "yellow", "lime", "pink", "gray",
        "silver", "cyan", "purple", "blue", "brown", "green", "red", "black"
    };

    public BlockHorizontalStainedPane() {
        // Same shape, sound and hardness as the clear horizontal glass pane.
        super(Material.field_151592_s, "glass", Block.field_149778_k, 0.5F, 0.5625F, 0.3F, true);
        func_149663_c("horizontal_stained_glass_pane");
    }

    @Override
    @SideOnly(Side.CLIENT)
    public void func_149651_a(IIconRegister reg) {
        // The icons are the vanilla stained glass ones, picked by metadata below.
    }

    @Override
    @SideOnly(Side.CLIENT)
    public IIcon func_149691_a(int side, int meta) {
        return Blocks.field_150399_cn.func_149691_a(side, meta);
    }

    /** Translucent, drawn in the second pass like vanilla stained glass. */
    @Override
    @SideOnly(Side.CLIENT)
    public int func_149701_w() {
        return 1;
    }

    /** The colour is kept on pick-block and silk touch. */
    @Override
    public int func_149692_a(int meta) {
        return meta;
    }

    @Override
    @SideOnly(Side.CLIENT)
    @SuppressWarnings({"rawtypes", "unchecked"})
    public void func_149666_a(Item item, CreativeTabs tab, List list) {
        for (int meta = 0; meta < COLOURS.length; meta++) {
            list.add(new ItemStack(item, 1, meta));
        }
    }
}
