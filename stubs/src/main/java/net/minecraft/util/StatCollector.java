// Stand-in for Minecraft 1.7.10: net.minecraft.util.StatCollector (no registry serves it); only what this mod uses.
package net.minecraft.util;

public class StatCollector {
    public static String func_74838_a(String key) {
        return StringTranslate.func_74808_a().func_74805_b(key);
    }

    public static String func_74837_a(String key, Object... args) {
        return StringTranslate.func_74808_a().func_74803_a(key, args);
    }

    public static boolean func_94522_b(String key) {
        return StringTranslate.func_74808_a().func_94520_b(key);
    }
}
