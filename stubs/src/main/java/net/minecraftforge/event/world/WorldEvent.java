// Stand-in for Minecraft Forge: net.minecraftforge.event.world.WorldEvent (no registry serves it); only what this mod uses.
package net.minecraftforge.event.world;

import cpw.mods.fml.common.eventhandler.Event;
import net.minecraft.world.World;

/** An event about a world. */
public class WorldEvent extends Event {
    public final World world;

    public WorldEvent(World world) {
        this.world = world;
    }

    /** Fired when a world is loaded. */
    public static class Load extends WorldEvent {
        public Load(World world) {
            super(world);
        }
    }

    /** Fired when a world is unloaded. */
    public static class Unload extends WorldEvent {
        public Unload(World world) {
            super(world);
        }
    }
}
