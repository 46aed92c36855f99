// Stand-in for Minecraft 1.7.10: net.minecraft.client.renderer.entity.RenderManager (no registry serves it); only what this mod uses.
package net.minecraft.client.renderer.entity;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.entity.Entity;

public class RenderManager {
    public static RenderManager field_78727_a = new RenderManager();

    /**
     * Stays empty here, so lookups give null; Minecraft registers a renderer for each entity
     * class.
     */
    private final Map<Class, Render> field_78729_o = new HashMap<Class, Render>();
    public float field_78735_i;
    public float field_78732_j;

    public Render func_78715_a(Class entityClass) { return field_78729_o.get(entityClass); }
    public Render func_78713_a(Entity entity) { return entity == null ? null : func_78715_a(entity.getClass()); }
    public boolean func_147940_a(Entity entity, double x, double y, double z, float yaw, float partialTicks) { return false; }
}
