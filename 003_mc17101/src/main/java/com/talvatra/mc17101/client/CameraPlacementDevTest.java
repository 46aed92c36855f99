/*
 * Runs a scripted camera-placement check inside the client as a tick-driven state machine:
 * advance() moves through numbered steps, and next() sets a tick delay between them. Work that
 * must happen in the server world is queued on the server thread through server(). Results are
 * gathered by check() into counters and lines, which both threads write to. The drawn-entity set
 * is filled by render events and cleared by lookDownAtRow(), so drawnCheck() only sees frames
 * rendered since the last look-down. finish() writes the report, deletes the marker and quits.
 */
package com.talvatra.mc17101.client;

import com.talvatra.mc17101.OnePointSevenMod;
import com.talvatra.mc17101.entity.passive.EntityCamera;
import com.talvatra.mc17101.item.ModItems;
import com.gtnewhorizon.gtnhlib.util.ServerThreadUtil;

import cpw.mods.fml.common.FMLCommonHandler;
import cpw.mods.fml.common.Loader;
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
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.block.Block;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiMainMenu;
import net.minecraft.entity.Entity;
import net.minecraft.entity.passive.EntityPig;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.item.ItemStack;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.AxisAlignedBB;
import net.minecraft.util.MathHelper;
import net.minecraft.util.Vec3;
import net.minecraft.world.WorldServer;
import net.minecraft.world.WorldSettings;
import net.minecraft.world.WorldType;
import net.minecraftforge.client.event.RenderLivingEvent;
import net.minecraftforge.common.MinecraftForge;

/**
 * The camera placement test: replays what a player does holding a camera,
 * aims at the block to click it on different supports, and reports where the
 * camera ended up and whether it is drawn on the client, right after placing,
 * after coming back from 150 and 2000 blocks away, and after a photo and a
 * freecam.
 *
 * <p>It runs when the marker file {@value #MARKER} exists in the game
 * directory, writes its results to {@value #REPORT} and then quits the game.
 * It places seven cameras, 400 blocks from the player unless Angelica is
 * loaded.
 */
@SideOnly(Side.CLIENT)
public final class CameraPlacementDevTest {

    private static final String MARKER = "btb_camplace_devtest.txt";
    private static final String REPORT = "btb_camplace_report.txt";
    private static final String WORLD = "btbcameraplace";
    private static final int BASE_OFFSET = 400;

    /**
     * Index i in SPOTS, EXPECTED_FEET and the block and meta arrays in buildSpots refers to the
     * same spot. That spot sits at x = bx - 6 + 2*i, z = bz + 2, so with bx = 400, spot 0 is at x
     * 394 and spot 6 at x 406.
     */
    private static final String[] SPOTS = {
        "bottom slab", "top slab", "fence", "wall", "carpet", "tall grass",
        "ground"
    };
    /** Blocks above the ground under each spot, as the camera must report. */
    private static final double[] EXPECTED_FEET = {0.5, 1.0, 1.5, 1.5, 0.0, 0.0, 0.0};

    private final Minecraft mc = Minecraft.func_71410_x();
    private final File marker;
    /**
     * Holds only client-thread entries until finish() appends lines to it.
     */
    private final List<String> report = new ArrayList<>();
    /**
     * Copy-on-write because server-thread tasks and check() add to it while the client thread also
     * writes.
     */
    private final List<String> lines = new CopyOnWriteArrayList<>();
    /**
     * Entity ids of living entities rendered since the last lookDownAtRow(); a concurrent set
     * since render events add to it.
     */
    private final Set<Integer> drawn = ConcurrentHashMap.newKeySet();
    /** In the pack far chunks are not delivered, so the far trip is skipped. */
    private final boolean inPack = Loader.isModLoaded("angelica");
    /**
     * Current state of advance(); -1 after finish() so onClientTick ignores every later tick.
     */
    private int step = 0;
    /**
     * Ticks still to skip before advance() runs again; decremented once per END tick.
     */
    private int wait = 0;
    private int menuTicks = 0;
    private int passed = 0;
    private int failed = 0;
    /**
     * Base block x, the y the player's feet stood in, and base z; every spot, teleport and search
     * box is relative to these.
     */
    private int bx, gy, bz;
    /**
     * Entity id of the camera on each spot, -1 when none was found on the server.
     */
    private final int[] ids = new int[SPOTS.length];
    /**
     * Volatile because it is written by the server-thread task buildSpots and read on the client
     * thread.
     */
    private volatile int pigId = -1;
    private int clickIndex = 0;
    /**
     * Each spot takes two passes through step 3: one to move the player into position, one to
     * click.
     */
    private boolean clickArmed = false;
    private float heldYaw;
    /**
     * NaN means no teleport has set a view yet, so holdView leaves the angles alone.
     */
    private float heldPitch = Float.NaN;

