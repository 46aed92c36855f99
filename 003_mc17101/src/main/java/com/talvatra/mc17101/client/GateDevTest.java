/*
 * Runs a one-shot in-game test, driven by client ticks, that starts only when a marker file exists
 * in the directory held by field_71412_D. onClientTick counts down wait and otherwise calls
 * advance. advance steps through world creation, setup commands, building and checking on the
 * server, a screenshot and a render command, then calls finish. buildAndCheck runs on the server
 * thread through ServerThreadUtil and passes its lines back through serverLines, which the client
 * moves into report. finish writes the report under a pass/fail header, removes the marker and
 * calls func_71400_g, and any Throwable from a step jumps straight to finish.
 */
package com.talvatra.mc17101.client;

import com.talvatra.mc17101.block.BlockScarecrow;
import com.talvatra.mc17101.block.ModBlocks;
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
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.block.Block;
import net.minecraft.block.BlockFence;
import net.minecraft.block.BlockWall;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiMainMenu;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.MathHelper;
import net.minecraft.util.ScreenShotHelper;
import net.minecraft.world.World;
import net.minecraft.world.WorldServer;
import net.minecraft.world.WorldSettings;
import net.minecraft.world.WorldType;

/**
 * Development test, enabled by a marker file in the game directory: creates a flat creative world,
 * builds rows of fences and walls around gates, checks their connections and collision boxes,
 * takes a screenshot, writes a report and quits the game.
 */
@SideOnly(Side.CLIENT)
public final class GateDevTest {

    /**
     * The marker and the report both live in the directory held by field_71412_D, and WORLD is
     * passed as both name arguments when the world is created in step 0.
     */
    private static final String MARKER = "btb_gate_devtest.txt";
    private static final String REPORT = "btb_gate_report.txt";
    private static final String WORLD = "btbgatetest";

    private final Minecraft mc = Minecraft.func_71410_x();
    private final File marker;
    private final List<String> report = new ArrayList<String>();
    /** filled on the server thread, flushed into report on the client */
    private final List<String> serverLines = new CopyOnWriteArrayList<String>();
    /**
     * step is the case in advance's switch and becomes -1 after finish, so later ticks return at
     * once; wait counts END ticks to skip; menuTicks counts step-0 calls made while on the main
     * menu; check adds to passed and failed.
     */
    private int step, wait, menuTicks, passed, failed;
    /**
     * These hold the floored player position, set on the server thread in buildAndCheck and used
     * by row and checkRow as the centre of every row.
     */
    private int x, y, z;

    private GateDevTest(File marker) {
        this.marker = marker;
    }

    /**
     * The handler is registered only when the marker is a regular file, so without it nothing is
     * added to the bus and the test never runs.
     */
    public static void registerIfRequested() {
        File marker = new File(Minecraft.func_71410_x().field_71412_D, MARKER);
        if (!marker.isFile()) return;
        FMLCommonHandler.instance().bus().register(new GateDevTest(marker));
    }

    @SubscribeEvent
    public void onClientTick(TickEvent.ClientTickEvent event) {
        // Only the END phase drives the test, and a negative step means finish has already run.
        if (event.phase != TickEvent.Phase.END || step < 0) return;

        // keep the camera fixed so the screenshot always shows the same view
        if (mc.field_71439_g != null && step >= 2) {
            mc.field_71439_g.field_70177_z = mc.field_71439_g.field_70126_B = 0.0f;
            mc.field_71439_g.field_70125_A = mc.field_71439_g.field_70127_C = 25.0f;
        }

        // After next(n), the following n END ticks do nothing except the camera fix above;
        // next(60) after the build is scheduled, for example, gives the server 60 ticks before
        // step 3 reads its lines.
        if (wait > 0) {
            wait--;
            return;
        }

        // A failure records its stack trace and ends the test at once, so a broken step still
        // writes a report and quits.
        try {
            advance();
        } catch (Throwable t) {
            report.add("EXCEPTION at step " + step + ": " + t);
            for (StackTraceElement e : t.getStackTrace()) report.add("    at " + e);
            finish();
        }
    }

