/*
 * Runs a scripted client-side test that joins a world, summons and mounts a horse, logs out and
 * back in for several rounds, and records what both client and server report about the ride.
 * onClientTick is the single driver: it skips ticks while a wait counter runs, feeds a watchdog,
 * and calls advance, a state machine keyed by step whose cases either poll (return with step
 * unchanged), move on through next, or jump back to retry. Server snapshots run on the server
 * thread and append to a shared list that client steps drain into the report. finish sets step to
 * -1, writes the report file and deletes the marker.
 */
package com.talvatra.mc17101.client;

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
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiDisconnected;
import net.minecraft.client.gui.GuiMainMenu;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.settings.KeyBinding;
import net.minecraft.entity.Entity;
import net.minecraft.entity.passive.EntityHorse;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.MovingObjectPosition;
import net.minecraft.util.ScreenShotHelper;
import net.minecraft.world.WorldServer;
import net.minecraft.world.WorldSettings;
import net.minecraft.world.WorldType;

/**
 * Development harness for horse persistence across relog. Enabled only while the marker file
 * {@code btb_horse_devtest.txt} sits in the game directory; if that file mentions "server", the
 * run connects to a local dedicated server instead of an integrated world.
 */
@SideOnly(Side.CLIENT)
public final class HorseRelogDevTest {

    /**
     * Enables the run only while present; finish deletes it so the next launch does not repeat the
     * test.
     */
    private static final String MARKER = "btb_horse_devtest.txt";
    /**
     * Written to the game directory by finish; FileOutputStream truncates it, so each run replaces
     * the previous report.
     */
    private static final String REPORT = "btb_horse_report.txt";
    /**
     * Passed to the integrated world launch, and appendAdminLog reads logs from
     * saves/<WORLD>/btb_logs.
     */
    private static final String WORLD = "btbhorsetest";
    private static final String HORSE_NAME = "Relogtest";

    /** Ticks a single step may stay unchanged before the run is aborted with a report. */
    private static final int WATCHDOG_TICKS = 40 * 60;

    /**
     * Rounds in integrated mode, and also the round in which step 7 saves the world; cycle never
     * exceeds 2 in integrated mode, so the cycle-3 server stop in step 9 only happens in server
     * mode.
     */
    private static final int CYCLES = 2;
    private static final int CYCLES_SERVER = 3;

    private final Minecraft mc = Minecraft.func_71410_x();
    private final File marker;
    private final boolean serverMode;
    /**
     * Touched only on the client thread; finish writes it out line by line.
     */
    private final List<String> report = new ArrayList<>();
    /** Filled from the server thread; drained onto the client thread next to each audit step. */
    private final List<String> serverLines = new CopyOnWriteArrayList<>();
    /**
     * -1 means finished; onClientTick then ignores every tick.
     */
    private int step = 0;
    /**
     * Ticks to skip before advance runs again; set by next, or directly when a step jumps back for
     * a retry.
     */
    private int wait = 0;
    private int sameStepTicks = 0;
    /**
     * Starts at -1 so the first tick registers step 0 as a new step and resets the watchdog count.
     */
    private int lastStep = -1;
    private int cycle = 1;
    /**
     * Counts menu ticks in steps 0 and 10, or ticks still in the world after leaving; leaveWorld
     * and each join reset it.
     */
    private int menuTicks = 0;
    /**
     * Reset only before the cycle-3 server stop, so otherwise it keeps counting across cycles;
     * step 11 gives up once it reaches 30.
     */
    private int joinTries = 0;
    /**
     * Reset in step 16 for each new cycle; step 6 finishes after the sixth failed mount check.
     */
    private int mountTries = 0;
    /**
     * Never reset, so the third missing-horse result anywhere in the run ends it.
     */
    private int summonTries = 0;
    /**
     * x, y, z from step 8; positionDelta compares only x and z.
     */
    private double[] beforeLogout;

    private HorseRelogDevTest(File marker, boolean serverMode) {
        this.marker = marker;
        this.serverMode = serverMode;
    }

