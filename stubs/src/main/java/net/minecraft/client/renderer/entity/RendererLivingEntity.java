// Stand-in for Minecraft 1.7.10: net.minecraft.client.renderer.entity.RendererLivingEntity (no registry serves it); only what this mod uses.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.model.ModelBase;

public abstract class RendererLivingEntity extends Render {
    protected ModelBase field_77045_g;

    public RendererLivingEntity(ModelBase model, float shadowSize) {
        this.field_77045_g = model;
        this.field_76989_e = shadowSize;
    }
}
