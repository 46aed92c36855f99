/*
 * Changes MobSpawnerBaseLogic in three ways. func_98265_a returns null at once for a null entity,
 * and its onSpawnWithEgg call receives data filtered by HorseEggSpawns.horseOnly.
 * IMobSpawnerBaseLogicAccess also gains a method that clears field_98285_e and sets field_98286_b
 * to -1. Both hooks target func_98265_a, and the HEAD guard means the wrapped call is reached only
 * with a non-null entity.
 */
package com.talvatra.mc17101.mixin;

import com.talvatra.mc17101.util.HorseEggSpawns;
import com.talvatra.mc17101.util.IMobSpawnerBaseLogicAccess;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import java.util.List;

import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityLiving;
import net.minecraft.entity.IEntityLivingData;
import net.minecraft.tileentity.MobSpawnerBaseLogic;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(MobSpawnerBaseLogic.class)
public abstract class MixinMobSpawnerBaseLogic implements IMobSpawnerBaseLogicAccess {
    @Shadow private List<?> field_98285_e;
    @Shadow public int field_98286_b;

    // Return null right away when there is no entity to spawn.
    @Inject(method = "func_98265_a", at = @At("HEAD"), cancellable = true)
    private void btb$nullGuardSpawnEntity(Entity entity, CallbackInfoReturnable<Entity> cir) {
        if (entity == null) cir.setReturnValue(null);
    }

    // Let HorseEggSpawns choose the spawn data so horse spawners spawn only horses.
    @WrapOperation(method = "func_98265_a",
                   at = @At(value = "INVOKE",
                            target = "Lnet/minecraft/entity/EntityLiving;onSpawnWithEgg(Lnet/minecraft/entity/IEntityLivingData;)Lnet/minecraft/entity/IEntityLivingData;"))
    private IEntityLivingData btb$horseSpawnerSpawnsHorses(EntityLiving living, IEntityLivingData data,
                                                           Operation<IEntityLivingData> original) {
        // The original onSpawnWithEgg still runs on the same entity; only the data argument is
        // replaced by what horseOnly returns.
        return original.call(living, HorseEggSpawns.horseOnly(living, data));
    }

    @Override
    public void btb$clearSpawnPotentialsAndResetDelay() {
        // The list reference is set to null rather than emptied, so later readers see null, and
        // the delay field is set to -1.
        this.field_98285_e = null;
        this.field_98286_b = -1;
    }
}
