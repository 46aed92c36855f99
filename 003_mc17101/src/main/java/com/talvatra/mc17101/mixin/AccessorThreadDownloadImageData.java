/*
 * Exposes the private imageBuffer field of ThreadDownloadImageData as a generated getter, read by
 * casting a download instance to this interface.
 */
package com.talvatra.mc17101.mixin;

import net.minecraft.client.renderer.IImageBuffer;
import net.minecraft.client.renderer.ThreadDownloadImageData;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Lit l'IImageBuffer interne de ThreadDownloadImageData. */
@Mixin(ThreadDownloadImageData.class)
public interface AccessorThreadDownloadImageData {
    @Accessor("imageBuffer")
    IImageBuffer getImageBuffer();
}
