// Stand-in for Minecraft Forge: net.minecraftforge.oredict.OreDictionary (no registry serves it); only what this mod uses.
package net.minecraftforge.oredict;

public class OreDictionary {
}
