// Stand-in for Forge Mod Loader (FML): cpw.mods.fml.relauncher.ReflectionHelper (no registry serves it); only what this mod uses.
package cpw.mods.fml.relauncher;

public class ReflectionHelper {
}
