package com.talvatra.mc17101.mixin;

import net.minecraft.network.play.server.S33PacketUpdateSign;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.ModifyConstant;

/**
 * Raises the per-line length limit used when reading sign update packets,
 * so lines longer than vanilla's 15 characters are accepted.
 */
@Mixin(S33PacketUpdateSign.class)
public abstract class MixinS33SignReadLength
{
  /**
   * Every literal 15 in readPacketData becomes 90. vanillaLimit is ignored, so the result stays 90
   * whatever the original constant is.
   */
  @ModifyConstant(method = "readPacketData", constant = @Constant(intValue = 15))
  private int btb$acceptLongerSignLines(final int vanillaLimit)
  {
    return 90;
  }
}
