/*
 * Stores and reads back an int drawn-stamp value on the implementer.
 */
package com.talvatra.mc17101.access;

public interface ModelPartStamp {
    int btb$drawnStamp();

    void btb$setDrawnStamp(int stamp);
}
