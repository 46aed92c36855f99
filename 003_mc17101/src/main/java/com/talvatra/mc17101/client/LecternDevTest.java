/*
 * Runs a scripted end-to-end test of the lectern block, driven one step per client tick.
 * registerIfRequested subscribes an instance only when the marker file exists. On each tick's END
 * phase, advance() runs the current step unless a tick delay is still counting down. Steps mix
 * client actions (aiming, key presses, /tp commands, screenshots, reflective GUI button calls)
 * with server checks queued through onServer. Those checks write to a thread-safe list that is
 * merged into the report at the end. next() moves to the following step and sets a delay so world
 * changes settle before the next step reads them, and step 2 fills at and home, which every later
 * step relies on.
 */
package com.talvatra.mc17101.client;

import com.talvatra.mc17101.block.BlockLectern;
import com.talvatra.mc17101.block.ModBlocks;
import com.talvatra.mc17101.client.gui.ImprovedBookGui;
import com.talvatra.mc17101.core.network.NetworkHandler;
import com.talvatra.mc17101.network.MessageLecternAction;
import com.talvatra.mc17101.tileentity.TileEntityLectern;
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
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.block.Block;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.gui.GuiMainMenu;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.gui.inventory.GuiInventory;
import net.minecraft.client.settings.KeyBinding;
import net.minecraft.entity.item.EntityItem;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.init.Items;
import net.minecraft.inventory.Container;
import net.minecraft.inventory.InventoryCrafting;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.item.crafting.CraftingManager;
import net.minecraft.item.crafting.IRecipe;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;
import net.minecraft.nbt.NBTTagString;
import net.minecraft.server.MinecraftServer;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.AxisAlignedBB;
import net.minecraft.util.MathHelper;
import net.minecraft.util.ScreenShotHelper;
import net.minecraft.world.WorldServer;
import net.minecraft.world.WorldSettings;
import net.minecraft.world.WorldType;

/**
 * One-shot lectern loop test. Disabled unless the marker file
 * btb_lectern_devtest.txt exists in the game directory. Builds a flat creative world,
 * takes the player through the whole lectern flow (place, read, take, break, craft),
 * writes btb_lectern_report.txt next to the screenshots and quits the game.
 *
 * Screen clicks are injected by calling actionPerformed on the GUI directly.
 */
@SideOnly(Side.CLIENT)
public final class LecternDevTest {

    /**
     * The test only runs while this file exists, and finish deletes it, so each marker file yields
     * at most one run.
     */
    private static final String MARKER = "btb_lectern_devtest.txt";
    private static final String REPORT = "btb_lectern_report.txt";
    private static final String WORLD = "btblecterntest";
    /**
     * Compared against the id field of each GuiButton in clickButton; an id with no matching
     * button is written to the report as "no such button" instead of failing.
     */
    private static final int BUTTON_NEXT_PAGE = 2;
    private static final int BUTTON_TAKE_BOOK = 12;
    /**
     * 20 * 60 = 1200 client ticks, about one minute at 20 ticks per second. The count restarts
     * whenever step changes and includes the delay ticks set by next(), so a single next() delay
     * must stay well below this.
     */
    private static final int WATCHDOG_TICKS = 20 * 60;
    /**
     * Applied to the field-of-view setting for the close-up shots, then put back in step 20 and
     * again in finish.
     */
    private static final float ZOOM_FOV = 40F;

    /**
     * Without the marker nothing is subscribed, so onClientTick never fires and the class has no
     * effect on the game.
     */
    public static void registerIfRequested() {
        File marker = new File(Minecraft.func_71410_x().field_71412_D, MARKER);
        if (!marker.isFile()) return;
        FMLCommonHandler.instance()
                .bus()
                .register(new LecternDevTest(marker));
    }

    private final Minecraft mc = Minecraft.func_71410_x();
    private final File marker;
    /**
     * Holds lines added on the client thread, in order. serverLines is filled by tasks running on
     * the server thread, hence the copy-on-write list. finish appends all server lines after all
     * client lines, so the file is not interleaved chronologically between the two.
     */
    private final List<String> report = new ArrayList<>();
    private final List<String> serverLines = new CopyOnWriteArrayList<>();

    /**
     * Index into the switch in advance(); finish sets it to -1, which makes onClientTick ignore
     * every later tick.
     */
    private int step;
    /**
     * Ticks still to skip before advance() runs again; set by next().
     */
    private int wait;
    /**
     * Watchdog state: ticks spent on the current step. Because lastStep starts at -1, the first
     * tick always counts as a step change and resets the counter.
     */
    private int sameStepTicks;
    private int lastStep = -1;
    /**
     * Captured in step 0; it stays 0 if the test ends before then, and finish uses that to skip
     * restoring the setting.
     */
    private float originalFov;

    /**
     * Block position x, y, z where the lectern is placed, set once in step 2 and used by every
     * later client and server step.
     */
    private int[] at;
    /**
     * The player's x, feet y and z at step 2, used as the return point after each detour.
     */
    private double[] home;

