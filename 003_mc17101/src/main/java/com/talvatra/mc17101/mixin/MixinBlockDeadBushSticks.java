/*
 * Changes dead bush drops so that the item is always Items.field_151055_y in a random quantity.
 * The break handler skips the normal harvest path when the bush counts as sheared. A bush counts
 * as sheared when BlockBreakMarker.SHEARED reports a mark at the position or when the player holds
 * ItemShears.
 */
package com.talvatra.mc17101.mixin;

import com.talvatra.mc17101.core.BlockBreakMarker;

import java.util.Random;

import net.minecraft.block.BlockBush;
import net.minecraft.block.BlockDeadBush;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.init.Items;
import net.minecraft.item.Item;
import net.minecraft.item.ItemShears;
import net.minecraft.world.World;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Overwrite;

/**
 * Breaking a dead bush without shears yields 0–2 sticks. Sheared bushes drop nothing here.
 */
@Mixin(BlockDeadBush.class)
public abstract class MixinBlockDeadBushSticks extends BlockBush {

    @Override
    @Overwrite
    public Item func_149650_a(int meta, Random rand, int fortune) {
        return Items.field_151055_y;
    }

    public int func_149745_a(Random random) {
        // nextInt(3) gives 0, 1 or 2 items per break.
        return random.nextInt(3);
    }

    @Override
    public void func_149636_a(World world, EntityPlayer player, int x, int y, int z, int meta) {
        // consume is called first on every break. Because && binds tighter than ||, the held-item
        // check runs only when consume returns false, and it needs a non-null held stack before
        // testing its item.
        boolean sheared = BlockBreakMarker.SHEARED.consume(world, x, y, z)
                || player.func_70694_bm() != null
                && player.func_70694_bm().func_77973_b() instanceof ItemShears;
        // Only this super call produces drops, so a sheared bush yields nothing from this method.
        if (!sheared) {
            super.func_149636_a(world, player, x, y, z, meta);
        }
    }
}
