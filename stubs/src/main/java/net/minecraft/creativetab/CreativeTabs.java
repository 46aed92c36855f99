// Stand-in for Minecraft 1.7.10: net.minecraft.creativetab.CreativeTabs (no registry serves it); only what this mod uses.
package net.minecraft.creativetab;

public class CreativeTabs {
}
