/*
 * Runs a scripted interface test, but only when a marker file sits in the game directory. A
 * client-tick handler walks a step counter through a state machine: wait for the title screen,
 * create a world, issue chat commands, and run the pure checks. It then hands giant spawning and
 * removal to the server thread, takes screenshots at noon, midnight and with the debug overlay,
 * and checks boss-bar counts between steps. Check results collect in a thread-safe list that
 * server tasks also append to. Any exception, or the last step, ends in a single finish that
 * writes the report and deletes the marker.
 */
package com.talvatra.mc17101.client;

import com.talvatra.mc17101.client.gui.ClockHudHandler;
import com.talvatra.mc17101.client.gui.DebugOverlayEvents;
import com.talvatra.mc17101.client.gui.options.BtbOptions;
import com.talvatra.mc17101.client.render.ClientBossBarHandler;
import com.talvatra.mc17101.core.ModInfo;
import com.talvatra.mc17101.core.config.ModConfig;
import com.talvatra.mc17101.entity.EntitySmartGiant;
import com.gtnewhorizon.gtnhlib.util.ServerThreadUtil;

import cpw.mods.fml.common.FMLCommonHandler;
import cpw.mods.fml.common.eventhandler.SubscribeEvent;
import cpw.mods.fml.common.gameevent.TickEvent;
import cpw.mods.fml.relauncher.Side;
import cpw.mods.fml.relauncher.SideOnly;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiMainMenu;
import net.minecraft.client.gui.ScaledResolution;
import net.minecraft.entity.Entity;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Items;
import net.minecraft.item.ItemStack;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.MathHelper;
import net.minecraft.util.ScreenShotHelper;
import net.minecraft.util.StatCollector;
import net.minecraft.world.WorldServer;
import net.minecraft.world.WorldSettings;
import net.minecraft.world.WorldType;
import net.minecraftforge.client.event.RenderGameOverlayEvent;
import net.minecraftforge.common.config.Configuration;

/**
 * The development UI test. It drives the real interface: creates a test
 * world, runs commands through the chat box, spawns giants and checks what
 * the clock, the boss bar and the scoreboard show, writes screenshots, and
 * writes a PASS/FAIL report.
 *
 * Pieces of look that are plain math on a number (Easter and midsommarafton
 * dates, the clock format) are checked against fixed expected values.
 * Anything a pixel should confirm stays in the screenshots and their report
 * lines.
 *
 * "btb_ui_devtest.txt" in the game directory marks this as a development
 * run. Normal play never sees this class.
 */
@SideOnly(Side.CLIENT)
public final class UiDevTest {

    /**
     * Only the presence of this file in the game directory turns the test on; finish deletes it so
     * the next launch plays normally.
     */
    private static final String MARKER = "btb_ui_devtest.txt";
    /**
     * Written in the game directory by finish, replacing any earlier report.
     */
    private static final String REPORT = "btb_ui_report.txt";
    /**
     * Used as both the save folder name and the world's display name.
     */
    private static final String WORLD = "btbuitest";

    private final Minecraft mc = Minecraft.func_71410_x();
    private final File marker;
    /**
     * Screenshot and client-side exception lines, touched only on the client thread; finish
     * prepends the summary and appends the check lines after these.
     */
    private final List<String> report = new ArrayList<String>();
    /** check results, and failures written from the server thread */
    private final List<String> lines = new CopyOnWriteArrayList<String>();

    /**
     * Index of the state in advance; -1 means finished, and onClientTick ignores every later tick.
     */
    private int step = 0;
    /**
     * Ticks left to skip before advance runs again, set by next.
     */
    private int wait = 0;
    /**
     * Counts only ticks spent on the title screen, so world creation waits until the menu has
     * shown for 40 ticks.
     */
    private int menuTicks = 0;
    private int passed, failed;

    private UiDevTest(File marker) {
        this.marker = marker;
    }

    /**
     * Without the marker file nothing is registered, so the test costs normal play nothing.
     */
    public static void registerIfRequested() {
        File marker = new File(Minecraft.func_71410_x().field_71412_D, MARKER);
        if (!marker.isFile()) {
            return;
        }
        FMLCommonHandler.instance().bus().register(new UiDevTest(marker));
    }