    private LecternDevTest(File marker) {
        this.marker = marker;
    }

    @SubscribeEvent
    public void onClientTick(TickEvent.ClientTickEvent event) {
        // Acting only on the END phase makes each step run once per tick instead of twice.
        if (event.phase != TickEvent.Phase.END || step < 0) return;

        // Counts ticks spent on an unchanged step, so a step that keeps returning without next(),
        // such as step 0 or step 1 polling for a screen, ends the test after 1200 ticks instead of
        // hanging.
        if (step == lastStep) {
            if (++sameStepTicks > WATCHDOG_TICKS) {
                report.add("WATCHDOG: stuck at step " + step);
                finish();
                return;
            }
        } else {
            lastStep = step;
            sameStepTicks = 0;
        }

        // The watchdog check runs before this countdown, so delay ticks also count toward the
        // 1200-tick limit.
        if (wait > 0) {
            wait--;
            return;
        }
        // Any throwable ends the test with its stack trace in the report. Without this the same
        // failing step would be retried on every tick until the watchdog fired.
        try {
            advance();
        } catch (Throwable t) {
            report.add("EXCEPTION at step " + step + ": " + t);
            for (StackTraceElement frame : t.getStackTrace()) report.add("    at " + frame);
            finish();
        }
    }

    /**
     * Each case performs one action and calls next() with the delay the following step needs. A
     * case that returns without calling next() is polled again on the next tick. Once step goes
     * past 45, the default branch finishes the test.
     */
    private void advance() throws Exception {
        switch (step) {

            // --- create a flat creative world ---
            case 0:
                // Waits for the main menu so world creation starts from the title screen; the
                // current field of view is saved here before anything changes it.
                if (!(mc.field_71462_r instanceof GuiMainMenu)) return;
                originalFov = mc.field_71474_y.field_74334_X;
                // A fixed seed and the same folder and display name on every run give the same
                // terrain each time.
                mc.func_71371_a(
                        WORLD,
                        WORLD,
                        new WorldSettings(
                                        4747L,
                                        WorldSettings.GameType.CREATIVE,
                                        false,
                                        false,
                                        WorldType.field_77138_c)
                                .func_77166_b());
                // No delay is needed because step 1 itself polls until the world is ready.
                next(0);
                return;

            case 1:
                // wait until the world is loaded and no screen is open
                if (mc.field_71441_e == null || mc.field_71439_g == null || mc.field_71462_r != null) return;
                // Each command is sent as chat by the client player. Fixed noon, clear weather, no
                // daylight cycle and no mob spawning keep the screenshots and checks repeatable.
                for (String command :
                        new String[] {"/time set 6000", "/weather clear", "/gamerule doDaylightCycle false",
                            "/gamerule doMobSpawning false"}) {
                    mc.field_71439_g.func_71165_d(command);
                }
                next(40);
                return;

            // --- spot in the superflat: stone ground, two redstone lamps stacked beside it ---
            case 2: {
                // The lectern spot is three blocks toward +x from the block the player stands on,
                // at feet level. For example, player x 10.7 floors to 10, so the lectern column is
                // x 13.
                int x = MathHelper.func_76128_c(mc.field_71439_g.field_70165_t) + 3;
                int y = MathHelper.func_76128_c(mc.field_71439_g.field_70121_D.field_72338_b);
                int z = MathHelper.func_76128_c(mc.field_71439_g.field_70161_v);
                at = new int[] {x, y, z};
                home = new double[] {mc.field_71439_g.field_70165_t, mc.field_71439_g.field_70121_D.field_72338_b,
                        mc.field_71439_g.field_70161_v};

                // Queued to the server thread: the ground block goes under the spot, and one lamp
                // goes beside it at z+1 with a second lamp below that lamp, the same two positions
                // lamps() reads. Slot 0 gets 2 lecterns and slot 1 gets 2 test books, slot 0 is
                // selected and the container is synced.
                onServer(() -> {
                    WorldServer world = world();
                    world.func_147465_d(x, y - 1, z, Blocks.field_150348_b, 0, 3);
                    world.func_147465_d(x, y, z + 1, Blocks.field_150379_bu, 0, 3);
                    world.func_147465_d(x, y - 1, z + 1, Blocks.field_150379_bu, 0, 3);
                    EntityPlayerMP player = serverPlayer();
                    player.field_71071_by.field_70462_a[0] = new ItemStack(ModBlocks.LECTERN, 2);
                    player.field_71071_by.field_70462_a[1] = testBook(2);
                    player.field_71071_by.field_70461_c = 0;
                    player.field_71069_bz.func_75142_b();
                });
                // The client's selected slot is set to 0 too, matching what the server task sets.
                mc.field_71439_g.field_71071_by.field_70461_c = 0;
                // Leaves creative mode so placing and inserting use up items; step 16's "expect 1
                // left of 2" depends on that.
                mc.field_71439_g.func_71165_d("/gamemode 0");
                next(30);
                return;
            }

            // --- place the lectern ---
            case 3:
                // y minus 0.02 puts the aim point just inside the ground block below the spot, so
                // the hit is on that block's top face and placement lands at at.
                aimAt(at[0] + 0.5, at[1] - 0.02, at[2] + 0.5); // top face of the ground block
                next(5);
                return;

            case 4:
                report.add("placing: aiming at " + describeAim());
                // Registers one press of the use key binding so the game handles it on a following
                // tick; the 20-tick delay lets the placement reach the server before step 5 checks
                // it.
                KeyBinding.func_74507_a(mc.field_71474_y.field_74313_G.func_151463_i());
                next(20);
                return;

            case 5:
                // Reads back on the server what the placement produced: block, metadata and
                // facing, tile entity presence, comparator value, lamp states and the held stack.
                onServer(() -> {
                    WorldServer world = world();
                    Block block = world.func_147439_a(at[0], at[1], at[2]);
                    int meta = world.func_72805_g(at[0], at[1], at[2]);
                    TileEntityLectern lectern = lectern(world);
                    serverLines.add("placed: block " + block.func_149739_a()
                            + " meta " + meta + " (facing " + BlockLectern.facing(meta)
                            + ", expect 3 = front to the west, toward the player)"
                            + ", tile entity " + (lectern != null)
                            + ", has book " + (lectern != null && lectern.hasBook())
                            + ", comparator " + comparator(world)
                            + ", lamps " + lamps(world)
                            + ", held now " + name(serverPlayer().func_71045_bC()));
                });

                // --- zoomed views of the empty stand ---
                mc.field_71474_y.field_74334_X = ZOOM_FOV;
                // Moves 1.6 blocks toward -x from the block centre for the front view. The /tp
                // goes through the server, so the new position arrives only after some ticks; that
                // is why aiming waits for the next step.
                teleport(at[0] - 1.6, at[1], at[2] + 0.5);
                next(20);
                return;

            case 6:
                // aimAt works from the player's current position, so it has to run after the
                // teleport has landed; otherwise the camera would point from the old spot.
                look();
                next(10);
                return;

            case 7:
                // Every view uses the same cycle: teleport, wait 20 ticks, look, wait 10 ticks,
                // take the screenshot.
                shot("lectern01_front");
                teleport(at[0] - 1.4, at[1], at[2] + 1.9);
                next(20);
                return;

            case 8:
                look();
                next(10);
                return;

            case 9:
                shot("lectern02_threequarter");
                // South view: centred on x, 2.6 blocks toward +z.
                teleport(at[0] + 0.5, at[1], at[2] + 2.6);
                next(20);
                return;

            case 10:
                look();
                next(10);
                return;

            case 11:
                shot("lectern03_side_from_south");
                // Back view: 2.6 blocks toward +x, across the stand from the front view.
                teleport(at[0] + 2.6, at[1], at[2] + 0.5);
                next(20);
                return;

            case 12:
                look();
                next(10);
                return;

            case 13:
                shot("lectern04_back");
                // The zoomed field of view is kept here; the book shots in steps 17 to 20 reuse
                // it.
                teleport(home[0], home[1], home[2]);
                next(20);
                return;

            // --- insert a written book from slot 1, aimed at the top ---
            case 14:
                // Slot 1 holds the test books given in step 2.
                mc.field_71439_g.field_71071_by.field_70461_c = 1;
                // y + 0.7 aims at the upper part of the lectern block rather than the ground below
                // it.
                aimAt(at[0] + 0.5, at[1] + 0.7, at[2] + 0.5);
                next(5);
                return;

            case 15:
                report.add("inserting: aiming at " + describeAim() + " holding "
                        + name(mc.field_71439_g.func_70694_bm()));
                KeyBinding.func_74507_a(mc.field_71474_y.field_74313_G.func_151463_i());
                next(20);
                return;

            case 16:
                // Expected comparator values for the three-page test book in this file are 1 on
                // page 0, 8 on page 1 and 15 on page 2. Right after insertion the page is 0, hence
                // "expect 1".
                onServer(() -> {
                    WorldServer world = world();
                    TileEntityLectern lectern = lectern(world);
                    serverLines.add("after insert: has book " + (lectern != null && lectern.hasBook())
                            + ", book " + (lectern == null ? "-" : name(lectern.getBook()))
                            + ", page " + (lectern == null ? -1 : lectern.getPage())
                            + ", pages " + (lectern == null ? -1 : lectern.pageCount())
                            + ", comparator " + comparator(world) + " (expect 1)"
                            + ", slot 1 now " + name(serverPlayer().field_71071_by.field_70462_a[1]) + " (expect 1 left of 2)");
                });

                // --- zoomed views with the open book ---
                teleport(at[0] - 1.6, at[1], at[2] + 0.5);
                next(20);
                return;

            case 17:
                look();
                next(10);
                return;

            case 18:
                shot("lectern05_book_front");
                teleport(at[0] - 1.4, at[1], at[2] + 1.9);
                next(20);
                return;

            case 19:
                look();
                next(10);
                return;

            case 20:
                shot("lectern06_book_threequarter");
                // The zoom is dropped here, so the GUI and hand shots that follow use the player's
                // own field of view.
                mc.field_71474_y.field_74334_X = originalFov;
                teleport(home[0], home[1], home[2]);
                next(20);
                return;

            // --- read it at the stand ---
            case 21:
                aimAt(at[0] + 0.5, at[1] + 0.7, at[2] + 0.5);
                next(5);
                return;

            case 22:
                // With a book now on the stand, the same press is expected to open the reading
                // screen instead of inserting.
                KeyBinding.func_74507_a(mc.field_71474_y.field_74313_G.func_151463_i());
                next(20);
                return;

            case 23: {
                GuiScreen screen = mc.field_71462_r;
                // Records the screen class and, for the book screen, its lectern mode, current
                // page and whether it pauses, plus whether the game is actually paused.
                report.add("after click: screen " + (screen == null ? "none" : screen.getClass().getSimpleName())
                        + (screen instanceof ImprovedBookGui
                                ? " lectern mode " + ((ImprovedBookGui) screen).isOnLectern() + " page "
                                        + ((ImprovedBookGui) screen).getCurrentPage() + " pauses game "
                                        + screen.func_73868_f()
                                : "")
                        + ", game paused " + mc.func_147113_T());
                shot("lectern07_gui");

                // Both clicks run reflectively in the same tick, starting from page 0; step 24
                // expects page 2 on both the GUI and the server, with the comparator at 15.
                clickButton(BUTTON_NEXT_PAGE);
                clickButton(BUTTON_NEXT_PAGE);
                next(20);
                return;
            }

            // --- two page turns from the GUI reach the server ---
            case 24:
                // guiPage gives -1 if the open screen is not the book GUI, so a closed screen
                // shows up as page -1.
                report.add("after two Next clicks: gui page " + guiPage() + " (expect 2)");
                onServer(() -> {
                    WorldServer world = world();
                    TileEntityLectern lectern = lectern(world);
                    serverLines.add("server after two Next clicks: page " + (lectern == null ? -1 : lectern.getPage())
                            + " (expect 2), comparator " + comparator(world) + " (expect 15)"
                            + ", powered bit " + BlockLectern.isPowered(world.func_72805_g(at[0], at[1], at[2]))
                            + ", lamps " + lamps(world) + " (pulse over, expect both off)");
                });
                next(10);
                return;

            case 25:
                // turn a page on the server and read the redstone output in the same tick
                onServer(() -> {
                    WorldServer world = world();
                    TileEntityLectern lectern = lectern(world);
                    if (lectern == null) {
                        serverLines.add("pulse test: no lectern");
                        return;
                    }
                    // Going from page 2 to page 1 should report a change; the expected comparator
                    // value is 8 for the middle page.
                    boolean changed = lectern.setPage(1);
                    int meta = world.func_72805_g(at[0], at[1], at[2]);
                    Block block = world.func_147439_a(at[0], at[1], at[2]);
                    serverLines.add("pulse (same tick as setPage(1) -> changed " + changed + "): powered bit "
                            + BlockLectern.isPowered(meta) + ", weak power east "
                            + block.func_149709_b(world, at[0], at[1], at[2], 5) + ", strong power up "
                            + block.func_149748_c(world, at[0], at[1], at[2], 1) + ", strong power east "
                            + block.func_149748_c(world, at[0], at[1], at[2], 5) + ", lamps "
                            + lamps(world) + " (expect both lit), comparator " + comparator(world)
                            + " (expect 8)");
                });
                // 15 ticks lets the pulse end and the page change reach the still-open client GUI.
                next(15);
                return;

            case 26:
                report.add("client 15 ticks after the server page turn: gui page " + guiPage()
                        + " (expect 1)");
                onServer(() -> {
                    WorldServer world = world();
                    int meta = world.func_72805_g(at[0], at[1], at[2]);
                    serverLines.add("15 ticks after the pulse: powered bit "
                            + BlockLectern.isPowered(meta) + ", lamps " + lamps(world) + " (expect both off)");
                });
                next(10);
                return;

            // --- 20 blocks away the screen closes and Take Book is refused ---
            case 27:
                // 20 blocks toward +x; the 30-tick delay gives the client time to close the book
                // screen by distance.
                teleport(at[0] + 20.5, at[1], at[2] + 0.5);
                next(30);
                return;

            case 28:
                report.add("20 blocks away: screen " + (mc.field_71462_r == null ? "closed" : "still open")
                        + " (expect closed), player at " + String.format(Locale.ROOT, "%.1f %.1f",
                                mc.field_71439_g.field_70165_t, mc.field_71439_g.field_70161_v));
                // The Take Book request is sent straight to the server because the screen is
                // expected to be closed. Step 29 checks that the server refused it and kept the
                // book.
                NetworkHandler.sendToServer(new MessageLecternAction(at[0], at[1], at[2], 1, 0));
                next(15);
                return;

            case 29:
                onServer(() -> {
                    TileEntityLectern lectern = lectern(world());
                    serverLines.add("Take Book from 20 blocks: has book "
                            + (lectern != null && lectern.hasBook()) + " (expect true, refused)");
                });
                teleport(home[0], home[1], home[2]);
                next(20);
                return;

            // --- take it back: server clears, comparator drops, player gets it ---
            case 30:
                aimAt(at[0] + 0.5, at[1] + 0.7, at[2] + 0.5);
                next(5);
                return;

            case 31:
                KeyBinding.func_74507_a(mc.field_71474_y.field_74313_G.func_151463_i());
                next(20);
                return;

            case 32:
                // Expects page 1, the page the server set in step 25, not page 2 from the earlier
                // GUI clicks.
                report.add("reopened: screen "
                        + (mc.field_71462_r instanceof ImprovedBookGui
                                ? "book, page " + guiPage()
                                : String.valueOf(mc.field_71462_r)) + " (expect page 1,"
                        + " the server's page)");
                clickButton(BUTTON_TAKE_BOOK);
                next(20);
                return;

            case 33:
                report.add("after Take Book: screen " + (mc.field_71462_r == null ? "closed" : "still open") + " (expect closed)");
                onServer(() -> {
                    WorldServer world = world();
                    TileEntityLectern lectern = lectern(world);
                    // Counts written books across the whole main inventory and skips empty slots.
                    // The expected 2 is the one book still in slot 1 plus the one taken back.
                    int books = 0;
                    for (ItemStack stack : serverPlayer().field_71071_by.field_70462_a) {
                        if (stack != null && stack.func_77973_b() == Items.field_151164_bB) books += stack.field_77994_a;
                    }
                    serverLines.add("after Take Book: has book "
                            + (lectern != null && lectern.hasBook()) + " (expect false), comparator "
                            + comparator(world) + " (expect 0), written books in inventory " + books
                            + " (expect 2)");
                });
                next(10);
                return;

            // --- breaking the stand drops the lectern and the book ---
            case 34:
                // The stand gets a fresh single book first, so breaking it with drops enabled must
                // yield exactly one lectern and one book.
                onServer(() -> {
                    WorldServer world = world();
                    TileEntityLectern lectern = lectern(world);
                    if (lectern != null) lectern.setBook(testBook(1));
                    world.func_147480_a(at[0], at[1], at[2], true);
                });
                next(10);
                return;

            case 35:
                onServer(() -> {
                    WorldServer world = world();
                    int lecterns = 0;
                    int books = 0;
                    // The search box runs from 3 blocks below to 4 above the position in x and z,
                    // and from 2 below to 3 above in y, wide enough for drops that scatter.
                    List<?> drops = world.func_72872_a(
                            EntityItem.class,
                            AxisAlignedBB.func_72330_a(at[0] - 3, at[1] - 2, at[2] - 3, at[0] + 4, at[1] + 3, at[2] + 4));
                    for (Object o : drops) {
                        ItemStack s = ((EntityItem) o).func_92059_d();
                        if (s.func_77973_b() == Item.func_150898_a(ModBlocks.LECTERN)) lecterns += s.field_77994_a;
                        if (s.func_77973_b() == Items.field_151164_bB) books += s.field_77994_a;
                    }
                    serverLines.add("after breaking: block " + world.func_147439_a(at[0], at[1], at[2]).func_149739_a()
                            + ", dropped lecterns " + lecterns + " (expect 1), dropped books " + books
                            + " (expect 1), tile entity left " + (world.func_147438_o(at[0], at[1], at[2]) != null));
                    // Each counted drop entity is passed to func_70106_y.
                    for (Object o : drops) ((EntityItem) o).func_70106_y();
                    // Slot 0 gets a single lectern again for the in-hand and inventory
                    // screenshots.
                    EntityPlayerMP player = serverPlayer();
                    player.field_71071_by.field_70462_a[0] = new ItemStack(ModBlocks.LECTERN, 1);
                    player.field_71071_by.field_70461_c = 0;
                    player.field_71069_bz.func_75142_b();
                });
                next(20);
                return;

            // --- crafting recipe: three slabs on top, a bookshelf in the middle, a slab below ---
            case 36:
                // Runs on the client thread and matches recipes against the client world.
                recipeCheck();

                // --- first-person and inventory shots ---
                mc.field_71439_g.field_71071_by.field_70461_c = 0;
                aimAt(at[0] + 0.5, at[1] + 0.5, at[2] + 0.5);
                next(20);
                return;

            case 37:
                report.add("in hand: " + name(mc.field_71439_g.func_70694_bm()));
                shot("lectern08_hand");
                // Opens the inventory screen; the 15-tick delay lets it render before step 38
                // takes the screenshot.
                mc.func_147108_a(new GuiInventory(mc.field_71439_g));
                next(15);
                return;

            case 38:
                shot("lectern09_inventory");
                mc.func_147108_a(null);
                next(5);
                return;

            // --- far-away page turn reaches the client ---
            case 39:
                // Rebuilds the broken stand with metadata 3, the facing step 5 expects, and puts
                // in a one-book stack.
                onServer(() -> {
                    WorldServer world = world();
                    world.func_147465_d(at[0], at[1], at[2], ModBlocks.LECTERN, 3, 3);
                    TileEntityLectern lectern = lectern(world);
                    if (lectern != null) lectern.setBook(testBook(1));
                });
                next(20);
                return;

            case 40:
                // 80 blocks toward +x; the 40-tick delay lets the move settle before both sides
                // are checked.
                teleport(at[0] + 80.5, at[1], at[2] + 0.5);
                next(40);
                return;

            case 41: {
                // Reads the client's own copy of the tile entity, which may or may not still be
                // loaded at this distance.
                TileEntity tile = mc.field_71441_e.func_147438_o(at[0], at[1], at[2]);
                report.add("80 blocks away: player at x " + String.format(Locale.ROOT, "%.1f", mc.field_71439_g.field_70165_t)
                        + ", client still holds the lectern "
                        + (tile instanceof TileEntityLectern) + ", its page "
                        + (tile instanceof TileEntityLectern ? ((TileEntityLectern) tile).getPage() : -1));
                onServer(() -> {
                    WorldServer world = world();
                    // A shift by 4 turns block coordinates into chunk coordinates (16 blocks per
                    // chunk), flooring negatives: x 13 becomes chunk 0 and x -3 becomes chunk -1.
                    boolean watching = world.func_73040_p().func_72694_a(
                            serverPlayer(), at[0] >> 4, at[2] >> 4);
                    TileEntityLectern lectern = lectern(world);
                    // changed is false when no lectern is found, so a missing tile entity is
                    // reported as no change instead of a crash.
                    boolean changed = lectern != null && lectern.setPage(2);
                    serverLines.add("far page turn: player watches the chunk " + watching
                            + ", setPage(2) changed " + changed);
                });
                next(20);
                return;
            }

            case 42: {
                TileEntity tile = mc.field_71441_e.func_147438_o(at[0], at[1], at[2]);
                // Read 20 ticks after the server turned the page; the result is PASS only if the
                // client's copy shows page 2.
                int page = tile instanceof TileEntityLectern ? ((TileEntityLectern) tile).getPage() : -1;
                report.add((page == 2 ? "PASS" : "FAIL") + " a page turned 80 blocks away reached the client: page " + page + " (expect 2)");
                teleport(home[0], home[1], home[2]);
                next(20);
                return;
            }

            // --- back at the stand the book opens where the player left it ---
            case 43:
                aimAt(at[0] + 0.5, at[1] + 0.7, at[2] + 0.5);
                next(5);
                return;

            case 44:
                KeyBinding.func_74507_a(mc.field_71474_y.field_74313_G.func_151463_i());
                next(20);
                return;

            case 45:
                // Checks that reopening the book starts at the page set remotely in step 41, not
                // at page 0.
                report.add((guiPage() == 2 ? "PASS" : "FAIL") + " back at the stand the book opens at page " + guiPage() + " (expect 2)");
                mc.func_147108_a(null);
                next(5);
                return;

            default:
                finish();
        }
    }

