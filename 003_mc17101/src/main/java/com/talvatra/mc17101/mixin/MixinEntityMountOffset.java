package com.talvatra.mc17101.mixin;

import net.minecraft.entity.Entity;
import net.minecraft.entity.monster.EntityZombie;
import net.minecraft.entity.passive.EntityOcelot;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Lowers the mounted Y offset of an {@link EntityOcelot} ridden by an {@link EntityZombie}, so the
 * rider sits close to the cat's back.
 */
@Mixin(Entity.class)
public abstract class MixinEntityMountOffset {

  @Inject(method = "getMountedYOffset", at = @At("HEAD"), cancellable = true)
  private void btb$lowerOcelotJockeyOffset(CallbackInfoReturnable<Double> cir) {
    Entity self = (Entity) (Object) this;
    // Only an ocelot with a zombie rider is overridden. Every other entity keeps its own offset.
    if (self instanceof EntityOcelot && self.field_70153_n instanceof EntityZombie) {
      // Fixed value, independent of the ocelot's size.
      cir.setReturnValue(0.3D);
    }
  }
}
