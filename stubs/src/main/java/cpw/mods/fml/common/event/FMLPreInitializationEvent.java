// Stand-in for Forge Mod Loader (FML): cpw.mods.fml.common.event.FMLPreInitializationEvent (no registry serves it); only what this mod uses.
package cpw.mods.fml.common.event;

import java.io.File;

/** FML's pre-init stage: tells the mod where its config lives. */
public class FMLPreInitializationEvent {
    private final File configDir;

    /** @param configDir the game's config folder; @param modId the mod's id */
    public FMLPreInitializationEvent(File configDir, String modId) {
        this.configDir = configDir;
    }

    public File getModConfigurationDirectory() {
        return configDir;
    }
}
