// Stand-in for Forge Mod Loader (FML): cpw.mods.fml.common.IFuelHandler (no registry serves it); only what this mod uses.
package cpw.mods.fml.common;

public interface IFuelHandler {
}
