package com.talvatra.mc17101.core;

/**
 * Something whose bounding box can be shifted by a whole-block offset.
 */
public interface IBoundingBoxOffset {

    /**
     * Shifts by the given whole-block amount along each axis.
     */
    void btb$offset(int x, int y, int z);
}
