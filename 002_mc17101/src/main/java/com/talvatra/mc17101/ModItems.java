/*
 * Creates the two record items, gives both the shared name "record" plus a texture name in the
 * mod's asset domain, and registers each one. MyMod calls init in preInit, before ModRecipes uses
 * ELEVEN_DISC.
 */
package com.talvatra.mc17101;

import cpw.mods.fml.common.registry.GameRegistry;

import net.minecraft.item.Item;

public final class ModItems {
    private ModItems() {}
    /**
     * Both fields are null until init runs.
     */
    public static Item CALM4_DISC;
    public static Item ELEVEN_DISC;

    public static void init() {
        CALM4_DISC = new ItemCalm4Record("calm4")
                .func_77655_b("record")
                .func_111206_d(MyMod.MODID + ":record_calm4");
        GameRegistry.registerItem(CALM4_DISC, "record_calm4");
        
        ELEVEN_DISC = new ItemElevenRecord("eleven")
                .func_77655_b("record")
                .func_111206_d(MyMod.MODID + ":record_eleven");
        GameRegistry.registerItem(ELEVEN_DISC, "record_eleven");

    }
}
