package com.talvatra.mc17101.client.sound;

import cpw.mods.fml.common.eventhandler.SubscribeEvent;

import java.util.Random;

import net.minecraft.client.audio.ISound;
import net.minecraft.client.audio.PositionedSoundRecord;
import net.minecraft.util.ResourceLocation;
import net.minecraftforge.client.event.sound.PlaySoundEvent17;

/**
 * Swaps a random subset of vanilla {@code ambient.cave.cave} plays for one of
 * two LCE cave sounds; the rest pass through untouched.
 *
 * <p>Roll is performed at enqueue time (one decision per cave-sound request),
 * not per tick.
 */
public final class CaveAmbientMixer {

    public static final CaveAmbientMixer INSTANCE = new CaveAmbientMixer();

    /** ~13.33% chance to play one of our cave sounds (1 in 7.5 caves). */
    private static final float SWAP_CHANCE = 1f / 7.5f;

    /**
     * Both entries have the same chance of being picked.
     */
    private static final net.minecraft.util.ResourceLocation[] OUR_SOUNDS = {
                new net.minecraft.util.ResourceLocation("mc17101", "btb.cave.lce1"),
                new net.minecraft.util.ResourceLocation("mc17101", "btb.cave.lce8")
    };

    /**
     * One shared Random is used for both the swap roll and the pick.
     */
    private final Random rand = new Random();

    private CaveAmbientMixer() {}

    @SubscribeEvent
    public void onPlaySound(PlaySoundEvent17 event) {
        if (event == null || event.result == null) return;
        if (!"ambient.cave.cave".equals(event.name)) return;
        // nextFloat() is in [0, 1), so a value below 0.1333 (about 2 plays in 15) is swapped.
        if (rand.nextFloat() >= SWAP_CHANCE) return; // vanilla cave sound plays as-is

        ISound orig = event.result;
        ResourceLocation pick = OUR_SOUNDS[rand.nextInt(OUR_SOUNDS.length)];
        // Volume, pitch and position are copied so only the sound itself changes.
        event.result = new PositionedSoundRecord(
                    pick,
                    orig.func_147653_e(),   // volume
                    orig.func_147655_f(),   // pitch
                    orig.func_147649_g(),   // x
                    orig.func_147654_h(),   // y
                    orig.func_147651_i()    // z
        );
    }
}
