// Stand-in for Forge Mod Loader (FML): cpw.mods.fml.common.event.FMLInitializationEvent (no registry serves it); only what this mod uses.
package cpw.mods.fml.common.event;

/** FML's init stage. */
public class FMLInitializationEvent {
    public FMLInitializationEvent() {
    }
}
