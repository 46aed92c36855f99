/*
 * Supplies textures for tamed cat skin types from a table of twelve entries under the mc17101
 * namespace. Skin 0 and any value outside the table fall through to the vanilla lookup.
 */
package com.talvatra.mc17101.mixin;

import cpw.mods.fml.relauncher.Side;
import cpw.mods.fml.relauncher.SideOnly;

import net.minecraft.client.renderer.entity.RenderOcelot;
import net.minecraft.entity.passive.EntityOcelot;
import net.minecraft.util.ResourceLocation;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Расширенный набор текстур приручённых кошек. */
@SideOnly(Side.CLIENT)
@Mixin(RenderOcelot.class)
public abstract class MixinRenderOcelot {

    /** Индекс — тип шкуры; [0] (дикий оцелот) остаётся ванильным. */
    private static final ResourceLocation[] TAMED_TEXTURES = {
        null,
        btb$catTexture("black"),
        btb$catTexture("red"),
        btb$catTexture("siamese"),
        btb$catTexture("all_black"),
        btb$catTexture("british_shorthair"),
        btb$catTexture("calico"),
        btb$catTexture("jellie"),
        btb$catTexture("persian"),
        btb$catTexture("ragdoll"),
        btb$catTexture("tabby"),
        btb$catTexture("white")
    };

    private static ResourceLocation btb$catTexture(String name) {
        // For example, "siamese" yields mc17101:textures/entity/cat/siamese.png.
        return new ResourceLocation("mc17101", "textures/entity/cat/" + name + ".png");
    }

    /** Для типов шкур 1..11 подставляет свою текстуру, остальное — ваниль. */
    @Inject(
            method = "getEntityTexture(Lnet/minecraft/entity/passive/EntityOcelot;)Lnet/minecraft/util/ResourceLocation;",
            at = @At("HEAD"), cancellable = true)
    private void btb$expandedCatSkins(EntityOcelot ocelot, CallbackInfoReturnable<ResourceLocation> cir) {
        int skin = ocelot.func_70913_u();
        // The lower bound of 1 keeps the null entry at index 0 from being returned, and with
        // twelve entries the upper bound admits skins 1 to 11.
        if (skin >= 1 && skin < TAMED_TEXTURES.length) {
            // Setting the return value on this cancellable head injection ends getEntityTexture
            // with the custom texture.
            cir.setReturnValue(TAMED_TEXTURES[skin]);
        }
    }
}
