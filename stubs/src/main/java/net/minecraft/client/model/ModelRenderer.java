// Stand-in for Minecraft 1.7.10: net.minecraft.client.model.ModelRenderer (no registry serves it); only what this mod uses.
package net.minecraft.client.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Constructors ignore their arguments and func_78790_a stores no box; Minecraft registers the part
 * with its model and keeps each box.
 */
public class ModelRenderer {
    public float field_78801_a = 64.0F;
    public float field_78799_b = 32.0F;
    public float field_78800_c;
    public float field_78797_d;
    public float field_78798_e;
    public float field_78795_f;
    public float field_78796_g;
    public float field_78808_h;
    public boolean field_78809_i;
    public boolean field_78806_j = true;
    public boolean field_78807_k;
    public List field_78804_l = new ArrayList();
    public List field_78805_m;
    public float field_82906_o;
    public float field_82908_p;
    public float field_82907_q;

    public ModelRenderer(ModelBase model) {}
    public ModelRenderer(ModelBase model, int textureX, int textureY) {}
    public ModelRenderer(ModelBase model, String name) {}

    public void func_78785_a(float scale) {}
    public void func_78790_a(float x, float y, float z, int w, int h, int d, float grow) {}
    public void func_78792_a(ModelRenderer child) {
        if (field_78805_m == null) field_78805_m = new ArrayList();
        field_78805_m.add(child);
    }
    public void func_78793_a(float x, float y, float z) {
        field_78800_c = x;
        field_78797_d = y;
        field_78798_e = z;
    }
    public void func_78794_c(float scale) {}
}
