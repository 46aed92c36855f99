// Stand-in for Forge Mod Loader (FML): cpw.mods.fml.common.eventhandler.EventBus (no registry serves it); only what this mod uses.
package cpw.mods.fml.common.eventhandler;

public class EventBus {
}
