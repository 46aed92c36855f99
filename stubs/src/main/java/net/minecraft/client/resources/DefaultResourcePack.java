// Stand-in for Minecraft 1.7.10: net.minecraft.client.resources.DefaultResourcePack (no registry serves it); only what this mod uses.
package net.minecraft.client.resources;

public class DefaultResourcePack implements IResourcePack {
}
