/*
 * Runs a scripted client-side test of EntityFurnaceBoat, enabled only when the marker file exists.
 * onClientTick drives advance, a numbered state machine in which each step does its work, then
 * calls next to set how many ticks to wait before the following step. World changes are queued to
 * the server thread through server. While a run is recording, onServerTick samples the boat once
 * per server tick, and onSound and onClientTick count crackles and lit ticks. summarise and check
 * turn these samples into PASS/FAIL lines, and finish writes them to the report file, deletes the
 * marker and calls func_71400_g.
 */
package com.talvatra.mc17101.client;

import com.talvatra.mc17101.entity.item.EntityFurnaceBoat;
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
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiMainMenu;
import net.minecraft.client.settings.KeyBinding;
import net.minecraft.entity.Entity;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.init.Items;
import net.minecraft.item.ItemStack;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.MathHelper;
import net.minecraft.world.WorldServer;
import net.minecraft.world.WorldSettings;
import net.minecraft.world.WorldType;
import net.minecraftforge.client.event.sound.PlaySoundEvent17;
import net.minecraftforge.common.MinecraftForge;

@SideOnly(Side.CLIENT)
public final class BoatBumpDevTest {

    /**
     * Only whether this file exists under field_71412_D matters; finish deletes it, so the test
     * does not run again until the file is recreated.
     */
    private static final String MARKER = "btb_boatbump_devtest.txt";
    private static final String REPORT = "btb_boatbump_report.txt";
    private static final String WORLD = "btbboatbump";

    private final Minecraft mc = Minecraft.func_71410_x();
    private final File marker;
    private final List<String> report = new ArrayList<String>();
    /**
     * Server-thread tasks append to this list, so it is a copy-on-write list; flush moves its
     * lines into report.
     */
    private final List<String> serverLines = new CopyOnWriteArrayList<String>();

    /**
     * step is the current advance case and becomes -1 once finish has run. wait counts the client
     * ticks left before the next advance call. menuTicks counts ticks spent on the main menu in
     * step 0.
     */
    private int step, wait, menuTicks;
    private int passed, failed;
    /**
     * These are written by build on the server thread and read by lambdas queued later from the
     * client thread, hence volatile.
     */
    private volatile int x0, z0;
    private volatile int boatId = -1;
    /**
     * Stays null until step 3; once set, every END client tick writes it into the player fields on
     * the next line.
     */
    private Float yaw;
    /**
     * This value is pushed into the forward key binding every tick, so the key stays held or
     * released across waits.
     */
    private boolean forward;

    // Per-tick boat speed and collision flag, recorded by onServerTick while a run is active.
    private final List<Double> speeds = new CopyOnWriteArrayList<Double>();
    private final List<Boolean> collided = new CopyOnWriteArrayList<Boolean>();
    private volatile boolean recording;
    /**
     * Index into speeds where the post-turn samples begin; -1 from startRun until steps 5 or 9 set
     * it.
     */
    private volatile int turnTick = -1;

    // Lit-ticks and fire-crackle counts for the sound check.
    private int crackles, litTicks;

    private BoatBumpDevTest(File marker) {
        this.marker = marker;
    }

    /**
     * Registers one instance on both buses: the FML bus delivers tick events and the Forge bus
     * delivers the sound event.
     */
    public static void registerIfRequested() {
        File marker = new File(Minecraft.func_71410_x().field_71412_D, MARKER);
        if (!marker.isFile()) {
            return;
        }
        BoatBumpDevTest test = new BoatBumpDevTest(marker);
        FMLCommonHandler.instance().bus().register(test);
        MinecraftForge.EVENT_BUS.register(test);
    }

    @SubscribeEvent
    public void onSound(PlaySoundEvent17 event) {
        // Counts only while recording, the same window in which litTicks grows, so the two counts
        // can be compared.
        if (recording && "fire.fire".equals(event.name)) {
            crackles++;
        }
    }

