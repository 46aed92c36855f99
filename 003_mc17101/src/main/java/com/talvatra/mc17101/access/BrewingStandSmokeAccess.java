/*
 * Declares a getter and setter for a long smoke-until value, plus three int constants shared by
 * implementers.
 */
package com.talvatra.mc17101.access;

public interface BrewingStandSmokeAccess {
    int BREWING_EVENT = 1;
    int SMOKE_WINDOW_TICKS = 140;
    int RESEND_TICKS = 100;

    long btb$getSmokeUntil();

    void btb$setSmokeUntil(long until);
}
