// Stand-in for Forge Mod Loader (FML): cpw.mods.fml.common.event.FMLServerStoppingEvent (no registry serves it); only what this mod uses.
package cpw.mods.fml.common.event;

/** Fired while the server stops. */
public class FMLServerStoppingEvent {
    public FMLServerStoppingEvent() {
    }
}
