package com.talvatra.mc17101.mixin;

import com.talvatra.mc17101.client.render.ColoredSaddleTextures;
import com.talvatra.mc17101.entity.IColoredSaddle;

import net.minecraft.client.model.ModelBase;
import net.minecraft.client.renderer.entity.RenderLiving;
import net.minecraft.client.renderer.entity.RenderPig;
import net.minecraft.entity.passive.EntityPig;
import net.minecraft.entity.passive.EntitySheep;

import org.lwjgl.opengl.GL11;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Renders a pig's saddle with a dyed colour when one is set via
 * {@link IColoredSaddle}; uncoloured saddles keep the vanilla pass path.
 */
@Mixin(RenderPig.class)
public abstract class MixinRenderPigSaddleColor extends RenderLiving {
    protected MixinRenderPigSaddleColor(ModelBase model, float shadowRadius) {
        super(model, shadowRadius);
    }

    @Inject(method = "shouldRenderPass(Lnet/minecraft/entity/passive/EntityPig;IF)I",
            at = @At("HEAD"), cancellable = true)
    private void btb$colorSaddle(EntityPig pig, int pass, float partialTicks,
            CallbackInfoReturnable<Integer> cir) {
        // Relies on IColoredSaddle being present on EntityPig. A negative index means no colour.
        int colorIndex = ((IColoredSaddle) pig).btb$getSaddleColor();
        if (colorIndex < 0) return; // no colour: vanilla pass path

        // Passes other than 0 return without a value, so vanilla still handles them. The white
        // reset keeps the pass-0 tint off what is drawn next.
        if (pass != 0) {
            // Reset the tint left by the coloured pass.
            GL11.glColor4f(1F, 1F, 1F, 1F);
            return;
        }
        // Unsaddled pigs fall through to vanilla pass 0.
        if (!pig.func_70901_n()) return;

        // Bind the saddle mask and tint it with the fleece colour for this dye index.
        func_110776_a(ColoredSaddleTextures.INSTANCE.getPig());
        // colorIndex is used unchecked as the row index, so an index past the table length throws.
        float[] c = EntitySheep.field_70898_d[colorIndex];
        GL11.glColor3f(c[0], c[1], c[2]);
        // Cancelling here skips vanilla's pass-0 logic, which leaves the mask and tint set above
        // in effect.
        cir.setReturnValue(1);
    }
}
