package com.talvatra.mc17101.client.render;

import com.talvatra.mc17101.entity.passive.EntityCamera;
import com.gtnewhorizon.gtnhlib.util.ServerThreadUtil;

import cpw.mods.fml.common.FMLCommonHandler;
import cpw.mods.fml.common.eventhandler.SubscribeEvent;
import cpw.mods.fml.common.gameevent.TickEvent;
import cpw.mods.fml.relauncher.Side;
import cpw.mods.fml.relauncher.SideOnly;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

import net.minecraft.block.Block;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiMainMenu;
import net.minecraft.entity.Entity;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.MathHelper;
import net.minecraft.util.ScreenShotHelper;
import net.minecraft.world.WorldServer;
import net.minecraft.world.WorldSettings;
import net.minecraft.world.WorldType;

/**
 * Screenshot test for seeing through blocks when the camera ends up inside one.
 *
 * Only runs when a marker file is in the game directory. It creates a fresh
 * creative world, builds one scene after another in front of a magenta wool wall,
 * takes a screenshot of each and counts the magenta pixels, checks them together
 * with the counters of {@link CameraInBlock}, writes a report and shuts the game down.
 */
@SideOnly(Side.CLIENT)
public final class XrayDevTest {

    /** Marker file in the game directory; without it the test is inert. */
    private static final String MARKER = "btb_xray_devtest.txt";
    /**
     * Written into the game directory by finish().
     */
    private static final String REPORT = "btb_xray_report.txt";

    /** {name, floor block or null for an open scene, block at head height,
     *  clear the block above the head, view 0 first person / 1 third person
     *  back / 2 third person front, pitch in degrees, fast graphics,
     *  the wall must show, field of view (negative = the player's own),
     *  stand against the side of the column, the view must be covered,
     *  optional: look through a test camera}. */
    private static final Object[][] SCENES = {
        {"open",                 null, null, false, 0, 0f, false, true, -1f, false, false},
        {"room",                 Blocks.field_150350_a, Blocks.field_150350_a, false, 0, 0f, false, false, -1f, false, false},
        {"stone_head",           Blocks.field_150350_a, Blocks.field_150348_b, false, 0, 0f, false, false, -1f, false, true},
        {"glowstone_head",       Blocks.field_150350_a, Blocks.field_150426_aN, false, 0, 0f, false, false, -1f, false, true},
        {"redstone_block_head",  Blocks.field_150350_a, Blocks.field_150451_bX, false, 0, 0f, false, false, -1f, false, true},
        {"cauldron_stone_head",  Blocks.field_150383_bp, Blocks.field_150348_b, true, 0, 0f, false, false, -1f, false, true},
        {"sensor_stone_head",    Blocks.field_150453_bW, Blocks.field_150348_b, true, 0, 0f, false, false, -1f, false, true},
        {"leaves_head_fast",     Blocks.field_150350_a, Blocks.field_150362_t, false, 0, 0f, true,  false, -1f, false, true},
        {"stone_head_third_person", Blocks.field_150350_a, Blocks.field_150348_b, false, 1, 0f, false, false, -1f, false, true},
        {"cauldron_stone_head_third_person", Blocks.field_150383_bp, Blocks.field_150348_b, true, 1, 0f, false, false, -1f, false, true},
        {"glowstone_head_front_view", Blocks.field_150350_a, Blocks.field_150426_aN, false, 2, 0f, false, false, -1f, false, true},
        {"room_third_person",    Blocks.field_150350_a, Blocks.field_150350_a, false, 1, 0f, false, false, -1f, false, false},
        {"room_third_person_down", Blocks.field_150350_a, Blocks.field_150350_a, false, 1, 50f, false, false, -1f, false, false},
        {"room_look_up",         Blocks.field_150350_a, Blocks.field_150350_a, false, 0, -90f, false, false, -1f, false, false},
        {"room_look_down",       Blocks.field_150350_a, Blocks.field_150350_a, false, 0, 90f, false, false, -1f, false, false},
        {"room_wall_hug_quake_pro", Blocks.field_150350_a, Blocks.field_150350_a, false, 0, 0f, false, false, 110f, true, false},
        {"room_wall_hug_quake_pro_down", Blocks.field_150350_a, Blocks.field_150350_a, false, 0, 60f, false, false, 110f, true, false},
        {"camera_lens_in_stone", Blocks.field_150350_a, Blocks.field_150348_b, false, 0, 0f, false, false, -1f, false, true, true},
        {"camera_clear",         Blocks.field_150350_a, Blocks.field_150350_a, false, 0, 0f, false, false, -1f, false, false, true},
    };

