/*
 * Registers EntityAudioSync as a mod entity under this mod's instance and adds it to natural
 * monster spawning in five biomes.
 */
package com.talvatra.mc17101.client.audio;

import cpw.mods.fml.common.registry.EntityRegistry;

import net.minecraft.entity.EnumCreatureType;
import net.minecraft.world.biome.BiomeGenBase;

public class AudioHandler {

    /**
     * Mod-local id for the registration; another entity registered by the same mod must not use
     * it.
     */
    private static final int SYNC_ENTITY_ID = 50;

    private AudioHandler() {
        // Prevent instantiation
    }

    public static void init(Object modInstance) {
        // Tracking range 80, update frequency 3, velocity updates sent.
        EntityRegistry.registerModEntity(
                EntityAudioSync.class,
                "audio_sync",
                SYNC_ENTITY_ID,
                modInstance,
                80, 3, true
        );

        // Spawn weight 1 with a group size of exactly one, in the monster category.
        EntityRegistry.addSpawn(
                EntityAudioSync.class,
                1, 1, 1,
                EnumCreatureType.monster,
                BiomeGenBase.field_76772_c,
                BiomeGenBase.field_76767_f,
                BiomeGenBase.field_76768_g,
                BiomeGenBase.field_76780_h,
                BiomeGenBase.field_76770_e
        );
    }
}
