/*
 * Replaces cave carving with its own generation wherever BetaWorldGen.insideRegion is true,
 * leaving vanilla MapGenCaves to run elsewhere. For each chunk the HEAD hook draws how many cave
 * systems start there. For each system it calls the shadowed func_151541_a for an optional first
 * carve and then for one or more tunnels, all drawing from the shared field_75038_b. A second hook
 * widens isExceptionBiome so that BetaBiome instances also count.
 */
package com.talvatra.mc17101.mixin;

import com.talvatra.mc17101.world.beta.BetaBiome;
import com.talvatra.mc17101.world.beta.BetaWorldGen;
import com.llamalad7.mixinextras.injector.ModifyReturnValue;
import com.llamalad7.mixinextras.sugar.Local;

import net.minecraft.block.Block;
import net.minecraft.world.World;
import net.minecraft.world.biome.BiomeGenBase;
import net.minecraft.world.gen.MapGenBase;
import net.minecraft.world.gen.MapGenCaves;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(MapGenCaves.class)
public abstract class MixinMapGenCavesBeta extends MapGenBase {

    @Shadow
    protected abstract void func_151541_a(long seed, int origX, int origZ, Block[] blocks,
                                           double x, double y, double z,
                                           float size, float yaw, float pitch,
                                           int unused1, int unused2, double yawScale);

    @Inject(method = "func_151538_a", at = @At("HEAD"), cancellable = true)
    private void btb$betaCaveSystems(World world, int centerX, int centerZ,
                                      int origX, int origZ, Block[] blocks,
                                      CallbackInfo ci) {
        // Tests the block at the chunk centre: for chunk 2 that is x = 2*16+8 = 40.
        if (!BetaWorldGen.insideRegion(world, centerX * 16 + 8, centerZ * 16 + 8)) return;

        // Cancelled before any drawing, so vanilla carving never runs for chunks inside the
        // region.
        ci.cancel();

        // Three nested draws give 0 to 39 but favour small counts: for example, an inner draw of 4
        // gives a bound of 5, a middle draw of 2 gives a bound of 3, and the result is then 0 to
        // 2.
        int systems = field_75038_b.nextInt(
                field_75038_b.nextInt(field_75038_b.nextInt(40) + 1) + 1);
        // The count is drawn before this check, so the random sequence advances the same way
        // whether the count is kept, about one chunk in 15, or zeroed.
        if (field_75038_b.nextInt(15) != 0) systems = 0;

        for (int s = 0; s < systems; s++) {
            double x = centerX * 16 + field_75038_b.nextInt(16);
            // The bound is 8 to 127, so y falls in 0 to 126 and leans low.
            double y = field_75038_b.nextInt(field_75038_b.nextInt(120) + 8);
            double z = centerZ * 16 + field_75038_b.nextInt(16);

            int tunnels = 1;
            // One system in four starts with a carve of size 1 to under 7, using yaw scale 0.5 and
            // -1 flags, and then adds 0 to 3 tunnels, for 1 to 4 in all.
            if (field_75038_b.nextInt(4) == 0) {
                float size = 1.0f + field_75038_b.nextFloat() * 6.0f;
                func_151541_a(field_75038_b.nextLong(), origX, origZ, blocks,
                              x, y, z, size, 0f, 0f, -1, -1, 0.5D);
                tunnels += field_75038_b.nextInt(4);
            }

            for (int t = 0; t < tunnels; t++) {
                float yaw   = field_75038_b.nextFloat() * (float) Math.PI * 2f;
                // Pitch lies in -0.125 to 0.125 and size in 0 to under 3, the size coming from two
                // separate float draws.
                float pitch = ((field_75038_b.nextFloat() - 0.5f) * 2f) / 8f;
                float size  = field_75038_b.nextFloat() * 2f + field_75038_b.nextFloat();
                func_151541_a(field_75038_b.nextLong(), origX, origZ, blocks,
                              x, y, z, size, yaw, pitch, 0, 0, 1.0D);
            }
        }
    }

    /**
     * Ors BetaBiome into the vanilla result, so a biome that is already an exception stays one;
     * remap = false leaves the method name unmapped.
     */
    @ModifyReturnValue(method = "isExceptionBiome", at = @At("RETURN"), remap = false)
    private boolean btb$betaDigsLikeBeta(boolean original,
                                          @Local(argsOnly = true) BiomeGenBase biome) {
        return original || biome instanceof BetaBiome;
    }
}
