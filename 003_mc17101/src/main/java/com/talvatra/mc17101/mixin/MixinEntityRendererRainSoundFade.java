/*
 * Wraps the rain sound played from addRainParticles. When the config flag is on, the vanilla rain
 * sound name is swapped for the mod's patter sound. The volume is always scaled by the square of
 * the world's rain strength.
 */
package com.talvatra.mc17101.mixin;

import com.talvatra.mc17101.core.config.ModConfig;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.WorldClient;
import net.minecraft.client.renderer.EntityRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(EntityRenderer.class)
public abstract class MixinEntityRendererRainSoundFade {

    @WrapOperation(method = "addRainParticles", at = @At(value = "INVOKE",
        target = "Lnet/minecraft/client/multiplayer/WorldClient;playSound(DDDLjava/lang/String;FFZ)V"))
    private void btb$rainPatterFollowsRain(WorldClient world, double x, double y, double z,
            String sound, float volume, float pitch, boolean distanceDelay, Operation<Void> original) {
        // With no client world loaded the factor falls back to 1.0, leaving the volume as given.
        // Otherwise it comes from func_72867_j on the world passed in.
        float rain = Minecraft.func_71410_x().field_71441_e == null ? 1.0F : world.func_72867_j(1.0F);
        // Only the exact vanilla rain name is replaced; every other sound name passes through.
        String patter = ModConfig.rainSurfaceSoundsEnabled && "ambient.weather.rain".equals(sound)
            ? "mc17101:rain.patter" : sound;
        // Squaring makes the sound fade faster than the rain: strength 0.5 turns volume 0.2 into
        // 0.05.
        original.call(world, x, y, z, patter, volume * rain * rain, pitch, distanceDelay);
    }
}
