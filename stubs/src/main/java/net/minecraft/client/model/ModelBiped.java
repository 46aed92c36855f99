// Stand-in for Minecraft 1.7.10: net.minecraft.client.model.ModelBiped (no registry serves it); only what this mod uses.
package net.minecraft.client.model;

public class ModelBiped extends ModelBase {
}