    /**
     * step drives advance(); -1 means finished and every later tick is ignored.
     */
    private final Minecraft mc;
    private final File marker;
    private final List<String> report = new ArrayList<String>();
    /**
     * Appended to from server-thread tasks as well as the client thread, hence the copy-on-write
     * list.
     */
    private final List<String> lines = new CopyOnWriteArrayList<String>();

    private int step;
    private int wait;
    private int menuTicks;
    private int scene;

    private int passed, failed;
    private boolean fancyBefore;
    private int thirdBefore;
    private float fovBefore;

    /**
     * Written by a server-thread task and read on the client thread, so volatile.
     */
    private volatile int bx;
    private volatile int by;
    private volatile int bz;

    /**
     * Counter values noted when a scene is entered; step 4 subtracts them to count only that
     * scene's frames.
     */
    private int coveredBefore;
    private int hookBefore;

    /** Entity id of the last test camera spawned; -1 before the first one. */
    private volatile int cameraId = -1;

    /**
     * The camera flag is optional: rows with only eleven entries count as no camera.
     */
    private static boolean camera(Object[] s) {
        return s.length > 11 && (Boolean) s[11];
    }

    private XrayDevTest(File marker) {
        this.mc = Minecraft.func_71410_x();
        this.marker = marker;
    }

    /**
     * Without the marker file nothing is registered and the test never runs.
     */
    public static void registerIfRequested() {
        File marker = new File(Minecraft.func_71410_x().field_71412_D, MARKER);
        if (!marker.isFile()) {
            return;
        }
        FMLCommonHandler.instance().bus().register(new XrayDevTest(marker));
    }

    @SubscribeEvent
    public void onClientTick(TickEvent.ClientTickEvent e) {
        // The handler stays registered after finish(), so step < 0 keeps it inert.
        if (e.phase != TickEvent.Phase.END || step < 0) {
            return;
        }
        // From step 2 on the scene index is valid; the bound check stops the hold once the last
        // scene is done.
        if (mc.field_71439_g != null && step >= 2 && scene < SCENES.length) {
            // Hold the view straight ahead at the scene's pitch on every tick.
            float pitch = (Float) SCENES[scene][5];
            mc.field_71439_g.field_70126_B = mc.field_71439_g.field_70177_z = 0f;
            mc.field_71439_g.field_70127_C = mc.field_71439_g.field_70125_A = pitch;
        }
        // The pitch hold above still runs during waits, so the view stays fixed while the scene
        // settles.
        if (wait > 0) {
            wait--;
            return;
        }
        // Any failure ends the run with its stack trace in the report, so the game still quits and
        // the marker is still removed.
        try {
            advance();
        } catch (Throwable t) {
            report.add("EXCEPTION at step " + step + ": " + t);
            for (StackTraceElement el : t.getStackTrace()) {
                report.add("    at " + el);
            }
            finish();
        }
    }

