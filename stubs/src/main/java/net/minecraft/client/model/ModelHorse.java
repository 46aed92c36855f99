// Stand-in for Minecraft 1.7.10: net.minecraft.client.model.ModelHorse (no registry serves it); only what this mod uses.
package net.minecraft.client.model;

public class ModelHorse extends ModelBase {
    private ModelRenderer field_110696_I = new ModelRenderer(this, 80, 0);
    private ModelRenderer field_110697_J = new ModelRenderer(this, 106, 9);
    private ModelRenderer field_110698_K = new ModelRenderer(this, 80, 9);
}
