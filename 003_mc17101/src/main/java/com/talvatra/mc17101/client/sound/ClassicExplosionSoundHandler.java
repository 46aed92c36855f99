/*
 * A client-only hook gated by ModConfig.classicExplosionSoundEnabled. It reads volume, pitch and
 * position from the event's requested sound and writes the replacement into the event's result,
 * leaving every other sound name alone.
 */
package com.talvatra.mc17101.client.sound;

import com.talvatra.mc17101.core.config.ModConfig;

import cpw.mods.fml.common.eventhandler.SubscribeEvent;
import cpw.mods.fml.relauncher.Side;
import cpw.mods.fml.relauncher.SideOnly;

import net.minecraft.client.audio.PositionedSoundRecord;
import net.minecraft.util.ResourceLocation;
import net.minecraftforge.client.event.sound.PlaySoundEvent17;

/**
 * Swaps vanilla {@code random.explode} for
 * {@code mc17101:explosion.old}. Volume/pitch/position are preserved so
 * attenuation, distance cull, and speaker direction all work unchanged.
 */
@SideOnly(Side.CLIENT)
public final class ClassicExplosionSoundHandler {

    @SubscribeEvent
    public void onPlaySound(PlaySoundEvent17 event) {
        if (!ModConfig.classicExplosionSoundEnabled) return;
        if (event.name == null) return;
        // A null result means an earlier handler already cancelled the sound. Returning here keeps
        // it cancelled instead of bringing it back.
        if (event.result == null) return;
        if (event.name.equals("random.explode")) {
            event.result = new PositionedSoundRecord(
                        new ResourceLocation("mc17101:explosion.old"),
                        event.sound.func_147653_e(),
                        event.sound.func_147655_f(),
                        event.sound.func_147649_g(),
                        event.sound.func_147654_h(),
                        event.sound.func_147651_i()
            );
        }
    }
}