    private void advance() {
        switch (step) {
            case 0: // wait for the menu, then a fresh world for every launch
                if (!(mc.field_71462_r instanceof GuiMainMenu)) {
                    return;
                }
                // The menu must have shown for 40 ticks before the world is created.
                if (++menuTicks < 40) {
                    return;
                }
                // Saved before the scenes change them; finish() restores them.
                fancyBefore = mc.field_71474_y.field_74347_j;
                thirdBefore = mc.field_71474_y.field_74320_O;
                fovBefore = mc.field_71474_y.field_74334_X;
                WorldSettings settings = new WorldSettings(9191L, WorldSettings.GameType.CREATIVE,
                        false, false, WorldType.field_77138_c).func_77166_b();
                mc.func_71371_a("btbxray", "btbxray", settings);
                next(0);
                break;

            case 1: // world exists: freeze it, find the spot once
                // Wait until the world and player exist and no screen is open.
                if (mc.field_71441_e == null || mc.field_71439_g == null || mc.field_71462_r != null) {
                    return;
                }
                // No mobs, fixed time and clear weather keep every screenshot comparable.
                for (String cmd : new String[]{"/gamerule doMobSpawning false", "/gamerule doDaylightCycle false",
                        "/time set 6000", "/weather clear 100000"}) {
                    mc.field_71439_g.func_71165_d(cmd);
                }
                mc.field_71474_y.field_74319_N = true;
                server(() -> {
                    EntityPlayerMP p = player();
                    bx = MathHelper.func_76128_c(p.field_70165_t);
                    by = MathHelper.func_76128_c(p.field_70121_D.field_72338_b) + 80;
                    bz = MathHelper.func_76128_c(p.field_70161_v);
                    p.field_71075_bZ.field_75100_b = false;
                    p.func_71016_p();
                });
                next(20);
                break;

            case 2: { // apply the scene's settings and build it
                Object[] s = SCENES[scene];
                boolean fast = (Boolean) s[6];
                // The setting holds the opposite of fast, so equality means a mismatch; only then
                // are the leaves switched and the renderer rebuilt.
                if (fast == mc.field_71474_y.field_74347_j) {
                    mc.field_71474_y.field_74347_j = !fast;
                    Blocks.field_150362_t.func_150122_b(!fast);
                    Blocks.field_150361_u.func_150122_b(!fast);
                    // Leaf translucency is picked up during a render-global rebuild.
                    mc.field_71438_f.func_72712_a();
                }
                mc.field_71474_y.field_74320_O = (Integer) s[4];
                float fov = (Float) s[8]; // negative: the player's own field of view
                mc.field_71474_y.field_74334_X = fov >= 0 ? fov : fovBefore;
                // Scenes sit 16 blocks apart on X, e.g. scene 3 at bx + 48; build() clears 15
                // blocks wide, so neighbours never overlap.
                int x = bx + 16 * scene;
                final int y = by;
                final int z = bz;
                // Built on the server thread; the 50-tick wait gives the blocks time to reach the
                // client.
                server(() -> build(s, x, y, z));
                next(50);
                break;
            }

            case 3: // reapply the view, enter the test camera, note the counters
                mc.field_71474_y.field_74320_O = (Integer) SCENES[scene][4];
                if (camera(SCENES[scene])) {
                    // cameraId was set by the server task in build() for this scene.
                    CameraClient.startFreecam(cameraId);
                }
                coveredBefore = CameraInBlock.coveredForTest;
                hookBefore = CameraInBlock.thirdPersonHookForTest;
                next(10);
                break;

            case 4: { // take the screenshot and check the scene
                Object[] s = SCENES[scene];
                String slug = (String) s[0];
                // Vanilla's own in-block overlay check for the player.
                boolean vanilla = mc.field_71439_g.func_70094_T();
                double[] hit = CameraInBlock.findAt(mc, 1f);
                // Frames the fix covered since the scene was entered.
                int covered = CameraInBlock.coveredForTest - coveredBefore;
                File shot = shot("xray_" + slug);
                int px = magenta(shot);
                // More than 200 magenta pixels counts as the wall showing; an unreadable image
                // (-1) counts as not showing.
                boolean see = px > 200;
                boolean wantSee = (Boolean) s[7];
                boolean wantCovered = (Boolean) s[10];
                // In first person vanilla draws its own overlay when the player is inside a block.
                boolean vanillaDraws = vanilla && mc.field_71474_y.field_74320_O == 0;
                boolean ok;
                // A covered scene passes if vanilla's overlay or the fix covered at least one
                // frame; any other scene needs no opaque block at the camera and no covered frame.
                if (wantCovered) {
                    ok = vanillaDraws || covered > 0;
                } else {
                    ok = hit == null && covered == 0;
                }
                check(slug + (wantSee ? ": the wall shows (the probe works)"
                                : (wantCovered ? ": the view into the block is covered" : ": nothing covers a clear view")),
                        see == wantSee && ok,
                        px + " magenta px; covered by the fix in " + covered + " frames; view "
                                + mc.field_71474_y.field_74320_O + ", third-person hook ran "
                                + (CameraInBlock.thirdPersonHookForTest - hookBefore) + "; vanilla overlay check "
                                + vanilla + "; camera in opaque block "
                                + (hit == null ? "no" : String.format("yes (%s at %.3f, %.3f, %.3f)", block(hit).func_149739_a(),
                                        Double.valueOf(hit[0] - (bx + 16 * scene)), Double.valueOf(hit[1] - by), Double.valueOf(hit[2] - bz)))
                                + String.format("; feet %.4f", Double.valueOf(mc.field_71439_g.field_70121_D.field_72338_b - by))
                                + (camera(s) ? "; looking through camera " + (mc.field_71451_h instanceof EntityCamera) : ""));
                // Leave the camera now, and remove it on the server by the id read here.
                if (camera(s)) {
                    CameraClient.stopFreecam();
                    final int id = cameraId;
                    server(() -> {
                        Entity ent = player().field_70170_p.func_73045_a(id);
                        if (ent != null) {
                            ent.func_70106_y();
                        }
                    });
                }
                // Next scene goes back to step 2; after the last one, step 5 falls to default and
                // finishes.
                if (++scene < SCENES.length) {
                    step = 2;
                    wait = 2;
                } else {
                    next(2);
                }
                break;
            }

            default:
                finish();
        }
    }

