// Stand-in for Minecraft 1.7.10: net.minecraft.client.model.ModelVillager (no registry serves it); only what this mod uses.
package net.minecraft.client.model;

public class ModelVillager extends ModelBase {
    public ModelRenderer field_78191_a = new ModelRenderer(this);

    public ModelVillager(float grow) {}
}
