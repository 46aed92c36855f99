/*
 * Zeroes an EntityCreature's x or z displacement at the head of moveEntity when the block column
 * just past its leading edge on that axis fails func_72899_e at y 64. Zero moves, non-creatures, a
 * null field_70170_p, or field_72995_K set all pass unchanged. Each axis is checked independently.
 */
package com.talvatra.mc17101.mixin;

import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityCreature;
import net.minecraft.util.MathHelper;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

@Mixin(Entity.class)
public abstract class MixinEntityUnloadedChunkFence {

    private static final double HALF_WIDTH_MARGIN = 0.05;

    @ModifyVariable(method = "moveEntity", at = @At("HEAD"), ordinal = 0, argsOnly = true)
    private double btb$fenceDx(double dx) {
        Entity self = (Entity) (Object) this;
        if (dx == 0.0D || self.field_70170_p == null || self.field_70170_p.field_72995_K) return dx;
        if (!(self instanceof EntityCreature)) return dx;
        // The probe extends half of field_70130_N plus HALF_WIDTH_MARGIN beyond the destination,
        // on the side of motion. For example, x=10.0, dx=0.3 and width 0.6 probe 10.65.
        double checkX = self.field_70165_t + dx + Math.copySign(self.field_70130_N / 2.0F + HALF_WIDTH_MARGIN, dx);
        return btb$loaded(self, checkX, self.field_70161_v) ? dx : 0.0D;
    }

    /**
     * Ordinal 2 is the third double parameter (dz); ordinal 1 (dy) is never altered.
     */
    @ModifyVariable(method = "moveEntity", at = @At("HEAD"), ordinal = 2, argsOnly = true)
    private double btb$fenceDz(double dz) {
        Entity self = (Entity) (Object) this;
        if (dz == 0.0D || self.field_70170_p == null || self.field_70170_p.field_72995_K) return dz;
        if (!(self instanceof EntityCreature)) return dz;
        double checkZ = self.field_70161_v + dz + Math.copySign(self.field_70130_N / 2.0F + HALF_WIDTH_MARGIN, dz);
        return btb$loaded(self, self.field_70165_t, checkZ) ? dz : 0.0D;
    }

    private static boolean btb$loaded(Entity self, double x, double z) {
        return self.field_70170_p.func_72899_e(MathHelper.func_76128_c(x), 64, MathHelper.func_76128_c(z));
    }
}
