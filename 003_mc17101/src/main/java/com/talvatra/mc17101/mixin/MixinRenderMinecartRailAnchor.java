/*
 * Filters the rail position computed in minecart doRender through MinecartRiderRenderGeometry.
 * When the filter rejects it, the model is raised by 0.09 at the second glTranslatef. The two
 * injections share btb$offRail, which is written at the position call and read at the translate.
 */
package com.talvatra.mc17101.mixin;

import com.talvatra.mc17101.client.render.MinecartRiderRenderGeometry;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.minecraft.client.renderer.entity.RenderMinecart;
import net.minecraft.entity.item.EntityMinecart;
import net.minecraft.util.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyArgs;
import org.spongepowered.asm.mixin.injection.invoke.arg.Args;

@Mixin(RenderMinecart.class)
public abstract class MixinRenderMinecartRailAnchor {

    private static final float OFF_RAIL_MODEL_LIFT = 0.09F;

    @Unique
    private boolean btb$offRail;

    /**
     * require = 1 makes Mixin fail if this call site is not matched, while the lift below uses
     * require = 0 and may not apply.
     */
    @WrapOperation(
            method = "doRender(Lnet/minecraft/entity/item/EntityMinecart;DDDFF)V",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/entity/item/EntityMinecart;func_70489_a(DDD)Lnet/minecraft/util/Vec3;"),
            require = 1)
    private Vec3 btb$rejectLowerRailRenderSnap(EntityMinecart cart, double x, double y, double z,
                                               Operation<Vec3> original) {
        Vec3 pos = MinecartRiderRenderGeometry.filterRenderRailPosition(
                original.call(cart, x, y, z), y);
        // A null from the filter marks the cart as off rail, and any non-null position clears the
        // flag.
        btb$offRail = pos == null;
        return pos;
    }

    @ModifyArgs(
            method = "doRender(Lnet/minecraft/entity/item/EntityMinecart;DDDFF)V",
            at = @At(value = "INVOKE", target = "Lorg/lwjgl/opengl/GL11;glTranslatef(FFF)V",
                    ordinal = 1, remap = false),
            require = 0)
    private void btb$liftOffRailModel(Args args) {
        if (btb$offRail) {
            // Only the Y argument gets the lift; X and Z keep their values.
            args.set(1, (float) args.get(1) + OFF_RAIL_MODEL_LIFT);
        }
    }
}
