// Stand-in for Minecraft 1.7.10: net.minecraft.client.renderer.entity.RenderPig (no registry serves it); only what this mod uses.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.model.ModelBase;
import net.minecraft.entity.Entity;
import net.minecraft.util.ResourceLocation;

public class RenderPig extends RenderLiving {
    public RenderPig(ModelBase model, ModelBase saddleModel, float shadowSize) {
        super(model, shadowSize);
    }

    protected ResourceLocation func_110775_a(Entity entity) { return null; }
}
