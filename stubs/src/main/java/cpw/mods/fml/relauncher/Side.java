// Stand-in for Forge Mod Loader (FML): cpw.mods.fml.relauncher.Side (no registry serves it); only what this mod uses.
package cpw.mods.fml.relauncher;

/** A physical or logical side. */
public enum Side {
    CLIENT, SERVER;

    public boolean isClient() {
        return this == CLIENT;
    }

    public boolean isServer() {
        return this == SERVER;
    }
}
