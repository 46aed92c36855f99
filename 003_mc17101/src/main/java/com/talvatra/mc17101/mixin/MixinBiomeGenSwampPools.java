/*
 * Hooks the head of BiomeGenSwamp.genTerrainBlocks so that SwampPools can modify the column's
 * block and metadata arrays before the vanilla swamp terrain code writes to them. The step is
 * gated by ModConfig.swampPoolsEnabled. It passes SwampPools a noise value sampled from
 * field_150606_ad's func_151601_a at a quarter of the column's coordinates.
 */
package com.talvatra.mc17101.mixin;

import com.talvatra.mc17101.core.config.ModConfig;
import com.talvatra.mc17101.world.SwampPools;

import java.util.Random;

import net.minecraft.block.Block;
import net.minecraft.world.World;
import net.minecraft.world.biome.BiomeGenBase;
import net.minecraft.world.biome.BiomeGenSwamp;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(BiomeGenSwamp.class)
public abstract class MixinBiomeGenSwampPools extends BiomeGenBase {

    /**
     * Exists only so the class compiles as a BiomeGenBase subclass.
     */
    private MixinBiomeGenSwampPools(int id) { super(id); }

    /**
     * Lays swamp pools into the column before the vanilla swamp terrain is generated,
     * when enabled in the config.
     */
    @Inject(method = "genTerrainBlocks", at = @At("HEAD"))
    private void btb$swampPools(World world, Random rand, Block[] result, byte[] meta,
                                int x, int z, double noise, CallbackInfo ci) {
        if (!ModConfig.swampPoolsEnabled) return;
        // Scaling by 0.25 stretches the noise, so four blocks along each axis span one noise unit;
        // x = 8 samples at 2.0.
        SwampPools.lay(result, meta, x, z,
                BiomeGenBase.field_150606_ad.func_151601_a(x * 0.25D, z * 0.25D));
    }
}
