// Stand-in for Minecraft 1.7.10: net.minecraft.client.renderer.entity.RenderBoat (no registry serves it); only what this mod uses.
package net.minecraft.client.renderer.entity;

import net.minecraft.entity.Entity;
import net.minecraft.util.ResourceLocation;

public class RenderBoat extends Render {
    public void func_76986_a(Entity entity, double x, double y, double z, float yaw, float partialTicks) {}
    protected ResourceLocation func_110775_a(Entity entity) { return null; }
}