    /**
     * With no marker file nothing is registered, so the harness has no effect on normal launches.
     */
    public static void registerIfRequested() {
        File marker = new File(Minecraft.func_71410_x().field_71412_D, MARKER);
        if (marker.isFile()) {
            boolean server = false;
            try {
                String text = new String(Files.readAllBytes(marker.toPath()), StandardCharsets.UTF_8);
                // Case-insensitive, so "SERVER" or "dedicated server" also select server mode; any
                // read failure leaves integrated mode.
                server = text.toLowerCase(Locale.ROOT).contains("server");
            } catch (Exception ignored) {
            }
            // Registering on the FML bus is what makes ClientTickEvent reach onClientTick.
            FMLCommonHandler.instance().bus().register(new HorseRelogDevTest(marker, server));
        }
    }

    @SubscribeEvent
    public void onClientTick(TickEvent.ClientTickEvent event) {
        // Acts once per tick on the END phase only.
        if (event.phase != TickEvent.Phase.END || step < 0)
            return;
        // The watchdog counts every tick the step number stays the same, including ticks spent
        // waiting and ticks where a step polls and returns, so a step whose wait plus polling
        // passes 2400 ticks aborts the run.
        if (step == lastStep) {
            if (++sameStepTicks > WATCHDOG_TICKS) {
                report.add("WATCHDOG: stuck at step " + step + " (screen " + mc.field_71462_r + ")");
                finish();
                return;
            }
        } else {
            lastStep = step;
            sameStepTicks = 0;
        }
        // next(20) means 20 skipped ticks; advance runs again on the 21st.
        if (wait > 0) {
            wait--;
            return;
        }
        // Catching Throwable ends the run with a stack trace in the report instead of failing
        // again on every tick.
        try {
            advance();
        } catch (Throwable t) {
            report.add("EXCEPTION at step " + step + ": " + t);
            for (StackTraceElement frame : t.getStackTrace()) {
                report.add("    at " + frame);
            }
            finish();
        }
    }

