/*
 * Adds one more data watcher entry to every skeleton, with an initial byte of 0, once entityInit
 * has registered its other entries.
 */
package com.talvatra.mc17101.mixin;

import net.minecraft.entity.monster.EntitySkeleton;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(EntitySkeleton.class)
public abstract class MixinEntitySkeletonBowWatcher {

    /**
     * Injecting at RETURN means the entry is added after everything entityInit registers.
     */
    @Inject(method = "entityInit", at = @At("RETURN"))
    private void btb$addBowDrawWatcher(CallbackInfo ci) {
        // Registers data watcher slot 14 for the bow draw state.
        ((EntitySkeleton)(Object)this).func_70096_w().func_75682_a(14, (byte)0);
    }
}
