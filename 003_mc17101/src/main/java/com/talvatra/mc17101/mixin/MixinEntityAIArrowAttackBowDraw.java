/*
 * After each updateTask of the ranged attack AI, derives a stage from the task's shadowed
 * countdown and writes it to the owner's DataWatcher. resetTask writes 0, so the value falls back
 * when the task ends. Owners that are not EntitySkeleton are skipped in both places and their
 * watcher is never touched.
 */
package com.talvatra.mc17101.mixin;

import net.minecraft.entity.EntityLiving;
import net.minecraft.entity.EntityLivingBase;
import net.minecraft.entity.ai.EntityAIArrowAttack;
import net.minecraft.entity.monster.EntitySkeleton;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Publishes a skeleton's bow draw stage in DataWatcher slot 14: 0 while relaxed or without a visible
 * target, rising to 3 as the next shot comes closer.
 */
@Mixin(EntityAIArrowAttack.class)
public abstract class MixinEntityAIArrowAttackBowDraw {

    /**
     * These are the shadowed owner, target and countdown. field_75320_d is only read here, and a
     * smaller value yields a higher stage.
     */
    @Shadow @Final private EntityLiving field_75322_b;
    @Shadow private EntityLivingBase field_75323_c;
    @Shadow private int field_75320_d;

    @Inject(method = "updateTask", at = @At("TAIL"))
    private void btb$publishDrawStage(CallbackInfo ci) {
        if (!(field_75322_b instanceof EntitySkeleton)) {
            return;
        }
        byte stage = 0;
        EntityLivingBase target = field_75323_c;
        // The stage stays 0 when there is no target or when func_75522_a on the owner's
        // func_70635_at() returns false.
        if (target != null && field_75322_b.func_70635_at().func_75522_a(target)) {
            // The thresholds are checked from the smallest up. A countdown of 3 or less gives 3, 4
            // to 8 gives 2, and 9 to 16 gives 1. Anything above 16, for example 20, leaves 0.
            if (field_75320_d <= 3) {
                stage = 3;
            } else if (field_75320_d <= 8) {
                stage = 2;
            } else if (field_75320_d <= 16) {
                stage = 1;
            }
        }
        btb$setStage(stage);
    }

    /** Lowers the bow when the task stops. */
    @Inject(method = "resetTask", at = @At("RETURN"))
    private void btb$relaxBow(CallbackInfo ci) {
        if (field_75322_b instanceof EntitySkeleton) {
            btb$setStage((byte) 0);
        }
    }

    @Unique
    private void btb$setStage(byte stage) {
        // This is written on every update, even when the stage is unchanged.
        field_75322_b.func_70096_w().func_75692_b(14, stage);
    }
}
