// Stand-in for Forge Mod Loader (FML): cpw.mods.fml.common.gameevent.PlayerEvent (no registry serves it); only what this mod uses.
package cpw.mods.fml.common.gameevent;

import cpw.mods.fml.common.eventhandler.Event;

public class PlayerEvent extends Event {
    public static class ItemCraftedEvent extends PlayerEvent {
    }

    public static class PlayerChangedDimensionEvent extends PlayerEvent {
    }

    public static class PlayerLoggedInEvent extends PlayerEvent {
    }

    public static class PlayerLoggedOutEvent extends PlayerEvent {
    }

    public static class PlayerRespawnEvent extends PlayerEvent {
    }

}
