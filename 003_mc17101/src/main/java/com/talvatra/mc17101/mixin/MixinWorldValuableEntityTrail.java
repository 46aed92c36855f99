package com.talvatra.mc17101.mixin;

import com.talvatra.mc17101.handler.admin.AdminLog;
import com.talvatra.mc17101.handler.admin.AnimalTrail;
import com.talvatra.mc17101.handler.entity.EntityDuplicateGuard;

import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityLiving;
import net.minecraft.entity.passive.EntityHorse;
import net.minecraft.entity.passive.EntityTameable;
import net.minecraft.world.World;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

// Logs to the AdminLog when a named or tamed living entity leaves a server
// world through World.onEntityRemoved: REMOVED when it is dead, UNLOAD
// otherwise.
//
// Skipped are deaths with no health left, entities that EntityDuplicateGuard
// has retired by travel, and unloads that AnimalTrail does not consider worth
// logging.
@Mixin(World.class)
public abstract class MixinWorldValuableEntityTrail {

    @Shadow
    public boolean field_72995_K;

    /**
     * Runs at HEAD, before the world finishes removing the entity, so its name, tamed state and
     * position can still be read.
     */
    @Inject(method = "onEntityRemoved", at = @At("HEAD"))
    private void btb$logValuableDeparture(Entity entity, CallbackInfo ci) {
        if (field_72995_K || !(entity instanceof EntityLiving)) return;
        EntityLiving living = (EntityLiving) entity;
        boolean namedOrTamed = living.func_94056_bM()
                || (entity instanceof EntityTameable && ((EntityTameable) entity).func_70909_n())
                || (entity instanceof EntityHorse && ((EntityHorse) entity).func_110248_bS());
        if (!namedOrTamed) return;
        // A dead entity with no health left is not logged at all. A dead entity that still has
        // health goes on to be logged as REMOVED.
        if (entity.field_70128_L && living.func_110143_aJ() <= 0.0f) {
            return;
        }
        // Checked before AnimalTrail.forget, so an entity retired by travel is never forgotten by
        // the trail.
        if (EntityDuplicateGuard.retiredByTravel(entity)) {
            return;
        }
        if (entity.field_70128_L) {
            // A final removal: the trail no longer needs to track it.
            AnimalTrail.forget(entity);
        } else if (!AnimalTrail.unloadWorthLogging(entity)) {
            return;
        }
        // field_70128_L chooses the label again, so REMOVED always matches the forget branch above
        // and UNLOAD the worth-logging branch.
        AdminLog.log(entity.field_70128_L ? "REMOVED" : "UNLOAD",
                EntityDuplicateGuard.describe(entity) + " at "
                        + EntityDuplicateGuard.position(entity));
    }

}
