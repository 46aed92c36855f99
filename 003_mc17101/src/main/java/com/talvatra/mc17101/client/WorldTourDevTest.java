/*
 * Runs a scripted screenshot tour once per marker file, driven entirely by client end-of-tick
 * events. onClientTick keeps the view angles pinned and counts down wait. It then lets advance
 * move a small step machine from the main menu to the world load, and then alternate
 * teleport-and-settle with capture for each viewpoint. finish writes the collected report lines,
 * removes the marker and stops the machine by setting step to -1.
 */
package com.talvatra.mc17101.client;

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

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiMainMenu;
import net.minecraft.util.ScreenShotHelper;

/**
 * Dev-only world tour: opens a world, takes screenshots from fixed viewpoints and writes a report, then quits.
 * Active only when btb_tour_devtest.txt exists in the game dir.
 */
@SideOnly(Side.CLIENT)
public final class WorldTourDevTest {

    private static final String MARKER = "btb_tour_devtest.txt";
    private static final String REPORT = "btb_tour_report.txt";
    /**
     * Ticks left for the world to settle after each teleport. Counting the two ticks that advance
     * runs itself, each viewpoint takes 82 ticks.
     */
    private static final int SETTLE_TICKS = 80;

    private final Minecraft mc = Minecraft.func_71410_x();
    private final File marker;
    private final List<String> report = new ArrayList<>();

    // 0 wait-for-menu, 1 wait-for-world, 2 next view, 3 settle+shot, -1 done
    private String folder;
    private final List<String> commands = new ArrayList<>();
    private final List<String[]> views = new ArrayList<>();
    /**
     * wait is a tick countdown that holds off advance, menuTicks counts ticks spent on the main
     * menu, and view indexes views.
     */
    private int step, wait, menuTicks, view;
    // View angles are held constant during capture.
    private Float camYaw, camPitch;

    private WorldTourDevTest(final File marker) {
        this.marker = marker;
    }

    /**
     * Registers a handler only when the marker is a regular file in field_71412_D, so without the
     * marker no tick handler is added.
     */
    public static void registerIfRequested() {
        final File marker = new File(Minecraft.func_71410_x().field_71412_D, MARKER);
        if (!marker.isFile()) return;
        FMLCommonHandler.instance().bus().register(new WorldTourDevTest(marker));
    }

    @SubscribeEvent
    public void onClientTick(final TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END || step < 0) return;

        // Applied before the wait check so the angles stay fixed through the settle ticks too;
        // camYaw is non-null from the first viewpoint on.
        if (mc.field_71439_g != null && camYaw != null) {
            mc.field_71439_g.field_70177_z = mc.field_71439_g.field_70126_B = camYaw;
            mc.field_71439_g.field_70125_A = mc.field_71439_g.field_70127_C = camPitch;
            mc.field_71439_g.field_70759_as = mc.field_71439_g.field_70758_at = camYaw;
        }
        if (wait > 0) { wait--; return; }

        // Any Throwable, such as a view line with fewer than six tokens or a non-numeric angle,
        // ends the tour but still writes the report.
        try {
            advance();
        } catch (Throwable t) {
            report.add("EXCEPTION at step " + step + ": " + t);
            finish();
        }
    }

    private void advance() throws Exception {
        switch (step) {
            case 0:
                // menuTicks only counts ticks with GuiMainMenu showing, so loading starts after 40
                // of them.
                if (!(mc.field_71462_r instanceof GuiMainMenu) || ++menuTicks < 40) return;
                for (String raw : Files.readAllLines(marker.toPath(), StandardCharsets.UTF_8)) {
                    final String line = raw.trim();
                    if (line.isEmpty()) continue;
                    // The first non-blank line is the world folder, lines starting with / are
                    // commands, and the rest are views of the form name x y z yaw pitch. For
                    // example, spawn 0 70 0 90 -10 runs /tp @p 0 70 0, sets camYaw 90 and camPitch
                    // -10, and saves spawn.png.
                    if (folder == null) folder = line;
                    else if (line.startsWith("/")) commands.add(line);
                    else views.add(line.split("\\s+"));
                }
                report.add("world " + folder + ", " + views.size() + " viewpoints");
                mc.func_71371_a(folder, folder, null);
                step = 1;
                return;

            case 1:
                // Waits until both are set and field_71462_r is null, then runs the setup commands
                // exactly once.
                if (mc.field_71441_e == null || mc.field_71439_g == null || mc.field_71462_r != null) return;
                for (String cmd : commands) mc.field_71439_g.func_71165_d(cmd);
                mc.field_71439_g.field_71075_bZ.field_75100_b = true;
                mc.field_71439_g.func_71016_p();
                mc.field_71474_y.field_74319_N = true;
                wait = 40;
                step = 2;
                return;

            case 2:
                if (view >= views.size()) { finish(); return; }
                final String[] v = views.get(view);
                mc.field_71439_g.field_71075_bZ.field_75100_b = true;
                mc.field_71439_g.func_71165_d("/tp @p " + v[1] + " " + v[2] + " " + v[3]);
                camYaw = Float.parseFloat(v[4]);
                camPitch = Float.parseFloat(v[5]);
                wait = SETTLE_TICKS;
                step = 3;
                return;

            case 3:
                final String[] shot = views.get(view);
                ScreenShotHelper.func_148259_a(mc.field_71412_D, shot[0] + ".png",
                        mc.field_71443_c, mc.field_71440_d, mc.func_147110_a());
                report.add("screenshot " + shot[0] + " from " + shot[1] + " " + shot[2] + " " + shot[3]);
                // Returning to step 2 starts the next view, or finishes once view passes the last
                // index.
                view++;
                step = 2;
                return;

            default:
                finish();
        }
    }

    private void finish() {
        step = -1;
        mc.field_71474_y.field_74319_N = false;
        try {
            final PrintWriter out = new PrintWriter(new OutputStreamWriter(
                    new FileOutputStream(new File(mc.field_71412_D, REPORT)), "UTF-8"));
            for (String line : report) out.println(line);
            out.close();
        } catch (Exception ignored) {
        }
        // Removing the marker keeps registerIfRequested from starting the tour on the next launch;
        // if deletion fails it is retried at JVM exit.
        if (!marker.delete()) marker.deleteOnExit();
        mc.func_71400_g();
    }
}