    /**
     * First counts every registered recipe whose output item is the lectern, expecting exactly
     * one. It then builds a 3x3 grid and checks that the shaped layout crafts a lectern and that
     * removing the bottom slab stops it.
     */
    private void recipeCheck() {
        int found = 0;
        for (Object o : CraftingManager.func_77594_a().func_77592_b()) {
            IRecipe recipe = (IRecipe) o;
            ItemStack out = recipe.func_77571_b();
            if (out != null && out.func_77973_b() == Item.func_150898_a(ModBlocks.LECTERN)) {
                found++;
                report.add("recipe: " + recipe.getClass().getSimpleName() + " -> " + name(out));
            }
        }
        report.add("recipes producing a lectern: " + found + " (expect 1)");

        // InventoryCrafting needs a Container, so this anonymous one exists only to satisfy the
        // constructor, and its one override returns true.
        InventoryCrafting grid = new InventoryCrafting(
                new Container() {

                    @Override
                    public boolean func_75145_c(EntityPlayer player) {
                        return true;
                    }
                },
                3,
                3);
        // Grid index is row * 3 + column: 0, 1 and 2 are the top row, 4 is the centre, and 7 is
        // row 2, column 1, the bottom middle.
        for (int slot : new int[] {0, 1, 2, 7}) {
            grid.func_70299_a(
                    slot,
                    new ItemStack(Blocks.field_150376_bx, 1, 2)); // birch
        }
        grid.func_70299_a(4, new ItemStack(Blocks.field_150342_X));
        ItemStack crafted = CraftingManager.func_77594_a().func_82787_a(grid, mc.field_71441_e);
        report.add("crafting SSS/ B / S  with birch slabs and a bookshelf: " + name(crafted) + " (expect 1x Lectern)");

        // The same grid is reused with only the bottom middle cleared, so the two results differ
        // only by that slot.
        grid.func_70299_a(7, null); // no base slab
        report.add("crafting without the bottom slab: " + name(CraftingManager.func_77594_a().func_82787_a(grid, mc.field_71441_e)) + " (expect empty)");
    }

