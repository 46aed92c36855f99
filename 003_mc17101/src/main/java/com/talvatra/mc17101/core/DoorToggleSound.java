package com.talvatra.mc17101.core;

import net.minecraft.block.Block;
import net.minecraft.block.BlockDoor;
import net.minecraft.block.BlockFenceGate;
import net.minecraft.block.BlockTrapDoor;
import net.minecraft.world.World;

/*
 * Works out the open/closed data for the toggle sound of doors, fence gates and trapdoors.
 */
public final class DoorToggleSound {

    /** World event id used for the toggle sound. */
    public static final int EFFECT = 1003;

    /** Data value for a block that is closed. */
    public static final int CLOSED = 1;

    /** Data value for a block that is open. */
    public static final int OPENED = 2;

    /**
     * For example, metadata 6 (binary 110) has this bit set and reads as open; metadata 2 reads as
     * closed.
     */
    private static final int OPEN_BIT = 4;

    private DoorToggleSound() {
    }

    /*
     * The current open state of the block at those coordinates, or
     * {@code null} when it is no door, fence gate or trapdoor.
     */
    public static Boolean openState(World world, int x, int y, int z) {
        Block block = world.func_147439_a(x, y, z);
        // Doors report their state across both halves themselves.
        if (block instanceof BlockDoor) {
            return ((BlockDoor) block).func_150015_f(world, x, y, z);
        }
        // Fence gates and trapdoors keep it in a metadata bit.
        if (block instanceof BlockFenceGate || block instanceof BlockTrapDoor) {
            return (world.func_72805_g(x, y, z) & OPEN_BIT) != 0;
        }
        return null;
    }

    /**
     * Data value for EFFECT: OPENED (2) when open, CLOSED (1) when closed, and 0 for any other
     * block.
     */
    public static int dataFor(World world, int x, int y, int z) {
        Boolean open = openState(world, x, y, z);
        if (open == null) {
            return 0;
        }
        return open.booleanValue() ? OPENED : CLOSED;
    }
}
