package com.talvatra.mc17101.mixin;

import com.talvatra.mc17101.client.diag.RenderStats;
import com.talvatra.mc17101.client.render.HangingCulling;
import com.talvatra.mc17101.entity.item.EntityCanvas;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import net.minecraft.client.renderer.entity.RenderManager;
import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityHanging;
import net.minecraft.entity.item.EntityItemFrame;
import net.minecraft.entity.item.EntityPainting;

import org.spongepowered.asm.mixin.Mixin;

/**
 * Skips rendering item frames, paintings and canvases that {@link HangingCulling#isHidden} reports as hidden.
 *
 * <p>{@code renderEntityStatic} is wrapped; for a hidden hanging entity it returns {@code false} without
 * rendering, tells {@link HangingCulling#keepLoaded} about the entity and, when enabled, records it in
 * {@link RenderStats}. Every other entity is rendered as usual.</p>
 */
@Mixin(RenderManager.class)
public abstract class MixinRenderManagerCulling {

    @WrapMethod(method = "renderEntityStatic")
    private boolean btb$cullHiddenHangings(Entity entity, float partialTicks, boolean force,
            Operation<Boolean> original) {
        // The instanceof checks come first, so the cast to EntityHanging and the isHidden call are
        // only reached for these three types.
        if ((entity instanceof EntityItemFrame || entity instanceof EntityPainting
                || entity instanceof EntityCanvas)
                && HangingCulling.isHidden((EntityHanging) entity, partialTicks)) {
            // Called on every skipped draw, not only the first.
            HangingCulling.keepLoaded((EntityHanging) entity);
            // With diagnostics off, this costs only a read of one field.
            if (RenderStats.enabled) RenderStats.culled(entity);
            // Returning false here means the original renderEntityStatic does not run for this
            // entity at all.
            return false; // skip the draw
        }
        return original.call(entity, partialTicks, force); // vanilla path
    }
}
