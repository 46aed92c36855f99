package com.talvatra.mc17101.mixin;

import com.talvatra.mc17101.handler.bugfix.portal.MountedPortalTravel;

import net.minecraft.entity.Entity;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.WorldServer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Lets a server player who is riding something travel through a nether portal. While the player is
 * mounted and in a portal, the portal counter is advanced here, and once it reaches
 * {@link #func_82145_z()} the travel is handed to {@link MountedPortalTravel#requestTravel}.
 * Players not riding anything keep vanilla's behavior untouched.
 */
@Mixin(net.minecraft.entity.Entity.class)
public abstract class MixinEntityMountedPortal {

  @Shadow public net.minecraft.entity.Entity field_70154_o;
  @Shadow protected boolean field_71087_bX;
  @Shadow public int field_82153_h;

  @Shadow public abstract int func_82145_z();

  @Inject(method = "onEntityUpdate", at = @At("HEAD"))
  private void btb$carryMountThroughPortal(CallbackInfo ci) {
    // Only server players take this path. Everyone else keeps vanilla portal handling.
    if (!((Object) this instanceof EntityPlayerMP)) {
      return;
    }
    if (this.field_70154_o == null) {
      return;
    }
    // Requires both a mount and standing in a portal.
    if (!this.field_71087_bX) {
      return;
    }

    EntityPlayerMP self = (EntityPlayerMP) (Object) this;
    if (!(self.field_70170_p instanceof WorldServer)) {
      return;
    }
    // Nothing happens without a running server instance or when its check fails.
    if (MinecraftServer.func_71276_C() == null || !MinecraftServer.func_71276_C().func_71255_r()) {
      return;
    }

    // Post-increment compares the old value. With a limit of 80, travel fires on the 81st
    // qualifying tick.
    if (this.field_82153_h++ < this.func_82145_z()) {
      return;
    }
    // Reset before requesting, so later ticks start counting from zero again.
    this.field_82153_h = 0;

    // From the Nether go to the Overworld; from any other dimension go to the Nether.
    int targetDim = self.field_70170_p.field_73011_w.field_76574_g == -1 ? 0 : -1;
    MountedPortalTravel.requestTravel(self, targetDim);
  }
}
