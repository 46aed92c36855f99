// Stand-in for Minecraft Forge: net.minecraftforge.event.terraingen.WorldTypeEvent (no registry serves it); only what this mod uses.
package net.minecraftforge.event.terraingen;

import cpw.mods.fml.common.eventhandler.Event;
import net.minecraft.world.WorldType;
import net.minecraft.world.gen.layer.GenLayer;

/** World type events on the terrain-gen bus. */
public class WorldTypeEvent extends Event {
    public final WorldType worldType;

    public WorldTypeEvent(WorldType worldType) {
        this.worldType = worldType;
    }

    /** Fired when a world builds its biome layers; handlers may set newBiomeGens. */
    public static class InitBiomeGens extends WorldTypeEvent {
        public final long seed;
        public final GenLayer[] originalBiomeGens;
        public GenLayer[] newBiomeGens;

        public InitBiomeGens(WorldType worldType, long seed, GenLayer[] original) {
            super(worldType);
            this.seed = seed;
            this.originalBiomeGens = original;
            this.newBiomeGens = original.clone();
        }
    }
}
