/*
 * A half-size, non-opaque block backed by a TileEntityEndermanHead, with its facing stored in
 * metadata at placement. Its power query returns 15 while the tile entity reports being watched
 * and 0 otherwise, and the second power query always returns 0. It is always harvestable and uses
 * the obsidian icon.
 */
package com.talvatra.mc17101.block;

import com.talvatra.mc17101.tileentity.TileEntityEndermanHead;

import cpw.mods.fml.relauncher.Side;
import cpw.mods.fml.relauncher.SideOnly;

import net.minecraft.block.BlockContainer;
import net.minecraft.block.material.Material;
import net.minecraft.client.renderer.texture.IIconRegister;
import net.minecraft.creativetab.CreativeTabs;
import net.minecraft.entity.EntityLivingBase;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.item.ItemStack;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.MathHelper;
import net.minecraft.world.IBlockAccess;
import net.minecraft.world.World;

public class BlockEndermanHead extends BlockContainer {
    public static final float HALF_WIDTH = 0.25f;
    public static final float HEIGHT = 0.5f;
    public static final float HARDNESS = 100.0f;
    private static final float RESISTANCE = 5.0f;

    public BlockEndermanHead() {
        super(Material.field_151576_e);
        func_149711_c(HARDNESS);
        // Resistance is passed divided by 3, so 5.0 becomes about 1.67.
        func_149752_b(RESISTANCE / 3.0f);
        func_149672_a(field_149769_e);
        func_149663_c("enderman_head");
        // The bounds are inset 0.25 on each horizontal side and 0.5 tall, giving a centred box
        // half a block wide.
        func_149676_a(HALF_WIDTH, 0.0f, HALF_WIDTH, 1.0f - HALF_WIDTH, HEIGHT, 1.0f - HALF_WIDTH);
        func_149647_a(CreativeTabs.field_78031_c);
    }

    @Override
    public TileEntity func_149915_a(World world, int metadata) {
        return new TileEntityEndermanHead();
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
    public int func_149645_b() {
        return -1;
    }

    @Override
    public void func_149689_a(World world, int x, int y, int z, EntityLivingBase placer, ItemStack stack) {
        // The placer's yaw is scaled to quarter turns and rounded. Yaw 90 gives 1.5, which floors
        // to 1, while yaw -90 floors to -1 and the &3 turns that into 3, keeping the value in
        // 0..3.
        int direction = MathHelper.func_76128_c((double) (placer.field_70177_z * 4.0f / 360.0f) + 0.5d) & 3;
        world.func_72921_c(x, y, z, direction, 2);
    }

    @Override
    public boolean canHarvestBlock(EntityPlayer player, int metadata) {
        return true;
    }

    @Override
    public boolean func_149744_f() {
        return true;
    }

    @Override
    public int func_149709_b(IBlockAccess world, int x, int y, int z, int side) {
        TileEntity tileEntity = world.func_147438_o(x, y, z);
        // A missing or different tile entity yields 0, so the block gives no power without its own
        // tile.
        if (!(tileEntity instanceof TileEntityEndermanHead)) return 0;
        return ((TileEntityEndermanHead) tileEntity).isWatched() ? 15 : 0;
    }

    @Override
    public int func_149748_c(IBlockAccess world, int x, int y, int z, int side) {
        return 0;
    }

    @SideOnly(Side.CLIENT)
    @Override
    public void func_149651_a(IIconRegister iconRegister) {
        field_149761_L = iconRegister.func_94245_a("obsidian");
    }
}