    /**
     * A step that returns without calling next runs again on the following tick, which is how
     * steps 0 and 1 wait for their preconditions.
     */
    private void advance() {
        switch (step) {
            case 0: {
                if (!(mc.field_71462_r instanceof GuiMainMenu)) return;
                // The world is created only after 40 ticks on the main menu, and because menuTicks
                // is never reset these ticks need not be consecutive.
                if (++menuTicks < 40) return;
                // This creates a creative world with seed 8484, and next(0) lets step 1 start
                // polling on the very next tick.
                mc.func_71371_a(WORLD, WORLD, new WorldSettings(8484L, WorldSettings.GameType.CREATIVE, false, false, WorldType.field_77138_c)
                        .func_77166_b());
                next(0);
                break;
            }
            case 1: {
                // Step 1 waits until field_71441_e and field_71439_g are set and field_71462_r is
                // null.
                if (mc.field_71441_e == null || mc.field_71439_g == null || mc.field_71462_r != null) return;
                // Each command is sent from the client player so the scene stays still for the
                // checks and the screenshot: no mob spawning, a fixed time and clear weather.
                for (String cmd : new String[] { "/gamerule doMobSpawning false", "/gamerule doDaylightCycle false",
                        "/time set 6000", "/weather clear 100000" }) {
                    mc.field_71439_g.func_71165_d(cmd);
                }
                next(40);
                break;
            }
            case 2: {
                // The 60-tick wait after scheduling is the only thing that gives buildAndCheck
                // time to finish before step 3 collects serverLines.
                ServerThreadUtil.addScheduledTask(this::buildAndCheck);
                next(60);
                break;
            }
            case 3: {
                while (!serverLines.isEmpty()) report.add(serverLines.remove(0));
                // hide the GUI for the screenshot
                mc.field_71474_y.field_74319_N = true;
                // The GUI stays hidden for ten ticks before step 4 takes the screenshot.
                next(10);
                break;
            }
            case 4: {
                // This saves gate01_rows.png in the game directory, and the next line restores the
                // GUI flag set in step 3.
                ScreenShotHelper.func_148259_a(mc.field_71412_D, "gate01_rows.png",
                        mc.field_71443_c, mc.field_71440_d, mc.func_147110_a());
                mc.field_71474_y.field_74319_N = false;
                report.add("screenshot gate01_rows");

                // let dynmap render the built area before the game quits
                mc.field_71439_g.func_71165_d("/dynmap render");
                // The 400-tick wait leads to step 5, where the default case calls finish.
                next(400);
                break;
            }
            default:
                finish();
                break;
        }
    }

    private void buildAndCheck() {
        // This takes the first entry of the server's player list, and the rows are built around
        // that player.
        EntityPlayerMP player = (EntityPlayerMP) MinecraftServer.func_71276_C().func_71203_ab().field_72404_b.get(0);
        WorldServer w = (WorldServer) player.field_70170_p;
        x = MathHelper.func_76128_c(player.field_70165_t);
        y = MathHelper.func_76128_c(player.field_70121_D.field_72338_b);
        z = MathHelper.func_76128_c(player.field_70161_v);

        // Hodgepodge is only reported, not checked; classExists probes for the class without
        // initializing it.
        serverLines.add("Hodgepodge installed: "
                + classExists("com.mitchej123.hodgepodge.Hodgepodge")
                + " (then its fence fix owns canConnectFenceTo and BTB's fence mixin stands down)");

        Block gate = ModBlocks.NETHER_FENCE_GATE;
        // row 1: the nether gate between nether brick fences
        row(w, z + 3, Blocks.field_150386_bk, gate);
        // row 2: the nether gate between oak fences
        row(w, z + 5, Blocks.field_150422_aJ, gate);
        // row 3: the nether gate between cobblestone walls
        row(w, z + 7, Blocks.field_150463_bK, gate);
        // row 4: control, the vanilla oak gate between cobblestone walls
        row(w, z + 9, Blocks.field_150463_bK, Blocks.field_150396_be);

        // Rows two blocks apart in z leave an empty line between them, so one row's blocks never
        // touch another's.
        checkRow(w, z + 3, "nether brick fence", "the nether brick fence gate");
        checkRow(w, z + 5, "oak fence", "the nether brick fence gate");
        checkRow(w, z + 7, "cobblestone wall", "the nether brick fence gate");
        checkRow(w, z + 9, "cobblestone wall", "the oak fence gate (vanilla control)");

        // a wall next to a flower must not connect to it
        w.func_147465_d(x + 5, y, z + 7, Blocks.field_150463_bK, 0, 3);
        // The flower sits east of the wall at x+5 on the row-3 line, clear of that row's blocks at
        // x-1 to x+1.
        w.func_147465_d(x + 6, y, z + 7, Blocks.field_150328_O, 0, 3);
        // The wall's connection query is asked about the flower's position, and a true result
        // counts as a failure.
        boolean toFlower = ((BlockWall) (Object) Blocks.field_150463_bK).func_150091_e(w, x + 6, y, z + 7);
        check("a wall does not reach for a flower", !toFlower, String.valueOf(toFlower));

        // place a three-part scarecrow, then notify its neighbours
        for (int h = 0; h < 3; h++) {
            // Each part gets its meta from BlockScarecrow.meta(h, 0) and placement flag 2;
            // neighbours are notified in a second loop, so all three parts exist before any of
            // them is told.
            w.func_147465_d(x - 4, y + h, z + 6, ModBlocks.SCARECROW,
                    BlockScarecrow.meta(h, 0), 2);
        }
        for (int h = 0; h < 3; h++) {
            w.func_147459_d(x - 4, y + h, z + 6, ModBlocks.SCARECROW);
        }
        serverLines.add("scarecrow placed at " + (x - 4) + " " + y + " " + (z + 6));
    }

