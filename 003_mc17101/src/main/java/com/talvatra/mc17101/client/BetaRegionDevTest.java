/*
 * Runs a tick-driven script that creates or joins a world with Beta regions forced on, checks what
 * it finds, and writes a PASS/FAIL report and screenshots into the game directory. onClientTick
 * advances a step counter through advance (single player) or advanceServer (joining a local
 * server). next moves to the following step after a tick delay, and finish restores every changed
 * setting, writes the report and deletes the marker. Checks that need the server's world run on
 * the server thread in serverChecks, which publishes its text in serverResult and fills volatile
 * coordinates that later steps use for teleports and shots. Client checks go through check and
 * server checks through line; both write lines that begin PASS or FAIL and feed one total.
 */
package com.talvatra.mc17101.client;

import com.talvatra.mc17101.access.LightmapAccess;
import com.talvatra.mc17101.achievement.ModAchievements;
import com.talvatra.mc17101.block.ModBlocks;
import com.talvatra.mc17101.client.sound.ShoreSurvey;
import com.talvatra.mc17101.core.config.ModConfig;
import com.talvatra.mc17101.world.beta.BetaBiome;
import com.talvatra.mc17101.world.beta.BetaBiomes;
import com.talvatra.mc17101.world.beta.BetaClimate;
import com.talvatra.mc17101.world.beta.BetaEdge;
import com.talvatra.mc17101.world.beta.BetaRegions;
import com.talvatra.mc17101.world.beta.BetaSkyIsland;
import com.talvatra.mc17101.world.beta.BetaWorldGen;
import com.gtnewhorizon.gtnhlib.util.ServerThreadUtil;

import cpw.mods.fml.client.FMLClientHandler;
import cpw.mods.fml.common.FMLCommonHandler;
import cpw.mods.fml.common.eventhandler.SubscribeEvent;
import cpw.mods.fml.common.gameevent.TickEvent;
import cpw.mods.fml.relauncher.Side;
import cpw.mods.fml.relauncher.SideOnly;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import net.minecraft.block.Block;
import net.minecraft.block.material.Material;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiDisconnected;
import net.minecraft.client.gui.GuiMainMenu;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.ScreenShotHelper;
import net.minecraft.world.ColorizerFoliage;
import net.minecraft.world.ColorizerGrass;
import net.minecraft.world.EnumSkyBlock;
import net.minecraft.world.WorldServer;
import net.minecraft.world.WorldSettings;
import net.minecraft.world.WorldType;
import net.minecraft.world.biome.BiomeGenBase;
import net.minecraft.world.chunk.Chunk;
import net.minecraft.world.gen.ChunkProviderGenerate;
import net.minecraft.world.gen.MapGenCaves;

/**
 * Drives a scripted test through Beta regions when a marker file sits in the
 * game directory, and writes a pass/fail report and screenshots there.
 *
 * <p>Two modes, chosen by the marker's content: "server" joins a local dev
 * server and checks the synced climate; anything else runs the single-player
 * pass (server-side checks, screenshots, lightmaps).
 */
@SideOnly(Side.CLIENT)
public final class BetaRegionDevTest {

    /**
     * Its presence in the game directory turns the test on; finish deletes it so the next launch
     * starts normally.
     */
    private static final String MARKER = "btb_betaregion_devtest.txt";
    /**
     * Written by finish into the same directory, with the RESULT total inserted as its first line.
     */
    private static final String REPORT = "btb_betaregion_report.txt";
    /** Five minutes of ticks: a stuck step must not spin forever. */
    private static final int WATCHDOG_TICKS = 6000;

    private final Minecraft mc = Minecraft.func_71410_x();
    private final File marker;
    /**
     * Lines from the client checks and from the merged server text, kept in run order and written
     * out by finish.
     */
    private final List<String> report = new ArrayList<>();

    /**
     * Index into the switch of advance or advanceServer. next increments it, and finish sets it to
     * -1, which makes onClientTick return at once on every later tick.
     */
    private int step;
    /**
     * Ticks to skip before the next step runs, counted down in onClientTick; next(200) leaves two
     * hundred ticks for chunks and lighting to settle.
     */
    private int wait;
    /**
     * Title-screen ticks seen in step 0; connecting or creating the world waits until this reaches
     * 40. A failed join sets it to 100 so the retry skips that pause.
     */
    private int menuTicks;
    /**
     * Counts every END-phase tick, waiting ones included, against WATCHDOG_TICKS.
     */
    private int totalTicks;
    /**
     * Totals fed by check and by the PASS/FAIL prefixes of the server text; finish writes them as
     * the RESULT line.
     */
    private int passed;
    private int failed;

    /**
     * Config values held before step 0 overwrote them; finish writes them back only when
     * configChanged is set, so a run that never left the title screen leaves the config as it was.
     */
    private boolean savedEnabled;
    private int savedSpacing;
    private int savedRadius;
    private boolean configChanged;
    /**
     * NaN, -1 and null mean "not saved yet": finish restores each of these three only when step 16
     * or 21 stored a real value.
     */
    private float savedGamma = Float.NaN;
    private int savedDarkness = -1;
    private Boolean savedClouds;

    /** Found on the server thread, read here once its result arrives. */
    private volatile int nightY = -1;
    /**
     * Written last by serverChecks. Because it is volatile, once step 3 reads it as non-null,
     * every coordinate the server thread wrote before it is visible to the client thread too.
     */
    private volatile String serverResult;
    /**
     * Centre of the region nearest spawn. Both staying 0 is how step 3 and clientChecks tell that
     * the server checks found no region.
     */
    private volatile int centerX;
    private volatile int centerZ;
    /**
     * Screenshot spot 40 blocks outside the east edge; edgeYaw makes the camera face back toward
     * the centre.
     */
    private volatile int edgeX;
    private volatile int edgeZ;
    private volatile float edgeYaw;
    /**
     * Points exactly on the east and south edge, used for the straight-down shots from step 21 on;
     * the east one also anchors edgeColourCheck.
     */
    private volatile int edgeEastX;
    private volatile int edgeEastZ;
    private volatile int edgeSouthX;
    private volatile int edgeSouthZ;
    /**
     * Starts at 80 so the first teleport still has a height if the server checks stop before
     * measuring the centre's surface.
     */
    private volatile int surfaceY = 80;
    private volatile int snowX;
    private volatile int snowZ;
    /**
     * Stays -1 until snowChecks finds a cold spot; step 7 ends the run while it is still negative.
     */
    private volatile int snowY = -1;
    private volatile int caveX;
    /**
     * Stays -1 until caveChecks finds an open cave spot, and is set back to -1 if no spot has any
     * view; step 9 ends the run while it is negative.
     */
    private volatile int caveY = -1;
    private volatile int caveZ;
    private volatile float caveYaw;
    /**
     * Null until the task queued in step 7 runs on the server thread, so the achievement check in
     * step 9 fails if that task has not run by then.
     */
    private volatile Boolean betaAchievement;
    /**
     * Monolith column, set by easterEggChecks and used by steps 11 and 12 for the teleport and the
     * chunk wait.
     */
    private volatile int monoX;
    private volatile int monoZ;
    private volatile int islandX;
    /**
     * Stays -1 until easterEggChecks places the island; step 11 ends the run while it is negative.
     */
    private volatile int islandY = -1;
    private volatile int islandZ;
    /**
     * Ticks spent in a chunk-loading step; reaching 600 moves on even if some chunks never arrive.
     */
    private int loadTicks;
    /**
     * While set, onClientTick rewrites the player's rotation to lookYaw and lookPitch every tick,
     * so the view stays put between teleport and screenshot.
     */
    private boolean holdLook;
    private float lookYaw;
    private float lookPitch;

    /**
     * Fixed by the marker's content at registration; selects advanceServer or advance for the
     * whole run.
     */
    private final boolean serverMode;
    /**
     * Connection attempts so far; step 1 gives up and finishes once this reaches 30.
     */
    private int joinTries;

    private BetaRegionDevTest(File marker, boolean serverMode) {
        this.marker = marker;
        this.serverMode = serverMode;
    }

    /** Does nothing unless the marker file is there. */
    public static void registerIfRequested() {
        // The marker is looked up in the same client directory that finish later writes the report
        // to and deletes the marker from.
        File marker = new File(Minecraft.func_71410_x().field_71412_D, MARKER);
        if (!marker.isFile()) {
            return;
        }
        // "server" joins the local dev server; anything else tests single-player.
        boolean server = false;
        // Any read failure leaves server false, so an unreadable marker runs the single-player
        // pass.
        try {
            server = new String(Files.readAllBytes(marker.toPath()),
                    "UTF-8").contains("server");
        } catch (Exception ignored) {
        }
        // Registered on the FML bus; after finish the instance stays registered but does nothing,
        // because step is -1.
        FMLCommonHandler.instance().bus().register(new BetaRegionDevTest(marker, server));
    }

    private void advanceServer() {
        switch (step) {
            case 0: {
                // At the title screen, connect straight to the dev server.
                if (!(mc.field_71462_r instanceof GuiMainMenu)) {
                    return;
                }
                if (++menuTicks < 40) {
                    return;
                }
                joinTries++;
                // The connection starts from a fresh title-screen instance; next(0) then polls the
                // outcome from the very next tick.
                FMLClientHandler.instance().setupServerList();
                FMLClientHandler.instance().connectToServer(new GuiMainMenu(),
                        new ServerData("dev server", "127.0.0.1:25565"));
                next(0);
                return;
            }
            case 1: {
                // Connected means both client fields are non-null and no screen is shown; any
                // screen other than a disconnect screen just keeps the step waiting.
                if (mc.field_71441_e != null && mc.field_71439_g != null
                        && mc.field_71462_r == null) {
                    report.add("--- connected on try " + joinTries);
                    next(40);
                    return;
                }
                if (!(mc.field_71462_r instanceof GuiDisconnected)) {
                    return;
                }
                if (joinTries >= 30) {
                    report.add("could not connect after " + joinTries + " tries");
                    finish();
                    return;
                }
                // Back to step 0 with menuTicks already past 40: after the 40-tick wait, the first
                // title-screen tick connects again at once.
                mc.func_147108_a(new GuiMainMenu());
                step = 0;
                wait = 40;
                menuTicks = 100;
                return;
            }
            case 2: { // Did the server's seed reach us?
                BetaClimate climate = BetaClimate.client();
                check("the dedicated server sent its Beta climate seed at login",
                        climate != null, climate == null ? "none" : "received");
                if (climate != null) {
                    // Floored so negative coordinates land in the right block column: -0.5 gives
                    // -1, not 0.
                    int x = (int) Math.floor(mc.field_71439_g.field_70165_t);
                    int z = (int) Math.floor(mc.field_71439_g.field_70161_v);
                    BetaBiome biome = BetaBiomes.of(climate.kindAt(x, z));
                    // The biome's grass colour at y 64 must equal the colour computed straight
                    // from the synced climate's temperature and humidity at the same column.
                    int colour = biome.func_150558_b(x, 64, z);
                    int expected = ColorizerGrass.func_77480_a(climate.temperatureAt(x, z),
                            climate.humidityAt(x, z));
                    check("the client colours Beta grass from that seed", colour == expected,
                            String.format(Locale.ROOT, "%s at the player: #%06X",
                                    biome.field_76791_y, colour));
                    // Snowfall on the client follows the synced biome kind at every height.
                    boolean snowBiome = biome.kind == BetaBiome.Kind.TAIGA
                            || biome.kind == BetaBiome.Kind.TUNDRA;
                    int wrong = 0;
                    // y from 48 to 200 in steps of 8 gives the 20 heights named in the detail. A
                    // value under 0.15 counts as snowfall and must agree at every height with
                    // whether the kind is taiga or tundra.
                    for (int y = 48; y <= 200; y += 8) {
                        if (snowBiome != (biome.func_150564_a(x, y, z) < 0.15F)) {
                            wrong++;
                        }
                    }
                    check("the client's snowfall follows the synced Beta biome", wrong == 0,
                            wrong + " of 20 heights wrong"
                                    + "; " + biome.kind
                                    + (snowBiome ? ", snow" : ", rain"));
                }
                // Five ticks later the default branch calls finish and writes the report.
                next(5);
                return;
            }
            default:
                finish();
        }
    }

    @SubscribeEvent
    public void onClientTick(TickEvent.ClientTickEvent event) {
        // Only the END phase is used, so each game tick runs at most one step; a negative step
        // means finish has already run.
        if (event.phase != TickEvent.Phase.END || step < 0) {
            return;
        }
        // Counted before the wait check, so long waits also run down the watchdog.
        if (++totalTicks > WATCHDOG_TICKS) {
            report.add("WATCHDOG: stuck at step " + step);
            finish();
            return;
        }
        if (holdLook && mc.field_71439_g != null) {
            // Hold the gaze where the next shot needs it.
            mc.field_71439_g.field_70177_z = mc.field_71439_g.field_70126_B = lookYaw;
            mc.field_71439_g.field_70125_A = mc.field_71439_g.field_70127_C = lookPitch;
        }
        if (wait > 0) {
            wait--;
            return;
        }
        // Any throwable from a step is written with its stack into the report and ends the run
        // through finish, so the changed settings are still restored.
        try {
            if (serverMode) {
                advanceServer();
            } else {
                advance();
            }
        } catch (Throwable t) {
            report.add("EXCEPTION at step " + step + ": " + t);
            for (StackTraceElement e : t.getStackTrace()) {
                report.add("    at " + e);
            }
            finish();
        }
    }

