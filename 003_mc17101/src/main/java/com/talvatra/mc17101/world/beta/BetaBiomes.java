/*
 * Creates and tracks the Beta biomes, one per BetaBiome.Kind at consecutive ids from a given
 * start. register checks the whole id range before building anything, so it either fills every
 * slot and sets the available flag or leaves both untouched. stillRegistered later re-checks the
 * biome table and clears the flag at the first id that no longer holds its Beta biome. The lookup
 * by kind returns null until register has succeeded.
 */
package com.talvatra.mc17101.world.beta;

import com.talvatra.mc17101.OnePointSevenMod;

import net.minecraft.world.biome.BiomeGenBase;
import net.minecraftforge.common.BiomeDictionary;

/**
 * The registered Beta biomes, one per kind, at consecutive biome ids.
 *
 * If the id range is out of bounds or not free, nothing is registered and the Beta regions
 * stay off.
 */
public final class BetaBiomes {

    /**
     * Indexed by Kind ordinal; the entries stay null unless register completes.
     */
    private static final BetaBiome[] BY_KIND = new BetaBiome[BetaBiome.Kind.values().length];

    /**
     * Set true only after every BY_KIND slot is filled, so while it is true `of` finds a biome for
     * each kind; volatile makes the change visible across threads.
     */
    private static volatile boolean available = false;

    private BetaBiomes() {
    }

    public static void register(int firstId) {
        BiomeGenBase[] biomes = BiomeGenBase.func_150565_n();
        int count = BetaBiome.Kind.values().length;

        // The last id, firstId + count - 1, must be at most 254. With ten kinds, a start of 245
        // fits and uses 245 to 254, while 246 is refused.
        if (firstId < 0 || firstId + count > 255) {
            OnePointSevenMod.LOG.error("Beta biome ids {}..{} are out of range; Beta regions are off", firstId, firstId + count - 1);
            return;
        }
        // Every id is checked before any biome is built, so a clash leaves no partial
        // registration.
        for (int id = firstId; id < firstId + count; ++id) {
            if (biomes[id] != null) {
                OnePointSevenMod.LOG.error("Biome id {} is already {}; Beta regions are off (set betaBiomeIdStart to a free range)", id, biomes[id].field_76791_y);
                return;
            }
        }
        for (BetaBiome.Kind kind : BetaBiome.Kind.values()) {
            // The id follows the kind's ordinal, so the ids run in the same order as BY_KIND.
            BetaBiome biome = new BetaBiome(firstId + kind.ordinal(), kind);
            BY_KIND[kind.ordinal()] = biome;
            BiomeDictionary.registerBiomeType(biome, types(kind));
        }
        available = true;
        OnePointSevenMod.LOG.info("Registered the Beta biomes as ids {}..{}", firstId, firstId + count - 1);
    }

    public static boolean available() {
        return available;
    }

    /**
     * Whether every Beta biome still holds its own id in the biome table.
     *
     * If another biome has taken one of the ids, the Beta regions are turned off for the
     * rest of the session.
     */
    public static boolean stillRegistered() {
        if (!available) {
            return false;
        }
        BiomeGenBase[] biomes = BiomeGenBase.func_150565_n();
        for (BetaBiome biome : BY_KIND) {
            // Compares by reference, so a different biome object at the id counts as a loss. The
            // first loss clears available, and later calls then return false at once.
            if (biomes[biome.field_76756_M] != biome) {
                available = false;
                OnePointSevenMod.LOG.error("Biome id {} is now {}, not {}; Beta regions are off (set betaBiomeIdStart to a free range)",
                        biome.field_76756_M, biomes[biome.field_76756_M] == null ? "empty" : biomes[biome.field_76756_M].field_76791_y, biome.field_76791_y);
                return false;
            }
        }
        return true;
    }

    /**
     * Null for every kind until register has succeeded.
     */
    public static BetaBiome of(BetaBiome.Kind kind) {
        return BY_KIND[kind.ordinal()];
    }

    /**
     * The Forge biome dictionary types for each kind.
     */
    private static BiomeDictionary.Type[] types(BetaBiome.Kind kind) {
        // SEASONAL_FOREST shares FOREST's single type, and PLAINS falls through to the default.
        switch (kind) {
            case RAINFOREST:
                return new BiomeDictionary.Type[]{BiomeDictionary.Type.FOREST, BiomeDictionary.Type.WET, BiomeDictionary.Type.HOT, BiomeDictionary.Type.DENSE};
            case SWAMPLAND:
                return new BiomeDictionary.Type[]{BiomeDictionary.Type.SWAMP, BiomeDictionary.Type.WET};
            case SEASONAL_FOREST:
            case FOREST:
                return new BiomeDictionary.Type[]{BiomeDictionary.Type.FOREST};
            case SAVANNA:
                return new BiomeDictionary.Type[]{BiomeDictionary.Type.SAVANNA, BiomeDictionary.Type.DRY, BiomeDictionary.Type.SPARSE};
            case SHRUBLAND:
                return new BiomeDictionary.Type[]{BiomeDictionary.Type.PLAINS, BiomeDictionary.Type.SPARSE};
            case TAIGA:
                return new BiomeDictionary.Type[]{BiomeDictionary.Type.CONIFEROUS, BiomeDictionary.Type.FOREST, BiomeDictionary.Type.COLD, BiomeDictionary.Type.SNOWY};
            case DESERT:
                return new BiomeDictionary.Type[]{BiomeDictionary.Type.SANDY, BiomeDictionary.Type.HOT, BiomeDictionary.Type.DRY};
            case TUNDRA:
                return new BiomeDictionary.Type[]{BiomeDictionary.Type.COLD, BiomeDictionary.Type.SNOWY, BiomeDictionary.Type.PLAINS};
            case PLAINS:
            default:
                return new BiomeDictionary.Type[]{BiomeDictionary.Type.PLAINS};
        }
    }

}
