package com.talvatra.mc17101.mixin;

import com.talvatra.mc17101.access.SlimeBounceAccess;

import net.minecraft.entity.item.EntityItem;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.ModifyConstant;

/**
 * While an item has a pending slime bounce, the -0.5 factor in onUpdate becomes 1.0 so its vertical
 * motion is kept. Other items keep vanilla physics.
 */
@Mixin(EntityItem.class)
public abstract class MixinEntityItemSlimeBounce {

    /**
     * Every -0.5 double in onUpdate is routed here, and btb$takeSlimeBounce is called on each
     * match.
     */
    @ModifyConstant(method = "onUpdate", constant = @Constant(doubleValue = -0.5))
    private double btb$keepSlimeBounce(double fallbackVelocity) {
        return ((SlimeBounceAccess) this).btb$takeSlimeBounce() ? 1.0D : fallbackVelocity;
    }
}
