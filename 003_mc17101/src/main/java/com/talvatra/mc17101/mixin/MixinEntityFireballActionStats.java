/*
 * Counts large fireball deflections: after a fireball's damage method returns, a player who caused
 * the accepted hit gets the stat.
 */
package com.talvatra.mc17101.mixin;

import com.talvatra.mc17101.core.PlayerActionStats;

import net.minecraft.entity.Entity;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.projectile.EntityFireball;
import net.minecraft.entity.projectile.EntityLargeFireball;
import net.minecraft.util.DamageSource;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(EntityFireball.class)
public abstract class MixinEntityFireballActionStats {

    @Inject(method = "attackEntityFrom", at = @At("RETURN"))
    private void btb$countGhastFireballDeflection(DamageSource source,
                                                  float damage,
                                                  CallbackInfoReturnable<Boolean> cir) {
        // The mixin covers every EntityFireball, so the instanceof check limits counting to
        // EntityLargeFireball. A false return means the hit was rejected, and nothing is counted.
        if (!cir.getReturnValueZ() || !((Object) this instanceof EntityLargeFireball)) return;
        Entity attacker = source == null ? null : source.func_76346_g();
        // Non-player attackers are skipped, and so is a null source, which yields a null attacker.
        if (attacker instanceof EntityPlayer) {
            PlayerActionStats.increment(
                (EntityPlayer) attacker,
                PlayerActionStats.ghastFireballsDeflected,
                1
            );
        }
    }
}
