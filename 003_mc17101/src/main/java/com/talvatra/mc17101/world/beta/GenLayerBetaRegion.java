package com.talvatra.mc17101.world.beta;

import net.minecraft.world.gen.layer.GenLayer;
import net.minecraft.world.gen.layer.IntCache;

/**
 * Wraps the world's default biome layers to inject modded-beta regions. The
 * wrapped vanilla output is passed straight through while the regions are
 * unbound.
 */
final class GenLayerBetaRegion extends GenLayer {

    private final BetaRegions regions;
    private final int scale;

    GenLayerBetaRegion(long seed, GenLayer parent, int scale,
            BetaRegions regions) {
        super(seed);
        this.field_75909_a = parent;
        this.scale = scale;
        this.regions = regions;
    }

    /** Shared with the server-side driver so both see the same regions. */
    BetaRegions regions() {
        return regions;
    }

    @Override
    public int[] func_75904_a(int areaX, int areaZ, int width, int depth) {
        int[] vanilla = field_75909_a.func_75904_a(areaX, areaZ, width, depth);
        // Unbound worlds bypass every per-column lookup.
        if (regions.world() == null) {
            return vanilla;
        }
        // out is kept apart from vanilla because every cell still reads its vanilla value while
        // the loop writes.
        int[] out = IntCache.func_76445_a(width * depth);
        int half = scale / 2;
        for (int dz = 0; dz < depth; dz++) {
            // Sample at the centre of each layer cell.
            int bz = (areaZ + dz) * scale + half;
            for (int dx = 0; dx < width; dx++) {
                int idx = dx + dz * width;
                int bx = (areaX + dx) * scale + half;
                // The last argument is true only for the block-resolution layer.
                out[idx] = regions.biomeAt(bx, bz, vanilla[idx], scale == 1);
            }
        }
        return out;
    }
}
