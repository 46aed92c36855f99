// Stand-in for Minecraft 1.7.10: net.minecraft.client.resources.data.IMetadataSerializer (no registry serves it); only what this mod uses.
package net.minecraft.client.resources.data;

public interface IMetadataSerializer {
}
