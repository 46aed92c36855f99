// Stand-in for Minecraft 1.7.10: net.minecraft.util.RegistryDefaulted (no registry serves it); only what this mod uses.
package net.minecraft.util;

import java.util.HashMap;
import java.util.Map;

/** Records what is put in it. */
public class RegistryDefaulted implements IRegistry {
    private final Map<Object, Object> map = new HashMap<Object, Object>();

    public RegistryDefaulted(Object defaultObject) {
    }

    public void func_82595_a(Object key, Object value) {
        map.put(key, value);
    }
}
