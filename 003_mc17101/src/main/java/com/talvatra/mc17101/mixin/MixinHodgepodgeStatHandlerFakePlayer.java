package com.talvatra.mc17101.mixin;

import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.event.entity.living.LivingDeathEvent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Keeps Hodgepodge's StatHandler from handling deaths where the victim or the killer is a
 * FakePlayer. Safe no-op if StatHandler is absent.
 */
@Pseudo
@Mixin(targets = {"com.mitchej123.hodgepodge.util.StatHandler"}, remap = false)
public abstract class MixinHodgepodgeStatHandlerFakePlayer {

    // require = 0 together with @Pseudo lets the game load when StatHandler is absent.
    @Inject(
            method = {"onLivingDeathEvent"},
            at = @At("HEAD"),
            remap = false,
            cancellable = true,
            require = 0
    )
    private void btb$ignoreFakePlayerStatistics(LivingDeathEvent event, CallbackInfo callbackInfo) {
        // Either party being a FakePlayer cancels the whole handler, so the other party's
        // statistics are skipped too. A null from func_76346_g fails instanceof and does not
        // cancel.
        if (event.entityLiving instanceof FakePlayer || event.source.func_76346_g() instanceof FakePlayer) {
            callbackInfo.cancel();
        }
    }
}
