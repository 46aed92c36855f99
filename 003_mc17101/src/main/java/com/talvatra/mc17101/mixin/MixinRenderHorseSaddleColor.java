/*
 * Draws a tinted saddle seat over a horse after the vanilla model has rendered. It binds the
 * ColoredSaddleTextures entry for the skin, tints it with the fleece colour row for the saddle
 * colour, and shifts it nearer with a polygon offset. The finally block resets the GL state for
 * whatever renders next.
 */
package com.talvatra.mc17101.mixin;

import com.talvatra.mc17101.client.render.ColoredSaddleTextures;
import com.talvatra.mc17101.client.render.IHorseSaddleModel;
import com.talvatra.mc17101.entity.IColoredSaddle;

import net.minecraft.client.model.ModelBase;
import net.minecraft.client.renderer.entity.RenderHorse;
import net.minecraft.client.renderer.entity.RenderLiving;
import net.minecraft.entity.passive.EntityHorse;
import net.minecraft.entity.passive.EntitySheep;

import org.lwjgl.opengl.GL11;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@SuppressWarnings("rawtypes")
@Mixin(RenderHorse.class)
public abstract class MixinRenderHorseSaddleColor extends RenderLiving {

    protected MixinRenderHorseSaddleColor(ModelBase model, float shadowSize) {
        super(model, shadowSize);
    }

    @Inject(
            method = "renderModel(Lnet/minecraft/entity/passive/EntityHorse;FFFFFF)V",
            at = @At("TAIL"))
    private void btb$renderColoredSaddle(
            EntityHorse horse, float limb, float swing, float age, float head, float pitch, float scale,
            CallbackInfo ci) {
        int skin = horse.func_110265_bP();
        int color = ((IColoredSaddle) horse).btb$getSaddleColor();
        // Only skins 0 to 2 have a saddle texture here, and a negative colour means the saddle is
        // not recoloured.
        if (skin < 0 || skin > 2 || color < 0 || horse.func_82150_aj()) {
            return;
        }
        // The seat call needs the renderer's model field to implement IHorseSaddleModel, so any
        // other model is left untouched.
        if (!horse.func_110228_bR() || !horse.func_110257_ck() || !(field_77045_g instanceof IHorseSaddleModel)) {
            return;
        }

        func_110776_a(ColoredSaddleTextures.INSTANCE.getHorse(skin));
        float[] rgba = EntitySheep.field_70898_d[color];
        GL11.glColor3f(rgba[0], rgba[1], rgba[2]);
        GL11.glEnable(GL11.GL_POLYGON_OFFSET_FILL);
        // The negative factor and units pull the seat's depth slightly toward the camera, so faces
        // lying exactly on the vanilla saddle do not z-fight.
        GL11.glPolygonOffset(-1.0F, -1.0F);
        try {
            ((IHorseSaddleModel) field_77045_g).btb$renderSaddleSeat(scale);
        } finally {
            GL11.glPolygonOffset(0.0F, 0.0F);
            GL11.glDisable(GL11.GL_POLYGON_OFFSET_FILL);
            GL11.glColor4f(1.0F, 1.0F, 1.0F, 1.0F);
            // This runs after the offset and colour resets, even if drawing the seat throws.
            func_110777_b(horse);
        }
    }
}
