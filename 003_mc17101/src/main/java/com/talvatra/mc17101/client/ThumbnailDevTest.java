/*
 * Runs a one-shot client tick state machine that makes a creative world, builds a scarecrow scene
 * on the server thread, then photographs it for each resource variant and each camera view before
 * writing a report and shutting the game down. onClientTick counts down the wait ticks set by next
 * and then calls advance, which dispatches on step. Step 2 fills in gy, sx and sz, which every
 * later step and server task reads, so it must run before the scene is built or the camera is
 * placed. Server work goes through onServer, and its messages come back to the client through
 * serverLines.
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
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiMainMenu;
import net.minecraft.client.resources.ResourcePackRepository;
import net.minecraft.entity.Entity;
import net.minecraft.entity.passive.EntityBat;
import net.minecraft.init.Blocks;
import net.minecraft.item.ItemMonsterPlacer;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.MathHelper;
import net.minecraft.util.ScreenShotHelper;
import net.minecraft.world.World;
import net.minecraft.world.WorldSettings;
import net.minecraft.world.WorldType;
import net.minecraft.world.gen.feature.WorldGenBigTree;
import net.minecraft.world.gen.feature.WorldGenCanopyTree;

import org.lwjgl.opengl.Display;
import org.lwjgl.opengl.DisplayMode;

/**
 * Client-only dev automation for capturing thumbnails of a scarecrow scene
 * with the default resources and with every installed texture pack whose
 * name starts with {@code OnePointSevenTexturePack}, from several camera
 * positions. Enabled by putting a {@code btb_thumbnail_devtest.txt} marker
 * file in the game directory; otherwise this class never registers.
 *
 * <p>The scene is a scarecrow on a farmland field with pumpkins,
 * jack-o'-lanterns, melons, stems and wheat, surrounded by fences with
 * lanterns, a hand-built dark-oak trunk, grass, flowers and trees. The
 * window is resized to 2560x1440. Screenshots are named
 * {@code th_<variant>_<view>_<a|b|bright>.png}; the "bright" frame is taken
 * with the gamma slider at maximum.</p>
 *
 * <p>Output lands in the game directory: {@code btb_thumbnail_report.txt}
 * plus the PNGs. When finished the marker is deleted and the game shuts
 * down.</p>
 */
@SideOnly(Side.CLIENT)
public final class ThumbnailDevTest {

    /**
     * This file in the game directory is the only switch that registers the handler; finish
     * deletes it, so the next launch runs normally.
     */
    private static final String MARKER = "btb_thumbnail_devtest.txt";
    /**
     * Packs are picked by this name prefix, and variantName strips it to build short file names:
     * "OnePointSevenTexturePack_v2.zip" becomes "pack_v2".
     */
    private static final String PACK_PREFIX = "OnePointSevenTexturePack";
    private static final int WIDTH = 2560;
    private static final int HEIGHT = 1440;
    /**
     * Metadata passed with every log block that bark places.
     */
    private static final int DARK_OAK_BARK = 13;

    // {name, xOffset, zOffset, heightAboveGround, yaw, pitch, time, mode, brightShot}
    // modes: STAND = normal, LOW = camera lowered one block into a dug hole,
    //   FLY = flying
    // brightShot: also take a frame with the gamma slider at maximum
    private static final int STAND = 0;
    private static final int LOW = 1;
    private static final int FLY = 2;
    /**
     * Each row is read by index with casts, so a literal of the wrong kind (for example 1 where a
     * Double is expected) throws when the view runs, and onClientTick then ends the run; holeX and
     * holeZ read the last row, so the LOW view must stay last.
     */
    private static final Object[][] VIEWS = {
        {"hero",  -5.5,  0.5, 1,   -90.0F, -14.0F, 14800, STAND, true},
        {"thirds",-6.5,  3.5, 1,  -105.0F, -12.0F, 14800, STAND, false},
        {"wide", -12.5,  7.5, 7,  -110.0F,  -5.0F, 14800, FLY,   false},
        {"low",   -4.0,  0.5, 0,   -90.0F,-22.0F,  15400, LOW,   false}
    };