    /** Builds a scene on the server thread and places the player, or the test camera, in it. */
    private void build(Object[] s, int x, int y, int z) {
        EntityPlayerMP p = player();
        WorldServer w = (WorldServer) p.field_70170_p;
        // Clear the space, with a stone floor below the scene's base.
        for (int px = x - 7; px <= x + 7; px++) {
            for (int py = y - 3; py <= y + 7; py++) {
                for (int pz = z - 3; pz <= z + 5; pz++) {
                    w.func_147465_d(px, py, pz, py == y - 1 ? Blocks.field_150348_b : Blocks.field_150350_a, 0, 2);
                }
            }
        }
        // The magenta wool wall the screenshots look for.
        for (int px = x - 6; px <= x + 6; px++) {
            for (int py = y - 3; py <= y + 6; py++) {
                w.func_147465_d(px, py, z + 4, Blocks.field_150325_L, 2, 2);
            }
        }
        // A null floor block is an open scene: the player stands at y on the cleared floor.
        Block slot = (Block) s[1];
        double eyeY = y;
        if (slot != null) {
            // A stone block around the player's column.
            for (int px = x - 2; px <= x + 2; px++) {
                for (int py = y - 1; py <= y + 3; py++) {
                    for (int pz = z - 2; pz <= z + 2; pz++) {
                        w.func_147465_d(px, py, pz, Blocks.field_150348_b, 0, 2);
                    }
                }
            }
            // The floor block goes at feet level and the head block at y + 1.
            w.func_147465_d(x, y, z, slot, slot == Blocks.field_150431_aC ? 3 : 0, 2);
            w.func_147465_d(x, y + 1, z, (Block) s[2], 0, 2);
            if ((Boolean) s[3]) {
                w.func_147465_d(x, y + 2, z, Blocks.field_150350_a, 0, 2);
            }
            // Feet raised above the base of the floor block.
            if (slot == Blocks.field_150383_bp) {
                // 5/16 = 0.3125 block above the cell's base.
                eyeY += 5f / 16f;
            } else if (slot == Blocks.field_150453_bW || slot == Blocks.field_150431_aC) {
                eyeY += 0.375;
            }
        }
        if (camera(s)) {
            // The camera takes the player's place in the column; the player stands behind it.
            EntityCamera cam = new EntityCamera(w);
            cam.func_70012_b(x + 0.5, eyeY, z + 0.5, 0, 0);
            w.func_72838_d(cam);
            cameraId = cam.func_145782_y();
            // Three blocks behind the camera's centre (z + 0.5 to z - 2.5).
            p.func_70634_a(x + 0.5, y, z - 2.5);
            return;
        }
        // Wall-hug scenes put the player against the side of the column.
        double ex = ((Boolean) s[9]).booleanValue() ? x + 0.3001 : x + 0.5;
        p.func_70634_a(ex, eyeY, z + 0.5);
    }

