/*
 * Changes the item-in-frame rotation step from 90° to 45°, so eight rotation values each get their
 * own angle. Maps and photos are folded back to four quarter turns at each of the three
 * getRotation reads. Other items get a per-rotation offset at the second read.
 */
package com.talvatra.mc17101.mixin;

import com.talvatra.mc17101.item.ModItems;
import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;

import net.minecraft.client.renderer.tileentity.RenderItemFrame;
import net.minecraft.entity.item.EntityItemFrame;
import net.minecraft.init.Items;
import net.minecraft.item.ItemStack;

import org.lwjgl.opengl.GL11;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.ModifyConstant;

/**
 * Повороты предмета в рамке шагом 45° (8 положений) вместо 90°,
 * со смещением предмета для каждого положения. Карты и фото сохраняют шаг 90°.
 */
@Mixin(RenderItemFrame.class)
public abstract class MixinRenderItemFrame45 {

    /** Шаг угла поворота: -90 → -45. */
    @ModifyConstant(method = "func_82402_b", constant = @Constant(intValue = -90))
    private int btb$halfStepAngle(int orig) {
        return -45;
    }

    /** Для карт поворот 0..3 удваивается, чтобы при шаге 45° остаться кратным 90°. */
    @ModifyExpressionValue(
            method = "func_82402_b",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/entity/item/EntityItemFrame;getRotation()I", ordinal = 0))
    private int btb$mapOuterQuarter(int orig, @Local(argsOnly = true) EntityItemFrame frame) {
        // For example, rotation 3 becomes 6, and 6 × −45° = −270°, the same angle vanilla gives 3
        // × −90°. Rotation 5 becomes (5 % 4) × 2 = 2.
        return btb$isMap(frame) ? (orig % 4) * 2 : orig;
    }

    /**
     * Для карт возвращает поворот по модулю 4. Для прочих предметов смещает их
     * под текущий из 8 поворотов и возвращает -1.
     */
    @WrapOperation(
            method = "func_82402_b",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/entity/item/EntityItemFrame;getRotation()I", ordinal = 1))
    private int btb$eightStepNudge(EntityItemFrame frame, Operation<Integer> original) {
        int rot = original.call(frame);
        if (btb$isMap(frame)) {
            return rot % 4;
        }

        // The offsets follow (−0.16·sin(45°·rot), 0.16·cos(45°·rot) − 0.16). Rot 1 gives (−0.113,
        // −0.047) and rot 4 gives (0, −0.32), so the positions lie on a circle of radius 0.16
        // around (0, −0.16).
        switch (rot) {
            case 1:
                GL11.glTranslatef(-0.113F, -0.047F, 0.0F);
                break;
            case 2:
                GL11.glTranslatef(-0.16F, -0.16F, 0.0F);
                break;
            case 3:
                GL11.glTranslatef(-0.113F, -0.273F, 0.0F);
                break;
            case 4:
                GL11.glTranslatef(0.0F, -0.32F, 0.0F);
                break;
            case 5:
                GL11.glTranslatef(0.113F, -0.273F, 0.0F);
                break;
            case 6:
                GL11.glTranslatef(0.16F, -0.16F, 0.0F);
                break;
            case 7:
                GL11.glTranslatef(0.113F, -0.047F, 0.0F);
                break;
            // Rotation 0 and any value outside 1..7 get no offset.
            default:
                break;
        }

        return -1;
    }

    /**
     * The third read is reduced modulo 4 for every item, not only maps, so values 4..7 reach
     * vanilla as 0..3.
     */
    @ModifyExpressionValue(
            method = "func_82402_b",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/entity/item/EntityItemFrame;getRotation()I", ordinal = 2))
    private int btb$mapInnerQuarter(int orig) {
        return orig % 4;
    }

    private static boolean btb$isMap(EntityItemFrame frame) {
        // A null stack never counts as a map, and the item is compared by identity with the filled
        // map item or ModItems.PHOTO_ITEM.
        ItemStack stack = frame.func_82335_i();
        return stack != null
                && (stack.func_77973_b() == Items.field_151098_aY || stack.func_77973_b() == ModItems.PHOTO_ITEM);
    }
}
