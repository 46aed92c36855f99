// Stand-in for Minecraft 1.7.10: net.minecraft.util.RegistryDefaulted (no registry serves it); only what this mod uses.
package net.minecraft.util;

import java.util.HashMap;
import java.util.Map;

/** Records what is put in it; a key not put in it gives the default object. */
public class RegistryDefaulted implements IRegistry {
    private final Map<Object, Object> map = new HashMap<Object, Object>();
    private final Object defaultObject;

    public RegistryDefaulted(Object defaultObject) {
        this.defaultObject = defaultObject;
    }

    public Object func_82594_a(Object key) {
        Object value = map.get(key);
        return value == null ? defaultObject : value;
    }

    public void func_82595_a(Object key, Object value) {
        map.put(key, value);
    }
}
