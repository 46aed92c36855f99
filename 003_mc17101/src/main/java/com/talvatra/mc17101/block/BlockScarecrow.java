/*
 * Implements a three-block-tall scarecrow made of a post, a body and a head stacked in one column,
 * each a block of this type. Metadata packs the part into bits 2-3 and the facing into bits 0-1;
 * isIntact checks that all three blocks agree. Only the post, at the base, owns a
 * TileEntityScarecrow, which stores a hat colour set by using dye on any part. Breaking one part
 * removes the matching others, and a neighbour change removes a part whose column is no longer
 * intact or whose post lost support.
 */
package com.talvatra.mc17101.block;

import com.talvatra.mc17101.tileentity.TileEntityScarecrow;

import cpw.mods.fml.relauncher.Side;
import cpw.mods.fml.relauncher.SideOnly;

import java.util.Random;

import net.minecraft.block.Block;
import net.minecraft.block.material.Material;
import net.minecraft.client.renderer.texture.IIconRegister;
import net.minecraft.creativetab.CreativeTabs;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.init.Blocks;
import net.minecraft.init.Items;
import net.minecraft.item.Item;
import net.minecraft.item.ItemDye;
import net.minecraft.item.ItemStack;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.AxisAlignedBB;
import net.minecraft.util.IIcon;
import net.minecraft.world.IBlockAccess;
import net.minecraft.world.World;
import net.minecraftforge.common.util.ForgeDirection;

public class BlockScarecrow extends Block {

    /**
     * Parts are numbered by height above the base, so base = y - part for any part.
     */
    public static final int PART_POST = 0;
    public static final int PART_BODY = 1;
    public static final int PART_HEAD = 2;

    public static final int HEIGHT = 3;

    public BlockScarecrow() {
        super(Material.field_151575_d);
        func_149711_c(1.0F);
        func_149752_b(2.5F);
        func_149672_a(field_149779_h);
        func_149663_c("scarecrow");
        setHarvestLevel("axe", 0);
        func_149647_a(CreativeTabs.field_78031_c);
    }

    // ---------------------------------------------------------------- Метадата

    public static int part(int meta) { return (meta >> 2) & 0x3; }

    public static int facing(int meta) { return meta & 0x3; }

    /**
     * For example meta(PART_HEAD, 1) is 8 | 1 = 9, which part and facing split back into 2 and 1.
     */
    public static int meta(int part, int facing) {
        return (part << 2) | (facing & 0x3);
    }

    /**
     * base is the y of the post; each of the three levels must hold this block with exactly the
     * expected part and facing.
     */
    public boolean isIntact(IBlockAccess world, int x, int base, int z, int facing) {
        for (int part = 0; part < HEIGHT; part++) {
            if (world.func_147439_a(x, base + part, z) != this) return false;
            if (world.func_72805_g(x, base + part, z) != meta(part, facing)) return false;
        }
        return true;
    }

    @Override
    public boolean func_149742_c(World world, int x, int y, int z) {
        // Needs the post at y 1 or above and room for all three levels; with a limit of 256, y =
        // 253 fits and y = 254 does not.
        if (y < 1 || y + HEIGHT > world.func_72800_K()) return false;
        // The block below must have a solid material to carry the post.
        if (!world.func_147439_a(x, y - 1, z).func_149688_o().func_76220_a()) return false;
        for (int part = 0; part < HEIGHT; part++) {
            if (!world.func_147439_a(x, y + part, z).isReplaceable(world, x, y + part, z)) {
                return false;
            }
        }
        return true;
    }

    // --------------------------------------------------------------- Отрисовка

    @Override
    public boolean func_149662_c() { return false; }

    @Override
    public boolean func_149686_d() { return false; }

    @Override
    public int func_149645_b() { return -1; }

    @Override
    public void func_149719_a(IBlockAccess world, int x, int y, int z) {
        // The post gets a thin centred column four sixteenths wide; the body and head fill the
        // whole block.
        if (part(world.func_72805_g(x, y, z)) == PART_POST) {
            func_149676_a(0.375F, 0.0F, 0.375F, 0.625F, 1.0F, 0.625F);
        } else {
            func_149676_a(0.0F, 0.0F, 0.0F, 1.0F, 1.0F, 1.0F);
        }
    }

    @Override
    public void func_149683_g() { func_149676_a(0.0F, 0.0F, 0.0F, 1.0F, 1.0F, 1.0F); }

    @Override
    public AxisAlignedBB func_149668_a(World world, int x, int y, int z) {
        // Sets the bounds for this part first so the inherited collision box uses them.
        func_149719_a(world, x, y, z);
        return super.func_149668_a(world, x, y, z);
    }

    @Override
    @SideOnly(Side.CLIENT)
    public AxisAlignedBB func_149633_g(World world, int x, int y, int z) {
        // The selection box always covers the whole column from the post, so clicking the body at
        // y 65 outlines 64 to 67.
        int base = y - part(world.func_72805_g(x, y, z));
        return AxisAlignedBB.func_72330_a(x, base, z, x + 1, base + 3, z + 1);
    }