    @SubscribeEvent
    public void onClientTick(TickEvent.ClientTickEvent event) {
        // step < 0 means finish has already run. Filtering to END handles each tick once.
        if (event.phase != TickEvent.Phase.END || step < 0) return;
        if (mc.field_71439_g != null && yaw != null) {
            mc.field_71439_g.field_70177_z = mc.field_71439_g.field_70126_B = yaw;
            mc.field_71439_g.field_70127_C = mc.field_71439_g.field_70125_A = 10f;
        }
        // This runs before the wait check, so the key state is reapplied even on waiting ticks.
        KeyBinding.func_74510_a(mc.field_71474_y.field_74351_w.func_151463_i(), forward);
        if (recording && mc.field_71439_g != null && mc.field_71439_g.field_70154_o instanceof EntityFurnaceBoat
                && ((EntityFurnaceBoat) mc.field_71439_g.field_70154_o).isEngineLit()) {
            litTicks++;
        }
        // For example, next(40) skips 40 ticks and advance runs on the 41st.
        if (wait > 0) { wait--; return; }
        try {
            advance();
        } catch (Throwable t) {
            report.add("EXCEPTION at step " + step + ": " + t);
            for (StackTraceElement e : t.getStackTrace()) report.add("    at " + e);
            finish();
        }
    }

    @SubscribeEvent
    public void onServerTick(TickEvent.ServerTickEvent event) {
        // Runs on the server thread and adds one entry per tick, so an index into speeds and
        // collided counts server ticks since startRun.
        if (event.phase != TickEvent.Phase.END || !recording) return;
        Entity boat = MinecraftServer.func_71276_C().func_71218_a(0).func_73045_a(boatId);
        // A missing or dead boat still adds one entry to each list, which keeps their indices
        // aligned.
        if (boat == null || boat.field_70128_L) {
            speeds.add(Double.valueOf(-1));
            collided.add(Boolean.FALSE);
            return;
        }
        // Square root of the sum of the squares of field_70159_w and field_70179_y; for example,
        // 0.3 and 0.4 give 0.5.
        speeds.add(Double.valueOf(Math.sqrt(boat.field_70159_w * boat.field_70159_w + boat.field_70179_y * boat.field_70179_y)));
        collided.add(Boolean.valueOf(boat.field_70123_F));
    }

    private void advance() {
        switch (step) {
            case 0:
                // Returning without calling next retries this step on the next tick; world
                // creation starts only after 40 ticks on the main menu.
                if (!(mc.field_71462_r instanceof GuiMainMenu) || ++menuTicks < 40) return;
                mc.func_71371_a(WORLD, WORLD,
                        new WorldSettings(8484L, WorldSettings.GameType.CREATIVE, false, false, WorldType.field_77138_c)
                                .func_77166_b());
                next(0);
                break;

            case 1:
                // Retried until a world and a player exist and no screen is open.
                if (mc.field_71441_e == null || mc.field_71439_g == null || mc.field_71462_r != null) return;
                // Server-side: keep mobs and the daylight cycle out of the picture.
                for (String cmd : new String[] { "/gamerule doMobSpawning false",
                        "/gamerule doDaylightCycle false", "/time set 6000", "/weather clear 100000" }) {
                    mc.field_71439_g.func_71165_d(cmd);
                }
                next(40);
                break;

            case 2:
                server(() -> build());
                next(20);
                break;

            case 3:
                // Glancing: board near the start of the pool at an oblique bearing, so the
                // boat runs into the long wall at a shallow angle.
                server(() -> board(x0 + 3.5, z0 + 2.5));
                yaw = -65f;
                next(10);
                break;

            case 4:
                startRun();
                forward = true;
                next(160);
                break;

            case 5:
                // The number of samples taken so far, so post-turn samples start at this index.
                turnTick = speeds.size();
                yaw = -95f; // ~5 degrees the other side of the wall axis
                next(40);
                break;

            case 6:
                // Stopping here freezes speeds before summarise reads them, and also stops the
                // crackle and lit-tick counts.
                recording = false;
                forward = false;
                summarise("glancing, 25 degrees into the long wall, then 5 degrees away");
                server(() -> unboard());
                next(20);
                break;

            case 7:
                // Head-on: board centred facing the end wall.
                server(() -> board(x0 + 56.5, z0 + 4.5));
                yaw = -90f;
                next(10);
                break;

            case 8:
                startRun();
                forward = true;
                next(100);
                break;

            case 9:
                turnTick = speeds.size();
                yaw = -120f; // ~30 degrees off the wall axis
                next(40);
                break;

            case 10:
                recording = false;
                forward = false;
                summarise("head-on into the end wall, then 30 degrees");
                server(() -> unboard());
                next(20);
                break;

            default:
                // Expect at least one crackle for every 30 lit ticks ridden.
                check("a lit furnace boat's fire crackles as it goes",
                        litTicks > 100 && crackles * 30 >= litTicks,
                        crackles + " crackles over " + litTicks + " lit ticks ridden");
                flush();
                finish();
                break;
        }
    }

