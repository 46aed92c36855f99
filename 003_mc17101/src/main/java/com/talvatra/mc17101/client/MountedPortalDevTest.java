/*
 * Runs a scripted mounted-portal check as a step machine driven by client end-of-tick events.
 * onClientTick counts down a wait and then calls advance, where each case either returns so it is
 * retried next tick or calls next to move on after a delay. The world edits and the mounting run
 * on the server thread and hand a summary back through the volatile built field, which step 3
 * polls. ride holds forward until the client's dimension differs from startDimension, and
 * watchArrival then logs screen, riding and position state each tick until an end condition is
 * met. finish is reached from the default case, after a failure or on any exception; it writes the
 * report, consumes the marker and quits the game.
 */
package com.talvatra.mc17101.client;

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
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiMainMenu;
import net.minecraft.client.settings.KeyBinding;
import net.minecraft.entity.passive.EntityHorse;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.MathHelper;
import net.minecraft.util.ScreenShotHelper;
import net.minecraft.world.WorldServer;
import net.minecraft.world.WorldSettings;
import net.minecraft.world.WorldType;

/**
 * Automated check of mounted portal transit on a developer client. Activated by marker file
 * {@code <minecraft>/btb_portal_devtest.txt}: creates a fresh survival world, builds a lit portal, mounts
 * the player on a horse and rides through, then switches to /gamemode 1, backs out, rides back in and
 * logs how each arrival looks. Writes {@code btb_portal_report.txt} and screenshots into the game dir,
 * deletes the marker and shuts the game down.
 */
@SideOnly(Side.CLIENT)
public final class MountedPortalDevTest {

    private static final String MARKER = "btb_portal_devtest.txt";
    private static final int WATCH_TICKS = 80;
    /** At most this many ticks to watch the destination. */
    private static final int ARRIVAL_LIMIT = 600;

    private final Minecraft mc = Minecraft.func_71410_x();
    private final File marker;
    /**
     * Report lines are kept in memory and written only by finish, so nothing reaches the file if
     * the game stops before finish runs.
     */
    private final List<String> report = new ArrayList<String>();

    /**
     * Selects the case of advance to run; -1 stops all further ticks, and the value 99 set by ride
     * falls through to the default case, which finishes.
     */
    private int step;
    /**
     * Ticks to skip before advance is called again, set by next; 0 means advance runs on the very
     * next tick.
     */
    private int wait;
    /**
     * Counts step-1 ticks spent on the main menu with no world; the run is abandoned once it
     * reaches 201.
     */
    private int menuTicks;
    /**
     * Ticks of the current ride leg, reset by beginLeg and compared against the 400-tick limit in
     * ride.
     */
    private int stepTicks;
    /** Ticks of the current destination watch, and the dimension being watched. */
    private int arrivalTick;
    /**
     * Dimension the watched trip arrived in; watchArrival reassigns it when the client turns up
     * somewhere else, so a bounce is reported only once.
     */
    private int leg;
    /**
     * Dimension the leg starts from: 0 for leg 1 and -1 for leg 2. A trip counts as soon as the
     * client's dimension differs from it.
     */
    private int startDimension;
    private int trips;
    /**
     * Ensures forward is released and logged only once per leg, on the first tick the mount stands
     * in a portal block.
     */
    private boolean released;
    /** First watch tick without any screen open (-1 = not yet). */
    private int firstVisible = -1;
    /** First tick the rider was seen back in the saddle, and first tick the position arrived. */
    private int firstRiding = -1;
    private int firstPlaced = -1;
    /**
     * Previous-tick horizontal position, used to detect the jump that marks the transferred
     * position's arrival.
     */
    private double lastX;
    private double lastZ;

    /**
     * Written by the server-thread task and read by the client tick; volatile so the client thread
     * sees the write. It stays null until the build has run.
     */
    private volatile String built;

    private MountedPortalDevTest(File marker) {
        this.marker = marker;
    }

    /**
     * Registers the handler only when the marker file exists in the game directory, so an ordinary
     * start leaves it unregistered.
     */
    public static void registerIfRequested() {
        File marker = new File(Minecraft.func_71410_x().field_71412_D, MARKER);
        if (!marker.isFile()) return;
        FMLCommonHandler.instance().bus().register(new MountedPortalDevTest(marker));
    }

