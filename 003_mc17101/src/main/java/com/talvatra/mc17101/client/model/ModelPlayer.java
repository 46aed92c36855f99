package com.talvatra.mc17101.client.model;

import cpw.mods.fml.relauncher.Side;
import cpw.mods.fml.relauncher.SideOnly;

import net.minecraft.client.model.ModelBiped;
import net.minecraft.client.model.ModelRenderer;
import net.minecraft.entity.Entity;

/**
 * The player model for 64x64 skins: the left arm and leg have their own texture areas instead of
 * mirroring the right ones, and every limb and the body carry a second, slightly larger layer.
 * The slim ("Alex") variant has arms three pixels wide.
 */
@SideOnly(Side.CLIENT)
public final class ModelPlayer extends ModelBiped {

    /** The second layer is grown by this much beyond the limb it covers. */
    private static final float LAYER_GROW = 0.25F;

    public final ModelRenderer bipedRightArmwear;
    private final ModelRenderer bipedLeftArmwear;
    private final ModelRenderer bipedRightLegwear;
    private final ModelRenderer bipedLeftLegwear;
    private final ModelRenderer bipedBodyWear;

    public ModelPlayer(float scale, boolean alex) {
        super(scale, 0.0F, 64, 64);
        int armWidth = alex ? 3 : 4;
        // Slim arms hang half a pixel lower, so their top lines up with the shoulder.
        float armY = alex ? 2.5F : 2.0F;

        this.field_78112_f = new ModelRenderer(this, 40, 16);
        this.field_78112_f.func_78790_a(-(armWidth - 1), -2.0F, -2.0F, armWidth, 12, 4, scale);
        this.field_78112_f.func_78793_a(-5.0F, armY, 0.0F);
        this.field_78113_g = new ModelRenderer(this, 32, 48);
        this.field_78113_g.func_78790_a(-1.0F, -2.0F, -2.0F, armWidth, 12, 4, scale);
        this.field_78113_g.func_78793_a(5.0F, armY, 0.0F);
        this.field_78124_i = new ModelRenderer(this, 16, 48);
        this.field_78124_i.func_78790_a(-2.0F, 0.0F, -2.0F, 4, 12, 4, scale);
        this.field_78124_i.func_78793_a(1.9F, 12.0F, 0.0F);

        this.bipedRightArmwear = new ModelRenderer(this, 40, 32);
        this.bipedRightArmwear.func_78790_a(-(armWidth - 1), -2.0F, -2.0F, armWidth, 12, 4, scale + LAYER_GROW);
        this.bipedLeftArmwear = new ModelRenderer(this, 48, 48);
        this.bipedLeftArmwear.func_78790_a(-1.0F, -2.0F, -2.0F, armWidth, 12, 4, scale + LAYER_GROW);
        this.bipedRightLegwear = new ModelRenderer(this, 0, 32);
        this.bipedRightLegwear.func_78790_a(-2.0F, 0.0F, -2.0F, 4, 12, 4, scale + LAYER_GROW);
        this.bipedLeftLegwear = new ModelRenderer(this, 0, 48);
        this.bipedLeftLegwear.func_78790_a(-2.0F, 0.0F, -2.0F, 4, 12, 4, scale + LAYER_GROW);
        this.bipedBodyWear = new ModelRenderer(this, 16, 32);
        this.bipedBodyWear.func_78790_a(-4.0F, 0.0F, -2.0F, 8, 12, 4, scale + LAYER_GROW);
        copyPose();
    }

    @Override
    public void func_78088_a(Entity entity, float limbSwing, float limbSwingAmount, float ageInTicks,
            float netHeadYaw, float headPitch, float scale) {
        super.func_78088_a(entity, limbSwing, limbSwingAmount, ageInTicks, netHeadYaw, headPitch, scale);
        this.bipedBodyWear.func_78785_a(scale);
        this.bipedRightArmwear.func_78785_a(scale);
        this.bipedLeftArmwear.func_78785_a(scale);
        this.bipedRightLegwear.func_78785_a(scale);
        this.bipedLeftLegwear.func_78785_a(scale);
    }

    /** The second layer takes the pose of the parts it covers, also for the first-person arm. */
    @Override
    public void func_78087_a(float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw,
            float headPitch, float scale, Entity entity) {
        super.func_78087_a(limbSwing, limbSwingAmount, ageInTicks, netHeadYaw, headPitch, scale, entity);
        copyPose();
    }

    private void copyPose() {
        copy(this.field_78115_e, this.bipedBodyWear);
        copy(this.field_78112_f, this.bipedRightArmwear);
        copy(this.field_78113_g, this.bipedLeftArmwear);
        copy(this.field_78123_h, this.bipedRightLegwear);
        copy(this.field_78124_i, this.bipedLeftLegwear);
    }

    private static void copy(ModelRenderer from, ModelRenderer to) {
        to.field_78800_c = from.field_78800_c;
        to.field_78797_d = from.field_78797_d;
        to.field_78798_e = from.field_78798_e;
        to.field_78795_f = from.field_78795_f;
        to.field_78796_g = from.field_78796_g;
        to.field_78808_h = from.field_78808_h;
        to.field_78807_k = from.field_78807_k;
        to.field_78806_j = from.field_78806_j;
    }
}
