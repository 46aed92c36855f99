/*
 * Runs a one-time scripted visual test of the client as a step machine driven by client ticks.
 * registerIfRequested subscribes an instance only when the marker file exists, and onClientTick
 * then calls advance once per tick unless a wait is counting down. Each step changes options,
 * moves the camera, takes a screenshot or records a PASS/FAIL check, then sets the next step and a
 * delay with next. The scene is built on the server thread through onServer, which hands the
 * player's block position back through volatile fields. finish restores the saved options, writes
 * the report, removes the marker and shuts the game down.
 */
package com.talvatra.mc17101.client;

import com.talvatra.mc17101.access.LightmapAccess;
import com.talvatra.mc17101.client.compat.NotFineCompat;
import com.talvatra.mc17101.client.gui.options.BtbOption;
import com.talvatra.mc17101.client.gui.options.BtbOptions;
import com.talvatra.mc17101.client.render.block.BetaChestRenderer;
import com.talvatra.mc17101.core.config.ModConfig;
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
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.block.Block;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiMainMenu;
import net.minecraft.entity.item.EntityItem;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.init.Items;
import net.minecraft.item.ItemStack;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.AxisAlignedBB;
import net.minecraft.util.MathHelper;
import net.minecraft.util.ScreenShotHelper;
import net.minecraft.world.WorldServer;
import net.minecraft.world.WorldSettings;
import net.minecraft.world.WorldType;

/**
 * One-shot dev test, turned on by a marker file in the game directory. It steps through the
 * title screen, Beta chests, flat dropped items and Beta darkness, takes screenshots, checks
 * what can be measured (render types, the chest outline, the lightmap at night), writes a
 * report and quits the game.
 */
@SideOnly(Side.CLIENT)
public final class BetaLooksDevTest {

    /**
     * Its presence in the game directory is what turns the test on; finish deletes it so the test
     * runs a single time.
     */
    private static final String MARKER = "btb_betalooks_devtest.txt";
    private static final String REPORT = "btb_betalooks_report.txt";
    private static final String WORLD = "btbbetalooks";

    private final Minecraft mc = Minecraft.func_71410_x();
    private final File marker;
    /**
     * Both the client tick thread and server-thread tasks append here, hence a concurrent list;
     * finish reads it in insertion order, after putting the result line at index 0.
     */
    private final List<String> report = new CopyOnWriteArrayList<String>();
    private final AtomicInteger passed = new AtomicInteger();
    private final AtomicInteger failed = new AtomicInteger();

    /**
     * Index into the switch in advance; finish sets it to -1, which makes onClientTick ignore
     * every later tick.
     */
    private int step;
    /**
     * Ticks still to skip before advance runs again.
     */
    private int wait;
    /**
     * Counts ticks spent on the main menu in step 0 and is never reset.
     */
    private int menuTicks;

    /**
     * Null until the first look call; after that the player's rotation is forced to these values
     * on every tick.
     */
    private Float camYaw;
    private Float camPitch;

    private boolean savedChests;
    private boolean savedTitle;
    /**
     * The -1 and NaN defaults mark values not yet captured in step 0, so finish restores only
     * those that were saved.
     */
    private double savedDroppedRow = -1.0;
    private int savedDarkness = -1;
    private float savedGamma = Float.NaN;
    private boolean savedFancy;

    /** The player's block position, filled in on the server thread by build(). */
    private volatile int px;
    /**
     * Volatile because build writes them on the server thread and later client steps read them.
     */
    private volatile int gy;
    private volatile int pz;

    private BetaLooksDevTest(File marker) {
        this.marker = marker;
    }

    /**
     * Without the marker nothing is registered, so the tick handler never runs.
     */
    public static void registerIfRequested() {
        File marker = new File(Minecraft.func_71410_x().field_71412_D, MARKER);
        if (!marker.isFile()) return;
        FMLCommonHandler.instance().bus().register(new BetaLooksDevTest(marker));
    }