    @SubscribeEvent
    public void onClientTick(TickEvent.ClientTickEvent event) {
        // Handles only the END phase; once finish has set step to -1, every later tick is ignored.
        if (event.phase != TickEvent.Phase.END || step < 0) return;
        if (wait > 0) {
            wait--;
            return;
        }
        // Any throwable from a step is recorded with its stack trace and ends the run, so a
        // failure still yields a report and a shutdown.
        try {
            advance();
        } catch (Throwable t) {
            report.add("EXCEPTION at step " + step + ": " + t);
            for (StackTraceElement ste : t.getStackTrace()) {
                report.add("    at " + ste);
            }
            finish();
        }
    }

    private void advance() {
        switch (step) {
            case 0:
                // Waits until the main menu is showing before creating the world.
                if (!(mc.field_71462_r instanceof GuiMainMenu)) return;
                // Fresh survival world with commands enabled. A save left by an earlier run is removed
                // first so it is not loaded instead.
                mc.func_71359_d().func_75800_d();
                mc.func_71359_d().func_75802_e("btbportaltest");
                mc.func_71371_a("btbportaltest", "btbportaltest", new WorldSettings(
                                        99L, WorldSettings.GameType.SURVIVAL, false, false, WorldType.field_77138_c)
                                .func_77166_b());
                // next(0) lets step 1 start checking for the joined world on the very next tick.
                next(0);
                break;
            case 1:
                // A loading screen does not count here: the run fails only after more than 200
                // ticks on the main menu with no world.
                if (mc.field_71441_e == null && mc.field_71462_r instanceof GuiMainMenu && ++menuTicks > 200) {
                    report.add("could not join the test world");
                    finish();
                    break;
                }
                // Proceeds once a world and a player exist and no screen is open, then lets things
                // settle for 60 ticks.
                if (mc.field_71441_e == null || mc.field_71439_g == null || mc.field_71462_r != null) return;
                next(60);
                break;
            case 2:
                // Calm conditions so nothing disturbs the trip.
                for (String cmd : new String[] {
                    "/difficulty 0",
                    "/gamerule doDaylightCycle false",
                    "/gamerule doMobSpawning false",
                    "/time set 6000",
                    "/weather clear"
                }) {
                    // Each command is sent as a chat line from the player.
                    mc.field_71439_g.func_71165_d(cmd);
                }
                mc.field_71474_y.field_74319_N = true; // hide the HUD
                // Build on the server thread.
                ServerThreadUtil.addScheduledTask(new Runnable() {

                    @Override
                    public void run() {
                        built = buildPortalAndHorse();
                    }
                });
                // After 40 ticks, step 3 polls built every tick until the server task has
                // finished.
                next(40);
                break;
            case 3:
                // Retries each tick until the server-thread build has stored its summary.
                if (built == null) return;
                report.add(built);
                // Yaw 180 faces -Z, toward the portal that was built at pz - 8.
                mc.field_71439_g.field_70177_z = 180f;
                mc.field_71439_g.field_70125_A = 0f;
                next(20);
                break;
            case 4:
                shot("mp01_riding_toward_portal");
                report.add("leg 1 (survival): riding in; client riding="
                        + (mc.field_71439_g.field_70154_o != null));
                // Leg 1 starts in dimension 0, so any other dimension ends the ride.
                beginLeg(0);
                next(0);
                break;
            case 5:
                ride();
                break;
            case 6:
                watchArrival("mp1");
                break;
            case 7:
                mc.field_71439_g.func_71165_d("/gamemode 1"); // creative
                // The back key stays pressed through the 50-tick wait and is released in step 8.
                KeyBinding.func_74510_a(mc.field_71474_y.field_74368_y.func_151463_i(), true); // back out
                next(50);
                break;
            case 8:
                KeyBinding.func_74510_a(mc.field_71474_y.field_74368_y.func_151463_i(), false);
                report.add("  backed out: pos=" + fmt(mc.field_71439_g.field_70165_t) + ","
                        + fmt(mc.field_71439_g.field_70161_v) + " server=" + serverRider());
                next(20);
                break;
            case 9:
                aimAtNearestPortal();
                report.add("leg 2 (creative): riding back in; client riding="
                        + (mc.field_71439_g.field_70154_o != null));
                // Leg 2 is expected to start in dimension -1 and counts a trip once the client
                // leaves it.
                beginLeg(-1);
                next(0);
                break;
            case 10:
                ride();
                break;
            case 11:
                watchArrival("mp2");
                break;
            default:
                finish();
                break;
        }
    }

