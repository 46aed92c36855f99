// Stand-in for Minecraft 1.7.10: net.minecraft.client.renderer.entity.RenderSnowball (no registry serves it); only what this mod uses.
package net.minecraft.client.renderer.entity;

import net.minecraft.entity.Entity;
import net.minecraft.item.Item;
import net.minecraft.util.ResourceLocation;

public class RenderSnowball extends Render {
    private final Item field_94151_a;
    private final int field_94150_f;

    public RenderSnowball(Item item, int damage) {
        this.field_94151_a = item;
        this.field_94150_f = damage;
    }

    public RenderSnowball(Item item) {
        this(item, 0);
    }

    public void func_76986_a(Entity entity, double x, double y, double z, float yaw, float partialTicks) {}
    protected ResourceLocation func_110775_a(Entity entity) { return null; }
}