    @SubscribeEvent
    public void onClientTick(TickEvent.ClientTickEvent event) {
        // Only the END phase is handled, so advance is called at most once per tick.
        if (event.phase != TickEvent.Phase.END || step < 0) return;
        // Applied before the wait check so the camera holds still through every waiting tick, not
        // only on step ticks.
        if (mc.field_71439_g != null && camYaw != null) {
            mc.field_71439_g.field_70177_z = mc.field_71439_g.field_70126_B = camYaw;
            mc.field_71439_g.field_70125_A = mc.field_71439_g.field_70127_C = camPitch;
        }
        // With next(40), the next 40 ticks only count down and advance runs again on the 41st.
        if (wait > 0) {
            wait--;
            return;
        }
        // Any error ends the whole run: its stack trace goes into the report and finish still
        // restores options and quits.
        try {
            advance();
        } catch (Throwable t) {
            report.add("EXCEPTION at step " + step + ": " + t);
            for (StackTraceElement element : t.getStackTrace()) report.add("    at " + element);
            finish();
        }
    }

    private void advance() {
        BtbOption droppedRow = BtbOptions.byId("classicDroppedItemsEnabled");
        switch (step) {
            case 0: {
                // Returns without advancing until the main menu has been showing for 60 ticks; the
                // current options are saved before anything is changed.
                if (!(mc.field_71462_r instanceof GuiMainMenu) || ++menuTicks < 60) return;
                savedChests = ModConfig.classicChestsEnabled;
                savedTitle = ModConfig.classicTitleScreenEnabled;
                savedDroppedRow = droppedRow.get();
                savedDarkness = ModConfig.betaDarkness;
                savedGamma = mc.field_71474_y.field_74333_Y;
                savedFancy = mc.field_71474_y.field_74347_j;
                // Start with the vanilla panorama title.
                ModConfig.classicTitleScreenEnabled = false;
                next(5);
                break;
            }
            case 1:
                shot("bl01_title_panorama");
                // Then the Beta title screen.
                ModConfig.classicTitleScreenEnabled = true;
                next(5);
                break;
            case 2:
                shot("bl02_title_beta");
                ModConfig.classicTitleScreenEnabled = savedTitle;
                // Creative with commands enabled, so the commands below work.
                mc.func_71371_a(WORLD, WORLD,
                        new WorldSettings(3737L, WorldSettings.GameType.CREATIVE, false, false,
                                WorldType.field_77138_c).func_77166_b());
                // No delay, because step 3 itself polls until the world is ready.
                next(0);
                break;
            case 3: {
                // Wait until the world is loaded and no screen is open.
                if (mc.field_71441_e == null || mc.field_71439_g == null || mc.field_71462_r != null) return;
                // These commands freeze time at noon, stop mob spawning and clear the weather, so
                // each screenshot shows the same lighting.
                for (String command : new String[]{"/gamerule doMobSpawning false", "/gamerule doDaylightCycle false",
                        "/time set 6000", "/weather clear 1000000"}) {
                    mc.field_71439_g.func_71165_d(command);
                }
                mc.field_71474_y.field_74347_j = true;
                // Classic chests and the flat-items row are switched off, so the first chest shots
                // show vanilla.
                ModConfig.classicChestsEnabled = false;
                droppedRow.set(0.0);
                next(40);
                break;
            }
            case 4:
                // The 40-tick delay gives the scheduled build time to run and publish px, gy and
                // pz before step 5 reads them.
                onServer(this::build);
                next(40);
                break;
            case 5:
                // Look north at the row of chests.
                look(px + 1.5, gy, pz + 2.5, 180f, 20f);
                next(60);
                break;
            case 6:
                shot("bl03_chests_vanilla");
                check(Blocks.field_150486_ae.func_149645_b() == 22, "off: the chest keeps its model"
                        + " (render type " + Blocks.field_150486_ae.func_149645_b() + ")");
                ModConfig.classicChestsEnabled = true;
                droppedRow.set(1.0);
                // Rebuild the chunk renderers so the chests are redrawn.
                mc.field_71438_f.func_72712_a();
                next(40);
                break;
            case 7: {
                shot("bl04_chests_beta");
                // Passes only if the chest's render type equals BetaChestRenderer's id and that id
                // is not negative.
                check(Blocks.field_150486_ae.func_149645_b() == BetaChestRenderer.renderId()
                        && BetaChestRenderer.renderId() >= 0,
                        "on: chests are drawn as Beta's block (render type "
                                + Blocks.field_150486_ae.func_149645_b() + ")");
                check(Blocks.field_150447_bR.func_149645_b() == 22,
                        "on: a trapped chest keeps its model (came after Beta)");
                // Beta's chest is a full block, so its outline should be too.
                AxisAlignedBB box = Blocks.field_150486_ae.func_149633_g(mc.field_71441_e, px - 4, gy, pz - 4);
                check(box.field_72337_e - box.field_72338_b == 1.0 && box.field_72336_d - box.field_72340_a == 1.0,
                        "on: the outline round a Beta chest is a whole block");
                check(droppedRow.on(), "the flat-items row reads on");
                // Without NotFineCompat's dropped-items support only a note is written and no
                // check is counted.
                if (NotFineCompat.droppedItemsAvailable()) {
                    check(NotFineCompat.droppedItemsFlat(),
                            "with Angelica the row set its Dropped Items to Fast");
                } else {
                    report.add("  no Angelica: BTB's own mixin draws the items flat");
                }
                // From the other side of the row, looking south.
                look(px + 1.5, gy, pz - 9.5, 0f, 20f);
                next(60);
                break;
            }
            case 8:
                shot("bl05_chests_back");
                // From the side, looking west along the row.
                look(px + 2.5, gy + 1, pz - 4.5, 90f, 25f);
                next(60);
                break;
            case 9: {
                shot("bl06_chests_side");
                droppedRow.set(0.0);
                if (NotFineCompat.droppedItemsAvailable()) {
                    check(!NotFineCompat.droppedItemsFlat(),
                            "with Angelica, off sets its Dropped Items back to Default");
                }
                // Midnight, gamma 1.0 and darkness mode 2, with a negative pitch so the camera
                // looks up at the sky; the 100-tick wait lets the lightmap settle.
                mc.field_71439_g.func_71165_d("/time set 18000");
                mc.field_71474_y.field_74333_Y = 1.0f;
                ModConfig.betaDarkness = 2;
                look(px + 1.5, gy, pz + 2.5, 180f, -30f);
                next(100);
                break;
            }
            case 10: {
                // Darkness mode 2: outside the regions the weight is zero, so the night sky keeps
                // its vanilla blue tint.
                int[] sky = lightmap(15, 0);
                check(BetaDarkness.INSTANCE.weightForTest() < 0.01f && sky[2] - sky[0] > 30,
                        "outside the regions, \"as Beta\" leaves the night alone"
                                + " (weight " + fmt(BetaDarkness.INSTANCE.weightForTest())
                                + ", open sky " + rgb(sky) + ")");
                ModConfig.betaDarkness = 3;
                next(100);
                break;
            }
            case 11: {
                // Darkness mode 3: Beta everywhere. The open sky should match Beta's table, while
                // torch light keeps its warm tint.
                int[] sky = lightmap(15, 0);
                // Sky 0 with block light 8 gives a torch-lit colour; warm means red exceeds blue
                // by more than 20.
                int[] torch = lightmap(0, 8);
                // Works out to about 0.129 * 255, roughly 32.9, so near() accepts channels from 30
                // through 35.
                float beta = betaTable(4) * 255f;
                check(BetaDarkness.INSTANCE.weightForTest() > 0.99f && near(sky, beta, 3)
                                && torch[0] - torch[2] > 20,
                        String.format(Locale.ROOT,
                                "Beta everywhere: the open sky at midnight is Beta's %s"
                                        + " (Beta %.0f), torches still warm %s",
                                rgb(sky), beta, rgb(torch)));
                shot("bl07_night_everywhere");
                next(5);
                break;
            }
            default:
                // Reached as step 12 after step 11, and ends the test normally.
                finish();
        }
    }