    /** Obsidian frame with a lit portal eight blocks in front of the player, horse spawned, player mounted. */
    private String buildPortalAndHorse() {
        // Uses server world index 0 and its first player, so the build assumes a single player in
        // that world.
        WorldServer world = MinecraftServer.func_71276_C().field_71305_c[0];
        EntityPlayerMP player = (EntityPlayerMP) world.field_73010_i.get(0);
        int px = MathHelper.func_76128_c(player.field_70165_t);
        int py = MathHelper.func_76128_c(player.field_70121_D.field_72338_b);
        int pz = MathHelper.func_76128_c(player.field_70161_v);
        // The frame plane lies eight blocks toward -Z, in the direction the player is turned in
        // step 3.
        int z0 = pz - 8;
        // Bottom and top rows span x from px-1 to px+2 at py-1 and py+3, and the side columns at
        // px-1 and px+2 cover py to py+2. This leaves a 2-by-3 opening; for example, px=10 gives
        // open columns 10 and 11.
        for (int x = px - 1; x <= px + 2; x++) {
            world.func_147449_b(x, py - 1, z0, Blocks.field_150343_Z);
            world.func_147449_b(x, py + 3, z0, Blocks.field_150343_Z);
        }
        for (int y = py; y <= py + 2; y++) {
            world.func_147449_b(px - 1, y, z0, Blocks.field_150343_Z);
            world.func_147449_b(px + 2, y, z0, Blocks.field_150343_Z);
        }
        // Whether lighting the opening succeeded is only reported, not checked.
        boolean lit = Blocks.field_150427_aO.func_150000_e(world, px, py, z0);
        // Stone wall right behind the portal.
        for (int x = px - 1; x <= px + 2; x++) {
            for (int y = py; y <= py + 2; y++) {
                world.func_147449_b(x, y, z0 - 1, Blocks.field_150348_b);
            }
        }
        EntityHorse horse = new EntityHorse(world);
        horse.func_110214_p(0); // horse
        horse.func_110234_j(true); // tame
        horse.func_110251_o(true); // saddled
        // x = px + 1.0 sits on the line between the two open columns, so the horse walks straight
        // into the middle of the opening.
        horse.func_70012_b(px + 1.0, py, pz + 0.5, 180f, 0f);
        world.func_72838_d(horse);
        // The mount is made on the server; the client learns of it through the game's normal sync,
        // which steps 4 and 9 log.
        player.func_70078_a(horse); // server-side
        return "portal at " + px + "," + py + "," + z0 + " lit=" + lit
                + ", horse spawned, player riding=" + (player.field_70154_o != null);
    }

    private void beginLeg(int dimension) {
        startDimension = dimension;
        stepTicks = 0;
        released = false;
        KeyBinding.func_74510_a(mc.field_71474_y.field_74351_w.func_151463_i(), true); // hold forward
    }

    private void ride() {
        stepTicks++;
        boolean traveled =
                mc.field_71441_e != null
                        && mc.field_71439_g != null
                        && mc.field_71441_e.field_73011_w.field_76574_g != startDimension;
        // On a trip, forward is let go, the arrival dimension is recorded, the watch counter is
        // reset and watching starts on the next tick.
        if (traveled) {
            KeyBinding.func_74510_a(mc.field_71474_y.field_74351_w.func_151463_i(), false);
            trips++;
            report.add("  trip after " + stepTicks + " ticks of the leg; now in dimension "
                    + mc.field_71441_e.field_73011_w.field_76574_g);
            arrivalTick = 0;
            leg = mc.field_71441_e.field_73011_w.field_76574_g;
            next(0);
            return;
        }
        // Between worlds the player can be null; the leg simply waits.
        if (mc.field_71439_g == null) return; // mid-transfer gap
        // Checks the portal block at the mount's position, not the player's.
        if (!released && mc.field_71439_g.field_70154_o != null && inPortalBlock()) {
            // Stop pressing forward once the mount stands in the portal.
            KeyBinding.func_74510_a(mc.field_71474_y.field_74351_w.func_151463_i(), false);
            released = true;
            report.add("  reached the portal after " + stepTicks + " ticks; released forward");
        }
        if (stepTicks % 20 == 0) {
            report.add("  t=" + stepTicks + " riding="
                    + (mc.field_71439_g.field_70154_o != null) + " pos=" + fmt(mc.field_71439_g.field_70165_t)
                    + "," + fmt(mc.field_71439_g.field_70163_u) + "," + fmt(mc.field_71439_g.field_70161_v)
                    + " swirl=" + fmt(mc.field_71439_g.field_71086_bY) + " server=" + serverRider());
        }
        // Gives up after 400 ticks; step 99 reaches the default case on the next tick, which
        // finishes.
        if (stepTicks > 400) {
            KeyBinding.func_74510_a(mc.field_71474_y.field_74351_w.func_151463_i(), false);
            report.add("  NO TRIP within 400 ticks");
            step = 99;
        }
    }

