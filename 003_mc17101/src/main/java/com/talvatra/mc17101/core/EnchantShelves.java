package com.talvatra.mc17101.core;

import net.minecraft.block.Block;
import net.minecraft.world.World;
import net.minecraftforge.common.ForgeHooks;

/**
 * Which of the cells in the bookshelf ring around an enchanting table count toward its
 * power: a shelf counts under the stock rule (both cells between table and shelf are air)
 * or the modern rule (the cell in front of the shelf is air or replaceable).
 */
public final class EnchantShelves {

    private EnchantShelves() {}

    /** Bookshelf power around the table, summed over the cells that {@link #counts}. */
    public static float power(World world, int x, int y, int z) {
        float power = 0.0f;
        for (int dx = -2; dx <= 2; dx++) {
            for (int dz = -2; dz <= 2; dz++) {
                // Interior cells are skipped. This leaves the 16 ring columns at two heights, 32
                // cells in all.
                if (Math.abs(dx) != 2 && Math.abs(dz) != 2) continue;
                for (int dy = 0; dy <= 1; dy++) {
                    if (counts(world, x, y, z, dx, dy, dz))
                        power += ForgeHooks.getEnchantPower(world, x + dx, y + dy, z + dz);
                }
            }
        }
        return power;
    }

    /** Does the bookshelf at offset (dx, dy, dz) from the table count? */
    public static boolean counts(World world, int x, int y, int z, int dx, int dy, int dz) {
        // Offsets outside the ring or outside heights 0..1 never count, so callers may pass any
        // offset.
        if (dy < 0 || dy > 1 || Math.max(Math.abs(dx), Math.abs(dz)) != 2) return false;
        return oldRuleLetsThrough(world, x, y, z, dx, dz) || modernRuleLetsThrough(world, x, y, z, dx, dy, dz);
    }

    /** Stock rule: both cells between table and shelf (table level and one above) are air. */
    static boolean oldRuleLetsThrough(World world, int x, int y, int z, int dx, int dz) {
        // Each ±2 component is halved and ±1 or 0 is kept. Shelf (2, 1) checks gap (1, 1), and
        // corner (2, 2) checks the diagonal cell (1, 1).
        int gx = Math.abs(dx) == 2 ? dx / 2 : dx;
        int gz = Math.abs(dz) == 2 ? dz / 2 : dz;
        return world.func_147437_c(x + gx, y, z + gz) && world.func_147437_c(x + gx, y + 1, z + gz);
    }

    /** Headroom rule: the cell one block in front is air or replaceable (grass, plants). */
    static boolean modernRuleLetsThrough(World world, int x, int y, int z, int dx, int dy, int dz) {
        // Integer division truncates, so a ±1 component becomes 0. Shelf (2, 1) checks (1, 0),
        // only at the shelf's own height.
        int hx = x + dx / 2, hy = y + dy, hz = z + dz / 2;
        if (world.func_147437_c(hx, hy, hz)) return true;
        Block between = world.func_147439_a(hx, hy, hz);
        // A null block counts as blocking.
        return between != null && between.isReplaceable(world, hx, hy, hz);
    }
}
