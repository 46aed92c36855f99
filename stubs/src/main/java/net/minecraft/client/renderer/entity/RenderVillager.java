// Stand-in for Minecraft 1.7.10: net.minecraft.client.renderer.entity.RenderVillager (no registry serves it); only what this mod uses.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.model.ModelVillager;
import net.minecraft.entity.Entity;
import net.minecraft.util.ResourceLocation;

public class RenderVillager extends RenderLiving {
    public RenderVillager() {
        super(new ModelVillager(0.0F), 0.5F);
    }

    protected ResourceLocation func_110775_a(Entity entity) { return null; }
}
