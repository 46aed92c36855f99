/*
 * Gives huge mushroom blocks Forge's shearing hooks: isShearable answers yes for any tool and
 * position, and onSheared flips a coin to choose a single drop.
 */
package com.talvatra.mc17101.mixin;

import java.util.ArrayList;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.block.Block;
import net.minecraft.block.BlockHugeMushroom;
import net.minecraft.init.Blocks;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.world.IBlockAccess;
import net.minecraftforge.common.IShearable;

import org.spongepowered.asm.mixin.Mixin;

/**
 * Makes {@link BlockHugeMushroom} shearable. Shearing drops, with equal
 * chance, either the mushroom block itself (keeping cap/stem meta 14/10,
 * otherwise as a cap) or the matching small mushroom.
 */
@Mixin(BlockHugeMushroom.class)
public abstract class MixinBlockHugeMushroomShear implements IShearable {

    /**
     * Block-item metadata kept on the dropped mushroom block. These two values are passed through
     * unchanged, and any other metadata becomes 14.
     */
    private static final int META_CAP = 14;
    private static final int META_STEM = 10;

    @Override
    public boolean isShearable(net.minecraft.item.ItemStack item, IBlockAccess world,
                               int x, int y, int z) {
        // Returns true regardless of the held item, world or position.
        return true;
    }

    @Override
    public ArrayList<net.minecraft.item.ItemStack> onSheared(
            net.minecraft.item.ItemStack item, IBlockAccess world,
            int x, int y, int z, int fortune) {
        ArrayList<net.minecraft.item.ItemStack> ret = new ArrayList<>();
        Block self = (Block) (Object) this;
        int meta = world.func_72805_g(x, y, z);
        // nextFloat is uniform in [0, 1), so this branch is taken about half the time.
        if (ThreadLocalRandom.current().nextFloat() < 0.5F) {
            // Example: a block with meta 5 drops with meta 14, while one with meta 10 keeps 10.
            int dropMeta = (meta == META_CAP || meta == META_STEM) ? meta : META_CAP;
            ret.add(new net.minecraft.item.ItemStack(
                    Item.func_150898_a(self), 1, dropMeta));
        } else {
            // Picks field_150338_P when this block is field_150420_aW, and field_150337_Q for any
            // other block using this class.
            Block smallMushroom = (self == Blocks.field_150420_aW)
                    ? Blocks.field_150338_P : Blocks.field_150337_Q;
            ret.add(new net.minecraft.item.ItemStack(smallMushroom));
        }
        // The list always holds exactly one stack.
        return ret;
    }
}