    private final Minecraft mc = Minecraft.func_71410_x();
    private final File marker;
    private final List<String> report = new ArrayList<String>();
    /**
     * The server thread appends to this list and the client thread drains it, which is why it is a
     * copy-on-write list rather than the plain report list.
     */
    private final List<String> serverLines = new CopyOnWriteArrayList<String>();
    /**
     * Sorted by name; variant 0 means default resources and variant k uses packs[k - 1].
     */
    private final List<ResourcePackRepository.Entry> packs = new ArrayList<ResourcePackRepository.Entry>();

    /**
     * Current state for advance; finish sets it to -1, which makes onClientTick return at once.
     */
    private int step;
    private int wait;
    private int menuTicks;
    /**
     * gy is the ground block's y under the spawn point; sx and sz are the scarecrow column.
     */
    private int gy;
    private int sx;
    private int sz;
    private int variant;
    private int view;
    private boolean holdLook;
    private float lookYaw;
    private float lookPitch;
    /**
     * Saved in step 2 and put back after the bright frame and again in finish.
     */
    private float savedGamma;
    private boolean savedClouds;

    private ThumbnailDevTest(File marker) {
        this.marker = marker;
    }

    /**
     * Builds and registers one handler only when the marker exists; each extra call with the
     * marker present would register another independent state machine.
     */
    public static void registerIfRequested() {
        File marker = new File(Minecraft.func_71410_x().field_71412_D, MARKER);
        if (!marker.isFile()) {
            return;
        }
        FMLCommonHandler.instance().bus().register(new ThumbnailDevTest(marker));
    }

