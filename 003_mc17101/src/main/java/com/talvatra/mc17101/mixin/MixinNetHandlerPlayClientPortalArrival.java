/*
 * Calls MountedPortalArrival.INSTANCE.onPositionArrived() on the client after
 * handlePlayerPosLook's body has run, once the server's position and look have been applied.
 */
package com.talvatra.mc17101.mixin;

import com.talvatra.mc17101.client.MountedPortalArrival;

import net.minecraft.client.network.NetHandlerPlayClient;
import net.minecraft.network.play.server.S08PacketPlayerPosLook;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(NetHandlerPlayClient.class)
public abstract class MixinNetHandlerPlayClientPortalArrival {

    @Inject(method = "handlePlayerPosLook", at = @At("TAIL"))
    private void btb$positionArrived(S08PacketPlayerPosLook packet, CallbackInfo ci) {
        // The packet is not passed on. The listener gets only the timing of the call.
        MountedPortalArrival.INSTANCE.onPositionArrived();
    }
}
