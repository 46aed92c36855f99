/*
 * Exposes an int array of lightmap colors held by the implementer.
 */
package com.talvatra.mc17101.access;

public interface LightmapAccess {
    int[] btb$lightmapColors();
}
