/*
 * Cancels the tracker's per-player watch step at its head, but only for a scoped probe entity
 * being offered to a player who is not its observer. Unscoped probes and all other entities are
 * left to vanilla.
 */
package com.talvatra.mc17101.mixin;

import com.talvatra.mc17101.diag.EntitySpawnProbe;

import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityTrackerEntry;
import net.minecraft.entity.player.EntityPlayerMP;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

// Scoped samples are only tracked by the observer they are meant for; for
// every other player tracking never starts.
@Mixin(EntityTrackerEntry.class)
public abstract class MixinEntityTrackerEntrySampleScope {

    @Shadow private Entity field_73132_a;

    @Inject(method = "tryStartWachingThis", at = @At("HEAD"), cancellable = true)
    private void btb$sendScopedSampleToObserverOnly(EntityPlayerMP player, CallbackInfo ci) {
        if (!(field_73132_a instanceof EntitySpawnProbe)) {
            return;
        }
        EntitySpawnProbe sample = (EntitySpawnProbe) field_73132_a;
        // Matching is by entity id: func_145782_y of the player is compared with the probe's
        // stored observer id.
        if (sample.isScoped() && sample.scopedObserverId() != player.func_145782_y()) {
            ci.cancel();
        }
    }
}
