package com.talvatra.mc17101.util;

import java.util.List;

/**
 * Exposes a beacon's beam colour segments, each as an RGB float array.
 */
public interface IBeaconBeamColor {
    /**
     * Read-only: the interface offers no setter for the segments.
     */
    List<float[]> btb$getBeamSegments();
}
