/*
 * Hooks Beta-style generation into the overworld chunk generator. The computed density field goes
 * to BetaTerrain, the filled block array goes to BetaSkyIsland, and populate is bracketed by
 * BetaWorldGen's begin and end calls. Inside populate, three height constants are swapped for Beta
 * values when the chunk falls in the Beta region. It also lets callers make the stronghold
 * generator forget its computed positions.
 */
package com.talvatra.mc17101.mixin;

import com.talvatra.mc17101.access.BetaWorldGenAccess;
import com.talvatra.mc17101.world.beta.BetaSkyIsland;
import com.talvatra.mc17101.world.beta.BetaTerrain;
import com.talvatra.mc17101.world.beta.BetaWorldGen;
import com.llamalad7.mixinextras.sugar.Local;

import net.minecraft.block.Block;
import net.minecraft.world.World;
import net.minecraft.world.gen.ChunkProviderGenerate;
import net.minecraft.world.gen.structure.MapGenStronghold;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyConstant;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Hooks Beta-style terrain, sky islands and population heights into the overworld generator.
 */
@Mixin(ChunkProviderGenerate.class)
public abstract class MixinChunkProviderGenerateBeta implements BetaWorldGenAccess.Strongholds {

    /**
     * The density buffer that func_147423_a fills; the tail hook hands it to the Beta blend once
     * it is complete.
     */
    @Shadow @Final private double[] field_147434_q;
    @Shadow private World field_73230_p;
    @Shadow private MapGenStronghold field_73225_u;

    /**
     * Only a stronghold generator that implements the positions interface can be reset; any other
     * type is left as it is.
     */
    @Override
    public void btb$recheckStrongholds() {
        if (field_73225_u instanceof BetaWorldGenAccess.StrongholdPositions) {
            ((BetaWorldGenAccess.StrongholdPositions) field_73225_u).btb$forgetPositions();
        }
    }

    /** Blends the Beta terrain into the density field once it has been computed. */
    @Inject(method = "func_147423_a", at = @At("TAIL"))
    private void btb$blendBetaTerrain(int xNode, int yNode, int zNode, CallbackInfo ci) {
        // Runs at TAIL, so the blend sees the fully computed densities for this node column.
        BetaTerrain.blend(field_73230_p, field_147434_q, xNode, zNode);
    }

    /**
     * Runs at the tail of func_147424_a, once chunk (cx, cz)'s block array has been filled, so the
     * sky island is added on top of the base terrain.
     */
    @Inject(method = "func_147424_a", at = @At("TAIL"))
    private void btb$betaSkyIsland(int cx, int cz, Block[] blocks, CallbackInfo ci) {
        BetaSkyIsland.fill(field_73230_p, cx, cz, blocks);
    }

    /** Brackets population so Beta world generation knows when it is running. */
    @Inject(method = "populate", at = @At("HEAD"))
    private void btb$populateBegins(CallbackInfo ci) {
        // The begin call runs at HEAD, before any populate work.
        BetaWorldGen.beginPopulate();
    }

    /**
     * RETURN covers every return point, so endPopulate follows beginPopulate on normal exits. An
     * exception thrown inside populate skips it.
     */
    @Inject(method = "populate", at = @At("RETURN"))
    private void btb$populateEnds(CallbackInfo ci) {
        BetaWorldGen.endPopulate();
    }

    /**
     * require = 2 makes the mixin fail to apply unless at least two 256 constants are found in
     * populate. Inside the Beta region both become 128.
     */
    @ModifyConstant(
            method = "populate",
            constant = @Constant(intValue = 256),
            require = 2)
    private int btb$betaLakeAndDungeonHeight(int original, @Local(ordinal = 0, argsOnly = true) int cx,
                                            @Local(ordinal = 1, argsOnly = true) int cz) {
        // The two @Local ordinals pick populate's first and second int arguments, the chunk x and
        // z.
        return inRegion(cx, cz) ? 128 : original;
    }

    /**
     * The 248 bound becomes 120 inside the region, keeping the same 8-block gap below the cap: 256
     * − 8 = 248 and 128 − 8 = 120.
     */
    @ModifyConstant(
            method = "populate",
            constant = @Constant(intValue = 248),
            require = 1)
    private int btb$betaLavaLakeHeight(int original, @Local(ordinal = 0, argsOnly = true) int cx,
                                       @Local(ordinal = 1, argsOnly = true) int cz) {
        return inRegion(cx, cz) ? 120 : original;
    }

    /**
     * The 63 constant becomes 64 inside the region; outside it, populate keeps the vanilla value.
     */
    @ModifyConstant(
            method = "populate",
            constant = @Constant(intValue = 63),
            require = 1)
    private int btb$betaLavaLakeSurface(int original, @Local(ordinal = 0, argsOnly = true) int cx,
                                        @Local(ordinal = 1, argsOnly = true) int cz) {
        return inRegion(cx, cz) ? 64 : original;
    }

    /** Tests the chunk's population anchor against the Beta region. */
    private boolean inRegion(int cx, int cz) {
        // Shifting by 4 multiplies the chunk coordinate by 16, and 16 more is added on each axis;
        // for example cx = 2, cz = -1 gives block (48, 0). All three height hooks use this same
        // point, so they agree within one populate call.
        int chunkOriginX = (cx << 4) + 16;
        int chunkOriginZ = (cz << 4) + 16;
        return BetaWorldGen.insideRegion(field_73230_p, chunkOriginX, chunkOriginZ);
    }
}
