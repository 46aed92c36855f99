// Stand-in for Minecraft 1.7.10: net.minecraft.client.renderer.ActiveRenderInfo (no registry serves it); only what this mod uses.
package net.minecraft.client.renderer;

import net.minecraft.entity.EntityLivingBase;
import net.minecraft.util.Vec3;

public class ActiveRenderInfo {
    public static float field_74592_a;
    public static float field_74590_b;
    public static float field_74591_c;

    public static Vec3 func_74585_b(EntityLivingBase entity, double partialTicks) { return null; }
}
