/*
 * Lets cobwebs be sheared through Forge: the block reports itself shearable, each shear yields one
 * cobweb, and the harvest method skips the normal drops when the break was sheared. The ItemShears
 * mixin marks the position after computing the shear drops, and this harvest method consumes that
 * mark, so the marking must happen before harvest for the same block.
 */
package com.talvatra.mc17101.mixin;

import com.talvatra.mc17101.core.BlockBreakMarker;

import java.util.ArrayList;
import java.util.Arrays;

import net.minecraft.block.Block;
import net.minecraft.block.BlockWeb;
import net.minecraft.block.material.Material;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.init.Blocks;
import net.minecraft.item.ItemShears;
import net.minecraft.item.ItemStack;
import net.minecraft.world.IBlockAccess;
import net.minecraft.world.World;
import net.minecraftforge.common.IShearable;

import org.spongepowered.asm.mixin.Mixin;

/**
 * Makes cobwebs shearable through Forge's {@link IShearable} extension point.
 */
@Mixin(BlockWeb.class)
public abstract class MixinBlockWebShearable extends Block implements IShearable {

    protected MixinBlockWebShearable(Material material) { super(material); }

    @Override
    public boolean isShearable(ItemStack item, IBlockAccess world, int x, int y, int z) {
        // Every tool and position is accepted, with no check of the item or the world.
        return true;
    }

    /** Shearing a cobweb drops the cobweb block itself. */
    @Override
    public ArrayList<ItemStack> onSheared(ItemStack item, IBlockAccess world, int x, int y, int z, int fortune) {
        // Returns a new mutable list holding one cobweb with metadata 0, whatever the tool or
        // fortune level.
        return new ArrayList<ItemStack>(Arrays.asList(new ItemStack(Blocks.field_150321_G, 1, 0)));
    }

    /** Skips the normal drops when the web was sheared, since the shear already produced them. */
    @Override
    public void func_149636_a(World world, EntityPlayer player, int x, int y, int z, int meta) {
        // The marker is consumed first, so it is cleared even when shears are also held, and a
        // later break at the same position is not treated as sheared. With no marker, holding any
        // ItemShears still counts as a shear.
        boolean sheared = BlockBreakMarker.SHEARED.consume(world, x, y, z)
                || (player.func_70694_bm() != null && player.func_70694_bm().func_77973_b() instanceof ItemShears);
        // Only unsheared breaks reach the inherited harvest, so a sheared web never yields both
        // the cobweb and the usual drops.
        if (!sheared) {
            super.func_149636_a(world, player, x, y, z, meta);
        }
    }
}
