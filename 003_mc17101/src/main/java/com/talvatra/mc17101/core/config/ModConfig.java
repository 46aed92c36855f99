package com.talvatra.mc17101.core.config;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import net.minecraftforge.common.config.Configuration;
import net.minecraftforge.common.config.Property;

public final class ModConfig {
    private ModConfig() {}


    /**
     * Checks a one-shot migration flag stored in the config file.
     *
     * Returns true the first time a given {@code id} is seen: the flag
     * defaults to false, the call flips it to true, persists it
     * immediately, and returns true. Returns false (and writes nothing) on
     * every later call for the same {@code id}, or if the config hasn't been
     * loaded yet. The flag is hidden from the settings GUI.
     */
    public static boolean consumeOneShotFlag(final String id) {
        if (cfg == null) {
            return false;
        }
        final Property property = cfg.get("client", id, false, "Internal one-shot migration flag; do not edit.");
        property.setShowInGui(false);
        if (property.getBoolean()) {
            return false;
        }
        property.set(true);
        cfg.save();
        return true;
    }

    public static boolean onePointSevenSplasherEnabled;
    public static boolean oceanAmbienceEnabled;
    public static float oceanAmbienceVolume = 1.0f;
    public static boolean classicGravelTextureEnabled;
    public static boolean modernMelonTextureEnabled = true;

    // The parts of the older visual style, each switched on or off alone.
    // All on by default.
    public static boolean styleLavaEnabled = true;
    public static boolean styleBlocksEnabled = true;
    public static boolean styleFoodEnabled = true;
    public static boolean styleBoatBrewingEnabled = true;
    public static boolean styleDiamondArmorEnabled = true;
    public static boolean stylePaintingsEnabled = true;
    public static boolean styleNoPumpkinBlurEnabled = true;
    /** The older splash, swim and fire-lighting sounds. */
    public static boolean styleLiquidSoundsEnabled = true;
    // Beta 1.7.3 looks for things the style parts do not touch. Off by default.
    public static boolean classicIronBlockEnabled;
    public static boolean classicCocoaEnabled;
    public static boolean classicWoolEnabled;
    /** Water drawn live the way it was before 1.5. */
    public static boolean classicWaterEnabled;
    public static boolean classicFireEnabled;
    /** The Nether portal's swirl the way it was before 1.5. */
    public static boolean classicPortalEnabled;
    /**
     * Chests drawn as Beta 1.7.3's plain blocks, with no lid that opens.
     * Trapped and ender chests stay as they are. Off by default.
     */
    public static boolean classicChestsEnabled;

    /** Items on the ground drawn flat and facing the player, as in Beta 1.7.3. */
    public static boolean classicDroppedItemsEnabled;
    public static boolean classicTitleScreenEnabled;

    // Recipe book next to the inventory, crafting table, furnace and brewing stand.
    public static boolean recipeBookEnabled = true;
    // Whether the book is open, and whether it shows only what can be made
    // now. Both follow the book's buttons.
    public static boolean recipeBookOpen = true;
    public static boolean recipeBookCraftableOnly;

    // The mod's custom night sky. Off = plain vanilla sky.
    public static boolean customSkyEnabled = true;
    /** Draw the faint lines between a constellation's stars. */
    public static boolean constellationLinesEnabled = true;

    // Fog weather and desert sandstorms: the fog, blowing sand and the
    // storm's wind. Off, rain in a desert only darkens the sky.
    public static boolean weatherEffectsEnabled = true;

    // Nights in Beta regions: 0 = as everywhere else, 1 = Beta's grey night
    // sky with half the brightness slider's effect (default), 2 = as dark as
    // Beta, 3 = as dark as Beta in the whole world. Torches stay as they are.
    public static int betaDarkness = 1;

    // Rain sounds like what it falls on: metal, glass, wood, leaves, water,
    // muffled indoors.
    public static boolean rainSurfaceSoundsEnabled = true;

    // Held items can be inspected with a key. Off by default.
    public static boolean itemInspectEnabled = false;

    // In-game day and time in the top-right corner; the text turns blue
    // while a bed will work.
    public static boolean clockHudEnabled = true;
    // Only show the readout while a clock is in the inventory. Off = always.
    public static boolean clockHudRequiresClockItem = true;

    // F11 gives a borderless window the size of the monitor instead of
    // exclusive fullscreen.
    public static boolean fullscreenWindowedEnabled = true;
    // Which monitor borderless fullscreen uses: 0 = the one the window is
    // on, 1..N = a specific monitor.
    public static int fullscreenWindowedMonitor;

    public static boolean scoreboardFixEnabled = true;
    public static boolean hotbarSelectionFixEnabled = true;

    /** Improved item splash sounds (spam protection + cluster throttle). */
    public static boolean itemSplashFixEnabled = true;
    /** Per-position cooldown in ticks layered on top of per-item anti-spam. 0 = disabled. */
    public static int itemSplashClusterThrottleTicks = 5;
    /** Base volume for item splash sounds. 0.1 = 10%. */
    public static float itemSplashVolume = 0.1f;

    /** Buff gold gear: higher durability, harvest level, armor and attack damage. */
    public static boolean goldGearBuffEnabled = true;
    /** Bane of Arthropods gets more useful damage handling and cobweb harvesting/mining speed. */
    public static boolean baneOfArthropodsBuffEnabled = true;
    /**
     * Blindness makes a mob lose track of anything more than 4 blocks away.
     * Targets within arm's reach are kept so a blinded mob still fights back
     * up close.
     */
    public static boolean blindnessBlindsMobsEnabled = true;
    /**
     * Right-clicking a placed sign with an empty hand opens the editor again.
     */
    public static boolean signEditingEnabled = true;
    // Sign lines are stored in full, but they cross the network truncated to
    // 15 characters until this is on: a client without the raised decoder
    // limit is kicked when it receives a longer line.
    public static boolean signFullLengthWireEnabled = false;
    /**
     * Highest BLOCK light level at which a hostile mob may spawn. Only block
     * light counts, so moonlight is untouched. 7 and above restore vanilla.
     */
    public static int mobSpawnMaxLightLevel = 3;
    /**
     * How many blocks of canvas one player may have hanging in the world at
     * once. Canvases in chests are not counted. 0 removes the limit.
     */
    public static int canvasAreaBudget = 96;

    /**
     * An animal that ends up inside a block when it is loaded is nudged out
     * of it, so it does not walk into a wall or through a fence.
     */
    public static boolean creatureUnstickEnabled = true;
    /**
     * Tamed animals inside a block are moved to the nearest free spot within
     * three blocks instead of suffocating, or wait there unharmed. Young
     * animals that grow into a block are moved out the same way.
     */
    public static boolean petLiftOutEnabled = true;

    /**
     * A creeper's explosion no longer breaks item frames, paintings or
     * canvases. Blocks still go as usual, and a hanging whose wall was blown
     * away still drops.
     */
    public static boolean creeperHangingProtectionEnabled = true;

    /**
     * Items a player drops at death do not despawn while that player is on
     * the death screen; vanilla's five minutes start when they respawn.
     */
    public static boolean deathDropsWaitEnabled = true;

    /**
     * Fog as a weather event of its own: a clear spell of 4-14 days, then
     * 3-10 minutes of fog. Off stops new fog from starting.
     */
    public static boolean fogWeatherEnabled = true;

    /**
     * Bats near a cave's mouth live as a colony: they hang together by day,
     * fly out as a flock on most nights and are home before sunrise. Off
     * gives vanilla bats.
     */
    public static boolean batColoniesEnabled = true;

    /**
     * Swamp biomes get their small pools and lily pads. Only chunks generated
     * from then on get them.
     */
    public static boolean swampPoolsEnabled = true;

