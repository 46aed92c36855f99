// Stand-in for Forge Mod Loader (FML): cpw.mods.fml.common.Loader (no registry serves it); only what this mod uses.
package cpw.mods.fml.common;

import java.util.ArrayList;
import java.util.List;

/** The list of loaded mods (the start adds to it). */
public class Loader {
    private static final Loader INSTANCE = new Loader();

    /** The loaded mods. */
    public final List<ModContainer> mods = new ArrayList<>();

    public static Loader instance() {
        return INSTANCE;
    }

    public static boolean isModLoaded(String modId) {
        for (ModContainer mod : INSTANCE.mods) {
            if (mod.getModId().equals(modId)) {
                return true;
            }
        }
        return false;
    }

    public List<ModContainer> getModList() {
        return mods;
    }

    public List<ModContainer> getActiveModList() {
        return mods;
    }
}
