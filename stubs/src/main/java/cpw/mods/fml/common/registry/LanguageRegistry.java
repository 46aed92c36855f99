// Stand-in for Forge Mod Loader (FML): cpw.mods.fml.common.registry.LanguageRegistry (no registry serves it); only what this mod uses.
package cpw.mods.fml.common.registry;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.util.StatCollector;

/** Localised strings added at run time, by language. */
public class LanguageRegistry {
    private static final LanguageRegistry INSTANCE = new LanguageRegistry();

    private final Map<String, Map<String, String>> strings = new HashMap<>();

    public static LanguageRegistry instance() {
        return INSTANCE;
    }

    /** The string for a key in a language, or "" when there is none. */
    public String getStringLocalization(String key, String lang) {
        Map<String, String> table = strings.get(lang);
        String value = table == null ? null : table.get(key);
        // The mods' lang files are in the game's translation table; English answers from there.
        if (value == null && "en_US".equals(lang) && StatCollector.func_94522_b(key)) value = StatCollector.func_74838_a(key);
        return value == null ? "" : value;
    }
}