    /**
     * Single-player script. Each location follows the same pattern: teleport and set the gaze,
     * wait 20 ticks, poll clientChunksAround for up to 600 ticks, wait 200 more, then take the
     * shot and move on. Steps that need a spot the server checks never set end the run early.
     */
    private void advance() {
        switch (step) {
            case 0: { // Title menu: switch on, then make a fresh world
                if (!(mc.field_71462_r instanceof GuiMainMenu)) {
                    return;
                }
                if (++menuTicks < 40) {
                    return;
                }
                // Saved before the overwrite so finish can put them back; configChanged records
                // that the save happened.
                savedEnabled = ModConfig.betaRegionsEnabled;
                savedSpacing = ModConfig.betaRegionSpacing;
                savedRadius = ModConfig.betaRegionRadius;
                configChanged = true;
                ModConfig.betaRegionsEnabled = true;
                // Spacing 3000 and radius 700 are the values runServerChecks then expects the new
                // world's regions to report.
                ModConfig.betaRegionSpacing = 3000;
                ModConfig.betaRegionRadius = 700;
                // Forces the monolith and the sky island into regions, which easterEggChecks
                // needs; finish clears it again.
                BetaRegions.forceEasterEggs = true;
                check("the ten Beta biomes are registered", BetaBiomes.available(),
                        "ids from " + ModConfig.betaBiomeIdStart);
                // Creates a new world with seed 1710; step 1 then waits until the world is
                // entered.
                mc.func_71371_a("btbbetaregion", "btbbetaregion",
                        new WorldSettings(1710L, WorldSettings.GameType.CREATIVE, true, false,
                                WorldType.field_77137_b).func_77166_b());
                next(0);
                return;
            }
            case 1: { // In the world
                if (mc.field_71441_e == null || mc.field_71439_g == null
                        || mc.field_71462_r != null) {
                    return;
                }
                // Freeze the sky and stop mobs, so scenes stay still and framed.
                mc.field_71439_g.func_71165_d("/gamerule doDaylightCycle false");
                mc.field_71439_g.func_71165_d("/gamerule doMobSpawning false");
                mc.field_71439_g.func_71165_d("/time set 6000");
                mc.field_71439_g.func_71165_d("/weather clear 999999");
                // Turned on here and turned off again in finish.
                mc.field_71474_y.field_74319_N = true;
                next(40);
                return;
            }
            case 2: { // Run the server-side checks on the server thread
                // Queues serverChecks on the server thread; step 3 then polls serverResult every
                // tick until it is set.
                ServerThreadUtil.addScheduledTask(this::serverChecks);
                next(5);
                return;
            }
            case 3: { // Fold in the server thread's measurements
                if (serverResult == null) {
                    return; // the server checks have not finished yet
                }
                // Each server line is copied into the report in order and counted by its PASS or
                // FAIL prefix, so the server's results join the same total as the client's own
                // checks.
                for (String line : serverResult.split("\n")) {
                    if (line.startsWith("PASS ")) {
                        passed++;
                    } else if (line.startsWith("FAIL ")) {
                        failed++;
                    }
                    report.add(line);
                }
                // The client checks sample around the centre, so they run only after the server
                // has stored it.
                clientChecks();
                // Both zero means runServerChecks returned before finding a region; a region
                // centred exactly at 0,0 would be taken the same way.
                if (centerX == 0 && centerZ == 0) {
                    finish();
                    return;
                }
                // A pass of screenshots inside the region.
                mc.field_71439_g.field_71075_bZ.field_75100_b = true;
                mc.field_71439_g.func_71016_p();
                // The camera goes 40 blocks above the centre's surface, looking along yaw 0 with
                // pitch 25, down into the region.
                mc.field_71439_g.func_71165_d("/tp " + centerX + " " + (surfaceY + 40)
                        + " " + centerZ);
                lookYaw = 0;
                lookPitch = 25;
                holdLook = true;
                loadTicks = 0;
                next(20);
                return;
            }
            case 4: { // wait for the terrain around the region to arrive
                // Moves on once every chunk within 48 blocks has reached the client, or after 600
                // polls; either way another 200 ticks pass before the shot.
                if (clientChunksAround(centerX, centerZ) || ++loadTicks >= 600) {
                    next(200); // then let the lighting settle
                } else {
                    return;
                }
                return;
            }
            case 5: {
                shot("br01_inside");
                // 30 blocks above the centre's surface height (not the edge's own), 40 blocks east
                // of the edge, facing edgeYaw.
                mc.field_71439_g.func_71165_d("/tp " + edgeX + " " + (surfaceY + 30) + " " + edgeZ);
                lookYaw = edgeYaw;
                lookPitch = 20;
                loadTicks = 0;
                next(20);
                return;
            }
            case 6: {
                if (clientChunksAround(edgeX, edgeZ) || ++loadTicks >= 600) {
                    next(200);
                } else {
                    return;
                }
                return;
            }
            case 7: {
                shot("br02_edge");
                // The achievement is read on the server thread.
                ServerThreadUtil.addScheduledTask(() -> {
                    for (Object entry : MinecraftServer.func_71276_C().func_71203_ab().field_72404_b) {
                        betaAchievement = ((EntityPlayerMP) entry).func_147099_x()
                                .func_77443_a(ModAchievements.BETA_REGION);
                    }
                });
                // No cold spot was measured, so the snow, cave, island and night steps cannot run.
                if (snowY < 0) {
                    finish();
                    return;
                }
                // Rain is turned on for the snow shot; step 9 sets the weather clear again.
                mc.field_71439_g.func_71165_d("/weather rain 999999");
                mc.field_71439_g.func_71165_d("/tp " + snowX + " " + (snowY + 25)
                        + " " + snowZ);
                lookYaw = 45;
                lookPitch = 30;
                loadTicks = 0;
                next(20);
                return;
            }
            case 8: {
                if (clientChunksAround(snowX, snowZ) || ++loadTicks >= 600) {
                    next(200);
                } else {
                    return;
                }
                return;
            }
            case 9: {
                shot("br03_snow");
                check("\"Back in Beta\" is awarded for standing in a Beta region",
                        Boolean.TRUE.equals(betaAchievement),
                        "unlocked " + betaAchievement);
                if (caveY < 0) {
                    finish();
                    return;
                }
                mc.field_71439_g.func_71165_d("/weather clear 999999");
                // A potion effect is given for the cave shot and cleared again in step 11.
                mc.field_71439_g.func_71165_d("/effect @p 16 999 0");
                // Block centre in x and z, feet at caveY, the lowest of the three air blocks
                // caveChecks required; caveYaw is the direction with the longest open view.
                mc.field_71439_g.func_71165_d(String.format(Locale.ROOT,
                        "/tp %.1f %.1f %.1f", caveX + 0.5, (double) caveY, caveZ + 0.5));
                lookYaw = caveYaw;
                lookPitch = 5;
                loadTicks = 0;
                next(20);
                return;
            }
            case 10: {
                if (clientChunksAround(caveX, caveZ) || ++loadTicks >= 600) {
                    next(200);
                } else {
                    return;
                }
                return;
            }
            case 11: {
                shot("br04_cave");
                if (islandY < 0) {
                    finish();
                    return;
                }
                mc.field_71439_g.func_71165_d("/effect @p clear");
                mc.field_71439_g.func_71165_d(String.format(Locale.ROOT,
                        "/tp %.1f %.1f %.1f", monoX - 69.5, 96.0, monoZ + 0.5));
                lookYaw = -90;
                lookPitch = 2;
                loadTicks = 0;
                next(20);
                return;
            }
            case 12: {
                if (clientChunksAround(monoX, monoZ) || ++loadTicks >= 600) {
                    next(200);
                } else {
                    return;
                }
                return;
            }
            case 13: {
                shot("br05_monolith");
                // Under the island, looking at its underside.
                mc.field_71439_g.func_71165_d(String.format(Locale.ROOT,
                        "/tp %.1f %.1f %.1f",
                        islandX - 89.5, islandY - 12.0, islandZ + 0.5));
                lookYaw = -90;
                lookPitch = -8;
                loadTicks = 0;
                next(20);
                return;
            }
            case 14: {
                if (clientChunksAround(islandX, islandZ) || ++loadTicks >= 600) {
                    next(200);
                } else {
                    return;
                }
                return;
            }
            case 15: {
                shot("br06_sky_island");
                // Above the island, looking down on its top.
                mc.field_71439_g.func_71165_d(String.format(Locale.ROOT,
                        "/tp %.1f %.1f %.1f",
                        islandX - 69.5, islandY + 40.0, islandZ + 0.5));
                // Yaw stays at -90 from step 13; only pitch changes. There is no separate chunk
                // wait here, because step 14 already waited for the island's chunks.
                lookPitch = 28;
                next(100);
                return;
            }
            case 16: {
                shot("br07_sky_island_top");
                // Night with the brightest slider and the darkness setting at "as elsewhere".
                savedGamma = mc.field_71474_y.field_74333_Y;
                savedDarkness = ModConfig.betaDarkness;
                mc.field_71474_y.field_74333_Y = 1.0F;
                // Darkness 0 is the "as elsewhere" setting; steps 19 to 21 then test 0, 1 (half
                // Beta) and 2 (as Beta) in that order.
                ModConfig.betaDarkness = 0;
                mc.field_71439_g.func_71165_d("/time set 18000");
                // placeNightLamps runs on the server thread and sets nightY last; step 17 waits
                // for it.
                ServerThreadUtil.addScheduledTask(this::placeNightLamps);
                next(20);
                return;
            }
            case 17: {
                if (nightY < 0) {
                    return;
                }
                mc.field_71439_g.func_71165_d(String.format(Locale.ROOT,
                        "/tp %.1f %.1f %.1f", centerX + 0.5, nightY + 4.0, centerZ + 0.5));
                lookYaw = 0;
                lookPitch = 14;
                loadTicks = 0;
                next(20);
                return;
            }
            case 18: {
                if (clientChunksAround(centerX, centerZ) || ++loadTicks >= 600) {
                    next(200);
                } else {
                    return;
                }
                return;
            }
            case 19: {
                // Open sky with no block light is entry 15 × 16 + 0 = 240 of the table. The
                // vanilla night must stay blue, with blue above red by more than 30.
                int[] sky = lightmap(15, 0);
                check("Beta region, setting \"as elsewhere\": the night keeps vanilla's blue lightmap",
                        sky[2] - sky[0] > 30, "open sky at midnight, brightest slider: " + rgb(sky));
                shot("br08_night_vanilla");
                // The 40-tick wait gives the new darkness setting time to show in the lightmap
                // before step 20 reads it.
                ModConfig.betaDarkness = 1;
                next(40);
                return;
            }
            case 20: {
                // Expected value for half Beta: Beta's level-4 light is 0.129, skyOnly turns that
                // into 0.0764, and the slider curve at 0.5 gives about 0.249. Every channel must
                // then be within 4 of 0.249 × 255 ≈ 64.
                float half = sliderCurve(skyOnly(betaTable(4)), 0.5F);
                int[] sky = lightmap(15, 0);
                // The darkness blend's weight must exceed 0.99 as well, not only the colour.
                check("Beta region, half Beta: the night is Beta's grey sky with half the slider",
                        BetaDarkness.INSTANCE.weightForTest() > 0.99F
                                && near(sky, half * 255, 4),
                        String.format(Locale.ROOT, "weight %.2f, open sky at midnight %s, "
                                + "expected %.0f", BetaDarkness.INSTANCE.weightForTest(),
                                rgb(sky), half * 255));
                shot("br09_night_half");
                ModConfig.betaDarkness = 2;
                next(40);
                return;
            }
            case 21: {
                // As Beta, every sky channel must be within 3 of 0.129 × 255 ≈ 33 whatever the
                // slider says. With no light at all, red must stay at 17 or below, and block light
                // 8 must stay warm, with red above blue by more than 20.
                float beta = betaTable(4);
                int[] sky = lightmap(15, 0);
                // Entries 0 and 8 of the table: no light at all, and block light 8 with no sky
                // light.
                int[] dark = lightmap(0, 0);
                int[] torch = lightmap(0, 8);
                check("Beta region, as Beta: the slider does nothing, Beta's own brightness,"
                                + " torches still warm",
                        near(sky, beta * 255, 3) && dark[0] <= 17
                                && torch[0] - torch[2] > 20,
                        String.format(Locale.ROOT, "open sky at midnight %s (Beta %.0f), "
                                + "dark %s, torch-lit %s", rgb(sky), beta * 255,
                                rgb(dark), rgb(torch)));
                shot("br10_night_beta");
                // Gamma and darkness are put back here, so the daytime edge shots use the player's
                // own settings.
                mc.field_71474_y.field_74333_Y = savedGamma;
                ModConfig.betaDarkness = savedDarkness;
                // No clouds in the shots from above.
                savedClouds = mc.field_71474_y.field_74345_l;
                mc.field_71474_y.field_74345_l = false;
                mc.field_71439_g.func_71165_d("/time set 6000");
                mc.field_71439_g.func_71165_d(String.format(Locale.ROOT,
                        "/tp %.1f 170.0 %.1f", edgeEastX + 0.5, edgeEastZ + 0.5));
                lookYaw = 0;
                lookPitch = 90;       // straight down
                loadTicks = 0;
                next(20);
                return;
            }
            case 22: {
                if (clientChunksAround(edgeEastX, edgeEastZ) || ++loadTicks >= 600) {
                    next(200);
                } else {
                    return;
                }
                return;
            }
            case 23: {
                // Reads client chunks at the east edge, which step 22 waited for, before the shot
                // is taken.
                edgeColourCheck();
                shot("br11_edge_east_above");
                mc.field_71439_g.func_71165_d(String.format(Locale.ROOT,
                        "/tp %.1f 170.0 %.1f", edgeSouthX + 0.5, edgeSouthZ + 0.5));
                loadTicks = 0;
                next(20);
                return;
            }
            case 24: {
                if (clientChunksAround(edgeSouthX, edgeSouthZ) || ++loadTicks >= 600) {
                    next(200);
                } else {
                    return;
                }
                return;
            }
            case 25: {
                shot("br12_edge_south_above");
                // Five ticks later the default branch calls finish.
                next(5);
                return;
            }
            default:
                finish();
        }
    }

