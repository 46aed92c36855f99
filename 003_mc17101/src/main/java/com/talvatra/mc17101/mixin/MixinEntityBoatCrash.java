package com.talvatra.mc17101.mixin;

import com.talvatra.mc17101.entity.item.EntityFurnaceBoat;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.minecraft.entity.item.EntityBoat;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.ModifyConstant;

/**
 * Boats no longer break on every fast wall contact. The velocity lost to
 * terrain during the move is measured instead: a hard impact breaks the boat,
 * while light scraping only bleeds speed and rowing force.
 */
@Mixin(EntityBoat.class)
public abstract class MixinEntityBoatCrash {

    /**
     * Compared with the root of the summed squared losses. For example, 0.25 and 0.2 give
     * sqrt(0.0625 + 0.04) ≈ 0.32, which breaks the boat; 0.2 on one axis alone does not.
     */
    private static final double BREAK_IMPACT = 0.3; // death threshold on the velocity lost to terrain
    private static final double SCRAPE_KEEP = 0.9;  // horizontal speed kept per colliding tick
    private static final double ROWING_MIN = 0.07;  // floor the rowing force is pulled toward on a scrape

    @Shadow private double field_70276_b; // rowing acceleration

    @Unique private double btb$impact;

    /** Velocity zeroed by the move on each horizontal axis: the terrain impact this tick. */
    @WrapOperation(
        method = "onUpdate",
        at = @At(value = "INVOKE",
                 target = "Lnet/minecraft/entity/item/EntityBoat;moveEntity(DDD)V")
    )
    private void btb$measureImpact(EntityBoat boat, double dx, double dy, double dz,
                                   Operation<Void> original) {
        double beforeX = boat.field_70159_w;
        double beforeZ = boat.field_70179_y;
        original.call(boat, dx, dy, dz);
        // An axis counts as hit only if its speed was stopped completely;
        // its whole previous speed is taken as the impact on that axis.
        double lostX = beforeX != 0.0 && boat.field_70159_w == 0.0 ? beforeX : 0.0;
        double lostZ = beforeZ != 0.0 && boat.field_70179_y == 0.0 ? beforeZ : 0.0;
        // Overwritten on every move call, so the constant hook below always sees this tick's
        // impact.
        btb$impact = Math.sqrt(lostX * lostX + lostZ * lostZ);
        // The scrape is applied after the impact is measured, so it never changes the impact. It
        // runs on every tick field_70123_F is set, whether or not the boat breaks.
        if (boat.field_70123_F) {
            boat.field_70159_w *= SCRAPE_KEEP;
            boat.field_70179_y *= SCRAPE_KEEP;
            // Halves the distance to 0.07: 0.15 becomes 0.11. A value below the floor rises toward
            // it, for example 0.03 becomes 0.05.
            this.field_70276_b = ROWING_MIN + (this.field_70276_b - ROWING_MIN) * 0.5;
        }
    }

    /** Collision break speed: always break on a hard impact, never otherwise. */
    @ModifyConstant(method = "onUpdate", constant = @Constant(doubleValue = 0.2))
    private double btb$breakOnlyOnHardImpact(double vanillaSpeed) {
        // This replaces the 0.2 speed threshold. -1 is below any non-negative speed and MAX_VALUE
        // is above every finite one, so the impact alone decides.
        return btb$impact >= BREAK_IMPACT ? -1.0D : Double.MAX_VALUE;
    }

    /** Furnace boats supply their own speed cap. */
    @ModifyConstant(method = "onUpdate", constant = @Constant(doubleValue = 0.35D))
    private double btb$furnaceTopSpeed(double vanillaTopSpeed) {
        // The cast through Object is needed because this mixin class is not an EntityFurnaceBoat
        // at compile time.
        Object self = this;
        return self instanceof EntityFurnaceBoat
            ? ((EntityFurnaceBoat) self).topSpeed() : vanillaTopSpeed;
    }
}
