package com.talvatra.mc17101.client;

import com.talvatra.mc17101.block.ModBlocks;
import com.talvatra.mc17101.client.render.ItemInspectController;
import com.talvatra.mc17101.core.config.ModConfig;
import com.talvatra.mc17101.item.ModItems;
import com.gtnewhorizon.gtnhlib.util.ServerThreadUtil;

import cpw.mods.fml.common.FMLCommonHandler;
import cpw.mods.fml.common.eventhandler.SubscribeEvent;
import cpw.mods.fml.common.gameevent.TickEvent;
import cpw.mods.fml.relauncher.Side;
import cpw.mods.fml.relauncher.SideOnly;

import java.io.File;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.init.Blocks;
import net.minecraft.init.Items;
import net.minecraft.item.ItemStack;
import net.minecraft.util.ScreenShotHelper;
import net.minecraft.world.WorldSettings;
import net.minecraft.world.WorldType;

/**
 * Item-inspect review harness.
 *
 * <p>When {@code btb_inspect_devtest.txt} exists in the run directory, registers a client
 * tick handler that
 * <ol>
 *   <li>waits on the main menu, then creates a fixed-seed flat creative world,</li>
 *   <li>clears the weather, stops the daylight cycle and mob spawning, builds a backdrop
 *       wall in front of the player and turns inspection on regardless of the user's
 *       config,</li>
 *   <li>for each sample pins the inspect phase via
 *       {@code ItemInspectController.pinForTest} at each value in {@code FRAMES} and
 *       screenshots every frame,</li>
 *   <li>then runs a live inspection that must end on its own, and a second one that a
 *       swing must interrupt, screenshotting the live run,</li>
 *   <li>writes {@code btb_inspect_report.txt} listing the samples and every PASS/FAIL
 *       check, leaves the world, removes the marker and shuts the client down.</li>
 * </ol>
 *
 * <p>If the marker contains {@code play}, the harness only sets up the world, fills the
 * inventory with review items and hands control to the player.
 * Screenshots are written as {@code insp_*.png} in the run directory.
 */
@SideOnly(Side.CLIENT)
public final class InspectGalleryDevTest {

    private static final String MARKER = "btb_inspect_devtest.txt";
    private static final String REPORT = "btb_inspect_report.txt";
    private static final String WORLD = "btbinspecttest";
    /** Inspect phase values pinned for each screenshot. */
    private static final float[] FRAMES = {0.08F, 0.25F, 0.40F, 0.55F, 0.70F, 0.88F};
    /** Client ticks between equipping a sample and the next step. */
    private static final int EQUIP_TICKS = 14;
    /** Client ticks from a pin change to its screenshot. */
    private static final int FRAME_TICKS = 2;

    private static final class Sample {
        final String name;
        final ItemStack stack;
        final int variant;

        Sample(String name, ItemStack stack, int variant) {
            this.name = name;
            this.stack = stack;
            this.variant = variant;
        }
    }

    private final Minecraft mc;
    private final File marker;
    private final boolean play;
    private final List<String> report = new ArrayList<>();
    private final List<Sample> samples = new ArrayList<>();
    private int step;
    private int wait;
    private int menuTicks;
    private int sampleIndex;
    private int frameIndex;
    private boolean previousInspect;