    /** Watches one trip from here through the destination's terrain loading, screenshotting it. */
    private void watchArrival(String prefix) {
        // Watch ticks while the world is loading are counted in the else branch but never checked
        // against any end condition.
        if (mc.field_71441_e != null && mc.field_71439_g != null) {
            if (mc.field_71441_e.field_73011_w.field_76574_g != leg) {
                // The client ended up in another dimension than the trip led to.
                report.add("  BOUNCED back to dimension " + mc.field_71441_e.field_73011_w.field_76574_g
                        + " at +" + arrivalTick);
                leg = mc.field_71441_e.field_73011_w.field_76574_g;
            }
            boolean riding = mc.field_71439_g.field_70154_o != null;
            boolean screen = mc.field_71462_r != null;
            // First tick with no screen open, which is the first frame in which the scene is
            // actually visible.
            if (!screen && firstVisible < 0) {
                firstVisible = arrivalTick;
                shot(prefix + "_first_visible_frame");
            }
            if (riding && firstRiding < 0) {
                firstRiding = arrivalTick;
            }
            // The first big horizontal jump marks the arrival of the transferred position.
            if (arrivalTick > 0
                    && firstPlaced < 0
                    && Math.abs(mc.field_71439_g.field_70165_t - lastX) + Math.abs(mc.field_71439_g.field_70161_v - lastZ)
                            > 4.0) {
                firstPlaced = arrivalTick;
            }
            lastX = mc.field_71439_g.field_70165_t;
            lastZ = mc.field_71439_g.field_70161_v;
            // Log every early tick, then once a second and at the key ticks.
            if (arrivalTick <= 10
                    || arrivalTick % 20 == 0
                    || arrivalTick == firstPlaced
                    || arrivalTick == firstRiding) {
                report.add("  +" + arrivalTick + " screen=" + name() + " riding=" + riding
                        + " pos=" + fmt(mc.field_71439_g.field_70165_t) + "," + fmt(mc.field_71439_g.field_70163_u) + ","
                        + fmt(mc.field_71439_g.field_70161_v) + " swirl=" + fmt(mc.field_71439_g.field_71086_bY)
                        + " server=" + serverRider());
            }
            // Counts as settled 20 ticks after the rider is first seen riding.
            boolean restored = firstRiding >= 0 && arrivalTick >= firstRiding + 20;
            // Ends when the counter passes 600, when settled, or when still unmounted 240 ticks
            // after the position arrived. For example, with firstPlaced=30 and no riding, the
            // watch ends once arrivalTick reaches 271.
            if (++arrivalTick > ARRIVAL_LIMIT || restored
                    || firstRiding < 0 && firstPlaced >= 0 && arrivalTick > firstPlaced + 240) {
                // On foot means the screen went away before riding resumed; for example,
                // firstVisible=12 and firstRiding=18 report 6 ticks.
                String criterion =
                        firstRiding < 0 ? " -> NOT back in the saddle"
                                : firstVisible >= 0 && firstVisible < firstRiding
                                        ? " -> seen on foot for " + (firstRiding - firstVisible) + " ticks"
                                        : " -> never seen on foot";
                report.add("  SUMMARY: position arrived at +" + firstPlaced
                        + ", screen gone at +" + firstVisible
                        + ", back in the saddle at +" + firstRiding + criterion);
                shot(prefix + "_settled");
                // Markers are reset for the next leg, while lastX and lastZ carry over, which is
                // why tick 0 is skipped in the jump test.
                firstVisible = firstRiding = firstPlaced = -1;
                next(1);
            }
        } else {
            report.add("  +" + arrivalTick + " (world loading, screen=" + name() + ")");
            arrivalTick++;
        }
    }

    private boolean inPortalBlock() {
        int x = MathHelper.func_76128_c(mc.field_71439_g.field_70154_o.field_70165_t);
        // Samples the block half a block above the mount's feet.
        int y = MathHelper.func_76128_c(mc.field_71439_g.field_70154_o.field_70163_u + 0.5);
        int z = MathHelper.func_76128_c(mc.field_71439_g.field_70154_o.field_70161_v);
        return mc.field_71441_e.func_147439_a(x, y, z) == Blocks.field_150427_aO;
    }

