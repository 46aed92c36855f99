package com.talvatra.mc17101.util;

import net.minecraft.block.Block;
import net.minecraft.init.Blocks;

/** Blocks treated as glass-like surfaces. */
public final class GlassSurfaces {
    private GlassSurfaces() {
    }

    /** True for glass, stained glass and glowstone. */
    public static boolean isGlassLike(Block block) {
        // Identity checks against the block instances; any other block, null included, gives
        // false.
        return block == Blocks.field_150359_w
                || block == Blocks.field_150399_cn
                || block == Blocks.field_150426_aN;
    }
}