    @SubscribeEvent
    @SuppressWarnings("unused")
    public void onClientTick(TickEvent.ClientTickEvent event) {
        // Acting once per tick, at the end phase, keeps each step from running twice in one tick.
        if (event.phase != TickEvent.Phase.END || step < 0) {
            return;
        }
        if (wait > 0) {
            wait--;
            return;
        }
        // Any throwable from a step is turned into report lines and finishes the run, so a broken
        // step still yields a report.
        try {
            advance();
        } catch (Throwable error) {
            report.add("EXCEPTION at step " + step + ": " + error);
            for (StackTraceElement frame : error.getStackTrace()) {
                report.add("    at " + frame);
            }
            finish();
        }
    }

    private void advance() {
        // A case that returns without calling next is retried on the next tick; next(n) moves on
        // and skips n ticks first.
        switch (step) {
            case 0: // the title screen settles, then the test world is created
                if (mc.field_71462_r instanceof GuiMainMenu && ++menuTicks >= 40) {
                    WorldSettings settings = new WorldSettings(
                            8484L,
                            WorldSettings.GameType.CREATIVE,
                            false,
                            false,
                            WorldType.field_77138_c);
                    mc.func_71371_a(WORLD, WORLD, settings.func_77166_b());
                    // No delay here, but case 1 keeps returning until the world and player exist
                    // and no screen is open.
                    next(0);
                }
                return;
            case 1: // the session is up: build the demo through the chat box
                if (mc.field_71441_e == null || mc.field_71439_g == null || mc.field_71462_r != null) {
                    return;
                }
                // Each string is sent as the player's chat input, so the commands go through the
                // normal command path; the sidebar names range from long to short and include a
                // #-prefixed entry.
                for (String command : new String[] {
                    "/difficulty 1",
                    "/gamerule doMobSpawning false",
                    "/gamerule doDaylightCycle false",
                    "/time set 6000",
                    "/weather clear",
                    "/scoreboard objectives add btbtest dummy A sidebar title of 32 characters",
                    "/scoreboard objectives setdisplay sidebar btbtest",
                    "/scoreboard players set ThisIsAVeryLongFakePlayerNameForTheBoard btbtest 1234567",
                    "/scoreboard players set MediumLengthName btbtest 250",
                    "/scoreboard players set Short btbtest 3",
                    "/scoreboard players set #hidden btbtest 99"
                }) {
                    mc.field_71439_g.func_71165_d(command);
                }
                // These checks need no server state and run synchronously in this tick, before the
                // giants exist.
                clockReadout();
                clockStepsAsideForMic();
                holidays();
                debugRebrand();
                explosionIsClientSetting();
                mc.field_71439_g.field_71071_by.field_70461_c = 8;
                // Entity spawning must happen on the server thread; the 80-tick wait gives the
                // giants time to spawn and their bars time to reach the client.
                server(this::clockAndGiants);
                next(80);
                return;
            case 2: // noon, two giants spawned
                check("both giants show a boss bar", ClientBossBarHandler.activeCountForTest() == 2,
                        ClientBossBarHandler.activeCountForTest() + " bars");
                check("no bed at noon", !ClockHudHandler.bedWorks(mc.field_71441_e), "");
                check("the sidebar board is up", mc.field_71441_e.func_96441_U().func_96539_a(1) != null, "");
                shot("ui01_hud");
                // After the command, 40 ticks pass before case 3 checks the night clock.
                mc.field_71439_g.func_71165_d("/time set 18000");
                next(40);
                return;
            case 3: // midnight
                check("the clock turns blue at midnight, when a bed works",
                        ClockHudHandler.bedWorks(mc.field_71441_e), "");
                shot("ui02_night");
                // Set only for the ui03_f3 screenshot in case 4, which clears it again straight
                // after the shot.
                mc.field_71474_y.field_74330_P = true;
                next(10);
                return;
            case 4:
                shot("ui03_f3");
                mc.field_71474_y.field_74330_P = false;
                // The 40-tick wait lets the removal reach the client before case 5 counts the
                // bars.
                server(this::removeGiants);
                next(40);
                return;
            case 5: // the bars go when the giants do
                check("the bars go when the giants do",
                        ClientBossBarHandler.activeCountForTest() == 0,
                        ClientBossBarHandler.activeCountForTest() + " bars");
                // Moves to the default branch, which finishes on the next tick.
                next(1);
                return;
            default:
                finish();
        }
    }

