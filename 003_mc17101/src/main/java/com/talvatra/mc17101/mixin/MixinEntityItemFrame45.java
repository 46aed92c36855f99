package com.talvatra.mc17101.mixin;

import net.minecraft.entity.item.EntityItemFrame;
import net.minecraft.nbt.NBTTagCompound;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyConstant;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Switch item frames from 4 rotation steps to 8, a 45 degree resolution.
 *
 * <ul>
 *   <li>{@code setItemRotation} - widen the hard-coded modulus {@code 4} to {@code 8}.
 *   <li>NBT save: mark {@code BtbRot8} so old saves (0..3 positions) can be upgraded on load.
 *   <li>NBT load: old saves stored 0..3 positions; multiply by 2 when missing {@code BtbRot8}.
 * </ul>
 */
@Mixin(EntityItemFrame.class)
public abstract class MixinEntityItemFrame45 {

    @Shadow public abstract int func_82333_j();
    @Shadow public abstract void func_82336_g(int p_82336_1_);

    /**
     * Every constant 4 in setItemRotation becomes 8, so rotation wraps modulo 8 instead of 4.
     */
    @ModifyConstant(method = "setItemRotation", constant = @Constant(intValue = 4))
    private int btb$eightRotationSteps(int original) { return 8; }

    @Inject(method = "writeEntityToNBT", at = @At("RETURN"))
    private void btb$markNewRotationScale(NBTTagCompound tag, CallbackInfo ci) {
        // Written on every save, so a frame saved once is never doubled again on a later load.
        tag.func_74757_a("BtbRot8", true);
    }

    @Inject(method = "readEntityFromNBT", at = @At("RETURN"))
    private void btb$migrateLegacyRotation(NBTTagCompound tag, CallbackInfo ci) {
        // Runs after the vanilla read. A missing tag reads as false, so old rotation 3 (270
        // degrees) becomes 6 (6 × 45).
        if (!tag.func_74767_n("BtbRot8"))
            func_82336_g(func_82333_j() * 2);
    }
}
