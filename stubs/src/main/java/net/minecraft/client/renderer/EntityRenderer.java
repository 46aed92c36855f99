// Stand-in for Minecraft 1.7.10: net.minecraft.client.renderer.EntityRenderer (no registry serves it); only what this mod uses.
package net.minecraft.client.renderer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;

public class EntityRenderer {
    public static boolean field_78517_a;
    private Minecraft field_78531_r;
    private final DynamicTexture field_78513_d = new DynamicTexture(16, 16);
    private final int[] field_78504_Q = field_78513_d.func_110565_c();
    private float field_78514_e;
    private float field_82831_U;
    private float field_82832_V;
    private float field_78530_s;
    private boolean field_78500_U;

    public EntityRenderer(Minecraft mc) {
        this.field_78531_r = mc;
    }
    public void func_78478_c() {}
}