    private Block block(double[] a) {
        return mc.field_71441_e.func_147439_a(MathHelper.func_76128_c(a[0]), MathHelper.func_76128_c(a[1]), MathHelper.func_76128_c(a[2]));
    }

    /** A screenshot, and the file it lands in. */
    private File shot(String name) {
        // The returned path has to match where this call saves: screenshots/ under the game
        // directory.
        ScreenShotHelper.func_148259_a(mc.field_71412_D, name + ".png", mc.field_71443_c, mc.field_71440_d, mc.func_147110_a());
        return new File(new File(mc.field_71412_D, "screenshots"), name + ".png");
    }

    /** Counts the magenta pixels of a picture; -1 if it cannot be read. */
    private static int magenta(File png) {
        try {
            BufferedImage img = ImageIO.read(png);
            int n = 0;
            for (int y = 0; y < img.getHeight(); y++) {
                for (int x = 0; x < img.getWidth(); x++) {
                    int c = img.getRGB(x, y);
                    int r = (c >> 16) & 0xFF;
                    int g = (c >> 8) & 0xFF;
                    int b = c & 0xFF;
                    // Both red and blue above 70, green under 60% of the smaller, red and blue
                    // within a third of the larger; e.g. (200, 40, 190) counts.
                    if (r > 70 && b > 70 && g * 10 < Math.min(r, b) * 6 && Math.abs(r - b) * 3 < Math.max(r, b)) {
                        n++;
                    }
                }
            }
            return n;
        } catch (Exception ex) {
            return -1;
        }
    }

    private static EntityPlayerMP player() {
        // Takes the first entry of the server's player list.
        return (EntityPlayerMP) MinecraftServer.func_71276_C().func_71203_ab().field_72404_b.get(0);
    }

    private void server(final Runnable action) {
        // Server-thread failures are only written to the report; the step sequence carries on.
        ServerThreadUtil.addScheduledTask(() -> {
            try {
                action.run();
            } catch (Throwable t) {
                lines.add("EXCEPTION on the server thread: " + t);
            }
        });
    }

    private synchronized void check(String name, boolean ok, String detail) {
        if (ok) {
            passed++;
        } else {
            failed++;
        }
        lines.add((ok ? "PASS " : "FAIL ") + name + " (" + detail + ")");
    }

    private void next(int ticks) {
        step++;
        wait = ticks;
    }

    private void finish() {
        step = -1;
        mc.field_71474_y.field_74319_N = false;
        mc.field_71474_y.field_74320_O = thirdBefore;
        mc.field_71474_y.field_74334_X = fovBefore;
        if (mc.field_71474_y.field_74347_j != fancyBefore) {
            mc.field_71474_y.field_74347_j = fancyBefore;
            Blocks.field_150362_t.func_150122_b(fancyBefore);
            Blocks.field_150361_u.func_150122_b(fancyBefore);
        }
        report.addAll(lines);
        // The result line goes first, ahead of the check lines.
        report.add(0, "RESULT: " + passed + " passed, " + failed + " failed");
        try {
            PrintWriter w = new PrintWriter(new OutputStreamWriter(
                    new FileOutputStream(new File(mc.field_71412_D, REPORT)), "UTF-8"));
            for (String l : report) {
                w.println(l);
            }
            w.close();
        } catch (Exception ignore) {
        }
        // Removing the marker stops the next launch from running the test again; if that fails, it
        // is removed on exit.
        if (!marker.delete()) {
            marker.deleteOnExit();
        }
        mc.func_71400_g();
    }
}
