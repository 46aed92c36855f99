// Stand-in for Minecraft Forge: net.minecraftforge.oredict.RecipeSorter (no registry serves it); only what this mod uses.
package net.minecraftforge.oredict;

import java.util.LinkedHashMap;
import java.util.Map;

/** Records the sort category and dependencies given for each recipe class. */
public class RecipeSorter {
    public static enum Category {
        UNKNOWN, SHAPELESS, SHAPED;
    }

    /** {name, category, dependencies} by recipe class. */
    public static final Map<Class<?>, Object[]> registered = new LinkedHashMap<>();

    public static void register(String name, Class<?> recipe, Category category, String dependencies) {
        registered.put(recipe, new Object[] {name, category, dependencies});
    }
}
