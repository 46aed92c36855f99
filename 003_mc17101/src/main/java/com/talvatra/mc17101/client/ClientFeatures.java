/*
 * Adds or removes client event handlers on the Forge event bus to match the current config flags.
 * One instance per feature is kept in static fields, so repeated calls never register a handler
 * twice and never leave a disabled one subscribed. The debug overlay handler is registered once
 * with no flag, and borderless fullscreen is notified at the end of each call.
 */
package com.talvatra.mc17101.client;

import com.talvatra.mc17101.client.gui.ClockHudHandler;
import com.talvatra.mc17101.client.gui.DebugOverlayEvents;
import com.talvatra.mc17101.core.config.ModConfig;
import com.talvatra.mc17101.handler.bugfix.HotbarSelectionFix;

import cpw.mods.fml.relauncher.Side;
import cpw.mods.fml.relauncher.SideOnly;

import net.minecraftforge.common.MinecraftForge;

/** Registers or unregisters client-only feature handlers based on config flags. */
@SideOnly(Side.CLIENT)
public final class ClientFeatures {

    /**
     * A non-null field means this class currently has that handler registered; applyFromConfig
     * relies on this to decide what to add or remove.
     */
    private static OnePointSevenSplasher splash;
    private static DebugOverlayEvents debug;
    private static HotbarSelectionFix hotbarSelection;
    private static ClockHudHandler clockHud;

    /** Idempotent: safe to call on config reload. */
    public static void applyFromConfig() {
        if (ModConfig.onePointSevenSplasherEnabled) {
            if (splash == null) {
                splash = new OnePointSevenSplasher();
                MinecraftForge.EVENT_BUS.register(splash);
            }
        } else if (splash != null) {
            MinecraftForge.EVENT_BUS.unregister(splash);
            splash = null;
        }
        // No config flag guards this handler; it is registered on the first call and stays
        // registered.
        if (debug == null) {
            debug = new DebugOverlayEvents();
            MinecraftForge.EVENT_BUS.register(debug);
        }
        if (ModConfig.hotbarSelectionFixEnabled) {
            if (hotbarSelection == null) {
                hotbarSelection = new HotbarSelectionFix();
                MinecraftForge.EVENT_BUS.register(hotbarSelection);
            }
        } else if (hotbarSelection != null) {
            MinecraftForge.EVENT_BUS.unregister(hotbarSelection);
            hotbarSelection = null;
        }
        if (ModConfig.clockHudEnabled) {
            if (clockHud == null) {
                clockHud = new ClockHudHandler();
                MinecraftForge.EVENT_BUS.register(clockHud);
            }
        } else if (clockHud != null) {
            MinecraftForge.EVENT_BUS.unregister(clockHud);
            clockHud = null;
        }
        // Called on every apply, whether or not any flag changed.
        BorderlessFullscreen.onConfigChanged();
    }

    private ClientFeatures() {}
}