    // ------------------------------------------------------------------
    // server-thread queries
    // ------------------------------------------------------------------

    private String comparator(WorldServer world) {
        // Queries the block at the lectern position with side 0; the result is returned as a
        // String so it can be dropped straight into report lines.
        return String.valueOf(
                world.func_147439_a(at[0], at[1], at[2]).func_149736_g(world, at[0], at[1], at[2], 0));
    }

    /**
     * Reports the lamp beside the stand first, then the one below it, for example "lit/off".
     */
    private String lamps(WorldServer world) {
        return lamp(world.func_147439_a(at[0], at[1], at[2] + 1)) + "/"
                + lamp(world.func_147439_a(at[0], at[1] - 1, at[2] + 1));
    }

    /**
     * "gone" covers any block other than the two lamp states, such as a lamp that was replaced.
     */
    private static String lamp(Block block) {
        return block == Blocks.field_150374_bv ? "lit" : block == Blocks.field_150379_bu ? "off" : "gone";
    }

    /**
     * Returns null both when there is no tile entity and when it is another type, which is why
     * every caller guards against null.
     */
    private TileEntityLectern lectern(WorldServer world) {
        TileEntity tile = world.func_147438_o(at[0], at[1], at[2]);
        return tile instanceof TileEntityLectern ? (TileEntityLectern) tile : null;
    }

