package com.talvatra.mc17101.core;

import com.talvatra.mc17101.core.config.ModConfig;
import com.talvatra.mc17101.history.HistoryRecorder;
import com.talvatra.mc17101.history.HistoryStore;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.block.Block;
import net.minecraft.block.BlockDaylightDetector;
import net.minecraft.block.BlockDoor;
import net.minecraft.block.BlockPistonMoving;
import net.minecraft.block.BlockSnow;
import net.minecraft.init.Blocks;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.tileentity.TileEntityPiston;
import net.minecraft.util.Facing;
import net.minecraft.world.IBlockAccess;
import net.minecraft.world.World;

/**
 * Decision and placement logic that lets pistons move doors together with their other half.
 */
public final class PistonDoors {

    private PistonDoors() {
    }

    /**
     * Whether {@code block} may be moved by a piston (extending when {@code extend}): daylight
     * detectors always, doors only when pushed. Returns null when the block has no opinion and
     * vanilla's answer applies.
     */
    public static Boolean canPush(Block block, boolean extend) {
        // Daylight detectors are forced movable before any other check.
        if (block instanceof BlockDaylightDetector) return true;
        // Doors can be pushed but never pulled by a retracting piston.
        if (block instanceof BlockDoor) return extend;
        return null;
    }

    /**
     * The other halves of the doors lying in the push line ahead of {@code (bx, by, bz)}. Walks up to
     * 13 blocks in the direction of {@code side} and stops at air or at a block that breaks when
     * pushed. Vertical sides yield nothing.
     */
    public static List<int[]> partners(World world, int bx, int by, int bz, int side) {
        List<int[]> down = new ArrayList<int[]>();
        if (side < 2) return down; // vertical pushes carry no partners
        // Scanning starts one block ahead of the pushed block and keeps the same y, since only
        // horizontal sides get this far.
        int x = bx + Facing.field_71586_b[side];
        int z = bz + Facing.field_71585_d[side];
        for (int i = 0; i < 13; i++) {
            Block block = world.func_147439_a(x, by, z);
            if (block.isAir(world, x, by, z) || block.func_149656_h() == 1) return down; // end of the pushed line
            if (block instanceof BlockDoor) {
                // bit 8 marks the upper half, so the partner is below it, otherwise above
                int twin = (world.func_72805_g(x, by, z) & 8) == 0 ? by + 1 : by - 1;
                // A door half whose other half is missing or a different block is skipped, so it
                // carries no partner.
                if (world.func_147439_a(x, twin, z) == block) {
                    down.add(new int[]{x, twin, z});
                }
            }
            x += Facing.field_71586_b[side];
            z += Facing.field_71585_d[side];
        }
        return down;
    }

    /**
     * Whether every partner half can step one block in the push direction: into air, into a block
     * that breaks when pushed and is not unbreakable, or into a spot another partner vacates.
     */
    public static boolean canCarry(World world, List<int[]> cluster, int side) {
        int dx = Facing.field_71586_b[side];
        int dz = Facing.field_71585_d[side];
        for (int[] p : cluster) {
            int nx = p[0] + dx;
            int nz = p[2] + dz;
            // A target that another partner leaves counts as free, because carry moves partners
            // from the end of the list backwards.
            if (leaves(cluster, nx, p[1], nz)) {
                continue;
            }
            Block block = world.func_147439_a(nx, p[1], nz);
            if (block.isAir(world, nx, p[1], nz)) {
                continue;
            }
            // A hardness below zero marks an unbreakable block, which blocks the carry even though
            // it would break when pushed.
            if (block.func_149656_h() == 1 && block.func_149712_f(world, nx, p[1], nz) >= 0) {
                continue; // a breakable block in the way is destroyed on the move
            }
            return false;
        }
        return true;
    }

    private static boolean leaves(List<int[]> cluster, int x, int y, int z) {
        for (int[] p : cluster) {
            if (p[0] == x && p[1] == y && p[2] == z) {
                return true;
            }
        }
        return false;
    }

    /**
     * Turns each partner half into a moving piston block one step ahead, dropping whatever was in the
     * way, and clears the old position.
     */
    public static void carry(World world, List<int[]> cluster, int side) {
        int dx = Facing.field_71586_b[side];
        int dz = Facing.field_71585_d[side];
        // Relies on the back-to-front order that partners builds; another order would break a
        // partner half that has not moved yet.
        for (int i = cluster.size() - 1; i >= 0; i--) { // front partners first so their targets are free
            int[] p = cluster.get(i);
            // Block and meta are read before the old position is cleared at the end of this step.
            Block door = world.func_147439_a(p[0], p[1], p[2]);
            int meta = world.func_72805_g(p[0], p[1], p[2]);
            int nx = p[0] + dx;
            int nz = p[2] + dz;
            Block into = world.func_147439_a(nx, p[1], nz);
            if (!into.isAir(world, nx, p[1], nz)) {
                into.func_149690_a(world, nx, p[1], nz, world.func_72805_g(nx, p[1], nz),
                        into instanceof BlockSnow ? -1.0f : 1.0f, 0); // snow drops nothing
                world.func_147468_f(nx, p[1], nz);
            }
            // The moving block and its tile entity are placed before the old half is cleared, so
            // the door is never missing from both spots.
            world.func_147465_d(nx, p[1], nz, Blocks.field_150326_M, meta, 4);
            world.func_147455_a(nx, p[1], nz, BlockPistonMoving.func_149962_a(door, meta, side, true, false));
            world.func_147465_d(p[0], p[1], p[2], Blocks.field_150350_a, 0, 2);

            // One history entry is written per carried half, holding both its old and its new
            // position.
            if (!world.field_72995_K && ModConfig.historyLogPistons && HistoryStore.isActive()) {
                HistoryRecorder.pistonMoved(world, p[0], p[1], p[2], nx, p[1], nz, door, meta);
            }
        }
    }

    /**
     * Whether the door at {@code (bx, by, bz)} is still in motion: either the position itself is a
     * moving piston block, or it holds {@code door} and its other half is a moving door.
     */
    public static boolean halfStillMoving(World world, int bx, int by, int bz, Block door) {
        // A spot already turned into a moving piston block counts as moving, whatever door it
        // carries.
        if (world.func_147439_a(bx, by, bz) == Blocks.field_150326_M) {
            return true;
        }
        if (world.func_147439_a(bx, by, bz) != door) {
            return false;
        }
        // Same bit 8 rule as in partners: the other half is above a lower half and below an upper
        // one.
        int twinY = (world.func_72805_g(bx, by, bz) & 8) == 0 ? by + 1 : by - 1;
        // A moving piston block at the other half only counts when its tile entity carries a door.
        return world.func_147439_a(bx, twinY, bz) == Blocks.field_150326_M
                && movingDoor(world, bx, twinY, bz) != null;
    }

    /** The door carried by the piston tile entity at (bx, by, bz), or null if there is none. */
    public static Block movingDoor(IBlockAccess world, int bx, int by, int bz) {
        TileEntity te = world.func_147438_o(bx, by, bz);
        if (!(te instanceof TileEntityPiston)) {
            return null;
        }
        Block door = ((TileEntityPiston) te).func_145861_a();
        return door instanceof BlockDoor ? door : null;
    }
}
