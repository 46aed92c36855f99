// Stand-in for Minecraft 1.7.10: net.minecraft.block.BlockCake (no registry serves it); only what this mod uses.
package net.minecraft.block;

public class BlockCake extends Block {
}
