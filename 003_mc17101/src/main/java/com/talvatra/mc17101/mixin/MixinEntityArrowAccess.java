/*
 * Exposes EntityArrow's private field_70256_ap through IArrowKnockbackAccess, so code can read it
 * by casting an arrow to that interface.
 */
package com.talvatra.mc17101.mixin;

import com.talvatra.mc17101.util.IArrowKnockbackAccess;

import net.minecraft.entity.projectile.EntityArrow;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

@Mixin(EntityArrow.class)
public abstract class MixinEntityArrowAccess implements IArrowKnockbackAccess {

    @Shadow
    private int field_70256_ap;

    @Override
    public int btb$getKnockbackStrength() {
        return this.field_70256_ap;
    }
}