    private void advance() {
        switch (step) {
            case 0: // title screen -> join the test world
                if (!(mc.field_71462_r instanceof GuiMainMenu))
                    return;
                // The menu must stay up for 40 ticks before the first join.
                if (++menuTicks < 40) // let the menu world render for a moment
                    return;
                report.add("mode: " + (serverMode ? "dedicated server on 127.0.0.1:25565" : "integrated server"));
                join();
                next(0);
                break;
            case 1: // loading
                if (!inWorld())
                    return;
                next(80);
                break;
            case 2: // world up: no mob spawning, peaceful, midday, clear weather
                // Issued once, at step 2; relogs resume at step 12 and never repeat these
                // commands.
                for (String command : new String[] { "/gamerule doMobSpawning false", "/difficulty 0",
                        "/time set 6000", "/weather clear" }) {
                    mc.field_71439_g.func_71165_d(command);
                }
                next(20);
                break;
            case 3: // first cycle: summon a tame, saddled horse unless one is already around
                // Only cycle 1 summons; when a later cycle jumps back here from step 4 it just
                // waits 15 ticks and looks again.
                if (cycle == 1 && nearestHorse() == null) {
                    mc.field_71439_g.func_71165_d(
                            "/summon EntityHorse ~1.5 ~ ~ {Tame:1b,SaddleItem:{id:329,Count:1b}," +
                                    "CustomName:\"" + HORSE_NAME + "\"}");
                }
                next(15);
                break;
            case 4: { // locate the horse; teleport next to it if it is too far away
                EntityHorse horse = nearestHorse();
                if (horse == null) {
                    report.add("cycle " + cycle + ": no horse visible client-side after summon; "
                            + clientEntities());
                    // Tries 1 and 2 loop back to step 3 after 20 ticks; the third miss finishes.
                    if (++summonTries < 3) {
                        step = 3; // re-issue the summon
                        wait = 20;
                        return;
                    }
                    finish();
                    return;
                }
                // Farther than 3.5 means teleport to 1.5 blocks short on x and re-run step 4 after
                // 15 ticks, re-measuring before any click.
                if (horse.func_70032_d(mc.field_71439_g) > 3.5) {
                    // Locale.ROOT keeps '.' as the decimal separator so the numbers stay valid
                    // command arguments in comma locales.
                    mc.field_71439_g.func_71165_d("/tp " + mc.field_71439_g.func_70005_c_() + " " +
                            String.format(Locale.ROOT, "%.2f %.2f %.2f",
                                    horse.field_70165_t - 1.5, horse.field_70163_u, horse.field_70161_v));
                    wait = 15;
                    return;
                }
                report.add("cycle " + cycle + ": horse client-side: tame=" + horse.func_110248_bS() +
                        " saddled=" + horse.func_110257_ck() + " adult=" + horse.func_110228_bR() +
                        " type=" + horse.func_110265_bP() + " dist " + fmt(horse.func_70032_d(mc.field_71439_g)));
                serverSnapshot("cycle " + cycle + " before the click");
                // Aims one block above the horse's position rather than at its feet.
                aimAt(horse.field_70165_t, horse.field_70163_u + 1.0, horse.field_70161_v);
                // This is the click steps 5 and 6 refer to, sent through the key code of a binding
                // from the game settings.
                KeyBinding.func_74507_a(mc.field_71474_y.field_74313_G.func_151463_i());
                next(3);
                break;
            }
            case 5: {
                // Early observation only; whether the mount worked is judged at step 6.
                report.add("cycle " + cycle + ": 3 ticks after the click: aim was " + describeAim() +
                        ", client riding=" + (mc.field_71439_g.field_70154_o != null));
                serverSnapshot("cycle " + cycle + " 3 ticks after the click");
                // 3 + 22 = 25 ticks, matching step 6's "25 ticks after the click" message.
                next(22);
                break;
            }
            case 6: // the player must be riding a horse by now
                if (!(mc.field_71439_g.field_70154_o instanceof EntityHorse)) {
                    report.add("cycle " + cycle + ": not riding 25 ticks after the click. " + clientState());
                    // Failures 1 to 5 go back to step 4, which re-aims and clicks again after 10
                    // ticks; the sixth ends the run.
                    if (++mountTries < 6) {
                        step = 4; // re-aim and click again
                        wait = 10;
                        return;
                    }
                    report.add("cycle " + cycle + ": could not mount the horse; " + clientEntities());
                    finish();
                    return;
                }
                report.add("cycle " + cycle + ": mounted. " + clientState());
                serverSnapshot("cycle " + cycle + " mounted");
                next(20);
                break;
            case 7: { // screenshot proof; the second cycle saves the world before leaving
                shot("horse_c" + cycle + "_01_riding");
                // Only cycle 2 saves, with 60 ticks for the save; in server mode cycle 3 skips it.
                if (cycle == CYCLES) {
                    mc.field_71439_g.func_71165_d("/save-all");
                    next(60);
                    return;
                }
                next(1);
                break;
            }
            case 8: // relog cycle: remember the position, then log out
                // Captured before leaving so step 12 can measure drift after rejoining.
                beforeLogout = new double[] { mc.field_71439_g.field_70165_t, mc.field_71439_g.field_70163_u,
                        mc.field_71439_g.field_70161_v };
                report.add("cycle " + cycle + ": before logout. " + clientState());
                serverSnapshot("cycle " + cycle + " before logout");
                next(20);
                break;
            case 9: { // leave the world, or in cycle 3 stop the server while riding
                while (!serverLines.isEmpty()) report.add(serverLines.remove(0));
                if (cycle == 3) {
                    report.add("cycle 3: stopping the server while riding");
                    // Stops the server with the player still mounted; resetting menuTicks and
                    // joinTries gives step 10 a fresh wait and a fresh retry count.
                    mc.field_71439_g.func_71165_d("/stop");
                    menuTicks = 0;
                    joinTries = 0;
                    next(60);
                    break;
                }
                leaveWorld();
                next(60);
                break;
            }
            case 10: // back in the menu; wait a moment, then join again
                // Polls until the world is gone; after 400 such ticks the run finishes.
                if (mc.field_71441_e != null) {
                    if (++menuTicks > 400) {
                        report.add("cycle " + cycle + ": still in the world 20 s after leaving");
                        finish();
                    }
                    return;
                }
                // A disconnect screen, for example after /stop, is replaced with the menu so the
                // menu wait below can run.
                if (mc.field_71462_r instanceof GuiDisconnected) {
                    // Fall back to the menu, where the wait below happens.
                    mc.func_147108_a(new GuiMainMenu());
                    menuTicks = 0;
                    return;
                }
                if (!(mc.field_71462_r instanceof GuiMainMenu))
                    return;
                // After a stopped server, give it longer to come back up before joining.
                if (++menuTicks < (cycle == 3 ? 100 : 40))
                    return;
                // Counted per join attempt; step 11 reports it and stops retrying at 30.
                joinTries++;
                join();
                menuTicks = 0;
                next(0);
                break;
            case 11: // wait for the world to come back
                if (!inWorld()) {
                    // A disconnect screen means the join came too early; go back and retry it.
                    if (mc.field_71462_r instanceof GuiDisconnected) {
                        if (joinTries >= 30) {
                            report.add("cycle " + cycle + ": could not reconnect after " + joinTries + " tries");
                            finish();
                            return;
                        }
                        mc.func_147108_a(new GuiMainMenu());
                        step = 10;
                        // Back to step 10 after 40 ticks, where the menu wait runs again before
                        // the next join.
                        wait = 40;
                    }
                    return;
                }
                report.add("cycle " + cycle + ": reconnected on try " + joinTries);
                // 120 ticks of settling before the audit reads positions.
                next(120);
                break;
            case 12: // THE AUDIT: position, mount, horse
                report.add("cycle " + cycle + ": after relog. " + clientState() + positionDelta());
                serverSnapshot("cycle " + cycle + " after relog");
                shot("horse_c" + cycle + "_02_relogged");
                next(20);
                break;
            case 13: // sneak-dismount through the real sneak key
                while (!serverLines.isEmpty()) report.add(serverLines.remove(0));
                // Held down for 10 ticks and released in step 14; without the release the player
                // would stay sneaking into the next cycle.
                KeyBinding.func_74510_a(mc.field_71474_y.field_74311_E.func_151463_i(), true);
                next(10);
                break;
            case 14:
                KeyBinding.func_74510_a(mc.field_71474_y.field_74311_E.func_151463_i(), false);
                next(30);
                break;
            case 15:
                report.add("cycle " + cycle + ": after sneak-dismount. " + clientState());
                serverSnapshot("cycle " + cycle + " after dismount");
                shot("horse_c" + cycle + "_03_dismounted");
                next(20);
                break;
            case 16:
                while (!serverLines.isEmpty()) report.add(serverLines.remove(0));
                // Integrated runs 2 rounds, server mode 3; a new round resumes at step 4 because
                // the horse and world already exist. On the last round next(1) leads to step 17,
                // which the default case finishes.
                if (cycle < (serverMode ? CYCLES_SERVER : CYCLES)) { // ride again for the next round
                    cycle++;
                    mountTries = 0;
                    step = 4;
                    wait = 10;
                } else {
                    next(1);
                }
                break;
            // Reached for step 17 and any other step with no case.
            default:
                finish();
        }
    }

