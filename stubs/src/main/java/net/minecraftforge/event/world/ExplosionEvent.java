// Stand-in for Minecraft Forge: net.minecraftforge.event.world.ExplosionEvent (no registry serves it); only what this mod uses.
package net.minecraftforge.event.world;

import cpw.mods.fml.common.eventhandler.Event;

public class ExplosionEvent extends Event {
    public static class Detonate extends ExplosionEvent {
    }

}