    private void startRun() {
        // Clearing before recording is set makes index 0 the first tick of this run.
        speeds.clear();
        collided.clear();
        turnTick = -1;
        recording = true;
    }

    private void summarise(String what) {
        // The smaller size is used because the server thread may have appended to one list but not
        // yet to the other.
        int n = Math.min(speeds.size(), collided.size());
        double maxBefore = 0;
        int firstCollision = -1;
        for (int i = 0; i < n; i++) {
            if (collided.get(i).booleanValue() && firstCollision < 0) firstCollision = i;
            // maxBefore is the top speed strictly before the first collided sample, or over all
            // samples if no collision happened.
            if (firstCollision < 0) maxBefore = Math.max(maxBefore, speeds.get(i).doubleValue());
        }
        int turn = turnTick;
        // Takes the last sample before the turn; for example, turn 160 reads speeds[159]. Gives -1
        // when the turn falls outside the samples.
        double atTurn = turn > 0 && turn <= n ? speeds.get(turn - 1).doubleValue() : -1;
        double plus10 = turn + 10 < n ? speeds.get(turn + 10).doubleValue() : -1;
        double plus20 = turn + 20 < n ? speeds.get(turn + 20).doubleValue() : -1;
        // Labelled +40 in the report because step 6 or 10 runs 40 client ticks after the turn.
        double end = n > 0 ? speeds.get(n - 1).doubleValue() : -1;
        int collisionTicks = 0;
        // Counts collided samples from first contact up to the turn; with no contact the loop
        // starts at n and counts nothing.
        for (int i = firstCollision < 0 ? n : firstCollision; i < turn && i < n; i++) {
            if (collided.get(i).booleanValue()) collisionTicks++;
        }
        report.add(String.format(Locale.ROOT,
                "%s: top speed before the bump %.3f (first contact at tick %d); against the obstacle %d of %d ticks, speed just before the turn %.3f; after the turn: +10 ticks %.3f, +20 %.3f, +40 %.3f",
                what, Double.valueOf(maxBefore), Integer.valueOf(firstCollision),
                Integer.valueOf(collisionTicks), Integer.valueOf(Math.max(0, turn - Math.max(0, firstCollision))),
                Double.valueOf(atTurn), Double.valueOf(plus10), Double.valueOf(plus20), Double.valueOf(end)));
        StringBuilder trace = new StringBuilder("  speeds every 5 ticks:");
        for (int i = 0; i < n; i += 5) {
            trace.append(String.format(Locale.ROOT, " %.2f%s", speeds.get(i), collided.get(i).booleanValue() ? "*" : ""));
            // Places the marker after the sample whose 5-tick span contains the turn; for turn
            // 162, after i = 160.
            if (i + 5 >= turn && i < turn) trace.append(" |turn|");
        }
        report.add(trace.toString());
        // Passing needs a contact, a +10 sample and a drop below 60%; for example, a top speed of
        // 0.5 needs plus10 under 0.3.
        check(what + ": the bump costs the speed, and a small turn does not bring it straight back",
                firstCollision >= 0 && plus10 >= 0 && plus10 < maxBefore * 0.6,
                String.format(Locale.ROOT, "%.3f before, %.3f ten ticks after the turn", Double.valueOf(maxBefore), Double.valueOf(plus10)));
    }

