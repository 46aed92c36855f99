// Stand-in for Minecraft Forge: net.minecraftforge.event.terraingen.OreGenEvent (no registry serves it); only what this mod uses.
package net.minecraftforge.event.terraingen;

import cpw.mods.fml.common.eventhandler.Event;

public class OreGenEvent extends Event {
    public static class GenerateMinable extends OreGenEvent {
        public static enum EventType {
            CLAY, COAL, DIAMOND, DIRT, GOLD, GRAVEL, IRON, LAKE, LAPIS, REDSTONE;
        }

    }

    public static class Post extends OreGenEvent {
    }

    public static class Pre extends OreGenEvent {
    }

}
