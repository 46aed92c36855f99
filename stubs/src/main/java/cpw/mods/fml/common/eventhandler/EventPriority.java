// Stand-in for Forge Mod Loader (FML): cpw.mods.fml.common.eventhandler.EventPriority (no registry serves it); only what this mod uses.
package cpw.mods.fml.common.eventhandler;

public enum EventPriority {
    HIGH, HIGHEST, LOW, LOWEST, NORMAL;
}
