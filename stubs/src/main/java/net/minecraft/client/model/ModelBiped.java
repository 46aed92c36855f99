// Stand-in for Minecraft 1.7.10: net.minecraft.client.model.ModelBiped (no registry serves it); only what this mod uses.
package net.minecraft.client.model;

public class ModelBiped extends ModelBase {
    public ModelRenderer field_78116_c;
    public ModelRenderer field_78114_d;
    public ModelRenderer field_78115_e;
    public ModelRenderer field_78112_f;
    public ModelRenderer field_78113_g;
    public ModelRenderer field_78123_h;
    public ModelRenderer field_78124_i;
    public ModelRenderer field_78121_j;
    public ModelRenderer field_78122_k;
    public int field_78120_m;
    public boolean field_78117_n;

    public ModelBiped() {
        this(0.0F);
    }

    public ModelBiped(float grow) {
        this(grow, 0.0F, 64, 32);
    }

    public ModelBiped(float grow, float yOffset, int textureWidth, int textureHeight) {
        this.field_78090_t = textureWidth;
        this.field_78089_u = textureHeight;
        // Parts get no boxes or pivots and grow and yOffset go unused; Minecraft builds head,
        // body, arms and legs with them.
        this.field_78116_c = new ModelRenderer(this);
        this.field_78114_d = new ModelRenderer(this);
        this.field_78115_e = new ModelRenderer(this);
        this.field_78112_f = new ModelRenderer(this);
        this.field_78113_g = new ModelRenderer(this);
        this.field_78123_h = new ModelRenderer(this);
        this.field_78124_i = new ModelRenderer(this);
        this.field_78121_j = new ModelRenderer(this);
        this.field_78122_k = new ModelRenderer(this);
    }

    public void func_78111_c(float scale) {}
}
