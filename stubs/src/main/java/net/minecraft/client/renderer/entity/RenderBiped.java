// Stand-in for Minecraft 1.7.10: net.minecraft.client.renderer.entity.RenderBiped (no registry serves it); only what this mod uses.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.model.ModelBiped;
import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityLiving;
import net.minecraft.util.ResourceLocation;

public class RenderBiped extends RenderLiving {
    public RenderBiped(ModelBiped model, float shadowSize) {
        super(model, shadowSize);
    }

    public void func_76986_a(EntityLiving entity, double x, double y, double z, float yaw, float partialTicks) {}
    protected ResourceLocation func_110775_a(Entity entity) { return null; }
}
