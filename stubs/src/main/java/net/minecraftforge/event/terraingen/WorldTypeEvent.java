// Stand-in for Minecraft Forge: net.minecraftforge.event.terraingen.WorldTypeEvent (no registry serves it); only what this mod uses.
package net.minecraftforge.event.terraingen;

import cpw.mods.fml.common.eventhandler.Event;
import net.minecraft.world.WorldType;
import net.minecraft.world.gen.layer.GenLayer;

/** World type events on the terrain-gen bus. */
public class WorldTypeEvent extends Event {
    public WorldType worldType;

    /** Fired when a world builds its biome layers; handlers may set newBiomeGens. */
    public static class InitBiomeGens extends WorldTypeEvent {
        public long seed;
        public GenLayer[] originalBiomeGens;
        public GenLayer[] newBiomeGens;
    }
}