    /** The clock readout gives day and HH:mm for a spread of world times,
     *  a negative one included. Expectations line up by position. */
    private void clockReadout() {
        // A day is 24000 ticks and an hour 1000, with tick 0 shown as 06:00. For example 2412500
        // is 100 days plus 12500 ticks, and 12.5 hours after 06:00 gives day 100, 18:30.
        long[] times = { 0, 500, 1000, 6000, 17999, 18000, 23999, 24000, 2412500, -1 };
        String[][] expected = {
            { "0", "06:00" },
            { "0", "06:30" },
            { "0", "07:00" },
            { "0", "12:00" },
            { "0", "23:59" },
            { "0", "00:00" },
            { "0", "05:59" },
            { "1", "06:00" },
            { "100", "18:30" },
            { "0", "05:59" }
        };
        List<String> wrong = new ArrayList<String>();
        for (int i = 0; i < times.length; i++) {
            // The expected text is built through the same translation key, so the comparison holds
            // in any language.
            String want = StatCollector.func_74837_a(
                    "mc17101.hud.clock.line",
                    new Object[] { expected[i][0], expected[i][1] });
            String got = ClockHudHandler.readout(times[i]);
            // Mismatches are collected rather than failing at the first one, so the detail lists
            // every wrong time at once.
            if (!want.equals(got)) {
                wrong.add(times[i] + " -> " + got + " (want " + want + ")");
            }
        }
        check("the clock reads day and time right, negative time included", wrong.isEmpty(), String.valueOf(wrong));
    }

    /** With the mic on and showing, the clock steps left of it — and back when
     *  the chip is somewhere else. The voice config fields are saved and put
     *  back afterwards. */
    private void clockStepsAsideForMic() {
        boolean enabled = ModConfig.voiceChatClientEnabled;
        boolean muted = ModConfig.voiceMuted;
        int position = ModConfig.voiceHudPosition;
        // The finally block restores the three fields even if rightInset throws, so the live
        // settings are never left altered.
        try {
            ModConfig.voiceChatClientEnabled = true;
            ModConfig.voiceMuted = true;
            ModConfig.voiceHudPosition = 1;
            int beside = ClockHudHandler.rightInset();
            ModConfig.voiceHudPosition = 0;
            int corner = ClockHudHandler.rightInset();
            // With the chip beside the clock the inset must make room for it, at least 56; in the
            // corner layout it must fall back to exactly 4.
            check(
                    "the clock steps left of the mic chip, and back when the chip is elsewhere",
                    beside >= 56 && corner == 4,
                    "beside " + beside + ", corner " + corner);
        } finally {
            ModConfig.voiceChatClientEnabled = enabled;
            ModConfig.voiceMuted = muted;
            ModConfig.voiceHudPosition = position;
        }
    }

    /** Checks the holiday dates against reference Easter Sundays and
     *  midsommarafton Fridays. */
    private void holidays() {
        // Each row is year, month, day; computeEaster is compared as month in got[0] and day in
        // got[1].
        int[][] easter = { { 2000, 4, 23 }, { 2024, 3, 31 }, { 2025, 4, 20 }, { 2026, 4, 5 }, { 2027, 3, 28 },
            { 2038, 4, 25 } };
        List<String> wrong = new ArrayList<String>();
        for (int[] e : easter) {
            int[] got = OnePointSevenSplasher.computeEaster(e[0]);
            if (got[0] != e[1] || got[1] != e[2]) {
                wrong.add(e[0] + ": " + got[0] + "-" + got[1]);
            }
        }
        check("Easter falls on the right Sunday", wrong.isEmpty(), String.valueOf(wrong));

        // Each row is a year and the expected day of June.
        int[][] midsommar = { { 2024, 21 }, { 2025, 20 }, { 2026, 19 }, { 2027, 25 }, { 2030, 21 } };
        wrong.clear();
        for (int[] m : midsommar) {
            int got = OnePointSevenSplasher.computeMidsommaraftonDay(m[0]);
            if (got != m[1]) {
                wrong.add(m[0] + ": June " + got);
            }
        }
        check("Midsommarafton falls on the right Friday", wrong.isEmpty(), String.valueOf(wrong));
    }

