/*
 * Loads the mod's Forge configuration file into public static fields that other classes read
 * directly. load turns a directory into the path of the mod-id-named .cfg file inside it, creates
 * the shared Configuration only once, then calls sync. sync reads each client and gameplay
 * property, creating any missing entry with its default and comment. It copies the values into the
 * statics, fixes the order the GUI shows them in, and writes the file back only when something
 * changed. sync dereferences cfg, so load must run first.
 */
package com.talvatra.mc17101;

import cpw.mods.fml.relauncher.Side;
import cpw.mods.fml.relauncher.SideOnly;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import net.minecraftforge.common.config.Configuration;
import net.minecraftforge.common.config.Property;

public final class ModConfig {
    private ModConfig() {}

    /**
     * Shared with ModConfigGui, which builds its screen from this object's categories and saves
     * it, so it must be set by load before that screen opens.
     */
    public static Configuration cfg;

    /**
     * These five flags stay false until sync assigns them, because they have no initializers.
     */
    public static boolean onePointSevenSplasherEnabled;
    public static boolean debugOverlayEnabled;
    public static boolean guiEventsEnabled;
    public static boolean scoreboardFixEnabled;
    public static boolean minecartFixEnabled;
    
    /**
     * These initializers equal the defaults used in sync, so code that reads them before load sees
     * the same values a fresh config file would give.
     */
    public static boolean itemSplashFixEnabled = true;
    public static int itemSplashClusterThrottleTicks = 5;
    public static float itemSplashVolume = 0.12f;
    public static float itemSplashPitchMin = 0.9f;
    public static float itemSplashPitchMax = 1.1f;

    private static final String CAT_CLIENT = "client";
    private static final String CAT_GAMEPLAY = "gameplay";

    public static void load(File cfgDir) {
        // Example: the directory "config" becomes "config/mc17101.cfg", while a path that is not a
        // directory is used as the file itself.
        File f = cfgDir.isDirectory() ? new File(cfgDir, MyMod.MODID + ".cfg") : cfgDir;
        // A later call keeps the first Configuration even if it is given a different path, and
        // only re-runs sync against it.
        if (cfg == null) cfg = new Configuration(f);
        sync();
    }

    /**
     * cfg.get returns the stored property or adds one with the given default and comment; the
     * language keys give the config GUI its labels.
     */
    public static void sync() {
        // CLIENT
        Property pSplashPatcher = cfg.get(CAT_CLIENT, "onePointSevenSplasherEnabled", true,
                "Enable the OnePointSeven splash patcher (client-side effects).");
        pSplashPatcher.setLanguageKey("mc17101.config.client.onePointSevenSplasherEnabled");

        Property pDebug = cfg.get(CAT_CLIENT, "debugOverlayEnabled", true,
                "Enable the mod's lightweight debug overlay (NOT vanilla F3).");
        pDebug.setLanguageKey("mc17101.config.client.debugOverlayEnabled");

        Property pGui = cfg.get(CAT_CLIENT, "guiEventsEnabled", true,
                "Enable GuiEvents (client-side).");
        pGui.setLanguageKey("mc17101.config.client.guiEventsEnabled");
        
        Property pScoreboard = cfg.get(CAT_CLIENT, "scoreboardFixEnabled", true,
                "Enable Scoreboard Fix (removes 15 line limit).");
        pScoreboard.setLanguageKey("mc17101.config.client.scoreboardFixEnabled");

        Property pMinecart = cfg.get(CAT_CLIENT, "minecartFixEnabled", true,
                "Enable minecart lighting fix (prevents flashing).");
        pMinecart.setLanguageKey("mc17101.config.client.minecartFixEnabled");

        // The argument is the fallback that Property.getBoolean returns when the stored text is
        // not a valid boolean.
        onePointSevenSplasherEnabled = pSplashPatcher.getBoolean(true);
        debugOverlayEnabled = pDebug.getBoolean(true);
        guiEventsEnabled = pGui.getBoolean(true);
        scoreboardFixEnabled = pScoreboard.getBoolean(true);
        minecartFixEnabled = pMinecart.getBoolean(true);

        // The explicit order keeps the GUI and file listing these entries in declaration order.
        cfg.getCategory(CAT_CLIENT).setPropertyOrder(new ArrayList<>(Arrays.asList(
                "onePointSevenSplasherEnabled",
                "debugOverlayEnabled",
                "guiEventsEnabled",
                "scoreboardFixEnabled",
                "minecartFixEnabled"
        )));

        // GAMEPLAY/SERVER
        Property pSplashFix = cfg.get(CAT_GAMEPLAY, "itemSplashFixEnabled", true,
                "Enable item splash sound improvements (server-safe).");
        pSplashFix.setLanguageKey("mc17101.config.gameplay.itemSplashFixEnabled");

        Property pCluster = cfg.get(CAT_GAMEPLAY, "itemSplashClusterThrottleTicks", 5,
                "Per-blockpos throttle in ticks on top of per-item anti-spam.");
        pCluster.setLanguageKey("mc17101.config.gameplay.itemSplashClusterThrottleTicks");
        // Attaches a 0 to 40 tick range to the property's metadata.
        pCluster.setMinValue(0); pCluster.setMaxValue(40);

        Property pVol = cfg.get(CAT_GAMEPLAY, "itemSplashVolume", 0.12d,
                "Base volume for item splash (0.0\u20131.0).");
        pVol.setLanguageKey("mc17101.config.gameplay.itemSplashVolume");
        pVol.setMinValue(0.0); pVol.setMaxValue(1.0);

        Property pPitchMin = cfg.get(CAT_GAMEPLAY, "itemSplashPitchMin", 0.9d,
                "Minimum random pitch for item splash.");
        pPitchMin.setLanguageKey("mc17101.config.gameplay.itemSplashPitchMin");
        pPitchMin.setMinValue(0.5); pPitchMin.setMaxValue(2.0);

        Property pPitchMax = cfg.get(CAT_GAMEPLAY, "itemSplashPitchMax", 1.1d,
                "Maximum random pitch for item splash.");
        pPitchMax.setLanguageKey("mc17101.config.gameplay.itemSplashPitchMax");
        pPitchMax.setMinValue(0.5); pPitchMax.setMaxValue(2.0);

        itemSplashFixEnabled = pSplashFix.getBoolean(true);
        itemSplashClusterThrottleTicks = pCluster.getInt(5);
        // Values are stored as doubles and narrowed to float for the public fields, e.g. 0.12d
        // becomes 0.12f.
        itemSplashVolume = (float) pVol.getDouble(0.12d);
        itemSplashPitchMin = (float) pPitchMin.getDouble(0.9d);
        itemSplashPitchMax = (float) pPitchMax.getDouble(1.1d);

        cfg.getCategory(CAT_GAMEPLAY).setPropertyOrder(new ArrayList<>(Arrays.asList(
                "itemSplashFixEnabled",
                "itemSplashClusterThrottleTicks",
                "itemSplashVolume",
                "itemSplashPitchMin",
                "itemSplashPitchMax"
        )));

        // Saving only on change covers the first run, when entries were just created with
        // defaults, without rewriting the file on every start.
        if (cfg.hasChanged()) cfg.save();
    }

    /**
     * Any Throwable from ClientFeatures.applyFromConfig is swallowed, so a failure there never
     * reaches the caller.
     */
    @SideOnly(Side.CLIENT)
    public static void applyClientFixesIfClient() {
        try { ClientFeatures.applyFromConfig(); } catch (Throwable ignored) {}
    }
}
