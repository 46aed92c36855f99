// Stand-in for Minecraft Forge: net.minecraftforge.common.IPlantable (no registry serves it); only what this mod uses.
package net.minecraftforge.common;

import net.minecraft.block.Block;
import net.minecraft.world.IBlockAccess;

/** An item or block that plants a crop block. */
public interface IPlantable {
    Block getPlant(IBlockAccess world, int x, int y, int z);

    int getPlantMetadata(IBlockAccess world, int x, int y, int z);
}
