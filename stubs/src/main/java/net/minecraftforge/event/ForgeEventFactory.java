// Stand-in for Minecraft Forge: net.minecraftforge.event.ForgeEventFactory (no registry serves it); only what this mod uses.
package net.minecraftforge.event;

public class ForgeEventFactory {
}
