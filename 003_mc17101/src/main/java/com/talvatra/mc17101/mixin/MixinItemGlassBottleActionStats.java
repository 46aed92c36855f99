/*
 * Wraps the glass bottle's whole right-click handler and, when the held stack's field_77994_a is
 * lower after the original call than before it, adds one to the bottlesFilled action stat and one
 * vanilla use stat for the held stack's item.
 */
package com.talvatra.mc17101.mixin;

import com.talvatra.mc17101.core.PlayerActionStats;
import com.talvatra.mc17101.core.VanillaUseStatHelper;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.item.ItemGlassBottle;
import net.minecraft.item.ItemStack;
import net.minecraft.world.World;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(ItemGlassBottle.class)
public abstract class MixinItemGlassBottleActionStats {

    @WrapMethod(method = "onItemRightClick")
    private ItemStack btb$countWaterBottle(ItemStack held, World world, EntityPlayer player,
                                           Operation<ItemStack> original) {
        final int before = held == null ? 0 : held.field_77994_a;
        final ItemStack result = original.call(held, world, player);

        // Only a decrease counts, e.g. 16 before and 15 after. A null held stack reads as 0 and is
        // skipped here, so it never counts.
        if (held != null && held.field_77994_a < before) {
            PlayerActionStats.increment(player, PlayerActionStats.bottlesFilled, 1);
            VanillaUseStatHelper.increment(player, held.func_77973_b());
        }

        return result;
    }
}
