// Stand-in for Minecraft Forge: net.minecraftforge.oredict.RecipeSorter (no registry serves it); only what this mod uses.
package net.minecraftforge.oredict;

public class RecipeSorter {
    public static enum Category {
        ACHIEVEMENTS, BLOCKS, BROKEN, CRAFTED, GENERAL, KILLED_BY, KILLS, OTHER, SHAPED, SHAPELESS, USED;
    }

}
