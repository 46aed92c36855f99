// Stand-in for Minecraft Forge: net.minecraftforge.client.IItemRenderer (no registry serves it); only what this mod uses.
package net.minecraftforge.client;

public interface IItemRenderer {
}
