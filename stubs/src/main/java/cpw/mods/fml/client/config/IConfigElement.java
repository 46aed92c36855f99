// Stand-in for Forge Mod Loader (FML): cpw.mods.fml.client.config.IConfigElement (no registry serves it); only what this mod uses.
package cpw.mods.fml.client.config;

public interface IConfigElement<T> {
    default boolean requiresMcRestart() { return false; }
    default void set(T value) {}
}
