/*
 * Injects at the head of EntityLivingBase.onDeathUpdate and, for bats only, spawns one experience
 * orb at the entity's position. The spawn happens on a single tick of the death animation, when
 * field_70725_aQ equals 19, and only if the doMobLoot game rule is on and field_70718_bc is
 * positive.
 */
package com.talvatra.mc17101.mixin;

import net.minecraft.entity.EntityLivingBase;
import net.minecraft.entity.item.EntityXPOrb;
import net.minecraft.entity.passive.EntityBat;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Makes bats recently hit by a player drop 1-2 experience during their death animation.
 */
@Mixin(EntityLivingBase.class)
public abstract class MixinBatXP {

    private static final int DEATH_TRIGGER_TIME = 19;
    private static final int MIN_BAT_XP = 1;
    private static final int BAT_XP_RANGE = 2;
    private static final int MIN_RECENT_HIT = 0;

    @Shadow protected int field_70718_bc;
    @Shadow protected int field_70725_aQ;

    @Inject(method = "onDeathUpdate", at = @At("HEAD"))
    private void btb$dropBatExperience(CallbackInfo ci) {
        if (!((Object) this instanceof EntityBat)) return;

        EntityLivingBase entity = (EntityLivingBase) (Object) this;
        // Skips when the world's field_72995_K flag is set, so the orb is spawned only on the side
        // where that flag is false.
        if (entity.field_70170_p.field_72995_K) return;
        if (!entity.field_70170_p.func_82736_K().func_82766_b("doMobLoot")) return;
        // Matching one exact counter value makes the orb drop once rather than on every
        // death-animation tick.
        if (field_70725_aQ != DEATH_TRIGGER_TIME || field_70718_bc <= MIN_RECENT_HIT) return;

        // nextInt(2) yields 0 or 1, so the orb carries 1 or 2 experience.
        int xp = MIN_BAT_XP + entity.func_70681_au().nextInt(BAT_XP_RANGE);
        entity.field_70170_p.func_72838_d(new EntityXPOrb(entity.field_70170_p,
                entity.field_70165_t, entity.field_70163_u, entity.field_70161_v, xp));
    }
}
