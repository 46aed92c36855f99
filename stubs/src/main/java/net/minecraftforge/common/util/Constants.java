// Stand-in for Minecraft Forge: net.minecraftforge.common.util.Constants (no registry serves it); only what this mod uses.
package net.minecraftforge.common.util;

public class Constants {
}
