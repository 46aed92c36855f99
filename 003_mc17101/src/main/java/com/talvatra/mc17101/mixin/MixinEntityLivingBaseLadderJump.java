/*
 * Sets a player's vertical motion to 0.2 right after the third moveEntity call in
 * moveEntityWithHeading, but only while func_70617_f_ and field_70703_bu are both true. Because
 * require and expect are both 1, Mixin reports an error if that call site is not found.
 */
package com.talvatra.mc17101.mixin;

import net.minecraft.entity.EntityLivingBase;
import net.minecraft.entity.player.EntityPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Holding jump while on a ladder makes a player climb upwards.
 */
@Mixin(EntityLivingBase.class)
public abstract class MixinEntityLivingBaseLadderJump {

    /** Upward motion set while jumping on a ladder. */
    private static final double LADDER_CLIMB_MOTION_Y = 0.2D;

    @Shadow protected boolean field_70703_bu;

    @Shadow public abstract boolean func_70617_f_();

    /**
     * Ordinal 2 selects the third moveEntity call. Shift AFTER places the code after that move, so
     * the move just made is not affected.
     */
    @Inject(
        method = "moveEntityWithHeading",
        at = @At(
            value = "INVOKE",
            target = "Lnet/minecraft/entity/EntityLivingBase;moveEntity(DDD)V",
            ordinal = 2,
            shift = At.Shift.AFTER),
        require = 1, expect = 1
    )
    private void btb$spaceClimbsLadder(float strafe, float forward, CallbackInfo ci) {
        EntityLivingBase self = (EntityLivingBase) (Object) this;
        // Motion is left unchanged for non-players, when func_70617_f_ is false, or when
        // field_70703_bu is false.
        if (!(self instanceof EntityPlayer) || !func_70617_f_() || !field_70703_bu) return;

        // This overwrites the motion rather than adding to it, so the climb speed is the same
        // whatever the motion was before.
        self.field_70181_x = LADDER_CLIMB_MOTION_Y;
    }
}
