// Stand-in for Minecraft 1.7.10: net.minecraft.block.BlockSlab (no registry serves it); only what this mod uses.
package net.minecraft.block;

import net.minecraft.block.material.Material;

public abstract class BlockSlab extends Block {
    public BlockSlab(boolean doubleSlab, Material material) {
        super(material);
    }
}
