/*
 * Supplies one shared biped model that shows only a hat: an 8x3x8 crown inflated by 0.6, plus a
 * 16x16 brim drawn by hand. Every other part of the biped is hidden or emptied. forWearer creates
 * the model on first use and, on each call, copies the wearer's flags onto it before returning it,
 * so the flags from the last call apply until the next one. Brim sends its faces straight to the
 * Tessellator, adding walls along every texel edge of the brim tile.
 */
package com.talvatra.mc17101.client.model;

import cpw.mods.fml.relauncher.Side;
import cpw.mods.fml.relauncher.SideOnly;

import net.minecraft.client.model.ModelBiped;
import net.minecraft.client.model.ModelRenderer;
import net.minecraft.client.renderer.Tessellator;
import net.minecraft.entity.EntityLivingBase;

@SideOnly(Side.CLIENT)
public final class ModelStrawHat extends ModelBiped {
    /**
     * The instance is shared by every forWearer caller, so each call overwrites the flags set by
     * the previous one.
     */
    private static ModelStrawHat instance;

    private ModelStrawHat() {
        super(0.0F, 0.0F, 64, 32);
        this.field_78116_c = new ModelRenderer(this, 0, 0);
        // The crown spans y -11 to -8, and with the 0.6 inflation it reaches y -7.4, inside the
        // brim's -8..-7 slab.
        this.field_78116_c.func_78790_a(-4.0F, -11.0F, -4.0F, 8, 3, 8, 0.6F);
        this.field_78116_c.func_78793_a(0.0F, 0.0F, 0.0F);
        // The brim is added under field_78116_c, so it is drawn together with the crown and
        // follows its rotation.
        this.field_78116_c.func_78792_a(new Brim(this));

        // field_78114_d becomes a renderer with no boxes, and the next five parts are set not to
        // show, leaving only the crown and brim visible.
        this.field_78114_d = new ModelRenderer(this, 0, 0);
        this.field_78115_e.field_78806_j = false;
        this.field_78112_f.field_78806_j = false;
        this.field_78113_g.field_78806_j = false;
        this.field_78123_h.field_78806_j = false;
        this.field_78124_i.field_78806_j = false;
    }

    public static ModelBiped forWearer(EntityLivingBase wearer) {
        if (ModelStrawHat.instance == null)
            ModelStrawHat.instance = new ModelStrawHat();

        // A null wearer turns all three flags off and sets field_78120_m to 0. field_78120_m is 1
        // only when func_70694_bm returns non-null.
        ModelStrawHat.instance.field_78117_n = wearer != null && wearer.func_70093_af();
        ModelStrawHat.instance.field_78093_q = wearer != null && wearer.func_70115_ae();
        ModelStrawHat.instance.field_78091_s = wearer != null && wearer.func_70631_g_();
        ModelStrawHat.instance.field_78120_m = wearer != null && wearer.func_70694_bm() != null ? 1 : 0;
        return ModelStrawHat.instance;
    }

    private static final class Brim extends ModelRenderer {
        private static final float X0 = -8.0F;
        private static final float X1 = 8.0F;
        private static final float Z0 = -8.0F;
        private static final float Z1 = 8.0F;
        private static final float TOP = -8.0F;
        private static final float BOTTOM = -7.0F;
        private static final int TOP_U = 16;
        private static final int BOTTOM_U = 32;
        private static final int FACE_V = 12;
        private static final int SIZE = 16;
        private static final float TEXTURE_WIDTH = 64.0F;
        private static final float TEXTURE_HEIGHT = 32.0F;

        Brim(ModelBiped model) {
            // The texture offset 0,12 goes to the base class, but func_78785_a computes every UV
            // itself from the constants.
            super(model, 0, 12);
        }

