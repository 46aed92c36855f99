// Stand-in for Mojang authlib: com.mojang.authlib.minecraft.MinecraftProfileTexture (no registry serves it); only what this mod uses.
package com.mojang.authlib.minecraft;

public class MinecraftProfileTexture {
    public static enum Type {
        COLD, CONIFEROUS, DENSE, DRY, END, FOREST, HOT, JUNGLE, MOD_LIST, NETHER, PLAINS, RESOURCE_PACK, SANDY, SAVANNA, SKIN, SNOWY, SPARSE, SWAMP, WET;
    }

}
