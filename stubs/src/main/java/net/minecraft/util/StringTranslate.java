// Stand-in for Minecraft 1.7.10: net.minecraft.util.StringTranslate (no registry serves it); only what this mod uses.
package net.minecraft.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/** The translation table: a plain map of "key=value" lines from the lang files injected. */
public class StringTranslate {
    private static final StringTranslate INSTANCE = new StringTranslate();
    private final Map<String, String> table = new HashMap<>();

    static StringTranslate func_74808_a() {
        return INSTANCE;
    }

    /** Adds the "key=value" lines of a lang file (FML's hook). */
    public static void inject(InputStream in) {
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.isEmpty() || line.charAt(0) == '#') continue;
                int eq = line.indexOf('=');
                if (eq > 0) INSTANCE.table.put(line.substring(0, eq), line.substring(eq + 1));
            }
        } catch (IOException e) {
            // an unreadable file adds nothing
        }
    }

    public synchronized String func_74805_b(String key) {
        String value = table.get(key);
        return value == null ? key : value;
    }

    public synchronized String func_74803_a(String key, Object... args) {
        String value = func_74805_b(key);
        try {
            return String.format(value, args);
        } catch (java.util.IllegalFormatException e) {
            return "Format error: " + value;
        }
    }

    public synchronized boolean func_94520_b(String key) {
        return table.containsKey(key);
    }
}
