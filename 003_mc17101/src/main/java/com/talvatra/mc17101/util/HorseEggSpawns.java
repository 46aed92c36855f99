package com.talvatra.mc17101.util;

import net.minecraft.entity.EntityLiving;
import net.minecraft.entity.IEntityLivingData;
import net.minecraft.entity.passive.EntityHorse;

/**
 * Supplies the spawn data for a horse that is spawned without any.
 */
public final class HorseEggSpawns {

    private static final int HORSE = 0;

    /** Number of horse colour variants to roll from. */
    private static final int HORSE_COLOURS = 7;

    private HorseEggSpawns() {
    }

    /**
     * Without preset data, a horse spawns as a plain horse with a random
     * colour; otherwise the preset data is passed through unchanged.
     */
    public static IEntityLivingData horseOnly(EntityLiving candidate, IEntityLivingData preset) {
        // Preset data always wins, and a non-horse gets its preset back unchanged, even when that
        // is null.
        if (preset != null || !(candidate instanceof EntityHorse)) {
            return preset;
        }
        // Type is always HORSE, and the colour is an index from 0 to 6.
        return new EntityHorse.GroupData(HORSE, candidate.func_70681_au().nextInt(HORSE_COLOURS));
    }
}
