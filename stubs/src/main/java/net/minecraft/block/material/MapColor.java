// Stand-in for Minecraft 1.7.10: net.minecraft.block.material.MapColor (no registry serves it); only what this mod uses.
package net.minecraft.block.material;

public class MapColor {
}
