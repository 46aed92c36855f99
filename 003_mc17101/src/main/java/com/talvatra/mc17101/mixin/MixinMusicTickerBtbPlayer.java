/*
 * Cancels MusicTicker.update at its very start whenever MusicPlayer.takesOver() returns true, so
 * none of the vanilla ticker's body runs on that tick. Otherwise update runs unchanged.
 */
package com.talvatra.mc17101.mixin;

import com.talvatra.mc17101.client.music.MusicPlayer;

import net.minecraft.client.audio.MusicTicker;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(MusicTicker.class)
public abstract class MixinMusicTickerBtbPlayer {

    @Inject(method = "update", at = @At("HEAD"), cancellable = true)
    private void btb$letTheMusicPlayerPlay(CallbackInfo ci) {
        if (MusicPlayer.takesOver()) {
            ci.cancel();
        }
    }
}