    /**
     * Places side, gate, side from west to east at height y, each with flag 3.
     */
    private void row(World w, int rz, Block side, Block gate) {
        w.func_147465_d(x - 1, y, rz, side, 0, 3);
        w.func_147465_d(x, y, rz, gate, 0, 3);
        w.func_147465_d(x + 1, y, rz, side, 0, 3);
    }

    /**
     * The type of the west block chooses the query used for both sides, which is sound only
     * because row puts the same block on each side.
     */
    private void checkRow(World w, int rz, String sideName, String gateName) {
        Block west = w.func_147439_a(x - 1, y, rz);
        boolean gw, ge;
        if (west instanceof BlockFence) {
            gw = ((BlockFence) (Object) west).func_149826_e(w, x, y, rz);
            ge = ((BlockFence) (Object) w.func_147439_a(x + 1, y, rz)).func_149826_e(w, x, y, rz);
        } else {
            gw = ((BlockWall) (Object) west).func_150091_e(w, x, y, rz);
            ge = ((BlockWall) (Object) w.func_147439_a(x + 1, y, rz)).func_150091_e(w, x, y, rz);
        }
        // the west side's box must reach its east edge, the east side's box its west edge
        west.func_149719_a(w, x - 1, y, rz);
        double bw = west.func_149753_y();
        Block east = w.func_147439_a(x + 1, y, rz);
        east.func_149719_a(w, x + 1, y, rz);
        double be = east.func_149704_x();
        // The row passes only if both sides connect, bw equals exactly 1.0 and be equals exactly
        // 0.0; a west box ending at 0.625, for example, fails.
        check(sideName + " on both sides connects to " + gateName + ", boxes included",
                gw && ge && bw == 1.0 && be == 0.0,
                "west " + gw + " (box to " + bw + "), east " + ge + " (box from " + be + ")");
    }

    /**
     * Any Throwable, linkage errors included, yields false, not only ClassNotFoundException.
     */
    private static boolean classExists(String name) {
        try {
            Class.forName(name, false, GateDevTest.class.getClassLoader());
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Called from buildAndCheck on the server thread, each call adds one PASS or FAIL line and
     * raises one counter.
     */
    private synchronized void check(String what, boolean ok, String detail) {
        if (ok) passed++;
        else failed++;
        serverLines.add((ok ? "PASS " : "FAIL ") + what + " (" + detail + ")");
    }

    private void next(int ticks) {
        step++;
        wait = ticks;
    }

    /**
     * step is set to -1 first so no later tick re-enters, and undrained serverLines are appended,
     * which covers the exception path where step 3 never ran.
     */
    private void finish() {
        step = -1;
        report.addAll(serverLines);
        serverLines.clear();
        // Inserting at index 0 puts the result at the top of the file, for example "RESULT: 5
        // passed, 0 failed" when all four rows and the flower check pass.
        report.add(0, "RESULT: " + passed + " passed, " + failed + " failed");
        // A failed write is swallowed and the game still quits.
        try {
            PrintWriter out = new PrintWriter(new OutputStreamWriter(
                    new FileOutputStream(new File(mc.field_71412_D, REPORT)), "UTF-8"));
            for (String l : report) out.println(l);
            out.close();
        } catch (Exception ignored) {
        }
        // remove the marker so the test does not run again on the next launch
        if (!marker.delete()) marker.deleteOnExit();
        mc.func_71400_g();
    }
}
