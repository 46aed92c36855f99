/*
 * Wraps both frame body draw methods so their GL output is recorded once per key into a display
 * list from FrameBodyLists and then replayed. A negative key falls back to drawing directly every
 * time.
 */
package com.talvatra.mc17101.mixin;

import com.talvatra.mc17101.client.render.FrameBodyLists;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import net.minecraft.client.renderer.tileentity.RenderItemFrame;
import net.minecraft.entity.item.EntityItemFrame;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

/**
 * Кеширует тело рамки в display list: обычное тело (вариант 0) и тело
 * рамки с картой (вариант 1).
 */
@Mixin(RenderItemFrame.class)
public abstract class MixinRenderItemFrameBody {

    @WrapMethod(method = "renderFrameItemAsBlock")
    private void btb$cachedBody(EntityItemFrame entity, Operation<Void> original) {
        btb$draw(entity, 0, original);
    }

    @WrapMethod(method = "func_147915_b")
    private void btb$cachedMapBody(EntityItemFrame entity, Operation<Void> original) {
        btb$draw(entity, 1, original);
    }

    @Unique
    private static void btb$draw(EntityItemFrame entity, int variant, Operation<Void> original) {
        int key = FrameBodyLists.keyFor(entity, variant);
        if (key < 0) {
            // Рамку нельзя кешировать — рисуем как обычно.
            original.call(entity);
            return;
        }
        int list = FrameBodyLists.list(key);
        // A list id of 0 means nothing is recorded for this key yet, so the original draw runs
        // between begin and end.
        if (list == 0) {
            list = FrameBodyLists.begin();
            boolean drawn = false;
            try {
                original.call(entity);
                drawn = true;
            } finally {
                // end receives drawn = false when the original draw throws, and the exception then
                // propagates.
                FrameBodyLists.end(key, list, drawn);
            }
            if (!drawn) {
                return;
            }
        }
        // Replays the list whether it was just recorded or found cached.
        FrameBodyLists.call(list);
    }
}
