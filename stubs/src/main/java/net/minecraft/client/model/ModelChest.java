// Stand-in for Minecraft 1.7.10: net.minecraft.client.model.ModelChest (no registry serves it); only what this mod uses.
package net.minecraft.client.model;

public class ModelChest extends ModelBase {
    public ModelRenderer field_78234_a = new ModelRenderer(this, 0, 0);

    public void func_78231_a() {}
}