    /**
     * Rare, large regions of Beta 1.7.3's own biomes, with Beta's trees and
     * per-block grass and leaf colours. Off stops new regions; land already
     * generated stays as it is.
     */
    public static boolean betaRegionsEnabled = true;
    /**
     * Blocks between region candidates (one per square of this size).
     */
    public static int betaRegionSpacing = 10000;
    /**
     * A region's typical radius in blocks; its edge wanders about 40 % in and
     * out. At most a quarter of the spacing.
     */
    public static int betaRegionRadius = 1100;
    /**
     * First of the ten consecutive biome ids the Beta biomes use. Chunks
     * store biomes by id, so it must not change for an existing world.
     */
    public static int betaBiomeIdStart = 40;

    /**
     * Record who broke, placed, took, put, lit, killed and wrote what, where
     * and when. Needs a restart.
     */
    public static boolean historyEnabled = true;
    /**
     * Days of history kept; older days are deleted at start and once an hour.
     */
    public static int historyRetentionDays = 90;

    public static boolean historyLogChat = true;
    public static boolean historyLogCommands = true;
    public static boolean historyLogDropsAndPickups = true;
    public static boolean historyLogInteractions = true;
    public static boolean historyLogFireAndLiquids = true;
    /**
     * Hopper moves, summed per container, item and minute. Off by default.
     */
    public static boolean historyLogHoppers = false;
    /** Blocks moved by pistons. Off by default. */
    public static boolean historyLogPistons = false;

    /**
     * Lets ops undo recorded changes with /btb rollback.
     */
    public static boolean historyRollbackEnabled = true;

    /**
     * Whether a client is asked at login which mods and resource packs it
     * runs, and the answer written to btb_logs when it has changed. A client
     * that does not answer within 30 s is logged too.
     */
    public static boolean clientAuditEnabled = true;
    /**
     * Words that mark a mod or resource pack as worth a line in btb_logs and
     * a word to the ops online. Only letters and digits are compared,
     * ignoring case, so "xray" also catches "X-Ray Mod" and "fgtXray".
     *
     * A list equal to one of the earlier defaults is replaced with the
     * current default on load; any other list is kept.
     */
    private static final String[] DEFAULT_CLIENT_AUDIT_FLAG_WORDS = {
            "xray", "orefinder", "cavefinder", "orehighlight", "wallhack",
            "baritone", "wurst", "huzuni", "nodus", "aristois",
            "wolfram", "liquidbounce", "freecam", "killaura"
    };
    private static final String[][] EARLIER_CLIENT_AUDIT_FLAG_WORDS = {
            { "xray", "orefinder", "cavefinder", "orehighlight", "wallhack", "baritone", "fullbright" },
            { "xray", "orefinder", "cavefinder", "orehighlight", "wallhack",
                    "baritone", "fullbright", "wurst", "huzuni", "nodus",
                    "aristois", "wolfram", "liquidbounce", "freecam", "killaura" }
    };
    public static String[] clientAuditFlagWords = DEFAULT_CLIENT_AUDIT_FLAG_WORDS.clone();

    /**
     * What is shown to a player on the left-Discord list when they try to
     * join: they are not banned, they only need to ask.
     */
    private static final String[] DEFAULT_LEFT_DISCORD_MESSAGE = {
            "§aDu är inte bannad!",
            "Du lämnade vår Discord-server, så du kan inte gå in just nu.",
            "Hör av dig till oss så släpper vi in dig igen.",
            "",
            "§aYou are not banned!",
            "You left our Discord server, so you cannot join right now.",
            "Just ask us and we will let you back in."
    };
    /**
     * The first default text; a config still holding it gets the current
     * default on load.
     */
    private static final String[] FIRST_LEFT_DISCORD_MESSAGE = {
            "§aDu är inte bannad!",
            "Du lämnade vår Discord-server och togs därför bort från whitelisten.",
            "Hör av dig till oss så lägger vi till dig igen.",
            "",
            "§aYou are not banned!",
            "You left our Discord server, so you were taken off the whitelist.",
            "Just ask us and we will add you back."
    };
    public static String[] leftDiscordMessage = DEFAULT_LEFT_DISCORD_MESSAGE.clone();

    /**
     * The end trap: a player who steps into an End portal is not delivered
     * to the End. They are sent to their spawn point, taken off the
     * whitelist, and kicked with endTrapMessage. Off by default.
     */
    public static boolean endTrapEnabled = false;
    public static String endTrapMessage = "Good try";
    /** Ops (permission 2, as /gamemode) may walk into the End as normal. */
    public static boolean endTrapExemptOps = true;

    /**
     * Areas drawn on the Dynmap web map. The corners arrive through Dynmap's
     * web chat with the key from /btb area key; the areas are kept in
     * <world>/btb_areas.json and drawn again at every start.
     */
    public static boolean dynmapAreasEnabled = true;
    /**
     * The Dynmap layers countries, regions and places are listed under.
     */
    public static String dynmapAreasCountryLabel = "Länder";
    public static String dynmapAreasRegionLabel = "Regioner";
    public static String dynmapAreasPlaceLabel = "Platser";
    /**
     * The Dynmap zoom levels from which regions and then places are shown.
     */
    public static int dynmapAreasRegionMinZoom = 4;
    public static int dynmapAreasPlaceMinZoom = 6;
    /**
     * Copy the web component (btbareas.js) into dynmap/web/js when Dynmap
     * starts.
     */
    public static boolean dynmapAreasInstallWeb = true;
    /**
     * The language (a lang file of this mod) of the chat lines /btb area
     * answers with and of the line the ops get when an area changes.
     */
    public static String dynmapAreasChatLanguage = "sv_SE";

    /**
     * How many 24 KB photo chunks the server sends per tick, counted over
     * all players together.
     */
    public static int photoSendChunksPerTick = 16;
    /**
     * How many of those chunks a single player may receive per tick.
     */
    public static int photoSendChunksPerTickPerPlayer = 4;

    /**
     * Muffle voice chat by the thickness of solid rock between the listener
     * and the speaker.
     */
    public static boolean voiceOcclusionEnabled = true;
    /**
     * Voices echo in caves and enclosed spaces, following the listener's
     * room. Needs the OpenAL EFX extension.
     */
    public static boolean voiceReverbEnabled = true;

    /** BTB anvil repair-cost overhaul (20-level cap, progressive per-repair
     *  pricing, no "Too Expensive!" for genuine repairs). */
    public static boolean anvilRepairTweaksEnabled = true;

    // ===== Classic Beta 1.7.3 sounds (off by default) =====

    public static boolean classicBowSoundsEnabled;

    /** Skip drawing item frames, paintings and canvases hidden behind blocks. */
    public static boolean cullHiddenHangings = true;
    public static boolean classicExplosionSoundEnabled;
    public static boolean classicHurtSoundEnabled;
    public static boolean classicFootstepsEnabled;
    public static boolean classicMobSoundsEnabled;

    /**
     * Time between songs: 0 = as in vanilla, 1 = shorter (30 seconds to 2
     * minutes), 2 = none, each song crossfading into the next.
     */
    public static int musicGap;

    /**
     * Which songs play: 0 = by place, as in vanilla, 1 = every switched-on
     * song everywhere.
     */
    public static int musicPool;

    /** Songs that never come into play on their own, as "domain:path". */
    public static String[] musicDisabledSongs = new String[0];

    // ===== World Border =====

    /** Feature toggle. Off by default to preserve unlimited-travel behaviour. */
    public static boolean worldBorderEnabled = false;

    /** Radius in blocks from world center (0,0). */
    public static int worldBorderRadius = 10000;

    // ===== Nether portal link reuse =====

    /**
     * Cap (blocks) for reusing the nearest known Nether portal instead of
     * building a new one when vanilla's search fails. 0 disables the
     * mechanism.
     */
    public static int portalReuseRadius = 512;

