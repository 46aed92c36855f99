// Stand-in for Minecraft 1.7.10: net.minecraft.block.BlockDeadBush (no registry serves it); only what this mod uses.
package net.minecraft.block;

import net.minecraftforge.common.IShearable;

public class BlockDeadBush extends BlockBush implements IShearable {
}
