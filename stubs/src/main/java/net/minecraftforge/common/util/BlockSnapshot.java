// Stand-in for Minecraft Forge: net.minecraftforge.common.util.BlockSnapshot (no registry serves it); only what this mod uses.
package net.minecraftforge.common.util;

import net.minecraft.block.Block;
import net.minecraft.world.World;

/** A block position with the block and metadata it had when the snapshot was taken. */
public class BlockSnapshot {
    public final int x;
    public final int y;
    public final int z;
    public final World world;
    public final int meta;
    private final Block replacedBlock;

    public BlockSnapshot(World world, int x, int y, int z, Block block, int meta) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
        this.replacedBlock = block;
        this.meta = meta;
    }

    public Block getReplacedBlock() {
        return replacedBlock;
    }

    /** The block now at the snapshot's position. */
    public Block getCurrentBlock() {
        return world.func_147439_a(x, y, z);
    }
}
