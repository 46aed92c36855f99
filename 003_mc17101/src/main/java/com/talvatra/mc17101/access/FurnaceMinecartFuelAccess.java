/*
 * Declares one call that adds an int amount of fuel and returns a boolean result.
 */
package com.talvatra.mc17101.access;

public interface FurnaceMinecartFuelAccess {
    boolean btb$addAutomatedFuel(int fuel);
}
