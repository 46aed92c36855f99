// Stand-in for Minecraft Forge: net.minecraftforge.common.config.Property (no registry serves it); only what this mod uses.
package net.minecraftforge.common.config;

public class Property {
}