    // ===== Built-in voice chat =====

    /** Server-side voice chat relay. */
    public static boolean voiceChatEnabled = true;
    /** Proximity radius in blocks. */
    public static int voiceChatRadius = 48;

    /** Voice chat feature toggle client-side (capture, playback, HUD). */
    public static boolean voiceChatClientEnabled = true;
    /** Playback volume for other players' voices, 0..2. */
    public static float voiceVolume = 1.0f;
    /** Microphone gain 0.1..4. */
    public static float voiceInputGain = 1.0f;
    /** 0 = push-to-talk, 1 = toggle with the talk key, 2 = voice activation. */
    public static int voiceMode;
    /** The voice activation gate's open RMS, 0..32768. */
    public static int voiceActivationThreshold = 330;
    /** Attenuate transients (keyboard, handling noise). */
    public static boolean voiceNoiseSuppression = true;
    /** Mic muted (runtime flag persisted across sessions). */
    public static boolean voiceMuted;
    /** Mic + playback muted (runtime flag). Implies mute. */
    public static boolean voiceDeafened;
    /** HUD corner: 0 = top-left, 1 = top-right, 2 = bottom-left, 3 = bottom-right. */
    public static int voiceHudPosition = 1;
    /** Per-speaker volume overrides, "uuid=multiplier" entries. */
    public static String[] voicePlayerVolumes = new String[0];
    /** Opus bitrate in bps. */
    public static int voiceBitrate = 48000;
    /** Capture device name; empty = Java default. */
    public static String voiceMicDevice = "";

    public static Configuration cfg;

    public static boolean[] styleForTest() {
        return new boolean[] { styleLavaEnabled, styleBlocksEnabled,
                styleFoodEnabled, styleBoatBrewingEnabled, styleDiamondArmorEnabled,
                stylePaintingsEnabled, styleNoPumpkinBlurEnabled,
                styleLiquidSoundsEnabled };
    }

    public static void setStyleForTest(final boolean on) {
        restoreStyleForTest(new boolean[] { on, on, on, on, on, on, on, on });
    }

    public static void restoreStyleForTest(final boolean[] parts) {
        styleLavaEnabled = parts[0];
        styleBlocksEnabled = parts[1];
        styleFoodEnabled = parts[2];
        styleBoatBrewingEnabled = parts[3];
        styleDiamondArmorEnabled = parts[4];
        stylePaintingsEnabled = parts[5];
        styleNoPumpkinBlurEnabled = parts[6];
        styleLiquidSoundsEnabled = parts[7];
    }

    /** Removes options which no longer exist, so old values do not collect. */
    private static void dropRetired(String category, String... names) {
        for (String name : names) {
            if (cfg.getCategory(category).containsKey(name)) {
                cfg.getCategory(category).remove(name);
            }
        }
    }

    /**
     * A style part's value, creating its entry in {@code client} (default on)
     * if the file has none. A part new to the file is switched off when
     * {@code migrate} says the old single style switch was off.
     */
    private static boolean stylePart(String key, boolean migrate, String comment) {
        boolean fresh = !cfg.getCategory("client").containsKey(key);
        Property prop = cfg.get("client", key, true, comment);
        if (migrate && fresh) {
            prop.set(false);
        }
        return prop.getBoolean();
    }

    public static void load(File configFile) {
        // Accept the config directory as well as the file itself.
        File file = configFile.isDirectory()
                ? new File(configFile, "mc17101.cfg") : configFile;
        if (cfg == null) {
            cfg = new Configuration(file);
        }
        sync();
    }

