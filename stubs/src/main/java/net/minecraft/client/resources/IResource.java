// Stand-in for Minecraft 1.7.10: net.minecraft.client.resources.IResource (no registry serves it); only what this mod uses.
package net.minecraft.client.resources;

public interface IResource {
}
