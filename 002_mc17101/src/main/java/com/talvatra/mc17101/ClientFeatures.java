/*
 * Keeps the Forge event bus in line with four ModConfig flags, with at most one registered
 * instance of each of four client handlers. A null field means that handler is not registered. So
 * repeated applyFromConfig calls never register a handler twice, and turning a flag off
 * unregisters the stored instance and clears it.
 */
package com.talvatra.mc17101;

import net.minecraftforge.common.MinecraftForge;

/**
 * Rejestracja FEATURE-HANDLERÓW Client-only według konfiguracji.
 */
final class ClientFeatures {
    /**
     * These fields are the only reference to the registered instance, and it must be kept to
     * unregister that same object later.
     */
    private static OnePointSevenSplasher splash;
    private static DebugOverlayEvents    debug;
    private static GuiEvents             gui;
    private static ScoreboardFix         scoreboard;

    /**
     * Turning a flag off and then on across two calls registers a new instance instead of reusing
     * the old one.
     */
    static void applyFromConfig() {
        // 1.7 Splasher
        if (ModConfig.onePointSevenSplasherEnabled) {
            if (splash == null) { splash = new OnePointSevenSplasher(); MinecraftForge.EVENT_BUS.register(splash); }
        } else if (splash != null) { MinecraftForge.EVENT_BUS.unregister(splash); splash = null; }

        // Debug Overlay
        if (ModConfig.debugOverlayEnabled) {
            if (debug == null) { debug = new DebugOverlayEvents(); MinecraftForge.EVENT_BUS.register(debug); }
        } else if (debug != null) { MinecraftForge.EVENT_BUS.unregister(debug); debug = null; }

        // GUI Events
        if (ModConfig.guiEventsEnabled) {
            if (gui == null) { gui = new GuiEvents(); MinecraftForge.EVENT_BUS.register(gui); }
        } else if (gui != null) { MinecraftForge.EVENT_BUS.unregister(gui); gui = null; }

        // Scoreboard Fix
        if (ModConfig.scoreboardFixEnabled) {
            if (scoreboard == null) { scoreboard = new ScoreboardFix(); MinecraftForge.EVENT_BUS.register(scoreboard); }
        } else if (scoreboard != null) { MinecraftForge.EVENT_BUS.unregister(scoreboard); scoreboard = null; }
    }

    private ClientFeatures() {}
}
