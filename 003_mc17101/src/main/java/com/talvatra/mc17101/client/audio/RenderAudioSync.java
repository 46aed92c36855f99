/*
 * Client-only biped renderer that draws every entity passed to it with a plain ModelBiped and one
 * fixed texture from the mc17101 domain.
 */
package com.talvatra.mc17101.client.audio;

import cpw.mods.fml.relauncher.Side;
import cpw.mods.fml.relauncher.SideOnly;

import net.minecraft.client.model.ModelBiped;
import net.minecraft.client.renderer.entity.RenderBiped;
import net.minecraft.entity.Entity;
import net.minecraft.util.ResourceLocation;

@SideOnly(Side.CLIENT)
public class RenderAudioSync extends RenderBiped {

    private static final ResourceLocation DEBUG_TEXTURE = new ResourceLocation(
            "mc17101", "textures/internal/latency_mask.png");

    public RenderAudioSync() {
        // The 0.5F is the shadow size.
        super(new ModelBiped(), 0.5F);
    }

    @Override
    protected ResourceLocation func_110775_a(Entity entity) {
        // The entity argument is ignored; every entity gets this texture.
        return DEBUG_TEXTURE;
    }
}
