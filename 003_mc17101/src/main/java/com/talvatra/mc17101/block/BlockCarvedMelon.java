/*
 * Registers a carved melon as a pumpkin subclass, mined with an axe at level 0 and with hardness
 * 1.0. Textures are picked once, at icon registration, from ModernMelon.shown(). func_149691_a
 * then serves them by side and metadata.
 */
package com.talvatra.mc17101.block;

import com.talvatra.mc17101.client.texture.ModernMelon;

import cpw.mods.fml.relauncher.Side;
import cpw.mods.fml.relauncher.SideOnly;

import net.minecraft.block.BlockPumpkin;
import net.minecraft.client.renderer.texture.IIconRegister;
import net.minecraft.util.IIcon;
import net.minecraft.world.World;

/** Carved melon: vanilla {@link BlockPumpkin} with its own textures, tool and no golem building. */
public class BlockCarvedMelon extends BlockPumpkin {

    @SideOnly(Side.CLIENT)
    private IIcon face;
    @SideOnly(Side.CLIENT)
    private IIcon top;

    public BlockCarvedMelon() {
        super(false);
        this.func_149675_a(false);
        this.func_149711_c(1.0F);
        this.func_149672_a(field_149766_f);
        this.func_149663_c("carved_melon");
        this.setHarvestLevel("axe", 0);
    }

    /** Suppresses vanilla pumpkin golem/snow-golem construction. */
    @Override
    public void func_149726_b(World world, int x, int y, int z) {}

    @Override
    @SideOnly(Side.CLIENT)
    public IIcon func_149691_a(int side, int meta) {
        // Sides 0 and 1 always get the top icon, whatever the metadata.
        if (side == 0 || side == 1) return this.top;
        // The face shows on one side per metadata 0 to 3; for example, meta 3 puts it on side 5.
        // Any other side, or meta above 3, gets the plain side icon.
        boolean front = (meta == 2 && side == 2) || (meta == 3 && side == 5) || (meta == 0 && side == 3) || (meta == 1 && side == 4);
        return front ? this.face : this.field_149761_L;
    }

    @Override
    @SideOnly(Side.CLIENT)
    public void func_149651_a(net.minecraft.client.renderer.texture.IIconRegister ir) {
        // The choice is fixed at registration, so a later change in ModernMelon.shown() shows only
        // once icons are registered again.
        boolean modern = ModernMelon.shown();
        this.face = ir.func_94245_a(modern ? "mc17101:carved_melon_face_modern" : "mc17101:carved_melon_face_classic");
        this.top = ir.func_94245_a(modern ? "mc17101:modern_melon_top" : "melon_top");
        this.field_149761_L = ir.func_94245_a(modern ? "mc17101:modern_melon_side" : "melon_side");
    }
}
