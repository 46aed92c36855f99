package com.talvatra.mc17101.block;

import net.minecraft.block.BlockBush;
import net.minecraft.block.material.Material;
import net.minecraft.creativetab.CreativeTabs;

/**
 * Cyan flower.
 *
 * Extends {@link BlockBush} directly, so it uses the bush placement rules and
 * cross-shaped model; the texture uses the {@code mc17101:} prefix.
 */
public final class BlockCyanFlower extends BlockBush {

    public BlockCyanFlower() {
        super(Material.field_151585_k);
        func_149663_c("cyan_flower");
        func_149658_d("mc17101:cyan_flower");
        func_149647_a(CreativeTabs.field_78031_c);
        func_149672_a(field_149779_h);
        // Zero hardness lets the flower break instantly, as vanilla flowers do.
        func_149711_c(0.0F);
    }
}
