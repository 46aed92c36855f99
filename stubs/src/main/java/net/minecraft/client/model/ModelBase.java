// Stand-in for Minecraft 1.7.10: net.minecraft.client.model.ModelBase (no registry serves it); only what this mod uses.
package net.minecraft.client.model;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.entity.Entity;

public class ModelBase {
    public float field_78095_p;
    public boolean field_78093_q;
    public boolean field_78091_s = true;
    public List field_78092_r = new ArrayList();
    public int field_78090_t = 64;
    public int field_78089_u = 32;

    public void func_78088_a(Entity entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch, float scale) {}
    public void func_78087_a(float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch, float scale, Entity entity) {}
}
