// Stand-in for Minecraft 1.7.10: net.minecraft.world.storage.WorldInfo (no registry serves it); only what this mod uses.
package net.minecraft.world.storage;

public class WorldInfo {
}
