package com.talvatra.mc17101.util;

import net.minecraft.util.StatCollector;

/**
 * Turns a biome's name into the name the player sees.
 *
 * Biome names are plain strings on the biome object, so they are never
 * translated on their own. When a lang key btb.biome.&lt;name&gt; (spaces
 * replaced by underscores) exists its translation is shown, otherwise the
 * raw name is kept.
 */
public final class BiomeDisplayNames {

    private BiomeDisplayNames() {
    }

    public static String of(String registryName) {
        if (registryName == null || registryName.isEmpty()) {
            // Null and empty names come back as given, so a missing name never turns into the bare
            // key "btb.biome.".
            return registryName;
        }
        // Case is kept and only spaces change: "Extreme Hills" becomes btb.biome.Extreme_Hills.
        String key = "btb.biome." + registryName.replace(' ', '_');
        return StatCollector.func_94522_b(key) ? StatCollector.func_74838_a(key) : registryName;
    }
}