    private InspectGalleryDevTest(File marker, boolean play) {
        this.mc = Minecraft.func_71410_x();
        this.marker = marker;
        this.play = play;
        // Tool variants: sword, pickaxe and shears with each inspect variant.
        for (int v = 0; v < 4; v++) {
            samples.add(new Sample("sword_v" + v, new ItemStack(Items.field_151048_u), v));
        }
        for (int v = 0; v < 3; v++) {
            samples.add(new Sample("pickaxe_v" + v, new ItemStack(Items.field_151035_b), v));
        }
        for (int v = 0; v < 3; v++) {
            samples.add(new Sample("shears_v" + v, new ItemStack(Items.field_151097_aZ), v));
        }
        // One of each other item class.
        samples.add(new Sample("stick", new ItemStack(Items.field_151055_y), 0));
        samples.add(new Sample("block_stone", new ItemStack(Blocks.field_150348_b), 0));
        samples.add(new Sample("block_torch", new ItemStack(Blocks.field_150478_aa), 0));
        samples.add(new Sample("bow", new ItemStack(Items.field_151031_f), 0));
        samples.add(new Sample("fishing_rod", new ItemStack(Items.field_151112_aM), 0));
        samples.add(new Sample("lantern", new ItemStack(ModBlocks.LANTERN), 0));
        samples.add(new Sample("potion", new ItemStack(Items.field_151068_bn, 1, 8193), 0));
        samples.add(new Sample("chestplate", new ItemStack(Items.field_151030_Z), 0));
        samples.add(new Sample("apple", new ItemStack(Items.field_151034_e), 0));
        samples.add(new Sample("beef", new ItemStack(Items.field_151083_be), 0));
        samples.add(new Sample("record", new ItemStack(Items.field_151096_cd), 0));
        samples.add(new Sample("book", new ItemStack(Items.field_151122_aG), 0));
        samples.add(new Sample("clock", new ItemStack(Items.field_151113_aN), 0));
        samples.add(new Sample("compass", new ItemStack(Items.field_151111_aL), 0));
        samples.add(new Sample("ender_pearl", new ItemStack(Items.field_151079_bi), 0));
        samples.add(new Sample("snowball", new ItemStack(Items.field_151126_ay), 0));
        samples.add(new Sample("map", new ItemStack(Items.field_151098_aY, 1, 0), 0));
        samples.add(new Sample("diamond", new ItemStack(Items.field_151045_i), 0));
        // Two string variants.
        samples.add(new Sample("string_v0", new ItemStack(Items.field_151007_F), 0));
        samples.add(new Sample("string_v1", new ItemStack(Items.field_151007_F), 1));
    }

    public static void registerIfRequested() {
        File marker = new File(Minecraft.func_71410_x().field_71412_D, MARKER);
        // Without the marker nothing is registered, so normal play is untouched.
        if (!marker.isFile()) {
            return;
        }
        boolean play = false;
        try {
            // Only "play", trimmed and in any case, selects interactive mode; any other content,
            // including an empty file, runs the automated test.
            play = new String(java.nio.file.Files.readAllBytes(marker.toPath()),
                "UTF-8").trim().equalsIgnoreCase("play");
        } catch (Exception ignored) {
            // An unreadable marker defaults to the automated test.
        }
        FMLCommonHandler.instance().bus().register(new InspectGalleryDevTest(marker, play));
    }

    @SubscribeEvent
    public void onClientTick(TickEvent.ClientTickEvent event) {
        // Step stays negative once the run has finished or been handed to the player, so the
        // handler stays registered but does nothing. Only the END phase is handled, so each client
        // tick counts once.
        if (event.phase != TickEvent.Phase.END || step < 0) {
            return;
        }
        // Once the world exists, keep the player's view fixed every tick (even while
        // waiting) so all screenshots share the same camera.
        if (mc.field_71439_g != null && step >= 2) {
            mc.field_71439_g.field_70177_z = 0.0F;
            mc.field_71439_g.field_70125_A = 0.0F;
            mc.field_71439_g.field_70126_B = 0.0F;
            mc.field_71439_g.field_70127_C = 0.0F;
        }
        // A wait of n delays the next advance by n + 1 ticks. Step 10 sets 8, so step 11 runs 9
        // ticks (0.45 s at 20 ticks per second) later.
        if (wait > 0) {
            wait--;
            return;
        }
        try {
            // Any throw ends the run with its stack trace in the report, so the client still
            // writes the report, removes the marker and shuts down instead of idling.
            advance();
        } catch (Throwable failure) {
            report.add("EXCEPTION at step " + step + ": " + failure);
            for (StackTraceElement frame : failure.getStackTrace()) {
                report.add("    at " + frame);
            }
            finish();
        }
    }

