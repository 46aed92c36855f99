// Stand-in for Forge Mod Loader (FML): cpw.mods.fml.common.registry.LanguageRegistry (no registry serves it); only what this mod uses.
package cpw.mods.fml.common.registry;

public class LanguageRegistry {
}
