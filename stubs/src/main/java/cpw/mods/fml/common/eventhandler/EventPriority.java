// Stand-in for Forge Mod Loader (FML): cpw.mods.fml.common.eventhandler.EventPriority (no registry serves it); only what this mod uses.
package cpw.mods.fml.common.eventhandler;

/** Handler order on an {@link EventBus}: HIGHEST runs first. */
public enum EventPriority {
    HIGHEST, HIGH, NORMAL, LOW, LOWEST;
}
