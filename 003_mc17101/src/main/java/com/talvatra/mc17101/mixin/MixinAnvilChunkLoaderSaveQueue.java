package com.talvatra.mc17101.mixin;

import com.talvatra.mc17101.access.ChunkSaveQueueAccess;

import java.util.Set;

import net.minecraft.world.ChunkCoordIntPair;
import net.minecraft.world.chunk.storage.AnvilChunkLoader;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

/**
 * Answers whether a chunk position is in AnvilChunkLoader's field_75826_b set by building a
 * ChunkCoordIntPair key and checking membership. It holds the field_75827_c monitor while doing
 * so, which serializes the lookup with other code that synchronizes on that same object.
 */
@Mixin(AnvilChunkLoader.class)
public abstract class MixinAnvilChunkLoaderSaveQueue implements ChunkSaveQueueAccess {

    @Shadow private Set field_75826_b;
    @Shadow private Object field_75827_c;

    @Override
    public boolean btb$isQueuedForSave(int chunkX, int chunkZ) {
        ChunkCoordIntPair key = new ChunkCoordIntPair(chunkX, chunkZ);
        synchronized (field_75827_c) {
            return field_75826_b.contains(key);
        }
    }
}
