package com.talvatra.mc17101.mixin;

import com.talvatra.mc17101.achievement.ModAchievements;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.minecraft.stats.Achievement;
import net.minecraft.stats.StatFileWriter;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

// Lets BTB's own awards unlock without waiting on their parent achievement.
//
// StatFileWriter only unlocks an achievement once its parent is met
// (canUnlockAchievement). Awards that ModAchievements marks as skipping that
// gate pass it regardless, while every ordinary achievement keeps its parent
// chain.
@Mixin(StatFileWriter.class)
public abstract class MixinStatFileWriterAwards {

    /**
     * Only the canUnlockAchievement call inside func_150871_b is wrapped; every other caller of
     * that check keeps the parent gate.
     */
    @WrapOperation(
            method = "func_150871_b",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/stats/StatFileWriter;canUnlockAchievement(Lnet/minecraft/stats/Achievement;)Z"))
    private boolean btb$ungateBtbAwards(StatFileWriter self, Achievement achievement,
            Operation<Boolean> original) {
        // Short-circuits: for an award that skips the gate, the original check is never called.
        // Every other achievement gets exactly the original result.
        return ModAchievements.skipsParentGate(achievement)
                || original.call(self, achievement);
    }
}