    /**
     * Fixed local address in server mode and fixed WORLD name and seed otherwise, so every run and
     * rejoin uses the same target.
     */
    private void join() {
        if (serverMode) {
            FMLClientHandler.instance().setupServerList();
            FMLClientHandler.instance().connectToServer(new GuiMainMenu(),
                    new ServerData("dev server", "127.0.0.1:25565"));
        } else {
            mc.func_71371_a(WORLD, WORLD, new WorldSettings(4949L,
                    WorldSettings.GameType.SURVIVAL, false, false, WorldType.field_77138_c).func_77166_b());
        }
    }

    private void leaveWorld() {
        // Resetting here gives step 10 a fresh count for its 400-tick limit.
        menuTicks = 0;
        if (mc.field_71441_e != null) {
            mc.field_71441_e.func_72882_A();
            mc.func_71403_a(null);
        }
        mc.func_147108_a(new GuiMainMenu());
    }

    private boolean inWorld() {
        // Any open screen, such as loading or disconnect, counts as not in the world.
        return mc.field_71441_e != null && mc.field_71439_g != null && mc.field_71462_r == null;
    }

    /**
     * Needs a world and player; called only from steps reached after inWorld succeeded.
     */
    private String clientState() {
        Entity riding = mc.field_71439_g.field_70154_o;
        StringBuilder sb = new StringBuilder();
        sb.append("client riding=").append(riding == null ? "nothing"
                : riding.getClass().getSimpleName() + "#" + riding.func_145782_y());
        sb.append(", player at ").append(fmt(mc.field_71439_g.field_70165_t))
                .append(',').append(fmt(mc.field_71439_g.field_70163_u))
                .append(',').append(fmt(mc.field_71439_g.field_70161_v));
        int horses = 0;
        for (Object obj : mc.field_71441_e.field_72996_f) {
            if (!(obj instanceof EntityHorse))
                continue;
            EntityHorse horse = (EntityHorse) obj;
            horses++;
            sb.append("; horse#").append(horse.func_145782_y()).append(" \"").append(horse.func_94057_bL()).append('"')
                    .append(" at ").append(fmt(horse.field_70165_t)).append(',').append(fmt(horse.field_70163_u))
                    .append(',').append(fmt(horse.field_70161_v)).append(" dist ")
                    .append(fmt(horse.func_70032_d(mc.field_71439_g)))
                    .append(horse.func_110248_bS() ? " tame" : " WILD")
                    .append(horse.func_110257_ck() ? " saddled" : "")
                    .append(horse.field_70153_n == mc.field_71439_g ? " (under the player)" : "");
        }
        sb.append("; horses visible client-side: ").append(horses);
        return sb.toString();
    }

