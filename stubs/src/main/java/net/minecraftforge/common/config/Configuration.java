// Stand-in for Minecraft Forge: net.minecraftforge.common.config.Configuration (no registry serves it); only what this mod uses.
package net.minecraftforge.common.config;

public class Configuration {
}
