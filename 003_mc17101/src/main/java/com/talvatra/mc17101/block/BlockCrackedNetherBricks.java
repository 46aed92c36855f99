/*
 * Sets up a plain block only through constructor calls, with hardness 2.0, resistance 10.0, the
 * cracked_nether_bricks name, mc17101 texture and a creative tab; nothing is overridden.
 */
package com.talvatra.mc17101.block;

import net.minecraft.block.Block;
import net.minecraft.block.material.Material;
import net.minecraft.creativetab.CreativeTabs;

/**
 * Cracked nether bricks: pick harvest level 0 (any pickaxe).
 */
public final class BlockCrackedNetherBricks extends Block {

    public BlockCrackedNetherBricks() {
        super(Material.field_151576_e);
        func_149711_c(2.0F);
        func_149752_b(10.0F);
        func_149672_a(field_149769_e);
        func_149663_c("cracked_nether_bricks");
        func_149658_d("mc17101:cracked_nether_bricks");
        func_149647_a(CreativeTabs.field_78030_b);
        setHarvestLevel("pickaxe", 0);
    }
}