    // ------------------------------------------------------------------
    // client helpers
    // ------------------------------------------------------------------

    private int guiPage() {
        // -1 marks "no book screen open" and can never match the expected pages 1 or 2.
        return mc.field_71462_r instanceof ImprovedBookGui
                ? ((ImprovedBookGui) mc.field_71462_r).getCurrentPage()
                : -1;
    }

    /**
     * Builds written books with the same title, author and three fixed pages; count sets the stack
     * size, 2 at setup and 1 for the refills.
     */
    private static ItemStack testBook(int count) {
        ItemStack book = new ItemStack(Items.field_151164_bB, count);
        NBTTagCompound tag = new NBTTagCompound();
        tag.func_74778_a("title", "Lectern Test");
        tag.func_74778_a("author", "BTB");
        NBTTagList pages = new NBTTagList();
        pages.func_74742_a(new NBTTagString("Page one of the lectern test. A stand for one book."));
        pages.func_74742_a(new NBTTagString("Page two. Turning here pulses redstone."));
        pages.func_74742_a(new NBTTagString("Page three, the last. A comparator reads 15 here."));
        tag.func_74782_a("pages", pages);
        book.func_77982_d(tag);
        return book;
    }

    /**
     * Reads the GUI's button list through reflection and invokes actionPerformed on the first
     * button with the given id. A hidden button is noted but still clicked. A missing screen or
     * button is reported rather than thrown, so the test carries on.
     */
    private void clickButton(int id) throws Exception {
        GuiScreen screen = mc.field_71462_r;
        if (screen == null) {
            report.add("clickButton " + id + ": no screen");
            return;
        }

        // Tries the development name first and then the runtime name, so the lookup works in
        // either environment.
        Field listField =
                declaredField(GuiScreen.class, "buttonList", "field_146292_n");
        for (Object o : (List<?>) listField.get(screen)) {
            GuiButton button = (GuiButton) o;
            if (button.field_146127_k != id) continue;
            if (!button.field_146125_m)
                report.add("clickButton " + id + ": button is hidden");

            Method action = declaredMethod(
                    GuiScreen.class, "actionPerformed", "func_146284_a", GuiButton.class);
            action.invoke(screen, button);
            return;
        }
        report.add("clickButton " + id + ": no such button");
    }

