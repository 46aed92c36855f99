// Stand-in for Minecraft Forge: net.minecraftforge.common.BiomeDictionary (no registry serves it); only what this mod uses.
package net.minecraftforge.common;

public class BiomeDictionary {
    public static enum Type {
        COLD, CONIFEROUS, DENSE, DRY, END, FOREST, HOT, JUNGLE, MOD_LIST, NETHER, PLAINS, RESOURCE_PACK, SANDY, SAVANNA, SKIN, SNOWY, SPARSE, SWAMP, WET;
    }

}
