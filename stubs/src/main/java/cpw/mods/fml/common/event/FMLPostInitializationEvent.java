// Stand-in for Forge Mod Loader (FML): cpw.mods.fml.common.event.FMLPostInitializationEvent (no registry serves it); only what this mod uses.
package cpw.mods.fml.common.event;

/** FML's post-init stage. */
public class FMLPostInitializationEvent {
    public FMLPostInitializationEvent() {
    }
}
