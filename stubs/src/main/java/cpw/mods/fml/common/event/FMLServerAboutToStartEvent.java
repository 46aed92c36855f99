// Stand-in for Forge Mod Loader (FML): cpw.mods.fml.common.event.FMLServerAboutToStartEvent (no registry serves it); only what this mod uses.
package cpw.mods.fml.common.event;

/** Fired before the server starts. */
public class FMLServerAboutToStartEvent {
    public FMLServerAboutToStartEvent() {
    }
}
