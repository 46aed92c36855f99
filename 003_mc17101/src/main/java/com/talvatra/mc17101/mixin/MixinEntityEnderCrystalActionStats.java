/*
 * Counts destroyed end crystals by wrapping the whole damage method and comparing the crystal's
 * field_70128_L flag before and after the original call.
 */
package com.talvatra.mc17101.mixin;

import com.talvatra.mc17101.core.PlayerActionStats;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import net.minecraft.entity.Entity;
import net.minecraft.entity.item.EntityEnderCrystal;
import net.minecraft.util.DamageSource;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(EntityEnderCrystal.class)
public abstract class MixinEntityEnderCrystalActionStats {

    @WrapMethod(method = "attackEntityFrom")
    private boolean btb$countDestroyedEndCrystal(DamageSource source,
                                                 float damage,
                                                 Operation<Boolean> original) {
        EntityEnderCrystal crystal = (EntityEnderCrystal) (Object) this;
        boolean wasDead = crystal.field_70128_L;
        boolean damaged = original.call(source, damage);
        // Only a change from false to true counts, and only off the client side, so hits on an
        // already flagged crystal are ignored. The credit goes to the source's responsible entity,
        // or to null for a null source.
        if (!wasDead && crystal.field_70128_L
            && crystal.field_70170_p != null && !crystal.field_70170_p.field_72995_K) {
            PlayerActionStats.increment(
                source == null ? (Entity) null : source.func_76346_g(),
                PlayerActionStats.endCrystalsDestroyed,
                1
            );
        }
        return damaged;
    }
}
