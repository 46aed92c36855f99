/*
 * Wraps the func_149002_g(int) call that handleSpawnObject makes on the spawn packet and skips it
 * for packets of object type 90. For that type, this call leaves the packet unchanged; every other
 * type calls through with the same arguments.
 */
package com.talvatra.mc17101.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.minecraft.client.network.NetHandlerPlayClient;
import net.minecraft.network.play.server.S0EPacketSpawnObject;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(NetHandlerPlayClient.class)
public abstract class MixinNetHandlerPlayClientFishHookVelocity {

    @WrapOperation(
            method = "handleSpawnObject",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/network/play/server/S0EPacketSpawnObject;func_149002_g(I)V"))
    private void btb$keepFishHookSpawnVelocity(S0EPacketSpawnObject packet, int value,
            Operation<Void> original) {
        // object type 90 is the fishing hook
        if (packet.func_148993_l() != 90) {
            // Non-hook packets reach the original call with identical arguments, so their handling
            // is the same as without the wrapper.
            original.call(packet, value);
        }
    }
}