    private EntityPlayerMP player() {
        // Takes the first entry of field_72404_b; if that list is empty, get(0) throws, and server
        // records the exception.
        return (EntityPlayerMP) MinecraftServer.func_71276_C().func_71203_ab().field_72404_b.get(0);
    }

    private void build() {
        EntityPlayerMP p = player();
        WorldServer w = (WorldServer) p.field_70170_p;
        // Offsets from the floored player position set the pool origin used by board in steps 3
        // and 7.
        x0 = MathHelper.func_76128_c(p.field_70165_t) + 3;
        z0 = MathHelper.func_76128_c(p.field_70161_v) - 4;
        for (int x = x0 - 1; x <= x0 + 60; x++) {
            for (int z = z0 - 1; z <= z0 + 9; z++) {
                // The ring x0-1, x0+60, z0-1, z0+9 is the wall; each column gets field_150346_d at
                // y 1. Wall columns get field_150348_b for y 2 to 5; inside, y 2 to 3 get
                // field_150355_j and y 4 to 5 get field_150350_a.
                boolean wall = x == x0 - 1 || x == x0 + 60 || z == z0 - 1 || z == z0 + 9;
                w.func_147465_d(x, 1, z, Blocks.field_150346_d, 0, 2); // dirt floor
                for (int y = 2; y <= 5; y++) {
                    w.func_147465_d(x, y, z,
                            wall ? Blocks.field_150348_b : (y <= 3 ? Blocks.field_150355_j : Blocks.field_150350_a), 0, 2);
                }
            }
        }
    }

    private void board(double x, double z) {
        EntityPlayerMP p = player();
        WorldServer w = (WorldServer) p.field_70170_p;
        EntityFurnaceBoat boat = new EntityFurnaceBoat(w, x, 4.0, z);
        w.func_72838_d(boat);
        // onServerTick looks the boat up by this id.
        boatId = boat.func_145782_y();
        p.func_70078_a(boat);
        // Put coal in the player's hand so the boat can be fuelled from it.
        p.field_71071_by.func_70299_a(p.field_71071_by.field_70461_c, new ItemStack(Items.field_151044_h, 4));
        boat.addFuel(p);
    }

    private void unboard() {
        EntityPlayerMP p = player();
        Entity boat = p.field_70154_o;
        p.func_70078_a(null);
        // Only a boat that was actually held is passed to func_70106_y.
        if (boat != null) boat.func_70106_y();
    }

    /**
     * Exceptions are caught on the server thread and kept in serverLines; they reach the report
     * only when flush runs.
     */
    private void server(final Runnable r) {
        ServerThreadUtil.addScheduledTask(new Runnable() {
            public void run() {
                try {
                    r.run();
                } catch (Throwable t) {
                    serverLines.add("EXCEPTION on the server thread: " + t);
                }
            }
        });
    }

    private void flush() {
        report.addAll(serverLines);
        serverLines.clear();
    }

    private synchronized void check(String what, boolean ok, String detail) {
        if (ok) passed++; else failed++;
        report.add((ok ? "PASS " : "FAIL ") + what + " (" + detail + ")");
    }

    private void next(int ticks) {
        // Advances to the following case and sets the ticks that onClientTick skips before calling
        // advance again.
        step++;
        wait = ticks;
    }

    private void finish() {
        // Setting step to -1 makes onClientTick ignore later ticks; the forward key is then
        // released explicitly.
        step = -1;
        KeyBinding.func_74510_a(mc.field_71474_y.field_74351_w.func_151463_i(), false);
        flush();
        // The summary line is inserted at index 0 so it heads the report.
        report.add(0, "RESULT: " + passed + " passed, " + failed + " failed");
        try {
            PrintWriter out = new PrintWriter(new OutputStreamWriter(
                    new FileOutputStream(new File(mc.field_71412_D, REPORT)), "UTF-8"));
            for (String s : report) out.println(s);
            out.close();
        } catch (Exception ignored) {
        }
        // If the delete fails, deleteOnExit removes the file when the JVM exits.
        if (!marker.delete()) marker.deleteOnExit();
        mc.func_71400_g();
    }
}
