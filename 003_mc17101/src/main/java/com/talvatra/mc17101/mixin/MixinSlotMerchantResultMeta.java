/*
 * Changes the villager trade output slot in two ways. After the merchant's useRecipe runs, the
 * trading player's villagerTradesCompleted stat goes up by one. The trade-input check is replaced
 * by one that compares item types and item damage, then takes the recipe's stack sizes away from
 * the offered stacks.
 */
package com.talvatra.mc17101.mixin;

import com.talvatra.mc17101.core.PlayerActionStats;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.minecraft.entity.IMerchant;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.inventory.SlotMerchantResult;
import net.minecraft.item.ItemStack;
import net.minecraft.village.MerchantRecipe;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Overwrite;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Counts completed villager trades, and makes trade inputs also match on
 * item damage, with 32767 in the recipe acting as a wildcard.
 */
@Mixin(SlotMerchantResult.class)
public abstract class MixinSlotMerchantResultMeta
{
  @Shadow
  private EntityPlayer field_75232_b;

  @WrapOperation(
          method = "onPickupFromSlot",
          at = @At(value = "INVOKE", target = "Lnet/minecraft/entity/IMerchant;useRecipe(Lnet/minecraft/village/MerchantRecipe;)V")
  )
  private void btb$countCompletedTrade(final IMerchant merchant, final MerchantRecipe recipe, final Operation<Void> original)
  {
    // The original call comes first, so the trade is counted only after useRecipe returns
    // normally.
    original.call(merchant, recipe);
    PlayerActionStats.increment(this.field_75232_b, PlayerActionStats.villagerTradesCompleted, 1);
  }

  /**
   * Item types must match, and damage must match unless the recipe's damage is 32767. Stack sizes
   * and NBT are not compared here. On success, the recipe amounts are subtracted directly from the
   * offered stacks.
   */
  @Overwrite
  private boolean func_75230_a(final MerchantRecipe requirements, final ItemStack offeredItem1, final ItemStack offeredItem2)
  {
    final ItemStack itemstack1 = requirements.func_77394_a();
    final ItemStack itemstack2 = requirements.func_77396_b();

    if (offeredItem1 != null && offeredItem1.func_77973_b() == itemstack1.func_77973_b() && MixinSlotMerchantResultMeta.btb$metaMatches(offeredItem1, itemstack1))
    {
      // For a two-item recipe, both slots must match before either stack is reduced.
      if (itemstack2 != null && offeredItem2 != null && itemstack2.func_77973_b() == offeredItem2.func_77973_b() && MixinSlotMerchantResultMeta.btb$metaMatches(offeredItem2, itemstack2))
      {
        offeredItem1.field_77994_a -= itemstack1.field_77994_a;
        offeredItem2.field_77994_a -= itemstack2.field_77994_a;
        return true;
      }
      // A one-item recipe matches only when the second offered slot is empty. Any mismatch between
      // what the recipe wants and what is offered in the second slot falls through to false.
      if (itemstack2 == null && offeredItem2 == null)
      {
        offeredItem1.field_77994_a -= itemstack1.field_77994_a;
        return true;
      }
    }

    return false;
  }

  private static boolean btb$metaMatches(final ItemStack offered, final ItemStack wanted)
  {
    // For example, recipe damage 32767 matches offered damage 0 or 5, while recipe damage 3
    // matches only offered damage 3.
    return wanted.func_77960_j() == 32767 || offered.func_77960_j() == wanted.func_77960_j();
  }
}
