package com.talvatra.mc17101.util;

/** Clears a spawner's spawn potentials and resets its delay. */
public interface IMobSpawnerBaseLogicAccess {
    /**
     * One call does both steps: clears the potentials, then resets the delay.
     */
    void btb$clearSpawnPotentialsAndResetDelay();
}
