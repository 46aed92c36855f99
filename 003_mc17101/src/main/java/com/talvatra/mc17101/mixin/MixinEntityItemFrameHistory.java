/*
 * Feeds the history recorder from two points on an item frame: the start of onBroken, and the
 * func_146065_b call made from attackEntityFrom. For the second point, the displayed item is read
 * before the wrapped call runs. This way the recorded stack is the one the frame held when the
 * attack reached it.
 */
package com.talvatra.mc17101.mixin;

import com.talvatra.mc17101.history.HistoryRecorder;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityHanging;
import net.minecraft.entity.item.EntityItemFrame;
import net.minecraft.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Records broken item frames and items knocked out of frames in the history.
 */
@Mixin(EntityItemFrame.class)
public abstract class MixinEntityItemFrameHistory {

    /** Records the frame being broken. */
    @Inject(method = "onBroken", at = @At("HEAD"))
    private void btb$recordBroken(Entity causedBy, CallbackInfo ci) {
        // This runs at the head, so the frame is recorded before any of onBroken's own work.
        HistoryRecorder.hangingBroken((EntityHanging) (Object) this, causedBy);
    }

    /**
     * Records the displayed item when an attack makes the frame drop its contents.
     */
    @WrapOperation(
        method = "attackEntityFrom",
        at = @At(value = "INVOKE",
                 target = "Lnet/minecraft/entity/item/EntityItemFrame;func_146065_b"
                        + "(Lnet/minecraft/entity/Entity;Z)V")
    )
    private void btb$recordKnockedOut(EntityItemFrame self, Entity cause, boolean drop,
                                       Operation<Void> original) {
        // Captured before the original call, so the stack recorded is the one that was in the
        // frame when the attack arrived.
        ItemStack inside = self.func_82335_i();
        original.call(self, cause, drop);
        // An empty frame records nothing, and the false flag marks a removal rather than a fill.
        if (inside != null) {
            HistoryRecorder.frameItemChanged(self, cause, inside, false);
        }
    }
}
