/*
 * Builds a textured box with four thin pillars hanging from it and renders either the whole set or
 * the box alone. The leg renderers are passed to body.func_78792_a, so one body render draws the
 * box and all four legs. Two legs are tilted opposite ways about x and two about z. Every box is a
 * CustomModelBox, which computes its own six faces and UV rectangles and draws those in place of
 * the ones the base ModelBox builds. The render override first clears the body's angles for living
 * entities, and renderBodyOnly hides the legs for one draw by swapping body's renderer list.
 */
package com.talvatra.mc17101.client.model;

import java.util.Collections;
import java.util.List;

import net.minecraft.client.model.ModelBase;
import net.minecraft.client.model.ModelBox;
import net.minecraft.client.model.ModelRenderer;
import net.minecraft.client.model.PositionTextureVertex;
import net.minecraft.client.model.TexturedQuad;
import net.minecraft.client.renderer.Tessellator;
import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityLivingBase;

public final class ModelCamera extends ModelBase {
    ModelRenderer body;
    ModelRenderer leg1;
    ModelRenderer leg2;
    ModelRenderer leg3;
    ModelRenderer leg4;

    public ModelCamera() {
        this.field_78090_t = 64; // texture width
        this.field_78089_u = 32; // texture height

        // main body
        this.body = new ModelRenderer(this, 0, 0);
        // The body box spans x -4..4, y -4..4 and z -5..5. With dz 10, dx 8 and dy 8, its faces
        // cover u 0..36 and v 0..18; for example, the back face sits at u 28..36. repeatLeg is
        // false, so each side gets its own strip, and onlyLegsMirror is true, so the bottom UVs
        // are turned.
        this.body.field_78804_l.add(new CustomModelBox(this.body, 0, 0, -4, -4, -5, 8, 8, 10, 0, true, false));
        this.body.func_78793_a(0, -4, 0);

        // centers the 1x1 leg box on its rotation point
        float offset = -0.5F;

        // The legs start at u 37, just past the body's last used column 36, so leg faces and body
        // faces never sample the same texels.
        final int TEXTURE_TILE_OFFSET = 37; // texture x offset of the leg tile

        // pillar 1
        this.leg1 = new ModelRenderer(this, TEXTURE_TILE_OFFSET, 0);
        // Each leg is a 1x24x1 box with repeatLeg true. Right, left and back reuse the front strip
        // u 38..39, v 1..25, so the same texels appear on all four sides. The top takes u 38..39,
        // v 0..1 and the bottom u 39..40, v 1..0.
        this.leg1.field_78804_l.add(new CustomModelBox(this.leg1, TEXTURE_TILE_OFFSET, 0, offset, 0, offset, 1, 24, 1, 0, false, true));
        // The rotation point is relative to body, whose box bottom is at y 4, so each leg pivots
        // at the body's underside and extends 24 units from there.
        this.leg1.func_78793_a(0, 4, 0);
        // 0.25 radians is about 14.3 degrees; leg2 uses +0.25 on the same axis, so the pair splays
        // apart.
        setRotation(this.leg1, -0.25F, 0.0F, 0.0F);
        this.body.func_78792_a(this.leg1);
        // pillar 2
        this.leg2 = new ModelRenderer(this, TEXTURE_TILE_OFFSET, 0);
        this.leg2.field_78804_l.add(new CustomModelBox(this.leg2, TEXTURE_TILE_OFFSET, 0, offset, 0, offset, 1, 24, 1, 0, false, true));
        this.leg2.func_78793_a(0, 4, 0);
        setRotation(this.leg2, 0.25F, 0.0F, 0.0F);
        this.body.func_78792_a(this.leg2);
        // pillar 3
        this.leg3 = new ModelRenderer(this, TEXTURE_TILE_OFFSET, 0);
        this.leg3.field_78804_l.add(new CustomModelBox(this.leg3, TEXTURE_TILE_OFFSET, 0, offset, 0, offset, 1, 24, 1, 0, false, true));
        this.leg3.func_78793_a(0, 4, 0);
        setRotation(this.leg3, 0.0F, 0.0F, -0.25F);
        this.body.func_78792_a(this.leg3);
        // pillar 4
        this.leg4 = new ModelRenderer(this, TEXTURE_TILE_OFFSET, 0);
        this.leg4.field_78804_l.add(new CustomModelBox(this.leg4, TEXTURE_TILE_OFFSET, 0, offset, 0, offset, 1, 24, 1, 0, false, true));
        this.leg4.func_78793_a(0, 4, 0);
        setRotation(this.leg4, 0.0F, 0.0F, 0.25F);
        this.body.func_78792_a(this.leg4);
    }

