/*
 * Declares one no-argument boolean query, btb$takeSlimeBounce, and nothing else.
 */
package com.talvatra.mc17101.access;

public interface SlimeBounceAccess {
    boolean btb$takeSlimeBounce();
}
