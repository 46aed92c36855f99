/*
 * Lets LeafTintFix override Angelica's blended biome tint per block: before each vertex is
 * sampled, the block position cached in Angelica's blender is passed to LeafTintFix.ownTint.
 */
package com.talvatra.mc17101.mixin;

import com.talvatra.mc17101.client.render.LeafTintFix;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = "com.gtnewhorizons.angelica.rendering.celeritas.BiomeVertexBlender",
        remap = false)
public abstract class MixinAngelicaLeafTint {

    @Shadow(remap = false)
    private int blockX;

    @Shadow(remap = false)
    private int blockY;

    @Shadow(remap = false)
    private int blockZ;

    // A non-negative own tint replaces the blended biome colour for this block.
    @Inject(method = "sampleVertex", at = @At("HEAD"),
            cancellable = true, remap = false, require = 0)
    private void btb$keepLeafTint(double x, double y, double z,
                                  CallbackInfoReturnable<Integer> cir) {
        // The x, y, z vertex arguments are ignored, so every vertex of one block receives the same
        // own tint.
        int own = LeafTintFix.ownTint(this.blockX, this.blockY, this.blockZ);
        if (own >= 0) {
            cir.setReturnValue(own);
        }
    }
}
