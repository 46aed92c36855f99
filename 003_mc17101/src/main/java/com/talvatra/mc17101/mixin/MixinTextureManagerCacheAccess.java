/*
 * Gives other code two operations on the TextureManager's private map from ResourceLocation to
 * ITextureObject, through ITextureManagerCacheAccess: dropping one entry and passing its
 * func_110552_b value to TextureUtil.func_147942_a, and reporting the map's size.
 */
package com.talvatra.mc17101.mixin;

import com.talvatra.mc17101.client.ITextureManagerCacheAccess;

import java.util.Map;

import net.minecraft.client.renderer.texture.ITextureObject;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.renderer.texture.TextureUtil;
import net.minecraft.util.ResourceLocation;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

@Mixin(TextureManager.class)
public abstract class MixinTextureManagerCacheAccess implements ITextureManagerCacheAccess {

    @Shadow @Final
    private Map<ResourceLocation, ITextureObject> field_110585_a;

    @Override
    public void btb$deleteAndForget(ResourceLocation location) {
        // An absent location makes remove return null, so nothing else happens; a present entry
        // leaves the map before its value is released.
        ITextureObject texture = field_110585_a.remove(location);
        if (texture != null) {
            net.minecraft.client.renderer.texture.TextureUtil.func_147942_a(texture.func_110552_b());
        }
    }

    @Override
    public int btb$textureCount() {
        return field_110585_a.size();
    }
}
