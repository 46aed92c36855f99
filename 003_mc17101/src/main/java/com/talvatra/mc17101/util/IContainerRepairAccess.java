package com.talvatra.mc17101.util;

/**
 * Accessor for an anvil container's level cost and entered item name,
 * used by {@code AnvilCostFix} to read and assign the cost each tick.
 */
public interface IContainerRepairAccess {
    int btb$getMaximumCost();
    /**
     * AnvilCostFix writes 0 here after clearing an output with incompatible enchantments.
     */
    void btb$setMaximumCost(int value);
    /** Returns the item name entered in the anvil. */
    String btb$getRepairedItemName();
}
