/*
 * Wraps the first spawnEntityInWorld call in EntityAIMate.spawnBaby so the breeding outcome can be
 * checked. The child is spawned through the original call first. Only when that call reports
 * success and the child is an EntityWolf are both shadowed parents passed to
 * WolfBreedAchievementHandler. The spawn result is returned unchanged.
 */
package com.talvatra.mc17101.mixin;

import com.talvatra.mc17101.handler.achievement.WolfBreedAchievementHandler;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.minecraft.entity.Entity;
import net.minecraft.entity.ai.EntityAIMate;
import net.minecraft.entity.passive.EntityAnimal;
import net.minecraft.entity.passive.EntityWolf;
import net.minecraft.world.World;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(EntityAIMate.class)
public abstract class MixinEntityAIMateWolfAchievement {

    /**
     * These are the shadowed animals of the mating task, handed over as they stand when the spawn
     * happens.
     */
    @Shadow private EntityAnimal field_75390_d;
    @Shadow private EntityAnimal field_75391_e;

    @WrapOperation(
            method = "spawnBaby",
            at = @At(
                    value = "INVOKE",
                    ordinal = 0,
                    target = "Lnet/minecraft/world/World;spawnEntityInWorld(Lnet/minecraft/entity/Entity;)Z"))
    private boolean btb$awardAfterSuccessfulWolfBirth(World world,
                                                     Entity child,
                                                     Operation<Boolean> spawn) {
        // Spawning happens before the check, so a spawn the world refuses returns false and awards
        // nothing. ordinal = 0 limits the wrap to the first matching call in spawnBaby.
        boolean spawned = spawn.call(world, child);
        if (spawned && child instanceof EntityWolf) {
            WolfBreedAchievementHandler.awardSuccessfulBreeding(field_75390_d, field_75391_e);
        }
        return spawned;
    }
}
