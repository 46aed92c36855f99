package com.talvatra.mc17101.client;

import com.talvatra.mc17101.world.beta.BetaClimate;

import cpw.mods.fml.relauncher.Side;
import cpw.mods.fml.relauncher.SideOnly;

import net.minecraft.client.Minecraft;

/**
 * Client-side copy of the beta climate, built from the seed the server announces.
 */
@SideOnly(Side.CLIENT)
public final class BetaClimateClient {

    private BetaClimateClient() {}

    public static void apply(boolean present, long climateSeed) {
        BetaClimate current = BetaClimate.client();
        // The same seed is already in place, so there is nothing to rebuild or redraw.
        if (present && current != null && current.seed() == climateSeed) return;
        // The climate is already absent, so there is nothing to clear.
        if (!present && current == null) return;
        BetaClimate.setClient(present ? new BetaClimate(climateSeed) : null);
        // Climate changed: reload the renderers so loaded chunks are drawn with it
        Minecraft mc = Minecraft.func_71410_x();
        // Renderers reload only while both a renderer and a world exist.
        if (mc.field_71438_f != null && mc.field_71441_e != null) {
            mc.field_71438_f.func_72712_a();
        }
    }

    public static void clear() {
        // Unlike apply, this never reloads the renderers.
        BetaClimate.setClient(null);
    }
}
