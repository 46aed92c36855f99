package com.talvatra.mc17101.util;

/** Exposes an arrow's knockback strength. */
public interface IArrowKnockbackAccess {
    /**
     * Read-only: the interface offers no way to change the strength.
     */
    int btb$getKnockbackStrength();
}
