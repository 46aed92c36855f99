/*
 * Lets callers ask whether the chunk at the given chunk coordinates is queued for saving.
 */
package com.talvatra.mc17101.access;

public interface ChunkSaveQueueAccess {
    boolean btb$isQueuedForSave(int chunkX, int chunkZ);
}
