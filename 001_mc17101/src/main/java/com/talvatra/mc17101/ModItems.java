/*
 * Creates the mod's four items and registers each under its own registry name. The fields stay
 * null until init runs in pre-initialization, before recipes and achievements read them.
 */
package com.talvatra.mc17101;

import cpw.mods.fml.common.registry.GameRegistry;

import net.minecraft.item.Item;

public final class ModItems {
    private ModItems() {}

    public static Item CALM4_DISC;
    public static Item ELEVEN_DISC;
    public static Item GIANT_EGG;
    public static Item WITHER_SKELETON_EGG;

    public static void init() {
        // Both discs get the same first chained string but different mod-prefixed second strings.
        CALM4_DISC = new ItemCalm4Record("calm4").func_77655_b("record").func_111206_d("mc17101:record_calm4");
        GameRegistry.registerItem(CALM4_DISC, "record_calm4");

        ELEVEN_DISC = new ItemElevenRecord("eleven").func_77655_b("record").func_111206_d("mc17101:record_eleven");
        GameRegistry.registerItem(ELEVEN_DISC, "record_eleven");
        
        GIANT_EGG = new ItemGiantSpawnEgg();
        GameRegistry.registerItem(GIANT_EGG, "giant_egg");
        
        WITHER_SKELETON_EGG = new ItemWitherSkeletonEgg();
        GameRegistry.registerItem(WITHER_SKELETON_EGG, "wither_skeleton_egg");
    }
}
