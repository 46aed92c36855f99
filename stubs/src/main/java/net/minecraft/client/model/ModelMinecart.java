// Stand-in for Minecraft 1.7.10: net.minecraft.client.model.ModelMinecart (no registry serves it); only what this mod uses.
package net.minecraft.client.model;

public class ModelMinecart extends ModelBase {
}
