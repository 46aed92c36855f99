/*
 * Turns the vanilla daylight detector into one whose metadata follows
 * DaylightSensorMath.computeInvertedPowerLevel. The update override does nothing in worlds whose
 * provider flag field_76576_e is set. Otherwise it writes the new level only when it differs from
 * the current metadata. Drops and pick-block both give the vanilla detector item, and the block is
 * kept out of creative tabs.
 */
package com.talvatra.mc17101.block;

import com.talvatra.mc17101.util.DaylightSensorMath;

import cpw.mods.fml.relauncher.Side;
import cpw.mods.fml.relauncher.SideOnly;

import java.util.Random;

import net.minecraft.block.BlockDaylightDetector;
import net.minecraft.client.renderer.texture.IIconRegister;
import net.minecraft.init.Blocks;
import net.minecraft.item.Item;
import net.minecraft.util.IIcon;
import net.minecraft.world.World;

/**
 * Inverted daylight detector: vanilla BlockDaylightDetector with an inverted power level.
 */
public final class BlockDaylightDetectorInverted extends BlockDaylightDetector {

    @SideOnly(Side.CLIENT)
    private IIcon[] icons;

    public BlockDaylightDetectorInverted() {
        func_149663_c("daylightDetectorInverted");
        func_149711_c(0.2F);
        func_149672_a(field_149766_f);
        // The box is full width but only 0.375 high.
        func_149676_a(0F, 0F, 0F, 1F, 0.375F, 1F);
        func_149647_a(null);    // hide from creative menu
    }

    @Override
    public void func_149957_e(final World world, final int x, final int y, final int z) {
        if (world.field_73011_w.field_76576_e) {
            return;
        }

        final int currentPower = world.func_72805_g(x, y, z);
        final int inverted = DaylightSensorMath.computeInvertedPowerLevel(world, x, y, z);

        // Skipping equal values avoids a func_72921_c write when the level has not changed.
        if (inverted != currentPower) {
            world.func_72921_c(x, y, z, inverted, 3);
        }
    }

    @Override
    public Item func_149650_a(final int meta, final Random rand, final int fortune) {
        return Item.func_150898_a(Blocks.field_150453_bW);   // drop daylight detector
    }

    public Item func_149694_d(final World world, final int x, final int y, final int z) {
        return Item.func_150898_a(Blocks.field_150453_bW);   // pickblock daylight detector
    }

    @Override
    @SideOnly(Side.CLIENT)
    public IIcon func_149691_a(final int side, final int meta) {
        // Side 1 gets the mc17101 nightsensor icon; every other side, at any metadata, uses the
        // vanilla side texture.
        return side == 1 ? icons[0] : icons[1];
    }

    @Override
    @SideOnly(Side.CLIENT)
    public void func_149651_a(final IIconRegister reg) {
        icons = new IIcon[2];
        icons[0] = reg.func_94245_a("mc17101:nightsensor");
        icons[1] = reg.func_94245_a("daylight_detector_side");
    }
}
