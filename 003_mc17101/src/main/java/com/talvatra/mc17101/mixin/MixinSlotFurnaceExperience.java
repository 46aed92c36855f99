/*
 * Replaces the furnace output slot's per-item experience with a banked payout when the slot's
 * inventory implements FurnaceExperienceAccess and reports banked experience. While onCrafting
 * runs, the smelting-experience lookup is forced to 0. After it returns, the bank is claimed and
 * spawned as orbs at the player. Both hooks decide through btb$bank, and a null result from it
 * leaves vanilla behaviour in place.
 */
package com.talvatra.mc17101.mixin;

import com.talvatra.mc17101.access.FurnaceExperienceAccess;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.minecraft.entity.item.EntityXPOrb;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.inventory.IInventory;
import net.minecraft.inventory.Slot;
import net.minecraft.inventory.SlotFurnace;
import net.minecraft.item.ItemStack;
import net.minecraft.item.crafting.FurnaceRecipes;
import net.minecraft.world.World;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * When the furnace has banked smelting experience, the vanilla per-item
 * payout is suppressed and the banked amount is paid out as experience orbs
 * instead when the output is taken.
 */
@Mixin(SlotFurnace.class)
public abstract class MixinSlotFurnaceExperience
{
  @Shadow
  private EntityPlayer field_75229_a;

  @WrapOperation(
          method = "onCrafting(Lnet/minecraft/item/ItemStack;)V",
          at = @At(value = "INVOKE", target = "Lnet/minecraft/item/crafting/FurnaceRecipes;func_151398_b(Lnet/minecraft/item/ItemStack;)F")
  )
  private float btb$suppressPerItemPayout(final FurnaceRecipes recipes, final ItemStack output, final Operation<Float> original)
  {
    // A zero per-item value makes vanilla's own payout spawn nothing, so the banked amount is not
    // paid on top of it.
    if (this.btb$bank() != null)
    {
      return 0.0f;
    }
    return original.call(recipes, output);
  }

  @Inject(method = "onCrafting(Lnet/minecraft/item/ItemStack;)V", at = @At("RETURN"))
  private void btb$payBankedExperience(final ItemStack output, final CallbackInfo ci)
  {
    final FurnaceExperienceAccess bank = this.btb$bank();
    if (bank == null || this.field_75229_a == null)
    {
      return;
    }

    final World world = this.field_75229_a.field_70170_p;
    // field_72995_K is the world's remote flag, so orbs are spawned only on the server side.
    if (world == null || world.field_72995_K)
    {
      return;
    }

    // The whole claimed amount is spent by this loop in one take.
    int remaining = bank.btb$claimSmeltingExperience();
    while (remaining > 0)
    {
      // func_70527_a returns the largest orb size not above remaining, so remaining always shrinks
      // and the loop ends; for example, 40 splits into 37 and then 3.
      final int orb = EntityXPOrb.func_70527_a(remaining);
      remaining -= orb;
      // Orbs appear at the player's x, with y and z each raised by half a block.
      world.func_72838_d(new EntityXPOrb(world, this.field_75229_a.field_70165_t, this.field_75229_a.field_70163_u + 0.5, this.field_75229_a.field_70161_v + 0.5, orb));
    }
  }

  @Unique
  private FurnaceExperienceAccess btb$bank()
  {
    // The cast goes through Object to Slot, since SlotFurnace extends Slot, to read the slot's
    // inventory field.
    final IInventory inventory = ((Slot) (Object) this).field_75224_c;
    if (!(inventory instanceof FurnaceExperienceAccess))
    {
      return null;
    }
    final FurnaceExperienceAccess bank = (FurnaceExperienceAccess) inventory;
    // Null means vanilla behaviour: the inventory is not a bank, or it has nothing banked.
    return bank.btb$hasBankedExperience() ? bank : null;
  }
}
