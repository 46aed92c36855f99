/*
 * Declares one boolean query on whether the implementer counts as fueled for light.
 */
package com.talvatra.mc17101.access;

public interface FurnaceMinecartLightAccess {
    boolean btb$isFueledForLight();
}