    // -------------------------------------------------------- Покраска шляпы

    @Override
    public boolean func_149727_a(World world, int x, int y, int z, EntityPlayer player,
            int side, float hitX, float hitY, float hitZ) {
        ItemStack held = player.func_71045_bC();
        // Any other held item leaves the click unhandled.
        if (held == null || held.func_77973_b() != Items.field_151100_aR) return false;
        int base = y - part(world.func_72805_g(x, y, z));
        // The colour lives on the post, found at the base whatever part was clicked.
        TileEntity tile = world.func_147438_o(x, base, z);
        if (!(tile instanceof TileEntityScarecrow)) return false;
        if (!world.field_72995_K) {
            // The item damage masked to 0-15 indexes ItemDye's colour table.
            int color = ItemDye.field_150922_c[held.func_77960_j() & 0xF];
            TileEntityScarecrow scarecrow = (TileEntityScarecrow) tile;
            // Dyeing to the same colour neither changes the tile nor uses up dye.
            if (scarecrow.hatColor() != color) {
                scarecrow.setHatColor(color);
                // One dye is taken only when field_75098_d is false, and the hotbar slot is
                // emptied when the count reaches zero.
                if (!player.field_71075_bZ.field_75098_d && --held.field_77994_a <= 0) {
                    player.field_71071_by.func_70299_a(player.field_71071_by.field_70461_c, null);
                }
            }
        }
        // Returns true on both sides once a valid post tile is found, even if the colour was
        // unchanged.
        return true;
    }

    // -------------------------------------------------- Поведение при ломании

    @Override
    public boolean hasTileEntity(int meta) { return part(meta) == PART_POST; }

    /**
     * Only reached for the post, since hasTileEntity is false for the other parts.
     */
    @Override
    public TileEntity createTileEntity(World world, int meta) { return new TileEntityScarecrow(); }

    @Override
    public void func_149749_a(World world, int x, int y, int z, Block block, int meta) {
        // Each other level is removed only if it still holds the part and facing this column
        // expects, so unrelated scarecrow blocks above or below are left alone.
        int base = y - part(meta);
        for (int part = 0; part < HEIGHT; part++) {
            int py = base + part;
            if (py == y) continue;
            if (world.func_147439_a(x, py, z) == this
                    && world.func_72805_g(x, py, z) == meta(part, facing(meta))) {
                world.func_147468_f(x, py, z);
            }
        }
        super.func_149749_a(world, x, y, z, block, meta);
    }

    @Override
    public void func_149695_a(World world, int x, int y, int z, Block neighbor) {
        // Only the server checks and removes parts.
        if (world.field_72995_K) return;
        int meta = world.func_72805_g(x, y, z);
        // A broken column removes this part with no drop, leaving the item to the part that was
        // broken.
        if (!isIntact(world, x, y - part(meta), z, facing(meta))) {
            world.func_147468_f(x, y, z);
        } else if (part(meta) == PART_POST
                && !world.func_147439_a(x, y - 1, z).func_149688_o().func_76220_a()) {
            func_149697_b(world, x, y, z, meta, 0);
            world.func_147468_f(x, y, z);
        }
    }

    @Override
    public Item func_149650_a(int meta, Random random, int fortune) {
        // Whatever the part, the drop is this block's own item with damage 0.
        return Item.func_150898_a(this);
    }

    @Override
    public int func_149692_a(int meta) { return 0; }

    @Override
    public boolean canSilkHarvest(World world, EntityPlayer player, int x, int y, int z, int meta) {
        return false;
    }

    @Override
    public int func_149656_h() { return 2; }

    /**
     * Flammability 20 and spread speed 5 hold on every face.
     */
    @Override
    public int getFlammability(IBlockAccess world, int x, int y, int z, ForgeDirection face) {
        return 20;
    }

    @Override
    public int getFireSpreadSpeed(IBlockAccess world, int x, int y, int z, ForgeDirection face) {
        return 5;
    }

    // --------------------------------------------------------------- Текстуры

    @Override
    public void func_149651_a(IIconRegister register) { }

    @Override
    public IIcon func_149691_a(int side, int meta) {
        switch (part(meta)) {
            // Textures come from vanilla blocks: the post, body and head each take another block's
            // icon.
            case PART_POST: return Blocks.field_150344_f.func_149691_a(side, 0);
            case PART_BODY: return Blocks.field_150407_cf.func_149691_a(side, 0);
            // Sides 2-5 all map to side 2, so the head shows the same face on all four sides.
            default: return Blocks.field_150423_aK.func_149691_a(side < 2 ? side : 2, 0);
        }
    }

    /**
     * Returns the mod's texture name even though func_149651_a registers nothing.
     */
    @Override
    @SideOnly(Side.CLIENT)
    public String func_149702_O() { return "mc17101:scarecrow"; }
}