    /** Turns the player toward the nearest portal block within 8 blocks. */
    private void aimAtNearestPortal() {
        // Scans a box 17 blocks wide, 7 high and 17 deep around the player.
        int px = MathHelper.func_76128_c(mc.field_71439_g.field_70165_t);
        int py = MathHelper.func_76128_c(mc.field_71439_g.field_70121_D.field_72338_b);
        int pz = MathHelper.func_76128_c(mc.field_71439_g.field_70161_v);
        double best = Double.MAX_VALUE;
        double tx = px;
        double tz = pz;
        for (int x = px - 8; x <= px + 8; x++) {
            for (int y = py - 3; y <= py + 3; y++) {
                for (int z = pz - 8; z <= pz + 8; z++) {
                    if (mc.field_71441_e.func_147439_a(x, y, z) == Blocks.field_150427_aO) {
                        // Only horizontal squared distance is compared, since the yaw needs only X
                        // and Z.
                        double d = (x + 0.5 - mc.field_71439_g.field_70165_t) * (x + 0.5 - mc.field_71439_g.field_70165_t)
                                + (z + 0.5 - mc.field_71439_g.field_70161_v) * (z + 0.5 - mc.field_71439_g.field_70161_v);
                        if (d < best) {
                            best = d;
                            tx = x + 0.5;
                            tz = z + 0.5;
                        }
                    }
                }
            }
        }
        // Converts the direction to yaw by subtracting 90 degrees. A portal straight toward -Z
        // gives atan2 = -90, so yaw is -180, the same heading step 3 sets.
        float yaw = (float)
                        Math.toDegrees(Math.atan2(tz - mc.field_71439_g.field_70161_v, tx - mc.field_71439_g.field_70165_t))
                - 90f;
        mc.field_71439_g.field_70177_z = yaw;
        mc.field_71439_g.field_70125_A = 0f;
        report.add("  nearest portal "
                + (best == Double.MAX_VALUE ? "NONE" : fmt(Math.sqrt(best)) + " blocks away")
                + ", yaw " + fmt(yaw));
    }

    /**
     * Reports the first player of the first world that has any player, or "-" when there is no
     * integrated server or no player.
     */
    private String serverRider() {
        MinecraftServer server = MinecraftServer.func_71276_C();
        if (server == null) return "-";
        for (WorldServer ws : server.field_71305_c) {
            for (Object o : ws.field_73010_i) {
                EntityPlayerMP p = (EntityPlayerMP) o;
                return "dim " + p.field_71093_bK + " riding=" + (p.field_70154_o != null)
                        + " cooldown=" + p.field_71088_bW;
            }
        }
        return "-";
    }

    private String name() {
        return mc.field_71462_r == null ? "none" : mc.field_71462_r.getClass().getSimpleName();
    }

    /**
     * String.format uses the default locale, so the decimal separator can differ between machines.
     */
    private static String fmt(double v) {
        return String.format("%.2f", v);
    }

    /**
     * The image is written under the game directory with the given file name, and the shot is
     * noted in the report.
     */
    private void shot(String name) {
        ScreenShotHelper.func_148259_a(mc.field_71412_D, name + ".png", mc.field_71443_c, mc.field_71440_d, mc.func_147110_a());
        report.add("  screenshot " + name);
    }

    private void next(int ticks) {
        step++;
        wait = ticks;
    }

    /**
     * step is set to -1 first so that no further tick runs, then forward is released and the HUD
     * restored.
     */
    private void finish() {
        step = -1;
        KeyBinding.func_74510_a(mc.field_71474_y.field_74351_w.func_151463_i(), false);
        mc.field_71474_y.field_74319_N = false;
        report.add("trips: " + trips);
        // Errors while writing are ignored, so the marker is still consumed and the game still
        // closes.
        try {
            PrintWriter out = new PrintWriter(new OutputStreamWriter(
                    new FileOutputStream(new File(mc.field_71412_D, "btb_portal_report.txt")), "UTF-8"));
            for (String line : report) {
                out.println(line);
            }
            out.close();
        } catch (Exception e) {
        }
        /* Consume the marker so the next start is a normal session. */
        if (!marker.delete()) {
            marker.deleteOnExit();
        }
        mc.func_71400_g();
    }
}
