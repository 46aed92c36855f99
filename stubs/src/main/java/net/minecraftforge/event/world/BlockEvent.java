// Stand-in for Minecraft Forge: net.minecraftforge.event.world.BlockEvent (no registry serves it); only what this mod uses.
package net.minecraftforge.event.world;

import cpw.mods.fml.common.eventhandler.Event;

public class BlockEvent extends Event {
    public static class BreakEvent extends BlockEvent {
    }

    public static class HarvestDropsEvent extends BlockEvent {
    }

    public static class MultiPlaceEvent extends BlockEvent.PlaceEvent {
    }

    public static class PlaceEvent extends BlockEvent {
    }

}
