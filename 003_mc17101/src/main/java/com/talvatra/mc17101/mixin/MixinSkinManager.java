/*
 * Just before SkinManager loads a profile texture, records for each skin texture hash whether its
 * metadata names the slim model, and stores that flag in SkinSlimRegistry under the hash.
 */
package com.talvatra.mc17101.mixin;

import com.talvatra.mc17101.client.SkinSlimRegistry;
import com.mojang.authlib.minecraft.MinecraftProfileTexture;

import net.minecraft.client.resources.SkinManager;
import net.minecraft.util.ResourceLocation;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(SkinManager.class)
public abstract class MixinSkinManager
{
  @Inject(method = "func_152789_a", at = @At("HEAD"))
  private void btb$captureModelMetadata(final MinecraftProfileTexture texture, final MinecraftProfileTexture.Type type, final SkinManager.SkinAvailableCallback callback, final CallbackInfoReturnable<ResourceLocation> cir)
  {
    // Null textures and every type other than SKIN, such as capes, are skipped.
    if (texture == null || type != MinecraftProfileTexture.Type.SKIN)
    {
      return;
    }

    final String hash = texture.getHash();
    if (hash == null || hash.isEmpty())
    {
      return;
    }

    // Any model value other than exactly "slim", including a missing one, is recorded as false.
    SkinSlimRegistry.put(hash, "slim".equals(texture.getMetadata("model")));
  }
}
