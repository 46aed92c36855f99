// Stand-in for Minecraft Forge: net.minecraftforge.common.MinecraftForge (no registry serves it); only what this mod uses.
package net.minecraftforge.common;

import cpw.mods.fml.common.eventhandler.EventBus;

/** Forge's event buses. */
public class MinecraftForge {
    public static final EventBus EVENT_BUS = new EventBus();
    public static final EventBus TERRAIN_GEN_BUS = new EventBus();
    public static final EventBus ORE_GEN_BUS = new EventBus();
}
