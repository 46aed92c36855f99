/*
 * Rewrites setSprinting's argument at the method head, so a request to sprint becomes false while
 * MinecartHelmet.isWorn reports the entity wearing one.
 */
package com.talvatra.mc17101.mixin;

import com.talvatra.mc17101.core.MinecartHelmet;

import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityLivingBase;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

/**
 * An entity wearing a minecart as a helmet ({@link MinecartHelmet}) cannot sprint.
 */
@Mixin(EntityLivingBase.class)
public abstract class MixinEntityLivingBaseMinecartHelmet {

    @ModifyVariable(method = "setSprinting", at = @At("HEAD"), argsOnly = true)
    private boolean btb$noSprintUnderMinecart(boolean sprinting) {
        // Only a true request is changed; a request to stop sprinting always passes through as
        // false.
        return sprinting && !MinecartHelmet.isWorn((Entity) (Object) this);
    }
}
