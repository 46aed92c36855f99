/*
 * Runs a one-shot survey in a new flat survival world, started only when its marker file exists,
 * using a tick-driven step machine: END ticks count down wait, then advance runs the current step.
 * After the world settles, it sends /difficulty 0 and schedules measure on the server thread.
 * measure places each block case and records whether its top is solid, whether a monster may spawn
 * above it, whether it allows creature spawns and whether a chest beneath it opens. The lines
 * return through serverLines, and finish writes them to btb_glass_report.txt without any pass/fail
 * verdict, deletes the marker and calls func_71400_g.
 */
package com.talvatra.mc17101.client;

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
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiMainMenu;
import net.minecraft.entity.EnumCreatureType;
import net.minecraft.init.Blocks;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.MathHelper;
import net.minecraft.world.SpawnerAnimals;
import net.minecraft.world.World;
import net.minecraft.world.WorldSettings;
import net.minecraft.world.WorldType;

/**
 * Development test, enabled by a marker file in the game directory: creates a flat survival world
 * and, for several blocks including the horizontal glass pane, records whether the top is solid,
 * whether hostiles may spawn on it and whether a chest beneath it still opens, then writes a report
 * and quits the game.
 */
@SideOnly(Side.CLIENT)
public final class GlassRuleDevTest {

    private static final String MARKER = "btb_glass_devtest.txt";

    private final Minecraft mc = Minecraft.func_71410_x();
    private final File marker;
    private final List<String> report = new ArrayList<String>();
    /** filled on the server thread, flushed into report on the client */
    private final List<String> serverLines = new CopyOnWriteArrayList<String>();
    /**
     * step is the switch case and is -1 after finish; wait counts END ticks to skip; menuTicks
     * counts step-0 calls made on the main menu.
     */
    private int step, wait, menuTicks;

    private GlassRuleDevTest(File marker) {
        this.marker = marker;
    }

    /**
     * The handler is registered only when the marker is a regular file.
     */
    public static void registerIfRequested() {
        File marker = new File(Minecraft.func_71410_x().field_71412_D, MARKER);
        if (!marker.isFile()) return;
        FMLCommonHandler.instance().bus().register(new GlassRuleDevTest(marker));
    }

    @SubscribeEvent
    public void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END || step < 0) return;
        if (wait > 0) {
            wait--;
            return;
        }
        try {
            advance();
        } catch (Throwable t) {
            report.add("EXCEPTION at step " + step + ": " + t);
            for (StackTraceElement e : t.getStackTrace()) report.add("    at " + e);
            // Setting step to 99 lets the default case call finish on the next tick, so the stack
            // trace still reaches the report file.
            step = 99;
        }
    }

    private void advance() {
        switch (step) {
            case 0: {
                if (!(mc.field_71462_r instanceof GuiMainMenu)) return;
                // Creation waits for 40 main-menu ticks in total, seed 4343 in survival mode.
                if (++menuTicks < 40) return;
                mc.func_71371_a("btbglasstest", "btbglasstest",
                        new WorldSettings(4343L, WorldSettings.GameType.SURVIVAL, false, false, WorldType.field_77138_c).func_77166_b());
                next(0);
                break;
            }
            case 1: {
                if (mc.field_71441_e == null || mc.field_71439_g == null || mc.field_71462_r != null) return;
                // After entering the world, the test waits 60 ticks before measuring.
                next(60);
                break;
            }
            case 2: {
                mc.field_71439_g.func_71165_d("/difficulty 0");
                onServer(this::measure);
                // measure gets 40 ticks to run before step 3 moves serverLines into report.
                next(40);
                break;
            }
            case 3: {
                while (!serverLines.isEmpty()) report.add(serverLines.remove(0));
                next(1);
                break;
            }
            default:
                finish();
                break;
        }
    }

    private void measure() {
        // The world comes from func_71218_a(0), while the coordinates are read from the client
        // player object.
        World w = MinecraftServer.func_71276_C().func_71218_a(0);
        int px = MathHelper.func_76128_c(mc.field_71439_g.field_70165_t);
        // gy is one below the floored y, so each case block sits at gy and the spawn check looks
        // at gy+1.
        int gy = MathHelper.func_76128_c(mc.field_71439_g.field_70121_D.field_72338_b) - 1;
        int pz = MathHelper.func_76128_c(mc.field_71439_g.field_70161_v);
        // Each case holds a block, its metadata and a label; only the stained glass uses metadata
        // 14.
        Object[][] cases = {
            {Blocks.field_150348_b, 0, "stone"},
            {Blocks.field_150359_w, 0, "glass"},
            {Blocks.field_150399_cn, 14, "red stained glass"},
            {ModBlocks.HORIZONTAL_GLASS_PANE, 0, "horizontal glass pane (BTB)"},
            {Blocks.field_150426_aN, 0, "glowstone"},
            {Blocks.field_150376_bx, 0, "bottom oak slab"},
            {Blocks.field_150410_aZ, 0, "vanilla glass pane"},
        };
        serverLines.add("block: top solid (isSideSolid UP) / hostile may spawn on it / chest under it opens");
        // Cases are two apart in z starting at pz+4, so the seven cases cover pz+4 through pz+16.
        int z = pz + 4;
        for (Object[] c : cases) {
            Block b = (Block) c[0];
            int meta = (Integer) c[1];
            int x = px + 3;
            w.func_147465_d(x, gy, z, b, meta, 3);
            // Clearing the two cells above gives the spawn check empty space at gy+1 and gy+2.
            w.func_147465_d(x, gy + 1, z, Blocks.field_150350_a, 0, 3);
            w.func_147465_d(x, gy + 2, z, Blocks.field_150350_a, 0, 3);
            boolean top = World.func_147466_a(w, x, gy, z);
            boolean spawn = SpawnerAnimals.func_77190_a(EnumCreatureType.monster, w, x, gy + 1, z);
            boolean canSpawnOnIt = b.canCreatureSpawn(EnumCreatureType.monster, w, x, gy, z);
            // a chest with the block on top: does it still open?
            int cx = px - 3;
            // The chest stands at px-3 with meta 2, six blocks west of the case column, and the
            // case block goes directly above it at gy+2.
            w.func_147465_d(cx, gy + 1, z, Blocks.field_150486_ae, 2, 3);
            w.func_147465_d(cx, gy + 2, z, b, meta, 3);
            // A non-null result from func_149951_m is reported as the chest opening.
            boolean opens = Blocks.field_150486_ae.func_149951_m(w, cx, gy + 1, z) != null;
            serverLines.add(String.format(
                    "  %-28s solid top %-5s  spawnable %-5s (canCreatureSpawn %-5s)  chest opens %s",
                    c[2], top, spawn, canSpawnOnIt, opens));
            z += 2;
        }
    }

    /**
     * Every server-side task is queued through ServerThreadUtil, so it does not run on the client
     * tick that schedules it.
     */
    private void onServer(Runnable task) {
        ServerThreadUtil.addScheduledTask(task);
    }

    private void next(int ticks) {
        step++;
        wait = ticks;
    }

    private void finish() {
        step = -1;
        // Appending the leftover serverLines covers the exception path, where step 3 may not have
        // drained them.
        report.addAll(serverLines);
        serverLines.clear();
        try {
            PrintWriter out = new PrintWriter(new OutputStreamWriter(
                    new FileOutputStream(new File(mc.field_71412_D, "btb_glass_report.txt")), "UTF-8"));
            for (String l : report) out.println(l);
            out.close();
        } catch (Exception ignored) {
        }
        marker.delete();
        mc.func_71400_g();
    }
}
