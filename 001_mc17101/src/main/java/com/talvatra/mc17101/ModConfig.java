/*
 * Loads the mod's Forge configuration file into public static fields that other code reads. load
 * picks the file and creates the Configuration once, then calls sync. sync reads or creates each
 * property with its default, comment and language key, fixes the display order of both categories,
 * and saves only when something changed. Client toggles go in the client category and item splash
 * settings in gameplay.
 */
package com.talvatra.mc17101;

import cpw.mods.fml.relauncher.Side;
import cpw.mods.fml.relauncher.SideOnly;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import net.minecraftforge.common.config.Configuration;
import net.minecraftforge.common.config.Property;

// ------------------------------
// Mod Configuration
// ------------------------------
public final class ModConfig {
    /**
     * All members are static, so the class is never instantiated.
     */
    private ModConfig() {}

    /**
     * Created on the first load and reused afterwards; sync throws a NullPointerException if
     * called before any load.
     */
    public static Configuration cfg;

    /** Enable the OnePointSeven splash patcher (client-side effects). */
    public static boolean onePointSevenSplasherEnabled;

    /** Enable the mod's lightweight debug overlay (NOT vanilla F3). */
    public static boolean debugOverlayEnabled;

    public static boolean guiEventsEnabled;

    public static boolean oceanAmbienceEnabled;
    /**
     * These two keep their initializer values because sync never reads them from the file.
     */
    public static boolean scoreboardFixEnabled = true;
    public static boolean minecartFixEnabled = true;

    // Item splash sound (server-safe option)
    public static boolean itemSplashFixEnabled = true;
    /**
     * The initializers match the defaults sync passes, so values are the same before the first
     * sync and after a sync with missing keys.
     */
    public static int itemSplashClusterThrottleTicks = 5;
    public static float itemSplashVolume = 0.12F;
    public static float itemSplashPitchMin = 0.9F;
    public static float itemSplashPitchMax = 1.1F;

    private static final String CAT_CLIENT = "client";
    private static final String CAT_GAMEPLAY = "gameplay";

    public static void load(File file) {
        File configFile = file;
        // preInit passes a directory, which gives mc17101.cfg inside it; a plain file path is used
        // as is.
        if (configFile.isDirectory()) {
            configFile = new File(configFile, "mc17101.cfg");
        }
        // A later load reuses the existing Configuration, ignores the new path and only re-syncs.
        if (cfg == null) {
            cfg = new Configuration(configFile);
        }
        sync();
    }

    public static void sync() {
        // get returns the stored property, or creates it with this default and comment when the
        // key is absent, which marks the configuration as changed.
        Property pSplashPatcher = cfg.get(CAT_CLIENT, "onePointSevenSplasherEnabled", true,
                "Enable the OnePointSeven splash patcher (client-side effects).");
        pSplashPatcher.setLanguageKey("mc17101.config.client.onePointSevenSplasherEnabled");
        // The argument is the fallback used when the stored text is not a valid boolean.
        onePointSevenSplasherEnabled = pSplashPatcher.getBoolean(true);

        Property pDebug = cfg.get(CAT_CLIENT, "debugOverlayEnabled", true,
                "Enable the mod's lightweight debug overlay (NOT vanilla F3).");
        pDebug.setLanguageKey("mc17101.config.client.debugOverlayEnabled");
        debugOverlayEnabled = pDebug.getBoolean(true);

        Property pGui = cfg.get(CAT_CLIENT, "guiEventsEnabled", true,
                "Enable GuiEvents (client-side).");
        pGui.setLanguageKey("mc17101.config.client.guiEventsEnabled");
        guiEventsEnabled = pGui.getBoolean(true);

        Property pOcean = cfg.get(CAT_CLIENT, "oceanAmbienceEnabled", true,
                "Enable Ocean Ambience (waves sounds in ocean biomes).");
        pOcean.setLanguageKey("mc17101.config.client.oceanAmbienceEnabled");
        oceanAmbienceEnabled = pOcean.getBoolean(true);
        MyMod.LOG.info("Ocean Config Synced: " + oceanAmbienceEnabled);

        // Fixes the order in which the client keys are listed in their category.
        cfg.getCategory(CAT_CLIENT).setPropertyOrder(
                new ArrayList<>(Arrays.asList(
                        "onePointSevenSplasherEnabled",
                        "debugOverlayEnabled",
                        "guiEventsEnabled",
                        "oceanAmbienceEnabled"
                ))
        );

        Property pSplashFix = cfg.get(CAT_GAMEPLAY, "itemSplashFixEnabled", true,
                "Enable item splash sound improvements (server-safe).");
        pSplashFix.setLanguageKey("mc17101.config.gameplay.itemSplashFixEnabled");
        itemSplashFixEnabled = pSplashFix.getBoolean(true);

        Property pCluster = cfg.get(CAT_GAMEPLAY, "itemSplashClusterThrottleTicks", 5,
                "Per-blockpos throttle in ticks on top of per-item anti-spam.");
        pCluster.setLanguageKey("mc17101.config.gameplay.itemSplashClusterThrottleTicks");
        pCluster.setMinValue(0);
        pCluster.setMaxValue(40);
        itemSplashClusterThrottleTicks = pCluster.getInt(5);

        Property pVol = cfg.get(CAT_GAMEPLAY, "itemSplashVolume", 0.12,
                "Base volume for item splash (0.0–1.0).");
        pVol.setLanguageKey("mc17101.config.gameplay.itemSplashVolume");
        pVol.setMinValue(0.0);
        pVol.setMaxValue(1.0);
        itemSplashVolume = (float) pVol.getDouble(0.12);

        Property pPitchMin = cfg.get(CAT_GAMEPLAY, "itemSplashPitchMin", 0.9,
                "Minimum random pitch for item splash.");
        pPitchMin.setLanguageKey("mc17101.config.gameplay.itemSplashPitchMin");
        pPitchMin.setMinValue(0.5);
        pPitchMin.setMaxValue(2.0);

        Property pPitchMax = cfg.get(CAT_GAMEPLAY, "itemSplashPitchMax", 1.1,
                "Maximum random pitch for item splash.");
        pPitchMax.setLanguageKey("mc17101.config.gameplay.itemSplashPitchMax");
        pPitchMax.setMinValue(0.5);
        pPitchMax.setMaxValue(2.0);

        // Both pitch properties get their bounds before either value is read.
        itemSplashPitchMin = (float) pPitchMin.getDouble(0.9);
        itemSplashPitchMax = (float) pPitchMax.getDouble(1.1);

        cfg.getCategory(CAT_GAMEPLAY).setPropertyOrder(
                new ArrayList<>(Arrays.asList(
                        "itemSplashFixEnabled",
                        "itemSplashClusterThrottleTicks",
                        "itemSplashVolume",
                        "itemSplashPitchMin",
                        "itemSplashPitchMax"
                ))
        );

        // Saving only on change means a sync that adds or edits nothing leaves the file unwritten.
        if (cfg.hasChanged()) {
            cfg.save();
        }
    }

    /** Client-only application of client features based on config */
    @SideOnly(Side.CLIENT)
    public static void applyClientFixesIfClient() {
        try {
            // Any Throwable from applying client features is caught and dropped, so the caller
            // carries on.
            ClientFeatures.applyFromConfig();
        } catch (Throwable ignored) {
        }
    }
}
