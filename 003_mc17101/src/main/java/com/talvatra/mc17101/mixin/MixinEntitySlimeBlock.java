/*
 * Hooks Entity movement in two places that share btb$onSlime, which reads the block just under the
 * entity's feet. After the fall-state update, a write of zero to the vertical motion is
 * intercepted. A downward landing on slime reverses the motion instead and sets a one-shot bounce
 * flag. Just before func_145775_I is called, grounded horizontal motion over slime is scaled down.
 * btb$takeSlimeBounce reads and clears the flag, so each bounce is reported to the first caller
 * only.
 */
package com.talvatra.mc17101.mixin;

import com.talvatra.mc17101.access.SlimeBounceAccess;
import com.talvatra.mc17101.block.BlockSlimeBlock;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.minecraft.block.Block;
import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityLivingBase;
import net.minecraft.util.MathHelper;
import net.minecraft.world.World;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Slice;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

// Slime block support: entities bounce up off slime (vertical velocity
// flipped, unscaled for living entities, 0.8 damping for other entities) and
// horizontal motion while walking on slime is scaled by 0.4 + 0.2*|vy|.
@Mixin(Entity.class)
public abstract class MixinEntitySlimeBlock implements SlimeBounceAccess {

    @Shadow public World field_70170_p;
    @Shadow public double field_70165_t;
    @Shadow public double field_70163_u;
    @Shadow public double field_70161_v;
    @Shadow public double field_70159_w;
    @Shadow public double field_70181_x;
    @Shadow public double field_70179_y;
    @Shadow public float field_70129_M;
    @Shadow public boolean field_70122_E;
    @Shadow public Entity field_70154_o;

    @Shadow public abstract boolean func_70093_af();

    @Shadow protected abstract boolean func_70041_e_();

    /**
     * Set by every slime bounce and cleared only by btb$takeSlimeBounce, so several bounces
     * between reads show up as a single true.
     */
    @Unique private boolean btb$slimeBounced;

    /**
     * Returns whether a bounce happened since the last call, and resets the flag so the same
     * bounce is never seen twice.
     */
    public boolean btb$takeSlimeBounce() {
        boolean v = btb$slimeBounced;
        btb$slimeBounced = false;
        return v;
    }

    // Where moveEntity zeroes motionY after the fall-state update, bounce
    // instead when landing on slime: field_70181_x still holds the downward
    // impact velocity at that point.
    @WrapOperation(
        method = "moveEntity",
        at = @At(value = "FIELD", target = "Lnet/minecraft/entity/Entity;motionY:D", opcode = 181),
        slice = @Slice(from = @At(value = "INVOKE", target = "Lnet/minecraft/entity/Entity;updateFallState(DZ)V"))
    )
    private void btb$bounceOffSlime(Entity self, double value, Operation<Void> original) {
        // Needs all of these: the written value is zero, the entity is grounded and still moving
        // down, func_70093_af is false, and slime is below. Otherwise vanilla's zeroing goes
        // ahead.
        if (value == 0.0D && field_70122_E && field_70181_x < 0.0D
            && !func_70093_af() && btb$onSlime()) {
            // Example: a non-living entity landing at -0.5 leaves at 0.4, and a living one leaves
            // at 0.5.
            double damp = self instanceof EntityLivingBase ? 1.0D : 0.8D;
            field_70181_x = -field_70181_x * damp;
            btb$slimeBounced = true;
            // Skipping the original write keeps the flipped velocity in place of the zero.
            return;
        }

        original.call(self, value);
    }

    @Inject(
        method = "moveEntity",
        at = @At(value = "INVOKE", target = "Lnet/minecraft/entity/Entity;func_145775_I()V")
    )
    private void btb$slowOnSlime(double x, double y, double z, CallbackInfo ci) {
        // Only scales motion when the entity is grounded, field_70154_o is null, func_70093_af is
        // false, func_70041_e_ is true, vertical speed is under 0.1 and slime lies below.
        if (!field_70122_E || field_70154_o != null || func_70093_af() || Math.abs(field_70181_x) >= 0.1D
            || !func_70041_e_() || !btb$onSlime()) {
            return;
        }

        // Because |vy| is below 0.1 here, the factor stays between 0.4 and 0.42; for example, vy =
        // 0.05 gives 0.41.
        double factor = 0.4D + Math.abs(field_70181_x) * 0.2D;
        field_70159_w *= factor;
        field_70179_y *= factor;
    }

    @Unique
    private boolean btb$onSlime() {
        // With no world there is no block to look up, so the entity counts as not on slime.
        if (field_70170_p == null) {
            return false;
        }
        // Samples 0.2 below the feet, lowered further by field_70129_M, then floored to block
        // coordinates; for example, y = 64.0 with an offset of 0 reads block row 63.
        Block below = field_70170_p.func_147439_a(MathHelper.func_76128_c(field_70165_t),
            MathHelper.func_76128_c(field_70163_u - 0.2D - (double) field_70129_M),
            MathHelper.func_76128_c(field_70161_v));
        return BlockSlimeBlock.isSlime(below);
    }
}
