// Stand-in for Minecraft Forge: net.minecraftforge.common.ForgeHooks (no registry serves it); only what this mod uses.
package net.minecraftforge.common;

public class ForgeHooks {
}