    private CameraPlacementDevTest(File marker) {
        this.marker = marker;
    }

    public static void registerIfRequested() {
        // The test is armed only by the marker file in the game directory; without it nothing is
        // registered and the class stays inert.
        File marker = new File(Minecraft.func_71410_x().field_71412_D, MARKER);
        if (!marker.isFile()) {
            return;
        }
        CameraPlacementDevTest test = new CameraPlacementDevTest(marker);
        // Registered on both buses: the FML bus delivers tick events, the Forge bus delivers
        // render events.
        FMLCommonHandler.instance().bus().register(test);
        MinecraftForge.EVENT_BUS.register(test);
    }

    @SubscribeEvent
    public void onRenderLiving(RenderLivingEvent.Pre event) {
        drawn.add(event.entity.func_145782_y());
    }

    @SubscribeEvent
    public void onClientTick(TickEvent.ClientTickEvent event) {
        // Only END-phase ticks count, so each wait value equals game ticks.
        if (event.phase != TickEvent.Phase.END || step < 0) {
            return;
        }
        // Held before the wait check, so the angles stay fixed during every delay as well.
        holdView();
        if (wait > 0) {
            wait--;
            return;
        }
        // Any throwable from a step becomes report lines and ends the run, so the game still
        // writes a report and quits.
        try {
            advance();
        } catch (Throwable t) {
            // Reported in the file instead of swallowed.
            report.add("EXCEPTION at step " + step + ": " + t);
            for (StackTraceElement frame : t.getStackTrace()) {
                report.add("    at " + frame);
            }
            finish();
        }
    }

