// Stand-in for Minecraft 1.7.10: net.minecraft.init.Blocks (no registry serves it); only what this mod uses.
package net.minecraft.init;

public class Blocks {
}
