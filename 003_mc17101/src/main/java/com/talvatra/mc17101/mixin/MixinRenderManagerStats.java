/*
 * Times each entity render through func_147939_a while RenderStats.enabled is set, and passes the
 * original boolean result through unchanged.
 */
package com.talvatra.mc17101.mixin;

import com.talvatra.mc17101.client.diag.RenderStats;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import net.minecraft.client.renderer.entity.RenderManager;
import net.minecraft.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;

/**
 * Замер времени рендера сущностей для {@link RenderStats}, когда статистика включена.
 */
@Mixin(RenderManager.class)
public abstract class MixinRenderManagerStats {

    @WrapMethod(method = "func_147939_a")
    private boolean btb$timeEntityRender(
            Entity entity, double x, double y, double z, float yaw, float partialTicks,
            boolean hideDebugBox, Operation<Boolean> original) {
        // With statistics off, the original is called directly, without enter or exit.
        if (!RenderStats.enabled) {
            return original.call(entity, x, y, z, yaw, partialTicks, hideDebugBox);
        }
        long started = RenderStats.enter();
        try {
            return original.call(entity, x, y, z, yaw, partialTicks, hideDebugBox);
        } finally {
            // The value from enter is handed to exit in finally, so a render that throws is still
            // recorded.
            RenderStats.exit(entity, started);
        }
    }
}
