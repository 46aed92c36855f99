/*
 * Exposes WorldChunkManager's private GenLayer field_76944_d through
 * BetaWorldGenAccess.BiomeLayers, so callers can cast a chunk manager to that interface and read
 * the layer.
 */
package com.talvatra.mc17101.mixin;

import com.talvatra.mc17101.access.BetaWorldGenAccess;

import net.minecraft.world.biome.WorldChunkManager;
import net.minecraft.world.gen.layer.GenLayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

@Mixin(WorldChunkManager.class)
public abstract class MixinBetaWorldGenAccess implements BetaWorldGenAccess.BiomeLayers {

    @Shadow private GenLayer field_76944_d; // genBiomes

    @Override
    public GenLayer btb$genBiomes() {
        return field_76944_d;
    }
}
