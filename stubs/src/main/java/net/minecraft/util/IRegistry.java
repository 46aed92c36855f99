// Stand-in for Minecraft 1.7.10: net.minecraft.util.IRegistry (no registry serves it); only what this mod uses.
package net.minecraft.util;

public interface IRegistry {
    Object func_82594_a(Object key);

    void func_82595_a(Object key, Object value);
}
