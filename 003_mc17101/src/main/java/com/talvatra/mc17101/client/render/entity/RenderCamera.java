/*
 * Renders the camera entity as a living-entity model built from ModelCamera, passing 0.5 to the
 * base renderer, and returns one fixed texture for every entity.
 */
package com.talvatra.mc17101.client.render.entity;

import com.talvatra.mc17101.client.model.ModelCamera;

import net.minecraft.client.renderer.entity.RenderLiving;
import net.minecraft.entity.Entity;
import net.minecraft.util.ResourceLocation;

public final class RenderCamera extends RenderLiving {

    private static final ResourceLocation TEXTURE =
            new ResourceLocation("mc17101", "textures/entity/camera.png");

    public RenderCamera() {
        super(new ModelCamera(), 0.5F);
    }

    @Override
    protected ResourceLocation func_110775_a(Entity entity) {
        return TEXTURE;
    }
}
