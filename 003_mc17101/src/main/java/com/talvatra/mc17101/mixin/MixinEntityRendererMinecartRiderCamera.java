/*
 * Raises the first-person camera of a minecart rider by a seat offset from
 * MinecartRiderRenderGeometry and keeps aiming in line with it. orientCamera gets an extra GL
 * translation. Both eye positions used by getMouseOver, the block ray trace and the entity-pick
 * origin, are shifted up by the same offset. All three hooks act only when field_74320_O is 0,
 * field_74325_U is false and the view entity rides an EntityMinecart; otherwise vanilla runs
 * unchanged.
 */
package com.talvatra.mc17101.mixin;

import com.talvatra.mc17101.client.render.MinecartRiderRenderGeometry;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.EntityRenderer;
import net.minecraft.entity.EntityLivingBase;
import net.minecraft.entity.item.EntityMinecart;
import net.minecraft.util.MovingObjectPosition;
import net.minecraft.util.Vec3;

import org.lwjgl.opengl.GL11;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(EntityRenderer.class)
public abstract class MixinEntityRendererMinecartRiderCamera {

    @Shadow private Minecraft field_78531_r;

    @Inject(method = "orientCamera", at = @At("TAIL"))
    private void btb$alignMinecartRiderCamera(float partialTicks, CallbackInfo ci) {
        // The same three-part gate is used in both getMouseOver wrappers. If they disagree, the
        // drawn view and the targeted block or entity no longer line up.
        if (field_78531_r.field_71474_y.field_74320_O != 0 || field_78531_r.field_71474_y.field_74325_U) return;
        EntityLivingBase viewEntity = field_78531_r.field_71451_h;
        if (viewEntity == null || !(viewEntity.field_70154_o instanceof EntityMinecart)) return;

        double seatY = MinecartRiderRenderGeometry.getSeatYOffset((EntityMinecart)viewEntity.field_70154_o, partialTicks);
        // Translating the scene by -seatY is the same as raising the eye by seatY. The wrappers
        // below add +seatY to match.
        GL11.glTranslated(0.0D, -seatY, 0.0D);
    }

    @WrapOperation(method = "getMouseOver", at = @At(value = "INVOKE",
        target = "Lnet/minecraft/entity/EntityLivingBase;rayTrace(DF)Lnet/minecraft/util/MovingObjectPosition;"))
    private MovingObjectPosition btb$aimFromCameraSeat(EntityLivingBase viewEntity, double reach, float partialTicks,
            Operation<MovingObjectPosition> original) {
        if (field_78531_r.field_71474_y.field_74320_O != 0 || field_78531_r.field_71474_y.field_74325_U
                || !(viewEntity.field_70154_o instanceof EntityMinecart)) {
            // Outside the rider case, vanilla's own ray trace is used untouched.
            return original.call(viewEntity, reach, partialTicks);
        }

        double seatY = MinecartRiderRenderGeometry.getSeatYOffset((EntityMinecart)viewEntity.field_70154_o, partialTicks);
        Vec3 eye = viewEntity.func_70666_h(partialTicks);
        eye = Vec3.func_72443_a(eye.field_72450_a, eye.field_72448_b + seatY, eye.field_72449_c);
        Vec3 look = viewEntity.func_70676_i(partialTicks);
        // The segment runs from the raised eye along look × reach. For example, eye y 64.62, seatY
        // 0.3, look y -1 and reach 5 give a trace from y 64.92 down to y 59.92.
        Vec3 end = eye.func_72441_c(look.field_72450_a * reach, look.field_72448_b * reach, look.field_72449_c * reach);
        return viewEntity.field_70170_p.func_147447_a(eye, end, false, false, true);
    }

    @WrapOperation(method = "getMouseOver", at = @At(value = "INVOKE",
        target = "Lnet/minecraft/entity/EntityLivingBase;getPosition(F)Lnet/minecraft/util/Vec3;"))
    private Vec3 btb$pickEntitiesFromCameraSeat(EntityLivingBase viewEntity, float partialTicks,
            Operation<Vec3> original) {
        // The original position is fetched first so both branches can use it.
        Vec3 eye = original.call(viewEntity, partialTicks);
        if (field_78531_r.field_71474_y.field_74320_O != 0 || field_78531_r.field_71474_y.field_74325_U
                || !(viewEntity.field_70154_o instanceof EntityMinecart)) {
            return eye;
        }

        double seatY = MinecartRiderRenderGeometry.getSeatYOffset((EntityMinecart)viewEntity.field_70154_o, partialTicks);
        // Only Y is shifted, by the same offset as the camera and the block ray trace, so entity
        // picking starts where block picking does.
        return Vec3.func_72443_a(eye.field_72450_a, eye.field_72448_b + seatY, eye.field_72449_c);
    }
}
