// Stand-in for Minecraft Forge: net.minecraftforge.common.config.Configuration (no registry serves it); only what this mod uses.
package net.minecraftforge.common.config;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A plain Forge-style config file: categories ({@code name { ... }}) of typed properties
 * ({@code B:key=true}, {@code I:}, {@code D:}, {@code S:}, lists as {@code S:key < ... >}) with
 * {@code #} comments. Read when constructed, written by {@link #save()}.
 */
public class Configuration {
    private final File file;
    /**
     * Categories keep insertion and file order in this stub, while Forge keeps them in a TreeMap,
     * so its file lists them sorted by name.
     */
    private final Map<String, ConfigCategory> categories = new LinkedHashMap<>();

    public Configuration(File file) {
        this.file = file;
        load();
    }

    public File getConfigFile() {
        return file;
    }

    /**
     * A dotted name stays one flat category in this stub, whereas Forge splits it on the dots into
     * nested child categories.
     */
    public ConfigCategory getCategory(String category) {
        ConfigCategory cat = categories.get(category);
        if (cat == null) {
            cat = new ConfigCategory(category);
            cat.changed = true;
            categories.put(category, cat);
        }
        return cat;
    }

    public Property get(String category, String key, boolean defaultValue) {
        return get(category, key, defaultValue, null);
    }

    public Property get(String category, String key, boolean defaultValue, String comment) {
        return get(category, key, Boolean.toString(defaultValue), comment, Property.Type.BOOLEAN);
    }

    public Property get(String category, String key, int defaultValue, String comment) {
        return get(category, key, Integer.toString(defaultValue), comment, Property.Type.INTEGER);
    }

    public Property get(String category, String key, int defaultValue, String comment, int minValue, int maxValue) {
        Property p = get(category, key, Integer.toString(defaultValue),
                (comment == null ? "" : comment + " ") + "[range: " + minValue + " ~ " + maxValue + ", default: "
                        + defaultValue + "]", Property.Type.INTEGER);
        p.setMinValue(minValue);
        p.setMaxValue(maxValue);
        return p;
    }

    public Property get(String category, String key, double defaultValue, String comment) {
        return get(category, key, Double.toString(defaultValue), comment, Property.Type.DOUBLE);
    }

    public Property get(String category, String key, String defaultValue, String comment) {
        return get(category, key, defaultValue, comment, Property.Type.STRING);
    }

    public Property get(String category, String key, String[] defaultValues, String comment) {
        ConfigCategory cat = getCategory(category);
        Property p = cat.get(key);
        if (p == null || !p.isList()) {
            String[] start = defaultValues;
            if (p != null && p.getString() != null && !p.getString().isEmpty()) {
                start = new String[] {p.getString()};
            }
            p = new Property(key, start, Property.Type.STRING);
            cat.put(key, p);
        }
        p.setDefaults(defaultValues);
        p.comment = comment;
        return p;
    }

    private Property get(String category, String key, String defaultValue, String comment, Property.Type type) {
        ConfigCategory cat = getCategory(category);
        Property p = cat.get(key);
        if (p == null || p.isList()) {
            p = new Property(key, defaultValue, type);
            cat.put(key, p);
        } else {
            p.setType(type);
            p.setDefault(defaultValue);
        }
        p.comment = comment;
        return p;
    }

    /** Whether anything was added, removed or set since the file was read or last saved. */
    public boolean hasChanged() {
        for (ConfigCategory cat : categories.values()) {
            if (cat.hasChanged()) {
                return true;
            }
        }
        return false;
    }

    /** Reads the file (when it exists) into the categories. */
    public void load() {
        categories.clear();
        if (file == null || !file.isFile()) {
            return;
        }
        try (BufferedReader in = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            ConfigCategory cat = null;
            Property.Type listType = null;
            String listKey = null;
            List<String> list = null;
            String line;
            while ((line = in.readLine()) != null) {
                String t = line.trim();
                if (list != null) {
                    if (t.equals(">")) {
                        Property p = new Property(listKey, list.toArray(new String[0]), listType);
                        cat.properties.put(listKey, p);
                        list = null;
                    } else if (!t.isEmpty()) {
                        list.add(t);
                    }
                    continue;
                }
                if (t.isEmpty() || t.startsWith("#")) {
                    continue;
                }
                if (t.endsWith("{")) {
                    String name = unquote(t.substring(0, t.length() - 1).trim());
                    cat = categories.computeIfAbsent(name, ConfigCategory::new);
                    continue;
                }
                if (t.equals("}")) {
                    cat = null;
                    continue;
                }
                if (cat == null || t.length() < 3 || t.charAt(1) != ':') {
                    continue;
                }
                Property.Type type = Property.Type.byId(t.charAt(0));
                String rest = t.substring(2);
                if (rest.endsWith("<")) {
                    listKey = unquote(rest.substring(0, rest.length() - 1).trim());
                    listType = type;
                    list = new ArrayList<>();
                    continue;
                }
                int eq = rest.indexOf('=');
                if (eq < 0) {
                    continue;
                }
                String key = unquote(rest.substring(0, eq).trim());
                cat.properties.put(key, new Property(key, rest.substring(eq + 1), type));
            }
        } catch (IOException e) {
            // A read error throws in this stub, while Forge prints the exception and goes on with
            // whatever it has read.
            throw new RuntimeException("Cannot read config " + file, e);
        }
    }

    /** Writes every category to the file and clears the changed state. */
    public void save() {
        if (file == null) {
            return;
        }
        File dir = file.getAbsoluteFile().getParentFile();
        if (dir != null) {
            dir.mkdirs();
        }
        try (Writer out = Files.newBufferedWriter(file.toPath(), StandardCharsets.UTF_8)) {
            String nl = System.lineSeparator();
            out.write("# Configuration file" + nl + nl);
            for (ConfigCategory cat : categories.values()) {
                out.write(quote(cat.getName()) + " {" + nl);
                for (Property p : cat.ordered()) {
                    if (p.comment != null && !p.comment.isEmpty()) {
                        for (String c : p.comment.split("\r?\n")) {
                            out.write("    # " + c + nl);
                        }
                    }
                    char id = p.getType().id;
                    if (p.isList()) {
                        out.write("    " + id + ":" + quote(p.getName()) + " <" + nl);
                        for (String v : p.getStringList()) {
                            out.write("        " + v + nl);
                        }
                        out.write("     >" + nl);
                    } else {
                        out.write("    " + id + ":" + quote(p.getName()) + "=" + p.getString() + nl);
                    }
                    out.write(nl);
                }
                out.write("}" + nl + nl);
                cat.resetChangedState();
            }
        } catch (IOException e) {
            // A write error throws in this stub, while Forge prints the exception and returns.
            throw new RuntimeException("Cannot write config " + file, e);
        }
    }

    private static String quote(String name) {
        for (char c : name.toCharArray()) {
            if (!Character.isLetterOrDigit(c) && c != '_' && c != '-' && c != '.') {
                return "\"" + name + "\"";
            }
        }
        return name;
    }

    private static String unquote(String name) {
        return name.length() >= 2 && name.startsWith("\"") && name.endsWith("\"")
                ? name.substring(1, name.length() - 1) : name;
    }
}