    /**
     * Runs on the server thread: places chests, a trapped chest and a double chest north of the
     * player, drops three items in front of them and puts a chest and a trapped chest in the
     * player's hotbar.
     */
    private void build() {
        // Uses the first entry of the server's player list; if this throws, onServer's wrapper
        // records it and px, gy and pz keep their old values.
        EntityPlayerMP player = (EntityPlayerMP) MinecraftServer.func_71276_C().func_71203_ab().field_72404_b.get(0);
        WorldServer world = (WorldServer) player.field_70170_p;
        // Coordinates are floored; gy comes from the bottom of the bounding box, so it is the
        // level of the player's feet.
        px = MathHelper.func_76128_c(player.field_70165_t);
        gy = MathHelper.func_76128_c(player.field_70121_D.field_72338_b);
        pz = MathHelper.func_76128_c(player.field_70161_v);
        // The row sits four blocks north of the player.
        int z = pz - 4;
        // Metadata 3 faces south (+z), 4 west (-x); the last two form a double chest.
        chest(world, Blocks.field_150486_ae, px - 4, z, 3);
        chest(world, Blocks.field_150486_ae, px - 1, z, 3);
        chest(world, Blocks.field_150486_ae, px, z, 3);
        chest(world, Blocks.field_150447_bR, px + 3, z, 3);
        chest(world, Blocks.field_150486_ae, px + 6, z, 4);
        chest(world, Blocks.field_150486_ae, px + 6, z - 1, 4);
        // Three items in front of the chests, held still and never picked up or despawned.
        for (ItemStack stack : new ItemStack[]{new ItemStack(Items.field_151034_e),
                new ItemStack(Items.field_151048_u), new ItemStack(Items.field_151025_P)}) {
            // x falls randomly between px + 0.5 and px + 2.5; z + 2.5 is pz - 1.5, between the
            // player and the row.
            EntityItem item = new EntityItem(world, px + 0.5 + world.field_73012_v.nextDouble() * 2,
                    gy + 0.2, z + 2.5, stack);
            // Motion is zeroed and the pickup delay and lifespan are set to their maximums, which
            // keeps the items in place for the screenshots.
            item.field_70179_y = 0;
            item.field_70181_x = 0;
            item.field_70159_w = 0;
            item.field_145804_b = Short.MAX_VALUE;
            item.lifespan = Integer.MAX_VALUE;
            world.func_72838_d(item);
        }
        // Selects the first hotbar slot, which is where the plain chest goes.
        player.field_71071_by.field_70461_c = 0;
        player.field_71071_by.func_70299_a(0, new ItemStack(Blocks.field_150486_ae));
        player.field_71071_by.func_70299_a(1, new ItemStack(Blocks.field_150447_bR));
        player.field_71069_bz.func_75142_b();
        report.add("scene at " + px + " " + gy + " " + pz);
    }