    private void advance() {
        switch (step) {
            case 0: // wait for the title screen, then fresh creative world
                if (mc.field_71462_r instanceof net.minecraft.client.gui.GuiMainMenu) {
                    // 40 ticks on the title screen, about 2 s, before the world is created.
                    if (++menuTicks >= 40) {
                        // A fixed seed and flat world type give the same terrain every run, so
                        // screenshots compare across runs.
                        mc.func_71371_a(WORLD, WORLD, new WorldSettings(8383L,
                            WorldSettings.GameType.CREATIVE, false, false, WorldType.field_77138_c)
                            .func_77166_b());
                        step = 1;
                    }
                }
                break;

            case 1: // in-world: set up the playground then hand off to the main loop
                // Set up only once the world and player exist and no screen is open.
                if (mc.field_71441_e != null && mc.field_71439_g != null && mc.field_71462_r == null) {
                    mc.field_71439_g.func_71165_d("/gamerule doMobSpawning false");
                    mc.field_71439_g.func_71165_d("/gamerule doDaylightCycle false");
                    mc.field_71439_g.func_71165_d("/time set 6000");
                    mc.field_71439_g.func_71165_d("/weather clear 100000");
                    // World edits and inventory changes are scheduled on the server thread rather
                    // than made from this client tick.
                    ServerThreadUtil.addScheduledTask(this::buildWall);
                    // Saved before forcing inspection on; finish() restores it.
                    previousInspect = ModConfig.itemInspectEnabled;
                    ModConfig.itemInspectEnabled = true;
                    if (play) {
                        // Interactive mode: fill the server-side inventory with review items.
                        ServerThreadUtil.addScheduledTask(this::fillInventory);
                        // Consume the marker now; this run does not come back to finish().
                        if (!marker.delete()) {
                            marker.deleteOnExit();
                        }
                        // Step -1 also ends the view lock and every later tick of this handler.
                        step = -1; // hand control to the player
                    } else {
                        step = 2;
                        // 60 ticks, about 3 s.
                        wait = 60; // let the world settle
                    }
                }
                break;

            case 2: // hold the next sample (or the sword for the live phase)
                // With every sample done, sampleIndex equals samples.size(), which also numbers
                // the live screenshots (insp_30_live_f*) after the gallery.
                if (sampleIndex >= samples.size()) {
                    holdSample(new Sample("live", new ItemStack(Items.field_151048_u), 0));
                    step = 10;
                    wait = EQUIP_TICKS;
                    break;
                }
                holdSample(samples.get(sampleIndex));
                frameIndex = 0;
                step = 3;
                wait = EQUIP_TICKS;
                break;

            case 3: { // pin the next frame
                // Steps 3 and 4 are reached only from step 2 with sampleIndex inside the list.
                Sample sample = samples.get(sampleIndex);
                // Pins the stack actually in hand and the current hotbar slot, not sample.stack,
                // so the pin matches what the renderer draws.
                ItemStack held = mc.field_71439_g.func_70694_bm();
                ItemInspectController.pinForTest(held,
                    mc.field_71439_g.field_71071_by.field_70461_c,
                    sample.variant, FRAMES[frameIndex]);
                step = 4;
                wait = FRAME_TICKS;
                break;
            }

            case 4: { // screenshot the pinned frame
                Sample sample = samples.get(sampleIndex);
                // The two-digit index keeps files sorted in sample order, for example
                // insp_00_sword_v0_f0, up to 99 samples.
                String name = String.format("insp_%02d_%s_f%d",
                    sampleIndex, sample.name, frameIndex);
                ScreenShotHelper.func_148259_a(mc.field_71412_D, name + ".png",
                    mc.field_71443_c, mc.field_71440_d, mc.func_147110_a());
                // Six frames per sample. With 30 samples that is 180 screenshots, and the report
                // header reads "SAMPLES: 30 x 6 frames".
                if (++frameIndex < FRAMES.length) {
                    step = 3;
                } else {
                    // Unpin before the next sample or the live phase, which must run unpinned.
                    ItemInspectController.unpinForTest();
                    // A sample is listed only after all its frames are shot, so a throw mid-sample
                    // leaves it out of the list.
                    report.add(String.format("%02d %s", sampleIndex, sample.name));
                    sampleIndex++;
                    step = 2;
                }
                break;
            }

            case 10: // live phase: start a real inspection
                check("live inspect starts", ItemInspectController.startForTest());
                step = 11;
                wait = 8; // ~0.45 s in
                break;

            case 11: // mid-inspection: start screenshots + running check
                check("live inspect running at 0.45 s", ItemInspectController.isActiveForTest());
                liveShot(0);
                step = 12;
                wait = 10; // ~1.0 s
                break;

            case 12:
                liveShot(1);
                step = 13;
                wait = 20; // ~1.9 s
                break;

            case 13: // the inspection should have ended on its own
                check("live inspect over by 1.9 s", !ItemInspectController.isActiveForTest());
                check("second inspect starts", ItemInspectController.startForTest());
                step = 14;
                wait = 6; // ~0.3 s: live again, about to be interrupted
                break;

            case 14: // swing = instant interruption
                check("second inspect running", ItemInspectController.isActiveForTest());
                // wait = 1 checks the result two ticks later.
                mc.field_71439_g.func_71038_i();
                step = 15;
                wait = 1;
                break;

            case 15:
                check("a swing ends the inspect", !ItemInspectController.isActiveForTest());
                finish();
                break;

            default:
                finish();
                break;
        }
    }

