// Stand-in for Minecraft 1.7.10: net.minecraft.client.resources.SimpleReloadableResourceManager (no registry serves it); only what this mod uses.
package net.minecraft.client.resources;

import java.util.ArrayList;
import java.util.List;
import java.io.FileNotFoundException;
import java.io.IOException;
import net.minecraft.util.ResourceLocation;

/** Records the reload listeners registered with it; it reloads nothing. */
public class SimpleReloadableResourceManager implements IReloadableResourceManager {
    private final List<IResourceManagerReloadListener> listeners = new ArrayList<IResourceManagerReloadListener>();

    /** The reload listeners, in registration order. */
    public List<IResourceManagerReloadListener> listeners() { return listeners; }
    @Override
    public void func_110542_a(IResourceManagerReloadListener listener) { listeners.add(listener); }
    @Override
    public IResource func_110536_a(ResourceLocation location) throws IOException {
        throw new FileNotFoundException(String.valueOf(location));
    }
}
