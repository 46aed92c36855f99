/*
 * Counts beacon configurations per player on the server. Each time processVanilla250Packet calls
 * markDirty on a TileEntityBeacon, the call runs normally and then
 * PlayerActionStats.beaconConfigurationsApplied is raised by 1 for the handler's field_147369_b
 * player.
 */
package com.talvatra.mc17101.mixin;

import com.talvatra.mc17101.core.PlayerActionStats;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.network.NetHandlerPlayServer;
import net.minecraft.tileentity.TileEntityBeacon;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(NetHandlerPlayServer.class)
public abstract class MixinNetHandlerPlayServerBeaconStats {

    @Shadow public EntityPlayerMP field_147369_b;

    @WrapOperation(
            method = "processVanilla250Packet",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/tileentity/TileEntityBeacon;markDirty()V"))
    private void btb$countAppliedBeaconConfiguration(TileEntityBeacon beacon,
            Operation<Void> original) {
        // The original call comes first, so an exception from markDirty stops the count from being
        // raised.
        original.call(beacon);
        PlayerActionStats.increment(this.field_147369_b, PlayerActionStats.beaconConfigurationsApplied, 1);
    }
}
