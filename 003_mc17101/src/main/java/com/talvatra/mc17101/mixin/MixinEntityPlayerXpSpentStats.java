/*
 * Wraps addExperienceLevel to feed PlayerActionStats. A level gain updates a high-water mark. A
 * level loss is recorded as spent experience only while PlayerActionStats reports a tracked
 * charge, using the level and progress from before and after the call.
 */
package com.talvatra.mc17101.mixin;

import com.talvatra.mc17101.core.PlayerActionStats;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import net.minecraft.entity.player.EntityPlayer;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(EntityPlayer.class)
public abstract class MixinEntityPlayerXpSpentStats {

    @WrapMethod(method = "addExperienceLevel")
    private void btb$recordSpentXp(int levelChange, Operation<Void> original) {
        EntityPlayer player = (EntityPlayer)(Object)this;
        // Level and progress are read before the original call because that call overwrites them.
        // The after values are read from the player again.
        int oldLevel = player.field_71068_ca;
        float oldProgress = player.field_71106_cc;
        original.call(levelChange);
        if (levelChange > 0) {
            PlayerActionStats.recordXpLevelHighWater(player);
        } else if (levelChange < 0 && PlayerActionStats.isTrackedXpCharge()) {
            PlayerActionStats.recordXpSpent(player, oldLevel, oldProgress, player.field_71068_ca, player.field_71106_cc);
        }
    }
}