    /**
     * Tries each name in order and makes the first match accessible. getDeclaredField sees only
     * fields declared on owner itself, not inherited ones. If no name matches, the exception
     * carries the first name.
     */
    private static Field declaredField(Class<?> owner, String... names) throws NoSuchFieldException {
        for (String name : names) {
            try {
                Field field = owner.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException ignored) {
            }
        }
        throw new NoSuchFieldException(names[0]);
    }

    /**
     * Same lookup for methods: mcpName first, then srgName. If both are missing, the second
     * NoSuchMethodException propagates to the caller.
     */
    private static Method declaredMethod(Class<?> owner, String mcpName, String srgName, Class<?>... params)
            throws NoSuchMethodException {
        try {
            Method method = owner.getDeclaredMethod(mcpName, params);
            method.setAccessible(true);
            return method;
        } catch (NoSuchMethodException ignored) {
            Method method = owner.getDeclaredMethod(srgName, params);
            method.setAccessible(true);
            return method;
        }
    }

    private void teleport(double x, double y, double z) {
        // Locale.ROOT forces a dot decimal separator. Under a locale such as German, 12.50 would
        // print as 12,50 and the command would not parse.
        mc.field_71439_g.func_71165_d("/tp " + mc.field_71439_g.func_70005_c_() + " "
                + String.format(Locale.ROOT, "%.2f %.2f %.2f", x, y, z));
    }

