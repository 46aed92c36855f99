/*
 * Deletes a texture location through the ITextureManagerCacheAccess hook when the manager
 * implements it, and otherwise through the manager's own func_147645_c; a null manager or location
 * does nothing.
 */
package com.talvatra.mc17101.client;

import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.util.ResourceLocation;

public final class ClientTextureUtil {
    private ClientTextureUtil() {
    }

    public static void deleteAndForget(TextureManager textureManager, ResourceLocation location) {
        if (textureManager == null || location == null) {
            return;
        }
        if (textureManager instanceof ITextureManagerCacheAccess) {
            ((ITextureManagerCacheAccess) textureManager).btb$deleteAndForget(location);
        } else {
            textureManager.func_147645_c(location);
        }
    }
}
