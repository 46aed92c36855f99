// Stand-in for Minecraft Forge: net.minecraftforge.event.terraingen.TerrainGen (no registry serves it); only what this mod uses.
package net.minecraftforge.event.terraingen;

public class TerrainGen {
}
