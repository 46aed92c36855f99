// Stand-in for Minecraft 1.7.10: net.minecraft.block.BlockLeaves (no registry serves it); only what this mod uses.
package net.minecraft.block;

import net.minecraftforge.common.IShearable;

public class BlockLeaves extends BlockLeavesBase implements IShearable {
}
