/*
 * Exposes a BatBrain instance from the implementer through a single getter.
 */
package com.talvatra.mc17101.access;

import com.talvatra.mc17101.entity.bat.BatBrain;

public interface BatBrainHolder {
    BatBrain btb$brain();
}
