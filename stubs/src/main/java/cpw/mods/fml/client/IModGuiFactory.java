// Stand-in for Forge Mod Loader (FML): cpw.mods.fml.client.IModGuiFactory (no registry serves it); only what this mod uses.
package cpw.mods.fml.client;

public interface IModGuiFactory {
}
