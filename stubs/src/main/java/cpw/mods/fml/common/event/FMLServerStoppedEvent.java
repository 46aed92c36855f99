// Stand-in for Forge Mod Loader (FML): cpw.mods.fml.common.event.FMLServerStoppedEvent (no registry serves it); only what this mod uses.
package cpw.mods.fml.common.event;

/** Fired after the server stopped. */
public class FMLServerStoppedEvent {
    public FMLServerStoppedEvent() {
    }
}