    /**
     * Metadata is written again after the block is placed, so the facing given here is the value
     * that stays.
     */
    private void chest(WorldServer world, Block block, int x, int z, int facing) {
        // Flag 3: notify neighbours and send the change to clients.
        world.func_147465_d(x, gy, z, block, facing, 3);
        world.func_72921_c(x, gy, z, facing, 3);
    }

    /** Teleport plus a camera turn: yaw 0 faces south (+z), 90 west, 180 north. */
    private void look(double x, double y, double z, float yaw, float pitch) {
        // Flying is turned on before the teleport command, so the new height holds.
        mc.field_71439_g.field_71075_bZ.field_75100_b = true; // fly, so the player stays at the teleport height
        mc.field_71439_g.func_71016_p();
        mc.field_71439_g.func_71165_d(String.format(Locale.ROOT, "/tp @p %.1f %.1f %.1f", x, y, z));
        camYaw = yaw;
        camPitch = pitch;
    }

    private int[] lightmap(int sky, int block) {
        // Sixteen entries per sky level: lightmap(15, 0) reads index 240 and lightmap(0, 8) reads
        // index 8; the int is unpacked to red, green and blue bytes.
        int rgb = ((LightmapAccess) mc.field_71460_t).btb$lightmapColors()[sky * 16 + block];
        return new int[]{(rgb >> 16) & 0xff, (rgb >> 8) & 0xff, rgb & 0xff};
    }