    /**
     * A failed check is only recorded, so later checks still run.
     */
    private void check(String what, boolean ok) {
        report.add((ok ? "PASS " : "FAIL ") + what);
    }

    private void liveShot(int frame) {
        ScreenShotHelper.func_148259_a(mc.field_71412_D,
            String.format("insp_%02d_live_f%d.png", samples.size(), frame),
            mc.field_71443_c, mc.field_71440_d, mc.func_147110_a());
    }

    /** Hold a copy of the sample stack in hotbar slot 0 and sync it to the server
     *  with a creative set-slot packet. */
    private void holdSample(Sample sample) {
        // The copy keeps each Sample's stack unchanged while the held one is used.
        ItemStack stack = sample.stack.func_77946_l();
        mc.field_71439_g.field_71071_by.field_70461_c = 0;
        mc.field_71439_g.field_71071_by.field_70462_a[0] = stack;
        // Container slot 36 is hotbar slot 0 of the player inventory. It must match the slot
        // selected and filled above, or the server holds a different item.
        mc.field_71442_b.func_78761_a(stack, 36);
    }

    /** Server-side: load the player's inventory with one of each review item for the
     *  interactive run. */
    private void fillInventory() {
        // Takes the first entry of the server's player list, so a player must already be on the
        // integrated server.
        net.minecraft.entity.player.EntityPlayerMP player =
            (net.minecraft.entity.player.EntityPlayerMP)
                net.minecraft.server.MinecraftServer.func_71276_C()
                    .func_71203_ab().field_72404_b.get(0);
        ItemStack[] items = {
            new ItemStack(Items.field_151048_u), new ItemStack(Items.field_151035_b),
            new ItemStack(Items.field_151097_aZ), new ItemStack(Items.field_151031_f),
            new ItemStack(Items.field_151112_aM), new ItemStack(Blocks.field_150348_b),
            new ItemStack(Blocks.field_150478_aa), new ItemStack(Items.field_151034_e),
            new ItemStack(Items.field_151096_cd), new ItemStack(Items.field_151040_l),
            new ItemStack(Items.field_151006_E), new ItemStack(Items.field_151037_a),
            new ItemStack(Items.field_151012_L), new ItemStack(Items.field_151033_d),
            new ItemStack(Items.field_151055_y), new ItemStack(Items.field_151072_bj),
            new ItemStack(Items.field_151103_aS), new ItemStack(Blocks.field_150349_c),
            new ItemStack(Blocks.field_150486_ae), new ItemStack(ModBlocks.LANTERN),
            new ItemStack(Items.field_151146_bM), new ItemStack(Items.field_151068_bn, 1, 8193),
            new ItemStack(Items.field_151069_bo), new ItemStack(Items.field_151030_Z),
            new ItemStack(Items.field_151161_ac), new ItemStack(Items.field_151083_be),
            new ItemStack(Items.field_151025_P), new ItemStack(Items.field_151122_aG),
            new ItemStack(Items.field_151113_aN), new ItemStack(Items.field_151111_aL),
            new ItemStack(Items.field_151079_bi), new ItemStack(Items.field_151126_ay),
            new ItemStack(Items.field_151148_bJ), new ItemStack(Items.field_151045_i),
            new ItemStack(Items.field_151166_bC),
            new ItemStack(ModItems.IRON_NUGGET),
        };
        // The list has 36 stacks; the bound stops at whichever of the list or the main inventory
        // is shorter, and slots past the list are left as they are.
        for (int i = 0; i < items.length && i < player.field_71071_by.field_70462_a.length; i++) {
            player.field_71071_by.field_70462_a[i] = items[i];
        }
        player.field_71071_by.field_70461_c = 0;
        player.field_71069_bz.func_75142_b();
    }

