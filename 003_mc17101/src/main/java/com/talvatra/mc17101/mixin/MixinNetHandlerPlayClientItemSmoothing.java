/*
 * Sends three client movement updates for entities that implement EntityItemTrackerAccess through
 * that interface before vanilla applies them. Relative moves go to btb$acceptTrackerPosition with
 * the last argument false, teleports go to the same method with true, and velocity packets go to
 * btb$acceptTrackerVelocity. A true return skips the vanilla setPositionAndRotation2 or
 * setVelocity call entirely. On a false return, or for other entities, vanilla runs with the
 * original arguments, including the increments count, which the accessor never receives.
 */
package com.talvatra.mc17101.mixin;

import com.talvatra.mc17101.access.EntityItemTrackerAccess;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.minecraft.client.network.NetHandlerPlayClient;
import net.minecraft.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(NetHandlerPlayClient.class)
public abstract class MixinNetHandlerPlayClientItemSmoothing {

    @WrapOperation(method = "handleEntityMovement", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/entity/Entity;setPositionAndRotation2(DDDFFI)V"))
    private void btb$easeItemMove(Entity entity, double x, double y, double z,
                                  float yaw, float pitch, int increments, Operation<Void> original) {
        // True means the accessor has taken this position, so vanilla's interpolated move is not
        // started on top of it.
        if (entity instanceof EntityItemTrackerAccess &&
                ((EntityItemTrackerAccess) entity).btb$acceptTrackerPosition(x, y, z, yaw, pitch, false)) return;
        original.call(entity, x, y, z, yaw, pitch, increments);
    }

    @WrapOperation(method = "handleEntityVelocity", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/entity/Entity;setVelocity(DDD)V"))
    private void btb$keepItemVelocityInPhase(Entity entity, double vx, double vy, double vz,
                                             Operation<Void> original) {
        // Skipping setVelocity on a true return leaves the entity's motion to the accessor instead
        // of the packet values.
        if (entity instanceof EntityItemTrackerAccess &&
                ((EntityItemTrackerAccess) entity).btb$acceptTrackerVelocity(vx, vy, vz)) return;
        original.call(entity, vx, vy, vz);
    }

    @WrapOperation(method = "handleEntityTeleport", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/entity/Entity;setPositionAndRotation2(DDDFFI)V"))
    private void btb$easeItemTeleport(Entity entity, double x, double y, double z,
                                      float yaw, float pitch, int increments, Operation<Void> original) {
        // The true flag is the only difference from the relative-move wrapper, and it lets the
        // accessor tell teleports apart.
        if (entity instanceof EntityItemTrackerAccess &&
                ((EntityItemTrackerAccess) entity).btb$acceptTrackerPosition(x, y, z, yaw, pitch, true)) return;
        original.call(entity, x, y, z, yaw, pitch, increments);
    }
}
