// Stand-in for Forge Mod Loader (FML): cpw.mods.fml.relauncher.Side (no registry serves it); only what this mod uses.
package cpw.mods.fml.relauncher;

public enum Side {
    CLIENT, LEFT, OVERLAY, RIGHT, SERVER;
}