    private void look() {
        // y + 0.55 puts the camera target slightly above the middle of the lectern block for the
        // screenshots.
        aimAt(at[0] + 0.5, at[1] + 0.55, at[2] + 0.5);
    }

    /**
     * yaw = atan2(-dx, dz) in degrees, so a target toward +z gives 0 and one toward +x (dx 1, dz
     * 0) gives -90. pitch is the negated elevation angle: a target 1 up and 1 away horizontally
     * gives -45, so looking up is negative.
     */
    private void aimAt(double x, double y, double z) {
        double dx = x - mc.field_71439_g.field_70165_t;
        double dy = y - mc.field_71439_g.field_70163_u;
        double dz = z - mc.field_71439_g.field_70161_v;
        float yaw = (float) Math.toDegrees(Math.atan2(-dx, dz));
        float pitch = (float) -Math.toDegrees(Math.atan2(dy, Math.sqrt(dx * dx + dz * dz)));
        // Each of yaw and pitch is written into two fields with the same value.
        mc.field_71439_g.field_70177_z = mc.field_71439_g.field_70126_B = yaw;
        mc.field_71439_g.field_70125_A = mc.field_71439_g.field_70127_C = pitch;
    }

    private String describeAim() {
        // Returns "nothing" when there is no target; otherwise the hit type, the x,y,z coordinates
        // and the side, used to confirm what a key press will act on.
        if (mc.field_71476_x == null) return "nothing";
        return mc.field_71476_x.field_72313_a + " " + mc.field_71476_x.field_72311_b + "," + mc.field_71476_x.field_72312_c + ","
                + mc.field_71476_x.field_72309_d + " side " + mc.field_71476_x.field_72310_e;
    }

