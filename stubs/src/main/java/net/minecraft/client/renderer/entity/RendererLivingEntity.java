// Stand-in for Minecraft 1.7.10: net.minecraft.client.renderer.entity.RendererLivingEntity (no registry serves it); only what this mod uses.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.model.ModelBase;
import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityLivingBase;

public abstract class RendererLivingEntity extends Render {
    protected ModelBase field_77045_g;

    public RendererLivingEntity(ModelBase model, float shadowSize) {
        this.field_77045_g = model;
        this.field_76989_e = shadowSize;
    }

    public void func_76986_a(EntityLivingBase entity, double x, double y, double z, float yaw, float partialTicks) {}
    public void func_76986_a(Entity entity, double x, double y, double z, float yaw, float partialTicks) {
        func_76986_a((EntityLivingBase) entity, x, y, z, yaw, partialTicks);
    }
}
