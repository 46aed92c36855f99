// Stand-in for Forge Mod Loader (FML): cpw.mods.fml.client.config.GuiConfigEntries (no registry serves it); only what this mod uses.
package cpw.mods.fml.client.config;

public class GuiConfigEntries {
    public static class NumberSliderEntry {
    }

}