    private static String rgb(int[] c) {
        return c[0] + "/" + c[1] + "/" + c[2];
    }

    private static boolean near(int[] c, float expected, int tolerance) {
        // True only if every channel lies within tolerance of expected; with expected 32.9 and
        // tolerance 3, 30 passes and 36 fails.
        for (int channel : c) if (Math.abs(channel - expected) > tolerance) return false;
        return true;
    }

    /** Beta's light brightness table value for a light level. */
    private static float betaTable(float level) {
        // For level 4: dark = 11/15 ≈ 0.733, giving 0.267 / 3.2 ≈ 0.0833, then * 0.95 + 0.05 ≈
        // 0.129.
        float dark = 1f - level / 15f;
        return ((1f - dark) / (dark * 3f + 1f)) * 0.95f + 0.05f;
    }

    private static String fmt(double value) {
        // Locale.ROOT forces a dot as the decimal separator whatever the system locale is.
        return String.format(Locale.ROOT, "%.2f", value);
    }

    private void shot(String name) {
        ScreenShotHelper.func_148259_a(mc.field_71412_D, name + ".png", mc.field_71443_c, mc.field_71440_d,
                mc.func_147110_a());
        // Only the name goes into the report, so each report line can be matched to its image.
        report.add("screenshot " + name);
    }

    private void onServer(final Runnable task) {
        // Errors are caught here so that a failure on the server thread goes into the report
        // without ending the test; the client steps go on.
        ServerThreadUtil.addScheduledTask(() -> {
            try {
                task.run();
            } catch (Throwable t) {
                report.add("EXCEPTION on the server thread: " + t);
                for (StackTraceElement element : t.getStackTrace()) report.add("    at " + element);
            }
        });
    }

    private void check(boolean ok, String what) {
        (ok ? passed : failed).incrementAndGet();
        report.add((ok ? "PASS " : "FAIL ") + what);
    }

    private void next(int wait) {
        // Called once per completed step, so step numbers match the switch cases.
        step++;
        this.wait = wait;
    }

    private void finish() {
        // Set first, so no later tick can re-enter advance, even while finish is still shutting
        // down.
        step = -1;
        ModConfig.classicChestsEnabled = savedChests;
        ModConfig.classicTitleScreenEnabled = savedTitle;
        if (savedDroppedRow >= 0) BtbOptions.byId("classicDroppedItemsEnabled").set(savedDroppedRow);
        if (savedDarkness >= 0) ModConfig.betaDarkness = savedDarkness;
        if (!Float.isNaN(savedGamma)) mc.field_71474_y.field_74333_Y = savedGamma;
        mc.field_71474_y.field_74347_j = savedFancy;
        // Save the restored option values.
        if (ModConfig.cfg != null && ModConfig.cfg.hasChanged()) ModConfig.cfg.save();
        report.add(0, "RESULT: " + passed.get() + " passed, " + failed.get() + " failed");
        // If the report cannot be written, the error is ignored and the restore and shutdown still
        // go ahead.
        try {
            PrintWriter out = new PrintWriter(new OutputStreamWriter(
                    new FileOutputStream(new File(mc.field_71412_D, REPORT)), "UTF-8"));
            for (String line : report) out.println(line);
            out.close();
        } catch (Exception ignored) {
        }
        // If the marker cannot be deleted now, deletion is scheduled for JVM exit so the next
        // launch does not rerun the test.
        if (!marker.delete()) marker.deleteOnExit();
        mc.func_71400_g();
    }
}
