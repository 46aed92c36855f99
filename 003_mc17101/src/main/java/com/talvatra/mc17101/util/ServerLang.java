package com.talvatra.mc17101.util;

import com.talvatra.mc17101.OnePointSevenMod;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.IllegalFormatException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.util.ChatComponentText;
import net.minecraft.util.IChatComponent;

/**
 * Translates server-originated chat messages for the player who reads them.
 *
 * The lang tables bundled with the mod are parsed on the server and served
 * per language, with English as the fallback for any key or language the
 * bundled assets do not contain.
 */
public final class ServerLang {

    /** Key to printf pattern, one table per language. */
    private static final Map<String, Map<String, String>> TABLES = new ConcurrentHashMap<String, Map<String, String>>();

    private ServerLang() {
    }

    /**
     * Translates key for language, falling back to English and finally to the
     * bare key when nothing defines it.
     */
    public static String tr(String language, String key, Object... args) {
        String pattern = table(language).get(key);
        // English is tried only after the requested table misses, and en_US is never looked up
        // twice.
        if (pattern == null && !"en_US".equals(language)) {
            pattern = table("en_US").get(key);
        }
        if (pattern == null) {
            return key;
        }
        // With no arguments the pattern is returned raw, so a literal % in it needs no escaping.
        if (args == null || args.length == 0) {
            return pattern;
        }
        try {
            return String.format(pattern, args);
        } catch (IllegalFormatException bad) {
            return pattern;
        }
    }

    public static IChatComponent text(String language, String key, Object... args) {
        return new ChatComponentText(tr(language, key, args));
    }

    /** Empty for an unknown language, which then resolves entirely through English. */
    static Map<String, String> table(String language) {
        // ConcurrentHashMap does not accept null keys.
        if (language == null) {
            return Collections.<String, String>emptyMap();
        }
        Map<String, String> table = TABLES.get(language);
        if (table != null) {
            return table;
        }
        // A language that fails to load is cached as empty and never retried. Two threads may load
        // the same language at once; the later put wins and both read the same file.
        table = load(language);
        TABLES.put(language, table);
        return table;
    }

    private static Map<String, String> load(String language) {
        // The language code becomes a resource path; refuse anything else.
        if (language == null || !language.matches("[A-Za-z_]{2,10}")) {
            return Collections.<String, String>emptyMap();
        }
        InputStream in = ServerLang.class.getResourceAsStream("/assets/mc17101/lang/" + language + ".lang");
        if (in == null) {
            return Collections.<String, String>emptyMap();
        }
        Map<String, String> table = new HashMap<String, String>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                int eq = line.indexOf('=');
                // Lines with no '=', with '=' first, or starting with '#' are skipped. Only the
                // first '=' splits, so values may contain '='. A repeated key keeps its last
                // value.
                if (eq <= 0 || line.startsWith("#")) {
                    continue;
                }
                table.put(line.substring(0, eq), line.substring(eq + 1));
            }
        } catch (IOException failure) {
            // The entries read before the error are kept, and that partial table is cached.
            OnePointSevenMod.LOG.warn("Could not read the {} language file: {}", language, failure.toString());
        }
        return table;
    }
}
