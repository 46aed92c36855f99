/*
 * Draws a straw-hat overlay on villagers by passing the renderer's main model and the villager to
 * VillagerStrawHat.render once vanilla equipped-item rendering has finished.
 */
package com.talvatra.mc17101.mixin;

import com.talvatra.mc17101.client.render.VillagerStrawHat;

import net.minecraft.client.model.ModelBase;
import net.minecraft.client.model.ModelVillager;
import net.minecraft.client.renderer.entity.RenderLiving;
import net.minecraft.client.renderer.entity.RenderVillager;
import net.minecraft.entity.passive.EntityVillager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Renders a straw-hat overlay on villagers after their equipped items. */
@Mixin(RenderVillager.class)
public abstract class MixinRenderVillagerStrawHat extends RenderLiving {

    /**
     * Exists so the class compiles against RenderLiving's constructor.
     */
    private MixinRenderVillagerStrawHat(ModelBase model, float shadow) {
        super(model, shadow);
    }

    /**
     * TAIL runs after the vanilla body, so the hat is drawn after anything drawn there.
     */
    @Inject(
            method = "renderEquippedItems(Lnet/minecraft/entity/passive/EntityVillager;F)V",
            at = @At("TAIL")
    )
    private void btb$strawHat(EntityVillager villager, float partialTick, CallbackInfo ci) {
        // Skips the hat when the main model is not a ModelVillager, since render takes that type.
        if (field_77045_g instanceof ModelVillager) {
            VillagerStrawHat.render((ModelVillager) field_77045_g, villager);
        }
    }
}
