// Stand-in for Minecraft Forge: net.minecraftforge.common.BiomeDictionary (no registry serves it); only what this mod uses.
package net.minecraftforge.common;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.world.biome.BiomeGenBase;

/**
 * Tags biomes with climate and terrain types: the biomes registered here, plus the vanilla Hell (NETHER)
 * and Sky (END) biomes.
 */
public class BiomeDictionary {
    public static enum Type {
        HOT, COLD, SPARSE, DENSE, WET, DRY, SAVANNA, CONIFEROUS, JUNGLE, PLAINS, SWAMP, SANDY, SNOWY, FOREST, NETHER,
        END;
    }

    private static final Map<BiomeGenBase, Set<Type>> TYPES = new IdentityHashMap<>();
    private static boolean vanillaDone;

    private static void registerVanillaBiomes() {
        if (!vanillaDone) {
            vanillaDone = true;
            registerBiomeType(BiomeGenBase.field_76778_j, Type.NETHER);
            registerBiomeType(BiomeGenBase.field_76779_k, Type.END);
        }
    }

    public static synchronized boolean registerBiomeType(BiomeGenBase biome, Type... types) {
        registerVanillaBiomes();
        TYPES.computeIfAbsent(biome, b -> EnumSet.noneOf(Type.class)).addAll(Arrays.asList(types));
        return true;
    }

    public static synchronized boolean isBiomeOfType(BiomeGenBase biome, Type type) {
        registerVanillaBiomes();
        Set<Type> set = TYPES.get(biome);
        return set != null && set.contains(type);
    }
}
