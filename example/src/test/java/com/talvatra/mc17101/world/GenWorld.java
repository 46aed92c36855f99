package com.talvatra.mc17101.world;

import com.talvatra.mc17101.example.TestWorld;

import net.minecraft.block.Block;
import net.minecraft.block.BlockContainer;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.world.biome.BiomeGenBase;

/**
 * Test data for the world generation tests: a {@link TestWorld} of one biome whose placed container blocks get
 * their tile entities, as a chunk gives them; {@link #snapshot} lists what a box holds.
 */
class GenWorld extends TestWorld {
    private final BiomeGenBase biome;

    GenWorld(int dimension, BiomeGenBase biome) {
        super(dimension);
        this.biome = biome;
    }

    @Override
    public BiomeGenBase func_72807_a(int x, int z) {
        return biome;
    }

    @Override
    public boolean func_147465_d(int x, int y, int z, Block block, int meta, int flags) {
        super.func_147465_d(x, y, z, block, meta, flags);
        if (block instanceof BlockContainer) {
            TileEntity tile = ((BlockContainer) block).func_149915_a(this, meta);
            if (tile != null) {
                tile.func_145834_a(this);
                tile.field_145851_c = x;
                tile.field_145848_d = y;
                tile.field_145849_e = z;
                func_147455_a(x, y, z, tile);
            }
        }
        return true;
    }

    /** Lays the block at height y over the columns from (x0, z0) to (x1, z1). */
    void floor(Block block, int y, int x0, int z0, int x1, int z1) {
        for (int x = x0; x <= x1; x++) {
            for (int z = z0; z <= z1; z++) func_147465_d(x, y, z, block, 0, 2);
        }
    }

    /** "x y z block:meta" for each block that is not air in the box, in order. */
    String snapshot(int x0, int y0, int z0, int x1, int y1, int z1) {
        StringBuilder out = new StringBuilder();
        for (int x = x0; x <= x1; x++) {
            for (int y = y0; y <= y1; y++) {
                for (int z = z0; z <= z1; z++) {
                    Block block = func_147439_a(x, y, z);
                    if (block.func_149688_o() == net.minecraft.block.material.Material.field_151579_a) continue;
                    out.append(x).append(' ').append(y).append(' ').append(z).append(' ')
                            .append(Block.func_149682_b(block)).append(':').append(func_72805_g(x, y, z)).append('\n');
                }
            }
        }
        return out.toString();
    }
}
