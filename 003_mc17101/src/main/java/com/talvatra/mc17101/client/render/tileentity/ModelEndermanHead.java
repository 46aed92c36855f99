/*
 * Builds a two-layer head model on a 64 by 32 texture sheet. Both layers are the same 8-unit cube
 * at the same origin: the head uses texture offset 0,0 and the face uses 0,16 with the box pulled
 * inward. render turns both layers by the same yaw, converting degrees to radians, and then draws
 * them at the given scale.
 */
package com.talvatra.mc17101.client.render.tileentity;

import cpw.mods.fml.relauncher.Side;
import cpw.mods.fml.relauncher.SideOnly;

import net.minecraft.client.model.ModelBase;
import net.minecraft.client.model.ModelRenderer;

/** Enderman head with its inset face layer. */
@SideOnly(Side.CLIENT)
public class ModelEndermanHead extends ModelBase {
    private static final int SHEET_WIDTH = 64, SHEET_HEIGHT = 32;
    private static final float INNER_INSET = -0.5F;
    /**
     * Dividing by this converts degrees to radians; for example, 90 / 57.295776 ≈ 1.5708.
     */
    private static final float DEGREES_PER_RADIAN = 57.295776F;
    private final ModelRenderer head, face;

    public ModelEndermanHead() {
        this.field_78090_t = SHEET_WIDTH; this.field_78089_u = SHEET_HEIGHT;

        this.head = new ModelRenderer(this, 0, 0);
        this.head.func_78790_a(-4.0F, -8.0F, -4.0F, 8, 8, 8, 0.0F);
        this.head.func_78793_a(0F, 0F, 0F);

        this.face = new ModelRenderer(this, 0, 16);
        // Passing INNER_INSET shrinks the face box by half a unit on every side, so its faces sit
        // inside the head box.
        this.face.func_78790_a(-4.0F, -8.0F, -4.0F, 8, 8, 8, INNER_INSET);
        this.face.func_78793_a(0F, 0F, 0F);
    }

    public void render(float rotationDegrees, float scale) {
        // Both layers receive the same angle, so the face stays aligned with the head.
        float rotation = rotationDegrees / DEGREES_PER_RADIAN;
        this.head.field_78796_g = rotation;
        this.face.field_78796_g = rotation;
        this.head.func_78785_a(scale);
        this.face.func_78785_a(scale);
    }
}
