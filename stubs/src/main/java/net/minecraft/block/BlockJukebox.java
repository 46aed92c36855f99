// Stand-in for Minecraft 1.7.10: net.minecraft.block.BlockJukebox (no registry serves it); only what this mod uses.
package net.minecraft.block;

import net.minecraft.tileentity.TileEntity;

public class BlockJukebox extends BlockContainer {
    public static class TileEntityJukebox extends TileEntity {
    }

}