        @Override
        public void func_78785_a(float scale) {
            // Draws nothing if field_78807_k is set or field_78806_j is cleared; field_78806_j is
            // the flag the constructor clears on the hidden parts.
            if (!this.field_78807_k && this.field_78806_j) {
                Tessellator t = Tessellator.field_78398_a;
                t.func_78382_b();

                // UVs are fractions of the 64x32 texture. u 0.25..0.5 covers pixels 16..32 and v
                // 0.375..0.875 covers rows 12..28, a 16x16 tile that matches the brim's 16 units
                // in x and z.
                float u0 = 0.25F;
                float u1 = 0.5F;
                float v0 = 0.375F;
                float v1 = 0.875F;

                // Top.
                t.func_78375_b(0.0F, -1.0F, 0.0F);
                vertex(t, scale, X1, TOP, Z1, u1, v0);
                vertex(t, scale, X0, TOP, Z1, u0, v0);
                vertex(t, scale, X0, TOP, Z0, u0, v1);
                vertex(t, scale, X1, TOP, Z0, u1, v1);

                // Bottom.
                float b0 = 0.5F;
                float b1 = 0.75F;
                t.func_78375_b(0.0F, 1.0F, 0.0F);
                vertex(t, scale, X1, BOTTOM, Z0, b1, v1);
                vertex(t, scale, X0, BOTTOM, Z0, b0, v1);
                vertex(t, scale, X0, BOTTOM, Z1, b0, v0);
                vertex(t, scale, X1, BOTTOM, Z1, b1, v0);

                // Each pass draws four walls: x walls at -8+i and -7+i and z walls at 8-i and 7-i,
                // each facing outward from that one-unit strip. Walls stand at every texel
                // boundary, not only the outer rim, so transparent texels in the brim leave
                // visible sides.
                for (int i = 0; i < SIZE; i++) {
                    // u is the centre of texel column 16+i, so each x wall repeats that single
                    // column. For i 0 this is 16.5/64 = 0.2578, the same texel the top face shows
                    // over x -8..-7.
                    float u = (TOP_U + i + 0.5F) / TEXTURE_WIDTH;
                    float x0 = X0 + i;
                    float x1 = x0 + 1.0F;

                    t.func_78375_b(-1.0F, 0.0F, 0.0F);
                    vertex(t, scale, x0, TOP, Z0, u, v1);
                    vertex(t, scale, x0, TOP, Z1, u, v0);
                    vertex(t, scale, x0, BOTTOM, Z1, u, v0);
                    vertex(t, scale, x0, BOTTOM, Z0, u, v1);

                    t.func_78375_b(1.0F, 0.0F, 0.0F);
                    vertex(t, scale, x1, TOP, Z1, u, v0);
                    vertex(t, scale, x1, TOP, Z0, u, v1);
                    vertex(t, scale, x1, BOTTOM, Z0, u, v1);
                    vertex(t, scale, x1, BOTTOM, Z1, u, v0);

                    // v is the centre of row 12+i, which the top face maps over z 8-i..7-i. That
                    // is why the z walls count down from Z1; for i 0, v = 12.5/32 = 0.3906 at z 8
                    // and 7.
                    float v = (FACE_V + i + 0.5F) / TEXTURE_HEIGHT;

                    float z0I = Z1 - i;
                    float z1I = z0I - 1.0F;

                    t.func_78375_b(0.0F, 0.0F, -1.0F);
                    vertex(t, scale, X1, TOP, z1I, u1, v);
                    vertex(t, scale, X0, TOP, z1I, u0, v);
                    vertex(t, scale, X0, BOTTOM, z1I, u0, v);
                    vertex(t, scale, X1, BOTTOM, z1I, u1, v);

                    t.func_78375_b(0.0F, 0.0F, 1.0F);
                    vertex(t, scale, X0, TOP, z0I, u0, v);
                    vertex(t, scale, X1, TOP, z0I, u1, v);
                    vertex(t, scale, X1, BOTTOM, z0I, u1, v);
                    vertex(t, scale, X0, BOTTOM, z0I, u0, v);
                }

                // Draws every quad queued since func_78382_b in one batch.
                t.func_78381_a();
            }
        }

        private static void vertex(Tessellator t, float scale, float x, float y, float z, float u, float v) {
            // Only positions are multiplied by scale; the UVs are already texture fractions.
            t.func_78374_a(x * scale, y * scale, z * scale, u, v);
        }
    }
}