    private void advance() {
        switch (step) {
            case 0:
                if (!(mc.field_71462_r instanceof GuiMainMenu)) {
                    return;
                }
                // menuTicks never resets, so the world is created once the main menu has been
                // shown for 40 counted ticks.
                if (++menuTicks < 40) {
                    return;
                }
                // Seed 3131 in creative mode, so every run starts from the same generated terrain.
                mc.func_71371_a(WORLD, WORLD, new WorldSettings(3131, WorldSettings.GameType.CREATIVE,
                    false, false, WorldType.field_77138_c).func_77166_b());
                next(0);
                return;

            case 1:
                // Waits until a world and player exist and no screen is open.
                if (mc.field_71441_e == null || mc.field_71439_g == null || mc.field_71462_r != null) {
                    return;
                }
                // No mobs spawning, fixed daytime and clear weather.
                for (String command : new String[]{"/gamerule doMobSpawning false", "/time set 6000",
                    "/weather clear"}) {
                    mc.field_71439_g.func_71165_d(command);
                }
                // In the pack the row is built at the player's own x; otherwise it is BASE_OFFSET
                // blocks further along x.
                bx = MathHelper.func_76128_c(mc.field_71439_g.field_70165_t) + (inPack ? 0 : BASE_OFFSET);
                // Flooring the bottom of the player's bounding box gives the block layer the feet
                // are in, which becomes the spot height.
                gy = MathHelper.func_76128_c(mc.field_71439_g.field_70121_D.field_72338_b);
                bz = MathHelper.func_76128_c(mc.field_71439_g.field_70161_v);
                // The player stands half a block into the base block with yaw 0 and pitch 45, then
                // 80 ticks pass before building.
                teleport(bx + 0.5, gy, bz + 0.5, 0, 45);
                next(80);
                return;

            case 2:
                // Build the row: a slab, the same slab with its top half set,
                // a fence, a wall, a carpet, a tuft of grass, and bare ground.
                server(this::buildSpots);
                // The 20-tick wait gives the queued server task time to run before clicking
                // starts.
                next(20);
                return;

            case 3:
                // Place one camera on each spot, pointing the player at the
                // block and clicking the same way a player does.
                if (clickIndex == SPOTS.length) {
                    next(20);
                    return;
                }
                // Example: clickIndex 2 (fence) gives x = bx - 2, and the player is moved to x -
                // 1.5 and bz + 0.5, two blocks short of the spot's z.
                int x = bx - 6 + 2 * clickIndex;
                int z = bz + 2;
                if (!clickArmed) {
                    teleport(x + 0.5, gy, bz + 0.5, 0, 45);
                    clickArmed = true;
                    // Fifteen ticks let the teleport settle before the click on the next pass.
                    wait = 15;
                    return;
                }
                // The ground spot has no block of its own: click the top of
                // the block below it.
                int y = (clickIndex == SPOTS.length - 1) ? gy - 1 : gy;
                // Clicks the top face (side 1) with the hit point at the top centre of the block,
                // using whatever the player holds, which buildSpots made the camera item.
                mc.field_71442_b.func_78760_a(mc.field_71439_g, mc.field_71441_e,
                    mc.field_71439_g.func_70694_bm(), x, y, z, 1,
                    Vec3.func_72443_a(x + 0.5, y + 1.0, z + 0.5));
                clickArmed = false;
                clickIndex++;
                wait = 2;
                return;

            case 4:
                // The server's word on where each camera was placed.
                server(this::placementChecks);
                // Five ticks before step 5 reads ids filled by the server task.
                next(5);
                return;

            case 5:
                clientSeesThem("placed");
                lookDownAtRow();
                next(20);
                return;

            // drawnCheck runs 20 ticks after lookDownAtRow, so the drawn set holds only those
            // frames.
            case 6:
                drawnCheck("drawn right after placing");
                // Go out of tracking range and come back.
                teleport(bx + 150.5, gy, bz + 0.5, 0, 45);
                next(80);
                return;

            case 7:
                lookDownAtRow();
                next(80);
                return;

            case 8:
                clientSeesThem("back from 150 blocks (out of tracking range)");
                drawnCheck("drawn after coming back from out of tracking range");
                if (inPack) {
                    // The far chunk is never sent in the pack: this scenario
                    // is reported as skipped.
                    report.add("far trip skipped in the pack (far chunks are not delivered there)");
                    // next(1) sets a one-tick wait and the assignment overrides the step, so steps
                    // 9 to 11 are skipped and step 12 runs next.
                    next(1);
                    step = 12;
                    return;
                }
                teleport(bx + 2000.5, gy, bz + 0.5, 0, 45);
                // 400 ticks away gives the server time to unload the base chunk before step 9
                // checks.
                next(400);
                return;

            case 9:
                // Whether the server unloaded the base chunk is recorded, not
                // checked.
                server(this::reportUnload);
                lookDownAtRow();
                next(100);
                return;

            case 10:
                // The cameras came back as new entities: look their ids up again.
                server(this::resolveIds);
                next(5);
                return;

            case 11:
                clientSeesThem("back from 2000 blocks (chunks unloaded)");
                drawnCheck("drawn after its chunks were unloaded and loaded again");
                next(1);
                return;

            case 12:
                // A photo with the first camera, then a freecam through the second.
                server(() -> {
                    // Runs on the server thread, so it looks the camera up in the server world by
                    // the id found there.
                    Entity camera = player().field_70170_p.func_73045_a(ids[0]);
                    if (camera instanceof EntityCamera) {
                        ((EntityCamera) camera).trySnap(player());
                    }
                });
                // Freecam is started on the client with the second camera's id; holdView leaves
                // the angles alone while that camera is the view.
                OnePointSevenMod.proxy.startCameraFreecam(ids[1]);
                next(40);
                return;

            case 13:
                OnePointSevenMod.proxy.stopCameraFreecam();
                lookDownAtRow();
                next(20);
                return;

            case 14:
                drawnCheck("drawn after a photo and a freecam");
                next(1);
                return;

            default:
                // Reached at step 15, after step 14, or at once if step is anything else.
                finish();
        }
    }

    private void buildSpots() {
        EntityPlayerMP player = player();
        WorldServer world = (WorldServer) player.field_70170_p;
        // A null block marks the ground spot: nothing is placed, and step 3 clicks the block below
        // instead.
        Block[] blocks = {Blocks.field_150333_U, Blocks.field_150333_U,
            Blocks.field_150422_aJ, Blocks.field_150463_bK, Blocks.field_150404_cg,
            Blocks.field_150329_H, null};
        int[] metas = {0, 8, 0, 0, 14, 1, 0};
        for (int i = 0; i < SPOTS.length; i++) {
            int x = bx - 6 + 2 * i;
            int z = bz + 2;
            if (blocks[i] != null) {
                world.func_147465_d(x, gy, z, blocks[i], metas[i], 3);
            }
        }
        ItemStack camera = new ItemStack(ModItems.CAMERA_ITEM);
        // Puts a camera item in the selected hotbar slot, so the clicks in step 3 use it.
        player.field_71071_by.func_70299_a(player.field_71071_by.field_70461_c, camera);
        player.field_71069_bz.func_75142_b();
        EntityPig pig = new EntityPig(world);
        // A pig placed two blocks past the row works as a control: if it is not drawn either, the
        // failure is in rendering as a whole, not in the cameras.
        pig.func_70012_b(bx + 0.5, gy, bz + 4.5, 0, 0);
        pig.func_110163_bv();
        world.func_72838_d(pig);
        pigId = pig.func_145782_y();
    }

