/*
 * Calls angelica$updateLights on furnace minecarts through reflection, caching the Method found on
 * the first cart's runtime class. The first reflective or runtime failure switches the hook off
 * for the rest of the session and logs a single warning.
 */
package com.talvatra.mc17101.client.compat;

import com.talvatra.mc17101.OnePointSevenMod;

import java.lang.reflect.Method;

import net.minecraft.entity.item.EntityMinecartFurnace;

/** Optional bridge to Angelica's dynamic lights for furnace minecarts. */
public final class AngelicaDynamicLightCompat {

    private static final Object[] NO_ARGUMENTS = new Object[0];

    private static Method updateLights;
    private static boolean unavailable;
    private static boolean warned;

    private AngelicaDynamicLightCompat() {
    }

    /** Updates a minecart's dynamic-light position; no-op when Angelica lighting is absent. */
    public static void updateFurnaceMinecart(final EntityMinecartFurnace minecart) {
        if (minecart == null || unavailable) return;
        try {
            if (updateLights == null) {
                // Looked up on the cart's runtime class rather than on EntityMinecartFurnace, then
                // reused for every later cart.
                updateLights = minecart.getClass().getMethod("angelica$updateLights");
            }
            updateLights.invoke(minecart, NO_ARGUMENTS);
        } catch (ReflectiveOperationException | RuntimeException e) {
            // Once set, every later call returns at the guard above, so a failing hook costs one
            // attempt, not one per cart.
            unavailable = true;
            if (!warned) {
                warned = true;
                OnePointSevenMod.LOG.warn(
                        "Could not update Angelica lighting for furnace minecarts; disabling this compatibility hook.", e);
            }
        }
    }
}
