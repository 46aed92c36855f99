// Stand-in for Minecraft Forge: net.minecraftforge.common.config.ConfigElement (no registry serves it); only what this mod uses.
package net.minecraftforge.common.config;

import cpw.mods.fml.client.config.IConfigElement;

/** A config GUI entry backed by a {@link Property}. */
public class ConfigElement<T> implements IConfigElement<T> {
    private final Property prop;

    public ConfigElement(Property prop) {
        this.prop = prop;
    }

    @Override
    public boolean requiresMcRestart() {
        return prop.requiresMcRestart();
    }

    @Override
    public void set(T value) {
        prop.set(String.valueOf(value));
    }
}