    @SubscribeEvent
    public void onClientTick(TickEvent.ClientTickEvent event) {
        // Works once per tick, in the END phase only.
        if (event.phase != TickEvent.Phase.END || step < 0) {
            return;
        }
        // Runs before the wait check, so the camera stays pinned for the whole settling delay; the
        // current and previous-tick angles are both set so they agree.
        if (holdLook && mc.field_71439_g != null) {
            mc.field_71439_g.field_70177_z = mc.field_71439_g.field_70126_B = lookYaw;
            mc.field_71439_g.field_70125_A = mc.field_71439_g.field_70127_C = lookPitch;
        }
        // After next(60), advance runs again on the 61st tick, because the tick that finds wait at
        // 0 is the one that advances.
        if (wait > 0) {
            wait--;
            return;
        }
        // Any throwable from a step is written to the report with its stack trace, and finish
        // still writes the file and shuts down.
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
            case 0:
                // Waits 40 main-menu ticks, then creates the world "btbthumbnail" with seed 1013
                // in creative mode.
                if (mc.field_71462_r instanceof GuiMainMenu && ++menuTicks >= 40) {
                    mc.func_71371_a("btbthumbnail", "btbthumbnail", new WorldSettings(
                        1013L, WorldSettings.GameType.CREATIVE, false, false, WorldType.field_77138_c).func_77166_b());
                    next(0);
                }
                return;

            case 1:
                // The world and player exist and no screen is open, so loading is over; 60 more
                // ticks let it settle.
                if (mc.field_71441_e != null && mc.field_71439_g != null && mc.field_71462_r == null) {
                    next(60);
                }
                return;

            case 2:
                // gy is the block below the feet. With the player at x 3.7 and bounding-box
                // minimum y 4.0: px 3, gy 3, sx 15.
                int px = MathHelper.func_76128_c(mc.field_71439_g.field_70165_t);
                gy = MathHelper.func_76128_c(mc.field_71439_g.field_70121_D.field_72338_b) - 1;
                sx = px + 12;
                sz = MathHelper.func_76128_c(mc.field_71439_g.field_70161_v);
                // Sent as player chat commands; time and weather are frozen so all variants share
                // the same lighting.
                for (String cmd : new String[] { "/gamerule doDaylightCycle false", "/gamerule doMobSpawning false",
                    "/time set 14800", "/weather clear", "/difficulty 0", "/clear" }) {
                    mc.field_71439_g.func_71165_d(cmd);
                }
                savedGamma = mc.field_71474_y.field_74333_Y;
                savedClouds = mc.field_71474_y.field_74345_l;
                mc.field_71474_y.field_74345_l = false;
                mc.field_71474_y.field_74319_N = true; // hide the HUD
                // The window is resized before the report line so that line records the size
                // actually obtained.
                bigWindow();
                findPacks();
                report.add("scarecrow at " + sx + " " + (gy + 1) + " " + sz + ", window "
                    + mc.field_71443_c + "x" + mc.field_71440_d);
                // The scene is edited on the server thread, and the 100-tick wait gives that task
                // time to finish before step 3.
                onServer(new Runnable() {
                    @Override
                    public void run() {
                        build();
                    }
                });
                next(100);
                return;

            case 3:
                // Step 3 runs once per variant. Removing each line as it is copied keeps lines
                // from being reported twice.
                while (!serverLines.isEmpty()) report.add(serverLines.remove(0));
                // Switching packs reloads resources; 60 ticks let the reload and chunk re-render
                // finish.
                usePack(variant);
                next(60);
                return;

            case 4:
                Object[] v = VIEWS[view];
                // The flying flag is set for every view, so it is cleared again for the LOW view
                // that follows "wide".
                mc.field_71439_g.field_71075_bZ.field_75100_b = ((Integer) v[7]) == FLY;
                mc.field_71439_g.func_71016_p();
                // The LOW view opens a hole in the ground so the camera can sit one block lower.
                if (((Integer) v[7]) == LOW) {
                    onServer(new Runnable() {
                        @Override
                        public void run() {
                            world().func_147468_f(holeX(), gy, holeZ());
                        }
                    });
                }
                mc.field_71439_g.func_71165_d("/time set " + v[6]);
                next(3);
                return;

            case 5:
                v = VIEWS[view];
                // For "hero" with sx 15, sz 8 and gy 3: x = 15 + 0.5 - 5.5 = 10.0, z = 8.5, feet =
                // 5; for "low", feet = 3 + 1 + 0 - 1 = 3, inside the hole at gy.
                double x = sx + 0.5 + (Double) v[1];
                double z = sz + (Double) v[2];
                int feet = gy + 1 + ((Integer) v[3]) - (((Integer) v[7]) == LOW ? 1 : 0);
                mc.field_71439_g.func_71165_d("/tp @p " + x + " " + feet + " " + z);
                lookYaw = (Float) v[4];
                lookPitch = (Float) v[5];
                // holdLook is never cleared, so every later tick keeps this yaw and pitch.
                holdLook = true;
                // Bats are replaced for each view; 40 ticks cover the teleport, the chunk render
                // and bat spawning.
                onServer(new Runnable() {
                    @Override
                    public void run() {
                        releaseBats();
                    }
                });
                next(40);
                return;

            case 6:
                // Two frames 12 ticks apart, so moving bats sit in different places in each.
                shot("a");
                next(12);
                return;

            case 7:
                shot("b");
                // Gamma goes to maximum 4 ticks before the bright frame so the change shows up in
                // rendering.
                if ((Boolean) VIEWS[view][8]) {
                    mc.field_71474_y.field_74333_Y = 1.0F;
                }
                next(4);
                return;

            case 8:
                if ((Boolean) VIEWS[view][8]) {
                    // frame at maximum gamma, then restore the user's setting
                    shot("bright");
                    mc.field_71474_y.field_74333_Y = savedGamma;
                }
                // The hole is refilled with dirt metadata 1, the same block the path put there,
                // because holeX, holeZ works out to sx - 4, sz, which is on the path.
                if (((Integer) VIEWS[view][7]) == LOW) {
                    onServer(new Runnable() {
                        @Override
                        public void run() {
                            world().func_147465_d(holeX(), gy, holeZ(), Blocks.field_150346_d, 1, 2);
                        }
                    });
                }
                // Each variant runs views 0 to 3; variants run from 0 to packs.size() inclusive,
                // so two packs give variants 0, 1 and 2.
                if (++view < VIEWS.length) {
                    // step is set directly and wait stays 0, so the next view starts on the next
                    // tick.
                    step = 4; // step 4 re-runs the fly/time setup
                    return;
                }
                view = 0;
                if (++variant <= packs.size()) {
                    step = 3;
                    return;
                }
                // Moves on to step 9, which falls through to finish.
                next(0);
                return;

            default:
                finish();
        }
    }

    // replace any existing bats with eight fresh, persistent ones above the scene
    private void releaseBats() {
        // The entity list is copied before the loop because removing entities while iterating the
        // live list could break the iteration.
        World w = world();
        for (Object o : new ArrayList<Object>(w.field_72996_f)) {
            if (o instanceof EntityBat) {
                ((Entity) o).func_70106_y();
            }
        }
        // Unseeded, so bat positions differ between runs: x in sx - 1 to sx + 5, y in gy + 4 to gy
        // + 8, z in sz - 4 to sz + 4.
        Random r = new Random();
        for (int i = 0; i < 8; i++) {
            Entity bat = ItemMonsterPlacer.func_77840_a(
                w, 65, sx - 1 + r.nextDouble() * 6, gy + 4 + r.nextDouble() * 4, sz - 4 + r.nextDouble() * 8);
            // Marked persistent only if the spawned entity really is a bat.
            if (bat instanceof EntityBat) {
                ((EntityBat) bat).func_110163_bv();
            }
        }
    }

    private void bigWindow() {
        // A failure is only reported, and the run goes on at the current size; screenshots and
        // report lines use the size the game actually has.
        try {
            // borderless window placed at the screen origin
            System.setProperty("org.lwjgl.opengl.Window.undecorated", "true");
            Display.setResizable(false);
            Display.setDisplayMode(new DisplayMode(WIDTH, HEIGHT));
            Display.setLocation(0, 0);
            mc.func_71370_a(WIDTH, HEIGHT);
        } catch (Exception e) {
            report.add("window resize failed: " + e);
        }
    }

    private void findPacks() {
        ResourcePackRepository repository = mc.func_110438_M();
        // The pack list is refreshed before it is read, so packs added since startup are found.
        repository.func_110611_a();
        for (Object entry : repository.func_110609_b()) {
            ResourcePackRepository.Entry e = (ResourcePackRepository.Entry) entry;
            if (e.func_110515_d().startsWith(PACK_PREFIX)) {
                packs.add(e);
            }
        }
        // Name order keeps variant numbers and file names stable between runs.
        Collections.sort(packs, new Comparator<ResourcePackRepository.Entry>() {
            @Override
            public int compare(ResourcePackRepository.Entry a, ResourcePackRepository.Entry b) {
                return a.func_110515_d().compareTo(b.func_110515_d());
            }
        });
        for (ResourcePackRepository.Entry pack : packs) {
            report.add("pack: " + pack.func_110515_d());
        }
    }

    private void usePack(int index) {
        List<ResourcePackRepository.Entry> active = new ArrayList<ResourcePackRepository.Entry>();
        // Index 0 leaves the list empty, which selects the default resources; otherwise exactly
        // one pack is active.
        if (index > 0) {
            active.add(packs.get(index - 1));
        }
        mc.func_110438_M().func_148527_a(active);
        mc.func_110436_a(); // reload all resources
        report.add("variant " + variantName() + " loaded");
    }

    private String variantName() {
        if (variant == 0) {
            return "default";
        }
        String name = packs.get(variant - 1).func_110515_d();
        // The prefix, ".zip" and any remaining dots are removed so the name fits in a file name.
        return "pack" + name.substring(PACK_PREFIX.length()).replace(".zip", "").replace(".", "");
    }

    private World world() {
        // Dimension 0 of the integrated server; only called from tasks run through onServer.
        return MinecraftServer.func_71276_C().func_71218_a(0);
    }

    private void build() {
        World w = world();
        // Seeded, so the random choices below come out the same when the scene starts from the
        // same coordinates.
        Random r = new Random(1013L);
        int g = gy;

        // ground: a patch of moist farmland
        for (int x = sx - 4; x <= sx + 6; x++) {
            for (int z = sz - 5; z <= sz + 5; z++) {
                // An 11 by 11 patch of farmland with metadata 7, from sx - 4 to sx + 6 and sz - 5
                // to sz + 5.
                w.func_147465_d(x, g, z, Blocks.field_150458_ak, 7, 2);
            }
        }
        // Overwrites the farmland on the sz row up to sx - 1, so the path runs from sx - 16 to sx
        // - 1.
        for (int x = sx - 16; x < sx; x++) { // path leading toward the camera
            w.func_147465_d(x, g, sz, Blocks.field_150346_d, 1, 2);
        }

        // three-part scarecrow on a dirt base
        w.func_147465_d(sx, g, sz, Blocks.field_150346_d, 1, 2);
        for (int part = 0; part < 3; part++) {
            w.func_147465_d(sx, g + 1 + part, sz, ModBlocks.SCARECROW,
                BlockScarecrow.meta(part, 1), 2);
        }
        // lantern beside the path
        w.func_147465_d(sx - 1, g, sz - 1, Blocks.field_150346_d, 1, 2);
        w.func_147465_d(sx - 1, g + 1, sz - 1, ModBlocks.LANTERN, 0, 2);

        // scatter pumpkins, jack-o'-lanterns, melons and wheat; remember the
        // fruit positions so stems can be placed next to them afterwards
        List<int[]> fruit = new ArrayList<int[]>();
        for (int x = sx - 4; x <= sx + 6; x++) {
            for (int z = sz - 5; z <= sz + 5; z++) {
                // Skips the path row up to and including the scarecrow column, so nothing is
                // planted on them.
                if (z == sz && x <= sx) {
                    continue; // keep the path and scarecrow clear
                }
                if (x == sx - 1 && z == sz - 1) {
                    continue; // the lantern
                }
                // Roll bands: below 0.15 a pumpkin or jack-o'-lantern, 0.15 to 0.23 a melon, 0.23
                // to 0.6 wheat, but wheat only where x is at least sx + 2; anything else leaves
                // bare farmland.
                float roll = r.nextFloat();
                if (roll < 0.15F) {
                    boolean lit = r.nextFloat() < 0.35F;
                    w.func_147465_d(x, g + 1, z, lit ? Blocks.field_150428_aP : Blocks.field_150423_aK, lit ? 1 : r.nextInt(4), 2);
                    // The third value records the fruit kind (0 pumpkin, 1 melon), which decides
                    // the stem block later.
                    fruit.add(new int[] { x, z, 0 });
                } else if (roll < 0.23F) {
                    boolean carved = r.nextFloat() < 0.5F;
                    w.func_147465_d(x, g + 1, z, carved ? ModBlocks.CARVED_MELON : Blocks.field_150440_ba, carved ? 1 : 0, 2);
                    fruit.add(new int[] { x, z, 1 });
                } else if (roll < 0.6F && x >= sx + 2) { // wheat behind the scarecrow
                    w.func_147465_d(x, g + 1, z, Blocks.field_150464_aj, 7, 2);
                }
            }
        }
        int[][] sides = { {1, 0}, {-1, 0}, {0, 1}, {0, -1} };
        for (int[] f : fruit) {
            // Each fruit picks one random side; a stem is placed only on farmland with air above,
            // so stems never replace crops, the path or ground off the patch.
            int[] side = sides[r.nextInt(4)];
            int x = f[0] + side[0];
            int z = f[1] + side[1];
            if (w.func_147439_a(x, g, z) == Blocks.field_150458_ak && w.func_147437_c(x, g + 1, z)) {
                w.func_147465_d(x, g + 1, z, f[2] == 0 ? Blocks.field_150393_bb : Blocks.field_150394_bc, 7, 2);
            }
        }

        // fence lines with a lantern on every fourth post
        for (int x = sx - 6; x <= sx + 8; x++) {
            for (int z : new int[] { sz - 7, sz + 7 }) {
                w.func_147465_d(x, g + 1, z, Blocks.field_150422_aJ, 0, 2);
                if ((x - sx) % 4 == 0) {
                    w.func_147465_d(x, g + 2, z, ModBlocks.LANTERN, 0, 2);
                }
            }
        }
        // two lantern posts flanking the path
        for (int z : new int[] { sz - 1, sz + 1 }) {
            w.func_147465_d(sx - 6, g + 1, z, Blocks.field_150422_aJ, 0, 2);
            w.func_147465_d(sx - 6, g + 2, z, ModBlocks.LANTERN, 0, 2);
        }

        // hand-built dark-oak trunk with limbs and hanging lanterns
        int tx = sx + 4;
        int tz = sz - 3;
        for (int y = g + 1; y <= g + 7; y++) {
            bark(w, tx, y, tz);
        }
        // Each entry is {dx, height above g, dz} relative to the trunk.
        int[][] limbs = {
            {0, 5, -1}, {0, 6, -2}, {0, 7, -3}, // north boughs
            {0, 6, 1}, {0, 7, 2},               // south bough
            {1, 7, 0}, {2, 8, 0},               // east bough
            {-1, 8, 0}, {-1, 9, -1},            // west bough
            {1, 1, 0}, {0, 1, 1}, {-1, 1, 0},   // roots
        };
        for (int[] l : limbs) {
            bark(w, tx + l[0], g + l[1], tz + l[2]);
        }
        // Each lantern with metadata 1 is one block below a limb: for example the limb at g + 5,
        // tz - 1 has this lantern at g + 4, tz - 1.
        w.func_147465_d(tx, g + 4, tz - 1, ModBlocks.LANTERN, 1, 2);
        w.func_147465_d(tx, g + 5, tz - 2, ModBlocks.LANTERN, 1, 2);
        w.func_147465_d(tx, g + 6, tz + 2, ModBlocks.LANTERN, 1, 2);
        w.func_147465_d(tx + 2, g + 7, tz, ModBlocks.LANTERN, 1, 2);

        // tall grass and a few flowers on free grass blocks around the field
        for (int x = sx - 20; x <= sx + 16; x++) {
            for (int z = sz - 16; z <= sz + 16; z++) {
                if (w.func_147439_a(x, g, z) == Blocks.field_150349_c && w.func_147437_c(x, g + 1, z)) {
                    float roll = r.nextFloat();
                    if (roll < 0.10F) {
                        w.func_147465_d(x, g + 1, z, Blocks.field_150329_H, 1, 2);
                    } else if (roll < 0.12F) {
                        w.func_147465_d(x, g + 1, z, ModBlocks.CYAN_FLOWER, 0, 2);
                    }
                }
            }
        }

        // big oaks and dark oaks around the field, grown with the vanilla generators
        int[][] oaks = { {24, -14}, {34, 9}, {21, 16}, {44, -3}, {30, -24} };
        for (int[] t : oaks) {
            new WorldGenBigTree(true)
                .func_76484_a(w, r, sx + t[0], g + 1, sz + t[1]);
        }
        int[][] darkOaks = { {18, -9}, {38, 20}, {27, 2} };
        for (int[] t : darkOaks) {
            new WorldGenCanopyTree(true)
                .func_76484_a(w, r, sx + t[0], g + 1, sz + t[1]);
        }
        // Picked up and copied to the report in step 3.
        serverLines.add("scene built");
    }

    /**
     * Uses the last view's offsets: floor(sx + 0.5 - 4.0) is sx - 4, the block under the LOW
     * camera.
     */
    private int holeX() { // ground block under the last view's camera
        return MathHelper.func_76128_c(sx + 0.5 + (Double) VIEWS[VIEWS.length - 1][1]);
    }

    private int holeZ() {
        return MathHelper.func_76128_c(sz + (Double) VIEWS[VIEWS.length - 1][2]);
    }

    private static void bark(World w, int x, int y, int z) {
        w.func_147465_d(x, y, z, Blocks.field_150363_s, DARK_OAK_BARK, 2);
    }

    /**
     * The task runs later on the server thread while the client goes on at once, so each caller
     * relies on the following wait.
     */
    private void onServer(Runnable task) {
        ServerThreadUtil.addScheduledTask(task);
    }

    private void shot(String frame) {
        // Example name: th_default_hero_bright.
        String name = "th_" + variantName() + "_" + VIEWS[view][0] + "_" + frame;
        ScreenShotHelper.func_148259_a(mc.field_71412_D, name + ".png", mc.field_71443_c, mc.field_71440_d, mc.func_147110_a());
        report.add("screenshot " + name + " " + mc.field_71443_c + "x" + mc.field_71440_d);
    }

    private void next(int ticks) {
        step++;
        wait = ticks;
    }

    /**
     * step is set to -1 first, so later ticks do nothing even while the report is being written.
     */
    private void finish() {
        step = -1;
        // Adds server lines that arrived after the last step 3 drain.
        report.addAll(serverLines);
        mc.field_71474_y.field_74333_Y = savedGamma;
        mc.field_71474_y.field_74345_l = savedClouds;
        // Errors while writing the report are ignored, so the marker is still deleted and the game
        // still shuts down.
        try {
            PrintWriter out = new PrintWriter(new OutputStreamWriter(
                new FileOutputStream(new File(mc.field_71412_D, "btb_thumbnail_report.txt")), "UTF-8"));
            for (String line : report) {
                out.println(line);
            }
            out.close();
        } catch (Exception ignored) {
        }
        marker.delete();
        mc.func_71400_g();
    }
}
