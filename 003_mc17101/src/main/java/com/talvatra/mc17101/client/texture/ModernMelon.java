package com.talvatra.mc17101.client.texture;

import com.talvatra.mc17101.core.config.ModConfig;

import cpw.mods.fml.relauncher.Side;
import cpw.mods.fml.relauncher.SideOnly;

import net.minecraft.util.ResourceLocation;

/**
 * Decides whether the modern melon textures are drawn.
 */
@SideOnly(Side.CLIENT)
public final class ModernMelon {

    private static final ResourceLocation SIDE =
            new ResourceLocation("minecraft", "textures/blocks/melon_side.png");
    private static final ResourceLocation TOP =
            new ResourceLocation("minecraft", "textures/blocks/melon_top.png");

    private ModernMelon() {
    }

    /**
     * Whether the modern melon is used: the option is on and no player or server
     * pack supplies its own melon side or top.
     */
    public static boolean shown() {
        // If a player or server pack has either its own melon side or top, the modern melon is not
        // shown, so the two never mix on one block.
        return ModConfig.modernMelonTextureEnabled
                && !OnePointSevenStylePack.playerPackHas(SIDE)
                && !OnePointSevenStylePack.playerPackHas(TOP);
    }
}
