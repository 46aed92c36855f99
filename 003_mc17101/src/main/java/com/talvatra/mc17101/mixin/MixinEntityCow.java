/*
 * Replaces the cow interaction when an adult cow is clicked with Items.field_151069_bo in the
 * current slot. The interaction ends with true before vanilla runs. Outside creative mode, one
 * bottle is used up, a milk bottle is given and two stats are bumped.
 */
package com.talvatra.mc17101.mixin;

import com.talvatra.mc17101.core.PlayerActionStats;
import com.talvatra.mc17101.core.VanillaUseStatHelper;
import com.talvatra.mc17101.item.ModItems;

import net.minecraft.entity.passive.EntityCow;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.init.Items;
import net.minecraft.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Milking an adult cow with a Glass Bottle yields a Milk Bottle.
 */
@Mixin(EntityCow.class)
public abstract class MixinEntityCow {

    @Inject(method = "interact", at = @At("HEAD"), cancellable = true)
    private void btb$milkIntoGlassBottle(EntityPlayer player, CallbackInfoReturnable<Boolean> cir) {
        if (((EntityCow)(Object)this).func_70631_g_()) return; // babies can't be milked into bottles

        ItemStack held = player.field_71071_by.func_70448_g();
        if (held == null || held.func_77973_b() != Items.field_151069_bo) return;

        if (!player.field_71075_bZ.field_75098_d) {
            // This is a post-decrement, so a stack of exactly one is now empty and the milk bottle
            // takes over its slot. With five bottles, four stay, and the milk bottle goes to free
            // inventory space or is dropped when there is none.
            if (held.field_77994_a-- == 1) {
                player.field_71071_by.func_70299_a(player.field_71071_by.field_70461_c,
                    new ItemStack(ModItems.MILK_BOTTLE));
            } else if (!player.field_71071_by.func_70441_a(new ItemStack(ModItems.MILK_BOTTLE))) {
                player.func_71019_a(new ItemStack(ModItems.MILK_BOTTLE), false);
            }
            PlayerActionStats.increment(
                player, PlayerActionStats.bottlesFilled, 1);
            VanillaUseStatHelper.increment(player,
                Items.field_151069_bo);
        }
        cir.setReturnValue(true); // no vanilla fallthrough: we replaced the item
    }
}