    /**
     * Stores the angles in the order x, y, z. setLivingAnimations relies on the same field mapping
     * when it zeroes the body's y and x angles.
     */
    private void setRotation(ModelRenderer model, float x, float y, float z) {
        model.field_78795_f = x;
        model.field_78796_g = y;
        model.field_78808_h = z;
    }

    @Override
    public void func_78088_a(Entity entityIn, float limbSwing, float limbSwingAmount, float ageInTicks,
            float netHeadYaw, float headPitch, float renderPartialTick) {
        // The base call runs first, then the angle reset, and then a single body render that also
        // draws the legs. The reset must come before that render, or angles already held by body
        // would be drawn.
        super.func_78088_a(entityIn, limbSwing, limbSwingAmount, ageInTicks, netHeadYaw, headPitch, renderPartialTick);

        // Non-living entities skip the reset, so body is drawn with whatever angles it currently
        // holds.
        if (entityIn instanceof EntityLivingBase) {
            this.setLivingAnimations(limbSwing, limbSwingAmount, ageInTicks, netHeadYaw, headPitch, renderPartialTick,
                    (EntityLivingBase) entityIn);
        }

        this.body.func_78785_a(renderPartialTick);
    }

    public void setLivingAnimations(float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw,
            float headPitch, float renderPartialTick, EntityLivingBase entityIn) {
        // Only body's y and x angles are cleared. Its z angle and the legs' fixed tilts are left
        // untouched.
        this.body.field_78796_g = 0;
        this.body.field_78795_f = 0;
    }

    /**
     * Replaces body's renderer list with an empty list so only the body box is drawn, then puts
     * the original list back. Restoring it is what keeps later full renders drawing the legs.
     */
    public void renderBodyOnly(float renderPartialTick) {
        List<ModelRenderer> children = this.body.field_78805_m;
        this.body.field_78805_m = Collections.emptyList();
        this.body.func_78785_a(renderPartialTick);
        this.body.field_78805_m = children;
    }

    /**
     * Takes the same arguments as ModelBox plus two layout flags. The super constructor still
     * builds the base faces, but func_78245_a draws only customQuads.
     */
    private static class CustomModelBox extends ModelBox {
        private TexturedQuad[] customQuads;

