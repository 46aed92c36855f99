// Stand-in for Minecraft Forge: net.minecraftforge.event.terraingen.OreGenEvent (no registry serves it); only what this mod uses.
package net.minecraftforge.event.terraingen;

import java.util.Random;

import cpw.mods.fml.common.eventhandler.Event;
import net.minecraft.world.World;
import net.minecraft.world.gen.feature.WorldGenerator;

/** Ore generation events on the ore-gen bus. */
public class OreGenEvent extends Event {
    public OreGenEvent(World world, Random rand, int worldX, int worldZ) {
    }

    /** Fired before the ores of a chunk are generated. */
    public static class Pre extends OreGenEvent {
        public Pre(World world, Random rand, int worldX, int worldZ) {
            super(world, rand, worldX, worldZ);
        }
    }

    /** Fired after the ores of a chunk are generated. */
    public static class Post extends OreGenEvent {
        public Post(World world, Random rand, int worldX, int worldZ) {
            super(world, rand, worldX, worldZ);
        }
    }

    /** Asks whether one ore kind is generated; result DENY skips it. */
    public static class GenerateMinable extends OreGenEvent {
        public static enum EventType {
            COAL, DIAMOND, DIRT, GOLD, GRAVEL, IRON, LAPIS, REDSTONE;
        }

        public GenerateMinable(World world, Random rand, WorldGenerator generator, int worldX, int worldZ,
                EventType type) {
            super(world, rand, worldX, worldZ);
        }
    }
}
