// Stand-in for Minecraft Forge: net.minecraftforge.common.config.Property (no registry serves it); only what this mod uses.
package net.minecraftforge.common.config;

import java.util.Arrays;

/** One config value (or list of values) with its default, comment and bounds. */
public class Property {
    /** The value kinds, with the letter that marks them in the file. */
    public static enum Type {
        STRING('S'), INTEGER('I'), BOOLEAN('B'), DOUBLE('D');

        final char id;

        Type(char id) {
            this.id = id;
        }

        static Type byId(char id) {
            for (Type t : values()) {
                if (t.id == id) {
                    return t;
                }
            }
            return STRING;
        }
    }

    private final String name;
    private Type type;
    private String value;
    private String[] values;
    private final boolean isList;
    private String defaultValue;
    private String[] defaultValues;
    public String comment;
    private boolean changed;
    private boolean requiresMcRestart;

    public Property(String name, String value, Type type) {
        this.name = name;
        this.value = value;
        this.defaultValue = value;
        this.type = type;
        this.isList = false;
    }

    public Property(String name, String[] values, Type type) {
        this.name = name;
        this.values = values.clone();
        this.defaultValues = values.clone();
        this.type = type;
        this.isList = true;
    }

    public String getName() {
        return name;
    }

    public Type getType() {
        return type;
    }

    void setType(Type type) {
        this.type = type;
    }

    public boolean isList() {
        return isList;
    }

    public boolean hasChanged() {
        return changed;
    }

    void resetChangedState() {
        changed = false;
    }

    void setDefault(String def) {
        defaultValue = def;
    }

    void setDefaults(String[] defs) {
        defaultValues = defs.clone();
    }

    /** The default value as text (a list's defaults joined by commas). */
    public String getDefault() {
        return isList ? String.join(",", defaultValues) : defaultValue;
    }

    public String getString() {
        return value;
    }

    public String[] getStringList() {
        return values;
    }

    public boolean getBoolean(boolean def) {
        if ("true".equalsIgnoreCase(value)) {
            return true;
        }
        if ("false".equalsIgnoreCase(value)) {
            return false;
        }
        return def;
    }

    public boolean getBoolean() {
        return getBoolean(Boolean.parseBoolean(defaultValue));
    }

    public int getInt(int def) {
        try {
            return Integer.parseInt(value.trim());
        } catch (RuntimeException e) {
            return def;
        }
    }

    public int getInt() {
        int def;
        try {
            def = Integer.parseInt(defaultValue);
        } catch (RuntimeException e) {
            def = 0;
        }
        return getInt(def);
    }

    public double getDouble(double def) {
        try {
            return Double.parseDouble(value.trim());
        } catch (RuntimeException e) {
            return def;
        }
    }

    public double getDouble() {
        double def;
        try {
            def = Double.parseDouble(defaultValue);
        } catch (RuntimeException e) {
            def = 0.0;
        }
        return getDouble(def);
    }

    public void set(String v) {
        if (!v.equals(value)) {
            changed = true;
        }
        value = v;
    }

    public void set(String[] v) {
        if (!Arrays.equals(v, values)) {
            changed = true;
        }
        values = v.clone();
    }

    public void set(boolean v) {
        set(Boolean.toString(v));
    }

    public void set(int v) {
        set(Integer.toString(v));
    }

    public void set(double v) {
        set(Double.toString(v));
    }

    /**
     * The bound is ignored and nothing is stored here, unlike Forge, which keeps it as the
     * property's minimum or maximum; the same holds for the three setters below, so no bound is
     * kept or checked on values.
     */
    public Property setMinValue(int min) {
        return this;
    }

    public Property setMaxValue(int max) {
        return this;
    }

    public Property setMinValue(double min) {
        return this;
    }

    public Property setMaxValue(double max) {
        return this;
    }

    /**
     * The flag is ignored here, unlike Forge, which records whether the property is shown in its
     * config GUI.
     */
    public Property setShowInGui(boolean show) {
        return this;
    }

    public Property setRequiresMcRestart(boolean requires) {
        requiresMcRestart = requires;
        return this;
    }

    public boolean requiresMcRestart() {
        return requiresMcRestart;
    }
}
