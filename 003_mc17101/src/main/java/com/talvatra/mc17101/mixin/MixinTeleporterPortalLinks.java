/*
 * Puts PortalLinkManager both before and after the vanilla search for an existing portal. At HEAD,
 * if the manager places the entity at a remembered portal in this teleporter's world, the method
 * returns true without searching. At RETURN, a failed vanilla search gets a second chance through
 * a nearby known portal.
 */
package com.talvatra.mc17101.mixin;

import com.talvatra.mc17101.handler.bugfix.portal.PortalLinkManager;

import net.minecraft.entity.Entity;
import net.minecraft.world.Teleporter;
import net.minecraft.world.WorldServer;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Teleporter.class)
public abstract class MixinTeleporterPortalLinks
{
  @Shadow
  @Final
  private WorldServer field_85192_a;

  /**
   * Setting a return value on this cancellable callback ends the method, so the vanilla search is
   * skipped.
   */
  @Inject(method = "placeInExistingPortal", at = @At("HEAD"), cancellable = true)
  private void btb$useRememberedPortal(final Entity entity, final double oldX, final double oldY, final double oldZ, final float oldYaw, final CallbackInfoReturnable<Boolean> cir)
  {
    if (PortalLinkManager.placeAtRememberedPortal(entity, this.field_85192_a))
    {
      cir.setReturnValue(true);
    }
  }

  @Inject(method = "placeInExistingPortal", at = @At("RETURN"), cancellable = true)
  private void btb$reuseKnownPortalWhenSearchFails(final Entity entity, final double oldX, final double oldY, final double oldZ, final float oldYaw, final CallbackInfoReturnable<Boolean> cir)
  {
    // Only a false result is reconsidered, so a vanilla success is never overridden.
    if (!cir.getReturnValueZ() && PortalLinkManager.placeAtNearbyKnownPortal(entity, this.field_85192_a))
    {
      cir.setReturnValue(true);
    }
  }
}
