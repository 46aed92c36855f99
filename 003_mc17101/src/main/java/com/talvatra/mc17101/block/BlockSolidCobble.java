/*
 * Defines a rock-material block with the unlocalized name "solid_cobble" and the "furnace_top"
 * texture, placed in a creative tab and harvestable with a level-0 pickaxe.
 */
package com.talvatra.mc17101.block;

import net.minecraft.block.Block;
import net.minecraft.block.material.Material;
import net.minecraft.creativetab.CreativeTabs;

public final class BlockSolidCobble extends Block {

    public BlockSolidCobble() {
        super(Material.field_151576_e);
        func_149711_c(2.0F);
        func_149752_b(10.0F);
        func_149672_a(field_149780_i);
        func_149663_c("solid_cobble");
        func_149658_d("furnace_top");
        func_149647_a(CreativeTabs.field_78030_b);
        setHarvestLevel("pickaxe", 0);
    }
}
