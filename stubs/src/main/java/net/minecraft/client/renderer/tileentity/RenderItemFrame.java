// Stand-in for Minecraft 1.7.10: net.minecraft.client.renderer.tileentity.RenderItemFrame (no registry serves it); only what this mod uses.
package net.minecraft.client.renderer.tileentity;

import net.minecraft.client.renderer.entity.Render;
import net.minecraft.entity.Entity;
import net.minecraft.entity.item.EntityItemFrame;
import net.minecraft.util.ResourceLocation;

public class RenderItemFrame extends Render {
    /**
     * Draws nothing here; Minecraft renders the frame and its held item.
     */
    public void func_76986_a(EntityItemFrame entity, double x, double y, double z, float yaw, float partialTicks) {}
    public void func_76986_a(Entity entity, double x, double y, double z, float yaw, float partialTicks) {
        func_76986_a((EntityItemFrame) entity, x, y, z, yaw, partialTicks);
    }
    protected ResourceLocation func_110775_a(Entity entity) { return null; }
    private void func_147915_b(EntityItemFrame entity) {}
    private void func_82403_a(EntityItemFrame entity) {}
    private void func_82402_b(EntityItemFrame entity) {}
    protected void func_147914_a(EntityItemFrame entity, double x, double y, double z) {}
}
