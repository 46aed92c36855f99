// Stand-in for Minecraft Forge: net.minecraftforge.common.IShearable (no registry serves it); only what this mod uses.
package net.minecraftforge.common;

public interface IShearable {
}
