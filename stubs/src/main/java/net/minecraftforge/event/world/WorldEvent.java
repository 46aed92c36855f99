// Stand-in for Minecraft Forge: net.minecraftforge.event.world.WorldEvent (no registry serves it); only what this mod uses.
package net.minecraftforge.event.world;

import cpw.mods.fml.common.eventhandler.Event;

public class WorldEvent extends Event {
    public static class Load extends WorldEvent {
    }

    public static class Unload extends WorldEvent {
    }

}
