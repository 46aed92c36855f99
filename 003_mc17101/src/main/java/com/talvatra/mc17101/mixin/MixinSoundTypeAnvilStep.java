/*
 * Overrides the step sound name of the block sound type implemented by the anonymous class
 * Block$3, so that it always returns step.stone.
 */
package com.talvatra.mc17101.mixin;

import net.minecraft.block.Block;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(targets = "net/minecraft/block/Block$3")
public abstract class MixinSoundTypeAnvilStep extends Block.SoundType
{
  MixinSoundTypeAnvilStep(final String name, final float volume, final float frequency)
  {
    super(name, volume, frequency);
  }

  @Override
  public String func_150498_e()
  {
    return "step.stone";
  }
}