    private static String name(ItemStack stack) {
        // Formats a stack as its count, "x " and its display name; null becomes "empty".
        return stack == null ? "empty" : stack.field_77994_a + "x " + stack.func_82833_r();
    }

    /**
     * Takes the first world of the running server. Every call in this class is inside an onServer
     * task, so it runs on the server thread.
     */
    private static WorldServer world() {
        return MinecraftServer.func_71276_C().field_71305_c[0];
    }

    /**
     * Assumes the single local player is at index 0 of the server's player list; with no players
     * this get fails.
     */
    private static EntityPlayerMP serverPlayer() {
        return (EntityPlayerMP)
                MinecraftServer.func_71276_C().func_71203_ab().field_72404_b.get(0);
    }

    /**
     * The task runs later on the server thread, so its result is not ready in the same client
     * tick. That is why checks write to serverLines and the calling step waits via next().
     */
    private static void onServer(Runnable task) {
        ServerThreadUtil.addScheduledTask(task);
    }

    private void shot(String name) {
        // Saves a PNG under the given name in the same directory as the report.
        ScreenShotHelper.func_148259_a(
                mc.field_71412_D, name + ".png", mc.field_71443_c, mc.field_71440_d, mc.func_147110_a());
        report.add("screenshot " + name);
    }

    private void next(int ticks) {
        // The step changes at once, but advance() is not called for it until wait has counted down
        // to 0.
        step++;
        wait = ticks;
    }

    private void finish() {
        // Set first so no further tick runs a step, even if writing the report or quitting takes
        // more ticks.
        step = -1;
        if (originalFov > 0) mc.field_71474_y.field_74334_X = originalFov;
        // Server lines are added after all client lines, then the list is cleared so they cannot
        // be added twice.
        report.addAll(serverLines);
        serverLines.clear();
        try {
            PrintWriter out = new PrintWriter(new OutputStreamWriter(
                    new FileOutputStream(new File(mc.field_71412_D, REPORT)), "UTF-8"));
            for (String line : report) out.println(line);
            out.close();
        } catch (Exception ignored) {
            // the report is best effort; the test still ends below
        }
        marker.delete(); // the marker has run: later launches must not re-trigger it
        mc.func_71400_g(); // quit the game
    }
}