    /**
     * The grass colour at the region's east edge, on the client: just inside
     * it must meet the neighbour's colour, and 40 blocks in it must be Beta's
     * own. Also checks how often the edge band is worked out, and that chunks
     * skipped as out of the band's reach really are.
     */
    private void edgeColourCheck() {
        // Picks the client edge whose centre matches the region the server found; if several
        // match, the last one in the array wins.
        BetaEdge edge = null;
        for (BetaEdge candidate : BetaEdgeClient.edgesForTest()) {
            if (candidate.centerX == centerX && candidate.centerZ == centerZ) {
                edge = candidate;
            }
        }
        BetaClimate climate = BetaClimate.client();
        if (edge == null || climate == null) {
            check("the client knows the region's edge", false,
                    BetaEdgeClient.edgesForTest().length + " edges, climate " + (climate != null));
            return;
        }
        int samples = 0;
        int close = 0;
        double blendedSteps = 0;
        double rawSteps = 0;
        int deep = 0;
        int deepExact = 0;
        StringBuilder farSteps = new StringBuilder();
        // edgeAt(0) is the distance to the edge due east. Dividing 6 by it makes each k about six
        // blocks of arc, so k from -10 to 10 gives 21 rays covering about 120 blocks around the
        // east point.
        double reach = edge.edgeAt(0);
        for (int k = -10; k <= 10; k++) {
            double a = k * 6.0 / reach; // about six blocks along the edge per step
            double at = edge.edgeAt(a);
            double cx = Math.cos(a);
            double cz = Math.sin(a);
            // Three points on each ray: 2 blocks inside the edge, 2 blocks outside, and 40 blocks
            // inside. Math.floor keeps negative offsets in the right block.
            int inX = centerX + (int) Math.floor(cx * (at - 2));
            int inZ = centerZ + (int) Math.floor(cz * (at - 2));
            int outX = centerX + (int) Math.floor(cx * (at + 2));
            int outZ = centerZ + (int) Math.floor(cz * (at + 2));
            int deepX = centerX + (int) Math.floor(cx * (at - 40));
            int deepZ = centerZ + (int) Math.floor(cz * (at - 40));
            // Rays whose points lie in chunks the client does not hold are skipped, not counted.
            if (!clientChunkLoaded(inX, inZ) || !clientChunkLoaded(outX, outZ)
                    || !clientChunkLoaded(deepX, deepZ)) {
                continue;
            }
            BiomeGenBase inside = mc.field_71441_e.func_72807_a(inX, inZ);
            BiomeGenBase outside = mc.field_71441_e.func_72807_a(outX, outZ);
            // A ray is a sample only when its inner point is Beta and its outer point is not.
            if (!(inside instanceof BetaBiome) || outside instanceof BetaBiome) {
                continue;
            }
            samples++;
            int neighbour = outside.func_150558_b(outX, 64, outZ);
            int blended = inside.func_150558_b(inX, 64, inZ);
            // The unblended colour is the plain climate colour passed through the biome's colour
            // hook; it shows how big the step to the neighbour would be without the blend.
            int raw = inside.getModdedBiomeGrassColor(
                    ColorizerGrass.func_77480_a(climate.temperatureAt(inX, inZ),
                            climate.humidityAt(inX, inZ)));
            int step = channelStep(blended, neighbour);
            blendedSteps += step;
            rawSteps += channelStep(raw, neighbour);
            // A step of 16 or less in every channel counts as close. Larger steps are listed with
            // the neighbour biomes that edge.neighbours reports and the depth at the inner point.
            if (step <= 16) {
                close++;
            } else {
                int[] ids = new int[4];
                float[] shares = new float[4];
                int count = edge.neighbours(inX, inZ, ids, shares);
                StringBuilder names = new StringBuilder();
                for (int n = 0; n < count; n++) {
                    names.append(n == 0 ? "" : "/").append(BiomeGenBase.func_150568_d(ids[n]).field_76791_y);
                }
                farSteps.append(String.format(Locale.ROOT, " [%d at %d,%d: outside %s, turning from %s, "
                        + "depth in %.1f]", step, inX, inZ, outside.field_76791_y, names,
                        edge.depthAt(inX, inZ)));
            }
            BiomeGenBase deepBiome = mc.field_71441_e.func_72807_a(deepX, deepZ);
            // Deep points must have a depth above 33, so they lie past the blended band; there
            // both grass and foliage must equal the raw climate colours exactly.
            if (deepBiome instanceof BetaBiome && edge.depthAt(deepX, deepZ) > 33) {
                deep++;
                double t = climate.temperatureAt(deepX, deepZ);
                double h = climate.humidityAt(deepX, deepZ);
                if (deepBiome.func_150558_b(deepX, 64, deepZ)
                        == deepBiome.getModdedBiomeGrassColor(ColorizerGrass.func_77480_a(t, h))
                        && deepBiome.func_150571_c(deepX, 64, deepZ)
                        == deepBiome.getModdedBiomeFoliageColor(ColorizerFoliage.func_77470_a(t, h))) {
                    deepExact++;
                }
            }
        }
        // Passes with at least 10 samples, at least 85% of them close, and every deep point exact;
        // for example, 20 samples need 17 close.
        check("grass meets the neighbour's colour at the region's edge, and is Beta's own"
                        + " 40 blocks in",
                samples >= 10 && close >= samples * 0.85 && deep > 0 && deepExact == deep,
                String.format(Locale.ROOT, "%d points along the east edge: step to the neighbour"
                                + " %.1f on average (%.1f without the blend), %d within 16; "
                                + "%d of %d exact 40 blocks in; the edge's vanilla grid took "
                                + "%.0f ms%s",
                        samples, samples == 0 ? 0.0 : blendedSteps / samples,
                        samples == 0 ? 0.0 : rawSteps / samples, close,
                        deepExact, deep, BetaRegions.edgeMillis, farSteps));
        // Tint 2x2 chunks at the east edge with a 3x3 blend around each column,
        // and count how often the edge band is filled meanwhile.
        int eastChunkX = (centerX + (int) Math.floor(reach) - 8) >> 4;
        int eastChunkZ = centerZ >> 4;
        // The fill counter is read before and after, so only fills caused by the loop below count.
        long fillsBefore = BetaEdgeClient.fillsForTest();
        // A fixed colour passed to every grass call; only the number of band fills is checked, not
        // the colours returned.
        int beta = 0x7FB238;
        // Two by two chunks starting 8 blocks inside the east edge's chunk. Each column asks for
        // its 3x3 neighbourhood, so the asks run one block past each side and touch 4x4 chunks.
        for (int cx = eastChunkX; cx <= eastChunkX + 1; cx++) {
            for (int cz = eastChunkZ; cz <= eastChunkZ + 1; cz++) {
                for (int x = cx << 4; x < (cx << 4) + 16; x++) {
                    for (int z = cz << 4; z < (cz << 4) + 16; z++) {
                        for (int dx = -1; dx <= 1; dx++) {
                            for (int dz = -1; dz <= 1; dz++) {
                                BetaEdgeClient.grass(beta, x + dx, z + dz);
                            }
                        }
                    }
                }
            }
        }
        // 32 × 32 columns × 9 asks is 9216 calls, which may cause at most 24 fills.
        long fills = BetaEdgeClient.fillsForTest() - fillsBefore;
        check("the edge band is worked out about once per chunk while a 3x3 blend crosses"
                        + " chunk borders",
                fills <= 24L,
                fills + " fills meshing 2x2 chunks (4x4 touched), 9 asks per column");
        // Every chunk skipped as out of the band's reach must really hold no band column.
        int chunks = 0;
        int skipped = 0;
        int wrong = 0;
        String firstWrong = "";
        // Scans chunks across 1.45 radii each way: 1015 blocks for radius 700, about 127 chunks
        // from side to side.
        int span = (int) (edge.radius * 1.45);
        for (int cx = (centerX - span) >> 4; cx <= (centerX + span) >> 4; cx++) {
            for (int cz = (centerZ - span) >> 4; cz <= (centerZ + span) >> 4; cz++) {
                chunks++;
                // Chunks the edge reports as possibly touching the band are left out; only the
                // skipped ones are scanned column by column.
                if (edge.mayTouchBand(cx, cz)) {
                    continue;
                }
                skipped++;
                for (int lx = 0; lx < 16; lx++) {
                    for (int lz = 0; lz < 16; lz++) {
                        double depth = edge.depth((cx << 4) + lx, (cz << 4) + lz);
                        // A column counts as band when its depth is a number in [-2, 32); a NaN
                        // depth is ignored.
                        if (!Double.isNaN(depth) && depth < 32 && depth >= -2) {
                            wrong++;
                            if (firstWrong.isEmpty()) {
                                firstWrong = String.format(Locale.ROOT,
                                        " (chunk %d,%d depth %.1f)", cx, cz, depth);
                            }
                        }
                    }
                }
            }
        }
        // Also needs at least one skipped chunk, so a test that skips nothing cannot pass.
        check("chunks the band cannot reach are skipped without missing one it does",
                wrong == 0 && skipped > 0,
                chunks + " chunks, " + skipped + " skipped, " + wrong
                        + " band columns in skipped chunks" + firstWrong);
    }

    /**
     * Same chunk test as the last clause of clientChunksAround, for a single column.
     */
    private boolean clientChunkLoaded(int x, int z) {
        return !mc.field_71441_e.func_72938_d(x, z).func_76621_g();
    }

    /** The widest step between two colours, per channel. */
    private static int channelStep(int a, int b) {
        // Shifts 0, 8 and 16 pick the low three bytes. Example: 0x102030 against 0x0F2535 gives 1,
        // 5 and 5 per channel, so 5.
        int worst = 0;
        for (int shift = 0; shift <= 16; shift += 8) {
            worst = Math.max(worst, Math.abs(((a >> shift) & 255) - ((b >> shift) & 255)));
        }
        return worst;
    }

    /** Three glowstone lamps just south of the centre, for the night shots. */
    private void placeNightLamps() {
        // Dimension 0 of the server. The chunks from 2 west to 2 east and 2 north to 3 south of
        // the centre are requested, reaching the lamps at z + 14, before any block is placed.
        WorldServer world = MinecraftServer.func_71276_C().func_71218_a(0);
        for (int cx = (centerX >> 4) - 2; cx <= (centerX >> 4) + 2; cx++) {
            for (int cz = (centerZ >> 4) - 2; cz <= (centerZ >> 4) + 3; cz++) {
                world.field_73059_b.func_73158_c(cx, cz);
            }
        }
        for (int dx = -6; dx <= 6; dx += 6) {
            int x = centerX + dx;
            int z = centerZ + 14;
            // The height reported for each column decides where the lamp goes: three lamps 6
            // blocks apart, 14 blocks south of the centre.
            int ground = world.func_72825_h(x, z);
            world.func_147449_b(x, ground, z, Blocks.field_150426_aN);
        }
        // Written last: step 17 polls nightY, so the lamps are already in place when it moves on.
        nightY = world.func_72825_h(centerX, centerZ);
    }

    /** The client's lightmap colour at the given sky and block light levels. */
    private int[] lightmap(int sky, int block) {
        // The table is read through the LightmapAccess interface the renderer is cast to, 16 block
        // levels per sky level, so sky 15 with block 0 is entry 240.
        int colour = ((LightmapAccess) mc.field_71460_t).btb$lightmapColors()[sky * 16 + block];
        return new int[]{(colour >> 16) & 255, (colour >> 8) & 255, colour & 255};
    }

    private static String rgb(int[] colour) {
        return colour[0] + "/" + colour[1] + "/" + colour[2];
    }

    /**
     * Every channel on its own must be within the tolerance, so a tinted colour fails even if its
     * average is right.
     */
    private static boolean near(int[] colour, float expected, int tolerance) {
        for (int channel : colour) {
            if (Math.abs(channel - expected) > tolerance) {
                return false;
            }
        }
        return true;
    }

    /** Beta's light table, 0 to 1, at the given light level. */
    private static float betaTable(float level) {
        // Worked at level 4: dark = 0.733, 0.267 / 3.2 = 0.0833, × 0.95 + 0.05 = 0.129. Level 15
        // gives 1.0 and level 0 gives 0.05.
        float dark = 1 - level / 15;
        return (1 - dark) / (dark * 3 + 1) * 0.95F + 0.05F;
    }

    private static float skyOnly(float shown) {
        // A linear map with the two constants shown; it turns 0.129 into 0.0764.
        return (shown - 0.058799997F) / 0.9216F;
    }

    /** The gamma slider's curve applied to a lightmap value. */
    private static float sliderCurve(float value, float slider) {
        // The offset-and-scale is applied both before and after the mix. With 0.0764 and slider
        // 0.5: v = 0.1033, curved = 1 − 0.8967⁴ = 0.3535, the mix is 0.2284, and the result is
        // 0.249.
        float v = Math.min(1, value * 0.96F + 0.03F);
        float curved = 1 - (float) Math.pow(1 - v, 4);
        return Math.min(1, (v * (1 - slider) + curved * slider) * 0.96F + 0.03F);
    }

