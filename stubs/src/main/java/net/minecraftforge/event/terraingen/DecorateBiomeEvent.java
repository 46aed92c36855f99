// Stand-in for Minecraft Forge: net.minecraftforge.event.terraingen.DecorateBiomeEvent (no registry serves it); only what this mod uses.
package net.minecraftforge.event.terraingen;

import cpw.mods.fml.common.eventhandler.Event;

public class DecorateBiomeEvent extends Event {
    public static class Decorate extends DecorateBiomeEvent {
        public static enum EventType {
            CLAY, COAL, DIAMOND, DIRT, GOLD, GRAVEL, IRON, LAKE, LAPIS, REDSTONE;
        }

    }

}
