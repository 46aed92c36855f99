// Stand-in for Minecraft Forge: net.minecraftforge.common.config.ConfigCategory (no registry serves it); only what this mod uses.
package net.minecraftforge.common.config;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** A named group of properties in a {@link Configuration}. */
public class ConfigCategory {
    private final String name;
    final Map<String, Property> properties = new LinkedHashMap<>();
    private List<String> propertyOrder;
    boolean changed;

    public ConfigCategory(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public boolean containsKey(String key) {
        return properties.containsKey(key);
    }

    public Property get(String key) {
        return properties.get(key);
    }

    public Property put(String key, Property property) {
        changed = true;
        return properties.put(key, property);
    }

    public Property remove(String key) {
        Property removed = properties.remove(key);
        if (removed != null) {
            changed = true;
        }
        return removed;
    }

    /** Sets the order the properties are written in; properties not named come after, as they are. */
    public ConfigCategory setPropertyOrder(List<String> order) {
        propertyOrder = order;
        return this;
    }

    /** The properties in writing order. */
    List<Property> ordered() {
        List<Property> out = new ArrayList<>();
        if (propertyOrder != null) {
            for (String key : propertyOrder) {
                Property p = properties.get(key);
                if (p != null) {
                    out.add(p);
                }
            }
        }
        for (Property p : properties.values()) {
            if (!out.contains(p)) {
                out.add(p);
            }
        }
        return out;
    }

    boolean hasChanged() {
        if (changed) {
            return true;
        }
        for (Property p : properties.values()) {
            if (p.hasChanged()) {
                return true;
            }
        }
        return false;
    }

    void resetChangedState() {
        changed = false;
        for (Property p : properties.values()) {
            p.resetChangedState();
        }
    }
}
