// Stand-in for Minecraft 1.7.10: net.minecraft.client.audio.SoundRegistry (no registry serves it); only what this mod uses.
package net.minecraft.client.audio;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class SoundRegistry {
    private final Map<Object, Object> map = new HashMap<Object, Object>();

    public Set func_148742_b() { return map.keySet(); }
    public Object func_82594_a(Object key) { return map.get(key); }
    public void func_148762_a(SoundEventAccessorComposite composite) { map.put(composite.func_148729_c(), composite); }
}
