/*
 * Wraps ItemEmptyMap.onItemRightClick so that each call adds one to PlayerActionStats.mapsCreated
 * and one use of the held item for the player.
 */
package com.talvatra.mc17101.mixin;

import com.talvatra.mc17101.core.PlayerActionStats;
import com.talvatra.mc17101.core.VanillaUseStatHelper;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.item.ItemEmptyMap;
import net.minecraft.item.ItemStack;
import net.minecraft.world.World;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(ItemEmptyMap.class)
public abstract class MixinItemEmptyMapActionStats
{
    @WrapMethod(method = "onItemRightClick")
    private ItemStack btb$countCreatedMap(ItemStack held, World world, EntityPlayer player,
                                         Operation<ItemStack> original)
    {
        ItemStack result = original.call(held, world, player);
        // The count does not depend on the returned stack; it is added even when the original
        // returns null.
        PlayerActionStats.increment(player, PlayerActionStats.mapsCreated, 1);
        VanillaUseStatHelper.increment(player, held.func_77973_b());
        return result;
    }
}
