/*
 * Renders item frames whose direction is floor or ceiling and leaves wall frames to vanilla. The
 * head injection normalises the direction and moves and rotates the GL matrix onto the frame's
 * block. It then sets the entity to direction 2 with zero yaw, so the shadowed helpers draw as
 * they would on a wall, restores both fields and cancels vanilla doRender. The redirect makes
 * photos pass the same first item check as maps.
 */
package com.talvatra.mc17101.mixin;

import com.talvatra.mc17101.item.ItemPhoto;
import com.talvatra.mc17101.util.HangingDirections;

import net.minecraft.client.renderer.OpenGlHelper;
import net.minecraft.client.renderer.tileentity.RenderItemFrame;
import net.minecraft.entity.item.EntityItemFrame;
import net.minecraft.init.Items;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;

import org.lwjgl.opengl.GL11;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Рендер рамок, висящих на полу и потолке: полностью заменяет ванильный
 * {@code doRender} для этих направлений, стены остаются ванильными.
 */
@Mixin(RenderItemFrame.class)
public abstract class MixinRenderItemFrame {

    @Shadow(remap = false)
    private void func_147915_b(EntityItemFrame entity) {}

    @Shadow
    private void func_82403_a(EntityItemFrame entity) {}

    @Shadow(remap = false)
    private void func_82402_b(EntityItemFrame entity) {}

    @Shadow(remap = false)
    protected void func_147914_a(EntityItemFrame entity, double x, double y, double z) {}

    /** Фото в рамке проходит ту же проверку, что и карта. */
    @Redirect(
            method = "doRender(Lnet/minecraft/entity/item/EntityItemFrame;DDDFF)V",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/item/ItemStack;getItem()Lnet/minecraft/item/Item;",
                    ordinal = 0))
    private net.minecraft.item.Item btb$redirectGetItemForFrameCheck(net.minecraft.item.ItemStack stack) {
        Item item = stack.func_77973_b();
        // Only the first getItem call in doRender is redirected: a photo reports the filled map
        // item there, and every other item is returned unchanged.
        return item instanceof com.talvatra.mc17101.item.ItemPhoto ? Items.field_151098_aY : item;
    }

    @Inject(
            method = "doRender(Lnet/minecraft/entity/item/EntityItemFrame;DDDFF)V",
            at = @At("HEAD"),
            cancellable = true)
    private void btb$doRenderFloorCeiling(EntityItemFrame entity, double x, double y, double z, float yaw,
            float partialTicks, CallbackInfo ci) {
        // These rewrites change the entity's stored direction, so every later read of the field
        // sees 10 or 20 rather than 4 or 5.
        if (entity.field_82332_a == 4) entity.field_82332_a = 10;
        if (entity.field_82332_a == 5) entity.field_82332_a = 20;

        int dir = entity.field_82332_a;
        if (!HangingDirections.isFloorOrCeiling(dir)) return; // стена — ваниль

        GL11.glPushMatrix();
        boolean isFloor = HangingDirections.isFloor(dir);

        // Переход к координатам блока крепления рамки.
        double dx = entity.field_70165_t - x - 0.5;
        double dy = entity.field_70163_u - y - 0.5;
        double dz = entity.field_70161_v - z - 0.5;
        // The offsets undo the render position and re-add the block centre. For example, with
        // field_146063_b = 10 and field_70165_t − x = 3.2, the X translation is 10 − (3.2 − 0.5) =
        // 7.3.
        GL11.glTranslated(entity.field_146063_b - dx, entity.field_146064_c - dy, entity.field_146062_d - dz);

        float yFloor = isFloor ? 180.0F : 0.0F; // пол: поворот на 180° по Y
        GL11.glRotatef(yFloor, 0.0F, 1.0F, 0.0F);
        GL11.glRotatef(isFloor ? 90.0F : -90.0F, 1.0F, 0.0F, 0.0F); // пол: +90° по X, потолок: -90°

        // Потолок освещаем по яркости блока, в котором стоит рамка.
        if (!isFloor && entity.field_70170_p != null) {
            int bright = entity.field_70170_p.func_72802_i(entity.field_146063_b, entity.field_146064_c,
                    entity.field_146062_d, 0);
            // The packed brightness is split into its low and high 16-bit halves, so 15728880
            // gives 240 and 240.
            OpenGlHelper.func_77475_a(OpenGlHelper.field_77476_b, bright % 65536, bright / 65536);
            GL11.glColor3f(1.0F, 1.0F, 1.0F);
        }

        // Временно рисуем рамку как висящую на стене с нулевым поворотом, затем восстанавливаем.
        int savedDir = dir;
        float savedYaw = entity.field_70177_z;
        // Both fields are put back in finally, so an exception in a helper still leaves the entity
        // with its real direction and yaw.
        entity.field_82332_a = 2;
        entity.field_70177_z = 0.0F;
        try {
            ItemStack stack = entity.func_82335_i();
            // Maps and photos take the flat body through func_147915_b. All other stacks,
            // including an empty frame, use func_82403_a.
            if (stack != null && (stack.func_77973_b() == Items.field_151098_aY || stack.func_77973_b() instanceof com.talvatra.mc17101.item.ItemPhoto)) {
                // Карты и фото рисуются на плоском теле рамки.
                this.func_147915_b(entity);
            } else {
                this.func_82403_a(entity);
            }
            this.func_82402_b(entity);
        } finally {
            entity.field_82332_a = savedDir;
            entity.field_70177_z = savedYaw;
        }

        GL11.glPopMatrix();

        float posAddY = 0.25F;
        // This call runs after the matrix pop, at the original render position lowered by 0.25 on
        // Y.
        this.func_147914_a(entity, x, y - posAddY, z);

        // Cancelling skips the rest of vanilla doRender for floor and ceiling frames.
        ci.cancel();
    }

}
