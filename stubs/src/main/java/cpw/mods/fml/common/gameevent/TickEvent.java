// Stand-in for Forge Mod Loader (FML): cpw.mods.fml.common.gameevent.TickEvent (no registry serves it); only what this mod uses.
package cpw.mods.fml.common.gameevent;

import cpw.mods.fml.common.eventhandler.Event;

public class TickEvent extends Event {
    public static class ClientTickEvent extends TickEvent {
    }

    public static enum Phase {
        END, START;
    }

    public static class PlayerTickEvent extends TickEvent {
    }

    public static class RenderTickEvent extends TickEvent {
    }

    public static class ServerTickEvent extends TickEvent {
    }

    public static class WorldTickEvent extends TickEvent {
    }

}
