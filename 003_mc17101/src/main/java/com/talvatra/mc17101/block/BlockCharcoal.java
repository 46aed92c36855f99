/*
 * Sets up a plain block only through constructor calls on Block, naming it charcoal_block with the
 * matching mc17101 texture and a creative tab; no method is overridden.
 */
package com.talvatra.mc17101.block;

import net.minecraft.block.Block;
import net.minecraft.block.material.Material;
import net.minecraft.creativetab.CreativeTabs;

/**
 * Charcoal block: pick harvest level 0 (any pickaxe), 5.0 hardness, 10.0 resistance.
 */
public final class BlockCharcoal extends Block {

    public BlockCharcoal() {
        super(Material.field_151576_e);
        func_149711_c(5.0F);
        func_149752_b(10.0F);
        func_149672_a(field_149780_i);
        func_149663_c("charcoal_block");
        func_149658_d("mc17101:charcoal_block");
        func_149647_a(CreativeTabs.field_78030_b);
        setHarvestLevel("pickaxe", 0);
    }
}