    /** The F3 overlay swaps vanilla's client line for the BTB version in
     *  place, drops the duplicate and the stale BTB line, and leaves
     *  everything else alone. */
    private void debugRebrand() {
        String vanilla = "Minecraft 1.7.10 (60 fps, 3 chunk updates)";
        // The list holds two identical vanilla lines and one stale BTB line, so the replacement,
        // the duplicate removal and the stale removal are all exercised in one pass.
        ArrayList<String> left = new ArrayList<String>(Arrays.asList(
                "Angelica line", vanilla, "C: 12/400", vanilla, ModInfo.DISPLAY_VERSION + " (stale)"));
        // The handler is called directly rather than through the event bus, with a resolution
        // built from the current display size, and it edits left in place.
        RenderGameOverlayEvent parent = new RenderGameOverlayEvent(
                0f,
                new ScaledResolution(mc, mc.field_71443_c, mc.field_71440_d),
                0,
                0);
        new DebugOverlayEvents()
                .onRenderDebug(new RenderGameOverlayEvent.Text(parent, left, new ArrayList<String>()));
        // The BTB line keeps the vanilla parenthesised suffix and takes the first vanilla line's
        // position; the untouched lines keep their order.
        List<String> want = Arrays.asList(
                "Angelica line", ModInfo.DISPLAY_VERSION + " (60 fps, 3 chunk updates)", "C: 12/400");
        check(
                "F3 shows one BTB line where vanilla's was, the rest untouched",
                left.equals(want),
                String.valueOf(left));
    }

    /** The classic explosion is a client setting for any server. An existing
     *  gameplay=true from an old config must survive the move — once, into
     *  client — instead of turning off. */
    private void explosionIsClientSetting() {
        check(
                "the classic explosion is a client setting, shown on any server",
                !BtbOptions.byId("classicExplosionSoundEnabled").isServer(),
                "");

        // The live configuration is held here and restored in finally, so the test's scratch file
        // never stays in use.
        net.minecraftforge.common.config.Configuration real = ModConfig.cfg;
        File file = new File(mc.field_71412_D, "btb_uitest_migration.cfg");
        try {
            net.minecraftforge.common.config.Configuration legacy =
                    new net.minecraftforge.common.config.Configuration(file);
            // Writes the legacy layout: the key under gameplay, set to true.
            legacy.get("gameplay", "classicExplosionSoundEnabled", false).set(true);
            legacy.save();
            ModConfig.cfg = new net.minecraftforge.common.config.Configuration(file);
            ModConfig.sync();
            // After the first load the value must be true, present under client and gone from
            // gameplay.
            boolean moved = ModConfig.classicExplosionSoundEnabled
                    && ModConfig.cfg
                            .getCategory("client")
                            .containsKey("classicExplosionSoundEnabled")
                    && !ModConfig.cfg
                            .getCategory("gameplay")
                            .containsKey("classicExplosionSoundEnabled");
            // a second load must keep the value and leave gameplay without the key
            ModConfig.cfg = new net.minecraftforge.common.config.Configuration(file);
            ModConfig.sync();
            boolean stays = ModConfig.classicExplosionSoundEnabled
                    && !ModConfig.cfg
                            .getCategory("gameplay")
                            .containsKey("classicExplosionSoundEnabled");
            check(
                    "an old gameplay value moves to client once and is kept",
                    moved && stays,
                    "moved " + moved + ", stays " + stays);
        } finally {
            // Syncing again reloads every field from the real configuration; if the scratch file
            // can't be deleted now, it is removed when the JVM exits.
            ModConfig.cfg = real;
            ModConfig.sync();
            if (!file.delete()) {
                file.deleteOnExit();
            }
        }
    }

