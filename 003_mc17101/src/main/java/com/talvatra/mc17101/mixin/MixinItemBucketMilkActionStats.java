/*
 * Wraps ItemBucketMilk.onEaten so that each call adds a use of the stack's item for the player,
 * and also counts a bucket emptied when the returned stack holds Items.field_151133_ar.
 */
package com.talvatra.mc17101.mixin;

import com.talvatra.mc17101.core.PlayerActionStats;
import com.talvatra.mc17101.core.VanillaUseStatHelper;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.init.Items;
import net.minecraft.item.ItemBucketMilk;
import net.minecraft.item.ItemStack;
import net.minecraft.world.World;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(ItemBucketMilk.class)
public abstract class MixinItemBucketMilkActionStats
{
    @WrapMethod(method = "onEaten")
    private ItemStack btb$recordMilkBucketEmptied(ItemStack stack, World world, EntityPlayer player,
                                                  Operation<ItemStack> original)
    {
        ItemStack result = original.call(stack, world, player);
        // The use stat is bumped whatever the original returns, including null.
        VanillaUseStatHelper.increment(player, stack.func_77973_b());
        // A null result, or one holding any other item, leaves bucketsEmptied unchanged.
        if (result != null && result.func_77973_b() == Items.field_151133_ar)
            PlayerActionStats.increment(player, PlayerActionStats.bucketsEmptied, 1);
        return result;
    }
}
