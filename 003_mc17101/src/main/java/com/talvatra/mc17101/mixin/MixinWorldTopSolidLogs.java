/*
 * Overwrites func_72825_h to scan one column from the top down. It returns the height just above
 * the first block whose material passes func_76230_c and fails func_76222_j and that is not
 * leaves, foliage or wood, or -1 when no such block is found.
 */
package com.talvatra.mc17101.mixin;

import net.minecraft.block.Block;
import net.minecraft.block.material.Material;
import net.minecraft.world.IBlockAccess;
import net.minecraft.world.World;
import net.minecraft.world.chunk.Chunk;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Overwrite;
import org.spongepowered.asm.mixin.Shadow;

@Mixin(World.class)
public abstract class MixinWorldTopSolidLogs implements IBlockAccess {

    @Shadow
    public abstract Chunk func_72938_d(int x, int z);

    /**
     * Finds the height above the top solid block of a column, skipping
     * leaves, foliage and wood.
     */
    @Overwrite
    public int func_72825_h(int x, int z) {
        Chunk chunk = this.func_72938_d(x, z);
        // Masking with 15 gives the coordinate local to the chunk, even for negative values: -1 &
        // 15 is 15.
        int chunkX = x & 15;
        int chunkZ = z & 15;

        // The scan starts 15 above func_76625_h and stops at y = 1, so y = 0 is never tested.
        for (int y = chunk.func_76625_h() + 15; y > 0; --y) {
            Block block = chunk.func_150810_a(chunkX, y, chunkZ);
            Material material = block.func_149688_o();

            if (material.func_76230_c() && !material.func_76222_j()
                    && !block.isLeaves(this, x, y, z)
                    && !block.isFoliage(this, x, y, z)
                    && !block.isWood(this, x, y, z)) {
                // One above the found block, so a match at y = 70 returns 71.
                return y + 1;
            }
        }

        return -1;
    }
}