        public CustomModelBox(ModelRenderer renderer, int texU, int texV, float x, float y, float z, int dx, int dy,
                int dz, float delta, boolean onlyLegsMirror, boolean repeatLeg) {
            super(renderer, texU, texV, x, y, z, dx, dy, dz, delta);

            // Each corner grows by delta on every side. Every box here passes delta 0, so x1..z2
            // are the plain bounds; for the body, x1 is -4 and x2 is 4.
            float x1 = x - delta;
            float y1 = y - delta;
            float z1 = z - delta;
            float x2 = x + dx + delta;
            float y2 = y + dy + delta;
            float z2 = z + dz + delta;
            if (renderer.field_78809_i) {
                // swap x1 and x2 for vertices if texture is mirrored
                float tmp = x1;
                x1 = x2;
                x2 = tmp;
            }

            // pt1-pt4 lie on the z1 face and pt5-pt8 on the z2 face. Their 0 and 8 texture
            // coordinates are replaced when each TexturedQuad is built from its UV rectangle.
            PositionTextureVertex pt1 = new PositionTextureVertex(x1, y1, z1, 0.0F, 0.0F);
            PositionTextureVertex pt2 = new PositionTextureVertex(x2, y1, z1, 0.0F, 8.0F);
            PositionTextureVertex pt3 = new PositionTextureVertex(x2, y2, z1, 8.0F, 8.0F);
            PositionTextureVertex pt4 = new PositionTextureVertex(x1, y2, z1, 8.0F, 0.0F);
            PositionTextureVertex pt5 = new PositionTextureVertex(x1, y1, z2, 0.0F, 0.0F);
            PositionTextureVertex pt6 = new PositionTextureVertex(x2, y1, z2, 0.0F, 8.0F);
            PositionTextureVertex pt7 = new PositionTextureVertex(x2, y2, z2, 8.0F, 8.0F);
            PositionTextureVertex pt8 = new PositionTextureVertex(x1, y2, z2, 8.0F, 0.0F);

            // Own faces, rendered instead of the ones built by ModelBox.
            this.customQuads = new TexturedQuad[6];

            float tw = renderer.field_78801_a; // textureWidth;
            float th = renderer.field_78799_b; // textureHeight;
            // The UV layout is a dz-high row holding top and bottom, above a dy-high row holding
            // left, front, right and back in that order. With repeatLeg, the right face moves onto
            // the front strip texU+dz..texU+dz+dx.
            this.customQuads[0] = new TexturedQuad(new PositionTextureVertex[] {
                    pt6, pt2, pt3, pt7
                }, repeatLeg ? texU + dz : texU + dz + dx, texV + dz, repeatLeg ? texU + dz + dx : texU + dz + dx + dz,
                texV + dz + dy, tw, th); // Right
            this.customQuads[1] = new TexturedQuad(new PositionTextureVertex[] {
                    pt1, pt5, pt8, pt4
                }, repeatLeg ? texU + dz : texU, texV + dz, repeatLeg ? texU + dz + dx : texU + dz, texV + dz + dy, tw,
                th); // Left
            this.customQuads[2] = new TexturedQuad(new PositionTextureVertex[] {
                    pt6, pt5, pt1, pt2
                }, texU + dz, texV, texU + dz + dx, texV + dz, tw, th); // Top
            this.customQuads[3] = new TexturedQuad(new PositionTextureVertex[] {
                    pt3, pt4, pt8, pt7
                }, texU + dz + dx, texV + dz, texU + dz + dx + dx, texV, tw, th); // Bottom
            // Swapping the UVs of vertex 0 with 2 and 1 with 3 turns the bottom texture by 180
            // degrees while the positions stay put. For the body, this affects the rectangle u
            // 18..26, v 10..0.
            if (onlyLegsMirror) {
                float flipUbot0 = this.customQuads[3].field_78239_a[0].field_78241_b;
                float flipVbot0 = this.customQuads[3].field_78239_a[0].field_78242_c;
                float flipUbot1 = this.customQuads[3].field_78239_a[1].field_78241_b;
                float flipVbot1 = this.customQuads[3].field_78239_a[1].field_78242_c;
                float flipUbot2 = this.customQuads[3].field_78239_a[2].field_78241_b;
                float flipVbot2 = this.customQuads[3].field_78239_a[2].field_78242_c;
                float flipUbot3 = this.customQuads[3].field_78239_a[3].field_78241_b;
                float flipVbot3 = this.customQuads[3].field_78239_a[3].field_78242_c;

                this.customQuads[3].field_78239_a[0].field_78241_b = flipUbot2;
                this.customQuads[3].field_78239_a[0].field_78242_c = flipVbot2;
                this.customQuads[3].field_78239_a[1].field_78241_b = flipUbot3;
                this.customQuads[3].field_78239_a[1].field_78242_c = flipVbot3;
                this.customQuads[3].field_78239_a[2].field_78241_b = flipUbot0;
                this.customQuads[3].field_78239_a[2].field_78242_c = flipVbot0;
                this.customQuads[3].field_78239_a[3].field_78241_b = flipUbot1;
                this.customQuads[3].field_78239_a[3].field_78242_c = flipVbot1;
            }
            this.customQuads[4] = new TexturedQuad(new PositionTextureVertex[] {
                    pt2, pt1, pt4, pt3
                }, texU + dz, texV + dz, texU + dz + dx, texV + dz + dy, tw, th); // Front
            this.customQuads[5] = new TexturedQuad(new PositionTextureVertex[] {
                    pt5, pt6, pt7, pt8
                }, repeatLeg ? texU + dz : texU + dz + dx + dz, texV + dz,
                repeatLeg ? texU + dz + dx : texU + dz + dx + dz + dx, texV + dz + dy, tw, th); // Back

            // Mirror Quad if Texture mirrored
            if (renderer.field_78809_i) {
                for (int i = 0; i < this.customQuads.length; i++) {
                    this.customQuads[i].func_78235_a();
                }
            }
        }

        @Override
        public void func_78245_a(Tessellator tessellator, float scale) {
            // Only customQuads reach the tessellator; the faces built in the ModelBox constructor
            // are never drawn.
            for (int i = 0; i < this.customQuads.length; ++i) {
                this.customQuads[i].func_78236_a(tessellator, scale);
            }
        }
    }
}
