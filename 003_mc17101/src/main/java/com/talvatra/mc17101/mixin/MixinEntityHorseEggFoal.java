package com.talvatra.mc17101.mixin;

import net.minecraft.entity.EntityList;
import net.minecraft.entity.passive.EntityHorse;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.init.Items;
import net.minecraft.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * A horse spawn egg used on an {@link EntityHorse} that is not of the plain
 * horse type (for example a donkey or mule) is refused, so the egg does not
 * spawn a foal from it.
 */
@Mixin(EntityHorse.class)
public abstract class MixinEntityHorseEggFoal
{
    /**
     * Horse type 0 is the plain horse.
     */
    private static final int HORSE = 0;

    @Inject(method = "interact", at = @At("HEAD"), cancellable = true)
    private void btb$horseEggFoalsOnlyHorses(EntityPlayer player, CallbackInfoReturnable<Boolean> cir)
    {
        ItemStack held = player.field_71071_by.func_70448_g();
        // Only a held spawn egg whose damage value maps to EntityHorse is checked.
        if (held == null || held.func_77973_b() != Items.field_151063_bx) return;

        if (EntityList.func_90035_a(held.func_77960_j()) != EntityHorse.class) return;

        // Returning false cancels the whole interaction for donkeys, mules and other types.
        if (((EntityHorse) (Object) this).func_110265_bP() != HORSE)
        {
            cir.setReturnValue(false);
        }
    }
}