    /** Whether the client has the chunks within 48 blocks of the point loaded. */
    private boolean clientChunksAround(int x, int z) {
        // A 7x7 grid 16 blocks apart, one sample per chunk from -3 to +3. A null chunk, or one
        // failing either test, means not ready.
        for (int dx = -48; dx <= 48; dx += 16) {
            for (int dz = -48; dz <= 48; dz += 16) {
                Chunk chunk = mc.field_71441_e.func_72938_d(x + dx, z + dz);
                if (chunk == null || !chunk.field_76636_d || chunk.func_76621_g()) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Everything that needs the server's own world. The lines are handed to
     * the client thread, which merges them into the one report.
     */
    private void serverChecks() {
        // A throw inside still gives a FAIL line, and serverResult is set in every case, so step 3
        // never waits forever because of an exception.
        StringBuilder out = new StringBuilder();
        try {
            runServerChecks(out);
        } catch (Throwable t) {
            out.append("FAIL server checks threw (").append(t).append(")\n");
        }
        serverResult = out.toString();
    }

    /**
     * Runs on the server thread. Each section appends lines through line, and the coordinates it
     * stores drive the client's screenshot steps; an early return leaves centerX and centerZ at 0.
     */
    private void runServerChecks(StringBuilder out) {
        WorldServer world = MinecraftServer.func_71276_C().func_71218_a(0);
        BetaRegions regions = BetaWorldGen.overworldRegions();
        line(out, "the Overworld's regions are attached", regions != null, "");
        if (regions == null) {
            return;
        }
        // Must report the 3000 and 700 set in step 0, since the world was created after those
        // values were written.
        int spacing = regions.spacing();
        line(out, "the world keeps the spacing and radius it started with",
                spacing == 3000 && regions.radius() == 700,
                "spacing " + spacing + ", radius " + regions.radius());

        // The region nearest the spawn, among the cells within two of it.
        int spawnCellX = Math.floorDiv(world.func_72861_E().field_71574_a, spacing);
        int spawnCellZ = Math.floorDiv(world.func_72861_E().field_71573_c, spacing);
        // floorDiv keeps cells right for negative spawn coordinates: -1 with spacing 3000 is cell
        // -1, not 0. All 5x5 cells around spawn are decided, and the one whose centre is nearest
        // spawn by squared distance is kept.
        BetaRegions.Region region = null;
        double best = Double.MAX_VALUE;
        long decideStart = System.nanoTime();
        int decided = 0;
        for (int cx = spawnCellX - 2; cx <= spawnCellX + 2; cx++) {
            for (int cz = spawnCellZ - 2; cz <= spawnCellZ + 2; cz++) {
                BetaRegions.Region candidate = regions.region(cx, cz);
                decided++;
                if (candidate == null) {
                    continue;
                }
                double dx = candidate.centerX - world.func_72861_E().field_71574_a;
                double dz = candidate.centerZ - world.func_72861_E().field_71573_c;
                if (dx * dx + dz * dz < best) {
                    best = dx * dx + dz * dz;
                    region = candidate;
                }
            }
        }
        // Time to decide the 25 cells; reported, not checked.
        double decideMs = (System.nanoTime() - decideStart) / 1.0e6;
        line(out, "a region stands within two cells of spawn", region != null,
                String.format(Locale.ROOT, "%d cells decided in %.0f ms", decided, decideMs));
        if (region == null) {
            return;
        }
        centerX = region.centerX;
        centerZ = region.centerZ;
        out.append(String.format(Locale.ROOT, "  region around %d,%d, cell %d,%d%n",
                centerX, centerZ, region.cellX, region.cellZ));

        // The outline's reach all the way round.
        double farthest = 0;
        double nearest = Double.MAX_VALUE;
        // 720 half-degree steps round the whole circle. The farthest edge must stay within 1.38
        // radii plus half a block: 966.5 blocks for radius 700.
        for (int i = 0; i < 720; i++) {
            double a = i * Math.PI / 360;
            double at = region.edgeAt(a);
            farthest = Math.max(farthest, at);
            nearest = Math.min(nearest, at);
        }
        // shapeFor must give 2 for (false, null), 1 for (true, null) and 2 for (true, 2), the rule
        // the check's text describes.
        boolean ruleOk = BetaRegions.shapeFor(false, null) == 2
                && BetaRegions.shapeFor(true, null) == 1
                && BetaRegions.shapeFor(true, Integer.valueOf(2)) == 2;
        line(out, "a new region gets the warped outline within the old reach; a region"
                        + " decided before keeps its wavy one",
                region.shape.version == 2 && ruleOk
                        && farthest <= region.radius * 1.38 + 0.5,
                String.format(Locale.ROOT, "shape %d, edge from %.0f to %.0f blocks (radius"
                                + " %d, bound %.0f), sure interior %.0f",
                        region.shape.version, nearest, farthest, region.radius,
                        region.radius * 1.38, region.shape.inner));

        // Inside the region, land columns carry the climate's Beta biome, nothing else.
        Map<BetaBiome.Kind, Integer> kinds = new EnumMap<>(BetaBiome.Kind.class);
        int inside = 0;
        int wrongInside = 0;
        int oceanInside = 0;
        String firstWrong = "";
        // A 24-block grid over the square around the centre, limited to columns the region
        // contains. Ocean biomes are counted apart and allowed; any other non-Beta biome, or a
        // Beta kind that differs from the climate's, is wrong.
        for (int dx = -region.radius; dx <= region.radius; dx += 24) {
            for (int dz = -region.radius; dz <= region.radius; dz += 24) {
                int x = centerX + dx;
                int z = centerZ + dz;
                if (!region.contains(x, z)) {
                    continue;
                }
                inside++;
                BiomeGenBase biome = world.func_72807_a(x, z);
                if (!(biome instanceof BetaBiome)) {
                    if (biome == BiomeGenBase.field_76771_b || biome == BiomeGenBase.field_150575_M
                            || biome == BiomeGenBase.field_76776_l) {
                        oceanInside++;
                    } else {
                        wrongInside++;
                        if (firstWrong.isEmpty()) {
                            firstWrong = biome.field_76791_y + " at " + x + "," + z;
                        }
                    }
                    continue;
                }
                BetaBiome beta = (BetaBiome) biome;
                BetaBiome.Kind expected = regions.climate().kindAt(x, z);
                if (beta.kind != expected) {
                    wrongInside++;
                    if (firstWrong.isEmpty()) {
                        firstWrong = beta.field_76791_y + " where the climate says "
                                + expected + " at " + x + "," + z;
                    }
                }
                // Counts per kind, so the next check can require at least three kinds.
                Integer seen = kinds.get(beta.kind);
                kinds.put(beta.kind, seen == null ? 1 : seen + 1);
            }
        }
        line(out, "every land column inside is the climate's own Beta biome"
                        + " (no river, no vanilla biome)",
                inside > 0 && wrongInside == 0,
                inside + " columns, " + oceanInside + " sea, " + wrongInside + " wrong "
                        + firstWrong);
        line(out, "the region holds several Beta biomes", kinds.size() >= 3, kinds.toString());

        // A ring of points past the outline's reach holds no Beta biome.
        int outsideBeta = 0;
        int outside = 0;
        // 1.4 radii plus 16, 996 blocks for radius 700, is past the 1.38 bound checked above, so
        // none of the 64 points may be Beta.
        double reach = region.radius * 1.4 + 16;
        for (int i = 0; i < 64; i++) {
            double a = i * Math.PI * 2 / 64;
            int x = centerX + (int) (Math.cos(a) * reach);
            int z = centerZ + (int) (Math.sin(a) * reach);
            outside++;
            if (world.func_72807_a(x, z) instanceof BetaBiome) {
                outsideBeta++;
            }
        }
        line(out, "no Beta biome past the edge", outsideBeta == 0,
                outsideBeta + " of " + outside + " points");

        // Screenshot points at the edge: east, and east and south from above.
        double edge = region.edgeAt(0);
        // The int cast cuts the edge distance toward zero; the east screenshot stands 40 blocks
        // past the edge.
        edgeX = centerX + (int) edge + 40;
        edgeZ = centerZ;
        // By the direction rule in caveChecks (x minus sine of yaw, z plus cosine), yaw 90 looks
        // toward −x, back at the region.
        edgeYaw = 90;
        edgeEastX = centerX + (int) edge;
        edgeEastZ = centerZ;
        edgeSouthX = centerX;
        edgeSouthZ = centerZ + (int) region.edgeAt(Math.PI / 2);
        // The 11x11 chunks around the centre are requested and timed; the report divides by 121
        // for a per-chunk figure.
        long generateStart = System.nanoTime();
        int middleChunkX = centerX >> 4;
        int middleChunkZ = centerZ >> 4;
        for (int cx = middleChunkX - 5; cx <= middleChunkX + 5; cx++) {
            for (int cz = middleChunkZ - 5; cz <= middleChunkZ + 5; cz++) {
                world.field_73059_b.func_73158_c(cx, cz);
            }
        }
        double generateMs = (System.nanoTime() - generateStart) / 1.0e6;
        // Measured only after generation, so the centre column exists; step 3's first teleport
        // uses it.
        surfaceY = world.func_72825_h(centerX, centerZ);

        // Decoration in the generated middle, tallied per Beta biome.
        Map<BetaBiome.Kind, int[]> decoration = new EnumMap<>(BetaBiome.Kind.class);
        // 9x9 chunks, each filed under the Beta kind found at its centre column. The tally holds
        // chunks, logs, snow, cactus, and sand directly under the top.
        for (int cx = middleChunkX - 4; cx <= middleChunkX + 4; cx++) {
            for (int cz = middleChunkZ - 4; cz <= middleChunkZ + 4; cz++) {
                BiomeGenBase biome = world.func_72807_a((cx << 4) + 8, (cz << 4) + 8);
                if (!(biome instanceof BetaBiome)) {
                    continue;
                }
                int[] tally = decoration.get(((BetaBiome) biome).kind);
                if (tally == null) {
                    tally = new int[5]; // chunks, logs, snow, cactus, sand under the top
                    decoration.put(((BetaBiome) biome).kind, tally);
                }
                tally[0]++;
                Chunk chunk = world.func_72964_e(cx, cz);
                for (int x = 0; x < 16; x++) {
                    for (int z = 0; z < 16; z++) {
                        int top = chunk.func_76611_b(x, z);
                        // Only from 12 below to 2 above the chunk's stored top height, clamped to
                        // 1..255.
                        for (int y = Math.max(1, top - 12); y <= Math.min(255, top + 2); y++) {
                            Block block = chunk.func_150810_a(x, y, z);
                            if (block == Blocks.field_150364_r || block == Blocks.field_150363_s) {
                                tally[1]++;
                            } else if (block == Blocks.field_150431_aC) {
                                tally[2]++;
                            } else if (block == Blocks.field_150434_aF) {
                                tally[3]++;
                            }
                        }
                        if (chunk.func_150810_a(x, top - 1, z) == Blocks.field_150354_m) {
                            tally[4]++;
                        }
                    }
                }
            }
        }
        StringBuilder decorationLine = new StringBuilder();
        boolean decorationOk = true;
        for (Map.Entry<BetaBiome.Kind, int[]> entry : decoration.entrySet()) {
            int[] t = entry.getValue();
            decorationLine.append(String.format(Locale.ROOT, " %s: %d chunks, "
                    + "%d logs, %d snow, %d cactus, %d sand;",
                    entry.getKey(), t[0], t[1], t[2], t[3], t[4]));
            // A forest kind with at least two chunks and no logs fails, as does desert with two
            // chunks and no sand under the top, or taiga or tundra with two chunks and no snow.
            // Kinds seen in only one chunk are never judged.
            switch (entry.getKey()) {
                case FOREST:
                case RAINFOREST:
                case TAIGA:
                    if (t[0] >= 2 && t[1] == 0) {
                        decorationOk = false;
                    }
                    break;
                case DESERT:
                    if (t[0] >= 2 && t[4] == 0) {
                        decorationOk = false;
                    }
                    break;
                default:
                    break;
            }
            if ((entry.getKey() == BetaBiome.Kind.TAIGA || entry.getKey() == BetaBiome.Kind.TUNDRA)
                    && t[0] >= 2 && t[2] == 0) {
                decorationOk = false;
            }
        }
        line(out, "Beta decoration in the generated middle (trees in forests, sand in"
                        + " desert, snow in the cold)",
                decorationOk && !decoration.isEmpty(), decorationLine.toString().trim());
        out.append(String.format(Locale.ROOT, "  11x11 chunks inside generated in %.0f ms"
                + " (%.1f ms each)%n", generateMs, generateMs / 121));

        // Trees per 16x16 area, counted as logs standing on dirt or grass.
        Map<BetaBiome.Kind, int[]> trees = new EnumMap<>(BetaBiome.Kind.class);
        // Each area is the 16x16 square from block 8 to 23 of the chunk, straddling four chunks,
        // so trees cut by chunk borders still count; its kind is read at the square's middle,
        // +16,+16.
        for (int cx = middleChunkX - 4; cx <= middleChunkX + 4; cx++) {
            for (int cz = middleChunkZ - 4; cz <= middleChunkZ + 4; cz++) {
                BiomeGenBase biome = world.func_72807_a((cx << 4) + 16, (cz << 4) + 16);
                if (!(biome instanceof BetaBiome)) {
                    continue;
                }
                int[] tally = trees.get(((BetaBiome) biome).kind);
                if (tally == null) {
                    tally = new int[2]; // areas, trees
                    trees.put(((BetaBiome) biome).kind, tally);
                }
                tally[0]++;
                for (int x = (cx << 4) + 8; x < (cx << 4) + 24; x++) {
                    for (int z = (cz << 4) + 8; z < (cz << 4) + 24; z++) {
                        // Only the first of the two log types counts, and only when it stands
                        // directly on dirt or grass, so each trunk's base counts once.
                        for (int y = 50; y < 110; y++) {
                            Block block = world.func_147439_a(x, y, z);
                            if (block == Blocks.field_150364_r) {
                                Block below = world.func_147439_a(x, y - 1, z);
                                if (below == Blocks.field_150346_d || below == Blocks.field_150349_c) {
                                    tally[1]++;
                                }
                            }
                        }
                    }
                }
            }
        }
        StringBuilder treeLine = new StringBuilder();
        boolean treesOk = true;
        for (Map.Entry<BetaBiome.Kind, int[]> entry : trees.entrySet()) {
            int[] t = entry.getValue();
            // Example: 12 trees in 5 areas is 2.4 per area, enough for a forest; 2 trees in 10
            // areas is 0.2, under the 0.35 cap for the sparse kinds. Kinds with fewer than five
            // areas are never judged.
            double perArea = t[1] / (double) t[0];
            treeLine.append(String.format(Locale.ROOT, " %s %.1f (%d areas);",
                    entry.getKey(), perArea, t[0]));
            switch (entry.getKey()) {
                case FOREST:
                case RAINFOREST:
                case TAIGA:
                    if (t[0] >= 5 && perArea < 2.0) {
                        treesOk = false;
                    }
                    break;
                case SAVANNA:
                case SHRUBLAND:
                case SWAMPLAND:
                    if (t[0] >= 5 && perArea > 0.35) {
                        treesOk = false;
                    }
                    break;
                default:
                    break;
            }
        }
        line(out, "Beta's tree counts: groves in the forests, a lone tree in ten areas"
                        + " of savanna, shrubland and swampland",
                treesOk && !trees.isEmpty(), "trees per area:" + treeLine);

        // snowChecks sets the snow spot, caveChecks the cave spot and easterEggChecks the monolith
        // and island the client later visits; the other sections set no shared spot.
        terrainChecks(out, world, region);
        seaBiomeChecks(out, world, region);
        surfChecks(out, world);
        snowChecks(out, world, regions, region);
        easterEggChecks(out, world, region);
        caveChecks(out, world, region);
        leafChecks(out, world, regions, region);

        // Generate around the edge screenshot point before its surface is checked.
        for (int cx = (edgeX >> 4) - 3; cx <= (edgeX >> 4) + 3; cx++) {
            for (int cz = (edgeZ >> 4) - 3; cz <= (edgeZ >> 4) + 3; cz++) {
                world.field_73059_b.func_73158_c(cx, cz);
            }
        }
        // surfaceChecks reads the 7x7 chunks around edgeX, which the loop above requested first.
        surfaceChecks(out, world, region);

        // A cell whose land generated before its decision must never become a region.
        String farDetail = "no untouched land cell found";
        boolean farOk = false;
        // Up to 12 cells, 6 to 9 cells east and 5 to 7 north of spawn's cell. The loop stops after
        // the first cell that is undecided and on land, because that sets farDetail to a text not
        // starting with "no".
        for (int attempt = 0; attempt < 12 && !farOk && farDetail.startsWith("no"); attempt++) {
            int farCellX = spawnCellX + 6 + attempt % 4;
            int farCellZ = spawnCellZ - 5 - attempt / 4;
            if (regions.decisionOf(farCellX, farCellZ) != null) {
                continue; // already decided
            }
            BetaRegions.Region farCandidate = regions.candidateOf(farCellX, farCellZ);
            // Regions are off while the vanilla biome is read at the candidate centre (block
            // coordinates shifted right by two) and while land is generated there; both paths
            // below turn them back on.
            ModConfig.betaRegionsEnabled = false;
            BiomeGenBase vanilla = world.func_72959_q().func_76937_a(
                    null, farCandidate.centerX >> 2, farCandidate.centerZ >> 2, 1, 1)[0];
            if (vanilla == BiomeGenBase.field_76771_b || vanilla == BiomeGenBase.field_150575_M
                    || vanilla == BiomeGenBase.field_76776_l || vanilla == BiomeGenBase.field_76789_p) {
                ModConfig.betaRegionsEnabled = true;
                continue; // not land
            }
            // Generate land in the cell while regions are off, then let it be decided.
            world.field_73059_b.func_73158_c((farCandidate.centerX >> 4) + 3, farCandidate.centerZ >> 4);
            ModConfig.betaRegionsEnabled = true;
            BetaRegions.Region decidedRegion = regions.region(farCellX, farCellZ);
            Boolean farDecision = regions.decisionOf(farCellX, farCellZ);
            BiomeGenBase after = world.func_72959_q().func_76937_a(
                    null, farCandidate.centerX >> 2, farCandidate.centerZ >> 2, 1, 1)[0];
            farOk = decidedRegion == null && Boolean.FALSE.equals(farDecision)
                    && !(after instanceof BetaBiome);
            farDetail = "cell " + farCellX + "," + farCellZ + " ("
                    + vanilla.field_76791_y + "), decided " + farDecision
                    + ", centre now " + after.field_76791_y;
        }
        line(out, "a cell with land generated before its decision never becomes a region",
                farOk, farDetail);
        // The region found near spawn must have its own decision stored as TRUE.
        line(out, "the region's own cell is saved as placed",
                Boolean.TRUE.equals(regions.decisionOf(region.cellX, region.cellZ)), "");

        // Switched off, a region already decided still finishes as Beta land.
        ModConfig.betaRegionsEnabled = false;
        BiomeGenBase offInside;
        // finally turns regions back on even if the lookup throws. The column 40 blocks south-east
        // of the centre must still come back Beta while regions are switched off.
        try {
            offInside = world.func_72959_q().func_76933_b(
                    null, region.centerX + 40, region.centerZ + 40, 1, 1)[0];
        } finally {
            ModConfig.betaRegionsEnabled = true;
        }
        line(out, "switched off, a region already decided is still finished as Beta land",
                offInside instanceof BetaBiome, offInside.field_76791_y);
    }

    /**
     * The terrain: Beta's inside, untouched far outside, no wall at the edge,
     * no step at chunk borders, hills and overhangs, and the cost against vanilla.
     */
    private void terrainChecks(StringBuilder out, WorldServer world,
            BetaRegions.Region region) {
        // The chunk provider's generator is cast to the vanilla overworld type; terrainOf and the
        // other helpers call it directly, using the bypass flag to get Beta and vanilla terrain
        // for the same chunk.
        ChunkProviderGenerate generator
                = (ChunkProviderGenerate) world.field_73059_b.field_73246_d;
        int insideChunkX = centerX >> 4;
        int insideChunkZ = centerZ >> 4;
        // 1.4 radii plus 200 blocks east, 1180 blocks for radius 700, past every possible edge.
        int outsideX = centerX + (int) (region.radius * 1.4) + 200;

        // Inside, Beta and bypassed terrain must differ; far outside they must match block for
        // block.
        boolean insideDiffers = !Arrays.equals(
                terrainOf(generator, insideChunkX, insideChunkZ, true),
                terrainOf(generator, insideChunkX, insideChunkZ, false));
        boolean outsideSame = Arrays.equals(
                terrainOf(generator, outsideX >> 4, centerZ >> 4, true),
                terrainOf(generator, outsideX >> 4, centerZ >> 4, false));
        line(out, "inside a region the land is Beta's own; far outside it is untouched",
                insideDiffers && outsideSame,
                "inside differs " + insideDiffers + ", outside identical " + outsideSame);

        // Surface heights every four blocks across the edge, along eight directions.
        int worstStep = 0;
        double stepSum = 0;
        int steps = 0;
        // Eight rays 45° apart, each sampled every 4 blocks from 64 inside the edge to 64 outside
        // (33 points, 32 steps). A jump of more than 24 anywhere fails.
        for (int line = 0; line < 8; line++) {
            double angle = line * Math.PI / 4;
            double edge = region.edgeAt(angle);
            int previous = -1;
            for (int depth = -64; depth <= 64; depth += 4) {
                double distance = edge - depth;
                int x = centerX + (int) Math.round(Math.cos(angle) * distance);
                int z = centerZ + (int) Math.round(Math.sin(angle) * distance);
                int height = surfaceOf(generator, x, z);
                if (previous >= 0) {
                    int step = Math.abs(height - previous);
                    worstStep = Math.max(worstStep, step);
                    stepSum += step;
                    steps++;
                }
                previous = height;
            }
        }
        line(out, "the land crosses the edge without a wall", worstStep <= 24,
                String.format(Locale.ROOT, "largest 4-block step %d, mean %.1f",
                        worstStep, stepSum / Math.max(1, steps)));

        // Steps across chunk borders against steps within chunks.
        double borderSum = 0;
        int borderCount = 0;
        double withinSum = 0;
        int withinCount = 0;
        int overhangs = 0;
        for (int cx = insideChunkX - 3; cx <= insideChunkX + 3; cx++) {
            for (int cz = insideChunkZ - 3; cz <= insideChunkZ + 3; cz++) {
                Block[] blocks = terrainOf(generator, cx, cz, true);
                Block[] east = terrainOf(generator, cx + 1, cz, true);
                for (int x = 0; x < 16; x++) {
                    for (int z = 0; z < 16; z++) {
                        int here = columnTop(blocks, x, z);
                        // At x 15 the neighbour is x 0 of the chunk to the east, which gives the
                        // cross-border sample; steps along z are not compared.
                        int next = x < 15 ? columnTop(blocks, x + 1, z) : columnTop(east, 0, z);
                        if (x < 15) {
                            withinSum += Math.abs(here - next);
                            withinCount++;
                        } else {
                            borderSum += Math.abs(here - next);
                            borderCount++;
                        }
                        if (hasOverhang(blocks, x, z, here)) {
                            overhangs++;
                        }
                    }
                }
            }
        }
        double border = borderSum / Math.max(1, borderCount);
        double within = withinSum / Math.max(1, withinCount);
        // Border steps may average up to 1.6 times the within-chunk mean plus 0.2; a within mean
        // of 1.5 allows borders up to 2.6.
        line(out, "no step at chunk borders inside a region", border <= within * 1.6 + 0.2,
                String.format(Locale.ROOT, "mean step %.2f across borders, %.2f within chunks",
                        border, within));
        out.append(String.format(Locale.ROOT, "  %d overhanging columns in 7x7 chunks of Beta land%n",
                overhangs));
        // Across the region's inner part, away from the sky island's footprint.
        int reach = (int) (region.radius * 0.7) >> 4;
        int sampled = 0;
        int betaOverhangs = 0;
        int vanillaOverhangs = 0;
        int betaHighest = 0;
        int vanillaHighest = 0;
        long betaTops = 0;
        long vanillaTops = 0;
        // Every third chunk within 0.7 radii (30 chunks for radius 700, so offsets -30 to 30 in 21
        // steps), kept to the circle. Columns within 80 blocks of the sky island are skipped.
        for (int dx = -reach; dx <= reach; dx += 3) {
            for (int dz = -reach; dz <= reach; dz += 3) {
                if (dx * dx + dz * dz > reach * reach) {
                    continue;
                }
                Block[] beta = terrainOf(generator, insideChunkX + dx, insideChunkZ + dz, true);
                Block[] vanilla = terrainOf(generator, insideChunkX + dx, insideChunkZ + dz, false);
                sampled++;
                for (int x = 0; x < 16; x++) {
                    for (int z = 0; z < 16; z++) {
                        if (region.skyIsland != null) {
                            double ix = ((insideChunkX + dx) << 4) + x - region.skyIsland[0];
                            double iz = ((insideChunkZ + dz) << 4) + z - region.skyIsland[1];
                            if (ix * ix + iz * iz < 80.0 * 80.0) {
                                continue;
                            }
                        }
                        int betaTop = columnTop(beta, x, z);
                        int vanillaTop = columnTop(vanilla, x, z);
                        if (hasOverhang(beta, x, z, betaTop)) {
                            betaOverhangs++;
                        }
                        if (hasOverhang(vanilla, x, z, vanillaTop)) {
                            vanillaOverhangs++;
                        }
                        betaHighest = Math.max(betaHighest, betaTop);
                        vanillaHighest = Math.max(vanillaHighest, vanillaTop);
                        betaTops += betaTop;
                        vanillaTops += vanillaTop;
                    }
                }
            }
        }
        long columns = Math.max(1, sampled * 256L);
        // Needs at least one Beta overhang and no column top above 128; the vanilla figures are
        // only reported.
        line(out, "across the region Beta's land has its hills and overhangs",
                betaOverhangs > 0 && betaHighest <= 128,
                String.format(Locale.ROOT, "%d chunks: overhanging columns %d (vanilla here"
                                + " %d), mean top %.1f (%.1f), highest %d (%d)",
                        sampled, betaOverhangs, vanillaOverhangs,
                        betaTops / (double) columns, vanillaTops / (double) columns,
                        betaHighest, vanillaHighest));

        // Cost: 25 chunks inside against 25 far outside.
        long start = System.nanoTime();
        // Each loop asks the generator for 25 chunks in a 5x5 block; dividing nanoseconds by 25e6
        // gives milliseconds per chunk. Inside may cost up to 2.5 times outside plus half a
        // millisecond.
        for (int i = 0; i < 25; i++) {
            terrainOf(generator, insideChunkX + i % 5, insideChunkZ + i / 5, true);
        }
        double insideMs = (System.nanoTime() - start) / 25.0e6;

        start = System.nanoTime();
        for (int i = 0; i < 25; i++) {
            terrainOf(generator, (outsideX >> 4) + i % 5, (centerZ >> 4) + i / 5, true);
        }
        double outsideMs = (System.nanoTime() - start) / 25.0e6;

        line(out, "Beta terrain costs at most two and a half times vanilla's",
                insideMs <= outsideMs * 2.5 + 0.5,
                String.format(Locale.ROOT, "%.2f ms per chunk inside, %.2f outside",
                        insideMs, outsideMs));
    }

    /** Surf sounds over a deep Beta sea in the middle, and none on a hill. */
    private void surfChecks(StringBuilder out, WorldServer world) {
        int seaX = Integer.MIN_VALUE;
        int seaZ = 0;
        int hillX = Integer.MIN_VALUE;
        int hillZ = 0;
        // Scans a 129-block square every 2 blocks, and starts no new row once both a sea and a
        // hill column are found.
        for (int x = centerX - 64; x <= centerX + 64 && (seaX == Integer.MIN_VALUE
                || hillX == Integer.MIN_VALUE); x += 2) {
            for (int z = centerZ - 64; z <= centerZ + 64; z += 2) {
                int top = world.func_72874_g(x, z);
                // Deep sea means a reported height of 63 with water at 62 and still at 56, at
                // least seven blocks of water; the first such column wins. A hill is the first
                // column whose height is above 75.
                if (seaX == Integer.MIN_VALUE && top == 63
                        && world.func_147439_a(x, 62, z) == Blocks.field_150355_j
                        && world.func_147439_a(x, 56, z) == Blocks.field_150355_j) {
                    seaX = x;
                    seaZ = z;
                }
                if (hillX == Integer.MIN_VALUE && top > 75) {
                    hillX = x;
                    hillZ = z;
                }
            }
        }
        if (seaX == Integer.MIN_VALUE) {
            line(out, "surf over a Beta sea (no ocean biome in a region)",
                    false, "no deep sea in the middle");
            return;
        }
        // The survey measures around the sea column and then adds the column's own biome. The sea
        // must qualify with strength above 0, and the hill, if one was found, must not qualify.
        ShoreSurvey survey = new ShoreSurvey();
        BiomeGenBase seaBiome = world.func_72807_a(seaX, seaZ);
        survey.measure(world, seaX + 0.5, seaZ + 0.5);
        survey.includeOwn(world, seaBiome, seaX, seaZ);
        boolean seaQualifies = ShoreSurvey.qualifiesAt(world, seaBiome, seaX, seaZ);
        boolean hillQualifies = hillX != Integer.MIN_VALUE
                && ShoreSurvey.qualifiesAt(world, world.func_72807_a(hillX, hillZ),
                        hillX, hillZ);
        line(out, "surf over a Beta sea (no ocean biome in a region), none on a hill",
                seaQualifies && survey.strength > 0 && !hillQualifies,
                String.format(Locale.ROOT, "sea at %d,%d (%s): qualifies %s, strength %.2f;"
                                + " hill qualifies %s",
                        seaX, seaZ, seaBiome.field_76791_y, seaQualifies, survey.strength,
                        hillQualifies));
    }

    /** Whether the column lies within 72 blocks of the region's sky island. */
    private static boolean underIsland(BetaRegions.Region region, int x, int z) {
        // Without an island, no column counts as under it.
        if (region.skyIsland == null) {
            return false;
        }
        double dx = x - region.skyIsland[0];
        double dz = z - region.skyIsland[1];
        return dx * dx + dz * dz < 72.0 * 72.0;
    }

    /** The monolith and the sky island of the forced region. */
    private void easterEggChecks(StringBuilder out, WorldServer world,
            BetaRegions.Region region) {
        if (region.monolith == null || region.skyIsland == null) {
            line(out, "both easter eggs are in the forced region", false,
                    "monolith or island missing");
            return;
        }
        {
            // The monolith's column; the 7x7 chunks around it are requested before anything is
            // read.
            int mx = region.monolith[0];
            int mz = region.monolith[1];
            for (int cx = (mx >> 4) - 3; cx <= (mx >> 4) + 3; cx++) {
                for (int cz = (mz >> 4) - 3; cz <= (mz >> 4) + 3; cz++) {
                    world.field_73059_b.func_73158_c(cx, cz);
                }
            }
            ChunkProviderGenerate generator
                    = (ChunkProviderGenerate) world.field_73059_b.field_73246_d;
            Block[] terrain = terrainOf(generator, mx >> 4, mz >> 4, true);
            // Index of y 0 in the monolith's column: columns are 256 blocks tall and ordered x
            // then z, so (x × 16 + z) × 256.
            int base = (((mx & 15) * 16) + (mz & 15)) * 256;
            int solid = 0;
            int carved = 0;
            int water = 0;
            // As shaped, at least 39 of the 41 blocks from y 70 to 110 must be solid (non-null and
            // not water); the count after caves is only reported. At least 45 of the 51 blocks
            // from y 10 to 60 must be water, and the top must be at 110 or higher.
            for (int y = 70; y <= 110; y++) {
                Block shaped = terrain[base + y];
                if (shaped != null && shaped != Blocks.field_150355_j) {
                    solid++;
                }
                if (world.func_147439_a(mx, y, mz).func_149688_o().func_76220_a()) {
                    carved++;
                }
            }
            for (int y = 10; y <= 60; y++) {
                if (world.func_147439_a(mx, y, mz) == Blocks.field_150355_j) {
                    water++;
                }
            }
            // One below the height the world reports for the column, taken as the top block; its
            // name goes into the detail.
            int top = world.func_72976_f(mx, mz) - 1;
            monoX = mx;
            monoZ = mz;
            line(out, "the monolith: solid from the sea's level to near the top, hollow under it",
                    solid >= 39 && water >= 45 && top >= 110,
                    String.format(Locale.ROOT, "at %d,%d: %d of 41 solid in y 70-110 as shaped"
                                    + " (%d once caves are carved), %d of 51 water in y 10-60,"
                                    + " top %d (%s)",
                            mx, mz, solid, carved, water, top,
                            Block.field_149771_c.func_148750_c(
                                    world.func_147439_a(mx, top, mz))));
        }
        int ix = region.skyIsland[0];
        int iz = region.skyIsland[1];
        // Six chunks each way plus one more, 15x15 chunks around the island's middle, are
        // requested.
        int reach = 6;
        for (int cx = (ix >> 4) - reach - 1; cx <= (ix >> 4) + reach + 1; cx++) {
            for (int cz = (iz >> 4) - reach - 1; cz <= (iz >> 4) + reach + 1; cz++) {
                world.field_73059_b.func_73158_c(cx, cz);
            }
        }
        int inside = 0;
        int grass = 0;
        int outside = 0;
        int lowest = 256;
        int highest = 0;
        // Every block above 130 near the island: within 72 blocks it is the
        // island's, past that it is outside the window.
        for (int x = ix - 64 - 24; x <= ix + 64 + 24; x++) {
            for (int z = iz - 64 - 24; z <= iz + 64 + 24; z++) {
                // Scanned 88 blocks each way. Any non-air block above 130 farther than 72 blocks
                // counts against the window; those within feed the island's block count, grass
                // count and height range.
                double distance = Math.sqrt((x - ix) * (double) (x - ix)
                        + (z - iz) * (double) (z - iz));
                for (int y = 131; y < 256; y++) {
                    Block block = world.func_147439_a(x, y, z);
                    if (block.func_149688_o() == Material.field_151579_a) {
                        continue;
                    }
                    if (distance > 64 + 8) {
                        outside++;
                        continue;
                    }
                    inside++;
                    if (block == Blocks.field_150349_c) {
                        grass++;
                    }
                    lowest = Math.min(lowest, y);
                    highest = Math.max(highest, y);
                }
            }
        }
        // Snow on the island's tops, with the snow line measured from the island's floor.
        BetaClimate climate = BetaWorldGen.overworldRegions().climate();
        int tops = 0;
        int snowy = 0;
        int warmSnow = 0;
        int coldTops = 0;
        int bare = 0;
        for (int x = ix - 64 - 8; x <= ix + 64 + 8; x++) {
            for (int z = iz - 64 - 8; z <= iz + 64 + 8; z++) {
                int y = world.func_72874_g(x, z);
                if (y <= 131 || !underIsland(region, x, z)) {
                    continue;
                }
                tops++;
                // The ground's snow rule with height counted from 174 (110 + 64): a top at y 150
                // is 0.1125 warmer, so it is cold only when the climate's temperature is below
                // 0.3875.
                boolean cold = climate.temperatureAt(x, z)
                        - (y - 110 - 64) / 64.0 * 0.30 < 0.5;
                if (cold) {
                    coldTops++;
                }
                Block at = world.func_147439_a(x, y, z);
                Block below = world.func_147439_a(x, y - 1, z);
                // Snow on a warm top counts as warm snow. An open cold top that could hold snow,
                // is not on leaves and has none counts as bare.
                if (at == Blocks.field_150431_aC) {
                    snowy++;
                    if (!cold) {
                        warmSnow++;
                    }
                } else if (cold && at.func_149688_o() == Material.field_151579_a
                        && !below.isLeaves(world, x, y - 1, z)
                        && Blocks.field_150431_aC.func_149742_c(world, x, y, z)) {
                    bare++;
                }
            }
        }
        // The island laid into a scratch copy of its middle chunk.
        Block[] scratch = new Block[65536];
        BetaSkyIsland.fill(world, ix >> 4, iz >> 4, scratch);
        // Counts the entries that BetaSkyIsland.fill wrote into the empty 65536-block array;
        // reported only.
        int laid = 0;
        for (Block block : scratch) {
            if (block != null) {
                laid++;
            }
        }
        out.append(String.format(Locale.ROOT, "  island window: %d of 2673 sampled nodes"
                        + " island, %d blocks laid into a scratch middle chunk%n",
                BetaSkyIsland.windowScoreForTest(world, ix, iz), laid));
        islandX = ix;
        islandZ = iz;
        // Camera height for steps 13 to 15: the middle of the island's block range, or 160 when no
        // block above 130 was found.
        islandY = lowest < 256 ? (lowest + highest) / 2 : 160;
        // Needs more than 500 island blocks, more than 20 of them grass, and none outside the
        // 72-block window.
        line(out, "the Sky Dimension island floats above 128, grassed, and only within its window",
                inside > 500 && grass > 20 && outside == 0,
                String.format(Locale.ROOT, "at %d,%d: %d blocks above 130 (y %d-%d),"
                                + " %d grass, %d past the window",
                        ix, iz, inside, lowest, highest, grass, outside));
        // Bare cold tops are allowed up to a fiftieth of the cold tops, and at least 2; 300 cold
        // tops allow 6.
        line(out, "snow on the island follows the Sky Dimension's snow line, from its own floor",
                tops > 100 && warmSnow == 0 && bare <= Math.max(2, coldTops / 50),
                String.format(Locale.ROOT, "%d tops (T %.2f in the middle): %d snowy"
                                + " (%d warm), %d cold, %d of those bare",
                        tops, climate.temperatureAt(ix, iz), snowy, warmSnow, coldTops, bare));
    }

    /**
     * Every column in the middle and around the edge point has bedrock at
     * y 0, and each Beta column above the beaches has its biome's top: sand
     * in desert, no sand elsewhere.
     */
    private void surfaceChecks(StringBuilder out, WorldServer world,
            BetaRegions.Region region) {
        // Two areas: 9x9 chunks around the centre and 7x7 around the edge screenshot spot, 130
        // chunks and 33,280 columns in all.
        int[][] areas = {
                {region.centerX >> 4, region.centerZ >> 4, 4},
                {edgeX >> 4, edgeZ >> 4, 3}
        };
        int columns = 0;
        int noBedrock = 0;
        int betaColumns = 0;
        int judged = 0;
        int wrongTop = 0;
        String first = "";
        for (int[] area : areas) {
            for (int cx = area[0] - area[2]; cx <= area[0] + area[2]; cx++) {
                for (int cz = area[1] - area[2]; cz <= area[1] + area[2]; cz++) {
                    Chunk chunk = world.func_72964_e(cx, cz);
                    for (int x = 0; x < 16; x++) {
                        for (int z = 0; z < 16; z++) {
                            columns++;
                            int wx = (cx << 4) + x;
                            int wz = (cz << 4) + z;
                            // Bedrock at y 0 is required on every column, Beta or not.
                            if (chunk.func_150810_a(x, 0, z) != Blocks.field_150357_h) {
                                noBedrock++;
                                if (first.isEmpty()) {
                                    first = "no bedrock at " + wx + "," + wz;
                                }
                            }
                            BiomeGenBase biome = chunk.func_76591_a(x, z, world.func_72959_q());
                            if (!(biome instanceof BetaBiome)) {
                                continue;
                            }
                            betaColumns++;
                            // The column's top: the first block down of a ground material or water.
                            int y = chunk.func_76611_b(x, z);
                            Block ground = Blocks.field_150350_a;
                            // Walks down from the chunk's stored height to the first block of one
                            // of five materials; if none is found, y ends at 0 and ground stays
                            // the default block.
                            for (; y > 0; y--) {
                                Block block = chunk.func_150810_a(x, y, z);
                                Material m = block.func_149688_o();
                                if (m == Material.field_151577_b || m == Material.field_151578_c
                                        || m == Material.field_151595_p
                                        || m == Material.field_151576_e
                                        || m == Material.field_151586_h) {
                                    ground = block;
                                    break;
                                }
                            }
                            // Columns whose top lies below 66, or whose top is water, are not
                            // judged.
                            if (y < 66 || ground == Blocks.field_150355_j) {
                                continue; // beaches and water are left alone
                            }
                            judged++;
                            // A biome whose top-block field is sand is treated as desert: grass or
                            // dirt on top is wrong there, and a sand top is wrong everywhere else.
                            boolean desert = biome.field_76752_A == Blocks.field_150354_m;
                            if (desert
                                    ? ground == Blocks.field_150349_c || ground == Blocks.field_150346_d
                                    : ground == Blocks.field_150354_m) {
                                wrongTop++;
                                if (first.isEmpty()) {
                                    first = ground.func_149732_F()
                                            + " on " + biome.field_76791_y + " at " + wx + "," + y + "," + wz;
                                }
                            }
                        }
                    }
                }
            }
        }
        line(out, "every column's surface is built, on its own column: bedrock at y 0, and"
                        + " each Beta column's own top",
                noBedrock == 0 && wrongTop == 0 && betaColumns > 0,
                columns + " columns, " + noBedrock + " without bedrock; " + betaColumns
                        + " Beta, " + judged + " above the beaches, " + wrongTop
                        + " with the wrong top " + first);
    }

    /** No vanilla ocean or mushroom biome where the region is fully blended in. */
    private void seaBiomeChecks(StringBuilder out,
            WorldServer world, BetaRegions.Region region) {
        ChunkProviderGenerate generator
                = (ChunkProviderGenerate) world.field_73059_b.field_73246_d;
        // 0.8 radii, 35 chunks for radius 700, every second chunk and every second column; only
        // columns with a blend weight of 1 count.
        int reach = (int) (region.radius * 0.8) >> 4;
        int columns = 0;
        int seaBiome = 0;
        int seaBiomeOnLand = 0;
        String first = "";
        for (int dx = -reach; dx <= reach; dx += 2) {
            for (int dz = -reach; dz <= reach; dz += 2) {
                int chunkX = (centerX >> 4) + dx;
                int chunkZ = (centerZ >> 4) + dz;
                Block[] blocks = null;
                for (int x = 0; x < 16; x += 2) {
                    for (int z = 0; z < 16; z += 2) {
                        int worldX = (chunkX << 4) + x;
                        int worldZ = (chunkZ << 4) + z;
                        if (region.blendWeight(worldX, worldZ) < 1.0) {
                            continue;
                        }
                        columns++;
                        BiomeGenBase biome = world.func_72807_a(worldX, worldZ);
                        if (biome == BiomeGenBase.field_76771_b
                                || biome == BiomeGenBase.field_150575_M
                                || biome == BiomeGenBase.field_76776_l
                                || biome == BiomeGenBase.field_76789_p
                                || biome == BiomeGenBase.field_76788_q) {
                            seaBiome++;
                            // The terrain is built once per chunk, and only when a sea biome turns
                            // up, to tell sea biomes on land (top at 63 or higher) apart in the
                            // detail.
                            if (blocks == null) {
                                blocks = terrainOf(generator, chunkX, chunkZ, true);
                            }
                            if (columnTop(blocks, x, z) >= 63) {
                                seaBiomeOnLand++;
                                if (first.isEmpty()) {
                                    first = " first: " + biome.field_76791_y + " at "
                                            + worldX + "," + worldZ;
                                }
                            }
                        }
                    }
                }
            }
        }
        line(out, "no vanilla ocean or mushroom biome inside a region (the land and sea there are Beta's)",
                columns > 0 && seaBiome == 0,
                columns + " columns, " + seaBiome + " with a vanilla sea biome, "
                        + seaBiomeOnLand + " of those on land" + first);
    }

    /**
     * Beta's snow line, column by column at five heights; snowfall by weather
     * in taiga and tundra only; and the snow and ice actually lying around the
     * coldest spot with room inside the region.
     */
    private void snowChecks(StringBuilder out, WorldServer world,
            BetaRegions regions, BetaRegions.Region region) {
        BetaClimate climate = regions.climate();
        int samples = 0;
        int wrong = 0;
        int hillSnow = 0;
        int weatherWrong = 0;
        int hillRain = 0;
        String firstWrong = "";
        int coldX = 0;
        int coldZ = 0;
        double coldest = Double.MAX_VALUE;
        // A 32-block grid over the region's Beta columns, with five heights per column.
        for (int dx = -region.radius; dx <= region.radius; dx += 32) {
            for (int dz = -region.radius; dz <= region.radius; dz += 32) {
                int x = centerX + dx;
                int z = centerZ + dz;
                if (!region.contains(x, z)) {
                    continue;
                }
                BiomeGenBase biome = world.func_72807_a(x, z);
                if (!(biome instanceof BetaBiome)) {
                    continue;
                }
                BetaBiome.Kind kind = ((BetaBiome) biome).kind;
                double temperature = climate.temperatureAt(x, z);
                boolean underIsland = underIsland(region, x, z);
                for (int y : new int[]{56, 64, 80, 100, 128}) {
                    samples++;
                    // Over the island, height counts from the island's floor.
                    double above = underIsland && y >= 128
                            ? (double) (y - 110 - 64) : y - 63;
                    // Beta's rule: cold when temperature − (height above 63) / 64 × 0.30 < 0.5. At
                    // temperature 0.6, y 100 gives 0.6 − 0.173 = 0.427, cold, while y 64 gives
                    // 0.595, warm. Over the island at y 128, height counts from 174, so the column
                    // is 0.216 warmer.
                    boolean snowy = temperature - above / 64.0 * 0.30 < 0.5;
                    float[] generated = new float[1];
                    // Read once inside the populating wrapper, where it must match the snow rule,
                    // and once outside it below, where it must match taiga or tundra only.
                    BetaWorldGen.asPopulatingForTest(
                            () -> generated[0] = biome.func_150564_a(x, y, z));
                    float value = generated[0];
                    if (snowy != value < 0.15f) {
                        wrong++;
                        if (firstWrong.isEmpty()) {
                            firstWrong = String.format(Locale.ROOT,
                                    " first: %s at %d,%d,%d gave %.3f",
                                    kind, x, y, z, value);
                        }
                    }
                    boolean snowBiome = kind == BetaBiome.Kind.TAIGA
                            || kind == BetaBiome.Kind.TUNDRA;
                    if (snowy && !snowBiome) {
                        hillSnow++;
                    }
                    boolean weatherSnow = biome.func_150564_a(x, y, z) < 0.15f;
                    if (weatherSnow != snowBiome) {
                        weatherWrong++;
                    }
                    // Every column that is cold only by height, outside taiga and tundra, must get
                    // rain by weather, so hillRain must equal hillSnow.
                    if (snowy && !snowBiome && !weatherSnow) {
                        hillRain++;
                    }
                }
                // The coldest sampled column whose four corners 64 blocks away are all inside
                // becomes the spot for the snow count and the snow screenshot.
                if (temperature < coldest && region.contains(x - 64, z - 64)
                        && region.contains(x + 64, z - 64) && region.contains(x - 64, z + 64)
                        && region.contains(x + 64, z + 64)) {
                    coldest = temperature;
                    coldX = x;
                    coldZ = z;
                }
            }
        }
        line(out, "Beta's snow line: each Beta column is cold exactly where Beta's rule"
                        + " says (five heights)",
                samples > 0 && wrong == 0,
                samples + " samples, " + wrong + " wrong, " + hillSnow
                        + " cold only by height, outside taiga and tundra" + firstWrong);
        line(out, "by weather, snow and freezing follow Beta's biomes: taiga and tundra"
                        + " only, at every height",
                samples > 0 && weatherWrong == 0 && hillRain == hillSnow,
                weatherWrong + " of " + samples + " wrong; " + hillRain + " of "
                        + hillSnow + " snowy hills outside taiga and tundra get rain");
        if (coldest == Double.MAX_VALUE) {
            line(out, "snow and ice lie where Beta's rule says, and only there",
                    false, "no room inside the region");
            return;
        }

        // The generated snow and ice in 5x5 chunks around the coldest spot.
        int chunkX = coldX >> 4;
        int chunkZ = coldZ >> 4;
        // 7x7 chunks are requested so the inner 5x5 that are counted have generated neighbours on
        // every side.
        for (int cx = chunkX - 3; cx <= chunkX + 3; cx++) {
            for (int cz = chunkZ - 3; cz <= chunkZ + 3; cz++) {
                world.field_73059_b.func_73158_c(cx, cz);
            }
        }
        int snow = 0;
        int warmSnow = 0;
        int ice = 0;
        int warmIce = 0;
        int groundCold = 0;
        int groundMissing = 0;
        int openWater = 0;
        int leafMissing = 0;
        for (int cx = chunkX - 2; cx <= chunkX + 2; cx++) {
            for (int cz = chunkZ - 2; cz <= chunkZ + 2; cz++) {
                for (int x = cx << 4; x < (cx << 4) + 16; x++) {
                    for (int z = cz << 4; z < (cz << 4) + 16; z++) {
                        if (!(world.func_72807_a(x, z) instanceof BetaBiome)) {
                            continue;
                        }
                        double temperature = climate.temperatureAt(x, z);
                        int y = world.func_72874_g(x, z);
                        Block at = world.func_147439_a(x, y, z);
                        Block below = world.func_147439_a(x, y - 1, z);
                        // cold judges the top block's space; coldBelow judges the block under it,
                        // one level lower.
                        boolean cold = temperature - (y - 63) / 64.0 * 0.30 < 0.5;
                        boolean coldBelow = temperature - (y - 64) / 64.0 * 0.30 < 0.5;
                        if (at == Blocks.field_150431_aC) {
                            snow++;
                            if (!cold) {
                                warmSnow++;
                            }
                        } else if (below == Blocks.field_150432_aD) {
                            ice++;
                            if (!coldBelow) {
                                warmIce++;
                            }
                        } else if (below == Blocks.field_150355_j
                                && coldBelow
                                && world.func_72805_g(x, y - 1, z) == 0) {
                            // Water with metadata 0 under an open cold top counts as open cold
                            // water; this count is only reported.
                            openWater++;
                        } else if (cold && at.func_149688_o() == Material.field_151579_a
                                && world.func_72972_b(EnumSkyBlock.Block, x, y, z) < 10
                                && Blocks.field_150431_aC.func_149742_c(world, x, y, z)) {
                            // A cold air top with block light under 10, where snow could sit but
                            // none lies, counts as missing; only the count not resting on leaves
                            // is limited.
                            if (below.isLeaves(world, x, y - 1, z)) {
                                leafMissing++;
                            } else {
                                groundMissing++;
                            }
                        }
                        // Cold tops on anything but leaves, water or ice form the base for the
                        // bare-ground allowance.
                        if (cold && below != null
                                && !below.isLeaves(world, x, y - 1, z)
                                && below != Blocks.field_150355_j
                                && below != Blocks.field_150432_aD) {
                            groundCold++;
                        }
                    }
                }
            }
        }
        snowX = coldX;
        snowZ = coldZ;
        // The snow teleport in step 7 goes 25 blocks above this height.
        snowY = world.func_72825_h(coldX, coldZ);
        // Needs some snow, no snow or ice on warm columns, and bare cold ground within max(2, a
        // fiftieth of the cold ground).
        line(out, "snow and ice lie where Beta's rule says, and only there",
                snow > 0 && warmSnow == 0 && warmIce == 0 && groundMissing
                        <= Math.max(2, groundCold / 50),
                String.format(Locale.ROOT, "5x5 chunks at %d,%d (%s, T %.2f): snow %d"
                                + " (%d warm), ice %d (%d warm), open cold water %d,"
                                + " bare cold ground %d of %d, bare leaves %d",
                        coldX, coldZ, world.func_72807_a(coldX, coldZ).field_76791_y,
                        coldest, snow, warmSnow, ice, warmIce, openWater, groundMissing,
                        groundCold, leafMissing));
    }

    /**
     * Caves carved with and without regions on the same land, beaches and
     * clay, cyan flowers, dungeon counts against vanilla land, and a spot
     * for the cave screenshot.
     */
    private void caveChecks(StringBuilder out, WorldServer world,
            BetaRegions.Region region) {
        ChunkProviderGenerate generator
                = (ChunkProviderGenerate) world.field_73059_b.field_73246_d;
        // Every fourth chunk within 0.7 radii, kept to the circle. Each is built once as land and
        // carved twice from copies of it, with regions on and bypassed, so both carves start from
        // the same land.
        int reach = (int) (region.radius * 0.7) >> 4;
        int sampled = 0;
        long betaCarved = 0;
        long vanillaCarved = 0;
        int betaBare = 0;
        int vanillaBare = 0;
        int betaLargest = 0;
        int vanillaLargest = 0;
        int sandDug = 0;
        int[] shoreSurface = new int[2]; // shore columns, of those sand or gravel
        int sandBest = -1;
        int sandChunkX = 0;
        int sandChunkZ = 0;
        int bestChunkX = 0;
        int bestChunkZ = 0;
        Block[] bestLand = null;
        Block[] bestCarved = null;
        long start = System.nanoTime();
        boolean differs = false;
        for (int dx = -reach; dx <= reach; dx += 4) {
            for (int dz = -reach; dz <= reach; dz += 4) {
                if (dx * dx + dz * dz > reach * reach) {
                    continue;
                }
                int chunkX = (centerX >> 4) + dx;
                int chunkZ = (centerZ >> 4) + dz;
                Block[] land = landOf(generator, world, chunkX, chunkZ);
                Block[] beta = carve(generator, world, chunkX, chunkZ, land, true);
                Block[] vanilla = carve(generator, world, chunkX, chunkZ, land, false);
                int betaHere = changed(land, beta);
                int vanillaHere = changed(land, vanilla);
                sampled++;
                betaCarved += betaHere;
                vanillaCarved += vanillaHere;
                // Chunks with nothing carved are counted for both modes; the most carved Beta
                // chunk is kept for the cave screenshot.
                if (betaHere == 0) {
                    betaBare++;
                }
                if (vanillaHere == 0) {
                    vanillaBare++;
                }
                if (betaHere > betaLargest) {
                    betaLargest = betaHere;
                    bestChunkX = chunkX;
                    bestChunkZ = chunkZ;
                    bestLand = land;
                    bestCarved = beta;
                }
                vanillaLargest = Math.max(vanillaLargest, vanillaHere);
                if (!Arrays.equals(beta, vanilla)) {
                    differs = true;
                }
                // In Beta columns, any sand block the Beta carve changed counts as sand dug; the
                // check needs none.
                for (int x = 0; x < 16; x++) {
                    for (int z = 0; z < 16; z++) {
                        if (!(world.func_72807_a((chunkX << 4) + x, (chunkZ << 4) + z)
                                instanceof BetaBiome)) {
                            continue;
                        }
                        int base = (x * 16 + z) * 256;
                        for (int y = 0; y < 256; y++) {
                            if (land[base + y] == Blocks.field_150354_m
                                    && beta[base + y] != Blocks.field_150354_m) {
                                sandDug++;
                            }
                        }
                    }
                }
                // Per column: under water or not, and the top block below air and water.
                boolean[] wet = new boolean[256];
                int[] dryTop = new int[256];
                Block[] dryBlock = new Block[256];
                int sandHere = 0;
                // Per column, from the top: skip air, note whether the first block is water, then
                // skip water as well. dryTop is the first other block under both, or 0.
                for (int column = 0; column < 256; column++) {
                    int base = column * 256;
                    int y = 255;
                    while (y > 0 && land[base + y] == null) {
                        y--;
                    }
                    wet[column] = land[base + y] == Blocks.field_150355_j;
                    while (y > 0 && (land[base + y] == null || land[base + y] == Blocks.field_150355_j)) {
                        y--;
                    }
                    dryTop[column] = y;
                    dryBlock[column] = land[base + y];
                    if (wet[column] && dryBlock[column] == Blocks.field_150354_m) {
                        sandHere++;
                    }
                }
                // A shore column is dry, has its top between 59 and 64, and has a wet neighbour
                // one step in x or z inside the chunk; index ±16 steps x and ±1 steps z.
                for (int x = 0; x < 16; x++) {
                    for (int z = 0; z < 16; z++) {
                        int column = x * 16 + z;
                        if (wet[column] || dryTop[column] < 59 || dryTop[column] > 64) {
                            continue;
                        }
                        boolean shore = (x > 0 && wet[column - 16]) || (x < 15 && wet[column + 16])
                                || (z > 0 && wet[column - 1]) || (z < 15 && wet[column + 1]);
                        if (shore) {
                            shoreSurface[0]++;
                            if (dryBlock[column] == Blocks.field_150354_m
                                    || dryBlock[column] == Blocks.field_150351_n) {
                                shoreSurface[1]++;
                            }
                        }
                    }
                }
                // The chunk with the most sand under water is where the finished world's sand and
                // clay are checked.
                if (sandHere > sandBest) {
                    sandBest = sandHere;
                    sandChunkX = chunkX;
                    sandChunkZ = chunkZ;
                }
            }
        }
        line(out, "Beta's sand and gravel beaches along the water, where its beach"
                        + " noise says",
                shoreSurface[0] > 0 && shoreSurface[1] > 0,
                String.format(Locale.ROOT, "%d of %d shore columns in the carved"
                                + " samples (%.0f%%)",
                        shoreSurface[1], shoreSurface[0],
                        100.0 * shoreSurface[1] / Math.max(1, shoreSurface[0])));

        // Around the sandiest chunk: the finished world keeps the laid sand, and has clay.
        for (int cx = sandChunkX - 3; cx <= sandChunkX + 3; cx++) {
            for (int cz = sandChunkZ - 3; cz <= sandChunkZ + 3; cz++) {
                world.field_73059_b.func_73158_c(cx, cz);
            }
        }
        int laid = 0;
        int kept = 0;
        int clayThere = 0;
        Map<String, Integer> instead = new TreeMap<>();
        // Sand the land laid between y 55 and 66 must still be sand or clay in the finished world
        // for at least 90% of it; other blocks found there are counted by name. Clay is counted
        // from y 40 to 70.
        for (int cx = sandChunkX - 2; cx <= sandChunkX + 2; cx++) {
            for (int cz = sandChunkZ - 2; cz <= sandChunkZ + 2; cz++) {
                Block[] land = landOf(generator, world, cx, cz);
                Chunk chunk = world.func_72964_e(cx, cz);
                for (int x = 0; x < 16; x++) {
                    for (int z = 0; z < 16; z++) {
                        int base = (x * 16 + z) * 256;
                        for (int y = 40; y <= 70; y++) {
                            Block there = chunk.func_150810_a(x, y, z);
                            if (there == Blocks.field_150435_aG) {
                                clayThere++;
                            }
                            if (y < 55 || y > 66
                                    || land[base + y] != Blocks.field_150354_m) {
                                continue;
                            }
                            laid++;
                            if (there == Blocks.field_150354_m
                                    || there == Blocks.field_150435_aG) {
                                kept++;
                            } else {
                                String name = Block.field_149771_c.func_148750_c(there);
                                Integer was = instead.get(name);
                                instead.put(name, was == null ? 1 : was + 1);
                            }
                        }
                    }
                }
            }
        }
        line(out, "the finished land keeps Beta's beach sand, and Beta's clay lies in it"
                        + " under water",
                laid > 0 && kept >= laid * 0.90 && clayThere > 0,
                String.format(Locale.ROOT, "5x5 chunks around chunk %d,%d: %d of"
                                + " %d sand blocks kept (else %s), %d clay",
                        sandChunkX, sandChunkZ, kept, laid, instead, clayThere));
        // Time elapsed since the sampling began, which also spans the beach scans and the
        // sand-area work in between, divided by two carves per sample.
        double carveMs = (System.nanoTime() - start) / 1.0e6 / Math.max(1, sampled * 2);
        int outsideChunkX = (centerX + (int) (region.radius * 1.4) + 200) >> 4;
        Block[] outsideLand = landOf(generator, world, outsideChunkX, centerZ >> 4);
        boolean outsideSame = Arrays.equals(
                carve(generator, world, outsideChunkX, centerZ >> 4, outsideLand, true),
                carve(generator, world, outsideChunkX, centerZ >> 4, outsideLand, false));
        double betaMean = betaCarved / (double) Math.max(1, sampled);
        double vanillaMean = vanillaCarved / (double) Math.max(1, sampled);
        // Beta's mean carved blocks per chunk must lie between half and two and a half times
        // vanilla's on the same land.
        line(out, "Beta's caves inside (fewer, bigger systems), vanilla's far outside,"
                        + " no sand dug in Beta land",
                differs && outsideSame && sandDug == 0
                        && betaMean >= vanillaMean * 0.5 && betaMean <= vanillaMean * 2.5,
                String.format(Locale.ROOT, "%d chunks: carved %.0f per chunk (vanilla"
                                + " %.0f), no cave in %d (%d), largest %d (%d); outside"
                                + " identical %s, sand dug %d, %.1f ms per carve",
                        sampled, betaMean, vanillaMean, betaBare, vanillaBare,
                        betaLargest, vanillaLargest, outsideSame, sandDug, carveMs));

        // Dungeons and cyan flowers in the region's middle.
        int half = 9;
        // The 19x19 counted chunks plus a ring of one are requested, so each counted chunk has
        // generated neighbours.
        for (int cx = (centerX >> 4) - half - 1; cx <= (centerX >> 4) + half + 1; cx++) {
            for (int cz = (centerZ >> 4) - half - 1; cz <= (centerZ >> 4) + half + 1; cz++) {
                world.field_73059_b.func_73158_c(cx, cz);
            }
        }
        int[] betaSpawners = spawnersIn(world, centerX >> 4, centerZ >> 4, half);
        int cyan = 0;
        // Shifts bind after minus, so this runs from ((chunk − 9) << 4), the first block of the
        // square, up to the end of chunk +9.
        for (int x = (centerX >> 4) - half << 4; x < ((centerX >> 4) + half + 1) << 4; x++) {
            for (int z = (centerZ >> 4) - half << 4; z < ((centerZ >> 4) + half + 1) << 4; z++) {
                int top = world.func_72976_f(x, z);
                // Looks from two below to one above the height reported for each column.
                for (int y = top - 2; y <= top + 1; y++) {
                    if (world.func_147439_a(x, y, z) == ModBlocks.CYAN_FLOWER) {
                        cyan++;
                    }
                }
            }
        }
        int counted361 = (2 * half + 1) * (2 * half + 1);
        line(out, "cyan flowers grow in the Beta plains and forests", cyan > 0,
                cyan + " in " + counted361 + " chunks of the region's middle");
        // The same count on vanilla land past the region, preferring a spot that is not ocean.
        int farX = centerX;
        int farZ = centerZ;
        double farReach = region.radius * 1.4 + 400;
        // Four points at 1.4 radii plus 400, toward east, south, west and north in turn; the first
        // that is not ocean is used, and otherwise the last one tried.
        for (int i = 0; i < 4; i++) {
            int x = centerX + (int) (Math.cos(i * Math.PI / 2) * farReach);
            int z = centerZ + (int) (Math.sin(i * Math.PI / 2) * farReach);
            BiomeGenBase biome = world.func_72807_a(x, z);
            farX = x;
            farZ = z;
            if (biome != BiomeGenBase.field_76771_b && biome != BiomeGenBase.field_150575_M
                    && biome != BiomeGenBase.field_76776_l) {
                break;
            }
        }
        for (int cx = (farX >> 4) - half - 1; cx <= (farX >> 4) + half + 1; cx++) {
            for (int cz = (farZ >> 4) - half - 1; cz <= (farZ >> 4) + half + 1; cz++) {
                world.field_73059_b.func_73158_c(cx, cz);
            }
        }
        int[] vanillaSpawners = spawnersIn(world, farX >> 4, farZ >> 4, half);
        int counted = (2 * half + 1) * (2 * half + 1);
        out.append(String.format(Locale.ROOT, "  dungeons: %d in %d chunks of the region's"
                        + " middle (highest y %d; %d other spawners), %d in as many of"
                        + " vanilla land at %d,%d, %s (highest y %d; %d other spawners)%n",
                betaSpawners[0], counted, betaSpawners[2], betaSpawners[1],
                vanillaSpawners[0], farX, farZ,
                world.func_72807_a(farX, farZ).field_76791_y,
                vanillaSpawners[2], vanillaSpawners[1]));

        // No chunk was sampled, so there is no cave spot.
        if (bestCarved == null) {
            return;
        }
        // The cave screenshot: in the most carved chunk, the open spot with the longest view.
        for (int cx = bestChunkX - 3; cx <= bestChunkX + 3; cx++) {
            for (int cz = bestChunkZ - 3; cz <= bestChunkZ + 3; cz++) {
                world.field_73059_b.func_73158_c(cx, cz);
            }
        }
        int bestView = 0;
        // Cave air is where the land held a block and the carved copy holds none; the world must
        // also have air there and in the two blocks above, room for the player.
        for (int y = 15; y <= 60; y++) {
            for (int x = 0; x < 16; x++) {
                for (int z = 0; z < 16; z++) {
                    int i = (x * 16 + z) * 256 + y;
                    if (bestLand[i] == null || bestCarved[i] != null) {
                        continue;
                    }
                    int worldX = (bestChunkX << 4) + x;
                    int worldZ = (bestChunkZ << 4) + z;
                    if (!world.func_147437_c(worldX, y, worldZ)
                            || !world.func_147437_c(worldX, y + 1, worldZ)
                            || !world.func_147437_c(worldX, y + 2, worldZ)) {
                        continue;
                    }
                    // Eight directions 45° apart, walking up to 40 blocks at y + 1 along x − sin
                    // yaw, z + cos yaw until a non-air block; the longest walk picks the spot and
                    // the yaw.
                    for (int direction = 0; direction < 8; direction++) {
                        double yaw = Math.toRadians(direction * 45);
                        int view = 0;
                        for (int step = 1; step <= 40; step++) {
                            int px = (int) Math.floor(worldX + 0.5 - Math.sin(yaw) * step);
                            int pz = (int) Math.floor(worldZ + 0.5 + Math.cos(yaw) * step);
                            if (!world.func_147437_c(px, y + 1, pz)) {
                                break;
                            }
                            view = step;
                        }
                        if (view > bestView) {
                            bestView = view;
                            caveX = worldX;
                            caveY = y;
                            caveZ = worldZ;
                            caveYaw = direction * 45f;
                        }
                    }
                }
            }
        }
        if (bestView == 0) {
            caveY = -1; // nothing open in the best chunk: no shot
        }
        out.append(String.format(Locale.ROOT, "  cave screenshot at %d,%d,%d, looking %d"
                        + " blocks along yaw %.0f%n",
                caveX, caveY, caveZ, bestView, caveYaw));
    }

    /**
     * Leaves in Beta's forests must not rot after generation; a vanilla
     * forest past the region is described for comparison.
     */
    private void leafChecks(StringBuilder out, WorldServer world,
            BetaRegions regions, BetaRegions.Region region) {
        BetaClimate climate = regions.climate();
        StringBuilder detail = new StringBuilder();
        int samples = 0;
        int rotted = 0;
        int flaggedOutOfReach = 0;
        // For each forest kind, the first 16-block grid point where the climate's kind and the
        // world biome both match and all four corners 64 blocks away are inside.
        for (BetaBiome.Kind kind : new BetaBiome.Kind[]{BetaBiome.Kind.RAINFOREST,
                BetaBiome.Kind.SEASONAL_FOREST, BetaBiome.Kind.FOREST}) {
            int spotX = 0;
            int spotZ = 0;
            boolean found = false;
            for (int dx = -region.radius; dx <= region.radius && !found; dx += 16) {
                for (int dz = -region.radius; dz <= region.radius && !found; dz += 16) {
                    int x = centerX + dx;
                    int z = centerZ + dz;
                    if (climate.kindAt(x, z) != kind
                            || !region.contains(x - 64, z - 64)
                            || !region.contains(x + 64, z + 64)
                            || !region.contains(x - 64, z + 64)
                            || !region.contains(x + 64, z - 64)) {
                        continue;
                    }
                    BiomeGenBase biome = world.func_72807_a(x, z);
                    if (biome instanceof BetaBiome && ((BetaBiome) biome).kind == kind) {
                        spotX = x;
                        spotZ = z;
                        found = true;
                    }
                }
            }
            if (!found) {
                detail.append("  leaves, ").append(kind).append(": no room for a sample\n");
                continue;
            }
            int[] census = leafCensus(world, spotX >> 4, spotZ >> 4);
            samples++;
            // census[3] counts flagged leaves more than 4 from a log and census[6] counts inner
            // leaves lost; both must be 0.
            flaggedOutOfReach += census[3];
            rotted += census[6];
            detail.append("  leaves, ").append(kind).append(" at ")
                    .append(spotX).append(',').append(spotZ)
                    .append(": ").append(describeLeaves(census)).append('\n');
        }
        line(out, "Beta forests' leaves do not rot on their own after generation",
                samples > 0 && flaggedOutOfReach == 0 && rotted == 0,
                samples + " forests sampled, " + flaggedOutOfReach
                        + " leaves flagged out of reach, " + rotted + " rotted");
        out.append(detail);

        // For comparison, a vanilla forest in rings past the region.
        for (int ring = 0; ring < 12; ring++) {
            double reach = region.radius * 1.4 + 300 + ring * 150.0;
            for (int i = 0; i < 24; i++) {
                int x = centerX + (int) (Math.cos(i * Math.PI / 12) * reach);
                int z = centerZ + (int) (Math.sin(i * Math.PI / 12) * reach);
                if (world.func_72959_q().func_76935_a(x, z)
                        != BiomeGenBase.field_76767_f) {
                    continue;
                }
                out.append("  leaves, vanilla Forest at ").append(x).append(',').append(z)
                        .append(": ").append(describeLeaves(leafCensus(world, x >> 4, z >> 4)))
                        .append('\n');
                return;
            }
        }
        out.append("  leaves, vanilla Forest: none found\n");
    }

    /**
     * The leaves in 7x7 chunks around the given one: their distance from a
     * log (a flood from the logs, capped at eight), their decay flags, and
     * how many of the inner 5x5 chunks' leaves rot when the flagged ones are
     * ticked until nothing changes.
     */
    private static int[] leafCensus(WorldServer world, int chunkX, int chunkZ) {
        // 9x9 chunks are requested so the 7x7 box has generated chunks around it.
        for (int cx = chunkX - 4; cx <= chunkX + 4; cx++) {
            for (int cz = chunkZ - 4; cz <= chunkZ + 4; cz++) {
                world.field_73059_b.func_73158_c(cx, cz);
            }
        }
        // The box is 112 blocks (7 chunks) square and 170 tall, from y 30 to 199. A distance of
        // 127 means not reached.
        int width = 112;
        int bottom = 30;
        int height = 200 - bottom;
        int minX = (chunkX - 3) << 4;
        int minZ = (chunkZ - 3) << 4;
        byte[] distance = new byte[width * width * height];
        boolean[] leaf = new boolean[distance.length];
        Arrays.fill(distance, (byte) 127);
        int[] queue = new int[distance.length];
        int head = 0;
        int tail = 0;
        for (int x = 0; x < width; x++) {
            for (int z = 0; z < width; z++) {
                Chunk chunk = world.func_72964_e((minX + x) >> 4, (minZ + z) >> 4);
                for (int y = 0; y < height; y++) {
                    Block block = chunk.func_150810_a((minX + x) & 15, bottom + y, (minZ + z) & 15);
                    int i = (x * width + z) * height + y;
                    // Leaves are marked; blocks that can sustain leaves start the flood at
                    // distance 0.
                    if (block.isLeaves(world, minX + x, bottom + y, minZ + z)) {
                        leaf[i] = true;
                    } else if (block.canSustainLeaves(world, minX + x, bottom + y, minZ + z)) {
                        distance[i] = 0;
                        queue[tail++] = i;
                    }
                }
            }
        }
        // Index layout: +y is 1, +z is the height, +x is width * height.
        final int[] steps = {height, -height, width * height, -width * height, 1, -1};
        // Breadth-first from all sources at once: every node at distance d is queued before any at
        // d+1, so a leaf gets its least distance the first time it is reached and is queued only
        // once, and the queue never needs more slots than the box.
        while (head < tail) {
            int i = queue[head++];
            int d = distance[i];
            // Nodes at 8 do not spread, so leaves farther than 8 keep 127 and count in both the
            // over-4 and over-7 totals.
            if (d >= 8) {
                continue;
            }
            int y = i % height;
            int z = (i / height) % width;
            int x = (i / height) / width;
            for (int s = 0; s < 6; s++) {
                // Never step off the box's edge.
                if (s == 0 && z == width - 1 || s == 1 && z == 0 || s == 2 && x == width - 1
                        || s == 3 && x == 0 || s == 4 && y == height - 1 || s == 5 && y == 0) {
                    continue;
                }
                int n = i + steps[s];
                if (leaf[n] && distance[n] > d + 1) {
                    distance[n] = (byte) (d + 1);
                    queue[tail++] = n;
                }
            }
        }
        // Counted in the inner 5x5 chunks only.
        int leaves = 0;
        int flagged = 0;
        int far4 = 0;
        int far7 = 0;
        int flaggedFar4 = 0;
        int flaggedFar7 = 0;
        // Inner 5x5 chunks only: 16 blocks are dropped on each side, so leaves near the box edge,
        // whose logs may lie outside the box, are not counted.
        for (int x = 16; x < width - 16; x++) {
            for (int z = 16; z < width - 16; z++) {
                Chunk chunk = world.func_72964_e((minX + x) >> 4, (minZ + z) >> 4);
                for (int y = 0; y < height; y++) {
                    int i = (x * width + z) * height + y;
                    if (leaf[i]) {
                        int meta = chunk.func_76628_c((minX + x) & 15, bottom + y, (minZ + z) & 15);
                        if ((meta & 4) != 0) {
                            continue; // marked as never decaying
                        }
                        leaves++;
                        boolean flag = (meta & 8) != 0;
                        if (flag) {
                            flagged++;
                        }
                        if (distance[i] > 4) {
                            far4++;
                            if (flag) {
                                flaggedFar4++;
                            }
                        }
                        if (distance[i] > 7) {
                            far7++;
                            if (flag) {
                                flaggedFar7++;
                            }
                        }
                    }
                }
            }
        }
        // Tick every flagged leaf, and its neighbours whenever one disappears.
        ArrayDeque<int[]> work = new ArrayDeque<>();
        for (int x = 0; x < width; x++) {
            for (int z = 0; z < width; z++) {
                Chunk chunk = world.func_72964_e((minX + x) >> 4, (minZ + z) >> 4);
                for (int y = 0; y < height; y++) {
                    if (!leaf[(x * width + z) * height + y]) {
                        continue;
                    }
                    int meta = chunk.func_76628_c((minX + x) & 15, bottom + y, (minZ + z) & 15);
                    if ((meta & 12) == 8) { // flagged for a decay check, not marked as never decaying
                        work.add(new int[]{minX + x, bottom + y, minZ + z});
                    }
                }
            }
        }
        int lost = 0;
        int ticks = 0;
        // Ticks each flagged leaf that is still standing; whenever one disappears, the 27
        // positions around it are queued too. Capped at 500,000 ticks.
        while (!work.isEmpty() && ticks < 500000) {
            int[] p = work.poll();
            Block block = world.func_147439_a(p[0], p[1], p[2]);
            if (!block.isLeaves(world, p[0], p[1], p[2])
                    || (world.func_72805_g(p[0], p[1], p[2]) & 12) != 8) {
                continue;
            }
            ticks++;
            block.func_149674_a(world, p[0], p[1], p[2], world.field_73012_v);
            if (world.func_147439_a(p[0], p[1], p[2]) == block) {
                continue; // still standing
            }
            // Only losses inside the inner 5x5 chunks count.
            if (p[0] >= minX + 16 && p[0] < minX + width - 16
                    && p[2] >= minZ + 16 && p[2] < minZ + width - 16) {
                lost++;
            }
            for (int dx = -1; dx <= 1; dx++) {
                for (int dy = -1; dy <= 1; dy++) {
                    for (int dz = -1; dz <= 1; dz++) {
                        work.add(new int[]{p[0] + dx, p[1] + dy, p[2] + dz});
                    }
                }
            }
        }
        return new int[]{leaves, flagged, far4, flaggedFar4, far7, flaggedFar7, lost};
    }

    private static String describeLeaves(int[] c) {
        return String.format(Locale.ROOT, "%d leaves, %d flagged; beyond 4 of a log %d (%d flagged),"
                        + " beyond 7 %d (%d flagged); %d rotted away",
                c[0], c[1], c[2], c[3], c[4], c[5], c[6]);
    }

    /**
     * Spawners in a square of chunks: those on a cobblestone or mossy floor
     * (dungeons), all others, and the highest dungeon's y.
     */
    private static int[] spawnersIn(WorldServer world,
                                    int middleX, int middleZ, int half) {
        // {dungeons, other spawners, highest dungeon y}. y runs from 1 to 127, so the block below
        // is always inside the chunk.
        int[] counts = {0, 0, -1};
        for (int cx = middleX - half; cx <= middleX + half; cx++) {
            for (int cz = middleZ - half; cz <= middleZ + half; cz++) {
                Chunk chunk = world.func_72964_e(cx, cz);
                for (int x = 0; x < 16; x++) {
                    for (int z = 0; z < 16; z++) {
                        for (int y = 1; y < 128; y++) {
                            if (chunk.func_150810_a(x, y, z) != Blocks.field_150474_ac) {
                                continue;
                            }
                            Block floor = chunk.func_150810_a(x, y - 1, z);
                            if (floor == Blocks.field_150347_e
                                    || floor == Blocks.field_150341_Y) {
                                counts[0]++;
                                counts[2] = Math.max(counts[2], y);
                            } else {
                                counts[1]++;
                            }
                        }
                    }
                }
            }
        }
        return counts;
    }

    private static int changed(Block[] a, Block[] b) {
        int count = 0;
        for (int i = 0; i < a.length; i++) {
            if (a[i] != b[i]) {
                count++;
            }
        }
        return count;
    }

    /** A chunk's terrain with its biome surface, before caves. */
    private static Block[] landOf(
            ChunkProviderGenerate generator,
            WorldServer world, int chunkX, int chunkZ) {
        // 65536 = 16 × 16 × 256. The metadata array is filled by the biome pass and then dropped.
        Block[] blocks = new Block[65536];
        byte[] metas = new byte[blocks.length];
        generator.func_147424_a(chunkX, chunkZ, blocks);
        BiomeGenBase[] biomes
                = world.func_72959_q().func_76933_b(
                        null, chunkX * 16, chunkZ * 16, 16, 16);
        generator.func_147422_a(chunkX, chunkZ, blocks, metas, biomes);
        return blocks;
    }

    /** A copy of the land with caves carved, with regions on or bypassed. */
    private static Block[] carve(
            ChunkProviderGenerate generator,
            WorldServer world, int chunkX, int chunkZ, Block[] land,
            boolean inRegion) {
        // Cloned so the same land can be carved twice; the bypass flag is reset in finally even if
        // carving throws.
        Block[] blocks = land.clone();
        BetaRegions.bypassForTest = !inRegion;
        try {
            new MapGenCaves()
                    .func_151539_a(generator, world, chunkX, chunkZ, blocks);
        } finally {
            BetaRegions.bypassForTest = false;
        }
        return blocks;
    }

    private static Block[] terrainOf(
            ChunkProviderGenerate generator,
            int chunkX, int chunkZ, boolean inRegion) {
        // inRegion false sets the static bypass flag only for the length of this call.
        BetaRegions.bypassForTest = !inRegion;
        try {
            Block[] blocks = new Block[16 * 16 * 256];
            generator.func_147424_a(chunkX, chunkZ, blocks);
            return blocks;
        } finally {
            BetaRegions.bypassForTest = false;
        }
    }

    private static int surfaceOf(ChunkProviderGenerate generator,
                                 int x, int z) {
        return columnTop(terrainOf(generator, x >> 4, z >> 4, true), x & 15, z & 15);
    }

    /** The highest block that is neither air nor water. */
    private static int columnTop(Block[] blocks, int x, int z) {
        // Same layout as the generator's array: column x × 16 + z, 256 heights each. Returns 0 for
        // a column of only air and water.
        int base = (x * 16 + z) * 256;
        for (int y = 255; y > 0; y--) {
            Block block = blocks[base + y];
            if (block != null && block != Blocks.field_150355_j) {
                return y;
            }
        }
        return 0;
    }

    /** Whether the column has air under ground above y 64. */
    private static boolean hasOverhang(Block[] blocks, int x, int z, int top) {
        int base = (x * 16 + z) * 256;
        boolean air = false;
        // Example: top 80 with air at 75 and stone at 74 is an overhang; air followed only by
        // water, or solid all the way down to 65, is not.
        for (int y = top; y > 64; y--) {
            Block block = blocks[base + y];
            if (block == null) {
                air = true;
            } else if (air && block != Blocks.field_150355_j) {
                return true;
            }
        }
        return false;
    }

    private void clientChecks() {
        BetaRegions regions = BetaWorldGen.overworldRegions();
        BetaClimate client = BetaClimate.client();
        check("the client has the server's climate seed",
                client != null && regions != null
                        && client.seed() == regions.climate().seed(),
                client == null ? "none" : "seed matches " + (regions != null
                        && client.seed() == regions.climate().seed()));
        if (client == null || (centerX == 0 && centerZ == 0)) {
            return;
        }
        BetaBiome biome = BetaBiomes.of(client.kindAt(centerX, centerZ));
        // Forty points across the region: each matches the climate's colour, and they vary.
        int differing = 0;
        int matching = 0;
        int first = biome.func_150558_b(centerX, 64, centerZ);
        for (int i = 0; i < 40; i++) {
            // A grid of 8 by 5 points 60 blocks apart, x from −210 to +210 and z from −120 to +120
            // around the centre.
            int x = centerX + (i % 8) * 60 - 210;
            int z = centerZ + (i / 8) * 60 - 120;
            BetaBiome here = BetaBiomes.of(client.kindAt(x, z));
            int colour = here.func_150558_b(x, 64, z);
            int expected = ColorizerGrass.func_77480_a(
                    client.temperatureAt(x, z), client.humidityAt(x, z));
            if (colour == expected) {
                matching++;
            }
            if (colour != first) {
                differing++;
            }
        }
        // All 40 must match the climate colour and at least one must differ from the centre's, so
        // a single fixed colour everywhere fails.
        check("grass is coloured per block from the climate, and it varies",
                matching == 40 && differing > 0,
                matching + "/40 match the climate colour, " + differing
                        + " differ from the middle's");
    }

    private void shot(String name) {
        // Saved under the game directory with the given name; the report records each shot's name
        // in order.
        ScreenShotHelper.func_148259_a(mc.field_71412_D, name + ".png",
                mc.field_71443_c, mc.field_71440_d, mc.func_147110_a());
        report.add("screenshot " + name);
    }

    /** A line of the server's own report. */
    private static void line(StringBuilder out, String what, boolean ok, String detail) {
        // Same format as check, so step 3 can count the server's lines by their prefix.
        out.append(ok ? "PASS " : "FAIL ").append(what)
                .append(detail.isEmpty() ? "" : " (" + detail + ")").append('\n');
    }

    private void check(String what, boolean ok, String detail) {
        if (ok) {
            passed++;
        } else {
            failed++;
        }
        report.add((ok ? "PASS " : "FAIL ") + what + (detail.isEmpty() ? "" : " (" + detail + ")"));
    }

    private void next(int ticks) {
        step++;
        wait = ticks;
    }

    private void finish() {
        // Step -1 stops onClientTick from running any further step. Each setting below is restored
        // only if it was saved.
        step = -1;
        holdLook = false;
        mc.field_71474_y.field_74319_N = false;
        if (configChanged) {
            ModConfig.betaRegionsEnabled = savedEnabled;
            ModConfig.betaRegionSpacing = savedSpacing;
            ModConfig.betaRegionRadius = savedRadius;
        }
        BetaRegions.forceEasterEggs = false;
        if (!Float.isNaN(savedGamma)) {
            mc.field_71474_y.field_74333_Y = savedGamma;
        }
        if (savedDarkness >= 0) {
            ModConfig.betaDarkness = savedDarkness;
        }
        if (savedClouds != null) {
            mc.field_71474_y.field_74345_l = savedClouds;
        }
        // The total goes first in the file, above the lines in run order.
        report.add(0, "RESULT: " + passed + " passed, " + failed + " failed");
        try {
            PrintWriter out = new PrintWriter(new OutputStreamWriter(
                    new FileOutputStream(new File(mc.field_71412_D, REPORT)), "UTF-8"));
            for (String line : report) {
                out.println(line);
            }
            out.close();
        } catch (Exception ignored) {
        }
        // If the marker cannot be deleted now, it is removed when the JVM exits, so the next
        // launch does not start the test again.
        if (!marker.delete()) {
            marker.deleteOnExit();
        }
        mc.func_71400_g();
    }
}
