package com.talvatra.mc17101.util;

/**
 * Shared wiring for the skeleton bow-draw animation: the draw phase bit rides DataWatcher slot
 * {@value #WATCHER_SLOT}.
 */
public final class SkeletonBowDraw {
    /**
     * Every reader and writer of the draw bit must use this same slot index.
     */
    public static final int WATCHER_SLOT = 14;

    private SkeletonBowDraw() {
    }
}