    /** Two giants south of the player, one of them with a very long name,
     *  plus a clock in hotbar slot 1. */
    private void clockAndGiants() {
        // Runs on the server thread through server, so an exception here, such as a missing
        // player, lands in lines instead of stopping the run.
        EntityPlayerMP player = player();
        net.minecraft.world.WorldServer world = (net.minecraft.world.WorldServer) player.field_70170_p;

        player.field_71071_by.func_70299_a(1, new net.minecraft.item.ItemStack(net.minecraft.init.Items.field_151113_aN));

        // Block coordinates come from flooring the player's position and the bottom of the
        // bounding box.
        int px = net.minecraft.util.MathHelper.func_76128_c(player.field_70165_t);
        int py = net.minecraft.util.MathHelper.func_76128_c(player.field_70121_D.field_72338_b);
        int pz = net.minecraft.util.MathHelper.func_76128_c(player.field_70161_v);
        for (int i = 0; i < 2; i++) {
            EntitySmartGiant giant = new EntitySmartGiant(world);
            // facing north, toward the player
            giant.func_70012_b(px + (i == 0 ? 16.5 : -15.5), py, pz + 20.5, 180f, 0f);
            if (i == 1) {
                // The very long name exercises how the boss bar handles a name far wider than the
                // bar.
                giant.func_94058_c("Gargantua the Unreasonably Long-Named Giant of the Northern Wastes");
            }
            world.func_72838_d(giant);
        }
    }

    private void removeGiants() {
        net.minecraft.world.WorldServer world = (net.minecraft.world.WorldServer) player().field_70170_p;
        // Every loaded entity of the giant's class is marked dead, including any not spawned by
        // this test.
        for (Object entity : world.field_72996_f) {
            if (entity instanceof EntitySmartGiant) {
                ((net.minecraft.entity.Entity) entity).func_70106_y();
            }
        }
    }

    private static EntityPlayerMP player() {
        // Takes the first player in the server's list, which in this single-player world is the
        // one running the test.
        return (EntityPlayerMP) MinecraftServer.func_71276_C().func_71203_ab().field_72404_b.get(0);
    }

    private void shot(String name) {
        ScreenShotHelper.func_148259_a(
                mc.field_71412_D, name + ".png", mc.field_71443_c, mc.field_71440_d, mc.func_147110_a());
        // Only the name goes into the report; whether the image looks right is left to a person
        // reading the screenshot.
        report.add("screenshot " + name);
    }

    private void server(Runnable task) {
        // Errors on the server thread can't reach onClientTick's catch, so they are logged to the
        // thread-safe lines list and the run carries on; later checks that depend on the task will
        // then fail.
        ServerThreadUtil.addScheduledTask(() -> {
            try {
                task.run();
            } catch (Throwable error) {
                lines.add("EXCEPTION on the server thread: " + error);
                for (StackTraceElement frame : error.getStackTrace()) {
                    lines.add("    at " + frame);
                }
            }
        });
    }

    /**
     * Every result, pass or fail, becomes one line in lines, and the counters feed the summary
     * written by finish.
     */
    private synchronized void check(String what, boolean ok, String detail) {
        if (ok) {
            passed++;
        } else {
            failed++;
        }
        lines.add((ok ? "PASS " : "FAIL ") + what + " (" + detail + ")");
    }

    private void next(int ticks) {
        step++;
        wait = ticks;
    }

    private void finish() {
        // Set first so no further tick re-enters advance while the report is written.
        step = -1;
        report.addAll(lines);
        lines.clear();
        // The summary goes at index 0, above the screenshot and check lines.
        report.add(0, "RESULT: " + passed + " passed, " + failed + " failed");
        // A write failure is swallowed so the marker is still removed and the client call below
        // still runs.
        try (PrintWriter out = new PrintWriter(new OutputStreamWriter(
                new FileOutputStream(new File(mc.field_71412_D, REPORT)), "UTF-8"))) {
            for (String line : report) {
                out.println(line);
            }
        } catch (Exception ignored) {
        }
        // If deletion fails now, the marker is deleted at JVM exit, so the test does not run again
        // on the next launch.
        if (!marker.delete()) {
            marker.deleteOnExit();
        }
        mc.func_71400_g();
    }
}
