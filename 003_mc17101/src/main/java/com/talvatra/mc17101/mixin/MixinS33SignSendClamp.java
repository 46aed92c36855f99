package com.talvatra.mc17101.mixin;

import com.talvatra.mc17101.core.config.ModConfig;

import net.minecraft.network.PacketBuffer;
import net.minecraft.network.play.server.S33PacketUpdateSign;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * The send-side counterpart of MixinS33SignReadLength: unless full-length
 * sign lines are enabled in the config, each line is cut back to vanilla's
 * 15 characters before the packet is written.
 */
@Mixin(S33PacketUpdateSign.class)
public abstract class MixinS33SignSendClamp
{
  @Shadow
  private String[] field_149349_d;

  /**
   * Runs at HEAD and trims the packet's own array in place before anything is written. The packet
   * keeps the shortened lines afterwards.
   */
  @Inject(method = "writePacketData", at = @At("HEAD"))
  private void btb$clampLinesForWire(final PacketBuffer data, final CallbackInfo ci)
  {
    if (ModConfig.signFullLengthWireEnabled)
    {
      return;
    }

    if (this.field_149349_d == null)
    {
      return;
    }

    for (int i = 0; i < this.field_149349_d.length; i++)
    {
      final String line = this.field_149349_d[i];
      // Null lines are left as they are. A 20-character line keeps its first 15 characters.
      if (line != null && line.length() > 15)
      {
        this.field_149349_d[i] = line.substring(0, 15);
      }
    }
  }
}
