/*
 * Counts successful sleeps: once sleepInBedAt has produced its result, the player's timesSlept
 * stat in PlayerActionStats goes up by one, and only when that result is OK.
 */
package com.talvatra.mc17101.mixin;

import com.talvatra.mc17101.core.PlayerActionStats;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.EntityPlayerMP;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(EntityPlayerMP.class)
public abstract class MixinEntityPlayerMPSleepStats {

    @Inject(method = "sleepInBedAt", at = @At("RETURN"))
    private void btb$countSleep(int x, int y, int z, CallbackInfoReturnable<EntityPlayer.EnumStatus> cir) {
        // Any other status leaves the stat unchanged. Injecting at RETURN is what makes the result
        // readable here.
        if (cir.getReturnValue() == EntityPlayer.EnumStatus.OK) {
            PlayerActionStats.increment((EntityPlayerMP)(Object)this, PlayerActionStats.timesSlept, 1);
        }
    }
}