    /**
     * Horizontal drift only; y is ignored. Example: dx 3 and dz 4 give "moved 5.0 blocks since
     * logout". Empty until step 8 has run.
     */
    private String positionDelta() {
        if (beforeLogout == null)
            return "";
        double dx = mc.field_71439_g.field_70165_t - beforeLogout[0];
        double dz = mc.field_71439_g.field_70161_v - beforeLogout[2];
        return "; moved " + fmt(Math.sqrt(dx * dx + dz * dz)) + " blocks since logout";
    }

    /**
     * Lists every client entity's simple class name so a missing horse can be diagnosed.
     */
    private String clientEntities() {
        StringBuilder sb = new StringBuilder("client entities:");
        for (Object obj : mc.field_71441_e.field_72996_f) {
            Entity e = (Entity) obj;
            sb.append(' ').append(e.getClass().getSimpleName());
        }
        return sb.toString();
    }

    /**
     * What the server believes about the player's ride and the horses in the player's world. Runs on
     * the server thread; skipped when no server runs in this JVM (dedicated server mode).
     */
    private void serverSnapshot(String label) {
        // Null in dedicated-server mode, so server snapshots add nothing there.
        MinecraftServer server = MinecraftServer.func_71276_C();
        if (server == null)
            return; // no server in this JVM
        ServerThreadUtil.addScheduledTask(() -> {
            // Fetched again because the task runs later, when the server may already be gone.
            MinecraftServer s = MinecraftServer.func_71276_C();
            if (s == null || s.func_71203_ab().field_72404_b.isEmpty()) {
                serverLines.add("  server (" + label + "): no player");
                return;
            }
            // Takes the first listed player only; the test assumes one player.
            EntityPlayerMP player = (EntityPlayerMP) s.func_71203_ab().field_72404_b.get(0);
            WorldServer world = s.func_71218_a(player.field_71093_bK);
            StringBuilder sb = new StringBuilder();
            sb.append("  server (").append(label).append("): player riding=");
            Entity riding = player.field_70154_o;
            sb.append(riding == null ? "nothing" : riding.getClass().getSimpleName()
                    + " uuid " + riding.func_110124_au() + (riding.field_70128_L ? " DEAD" : ""));
            int horses = 0;
            for (Object obj : world.field_72996_f) {
                if (!(obj instanceof EntityHorse))
                    continue;
                EntityHorse h = (EntityHorse) obj;
                horses++;
                sb.append("; horse uuid ").append(h.func_110124_au()).append(" \"").append(h.func_94057_bL())
                        .append("\" at ").append(fmt(h.field_70165_t)).append(',').append(fmt(h.field_70163_u))
                        .append(',').append(fmt(h.field_70161_v))
                        .append(h.field_70128_L ? " DEAD" : "")
                        .append(h.func_110248_bS() ? " tame" : " WILD")
                        .append(h.func_110257_ck() ? " saddled" : "")
                        .append(h.func_110228_bR() ? "" : " FOAL")
                        .append(h.field_70175_ag ? " chunk " + h.field_70176_ah + "," + h.field_70164_aj : " no chunk")
                        .append(h.field_70153_n == null ? "" : " ridden by " + h.field_70153_n.func_70005_c_());
            }
            sb.append("; horses in world: ").append(horses);
            // Drained by steps 9, 13 and 16, or added wholesale by finish.
            serverLines.add(sb.toString());
        });
    }

