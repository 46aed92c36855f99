package com.talvatra.mc17101.mixin;

import com.talvatra.mc17101.client.render.ItemInspectController;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import net.minecraft.client.renderer.ItemRenderer;
import net.minecraft.item.ItemStack;

import org.lwjgl.opengl.GL11;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

/**
 * First-person inspection animation host for held items and weapons.
 *
 * <p>Wraps the whole {@link ItemRenderer#renderItemInFirstPerson(float)} call
 * via {@link WrapMethod} so a single matrix scope is opened around it while an
 * inspection transform applies, and skipped otherwise.
 */
@Mixin(value = ItemRenderer.class, priority = 1100)
public abstract class MixinItemRendererInspect {

    @Shadow private ItemStack field_78453_b;

    @WrapMethod(method = "renderItemInFirstPerson")
    private void btb$animateInspectedItem(float partialTick, Operation<Void> original) {
        // Without an inspect transform the call passes straight through and no matrix is pushed.
        if (!ItemInspectController.shouldTransformWholeRender(field_78453_b)) {
            original.call(partialTick);
            return;
        }
        GL11.glPushMatrix();
        // finally pops even if the render throws, keeping the GL matrix stack balanced.
        try {
            ItemInspectController.applyWholeRenderTransform(field_78453_b);
            original.call(partialTick);
        } finally {
            GL11.glPopMatrix();
        }
    }
}
