// Stand-in for Minecraft 1.7.10: net.minecraft.client.renderer.entity.RenderSnowball (no registry serves it); only what this mod uses.
package net.minecraft.client.renderer.entity;

import net.minecraft.entity.Entity;
import net.minecraft.item.Item;
import net.minecraft.util.ResourceLocation;

public class RenderSnowball extends Render {
    public RenderSnowball(Item item, int damage) {
    }

    public RenderSnowball(Item item) {
        this(item, 0);
    }

    protected ResourceLocation func_110775_a(Entity entity) { return null; }
}
