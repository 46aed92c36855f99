/*
 * Raises the player's total armour value by whatever PumpkinArmorBonus reports, added on top of
 * the total vanilla has already computed.
 */
package com.talvatra.mc17101.mixin;

import com.talvatra.mc17101.util.PumpkinArmorBonus;

import net.minecraft.entity.player.EntityPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(EntityPlayer.class)
public abstract class MixinEntityPlayerPumpkinArmor {

    @Inject(method = "getTotalArmorValue", at = @At("RETURN"), cancellable = true)
    private void btb$addPumpkinArmor(CallbackInfoReturnable<Integer> cir) {
        int bonus = PumpkinArmorBonus.getBonus((EntityPlayer)(Object)this);
        // A bonus of zero or less leaves the vanilla total alone. Otherwise it is added, e.g. 7
        // plus a bonus of 2 returns 9.
        if (bonus > 0) cir.setReturnValue(cir.getReturnValueI() + bonus);
    }
}