    private void placementChecks() {
        WorldServer world = (WorldServer) player().field_70170_p;
        List<String> wrong = new ArrayList<>();
        for (int i = 0; i < SPOTS.length; i++) {
            double x = bx - 6 + 2 * i + 0.5;
            double z = bz + 2 + 0.5;
            EntityCamera found = null;
            // Searches 0.6 blocks around the spot centre and from two below to four above the spot
            // height; if several cameras match, the last one listed is kept.
            for (Object o : world.func_72872_a(EntityCamera.class,
                AxisAlignedBB.func_72330_a(x - 0.6, gy - 2, z - 0.6, x + 0.6, gy + 4, z + 0.6))) {
                found = (EntityCamera) o;
            }
            if (found == null) {
                ids[i] = -1;
                wrong.add(SPOTS[i] + ": no camera");
                continue;
            }
            ids[i] = found.func_145782_y();
            // Height above the spot layer, compared to EXPECTED_FEET within 0.01; a bottom-slab
            // camera at gy + 0.52 fails and is listed as "bottom slab +0.520".
            double feet = found.field_70163_u - gy;
            lines.add(String.format("  %s: feet at +%.4f (want +%.4f)", SPOTS[i], feet, EXPECTED_FEET[i]));
            if (Math.abs(feet - EXPECTED_FEET[i]) > 0.01) {
                wrong.add(SPOTS[i] + String.format(" +%.3f", feet));
            }
        }
        check("each camera stands on what it was placed on", wrong.isEmpty(), wrong.toString());
        // Logs every camera within 16 blocks of the base, relative to bx, gy, bz, to show any
        // stray placements.
        for (Object o : world.func_72872_a(EntityCamera.class,
            AxisAlignedBB.func_72330_a(bx - 16, gy - 4, bz - 16, bx + 16, gy + 8, bz + 16))) {
            Entity camera = (Entity) o;
            lines.add(String.format("  server camera %d at %.2f %.2f %.2f", camera.func_145782_y(),
                camera.field_70165_t - bx, camera.field_70163_u - gy, camera.field_70161_v - bz));
        }
    }

    private void resolveIds() {
        WorldServer world = (WorldServer) player().field_70170_p;
        for (int i = 0; i < SPOTS.length; i++) {
            double x = bx - 6 + 2 * i + 0.5;
            double z = bz + 2 + 0.5;
            // Reset first, so a spot whose camera did not come back reads -1 instead of a stale
            // id.
            ids[i] = -1;
            for (Object o : world.func_72872_a(EntityCamera.class,
                AxisAlignedBB.func_72330_a(x - 0.6, gy - 2, z - 0.6, x + 0.6, gy + 4, z + 0.6))) {
                ids[i] = ((EntityCamera) o).func_145782_y();
            }
        }
    }

    private void reportUnload() {
        WorldServer world = (WorldServer) player().field_70170_p;
        // The chunk coordinate is the block coordinate shifted right by 4, so bx = 400 gives chunk
        // 25.
        boolean loaded = world.func_72863_F().func_73149_a(bx >> 4, (bz + 2) >> 4);
        lines.add("  base chunk loaded on the server while 2000 blocks away: " + loaded);
    }

    private void clientSeesThem(String when) {
        List<String> missing = new ArrayList<>();
        for (int i = 0; i < SPOTS.length; i++) {
            // Spots with no camera on the server were already failed in placementChecks and are
            // not counted again here.
            if (ids[i] < 0) {
                continue;
            }
            Entity entity = mc.field_71441_e.func_73045_a(ids[i]);
            // A camera the client holds but has flagged dead counts as missing too.
            if (!(entity instanceof EntityCamera) || entity.field_70128_L) {
                missing.add(SPOTS[i]);
            }
        }
        check("the client has every camera, " + when, missing.isEmpty(), "missing " + missing);
    }