    /** Server-side: build a 17x7 backdrop wall three blocks in front of the player. */
    private void buildWall() {
        net.minecraft.entity.player.EntityPlayerMP player =
            (net.minecraft.entity.player.EntityPlayerMP)
                net.minecraft.server.MinecraftServer.func_71276_C()
                    .func_71203_ab().field_72404_b.get(0);
        net.minecraft.world.WorldServer world =
            (net.minecraft.world.WorldServer) player.field_70170_p;
        // Block coordinates of the player's feet: floor of x, of the bounding box bottom, and of
        // z.
        int px = net.minecraft.util.MathHelper.func_76128_c(player.field_70165_t);
        int py = net.minecraft.util.MathHelper.func_76128_c(player.field_70121_D.field_72338_b);
        int pz = net.minecraft.util.MathHelper.func_76128_c(player.field_70161_v);
        // 17 columns (dx -8 to 8) by 7 rows (dy 0 to 6), 119 blocks in all.
        for (int dx = -8; dx <= 8; dx++) {
            for (int dy = 0; dy <= 6; dy++) {
                // Flag 3 updates neighbours and sends the change to clients.
                world.func_147465_d(px + dx, py + dy, pz + 3,
                    Blocks.field_150325_L, 0, 3); // wool
            }
        }
    }

    private void finish() {
        // Set first so no later tick re-enters the state machine.
        step = -1;
        ItemInspectController.unpinForTest();
        ModConfig.itemInspectEnabled = previousInspect;
        // Inserted at index 0 so the header precedes the sample list and checks.
        report.add(0, "SAMPLES: " + samples.size() + " x " + FRAMES.length + " frames");
        try {
            PrintWriter out = new PrintWriter(new java.io.OutputStreamWriter(
                new java.io.FileOutputStream(new File(mc.field_71412_D, REPORT)), "UTF-8"));
            for (String line : report) {
                out.println(line);
            }
            out.close();
        } catch (Exception ignored) {
        }
        // deleteOnExit is the fallback when the marker cannot be deleted now, so the next launch
        // does not rerun the test.
        if (!marker.delete()) {
            marker.deleteOnExit();
        }
        // A failure before the world loaded reaches here with no world; shutdown below runs in
        // either case.
        if (mc.field_71441_e != null) {
            mc.field_71441_e.func_72882_A();
            mc.func_71403_a(null);
            mc.func_147108_a(new net.minecraft.client.gui.GuiMainMenu());
        }
        mc.func_71400_g();
    }
}
