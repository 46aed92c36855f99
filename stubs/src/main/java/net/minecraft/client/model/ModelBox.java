// Stand-in for Minecraft 1.7.10: net.minecraft.client.model.ModelBox (no registry serves it); only what this mod uses.
package net.minecraft.client.model;

import net.minecraft.client.renderer.Tessellator;

public class ModelBox {
    public final float field_78252_a;
    public final float field_78250_b;
    public final float field_78251_c;
    public final float field_78248_d;
    public final float field_78249_e;
    public final float field_78246_f;

    /**
     * Keeps bounds only; Minecraft also builds quads grown by delta, which func_78245_a draws.
     */
    public ModelBox(ModelRenderer renderer, int texU, int texV, float x, float y, float z, int dx, int dy, int dz, float delta) {
        this.field_78252_a = x;
        this.field_78250_b = y;
        this.field_78251_c = z;
        this.field_78248_d = x + dx;
        this.field_78249_e = y + dy;
        this.field_78246_f = z + dz;
    }

    public void func_78245_a(Tessellator tessellator, float scale) {}
}
