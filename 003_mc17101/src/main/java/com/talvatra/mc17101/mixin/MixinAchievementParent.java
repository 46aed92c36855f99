package com.talvatra.mc17101.mixin;

import com.talvatra.mc17101.access.AchievementParentAccess;

import net.minecraft.stats.Achievement;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.Shadow;

/**
 * Gives every achievement a setter for its parent, which stock achievements
 * only get through a constructor argument.
 */
@Mixin(Achievement.class)
public abstract class MixinAchievementParent implements AchievementParentAccess {

    // @Mutable lets the final parent field be reassigned.
    @Shadow
    @Final
    @Mutable
    public Achievement field_75992_c;

    /**
     * Assigns the parent as given, with no null or cycle check, so callers must keep the parent
     * chain sound.
     */
    @Override
    public void btb$setParent(Achievement parent) {
        this.field_75992_c = parent;
    }
}
