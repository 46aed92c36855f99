/*
 * Lets BetaDarkness rewrite the client lightmap each time vanilla refreshes it. Both hooks run
 * right after updateLightmap and hand the lightmap array, partialTicks and field_78514_e to
 * BetaDarkness.INSTANCE.apply. They also pass a boss value interpolated from two shadowed floats
 * and a strength taken from the player's Potion.field_76439_r effect. The same array is exposed
 * through LightmapAccess.
 */
package com.talvatra.mc17101.mixin;

import com.talvatra.mc17101.access.LightmapAccess;
import com.talvatra.mc17101.client.BetaDarkness;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.EntityRenderer;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.potion.Potion;
import net.minecraft.potion.PotionEffect;
import net.minecraft.util.MathHelper;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(EntityRenderer.class)
public abstract class MixinEntityRendererBetaDarkness implements LightmapAccess {

    @Shadow private Minecraft    field_78531_r;
    @Shadow @Final private DynamicTexture field_78513_d;
    @Shadow @Final private int[] field_78504_Q;
    @Shadow private float field_78514_e;
    @Shadow private float field_82831_U;
    @Shadow private float field_82832_V;

    /**
     * Shifting AFTER the updateLightmap call means BetaDarkness works on the values vanilla has
     * just written for this frame.
     */
    @Inject(method = "updateCameraAndRender",
            at = @At(value = "INVOKE",
                     target = "Lnet/minecraft/client/renderer/EntityRenderer;updateLightmap(F)V",
                     shift = At.Shift.AFTER))
    private void btb$betaDarknessFrame(float partialTicks, CallbackInfo ci) {
        betaDarkness(partialTicks);
    }

    // Optional second hook; skipped silently if the target is not found.
    @Inject(method = "renderWorld",
            at = @At(value = "INVOKE",
                     target = "Lnet/minecraft/client/renderer/EntityRenderer;updateLightmap(F)V",
                     shift = At.Shift.AFTER),
            require = 0)
    private void btb$betaDarknessWorld(float partialTicks, long finishTime, CallbackInfo ci) {
        betaDarkness(partialTicks);
    }

    private void betaDarkness(float partialTicks) {
        // Without a player there is no potion effect to read, so the frame is left as vanilla made
        // it.
        if (field_78531_r.field_71439_g == null) return;
        // The value is interpolated by partialTicks only when field_82831_U is positive. With
        // field_82832_V 0.2, field_82831_U 0.6 and partialTicks 0.5 it gives 0.2 + 0.4 × 0.5 =
        // 0.4; otherwise it is 0.
        float boss = this.field_82831_U > 0.0F
            ? this.field_82832_V + (this.field_82831_U - this.field_82832_V) * partialTicks
            : 0.0F;
        PotionEffect vision = field_78531_r.field_71439_g.func_70660_b(Potion.field_76439_r);
        float nightVision = 0.0F;
        if (vision != null) {
            int left = vision.func_76459_b();
            // Above 200 remaining the strength is 1.0. Below that it follows 0.7 + 0.3·sin(...),
            // swinging between 0.4 and 1.0. Without the effect it stays 0.
            nightVision = left > 200
                ? 1.0F
                : 0.7F + MathHelper.func_76126_a((float)(left - partialTicks) * (float)Math.PI * 0.2F) * 0.3F;
        }
        // field_78513_d.func_110564_a() is called only when apply returns true, so frames it
        // leaves unchanged skip that call.
        if (BetaDarkness.INSTANCE.apply(field_78504_Q, partialTicks, field_78514_e, boss, nightVision)) {
            field_78513_d.func_110564_a();
        }
    }

    /**
     * Hands out the renderer's own array rather than a copy, so writes through LightmapAccess
     * change the lightmap itself.
     */
    @Override
    public int[] btb$lightmapColors() {
        return field_78504_Q;
    }
}
