// Stand-in for Minecraft Forge: net.minecraftforge.event.terraingen.WorldTypeEvent (no registry serves it); only what this mod uses.
package net.minecraftforge.event.terraingen;

import cpw.mods.fml.common.eventhandler.Event;

public class WorldTypeEvent extends Event {
    public static class InitBiomeGens extends WorldTypeEvent {
    }

}
