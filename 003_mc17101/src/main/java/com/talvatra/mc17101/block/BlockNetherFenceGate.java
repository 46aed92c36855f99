package com.talvatra.mc17101.block;

import cpw.mods.fml.relauncher.Side;
import cpw.mods.fml.relauncher.SideOnly;

import net.minecraft.block.BlockFenceGate;
import net.minecraft.block.material.Material;
import net.minecraft.client.renderer.texture.IIconRegister;
import net.minecraft.creativetab.CreativeTabs;
import net.minecraft.init.Blocks;
import net.minecraft.util.IIcon;

/**
 * Nether Fence Gate. Behaves like the vanilla
 * {@link net.minecraft.block.BlockFenceGate} but reports stone material
 * and uses the Nether brick texture.
 */
public final class BlockNetherFenceGate extends BlockFenceGate {

    public BlockNetherFenceGate() {
        super();
        func_149711_c(2.0F);
        func_149752_b(10.0F);
        func_149672_a(field_149769_e);
        func_149663_c("nether_fence_gate");
        func_149647_a(CreativeTabs.field_78031_c);
        setHarvestLevel("pickaxe", 0);             // needs any pickaxe
    }

    /** Reports stone material instead of the gate's wood. */
    @Override
    public Material func_149688_o() {
        // Only this getter reports stone. The superclass constructor still sets the material it
        // passes itself.
        return Material.field_151576_e;
    }

    @SideOnly(Side.CLIENT)
    @Override
    public void func_149651_a(IIconRegister register) {
        this.field_149761_L = register.func_94245_a("minecraft:nether_brick");
    }

    /** delegate to the vanilla Nether-brick block's icon */
    @SideOnly(Side.CLIENT)
    @Override
    public IIcon func_149691_a(int side, int meta) {
        // Meta 0 is always passed, so the gate's own meta bits never change which icon is shown.
        return Blocks.field_150385_bj.func_149691_a(side, 0);
    }
}
