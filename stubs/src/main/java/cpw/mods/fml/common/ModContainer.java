// Stand-in for Forge Mod Loader (FML): cpw.mods.fml.common.ModContainer (no registry serves it); only what this mod uses.
package cpw.mods.fml.common;

/** A loaded mod. */
public interface ModContainer {
    String getModId();

    String getName();

    String getVersion();
}
