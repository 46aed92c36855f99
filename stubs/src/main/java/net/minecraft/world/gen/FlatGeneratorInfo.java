// Stand-in for Minecraft 1.7.10: net.minecraft.world.gen.FlatGeneratorInfo (no registry serves it); only what this mod uses.
package net.minecraft.world.gen;

import java.util.HashMap;
import java.util.Map;

/** Keeps only the feature names of a flat preset string (the part after the third ';'). */
public class FlatGeneratorInfo {
    private final Map worldFeatures = new HashMap();

    public Map func_82644_b() {
        return worldFeatures;
    }

    public static FlatGeneratorInfo func_82651_a(String preset) {
        FlatGeneratorInfo info = new FlatGeneratorInfo();
        String[] parts = preset == null ? new String[0] : preset.split(";");
        if (parts.length > 3) {
            for (String feature : parts[3].split(",")) {
                String name = feature.split("\\(", 2)[0].trim();
                if (!name.isEmpty()) {
                    info.worldFeatures.put(name, new HashMap());
                }
            }
        }
        return info;
    }
}
