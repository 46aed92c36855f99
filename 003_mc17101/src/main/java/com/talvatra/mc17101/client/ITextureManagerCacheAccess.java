package com.talvatra.mc17101.client;

import net.minecraft.util.ResourceLocation;

/**
 * Lets callers free a texture by location and read the tracked count.
 */
public interface ITextureManagerCacheAccess {

    /** Deletes a texture and unregisters it from the TextureManager. */
    void btb$deleteAndForget(ResourceLocation location);

    /** How many textures are currently tracked. */
    int btb$textureCount();
}