    public static void sync() {
        // --- client-side settings ---
        final Property pSplashPatcher = cfg.get("client", "onePointSevenSplasherEnabled", true, "Enable the OnePointSeven splash patcher.");
        // Retired options are removed from the file.
        dropRetired("client", "debugOverlayEnabled", "guiEventsEnabled", "seamlessHorizonEnabled");
        dropRetired("gameplay", "furnaceExperienceBankingEnabled");

        final Property pOcean = cfg.get("client", "oceanAmbienceEnabled", true, "Enable Ocean Ambience (waves sounds in ocean biomes).");
        final Property pOceanVol = cfg.get("client", "oceanAmbienceVolume", 1.0, "Volume multiplier for ocean ambience.");
        pOceanVol.setMinValue(0.0);
        pOceanVol.setMaxValue(1.0);

        cullHiddenHangings = cfg.get("client", "cullHiddenHangings", true,
                "Do not draw item frames, paintings and canvases that are hidden behind blocks: the gallery in the\n" +
                "next room, the frames on the far side of a wall. A few rays to each hanging every few ticks;\n" +
                "what you can see is drawn as before.")
                .getBoolean();

        onePointSevenSplasherEnabled = pSplashPatcher.getBoolean();
        oceanAmbienceEnabled = pOcean.getBoolean();
        oceanAmbienceVolume = (float) Math.max(0.0, Math.min(1.0, pOceanVol.getDouble()));

        final Property pClassicGravel = cfg.get("client", "classicGravelTextureEnabled", false,
                "Use classic (pre-1.3) gravel texture instead of vanilla. Applies when the settings screen closes\n" +
                "(F3+T after editing this file by hand).");
        classicGravelTextureEnabled = pClassicGravel.getBoolean();

        final Property pModernMelon = cfg.get("client", "modernMelonTextureEnabled", true,
                "Use the modern (1.14) melon texture instead of the vanilla 1.7.10 one. Applies when the settings\n" +
                "screen closes (F3+T after editing this file by hand).");
        modernMelonTextureEnabled = pModernMelon.getBoolean();

        // ===== Older visual style =====
        //
        // The old single style switch is replaced by one switch per part. A
        // part new to the file stays off if the old switch was off.

        // Read the old value, then drop the retired key so it never saves again.
        boolean legacyStyleOn = false;
        if (cfg.getCategory("client").containsKey("onePointSevenStyleEnabled")) {
            legacyStyleOn = !cfg.getCategory("client")
                    .get("onePointSevenStyleEnabled").getBoolean(true);
            cfg.getCategory("client").remove("onePointSevenStyleEnabled");
        }

        // A style option that no longer exists.
        dropRetired("client", "styleMojangLogoEnabled");

        String migrateSource = " Applies when the settings screen closes (F3+T after editing this file by hand).";
        styleLavaEnabled = stylePart("styleLavaEnabled", legacyStyleOn,
                "Lava drawn live the way it was before 1.5." + migrateSource);
        styleBlocksEnabled = stylePart("styleBlocksEnabled", legacyStyleOn,
                "Older lapis block, rose, dispenser fronts and spawner." + migrateSource);
        styleFoodEnabled = stylePart("styleFoodEnabled", legacyStyleOn,
                "Older apple, bread, egg, pork, beef and chicken." + migrateSource);
        styleBoatBrewingEnabled = stylePart("styleBoatBrewingEnabled", legacyStyleOn,
                "Older boat and brewing stand items." + migrateSource);
        styleDiamondArmorEnabled = stylePart("styleDiamondArmorEnabled", legacyStyleOn,
                "Older diamond armour." + migrateSource);
        stylePaintingsEnabled = stylePart("stylePaintingsEnabled", legacyStyleOn,
                "The older painting sheet." + migrateSource);
        styleNoPumpkinBlurEnabled = stylePart("styleNoPumpkinBlurEnabled", legacyStyleOn,
                "No frame over the screen while wearing a pumpkin or carved melon." + migrateSource);
        styleLiquidSoundsEnabled = stylePart("styleLiquidSoundsEnabled", legacyStyleOn,
                "The older splash, swim and fire-lighting sounds. Applies when the settings screen closes.");

        final String applies = " Applies when the settings screen closes (F3+T after editing this file by hand).";
        classicIronBlockEnabled = cfg.get("client", "classicIronBlockEnabled", false,
                "Beta 1.7.3's smooth iron block." + applies).getBoolean();
        classicCocoaEnabled = cfg.get("client", "classicCocoaEnabled", false,
                "Beta 1.7.3's cocoa beans, a heap of brown dye." + applies).getBoolean();
        classicWoolEnabled = cfg.get("client", "classicWoolEnabled", false,
                "Beta 1.7.3's wool colours." + applies).getBoolean();
        classicWaterEnabled = cfg.get("client", "classicWaterEnabled", false,
                "Water drawn live the way it was before 1.5." + applies).getBoolean();
        classicFireEnabled = cfg.get("client", "classicFireEnabled", false,
                "Fire drawn live the way it was before 1.5." + applies).getBoolean();
        classicPortalEnabled = cfg.get("client", "classicPortalEnabled", false,
                "The Nether portal's swirl the way it was before 1.5." + applies).getBoolean();
        classicChestsEnabled = cfg.get("client", "classicChestsEnabled", false,
                "Chests drawn as Beta 1.7.3's plain blocks, with no lid that opens. Trapped and ender chests stay as they are."
                        + applies).getBoolean();

        classicDroppedItemsEnabled =
                cfg.get("client", "classicDroppedItemsEnabled", false,
                        "Items on the ground drawn flat and facing you, as in Beta 1.7.3. With Angelica this is its own\n" +
                        "Dropped Items setting (Fast), which the options screen changes for you.").getBoolean();

        classicTitleScreenEnabled = cfg.get("client", "classicTitleScreenEnabled", false,
                "The title screen on dark dirt, without the moving panorama, as in Beta 1.7.3.").getBoolean();

        recipeBookEnabled = cfg.get("client", "recipeBookEnabled", true,
                "Recipe book next to the inventory, crafting table, furnace and brewing stand (every vanilla and BTB recipe;\n"
                + "hover an item and press R for its recipes or U for its uses).")
                .getBoolean();
        final Property pRecipeBook = cfg.get("client", "recipeBookOpen", true,
                "Whether the recipe book is open. Remembers the book button: close it once and it stays closed.");
        recipeBookOpen = pRecipeBook.getBoolean();
        final Property pRecipeBookCraftableOnly = cfg.get("client", "recipeBookCraftableOnly", false,
                "Whether the recipe book shows only what can be made now. Remembers the book's filter button.");
        recipeBookCraftableOnly = pRecipeBookCraftableOnly.getBoolean();

        // ===== Custom sky =====
        final Property pCustomSky = cfg.get("client", "customSkyEnabled", true,
                "Render the mod's custom night sky (stars, planets, constellations, meteors, aurora). Off = plain vanilla sky.");
        customSkyEnabled = pCustomSky.getBoolean();
        final Property pConstellationLines = cfg.get("client", "constellationLinesEnabled", true,
                "Draw faint lines between the stars of a constellation's figure while you sneak and name one of its stars.");
        constellationLinesEnabled = pConstellationLines.getBoolean();

        final Property pWeatherEffects = cfg.get("client", "weatherEffectsEnabled", true,
                "Draw the fog weather and desert sandstorms: the fog itself, blowing sand and the storm's wind.\n" +
                "Off = rain in a desert only darkens the sky, as in vanilla, and fog is not drawn.");
        weatherEffectsEnabled = pWeatherEffects.getBoolean();

        final Property pBetaDarkness = cfg.get("client", "betaDarkness", 1,
                "Nights in Beta regions: 0 = as everywhere else, 1 = Beta's grey night sky with half the brightness\n" +
                "slider's effect (default), 2 = as dark as Beta, which had no brightness slider, 3 = as dark as Beta\n" +
                "in the whole world. Torches stay as they are.");
        pBetaDarkness.setMinValue(0);
        pBetaDarkness.setMaxValue(3);
        betaDarkness = Math.max(0, Math.min(3, pBetaDarkness.getInt()));

        final Property pRainSurfaces = cfg.get("client", "rainSurfaceSoundsEnabled", true,
                "Rain sounds like what it falls on, after The Sound of Rain: drumming on metal, tapping on glass and\n" +
                "ice, knocking on wood, hiss in leaves, splashes on water, each from the block it lands on and\n" +
                "muffled indoors. Vanilla's rain patter is swapped for a softer one.");
        rainSurfaceSoundsEnabled = pRainSurfaces.getBoolean();

        // classicExplosionSoundEnabled moved from gameplay to client. An old
        // gameplay value is carried over unless the client key already
        // exists, and the gameplay key is removed.
        boolean exKey = cfg.getCategory("client").containsKey("classicExplosionSoundEnabled");
        final Property pExplosion = cfg.get("client", "classicExplosionSoundEnabled", false, "Enable classic Beta 1.7.3 explosion sounds.");
        if (cfg.getCategory("gameplay").containsKey("classicExplosionSoundEnabled")) {
            if (!exKey) {
                pExplosion.set(cfg.getCategory("gameplay").get("classicExplosionSoundEnabled").getBoolean(false));
            }
            cfg.getCategory("gameplay").remove("classicExplosionSoundEnabled");
        }
        classicExplosionSoundEnabled = pExplosion.getBoolean();
        classicHurtSoundEnabled = cfg.get("client", "classicHurtSoundEnabled", false,
                "Players say Beta 1.7.3's \"oof\" when hurt or killed, and falls make no sound of their own.").getBoolean();
        classicFootstepsEnabled = cfg.get("client", "classicFootstepsEnabled", false,
                "Beta 1.7.3's footsteps: the louder block sounds, and mobs step with the block's sound.").getBoolean();
        classicMobSoundsEnabled = cfg.get("client", "classicMobSoundsEnabled", false,
                "Beta 1.7.3's cow, skeleton hurt and death sounds, and one slime sound for every size.").getBoolean();

        // Music.
        final Property pMusicGap = cfg.get("client", "musicGap", 0,
                "Time between songs: 0 = as in vanilla (10-20 minutes in survival), 1 = shorter (30 seconds to 2 minutes),\n" +
                "2 = none: each song flows into the next, the crossfade timed to how each song ends and begins.");
        pMusicGap.setMinValue(0);
        pMusicGap.setMaxValue(2);
        musicGap = Math.max(0, Math.min(2, pMusicGap.getInt()));
        final Property pMusicPool = cfg.get("client", "musicPool", 0,
                "Which songs play: 0 = by place, as in vanilla (title screen, survival, creative, Nether, End; a resource\n" +
                "pack decides what each holds), 1 = every switched-on song everywhere.");
        pMusicPool.setMinValue(0);
        pMusicPool.setMaxValue(1);
        musicPool = Math.max(0, Math.min(1, pMusicPool.getInt()));
        musicDisabledSongs = cfg.get("client", "musicDisabledSongs", new String[0],
                "Songs that never come up by themselves (switched off in the Music tab), as domain:path, e.g.\n" +
                "minecraft:music/game/calm1. They can still be played from the tab.").getStringList();

        // Retired sky diagnostics option.
        dropRetired("client", "skyDiagnosticsEnabled");

        // Off by default. A one-shot migration switches it off once in
        // existing files; after that the user's choice stays.
        final Property pItemInspect = cfg.get("client", "itemInspectEnabled", false,
                "Allow held items to be inspected with the configured key. Off by default.");
        if (consumeOneShotFlag("itemInspectDefaultOffV2") && pItemInspect.getBoolean()) {
            pItemInspect.set(false);
        }
        itemInspectEnabled = pItemInspect.getBoolean();

        // Day/time clock HUD.
        final Property pClockHud = cfg.get("client", "clockHudEnabled", true,
                "Show the in-game day and time in the top-right corner. The text turns blue while a bed will work.");
        clockHudEnabled = pClockHud.getBoolean();
        final Property pClockHudItem = cfg.get("client", "clockHudRequiresClockItem", true,
                "Only show the clock readout while a clock is somewhere in your inventory. Off = always visible.");
        clockHudRequiresClockItem = pClockHudItem.getBoolean();

        // Fullscreen-windowed (port of Fullscreen Windowed).
        final Property pFullscreenWindowed = cfg.get("client", "fullscreenWindowedEnabled", true,
                "F11 gives a borderless window covering the monitor instead of exclusive fullscreen (port of Fullscreen Windowed). "
                + "Stands down automatically if the standalone FW mod is installed.");
        fullscreenWindowedEnabled = pFullscreenWindowed.getBoolean();
        final Property pFullscreenMonitor = cfg.get("client", "fullscreenWindowedMonitor", 0,
                "Monitor for borderless fullscreen: 0 = the monitor the window is on, 1..N = a specific monitor.");
        pFullscreenMonitor.setMinValue(0);
        pFullscreenMonitor.setMaxValue(8);
        fullscreenWindowedMonitor = Math.max(0, Math.min(8, pFullscreenMonitor.getInt()));

        // Voice chat, client side.
        final Property pVoiceClient = cfg.get("client", "voiceChatClientEnabled", true,
                "Enable the built-in voice chat on this client (push-to-talk key, playback, speaking icons).");
        voiceChatClientEnabled = pVoiceClient.getBoolean();
        final Property pVoiceVolume = cfg.get("client", "voiceVolume", 1.0,
                "Playback volume multiplier for other players' voices.");
        pVoiceVolume.setMinValue(0.0);
        pVoiceVolume.setMaxValue(2.0);
        voiceVolume = (float) Math.max(0.0, Math.min(2.0, pVoiceVolume.getDouble()));
        final Property pVoiceGain = cfg.get("client", "voiceInputGain", 1.0,
                "Microphone gain applied before encoding. Raise if others hear you too quietly.");
        pVoiceGain.setMinValue(0.1);
        pVoiceGain.setMaxValue(4.0);
        voiceInputGain = (float) Math.max(0.1, Math.min(4.0, pVoiceGain.getDouble()));
        // Migration: earlier builds had a separate boolean voiceActivation.
        boolean legacyVoiceActivation = false;
        if (cfg.getCategory("client").containsKey("voiceActivation")) {
            legacyVoiceActivation = cfg.getCategory("client").get("voiceActivation").getBoolean(false);
            cfg.getCategory("client").remove("voiceActivation");
        }
        final Property pVoiceMode = cfg.get("client", "voiceMode", legacyVoiceActivation ? 2 : 0,
                "Talk mode: 0 = hold the talk key, 1 = toggle with the talk key, 2 = voice activation (transmit when you speak).");
        pVoiceMode.setMinValue(0);
        pVoiceMode.setMaxValue(2);
        voiceMode = Math.max(0, Math.min(2, pVoiceMode.getInt()));
        final Property pVoiceThreshold = cfg.get("client", "voiceActivationThreshold", 330,
                "Microphone level needed to open the gate (RMS on a 0-32768 scale). Tune with the voice settings meter.");
        pVoiceThreshold.setMinValue(50);
        pVoiceThreshold.setMaxValue(4000);
        voiceActivationThreshold = Math.max(50, Math.min(4000, pVoiceThreshold.getInt()));
        final Property pVoiceNoise = cfg.get("client", "voiceNoiseSuppression", true,
                "Suppress keyboard clatter and desk rumble: 120 Hz high-pass plus a transient expander that only opens for sustained speech. " +
                "Attenuates (never mutes) so quiet microphones still get through.");
        voiceNoiseSuppression = pVoiceNoise.getBoolean();
        final Property pVoiceMuted = cfg.get("client", "voiceMuted", false,
                "Microphone muted (toggled in-game with the mute key). Nothing is transmitted while muted.");
        voiceMuted = pVoiceMuted.getBoolean();
        final Property pVoiceDeafened = cfg.get("client", "voiceDeafened", false,
                "Deafened (toggled in-game with the deafen key): you hear nobody, and your microphone is muted too.");
        voiceDeafened = pVoiceDeafened.getBoolean();
        final Property pVoiceHud = cfg.get("client", "voiceHudPosition", 1,
                "Corner for the microphone HUD indicator: 0 = top-left, 1 = top-right (default), 2 = bottom-left, 3 = bottom-right. " +
                "Bottom-right sits behind the held item; bottom-left is under the chat.");
        pVoiceHud.setMinValue(0);
        pVoiceHud.setMaxValue(3);
        voiceHudPosition = Math.max(0, Math.min(3, pVoiceHud.getInt()));
        final Property pVoicePlayerVolumes = cfg.get("client", "voicePlayerVolumes", new String[0],
                "Per-player voice playback volumes (managed by the Players screen in voice settings). Entries \"uuid=multiplier\".");
        voicePlayerVolumes = pVoicePlayerVolumes.getStringList();
        final Property pVoiceBitrate = cfg.get("client", "voiceBitrate", 48000,
                "Opus bitrate in bits/second. 48000 is transparent for speech; lower saves bandwidth.");
        pVoiceBitrate.setMinValue(12000);
        pVoiceBitrate.setMaxValue(64000);
        voiceBitrate = Math.max(12000, Math.min(64000, pVoiceBitrate.getInt()));
        final Property pVoiceMic = cfg.get("client", "voiceMicDevice", "",
                "Microphone device name (pick in the voice settings screen). Empty = Java's default device.");
        voiceMicDevice = pVoiceMic.getString();

        // Keep the client settings grouped in the file and GUI rather than
        // in alphabetical order.
        cfg.getCategory("client").setPropertyOrder(new ArrayList<>(Arrays.asList(
                "onePointSevenSplasherEnabled",
                "oceanAmbienceEnabled",
                "oceanAmbienceVolume",
                "classicGravelTextureEnabled",
                "modernMelonTextureEnabled",
                "styleLavaEnabled",
                "styleBlocksEnabled",
                "styleFoodEnabled",
                "styleBoatBrewingEnabled",
                "styleDiamondArmorEnabled",
                "stylePaintingsEnabled",
                "styleNoPumpkinBlurEnabled",
                "styleLiquidSoundsEnabled",
                "classicIronBlockEnabled",
                "classicCocoaEnabled",
                "classicWoolEnabled",
                "classicWaterEnabled",
                "classicFireEnabled",
                "classicPortalEnabled",
                "classicChestsEnabled",
                "classicDroppedItemsEnabled",
                "classicTitleScreenEnabled",
                "recipeBookEnabled",
                "recipeBookOpen",
                "recipeBookCraftableOnly",
                "customSkyEnabled",
                "constellationLinesEnabled",
                "weatherEffectsEnabled",
                "betaDarkness",
                "cullHiddenHangings",
                "rainSurfaceSoundsEnabled",
                "classicExplosionSoundEnabled",
                "classicHurtSoundEnabled",
                "classicFootstepsEnabled",
                "classicMobSoundsEnabled",
                "musicGap",
                "musicPool",
                "musicDisabledSongs",
                "itemInspectEnabled",
                "clockHudEnabled",
                "clockHudRequiresClockItem",
                "fullscreenWindowedEnabled",
                "fullscreenWindowedMonitor",
                "voiceChatClientEnabled",
                "voiceVolume",
                "voiceInputGain",
                "voiceMode",
                "voiceActivationThreshold",
                "voiceNoiseSuppression",
                "voiceMuted",
                "voiceDeafened",
                "voiceHudPosition",
                "voiceOcclusionEnabled",
                "voiceReverbEnabled",
                "voiceBitrate",
                "voiceMicDevice",
                "voicePlayerVolumes")));

        // --- gameplay settings ---
        final Property pSplashFix = cfg.get("gameplay", "itemSplashFixEnabled", true, "Enable improved item splash sounds.");
        final Property pCluster = cfg.get("gameplay", "itemSplashClusterThrottleTicks", 5, "Per-blockpos throttle in ticks on top of per-item anti-spam.");
        pCluster.setMinValue(0);
        pCluster.setMaxValue(40);
        final Property pVol = cfg.get("gameplay", "itemSplashVolume", 0.1, "Base volume for item splash sounds.");
        pVol.setMinValue(0.0);
        pVol.setMaxValue(1.0);
        final Property pBow = cfg.get("gameplay", "classicBowSoundsEnabled", false, "Enable classic Beta 1.7.3 bow firing and hitting sounds.");
        itemSplashFixEnabled = pSplashFix.getBoolean();
        itemSplashClusterThrottleTicks = Math.max(0, Math.min(40, pCluster.getInt()));
        itemSplashVolume = (float) Math.max(0.0, Math.min(1.0, pVol.getDouble()));
        classicBowSoundsEnabled = pBow.getBoolean();

        final Property pWorldBorderEnabled = cfg.get("gameplay", "worldBorderEnabled", false, "Enable world border enforcement. When disabled, players can travel infinitely.");
        final Property pWorldBorderRadius = cfg.get("gameplay", "worldBorderRadius", 10000, "World border radius in blocks from world center (0,0). Only applies if worldBorderEnabled is true.");
        pWorldBorderRadius.setMinValue(100);
        pWorldBorderRadius.setMaxValue(100000);
        worldBorderEnabled = pWorldBorderEnabled.getBoolean();
        worldBorderRadius = Math.max(100, Math.min(100000, pWorldBorderRadius.getInt()));

        final Property pVoiceEnabled = cfg.get("gameplay", "voiceChatEnabled", true,
                "Enable the built-in proximity voice chat relay on this server/world.");
        voiceChatEnabled = pVoiceEnabled.getBoolean();
        final Property pVoiceRadius = cfg.get("gameplay", "voiceChatRadius", 48,
                "How far voice carries, in blocks.");
        pVoiceRadius.setMinValue(8);
        pVoiceRadius.setMaxValue(128);
        voiceChatRadius = Math.max(8, Math.min(128, pVoiceRadius.getInt()));

        final Property pPortalReuse = cfg.get("gameplay", "portalReuseRadius", 512,
                "The Nether is 1:8, so even nearby Nether portals aim at Overworld points hundreds of blocks apart\n"
                + "and vanilla only searches 128 blocks before creating a brand-new portal in the wilderness.\n"
                + "When that search fails, reuse the nearest known (already-used) portal within this many blocks\n"
                + "instead. 0 disables.");
        pPortalReuse.setMinValue(0);
        pPortalReuse.setMaxValue(4096);
        portalReuseRadius = Math.max(0, Math.min(4096, pPortalReuse.getInt()));

        final Property pGoldBuff = cfg.get("gameplay", "goldGearBuffEnabled", true,
                "Buff gold gear: tools 150 durability + harvest level 2, armor factor 12, higher attack damage.\n"
                + "Requires a game restart (material stats are patched during startup).");
        // Material stats are patched during startup, so a change needs a restart.
        pGoldBuff.setRequiresMcRestart(true);
        goldGearBuffEnabled = pGoldBuff.getBoolean();

        final Property pBaneBuff = cfg.get("gameplay", "baneOfArthropodsBuffEnabled", true,
                "Bane of Arthropods bonuses: extra damage handling and cobweb harvesting/mining speed.");
        baneOfArthropodsBuffEnabled = pBaneBuff.getBoolean();

        blindnessBlindsMobsEnabled = cfg.get("gameplay", "blindnessBlindsMobsEnabled", true,
                "Blindness makes a mob lose track of anything more than 4 blocks away, so a splash of\n"
                        + "Blindness is an escape tool. Vanilla applies the effect to mobs with no effect at all.\n"
                        + "Targets within arm's reach are kept, so a blinded mob still fights back up close.")
                .getBoolean();

        signEditingEnabled = cfg.get("gameplay", "signEditingEnabled", true,
                "Right-clicking a placed sign with an empty hand reopens it for editing. Vanilla only offers\n"
                        + "the editor once, at placement, so a typo otherwise means breaking the sign and rewriting it.")
                .getBoolean();
        signFullLengthWireEnabled = cfg.get("gameplay", "signFullLengthWireEnabled", false,
                "Send full-length sign lines over the network. A vanilla or pre-1.0.13 client is KICKED the\n"
                        + "moment it receives a sign line over 15 characters, so leave this OFF until every player\n"
                        + "on the server runs a build with the raised decoder limit. While off, long sign lines are\n"
                        + "stored in full but shown truncated to 15 characters.")
                .getBoolean();

        voiceOcclusionEnabled = cfg.get("client", "voiceOcclusionEnabled", true,
                "Muffle voice chat by how much solid rock stands between you and the speaker, so someone in\n"
                        + "the next room sounds like it. Measured as thickness, not line of sight, and never fades\n"
                        + "to silence.")
                .getBoolean();
        voiceReverbEnabled = cfg.get("client", "voiceReverbEnabled", true,
                "Voices echo in caves and enclosed spaces, following the room YOU are standing in. Needs the\n"
                        + "OpenAL EFX extension; if the audio device lacks it the feature disables itself quietly\n"
                        + "and voice chat keeps working without reverb.")
                .getBoolean();

        final Property pSpawnLight = cfg.get("gameplay", "mobSpawnMaxLightLevel", 3,
                "Highest BLOCK light level a hostile mob may spawn at, counting only placed light such as\n"
                        + "torches, glowstone and lava. Moonlight is not block light, so lowering this makes a\n"
                        + "torch cover more ground without affecting how often an unlit field spawns at night.\n"
                        + "0 means a torch anywhere in range stops spawns; 7 and above restore vanilla.");
        pSpawnLight.setMinValue(0);
        pSpawnLight.setMaxValue(15);
        mobSpawnMaxLightLevel = Math.max(0, Math.min(15, pSpawnLight.getInt()));

        final Property pCanvasBudget = cfg.get("gameplay", "canvasAreaBudget", 96,
                "How many blocks of canvas (paintings turned into canvases with dye) one player may have\n"
                        + "hanging in the world at once. Canvases in chests do not count. 0 removes the limit.");
        pCanvasBudget.setMinValue(0);
        pCanvasBudget.setMaxValue(4096);
        canvasAreaBudget = Math.max(0, Math.min(4096, pCanvasBudget.getInt()));

        anvilRepairTweaksEnabled = cfg.get("gameplay", "anvilRepairTweaksEnabled", true,
                "BTB anvil overhaul: repair level cost capped at 20, progressive per-repair pricing and no\n\"Too Expensive!\" for genuine repairs. Corrupt-enchantment crash guards stay active regardless.").getBoolean();

        creatureUnstickEnabled = cfg.get("gameplay", "creatureUnstickEnabled", true,
                "Nudge an animal out of any block its hitbox overlaps when it is loaded. Vanilla rebuilds the\n"
                        + "hitbox from the saved position with rounding, so an animal that stood against a wall or\n"
                        + "fence can come back a hair inside it; collision then ignores that block and the animal\n"
                        + "walks into the wall (suffocating) or through the fence (escaping).")
                .getBoolean();
        petLiftOutEnabled = cfg.get("gameplay", "petLiftOutEnabled", true,
                "Tamed wolves, cats and horses never suffocate: a pet inside a block (sand or gravel fell on it,\n"
                        + "a tree grew, a piston pushed one in) is moved to the nearest free spot within three blocks\n"
                        + "instead, or waits there unharmed. A young animal, tamed or not, that grows into a block (a\n"
                        + "foal under a low roof) is moved out the same way. Untamed animals still suffocate.")
                .getBoolean();
        creeperHangingProtectionEnabled = cfg.get("gameplay", "creeperHangingProtectionEnabled", true,
                "A creeper's explosion no longer breaks item frames, paintings or canvases. The blocks still\n"
                        + "go as usual, and a frame or painting whose wall was blown away still drops.")
                .getBoolean();
        deathDropsWaitEnabled = cfg.get("gameplay", "deathDropsWaitEnabled", true,
                "Items a player drops at death do not despawn while that player is on the death screen, even\n"
                        + "for hours or across a log-out; vanilla's five minutes start when they respawn. Anyone can\n"
                        + "still pick them up, and lava, cactus and the void still destroy them.")
                .getBoolean();

        fogWeatherEnabled = cfg.get("gameplay", "fogWeatherEnabled", true,
                "Fog rolls in now and then as a weather event of its own, on a timer like rain's: a clear\n"
                        + "spell of 4-14 days, then 3-10 minutes of fog. Off stops new fog from starting;\n"
                        + "/weather fog still works.")
                .getBoolean();

        batColoniesEnabled = cfg.get("gameplay", "batColoniesEnabled", true,
                "Bats that roost near a cave's mouth live as a colony: they hang together by day, fly out\n"
                        + "as a flock on most nights and are home before sunrise. Any bat may peck a spider or\n"
                        + "silverfish once and fly off. Bats also spawn in caves above y 63. Off gives vanilla bats.")
                .getBoolean();

        swampPoolsEnabled = cfg.get("gameplay", "swampPoolsEnabled", true,
                "Swamps get their small pools and lily pads. 1.7 has the code for them, but a bug keeps it\n"
                        + "from ever laying one (fixed by Mojang in 1.8). Only chunks generated from now on get them;\n"
                        + "off gives 1.7.10's swamps.")
                .getBoolean();

        // Beta 1.7.3's own biomes. Worldgen, so only new regions are affected.
        betaRegionsEnabled = cfg.get("gameplay", "betaRegionsEnabled", true,
                "Rare, large regions of Beta 1.7.3's own biomes (Rainforest, Seasonal Forest, Shrubland, Tundra\n"
                        + "and the rest), with Beta's trees and per-block grass and leaf colours. A region is only placed\n"
                        + "where no chunk exists yet, so it never cuts across land already explored. Off stops new\n"
                        + "regions; land a region already generated stays as it is.")
                .getBoolean();
        final Property pBetaSpacing = cfg.get("gameplay", "betaRegionSpacing", 10000,
                "Blocks between Beta region candidates (one per square of this size). A world keeps the\n"
                        + "spacing and radius it started with; a change here applies to new worlds.");
        pBetaSpacing.setMinValue(2000);
        pBetaSpacing.setMaxValue(100000);
        betaRegionSpacing = Math.max(2000, Math.min(100000, pBetaSpacing.getInt()));

        final Property pBetaRadius = cfg.get("gameplay", "betaRegionRadius", 1100,
                "A Beta region's typical radius in blocks; its edge wanders about 40 % in and out.\n"
                        + "At most a quarter of the spacing.");
        pBetaRadius.setMinValue(200);
        pBetaRadius.setMaxValue(25000);
        betaRegionRadius = Math.max(200, Math.min(betaRegionSpacing / 4, pBetaRadius.getInt()));

        final Property pBetaIds = cfg.get("gameplay", "betaBiomeIdStart", 40,
                "First of the ten consecutive biome ids the Beta biomes use (40-49 by default). Must be free,\n"
                        + "and must not change for an existing world: chunks store biomes by id. Needs a restart.");
        pBetaIds.setMinValue(1);
        pBetaIds.setMaxValue(245);
        betaBiomeIdStart = Math.max(1, Math.min(245, pBetaIds.getInt()));

        // The history. Needs a restart.
        historyEnabled = cfg.get("gameplay", "historyEnabled", true,
                "Record who broke, placed, took, put, lit, killed and wrote what, where and when, under the\n"
                        + "world's btb_history folder. Ops read it with /btb inspect, /btb lookup, /btb who and /btb chest.\n"
                        + "Needs a restart.")
                .getBoolean();

        final Property pHistoryDays = cfg.get("gameplay", "historyRetentionDays", 90,
                "How many days of history to keep. Older days are deleted at start and once an hour.");
        pHistoryDays.setMinValue(1);
        pHistoryDays.setMaxValue(3650);
        historyRetentionDays = Math.max(1, Math.min(3650, pHistoryDays.getInt()));

        historyLogChat = cfg.get("gameplay", "historyLogChat", true,
                "Record chat messages in the history.").getBoolean();
        historyLogCommands = cfg.get("gameplay", "historyLogCommands", true,
                "Record player commands in the history (passwords redacted).").getBoolean();
        historyLogDropsAndPickups = cfg.get("gameplay", "historyLogDropsAndPickups", true,
                "Record items dropped and picked up by players.").getBoolean();
        historyLogInteractions = cfg.get("gameplay", "historyLogInteractions", true,
                "Record doors, fence gates, trapdoors, levers and buttons used by players.").getBoolean();
        historyLogFireAndLiquids = cfg.get("gameplay", "historyLogFireAndLiquids", true,
                "Record blocks burnt by fire and washed away by water or lava.").getBoolean();
        historyLogHoppers = cfg.get("gameplay", "historyLogHoppers", false,
                "Record what hoppers move, summed per container, item and minute. Off by default: a sorting\n"
                        + "system writes all day.")
                .getBoolean();
        historyLogPistons = cfg.get("gameplay", "historyLogPistons", false,
                "Record blocks moved by pistons. Off by default: a redstone clock writes all day.")
                .getBoolean();
        historyRollbackEnabled = cfg.get("gameplay", "historyRollbackEnabled", true,
                "Let ops undo recorded breaks, placements, blasts, fire, liquids and container changes with\n"
                        + "/btb rollback (previewed, confirmed, marked, reversible with /btb restore).")
                .getBoolean();
        clientAuditEnabled = cfg.get("gameplay", "clientAuditEnabled", true,
                "At every login, ask the player's client which mods and resource packs it runs (as /modlist\n"
                        + "and /resourcepack do) and write a MODS or RESOURCEPACK line to btb_logs when the answer\n"
                        + "changed. A client that does not answer within 30 s is logged too.")
                .getBoolean();
        final Property pFlagWords = cfg.get("gameplay", "clientAuditFlagWords", DEFAULT_CLIENT_AUDIT_FLAG_WORDS,
                "A mod or resource pack whose name contains one of these words writes an XRAY line (once a day\n"
                        + "per player) and tells the ops online. Only letters and digits are compared, ignoring case,\n"
                        + "so \"xray\" also catches \"X-Ray Mod\" and \"fgtXray\".");
        // A list equal to an earlier default gets the current default; an
        // edited list is kept.
        for (final String[] earlier : EARLIER_CLIENT_AUDIT_FLAG_WORDS) {
            if (java.util.Arrays.equals(pFlagWords.getStringList(), earlier)) {
                pFlagWords.set(DEFAULT_CLIENT_AUDIT_FLAG_WORDS);
                break;
            }
        }
        clientAuditFlagWords = pFlagWords.getStringList();
        final Property pLeftDiscord = cfg.get("gameplay", "leftDiscordMessage", DEFAULT_LEFT_DISCORD_MESSAGE,
                "What a player on the left-Discord list (/btb discord) sees when trying to join: they are not\n"
                        + "banned and only need to ask. One line per entry; § colours work.");
        // The first default text is replaced by the current one; an edited
        // text is kept.
        if (java.util.Arrays.equals(pLeftDiscord.getStringList(), FIRST_LEFT_DISCORD_MESSAGE)) {
            pLeftDiscord.set(DEFAULT_LEFT_DISCORD_MESSAGE);
        }
        leftDiscordMessage = pLeftDiscord.getStringList();
        endTrapEnabled = cfg.get("gameplay", "endTrapEnabled", false,
                "A player who steps into an End portal never reaches the End: they are sent to their spawn\n"
                        + "point (bed, else world spawn), taken off the whitelist and kicked with endTrapMessage. Each\n"
                        + "case is written to btb_logs and told to the ops online. Off by default.")
                .getBoolean();
        endTrapMessage = cfg.get("gameplay", "endTrapMessage", "Good try",
                "What the End trap's kick screen says (§ colours work).").getString();
        endTrapExemptOps = cfg.get("gameplay", "endTrapExemptOps", true,
                "Ops (permission 2, as /gamemode) walk into the End as normal while the End trap is on.").getBoolean();

        // Dynmap areas. An empty layer label falls back to its default.
        dynmapAreasEnabled = cfg.get("gameplay", "dynmapAreasEnabled", true,
                "Areas on the Dynmap web map, drawn on the map itself: the \"Draw area\" box (BTB's own web\n"
                + "component, listed in dynmap/configuration.txt) sends the corners through Dynmap's web chat with\n"
                + "the key from /btb area key, BTB keeps the areas in <world>/btb_areas.json and draws them again\n"
                + "at every start. Needs Dynmap on the server; without it nothing happens.").getBoolean();
        dynmapAreasCountryLabel = cfg.get("gameplay", "dynmapAreasCountryLabel", "Länder",
                "The Dynmap layer the countries (top-level areas, shown at every zoom) are listed under.").getString();
        if (dynmapAreasCountryLabel.trim().isEmpty()) {
            dynmapAreasCountryLabel = "Länder";
        }
        dynmapAreasRegionLabel = cfg.get("gameplay", "dynmapAreasRegionLabel", "Regioner",
                "The Dynmap layer the regions (areas inside a country, shown zoomed in) are listed under.").getString();
        if (dynmapAreasRegionLabel.trim().isEmpty()) {
            dynmapAreasRegionLabel = "Regioner";
        }
        dynmapAreasPlaceLabel = cfg.get("gameplay", "dynmapAreasPlaceLabel", "Platser",
                "The Dynmap layer the places (areas inside a region, shown zoomed in further) are listed under.").getString();
        if (dynmapAreasPlaceLabel.trim().isEmpty()) {
            dynmapAreasPlaceLabel = "Platser";
        }
        // Zoom levels 0-20; places never show from a lower zoom than regions.
        dynmapAreasRegionMinZoom = cfg.get("gameplay", "dynmapAreasRegionMinZoom", 4,
                "The Dynmap zoom level (0 = farthest out; the flat map goes to 6, the closest) from which regions\n"
                + "and their names are shown. Below it only countries show, with their names written large across\n"
                + "them. Counted from the closest zoom the default means: 1 = places, 2-3 = regions, 4-7 = countries.",
                0, 20).getInt();
        dynmapAreasPlaceMinZoom = cfg.get("gameplay", "dynmapAreasPlaceMinZoom", 6,
                "The Dynmap zoom level from which places and their names are shown; region names show between\n"
                + "the two thresholds.", 0, 20).getInt();
        if (dynmapAreasPlaceMinZoom < dynmapAreasRegionMinZoom) {
            dynmapAreasPlaceMinZoom = dynmapAreasRegionMinZoom;
        }
        dynmapAreasInstallWeb = cfg.get("gameplay", "dynmapAreasInstallWeb", true,
                "Copy the web component (btbareas.js) into dynmap/web/js when Dynmap starts, so it stays as new\n"
                + "as the mod. The two component lines in dynmap/configuration.txt are yours to add once;\n"
                + "/btb area shows them while they are missing.").getBoolean();
        dynmapAreasChatLanguage = cfg.get("gameplay", "dynmapAreasChatLanguage", "sv_SE",
                "The language (a lang file of this mod: sv_SE, en_US, lol_US) of what /btb area answers and of the\n"
                + "line the ops get when an area changes. These are translated on the server, so a client whose\n"
                + "jar is older than the feature reads them too.").getString().trim();
        if (dynmapAreasChatLanguage.isEmpty()) {
            dynmapAreasChatLanguage = "sv_SE";
        }

        final Property pPhotoChunks = cfg.get("gameplay", "photoSendChunksPerTick", 16,
                "How many 24 KB photo chunks the server sends per tick to all players together. 16 is up to\n"
                        + "7.7 MB/s (61 Mbit/s) of upload while players load photo galleries; a home connection\n"
                        + "with 20 Mbit/s upload wants about 4 (1.9 MB/s), so the pictures never crowd out the\n"
                        + "game's own packets. Photos are cached on each client after the first download.");
        pPhotoChunks.setMinValue(1);
        pPhotoChunks.setMaxValue(64);
        photoSendChunksPerTick = Math.max(1, Math.min(64, pPhotoChunks.getInt()));

        final Property pPhotoChunksPlayer = cfg.get("gameplay", "photoSendChunksPerTickPerPlayer", 4,
                "How many of those chunks one player may get per tick. 4 is up to 1.9 MB/s for that player.");
        pPhotoChunksPlayer.setMinValue(1);
        pPhotoChunksPlayer.setMaxValue(64);
        photoSendChunksPerTickPerPlayer = Math.max(1, Math.min(64, pPhotoChunksPlayer.getInt()));

        cfg.getCategory("gameplay").setPropertyOrder(new ArrayList<>(Arrays.asList(
                "itemSplashFixEnabled",
                "itemSplashClusterThrottleTicks",
                "itemSplashVolume",
                "classicBowSoundsEnabled",
                "worldBorderEnabled",
                "worldBorderRadius",
                "voiceChatEnabled",
                "voiceChatRadius",
                "portalReuseRadius",
                "goldGearBuffEnabled",
                "baneOfArthropodsBuffEnabled",
                "blindnessBlindsMobsEnabled",
                "signEditingEnabled",
                "signFullLengthWireEnabled",
                "mobSpawnMaxLightLevel",
                "canvasAreaBudget",
                "anvilRepairTweaksEnabled",
                "creatureUnstickEnabled",
                "petLiftOutEnabled",
                "creeperHangingProtectionEnabled",
                "deathDropsWaitEnabled",
                "fogWeatherEnabled",
                "batColoniesEnabled",
                "swampPoolsEnabled",
                "betaRegionsEnabled",
                "betaRegionSpacing",
                "betaRegionRadius",
                "betaBiomeIdStart",
                "historyEnabled",
                "historyRetentionDays",
                "historyLogChat",
                "historyLogCommands",
                "historyLogDropsAndPickups",
                "historyLogInteractions",
                "historyLogFireAndLiquids",
                "historyLogHoppers",
                "historyLogPistons",
                "historyRollbackEnabled",
                "clientAuditEnabled",
                "clientAuditFlagWords",
                "leftDiscordMessage",
                "endTrapEnabled",
                "endTrapMessage",
                "endTrapExemptOps",
                "dynmapAreasEnabled",
                "dynmapAreasCountryLabel",
                "dynmapAreasRegionLabel",
                "dynmapAreasPlaceLabel",
                "dynmapAreasRegionMinZoom",
                "dynmapAreasPlaceMinZoom",
                "dynmapAreasInstallWeb",
                "dynmapAreasChatLanguage",
                "photoSendChunksPerTick",
                "photoSendChunksPerTickPerPlayer")));

        if (cfg.hasChanged()) {
            cfg.save();
        }
    }
}
