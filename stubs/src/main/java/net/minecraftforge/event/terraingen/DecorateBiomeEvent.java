// Stand-in for Minecraft Forge: net.minecraftforge.event.terraingen.DecorateBiomeEvent (no registry serves it); only what this mod uses.
package net.minecraftforge.event.terraingen;

import java.util.Random;

import cpw.mods.fml.common.eventhandler.Event;
import net.minecraft.world.World;

/** Biome decoration events on the terrain-gen bus. */
public class DecorateBiomeEvent extends Event {
    public DecorateBiomeEvent(World world, Random rand, int chunkX, int chunkZ) {
    }

    /** Asks whether one decoration kind is placed; result DENY skips it. */
    public static class Decorate extends DecorateBiomeEvent {
        public static enum EventType {
            CLAY, LAKE;
        }

        public Decorate(World world, Random rand, int chunkX, int chunkZ, EventType type) {
            super(world, rand, chunkX, chunkZ);
        }
    }
}
