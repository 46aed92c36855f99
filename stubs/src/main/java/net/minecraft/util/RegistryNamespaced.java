// Stand-in for Minecraft 1.7.10: net.minecraft.util.RegistryNamespaced (no registry serves it); only what this mod uses.
package net.minecraft.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** A registry of objects by name and by numeric id; records what is put in. */
public class RegistryNamespaced implements Iterable {
    private final Map<String, Object> byName = new LinkedHashMap<>();
    private final Map<Object, String> names = new IdentityHashMap<>();
    private final Map<Integer, Object> byId = new HashMap<>();
    private final Map<Object, Integer> ids = new IdentityHashMap<>();
    private final List<Object> order = new ArrayList<>();

    /** Puts an object under an id and a name ("minecraft:" is added to a name without a domain); one object a name. */
    public void func_148756_a(int id, String name, Object object) {
        String key = name.indexOf(':') < 0 ? "minecraft:" + name : name;
        Object previous = byName.get(key);
        if (previous != null && previous != object) {
            order.remove(previous);
            names.remove(previous);
            byId.remove(ids.remove(previous), previous);
        }
        if (!names.containsKey(object)) order.add(object);
        byName.put(key, object);
        names.put(object, key);
        byId.put(id, object);
        ids.put(object, id);
    }

    public Object func_82594_a(String name) {
        return byName.get(name.indexOf(':') < 0 ? "minecraft:" + name : name);
    }

    public String func_148750_c(Object object) {
        return names.get(object);
    }

    public boolean func_148741_d(String name) {
        return byName.containsKey(name.indexOf(':') < 0 ? "minecraft:" + name : name);
    }

    public Set func_148742_b() {
        return Collections.unmodifiableSet(byName.keySet());
    }

    public Object func_148754_a(int id) {
        return byId.get(id);
    }

    public int func_148757_b(Object object) {
        Integer id = ids.get(object);
        return id == null ? -1 : id;
    }

    @Override
    public Iterator iterator() {
        return Collections.unmodifiableList(order).iterator();
    }
}
