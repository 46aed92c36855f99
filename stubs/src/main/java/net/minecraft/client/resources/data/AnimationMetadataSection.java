// Stand-in for Minecraft 1.7.10: net.minecraft.client.resources.data.AnimationMetadataSection (no registry serves it); only what this mod uses.
package net.minecraft.client.resources.data;

public class AnimationMetadataSection implements IMetadataSection {
}
