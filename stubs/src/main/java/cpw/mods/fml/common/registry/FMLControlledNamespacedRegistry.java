// Stand-in for Forge Mod Loader (FML): cpw.mods.fml.common.registry.FMLControlledNamespacedRegistry (no registry serves it); only what this mod uses.
package cpw.mods.fml.common.registry;

import java.util.Iterator;

import net.minecraft.util.RegistryNamespaced;

/** The game's name/id registry of blocks or items ("modid:name"), seen through FML. */
public class FMLControlledNamespacedRegistry<I> implements Iterable<I> {
    private final RegistryNamespaced registry;
    private final int minId;
    private final int maxId;

    FMLControlledNamespacedRegistry(RegistryNamespaced registry, int minId, int maxId) {
        this.registry = registry;
        this.minId = minId;
        this.maxId = maxId;
    }

    /** Adds an object under the first free id from minId on; returns the id. */
    int add(String name, Object object) {
        int id = minId;
        while (registry.func_148754_a(id) != null) {
            id++;
        }
        if (id > maxId) {
            throw new IllegalStateException("No free id left for " + name);
        }
        registry.func_148756_a(id, name, object);
        return id;
    }

    /** Adds an object under a given id (an item block shares its block's id). */
    void add(int id, String name, Object object) {
        registry.func_148756_a(id, name, object);
    }

    /** The object with this name, or null. */
    @SuppressWarnings("unchecked")
    public I func_82594_a(String name) {
        return (I) registry.func_82594_a(name);
    }

    /** The name of this object, or null. */
    public String func_148750_c(Object object) {
        return registry.func_148750_c(object);
    }

    /** Whether a name is registered. */
    public boolean func_148741_d(String name) {
        return registry.func_148741_d(name);
    }

    @SuppressWarnings("unchecked")
    @Override
    public Iterator<I> iterator() {
        return registry.iterator();
    }
}