    private void drawnCheck(String what) {
        lines.add("  frames drew " + drawn.size() + " living entities; the control pig "
            + (drawn.contains(pigId) ? "was" : "was NOT") + " among them; view " + mc.field_71451_h
            + ", player at " + String.format("%.1f %.1f %.1f pitch %.0f", mc.field_71439_g.field_70165_t,
            mc.field_71439_g.field_70163_u, mc.field_71439_g.field_70161_v, mc.field_71439_g.field_70125_A));
        for (int i = 0; i < SPOTS.length; i++) {
            // Logs each camera's client position, box and chunk state as diagnostics; only the
            // drawn test below decides pass or fail.
            Entity entity = ids[i] < 0 ? null : mc.field_71441_e.func_73045_a(ids[i]);
            if (entity == null) {
                continue;
            }
            lines.add(String.format("    %s client: pos %.2f %.2f %.2f, box y %.2f..%.2f, dead %s, chunk %d,%d added %s",
                SPOTS[i], entity.field_70165_t, entity.field_70163_u, entity.field_70161_v,
                entity.field_70121_D.field_72338_b, entity.field_70121_D.field_72337_e,
                entity.field_70128_L, entity.field_70176_ah, entity.field_70164_aj, entity.field_70175_ag));
        }
        List<String> unseen = new ArrayList<>();
        for (int i = 0; i < SPOTS.length; i++) {
            if (ids[i] >= 0 && !drawn.contains(ids[i])) {
                unseen.add(SPOTS[i]);
            }
        }
        check(what, unseen.isEmpty(), "not drawn " + unseen);
    }

    private void lookDownAtRow() {
        // Twelve blocks above the middle spot (index 3, at x = bx) and over the row's z, looking
        // straight down, so all seven spots are in view.
        teleport(bx + 0.5, gy + 12, bz + 2.5, 0, 90);
        // Clearing here means the next drawnCheck counts only frames rendered from this viewpoint.
        drawn.clear();
    }

    private void teleport(double x, double y, double z, float yaw, float pitch) {
        // Locale.ROOT keeps a dot as the decimal separator, so the /tp command parses in any
        // system locale.
        mc.field_71439_g.func_71165_d(String.format(Locale.ROOT, "/tp %.2f %.2f %.2f", x, y, z));
        heldYaw = yaw;
        heldPitch = pitch;
        holdView();
        mc.field_71439_g.field_71075_bZ.field_75100_b = true;
    }

    /** Keeps the player looking at the angles given to the last teleport,
     *  while the view is the player's own. */
    private void holdView() {
        if (mc.field_71439_g == null || Float.isNaN(heldPitch) || mc.field_71451_h != mc.field_71439_g) {
            return;
        }
        // Each pair of rotation fields is set to the same value, so the held angle holds for the
        // whole tick.
        mc.field_71439_g.field_70177_z = mc.field_71439_g.field_70126_B = heldYaw;
        mc.field_71439_g.field_70125_A = mc.field_71439_g.field_70127_C = heldPitch;
    }

    private static EntityPlayerMP player() {
        // Takes the first player on the server's player list.
        return (EntityPlayerMP) MinecraftServer.func_71276_C().func_71203_ab().field_72404_b.get(0);
    }

    /** Runs the task on the server thread, recording anything it throws. */
    private void server(Runnable task) {
        // Exceptions are caught inside the task, so a server-thread failure ends up in the report.
        ServerThreadUtil.addScheduledTask(() -> {
            try {
                task.run();
            } catch (Throwable t) {
                lines.add("EXCEPTION on the server thread: " + t);
                for (StackTraceElement frame : t.getStackTrace()) {
                    lines.add("    at " + frame);
                }
            }
        });
    }

    /**
     * Synchronized since server tasks (placementChecks) and client steps both call it.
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
        // The new step runs only after the given number of END ticks have passed, because
        // onClientTick counts wait down first.
        step++;
        wait = ticks;
    }

    private void finish() {
        step = -1;
        MinecraftForge.EVENT_BUS.unregister(this);
        report.addAll(lines);
        lines.clear();
        // The totals go first, ahead of every PASS, FAIL and diagnostic line.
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
        // Deleting the marker keeps the next launch from running the test again; if deletion fails
        // now, it is retried at JVM exit.
        if (!marker.delete()) {
            marker.deleteOnExit();
        }
        // Quit the game.
        mc.func_71400_g();
    }
}
