/*
 * A stone-hard block that opens the mod's GUI with id 0 when used, and shows one of four
 * registered icons per face.
 */
package com.talvatra.mc17101.block;

import com.talvatra.mc17101.OnePointSevenMod;

import cpw.mods.fml.relauncher.Side;
import cpw.mods.fml.relauncher.SideOnly;

import net.minecraft.block.Block;
import net.minecraft.block.material.Material;
import net.minecraft.client.renderer.texture.IIconRegister;
import net.minecraft.creativetab.CreativeTabs;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.util.IIcon;
import net.minecraft.world.World;

public final class BlockGrindstone extends Block {
    @SideOnly(Side.CLIENT)
    private IIcon top;
    @SideOnly(Side.CLIENT)
    private IIcon bottom;
    @SideOnly(Side.CLIENT)
    private IIcon side;
    @SideOnly(Side.CLIENT)
    private IIcon otherSide;

    public BlockGrindstone() {
        super(Material.field_151574_g);
        func_149711_c(2.0f);
        func_149752_b(10.0f);
        func_149672_a(field_149769_e);
        func_149663_c("grindstone");
        func_149647_a(CreativeTabs.field_78031_c);
        setHarvestLevel("pickaxe", 0);
    }

    @Override
    public boolean func_149727_a(World world, int x, int y, int z, EntityPlayer player, int side, float hitX, float hitY, float hitZ) {
        // Only the server opens the GUI. Both sides return true, so the click always counts as
        // handled.
        if (!world.field_72995_K) {
            player.openGui(OnePointSevenMod.instance, 0, world, x, y, z);
        }
        return true;
    }

    @SideOnly(Side.CLIENT)
    @Override
    public void func_149651_a(IIconRegister register) {
        top = register.func_94245_a("mc17101:old_stonecutter_top");
        bottom = register.func_94245_a("mc17101:old_stonecutter_bottom");
        side = register.func_94245_a("mc17101:old_stonecutter_side");
        otherSide = register.func_94245_a("mc17101:old_stonecutter_other_side");
        // The side icon also serves as the block's default icon.
        field_149761_L = side;
    }

    @SideOnly(Side.CLIENT)
    @Override
    public IIcon func_149691_a(int side, int meta) {
        // Faces 0 and 1 get the bottom and top icons, faces 2 and 3 the side icon, and all other
        // faces the other-side icon. Metadata is ignored.
        if (side == 0) return bottom;
        if (side == 1) return top;
        if (side == 2 || side == 3) return this.side;
        return otherSide;
    }
}
