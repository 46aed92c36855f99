/*
 * Exposes the upper and lower IInventory halves of the implementer.
 */
package com.talvatra.mc17101.access;

import net.minecraft.inventory.IInventory;

public interface LargeChestHalves {
    IInventory btb$upperHalf();

    IInventory btb$lowerHalf();
}