    /**
     * Returns null when the client world holds no horse; on equal distances the strict comparison
     * keeps the first horse found.
     */
    private EntityHorse nearestHorse() {
        EntityHorse best = null;
        double bestDist = Double.MAX_VALUE;
        for (Object obj : mc.field_71441_e.field_72996_f) {
            if (!(obj instanceof EntityHorse))
                continue;
            EntityHorse horse = (EntityHorse) obj;
            double d = horse.func_70068_e(mc.field_71439_g);
            if (d < bestDist) {
                bestDist = d;
                best = horse;
            }
        }
        return best;
    }

    /** What Minecraft's own ray trace resolved for the current look direction. */
    private String describeAim() {
        MovingObjectPosition m = mc.field_71476_x;
        if (m == null)
            return "nothing";
        if (m.field_72308_g != null)
            return m.field_72308_g.getClass().getSimpleName() + "#" + m.field_72308_g.func_145782_y();
        return m.field_72313_a + " " + m.field_72311_b + "," + m.field_72312_c + "," + m.field_72309_d;
    }

    /**
     * Example: a target straight ahead on +z gives dx 0, dz 1 and yaw 0; on +x, atan2(-1, 0) gives
     * yaw -90. A target 1 up and 1 away horizontally gives pitch -45, negative meaning upward.
     * Each angle is written to two fields at once, so neither keeps a stale value.
     */
    private void aimAt(double x, double y, double z) {
        double dx = x - mc.field_71439_g.field_70165_t;
        double dy = y - mc.field_71439_g.field_70163_u;
        double dz = z - mc.field_71439_g.field_70161_v;
        float yaw = (float) Math.toDegrees(Math.atan2(-dx, dz));
        float pitch = (float) -Math.toDegrees(Math.atan2(dy, Math.sqrt(dx * dx + dz * dz)));
        mc.field_71439_g.field_70177_z = mc.field_71439_g.field_70126_B = yaw;
        mc.field_71439_g.field_70125_A = mc.field_71439_g.field_70127_C = pitch;
    }

    private static String fmt(double value) {
        // One decimal with Locale.ROOT, so reports look the same in every locale.
        return String.format(Locale.ROOT, "%.1f", value);
    }

    private void shot(String name) {
        // Saved as name plus ".png", e.g. horse_c1_01_riding.png, and noted in the report.
        ScreenShotHelper.func_148259_a(mc.field_71412_D, name + ".png",
                mc.field_71443_c, mc.field_71440_d, mc.func_147110_a());
        report.add("screenshot " + name);
    }

    /**
     * The only place step moves forward; ticks 0 lets the next step run on the next tick.
     */
    private void next(int ticks) {
        step++;
        wait = ticks;
    }

    private void finish() {
        // Set first so later ticks do nothing even while the rest of finish runs; snapshot lines
        // landing after the clear below are lost.
        step = -1;
        report.addAll(serverLines);
        serverLines.clear();
        appendAdminLog();
        // Write failures are swallowed, so a run can end with no report file.
        try {
            PrintWriter out = new PrintWriter(new OutputStreamWriter(
                    new FileOutputStream(new File(mc.field_71412_D, REPORT)), "UTF-8"));
            for (String line : report) {
                out.println(line);
            }
            out.close();
        } catch (Exception ignored) {
        }
        // Deleted even if the report failed, so the test does not rerun on the next launch.
        marker.delete();
        if (mc.field_71441_e != null)
            leaveWorld();
        mc.func_71400_g();
    }

    /** Integrated-mode only: copies the admin logs from the test save into the report. */
    private void appendAdminLog() {
        if (serverMode)
            return;
        File save = new File(new File(mc.field_71412_D, "saves"), WORLD);
        File dir = new File(save, "btb_logs");
        // Null when the log directory does not exist, reported as "admin log: none"; files come in
        // the order listFiles returns them.
        File[] files = dir.listFiles();
        if (files == null) {
            report.add("admin log: none");
            return;
        }
        for (File file : files) {
            report.add("--- admin log " + file.getName());
            try {
                for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
                    report.add("  " + line);
                }
            } catch (Exception e) {
                report.add("  unreadable: " + e);
            }
        }
    }
}
