/*
 * Just before SoundManager loads its sound system, raises the paulscode streaming channel count to
 * at least 12 and logs the old and new values. A count already at 12 or above is left alone.
 */
package com.talvatra.mc17101.mixin;

import com.talvatra.mc17101.OnePointSevenMod;

import net.minecraft.client.audio.SoundManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import paulscode.sound.SoundSystemConfig;

@Mixin(SoundManager.class)
public abstract class MixinSoundManagerStreamingChannels
{
  private static final int BTB_MIN_STREAMING_CHANNELS = 12;

  /**
   * Runs at HEAD so the new count is already in SoundSystemConfig when the sound system is loaded.
   */
  @Inject(method = "loadSoundSystem", at = @At("HEAD"))
  private void btb$raiseStreamingChannels(final CallbackInfo ci)
  {
    final int current = SoundSystemConfig.getNumberStreamingChannels();
    if (current < BTB_MIN_STREAMING_CHANNELS)
    {
      SoundSystemConfig.setNumberStreamingChannels(BTB_MIN_STREAMING_CHANNELS);
      OnePointSevenMod.LOG.info("Raised paulscode streaming channels from {} to {} for voice chat", current, BTB_MIN_STREAMING_CHANNELS);
    }
  }
}
