// Stand-in for Minecraft 1.7.10: net.minecraft.client.renderer.entity.RenderFallingBlock (no registry serves it); only what this mod uses.
package net.minecraft.client.renderer.entity;

import net.minecraft.entity.Entity;
import net.minecraft.util.ResourceLocation;

public class RenderFallingBlock extends Render {
    protected ResourceLocation func_110775_a(Entity entity) { return null; }
}
