/*
 * Declares one query taking a block, world coordinates and a destroy flag, returning whether the
 * push is allowed.
 */
package com.talvatra.mc17101.access;

import net.minecraft.block.Block;
import net.minecraft.world.World;

public interface PistonPushAccess {
    boolean btb$canPushBlock(Block block, World world, int x, int y, int z, boolean allowDestroy);
}
