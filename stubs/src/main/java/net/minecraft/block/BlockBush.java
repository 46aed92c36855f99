// Stand-in for Minecraft 1.7.10: net.minecraft.block.BlockBush (no registry serves it); only what this mod uses.
package net.minecraft.block;

import net.minecraftforge.common.IPlantable;

public class BlockBush extends Block implements IPlantable {
}
