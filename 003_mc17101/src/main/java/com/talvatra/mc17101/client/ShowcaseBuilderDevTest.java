/*
 * Builds, checks and photographs a flat showcase world of exhibits, driving the game one client
 * tick at a time, but only when a marker file sits in the game directory. onClientTick counts down
 * a wait and then runs one case of a step counter. It hands off to advance for a new build, or to
 * the verify, extend, unveil or polish handler chosen from the marker's text. World changes run on
 * the server thread through server(), which only queues them, so each case waits long enough for
 * its queued work to finish before the next case relies on it. Findings from both threads collect
 * in serverLines and move into the report through flush, and finish writes the report, deletes the
 * marker and shuts the game down.
 */
package com.talvatra.mc17101.client;

import com.talvatra.mc17101.access.BatBrainHolder;
import com.talvatra.mc17101.block.BlockScarecrow;
import com.talvatra.mc17101.block.ModBlocks;
import com.talvatra.mc17101.canvas.CanvasColors;
import com.talvatra.mc17101.core.ServerCanvasManager;
import com.talvatra.mc17101.core.config.ModConfig;
import com.talvatra.mc17101.entity.bat.BatBrain;
import com.talvatra.mc17101.entity.bat.BatColonies;
import com.talvatra.mc17101.entity.item.EntityCanvas;
import com.talvatra.mc17101.entity.item.EntityChestBoat;
import com.talvatra.mc17101.entity.item.EntityFurnaceBoat;
import com.talvatra.mc17101.item.ModItems;
import com.talvatra.mc17101.tileentity.TileEntityLectern;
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
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

import net.minecraft.block.Block;
import net.minecraft.block.BlockButton;
import net.minecraft.block.material.Material;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiMainMenu;
import net.minecraft.entity.Entity;
import net.minecraft.entity.item.EntityFallingBlock;
import net.minecraft.entity.item.EntityItem;
import net.minecraft.entity.item.EntityItemFrame;
import net.minecraft.entity.item.EntityPainting;
import net.minecraft.entity.monster.IMob;
import net.minecraft.entity.passive.EntityBat;
import net.minecraft.entity.passive.EntityHorse;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.init.Items;
import net.minecraft.inventory.IInventory;
import net.minecraft.item.Item;
import net.minecraft.item.ItemArmor;
import net.minecraft.item.ItemMonsterPlacer;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;
import net.minecraft.nbt.NBTTagString;
import net.minecraft.server.MinecraftServer;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.tileentity.TileEntityChest;
import net.minecraft.tileentity.TileEntityCommandBlock;
import net.minecraft.tileentity.TileEntityDispenser;
import net.minecraft.tileentity.TileEntityFlowerPot;
import net.minecraft.tileentity.TileEntityMobSpawner;
import net.minecraft.tileentity.TileEntitySign;
import net.minecraft.util.MathHelper;
import net.minecraft.util.ScreenShotHelper;
import net.minecraft.world.EnumSkyBlock;
import net.minecraft.world.WorldServer;
import net.minecraft.world.WorldSettings;
import net.minecraft.world.WorldType;
import net.minecraft.world.chunk.Chunk;
import net.minecraft.world.chunk.storage.ExtendedBlockStorage;
import net.minecraftforge.common.DimensionManager;

/**
 * Developer tool: builds a flat showcase map for 1.7.10.13 and screenshots it.
 * Runs only when the marker file exists in the game directory.
 *
 * marker = btb_showcase_devtest.txt:
 *   "verify <world folder>" | "extend <folder>" | "unveil <folder>" | "polish <folder>",
 *   anything else builds a new showcase world
 */
@SideOnly(Side.CLIENT)
public final class ShowcaseBuilderDevTest {

    /**
     * Looked up in the game directory at startup. Its trimmed contents pick the mode in advance
     * step 0, and finish deletes it so the next launch starts normally.
     */
    private static final String MARKER = "btb_showcase_devtest.txt";
    /**
     * Written to the game directory by finish, one report entry per line, with the RESULT line put
     * first.
     */
    private static final String REPORT = "btb_showcase_report.txt";
    /**
     * Save folder and display name of a freshly built showcase; the other modes take their folder
     * from the marker text instead.
     */
    private static final String FOLDER = "btbshowcase13";
    private static final String NAME = "1_7_10_13 Showcase";
    /**
     * Generator settings handed to the new world in advance step 0. flat() must describe the same
     * layers, since clearGround, pristine and foreignGround compare every block against it.
     */
    private static final String REDSTONE_READY = "2;7,3x1,52x24;2;";

    // Owner of the locked canvas and the tame horse.
    private static final UUID TALVATRA = UUID.fromString("00000000-0000-0000-0000-000000000000");

    // Planned camera shots: {name, x, y, z, yaw, pitch}.
    private final List<Object[]> views = new ArrayList<>();

    /**
     * Volatile because plan() writes it on the server thread while extensionViews, coverChecks and
     * unveilSteps read it from either thread. With the default table it comes to 294, which puts
     * the statue at z 305.
     */
    private volatile int walkEnd;      // set by plan(): the z just past the last exhibit
    /**
     * Teleports, finishWorld and the last button all use -21.5 with z 0.5, so arrived() can
     * compare the player against these same numbers; flooring it gives the spawn x -22.
     */
    private static final double START_X = -21.5; // where the player starts, facing the title
    /**
     * The title pavilion's wall runs from y 56 to 82, tall enough for the four five-row text lines
     * that wallText places between y 58 and 81.
     */
    private static final int TITLE_WALL = 27; // wall height of the title pavilion
    private static final float START_PITCH = -18.0F; // looking up at the title
    private static final double WALK_X = -3.5; // the walk in front of the exhibits
    /**
     * The start's teleport post stands at (-20, 56, 6). buttonStep presses its button at x -21,
     * and exhibitGround spares x -21..-20, z 5..6 from the foreign-ground check.
     */
    private static final int START_POST_X = -20;
    private static final int START_POST_Z = 6;
    /**
     * Back-wall x shared by pavilion and wallText; checks reads the title letters from this same
     * x, so moving it moves the build and the check together.
     */
    private static final int WALL = 7; // the pavilions' back wall

    /**
     * Client-thread object; everything done through it stays on the client thread, which is why
     * all world work goes through server().
     */
    private final Minecraft mc = Minecraft.func_71410_x();
    private final File marker;
    /**
     * Filled only on the client thread, by flush and by the exception handler in onClientTick, and
     * written to disk by finish.
     */
    private final List<String> report = new ArrayList<>();
    // Written from the server thread, handed over to the report by the client tick.
    private final List<String> serverLines = new CopyOnWriteArrayList<>();
    /**
     * step picks the active handler's case, and -1 after finish stops all further work. wait
     * counts client ticks (20 a second) that must run out before the next case runs.
     */
    private int step;
    private int wait;
    /**
     * Counts ticks spent on the main menu, so step 0 acts only after 40 of them, two seconds.
     */
    private int menuTicks;
    /**
     * Index into views for the screenshot loop of advance steps 8 and 9.
     */
    private int view;
    /**
     * Counted by chest() and westExhibits on the server thread; build compares it with CHESTS.
     */
    private int chestsPlaced;
    /**
     * problems counts build faults reported through problem(); passed and failed count check()
     * results. All three go into the RESULT line that finish puts first.
     */
    private int problems;
    private int passed;
    private int failed;
    /**
     * At most one of these four is set, in step 0. onClientTick tests them in this order and runs
     * advance when none is set.
     */
    private String verifyFolder;   // non-null: re-verify a saved showcase
    private String extendFolder;   // non-null: add the Beta looks and the statue to a saved showcase
    private String unveilFolder;   // non-null: drop the statue's cover in a saved showcase
    private String polishFolder;   // non-null: rewrite the signs and add the west exhibits
    /**
     * Config values in force before unveil switches the Beta looks on; unveilSteps puts them back
     * once the Beta-look shots are taken.
     */
    private boolean savedBetaChests;
    private boolean savedFlatItems;

    private ShowcaseBuilderDevTest(File marker) {
        this.marker = marker;
    }

    /**
     * Registers the tick handler only when the marker file exists, so a normal launch does nothing
     * more. The instance keeps the marker File to read its instruction in step 0 and delete it in
     * finish.
     */
    public static void registerIfRequested() {
        File marker = new File(Minecraft.func_71410_x().field_71412_D, MARKER);
        if (!marker.isFile())
            return;
        FMLCommonHandler.instance().bus().register(new ShowcaseBuilderDevTest(marker));
    }

    /**
     * Runs once per client tick, at the END phase only. It pins the camera, counts down wait, then
     * runs one case of the active mode. Any throwable from a case goes into the report with its
     * stack trace and ends the run through finish, so even a failed run leaves a report and closes
     * the game.
     */
    @SubscribeEvent
    public void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END || step < 0)
            return;
        // Hold the camera in place: mouse deltas must not move the player while
        // we fly it around for screenshots.
        if (mc.field_71439_g != null && camYaw != null) {
            // The previous yaw, pitch and head yaw are set along with the current ones, so the
            // frame interpolation between ticks has nothing to sweep between and screenshots show
            // exactly the planned angle.
            mc.field_71439_g.field_70177_z = mc.field_71439_g.field_70126_B = camYaw;
            mc.field_71439_g.field_70125_A = mc.field_71439_g.field_70127_C = camPitch;
            mc.field_71439_g.field_70759_as = mc.field_71439_g.field_70758_at = camYaw;
        }
        // The camera is pinned before this countdown, so a view set by fly stays fixed for the
        // whole settle time.
        if (wait > 0) {
            wait--;
            return;
        }
        try {
            if (verifyFolder != null)
                verifySteps();
            else if (extendFolder != null)
                extendSteps();
            else if (unveilFolder != null)
                unveilSteps();
            else if (polishFolder != null)
                polishSteps();
            else
                advance();
        } catch (Throwable failure) {
            // step is recorded before finish sets it to -1, so the report names the case that
            // failed.
            report.add("EXCEPTION at step " + step + ": " + failure);
            for (StackTraceElement frame : failure.getStackTrace())
                report.add("    at " + frame);
            finish();
        }
    }

    /**
     * Runs a new build, or in step 0 hands over to another mode. Each case does one thing and sets
     * step and wait. Server work is only queued, so the wait that follows gives the server thread
     * time to run it before the next case relies on its result. Steps 20 to 23 are the button run
     * shared with verify, which returns to afterButtons.
     */
    private void advance() throws Exception {
        switch (step) {
            case 0: // main menu: open the requested world or ask for a fresh creative one
                // menuTicks only counts while the main menu is showing, so a splash or loading
                // screen before it does not use up the 40-tick delay.
                if (!(mc.field_71462_r instanceof GuiMainMenu))
                    return;
                if (++menuTicks < 40)
                    return;
                {
                    // Read only once the menu has settled. Each recognised prefix is six letters
                    // and a space, so substring(7) yields the folder: "verify btbshowcase13" gives
                    // "btbshowcase13".
                    String instruction = new String(Files.readAllBytes(marker.toPath()),
                        StandardCharsets.UTF_8).trim();
                    if (instruction.startsWith("verify ")) {
                        verifyFolder = instruction.substring(7).trim();
                        // A null settings argument opens an existing save, here with the folder
                        // name also used as the world name. Step 1 of the chosen mode then waits
                        // for it to load.
                        mc.func_71371_a(verifyFolder, verifyFolder, null);
                        step = 1;
                        return;
                    }
                    if (instruction.startsWith("polish ")) {
                        polishFolder = instruction.substring(7).trim();
                        mc.func_71371_a(polishFolder, polishFolder, null);
                        step = 1;
                        return;
                    }
                    // extend and unveil share the same prefix length, so one substring serves
                    // both. Which field gets set decides which handler onClientTick calls from now
                    // on.
                    if (instruction.startsWith("extend ") || instruction.startsWith("unveil ")) {
                        String folder = instruction.substring(7).trim();
                        if (instruction.startsWith("extend "))
                            extendFolder = folder;
                        else
                            unveilFolder = folder;
                        mc.func_71371_a(folder, folder, null);
                        step = 1;
                        return;
                    }
                    // The fixed seed and the fixed flat preset make every new build land on the
                    // same ground, so the coordinates in RETEXT and in the view lists match each
                    // build.
                    WorldSettings settings = new WorldSettings(1013L, WorldSettings.GameType.CREATIVE, true,
                        false, WorldType.field_77138_c).func_77166_b();
                    // Flat desert: bedrock, three stone, 52 sandstone.
                    settings.func_82750_a(REDSTONE_READY);
                    // next(0) moves to step 1 at once; step 1 itself waits until the world and
                    // player exist and no screen is open.
                    mc.func_71371_a(FOLDER, NAME, settings);
                    next(0);
                    return;
                }
            case 1: // wait for the world and the player
                // A non-null screen means loading or another GUI is still up; the case returns and
                // is tried again next tick.
                if (mc.field_71441_e == null || mc.field_71439_g == null || mc.field_71462_r != null)
                    return;
                // Sent through the player's chat. Daylight is stopped at time 6000 so every
                // screenshot gets the same light, and finishWorld turns the cycle back on at the
                // end.
                for (String command : new String[] { "/gamerule doDaylightCycle false",
                        "/time set 6000", "/weather clear 1000000" })
                    mc.field_71439_g.func_71165_d(command);
                // Turned off again by finish.
                mc.field_71474_y.field_74319_N = true;
                // Puts the player high above z 155.5, about the middle of the walk, for the 140
                // ticks before the build is queued.
                fly(3.5, 100.0, 155.5, 0.0f, 90.0f);
                next(140);
                return;
            case 2: // build everything
                // The 60-tick wait gives the queued build time to run before the colony flag is
                // reset.
                server(this::build);
                next(60);
                return;
            case 3: // let the colony settle
                // build set joinAlwaysForTest so the ten spawned bats join the colony. Resetting
                // it here, then waiting 400 ticks (20 seconds), lets the colony settle under
                // normal rules before the checks count bats hanging at home.
                server(() -> BatColonies.joinAlwaysForTest = false);
                next(400);
                return;
            case 4: // nudge every block with a neighbour change
                // set() places blocks with flag 2, which skips neighbour updates. This pass sends
                // them, so redstone, dust and similar blocks reach a settled state before the
                // checks look at them.
                server(this::nudgeAll);
                next(60);
                return;
            case 5:
                // Both tasks are queued on the server thread in this order, so the checks see the
                // world before the page is turned.
                server(() -> checks("after building"));
                // Turning the book's page shall flash the lamps beside its stand.
                server(this::turnLecternPage);
                next(10);
                return;
            case 6: // the comparator reads the new page; then press every button
                server(this::lecternAfterTurn);
                // afterButtons tells buttonStep where to go when its run ends: step 7, the sign
                // measuring and screenshots.
                afterButtons = 7;
                step = 20;
                wait = 10;
                return;
            case 7: // measure the sign lines with the client's font
                // Runs on the client thread because it needs the client's font; the sign lines
                // were gathered by checks during step 5.
                measureSigns();
                planViews();
                next(0);
                return;
            case 8: { // position, settle, capture
                // Views take two steps each: step 8 flies to the view and waits 70 ticks (3.5
                // seconds), step 9 saves the frame and moves view on, until every planned view is
                // done.
                if (view >= views.size()) {
                    step = 10;
                    return;
                }
                Object[] v = views.get(view);
                fly((Double) v[1], (Double) v[2], (Double) v[3], (Float) v[4], (Float) v[5]);
                wait = 70;
                step = 9;
                return;
            }
            case 9: {
                Object[] shot = views.get(view);
                // Saves the current frame at the window's size under the game directory, named
                // after the view.
                ScreenShotHelper.func_148259_a(mc.field_71412_D, shot[0] + ".png", mc.field_71443_c,
                    mc.field_71440_d, mc.func_147110_a());
                report.add("screenshot " + shot[0]);
                view++;
                step = 8;
                return;
            }
            case 10: // finish the world: spawn, daylight, empty inventory; back to the start
                // The server resets spawn, time and inventory while the client flies back to the
                // start view, so the saved world opens looking at the title.
                server(this::finishWorld);
                fly(START_X, 56.0, 0.5, -90.0f, START_PITCH);
                next(60);
                return;
            case 20: case 21: case 22: case 23: // press and measure, one at a time
                buttonStep();
                return;
            default:
                // Step 11, reached 60 ticks after step 10, ends the build run.
                flush();
                finish();
                return;
        }
    }

    // ---- verify: reload a saved showcase and check it again ----

    private void verifySteps() {
        // Re-checks a saved showcase. Step 1 waits for the world, step 5 shoots the view the
        // player gets on loading, and step 2 plans the layout again, loads the ground chunks and
        // nudges every block. Step 3 runs the same checks as a build and then the button run,
        // which returns to step 4 and so to the default case that measures the signs and finishes.
        switch (step) {
            case 1: // wait for the world and the player
                if (mc.field_71441_e == null || mc.field_71439_g == null || mc.field_71462_r != null)
                    return;
                mc.field_71474_y.field_74319_N = true;
                // Jumps to step 5 first, so the start-view screenshot is taken before fly moves
                // the player away; 120 ticks let the world draw around the saved position.
                step = 5;
                wait = 120;
                return;
            case 2:
                server(() -> {
                    // layout is empty after a reload, so plan() has to run before anything calls
                    // centre. The loop loads every ground chunk, x -3..3 and z -3..21, so the
                    // nudges and checks find the blocks loaded.
                    plan();
                    for (int cx = GROUND_CHUNK_X1; cx <= GROUND_CHUNK_X2; cx++)
                        for (int cz = GROUND_CHUNK_Z1; cz <= GROUND_CHUNK_Z2; cz++)
                            world().field_73059_b.func_73158_c(cx, cz);
                    nudgeAll();
                });
                step = 3;
                wait = 60;
                return;
            case 3:
                // afterButtons 4 sends the button run back to step 4, which falls through to the
                // default case.
                server(() -> checks("after saving and loading again"));
                afterButtons = 4;
                step = 20;
                wait = 10;
                return;
            case 5: { // the view the player gets on loading, then fly over the walk
                // Taken before anything moves the player, so the image and the position line
                // record the saved spawn and rotation.
                ScreenShotHelper.func_148259_a(mc.field_71412_D, "sc13_start_view.png", mc.field_71443_c,
                    mc.field_71440_d, mc.func_147110_a());
                report.add(String.format("start view: player at %.1f %.1f %.1f yaw %.0f, creative %s",
                    mc.field_71439_g.field_70165_t, mc.field_71439_g.field_70121_D.field_72338_b,
                    mc.field_71439_g.field_70161_v, mc.field_71439_g.field_70177_z,
                    mc.field_71439_g.field_71075_bZ.field_75098_d));
                mc.field_71439_g.func_71165_d("/time set 6000");
                // Time goes back to 6000 so this run is lit like the build, then the player flies
                // over the walk while step 2 waits 300 ticks.
                fly(3.5, 100.0, 155.5, 0.0f, 90.0f);
                step = 2;
                wait = 300;
                return;
            }
            case 20: case 21: case 22: case 23:
                buttonStep();
                return;
            default:
                // Measures the sign lines that the checks of step 3 collected.
                measureSigns();
                flush();
                finish();
                return;
        }
    }

    // ---- extend: add the Beta looks and the statue to a saved showcase ----

    private void extendSteps() {
        // Adds the Beta looks and the statue to a saved showcase. Step 1 flies above z 225.5, step
        // 2 builds on the server, and step 3 checks the cover 100 ticks later. Steps 30 to 37 fly
        // to and shoot four views before the default case finishes.
        switch (step) {
            case 1: // wait for the world and the player, then fly over the walk
                if (mc.field_71441_e == null || mc.field_71439_g == null || mc.field_71462_r != null)
                    return;
                mc.field_71474_y.field_74319_N = true;
                mc.field_71439_g.func_71165_d("/time set 6000");
                fly(WALK_X, 96.0, 225.5, 0.0f, 90.0f);
                step = 2;
                wait = 200;
                return;
            case 2: // build
                server(this::extend);
                step = 3;
                wait = 100;
                return;
            case 3: // five seconds later: check the cover, measure the signs
                // extensionBuilt stays false when extend refused to build over foreign blocks, and
                // then there is no cover to check.
                if (extensionBuilt)
                    server(() -> coverChecks("five seconds after building", true));
                measureSigns();
                // The client needs its own layout and walkEnd for extensionViews; plan() fills
                // both from the fixed EXHIBITS table.
                plan();
                step = 30;
                wait = 10;
                return;
            case 30: case 31: case 32: case 33: case 34: case 35: case 36: case 37:
                extensionViews("sc13x_");
                return;
            default:
                flush();
                finish();
                return;
        }
    }

    /**
     * Turns step into a shot index and a phase: i = (step - 30) / 2, with even steps flying and
     * odd steps saving. With old at 148 the three wall shots sit at z 143.5 and 155.5, and at
     * 214.5 for the beta centre 214. Flying waits 80 ticks to settle; a saved shot waits only 5.
     */
    private void extensionViews(String prefix) {
        int old = centre("oldtextures");
        Object[][] shots = {
            { "beta_chests", old - 4.5 },
            { "beta_case", old + 7.5 },
            { "beta_nights", centre("beta") + 0.5 },
        };
        int i = (step - 30) / 2;
        boolean flying = (step - 30) % 2 == 0;
        if (i < shots.length) {
            if (flying)
                fly(-2.0, 57.8, (Double) shots[i][1], -90.0f, 12.0f);
            else
                shot(prefix + shots[i][0]);
        } else if (i == shots.length) {
            // One past the wall shots comes the statue view, from x -5.5 tilted 15 degrees upward,
            // at z walkEnd + 11.5 (305.5).
            if (flying)
                fly(-5.5, 58.0, walkEnd + AMOGUS_AFTER_END + 0.5, -90.0f, -15.0f);
            else
                shot(prefix + "amogus_covered");
        } else {
            step = 99; // done
            wait = 10;
            return;
        }
        step++;
        wait = flying ? 80 : 5;
    }

    // ---- unveil: shoot the Beta looks, then drop the statue's cover ----

    private void unveilSteps() {
        // Shoots the Beta looks with them switched on, then runs the unveiling. Steps 30 to 35
        // take the three wall shots through extensionViews, and step 36 restores the config and
        // flies to the statue. Steps 2 to 6 press the button and shoot the fall and the fireworks
        // at fixed delays.
        switch (step) {
            case 1: // wait for the world and the player
                if (mc.field_71441_e == null || mc.field_71439_g == null || mc.field_71462_r != null)
                    return;
                mc.field_71474_y.field_74319_N = true;
                mc.field_71439_g.func_71165_d("/time set 6000");
                // plan() on the client gives walkEnd and the centres that the views and the statue
                // position need.
                plan();
                // The current values are saved so step 36 can put them back. Setting both true and
                // reloading the renderers makes the chests and dropped items draw with the Beta
                // looks.
                savedBetaChests = ModConfig.classicChestsEnabled;
                savedFlatItems = ModConfig.classicDroppedItemsEnabled;
                ModConfig.classicChestsEnabled = true;
                ModConfig.classicDroppedItemsEnabled = true;
                mc.field_71438_f.func_72712_a(); // reload the renderers with the Beta looks on
                step = 30;
                wait = 60;
                return;
            case 2: // make sure the cover is up, then press the button
                server(() -> {
                    plan();
                    coverChecks("before the button", true);
                    // The statue's button sits at x -2 beside its post at x -1, on the statue's z,
                    // walkEnd + 11 (305 with the default layout).
                    press(-2, 56, walkEnd + AMOGUS_AFTER_END);
                });
                step = 3;
                wait = 40;
                return;
            case 3:
                // The three shots follow the press after 40, 90 and 115 ticks; the 200-tick wait
                // after the third is the time given for the sand to land and the rockets to burst.
                shot("sc13x_unveil_1_falling");
                step = 4; wait = 50; return;
            case 4:
                shot("sc13x_unveil_2_fireworks");
                step = 5; wait = 25; return;
            case 5:
                shot("sc13x_unveil_3_fireworks");
                step = 6; wait = 200; return; // ten seconds: the cover lands, the rockets go off
            case 6: // after the drop: the moat is filled to the ground
                // covered false: all 750 sand blocks must be in the moat with none hanging, and
                // each dispenser must have fired one rocket.
                server(() -> coverChecks("after the button", false));
                shot("sc13x_unveil_4_done");
                step = 7; wait = 10; return;
            case 30: case 31: case 32: case 33: case 34: case 35: // with the Beta looks on
                extensionViews("sc13u_");
                // extensionViews moves step from 35 to 36 after the last wall shot. The statue
                // view (i = 3) is not taken here, because the case list stops at 35 and this
                // branch takes over.
                if (step == 36) {
                    ModConfig.classicChestsEnabled = savedBetaChests;
                    ModConfig.classicDroppedItemsEnabled = savedFlatItems;
                    mc.field_71438_f.func_72712_a();
                    fly(-5.5, 58.0, walkEnd + AMOGUS_AFTER_END + 0.5, -90.0f, -15.0f);
                    step = 2; // then the unveiling
                    wait = 160;
                }
                return;
            default:
                flush();
                finish();
                return;
        }
    }

    /**
     * Saves the current frame under the given name in the game directory and logs it; used by the
     * modes that shoot outside the views list.
     */
    private void shot(String name) {
        ScreenShotHelper.func_148259_a(mc.field_71412_D, name + ".png", mc.field_71443_c, mc.field_71440_d,
            mc.func_147110_a());
        report.add("screenshot " + name);
    }

    /**
     * Runs on the server thread. With the default layout old is 148 and c is 305, so the loaded
     * chunks are x -2..2 and z 8..19 (z 136 to 317). The Beta looks go on first, each piece
     * skipped if its spot is taken. The statue is built only if its whole ground box is still the
     * flat preset. signLines is cleared so measureSigns later sees only the new signs and the
     * button sign.
     */
    private void extend() {
        plan();
        WorldServer world = world();
        int old = centre("oldtextures");
        int c = walkEnd + AMOGUS_AFTER_END; // the statue, past the end of the walk
        for (int cx = -2; cx <= 2; cx++)
            for (int cz = (old - 12) >> 4; cz <= (c + 12) >> 4; cz++)
                world.field_73059_b.func_73158_c(cx, cz);

        signLines.clear();
        betaLooks(old, centre("beta"));
        List<String> foreign = new ArrayList<>();
        // The statue only goes on ground that is still the flat preset.
        int count = pristine(-3, 40, c - 10, 25, 73, c + 6 + 2, foreign);
        check("the statue's ground is untouched flat ground (nothing Tamsin built is in the way)",
            count == 0, count + " blocks that are not the flat preset" + (foreign.isEmpty() ? "" : ": " + foreign));
        if (count > 0)
            return; // never build over what is there
        amogus(c);
        // Collect the button sign's lines for measuring.
        readSign(-1, 56, c - 1);
        // Set only after the statue and its button sign exist, so extendSteps checks the cover
        // only when there is one.
        extensionBuilt = true;
        line("statue at z " + c);
    }

    /**
     * Volatile because extend sets it on the server thread and extendSteps reads it on the client
     * thread.
     */
    private volatile boolean extensionBuilt;

    /** Collects a sign's non-empty lines for measureSigns. */
    private void readSign(int x, int y, int z) {
        // A missing sign counts as a build problem rather than an exception, so one absent sign
        // does not end the run.
        TileEntity te = world().func_147438_o(x, y, z);
        if (!(te instanceof TileEntitySign)) {
            problem("no sign at " + x + " " + y + " " + z);
            return;
        }
        for (String text : ((TileEntitySign) te).field_145915_a)
            if (text != null && !text.isEmpty())
                signLines.add(text);
    }

    /** Counts the blocks in a cuboid that are not the flat preset, listing the first eight. */
    private int pristine(int x1, int y1, int z1, int x2, int y2, int z2, List<String> where) {
        // A block counts when its type differs from flat(y) or, for a non-air block, its metadata
        // is not 0. where gets at most eight entries, for counts 0 to 7 before the increment,
        // while count goes on.
        WorldServer world = world();
        int count = 0;
        for (int x = x1; x <= x2; x++)
            for (int y = y1; y <= y2; y++)
                for (int z = z1; z <= z2; z++) {
                    Block have = world.func_147439_a(x, y, z);
                    Block want = flat(y);
                    if (have != want || (want != Blocks.field_150350_a && world.func_72805_g(x, y, z) != 0))
                        if (count++ < 8)
                            where.add(Block.field_149771_c.func_148750_c(have) + " at " + x + " " + y + " " + z);
                }
        return count;
    }

    /** Beta's new looks, added to the older textures exhibit, and a nights sign
     *  for the Beta regions exhibit. Anything in the way is skipped and reported. */
    private void betaLooks(int old, int beta) {
        // Each piece first checks that its spots are air and otherwise reports what is there, so a
        // second run over the same world places nothing twice. With old at 148 the double chest
        // goes to z 141 and 142 and the single chest to z 145, all at x 5.
        if (!free(5, 56, old - 7) || !free(5, 56, old - 6)) {
            skipped("the double chest", 5, 56, old - 7);
        } else {
        // Two chests side by side at z old - 7 and old - 6 make the double chest; only the first
        // gets items. Each still counts in chestsPlaced.
        chest(5, old - 7, new ItemStack(Blocks.field_150486_ae, 8));
        chest(5, old - 6);
        }
        if (!free(5, 56, old - 3))
            skipped("the single chest", 5, 56, old - 3);
        else
        chest(5, old - 3, new ItemStack(Items.field_151034_e, 16), new ItemStack(Items.field_151025_P, 16),
            new ItemStack(Items.field_151048_u));

        // These signs go at y 58, above the older-textures exhibit's row at y 57. wallSign places
        // each one only where that pavilion's stone-brick back wall stands behind it.
        wallSign(6, 58, old - 6, Blocks.field_150417_aV,
            "Beta-kistor:", "utan lock, som", "i Beta! Sl\u00e5 p\u00e5", "h\u00e4r i fliken");
        wallSign(6, 58, old, Blocks.field_150417_aV,
            "Allt p\u00e5 en", "g\u00e5ng: allt av,", "standard eller", "allt p\u00e5!");
        wallSign(6, 58, old + 2, Blocks.field_150417_aV,
            "Betas titel-", "sk\u00e4rm: m\u00f6rk", "jord i st\u00e4llet", "f\u00f6r panorama");

        // Flat dropped items: shown in the glass case below.
        wallSign(6, 58, old + 8, Blocks.field_150417_aV,
            "Platta saker", "p\u00e5 marken, som", "i Beta. Kolla", "glasl\u00e5dan!");

        // The Beta regions exhibit, continued.
        wallSign(6, 58, beta, Blocks.field_150344_f,
            "Beta-n\u00e4tter i", "hela v\u00e4rlden:", "Utseende >", "Beta \u00f6verallt");

        // The case is a 3x3x2 block at x 3..5, z old + 7..old + 9 (155 to 157), y 56..57. Its
        // centre bottom stays air for the three items.
        int gx = 4, gz = old + 8;
        // All 18 spots must be air before any glass goes down; the && room in each loop stops the
        // scan at the first taken spot.
        boolean room = true;
        for (int dx = -1; dx <= 1 && room; dx++)
            for (int dz = -1; dz <= 1 && room; dz++)
                for (int dy = 0; dy <= 1 && room; dy++)
                    room &= free(gx + dx, 56 + dy, gz + dz);
        if (!room) {
            skipped("the glass case", gx, 56, gz);
            return;
        }
        for (int dx = -1; dx <= 1; dx++)
            for (int dz = -1; dz <= 1; dz++)
                for (int dy = 0; dy <= 1; dy++)
                    if (dx != 0 || dz != 0 || dy != 0)
                        set(gx + dx, 56 + dy, gz + dz, Blocks.field_150359_w, 0);
        ItemStack[] shown = {
            new ItemStack(Items.field_151034_e),
            new ItemStack(Items.field_151025_P),
            new ItemStack(Items.field_151048_u),
        };
        // Offsets from the case's centre, in x and z: two items side by side toward lower z and
        // one toward higher z, so they lie apart on the floor.
        double[][] at = { { -0.25, -0.2 }, { 0.25, -0.2 }, { 0.0, 0.25 } };
        for (int i = 0; i < shown.length; i++) {
            // Spawned at y 56.05, just above the bottom of the air block at the case's centre.
            EntityItem item = new EntityItem(world(), gx + 0.5 + at[i][0], 56.05, gz + 0.5 + at[i][1], shown[i]);
            // Zero motion and the largest possible lifespan keep each item where it was put and
            // stop it from despawning.
            item.field_70179_y = item.field_70181_x = item.field_70159_w = 0.0D;
            item.lifespan = Integer.MAX_VALUE;
            item.field_145804_b = Short.MAX_VALUE;
            spawn(item);
        }
        line("Beta's new looks added to the older textures exhibit, nights sign to the Beta regions exhibit");
    }

    /** Whether the block is air. */
    private boolean free(int x, int y, int z) {
        return world().func_147437_c(x, y, z);
    }

    /**
     * A skipped piece is logged as a plain line, not as a problem or a FAIL, naming the block that
     * now fills the spot.
     */
    private void skipped(String what, int x, int y, int z) {
        line("SKIPPED " + what + " at " + x + " " + y + " " + z + ": "
            + Block.field_149771_c.func_148750_c(world().func_147439_a(x, y, z)) + " is there now");
    }

    /** A wall sign, only where the spot is free and the given wall stands behind it. */
    private void wallSign(int x, int y, int z, Block wall, String... lines) {
        // The wall must be exactly the block passed in, so a sign never lands on the wrong
        // pavilion or in open air. A placed sign's lines go to signLines through readSign for
        // measureSigns.
        if (!free(x, y, z) || world().func_147439_a(x + 1, y, z) != wall) {
            skipped("a sign", x, y, z);
            return;
        }
        sign(x, y, z, lines);
        readSign(x, y, z);
    }

    // ---- polish: rewrite the signs, add the sky buttons and the west exhibits ----

    private volatile int nightPostZ = Integer.MIN_VALUE;
    /**
     * Integer.MIN_VALUE means that post was not built, and polishSteps then does not press its
     * button. Volatile because polish sets them on the server thread and polishSteps reads them on
     * the client thread.
     */
    private volatile int dayPostZ = Integer.MIN_VALUE;

    /**
     * Polishes a saved showcase. Step 1 flies above z 150.5, and step 2 rewrites the signs and
     * adds the posts and the west exhibits. Step 3 measures the signs and presses the night
     * button, and steps 4 to 6 check the time after each button and shoot the night sky. Steps 30
     * to 41 shoot six views before finishing.
     */
    private void polishSteps() {
        switch (step) {
            case 1:
                if (mc.field_71441_e == null || mc.field_71439_g == null || mc.field_71462_r != null)
                    return;
                mc.field_71474_y.field_74319_N = true;
                fly(WALK_X, 96.0, 150.5, 0.0f, 90.0f);
                step = 2;
                wait = 100;
                return;
            case 2:
                server(this::polish);
                step = 3;
                wait = 40;
                return;
            case 3:
                measureSigns();
                server(() -> {
                    if (nightPostZ != Integer.MIN_VALUE)
                        press(-2, 56, nightPostZ);
                });
                step = 4;
                wait = 10;
                return;
            case 4: { // night: check the time and look up at the stars
                server(() -> {
                    // Time of day is the world time modulo 24000. The night post sets 18000, and
                    // the window 17900..18300 allows for ticks passing, since finishWorld turned
                    // the daylight cycle back on.
                    long t = world().func_72820_D() % 24000;
                    check("the night button makes it night", t >= 17900 && t <= 18300, "time " + t);
                });
                // Looks up steeply (pitch -70) from z 273.5, beside the sky exhibit at 274, for
                // the night-sky shot.
                fly(-1.5, 57.6, 273.5, 20.0f, -70.0f);
                step = 5;
                wait = 80;
                return;
            }
            case 5:
                shot("sc13p_night_sky");
                server(() -> {
                    if (dayPostZ != Integer.MIN_VALUE)
                        press(-2, 56, dayPostZ);
                });
                step = 6;
                wait = 10;
                return;
            case 6:
                server(() -> {
                    // Same tolerance, this time around the day post's /time set 1000.
                    long t = world().func_72820_D() % 24000;
                    check("the day button makes it morning", t >= 900 && t <= 1300, "time " + t);
                });
                step = 30;
                wait = 20;
                return;
            case 30: case 31: case 32: case 33: case 34: case 35:
            case 36: case 37: case 38: case 39: case 40: case 41:
                polishViews();
                return;
            default:
                flush();
                finish();
                return;
        }
    }

    /**
     * Same two-step scheme as extensionViews: i = (step - 30) / 2, with even steps flying and
     * settling for 60 ticks and odd steps saving, so six shots take steps 30 to 41. Each row is
     * name, x, y, z, yaw, pitch. With fixes at 231, the music and history shots at z 225.5 and
     * 237.5 face the centres that westExhibits uses.
     */
    private void polishViews() {
        Object[][] shots = {
            { "sc13p_sky_buttons", -7.5, 58.2, 273.5, -90.0f, 10.0f },
            { "sc13p_music", -8.0, 56.2, 225.5, 90.0f, -5.0f },
            { "sc13p_history", -8.0, 56.2, 237.5, 90.0f, -5.0f },
            { "sc13p_lanterns", 3.0, 56.2, 26.5, -90.0f, -5.0f },
            { "sc13p_fixes", 2.5, 57.4, 228.5, -90.0f, 0.0f },
            { "sc13p_start_post", -23.5, 56.2, 5.5, -90.0f, 5.0f },
        };
        int i = (step - 30) / 2;
        boolean flying = (step - 30) % 2 == 0;
        if (i >= shots.length) {
            step = 99;
            wait = 5;
            return;
        }
        Object[] s = shots[i];
        if (flying)
            fly((Double) s[1], (Double) s[2], (Double) s[3], (Float) s[4], (Float) s[5]);
        else
            shot((String) s[0]);
        step++;
        wait = flying ? 60 : 5;
    }

    /**
     * Runs on the server thread in four parts. It rewrites signs from RETEXT, removes the
     * next-exhibit labels of the teleport posts and counts what is left, adds the night and day
     * posts by the sky exhibit, and adds the west exhibits. Chunks x -2..1 and z -1..20 cover x
     * -32..31 and z -16..335, taking in the start post, the walk and the statue's button sign at z
     * 304.
     */
    private void polish() {
        plan();
        WorldServer world = world();
        for (int cx = -2; cx <= 1; cx++)
            for (int cz = -1; cz <= 20; cz++)
                world.field_73059_b.func_73158_c(cx, cz);
        signLines.clear();
        // Every sign the build wrote in Swedish gets its Swenglish text. Only a
        // sign that still holds the built text is changed: one that says
        // anything else has been changed since, and is left alone.
        int rewritten = 0, already = 0;
        List<String> left = new ArrayList<>();
        // Each row is handled one of three ways. A sign already showing the new text counts as
        // already, one showing the built text is rewritten, and anything else is listed in left
        // and kept. A second run finds every sign already rewritten.
        for (Object[] r : RETEXT) {
            int x = (Integer) r[0], y = (Integer) r[1], z = (Integer) r[2];
            TileEntity te = world.func_147438_o(x, y, z);
            if (!(te instanceof TileEntitySign)) {
                left.add(x + " " + y + " " + z + ": no sign there");
                continue;
            }
            String[] have = ((TileEntitySign) te).field_145915_a;
            if (sameLines(have, (String[]) r[4])) {
                already++;
                readSign(x, y, z);
                continue;
            }
            if (!sameLines(have, (String[]) r[3])) {
                left.add(x + " " + y + " " + z + ": " + Arrays.toString(have));
                continue;
            }
            text(x, y, z, (String[]) r[4]);
            rewritten++;
            readSign(x, y, z);
        }
        check("every sign is in Swenglish (one Tamsin has changed since is left alone)",
            left.isEmpty(), rewritten + " rewritten, " + already + " already, left alone: " + left);

        // Remove the "Knappen tar dig till n\u00e4sta utst\u00e4llning!" signs of the teleport posts.
        int removed = 0;
        // Matches only the next-exhibit posts by their first two lines; the last post, pointing
        // back to the start, keeps its sign. tileEntities returns a new list, so turning signs
        // into air while walking it is fine.
        for (TileEntity te : tileEntities()) {
            if (!(te instanceof TileEntitySign))
                continue;
            String[] t = ((TileEntitySign) te).field_145915_a;
            if ("Knappen tar dig".equals(t[0]) && "till n\u00e4sta".equals(t[1])) {
                set(te.field_145851_c, te.field_145848_d, te.field_145849_e, Blocks.field_150350_a, 0);
                removed++;
            }
        }
        // A fresh scan after the removals. Any line still holding the old label's word counts,
        // which also catches the start post's sign if its RETEXT rewrite was skipped.
        int stillThere = 0, teleports = 0;
        for (TileEntity te : tileEntities()) {
            if (te instanceof TileEntitySign)
                for (String t : ((TileEntitySign) te).field_145915_a)
                    if (t != null && t.contains("utst\u00e4llning"))
                        stillThere++;
            // Only /tp commands count, so the night and day posts added below leave the expected
            // 20 unchanged: 18 next-exhibit posts, the last post back to the start and the start
            // post.
            if (te instanceof TileEntityCommandBlock
                    && ((TileEntityCommandBlock) te).func_145993_a().func_145753_i().startsWith("/tp @p"))
                teleports++;
        }
        check("no button says \"Knappen tar dig till n\u00e4sta utst\u00e4llning!\" any more",
            stillThere == 0, removed + " signs removed, " + stillThere + " still there");
        check("every teleport button still works (20 command blocks)", teleports == 20,
            teleports + " found");

        // Night and day buttons at the sky exhibit.
        int sky = centre("sky");
        // With sky at 274 the night post goes to z 272 and the day post to z 275, each only where
        // postRoom finds space.
        if (postRoom(-1, sky - 2)) {
            commandPost(-1, sky - 2, "/time set 18000",
                "Night mode!", "Tryck & kolla", "upp p\u00e5 stars!", "");
            nightPostZ = sky - 2;
        } else
            skipped("the night button", -1, 56, sky - 2);
        if (postRoom(-1, sky + 1)) {
            commandPost(-1, sky + 1, "/time set 1000",
                "Day mode!", "Tryck f\u00f6r", "morgon igen :)", "");
            dayPostZ = sky + 1;
        } else
            skipped("the day button", -1, 56, sky + 1);

        westExhibits(centre("fixes"));
        line("polished: " + rewritten + " signs rewritten, " + removed + " button signs removed");
    }

    /**
     * Compares exactly four lines and treats a null line as empty; want must hold four entries, as
     * every RETEXT row does.
     */
    private static boolean sameLines(String[] have, String[] want) {
        for (int i = 0; i < 4; i++)
            if (!((have[i] == null ? "" : have[i]).equals(want[i])))
                return false;
        return true;
    }

    /**
     * Air is needed at the post, at z - 1 for its sign, at x - 1 for its button and above it for
     * the lantern. The command block at y 55 replaces ground without a check.
     */
    private boolean postRoom(int x, int z) {
        return free(x, 56, z) && free(x, 56, z - 1) && free(x - 1, 56, z) && free(x, 57, z);
    }

    /**
     * Same shape as teleportPost but with any command; the sign's lines are also read back for
     * measuring.
     */
    private void commandPost(int x, int z, String command, String... lines) {
        set(x, 56, z, log(DARK_OAK), logMeta(DARK_OAK, BARK));
        set(x, 57, z, ModBlocks.LANTERN, 0);
        set(x - 1, 56, z, Blocks.field_150430_aB, 2);
        set(x, 55, z, Blocks.field_150483_bI, 0);
        // Looked up after placing the block. A missing tile entity is reported, and the post is
        // left without command or sign.
        TileEntityCommandBlock block = (TileEntityCommandBlock) world().func_147438_o(x, 55, z);
        if (block == null) {
            problem("no command block at " + x + " " + 55 + " " + z);
            return;
        }
        // The command is set and the tile entity marked changed so the command is saved with the
        // world.
        block.func_145993_a().func_145752_a(command);
        block.func_70296_d();
        set(x, 56, z - 1, Blocks.field_150472_an, 4);
        text(x, 56, z - 1, lines);
        readSign(x, 56, z - 1);
    }

    /** Two exhibits across the walk from the fixes wall: the music player and
     *  the block history. */
    private void westExhibits(int c) {
        // Only on untouched ground.
        List<String> foreign = new ArrayList<>();
        // The box x -13..-4, y 55..63, z c - 10..c + 10 (221 to 241 with fixes at 231) covers both
        // west pavilions from their floor at y 55 to their roof lanterns at y 61.
        int count = pristine(-13, 55, c - 10, -4, 63, c + 10, foreign);
        check("the ground across from the fix wall is untouched desert", count == 0,
            count + " blocks that are not the flat preset" + (foreign.isEmpty() ? "" : ": " + foreign));
        if (count > 0)
            return;
        // m = c - 6 and h = c + 6 give two seven-block pavilions, at z 222..228 and 234..240 with
        // the default layout, with a five-block gap between them.
        int m = c - 6;
        westPavilion(m - 3, m + 3, 4, ACACIA);
        set(-9, 56, m, Blocks.field_150421_aI, 0);
        // Note blocks on both sides of the jukebox.
        set(-9, 56, m - 2, Blocks.field_150323_B, 0);
        set(-9, 56, m + 2, Blocks.field_150323_B, 0);
        westSign(57, m + 2, "Music player!", "Pause menu >", "BTB > Music", "");
        westSign(57, m, "V\u00e4lj vilken l\u00e5t", "du vill h\u00f6ra,", "skippa eller", "stoppa :D");
        westSign(57, m - 2, "Time between", "songs: Normal,", "Shorter eller", "None!");
        westSign(58, m + 1, "None = l\u00e5tarna", "flyter ihop", "med en smooth", "crossfade :D");
        westSign(58, m - 1, "Resource pack-", "l\u00e5tar syns i", "listan, men", "inga discs!");

        int h = c + 6;
        westPavilion(h - 3, h + 3, 4, JUNGLE);
        // A chest of blocks to try the block history on.
        set(-9, 56, h, Blocks.field_150486_ae, 0);
        // The metadata is set after placement to 5, the same value the west wall signs use.
        world().func_72921_c(-9, 56, h, 5, 2);
        TileEntityChest chest = (TileEntityChest) world().func_147438_o(-9, 56, h);
        if (chest != null) {
            chest.func_70299_a(0, new ItemStack(Blocks.field_150336_V, 64));
            chest.func_70299_a(1, new ItemStack(Blocks.field_150359_w, 64));
            chest.func_70299_a(2, new ItemStack(Blocks.field_150344_f, 64, 3));
            chestsPlaced++;
        } else
            problem("no chest at -9 56 " + h);
        westSign(57, h + 2, "Block history!", "Se vem som har", "placat & brutit", "blocks :O");
        westSign(57, h, "/btb inspect", "+ v\u00e4nsterklick", "= blockets", "history");
        westSign(57, h - 2, "/btb rollback", "t:1h undoar", "griefing, med", "preview f\u00f6rst!");
        westSign(58, h + 1, "/btb lookup", "s\u00f6ker i", "historyn, t.ex.", "u:Tamsin t:2d");
        westSign(58, h - 1, "Sparas i 90", "days, f\u00f6r ops.", "Testa med", "chesten :D");

        line("music player exhibit at z " + (m - 3) + ".." + (m + 3) + ", block history at z " + (h - 3)
            + ".." + (h + 3));
    }

    /** A pavilion on the west side of the walk, open towards it. */
    private void westPavilion(int z1, int z2, int wallHeight, int wood) {
        // Mirror of pavilion for the west side: the floor runs x -11..-5 at y 55, the back wall
        // stands at x -12, and posts and a beam ring reach the top. Its lanterns hang on the x -5
        // side, facing the walk.
        Block edge = log(wood);
        int edgeMeta = logMeta(wood, BARK);
        for (int x = -11; x <= -5; x++)
            for (int z = z1; z <= z2; z++) {
                boolean border = x == -11 || x == -5 || z == z1 || z == z2;
                set(x, 55, z, border ? edge : Blocks.field_150344_f, border ? edgeMeta : wood);
            }

        // Back wall.
        fill(-12, 56, z1, -12, 56 + wallHeight - 1, z2, Blocks.field_150344_f, wood);

        int top = 56 + wallHeight;
        for (int x : new int[] { -5, -12 })
            for (int z : new int[] { z1, z2 })
                fill(x, 56, z, x, top - 1, z, edge, edgeMeta);
        for (int z = z1; z <= z2; z++) {
            boolean corner = z == z1 || z == z2;
            set(-5, top, z, edge, corner ? edgeMeta : logMeta(wood, AXIS_Z));
            set(-12, top, z, edge, corner ? edgeMeta : logMeta(wood, AXIS_Z));
        }
        for (int x = -11; x < -5; x++) {
            set(x, top, z1, edge, logMeta(wood, AXIS_X));
            set(x, top, z2, edge, logMeta(wood, AXIS_X));
        }
        // Lanterns hang every four blocks from z1 + 2; a seven-block pavilion gets only one, at z1
        // + 2.
        for (int z = z1 + 2; z <= z2 - 2; z += 4)
            set(-5, top - 1, z, ModBlocks.LANTERN, 1);
        set(-5, top + 1, z1, ModBlocks.LANTERN, 0);
        set(-5, top + 1, z2, ModBlocks.LANTERN, 0);
    }

    /** A wall sign on the west pavilions' back wall, facing the walk. */
    private void westSign(int y, int z, String... lines) {
        set(-11, y, z, Blocks.field_150444_as, 5);
        // The text is also read back into signLines, so measureSigns covers these signs.
        text(-11, y, z, lines);
        readSign(-11, y, z);
    }

    /**
     * Five-row glyphs for the title: each string is one row, top to bottom, and X marks a block.
     * Only the title's characters are keys, so fontBlocks and wallText need every character of
     * their text to be one of them.
     */
    private static final Map<Character, String[]> FONT = new HashMap<>();
    static {
        FONT.put('0', new String[] { "XXX", "X.X", "X.X", "X.X", "XXX" });
        FONT.put('1', new String[] { ".X.", "XX.", ".X.", ".X.", "XXX" });
        FONT.put('3', new String[] { "XXX", "..X", "XXX", "..X", "XXX" });
        FONT.put('7', new String[] { "XXX", "..X", "..X", ".X.", ".X." });
        FONT.put('.', new String[] { ".", ".", ".", ".", "X" });
        FONT.put('A', new String[] { ".X.", "X.X", "XXX", "X.X", "X.X" });
        FONT.put('E', new String[] { "XXX", "X..", "XX.", "X..", "XXX" });
        FONT.put('G', new String[] { "XXXX", "X...", "X.XX", "X..X", "XXXX" });
        FONT.put('H', new String[] { "X.X", "X.X", "XXX", "X.X", "X.X" });
        FONT.put('K', new String[] { "X.X", "X.X", "XX.", "X.X", "X.X" });
        FONT.put('L', new String[] { "X..", "X..", "X..", "X..", "XXX" });
        FONT.put('M', new String[] { "X...X", "XX.XX", "X.X.X", "X...X", "X...X" });
        FONT.put('N', new String[] { "X..X", "XX.X", "X.XX", "X..X", "X..X" });
        FONT.put('O', new String[] { "XXX", "X.X", "X.X", "X.X", "XXX" });
        FONT.put('P', new String[] { "XXX", "X.X", "XXX", "X..", "X.." });
        FONT.put('S', new String[] { "XXX", "X..", "XXX", "..X", "XXX" });
        FONT.put('T', new String[] { "XXX", ".X.", ".X.", ".X.", ".X." });
        FONT.put('U', new String[] { "X.X", "X.X", "X.X", "X.X", "XXX" });
        FONT.put('Y', new String[] { "X.X", "X.X", ".X.", ".X.", ".X." });
    }

    private static int fontBlocks(String text) {
        int blocks = 0;
        for (char ch : text.toCharArray())
            for (String row : FONT.get(ch))
                for (char cell : row.toCharArray())
                    if (cell == 'X')
                        blocks++;
        return blocks;
    }

    /** Writes text in the five-row block font on the pavilion's back wall,
     *  centred on z c, its top row at y top. */
    private void wallText(String text, int top, int c, Block block, int meta) {
        // The width is the sum of the glyph widths plus one gap between each pair, which is what
        // starting at -1 and adding width + 1 per glyph produces. For "ALMOST", 3+3+5+3+3+3 = 20
        // plus 5 gaps is 25, so z starts at c - 12 and ends at c + 12.
        int width = -1;
        for (char ch : text.toCharArray())
            width += FONT.get(ch)[0].length() + 1;
        int z = c - width / 2;
        // Rows go down from y top and columns toward higher z, all at x WALL.
        for (char ch : text.toCharArray()) {
            String[] glyph = FONT.get(ch);
            for (int row = 0; row < 5; row++)
                for (int col = 0; col < glyph[row].length(); col++)
                    if (glyph[row].charAt(col) == 'X')
                        set(WALL, top - row, z + col, block, meta);
            z += glyph[0].length() + 1;
        }
    }

    /**
     * The title pavilion spans c - 17..c + 17 (z -17..17 with the default layout). Its four text
     * lines take y 81..77, 74..70, 68..64 and 62..58 on the back wall.
     */
    private void welcome(int c) {
        pavilion(c - 17, c + 17, TITLE_WALL, BIRCH, false);
        // The title on the back wall: the version in bark, the name in carved melons.
        wallText("1.7.10.13", 81, c, log(DARK_OAK), logMeta(DARK_OAK, BARK));
        wallText("ALMOST", 74, c, ModBlocks.CARVED_MELON, 1);
        wallText("SPOOKY", 68, c, ModBlocks.CARVED_MELON, 1);
        wallText("ENOUGH", 62, c, ModBlocks.CARVED_MELON, 1);
        sign(6, 57, c - 7, "Better Than", "Bountiful", "1.7.10.13", "Showcase!");
        sign(6, 57, c, "\u00a74\u00a7lAlmost", "\u00a74\u00a7lSpooky", "\u00a74\u00a7lEnough", "~ 1.7.10.13 ~");
        sign(6, 57, c + 7, "Allt nytt sedan", "1.7.10.12. G\u00e5", "\u00e5t h\u00f6ger, testa",
            "fr\u00e5n kistorna!");
    }

    // ---- lanterns ----

    private void lanterns(int c) {
        // Shows the lantern three ways: standing on fence posts at z c ± 2, hanging under a spruce
        // plank beam at x 4, and in a frame on the wall. A chest stands at the centre.
        pavilion(c - 3, c + 3, 3, SPRUCE, false);
        // Lanterns standing on fences, and one hanging under a plank beam.
        for (int z : new int[] { c - 2, c + 2 }) {
            fill(2, 56, z, 2, 57, z, Blocks.field_150422_aJ, 0);
            set(2, 58, z, ModBlocks.LANTERN, 0); // on the fence
        }
        fill(4, 56, c - 1, 4, 57, c - 1, Blocks.field_150422_aJ, 0);
        fill(4, 56, c + 1, 4, 57, c + 1, Blocks.field_150422_aJ, 0);
        fill(4, 58, c - 1, 4, 58, c + 1, Blocks.field_150344_f, SPRUCE); // the beam
        set(4, 57, c, ModBlocks.LANTERN, 1); // hanging under the beam
        sign(6, 57, c - 1, "Lyktor!", "8 iron nuggets", "runt en fackla");
        sign(6, 57, c + 1, "H\u00e4ng dem under", "block, staket", "eller galler");
        frame(7, 58, c, new ItemStack(ModBlocks.LANTERN));
        chest(6, c, new ItemStack(ModBlocks.LANTERN, 16),
            new ItemStack(ModItems.IRON_NUGGET, 16), new ItemStack(Blocks.field_150478_aa, 16));
    }

    // ---- bark ----

    private static final int OAK = 0, SPRUCE = 1, BIRCH = 2, JUNGLE = 3, ACACIA = 4, DARK_OAK = 5;
    /**
     * Log metadata keeps the wood in the two low bits and the axis in bits 2 and 3: AXIS_Y is 0,
     * AXIS_X 4, AXIS_Z 8 and BARK 12.
     */
    private static final int AXIS_Y = 0 << 2, AXIS_X = 1 << 2, AXIS_Z = 2 << 2, BARK = 3 << 2;

    /**
     * The six woods stand in a row at x 3 as bark and at x 1 as upright logs. The offset skips z
     * c, so they fill c - 3..c - 1 and c + 1..c + 3.
     */
    private void bark(int c) {
        pavilion(c - 3, c + 3, 3, OAK, false);
        // Every wood as bark, and behind it as an upright log.
        for (int i = 0; i < 6; i++) {
            set(3, 56, c - 3 + i + (i >= 3 ? 1 : 0), log(i), logMeta(i, BARK));
            set(1, 56, c - 3 + i + (i >= 3 ? 1 : 0), log(i), logMeta(i, AXIS_Y));
        }
        sign(6, 57, c - 1, "Bark!", "4 stockar i en", "ruta = 3 bark,", "alla 6 tr\u00e4slag");
        sign(6, 57, c + 1, "Hela showcasen", "\u00e4r byggd av", "bark och", "lyktor :D");
        chest(6, c, bark(OAK, 16), bark(SPRUCE, 16), bark(BIRCH, 16),
            bark(JUNGLE, 16), bark(ACACIA, 16), bark(DARK_OAK, 16));
    }

    // ---- lectern: the book, its page, the comparator ----

    /** Where the lectern stands, found by turnLecternPage. */
    private int[] lecternAt;

    /**
     * The lectern at (3, 56, c) gets the five-page book, with lamps at z c ± 1 and a comparator at
     * x 4 feeding dust at x 5. turnLecternPage and lecternAfterTurn test exactly these spots.
     */
    private void lectern(int c) {
        pavilion(c - 3, c + 3, 3, DARK_OAK, false);
        set(3, 56, c, ModBlocks.LECTERN, 3);
        TileEntityLectern lectern = (TileEntityLectern) world().func_147438_o(3, 56, c);
        // A null tile entity is reported instead of thrown, leaving the lectern empty; checks then
        // finds no book.
        if (lectern != null)
            lectern.setBook(book());
        else
            problem("no lectern tile entity");
        // Lamps on both sides: a page turn flashes them.
        set(3, 56, c - 1, Blocks.field_150379_bu, 0);
        set(3, 56, c + 1, Blocks.field_150379_bu, 0);
        // The comparator reads the page; the dust after it carries the signal.
        set(4, 56, c, Blocks.field_150441_bU, 1);
        set(5, 56, c, Blocks.field_150488_af, 0);
        sign(6, 57, c - 2, "Talarstol!", "L\u00e4gg en bok p\u00e5", "den. Bl\u00e4ddra =", "redstone-puls");
        sign(6, 57, c + 2, "Komparatorn", "visar vilken", "sida boken", "st\u00e5r p\u00e5");
        chest(6, c + 1, new ItemStack(ModBlocks.LECTERN, 4), book(),
            new ItemStack(Items.field_151099_bA), new ItemStack(Blocks.field_150379_bu, 4),
            new ItemStack(Items.field_151132_bS, 4), new ItemStack(Items.field_151137_ax, 16));
    }

    /**
     * Makes a new written book on each call, with a title, an author and five pages. checks
     * expects five pages and this exact title on the lectern's book.
     */
    private ItemStack book() {
        ItemStack book = new ItemStack(Items.field_151164_bB);
        NBTTagCompound tag = new NBTTagCompound();
        tag.func_74778_a("title", "BTB 1.7.10.13");
        tag.func_74778_a("author", "BTB");
        NBTTagList pages = new NBTTagList();
        String[] text = {
            "Better Than Bountiful\n1.7.10.13\n\"Almost Spooky Enough\"\n\nAllt nytt i den h\u00e4r versionen. G\u00e5 l\u00e4ngs raden av utst\u00e4llningar f\u00f6r att se det!",
            "Block och saker:\n- Lyktor\n- Bark\n- Talarstol\n- M\u00e5lardukar\n- Str\u00e5hatt\n- Minecart-hj\u00e4lm\n- Urholkad melon\n- F\u00e5gelskr\u00e4mma\n- B\u00e5t med kista\n- B\u00e5t med ugn",
            "V\u00e4rlden:\n- Fladdermusflockar\n- Dimma\n- Sandstormar\n- Beta-regioner\n- Regn som l\u00e5ter p\u00e5 pl\u00e5t, glas, tr\u00e4 och l\u00f6v\n- Tr\u00e4skp\u00f6lar\n- Nya stj\u00e4rnbilder",
            "\u00d6vrigt:\n- Receptbok\n- BTB-inst\u00e4llningar\n- \u00c4ldre texturer\n- Beta-ljud\n- Rid genom portaler\n- Pilar fastnar d\u00e4r de tr\u00e4ffar\n- Massor av fixar!",
            "Tips: bl\u00e4ddra i boken s\u00e5 blinkar lamporna bredvid talarstolen, och redstonen efter komparatorn lyser starkare ju l\u00e4ngre in i boken du \u00e4r :D",
        };
        for (String page : text)
            pages.func_74742_a(new NBTTagString(page));
        tag.func_74782_a("pages", pages);
        book.func_77982_d(tag);
        return book;
    }

    // ---- canvas: a painted, locked canvas and a vanilla painting ----

    private void canvas(int c) {
        // The pavilion's span, c - 5..c + 6, leaves room for a 4x4 canvas near the centre and a
        // painting at c + 4. checks wants one painted canvas whose id has a picture file, so the
        // file is written and the id set before the canvas is spawned.
        pavilion(c - 5, c + 6, 6, BIRCH, false);
        // The picture goes to disk under a new canvas id; the canvas on the
        // wall shows it, locked.
        long id = ServerCanvasManager.newCanvasId();
        File picture = new File(DimensionManager.getCurrentSaveRootDirectory(),
            "btb_paintings/" + id + ".png");
        try {
            // mkdirs creates btb_paintings under the save root if needed. A failed write is only a
            // build problem, and checks will then find no file.
            picture.getParentFile().mkdirs();
            ImageIO.write(batNight(512, 512), "png", picture);
        } catch (Exception failure) {
            problem("picture not written: " + failure);
        }
        // Candidates are tried in order, one block up or one block toward higher z, and the first
        // that passes the surface test is kept.
        EntityCanvas canvas = null;
        // The first spot on the back wall with room for a 4x4 canvas.
        for (int[] tile : new int[][] { { 58, c - 1 }, { 59, c - 1 }, { 58, c }, { 59, c } }) {
            EntityCanvas candidate = new EntityCanvas(world(), 7, tile[0], tile[1], 1, 4, 4);
            if (candidate.func_70518_d()) {
                canvas = candidate;
                break;
            }
        }
        if (canvas == null)
            problem("no room for the canvas");
        else {
            canvas.setCanvasId(id);   // shows the bat-night picture already there
            canvas.setOwner(TALVATRA, "Tamsin");
            canvas.setBottomColor(CanvasColors.dye(0));
            // The mask starts at 0 and gains one dye per call to CanvasColors.with, for each index
            // in the list.
            int palette = 0;
            for (int dye : new int[] { 0, 2, 3, 4, 5, 8, 11, 14, 15 })
                palette = CanvasColors.with(palette, dye);
            canvas.setPaletteMask(palette);
            canvas.setTitle("Fladdermusnatt");
            canvas.setPainted(true);
            canvas.setLocked(true);
            spawn(canvas);
        }

        // Hung on the same wall at c + 4, tested like the canvas and reported if it does not fit.
        EntityPainting painting = new EntityPainting(world(), 7, 58, c + 4, 1);
        painting.field_70522_e = EntityPainting.EnumArt.Bust;
        painting.func_82328_a(1);
        if (painting.func_70518_d())
            spawn(painting);
        else
            problem("no room for the painting");

        // Seventeen slots: sixteen dye stacks in slots 0..15, each with damage equal to its slot,
        // which is exactly what checks counts as the one full chest, then one more stack in slot
        // 16.
        ItemStack[] stuff = new ItemStack[17];
        for (int dye = 0; dye < 16; dye++)
            stuff[dye] = new ItemStack(Items.field_151100_aR, 16, dye);
        stuff[16] = new ItemStack(Items.field_151159_an, 8);
        chest(6, c + 4, stuff);
        sign(6, 57, c - 4, "M\u00e5la tavlor!", "H\u00f6gerklicka en", "tavla med f\u00e4rg");
        sign(6, 57, c + 2, "Kistan har", "tavlor & alla", "16 f\u00e4rger. L\u00e5s", "& signera sen!");
    }

    /** The canvas picture: a night sky with stars and the moon, hills, a dune,
     *  a cave mouth with a glowing lantern, and bats. A 64x64 grid of colours
     *  scaled up to width x height. */
    private static BufferedImage batNight(int width, int height) {
        // Each grid cell becomes a px by px square, with px = width / 64, so 8 for 512. Height is
        // read through the same px, so height may not exceed width or the last rows would index
        // past the grid. Layers are painted back to front: sky, stars, moon, hills, dune, cave,
        // glow, lantern, bats.
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        int cells = 64, px = width / cells;
        int[][] grid = new int[cells][cells];
        // Night sky bands.
        for (int y = 0; y < cells; y++) {
            // Colour rises toward the ground: row 0 is (12, 14, 42) and row 44 is (42, 30, 74);
            // the lower rows rise further but are mostly covered by the hills.
            double t = y / 44.0;
            int r = (int) (12 + 30 * t), g = (int) (14 + 16 * t), b = (int) (42 + 32 * t);
            for (int x = 0; x < cells; x++)
                grid[y][x] = rgb(r, g, b);
        }
        // The fixed seed gives the same stars every time, so every built canvas shows the same
        // picture.
        Random flipAt = new Random(1013);
        // Stars in the upper half, a few bluish ones.
        for (int i = 0; i < 46; i++) {
            int x = flipAt.nextInt(cells), y = flipAt.nextInt(36);
            grid[y][x] = flipAt.nextInt(3) == 0 ? rgb(200, 210, 255) : rgb(232, 230, 200);
        }
        // The moon, with four craters.
        for (int y = 0; y < cells; y++)
            for (int x = 0; x < cells; x++) {
                // Cells closer than 6 to the centre (47.5, 12.5) get the bright face, those from 6
                // to 7 the darker rim.
                double d = Math.hypot(x - 47.5, y - 12.5);
                if (d < 7)
                    grid[y][x] = d < 6 ? rgb(240, 236, 210) : rgb(214, 210, 186);
            }
        for (int[] crater : new int[][] { { 45, 10 }, { 49, 14 }, { 50, 9 }, { 44, 15 } })
            grid[crater[1]][crater[0]] = rgb(216, 212, 188);
        // Hills: a dark far range with ragged tops, then a green foreground one.
        for (int x = 0; x < cells; x++) {
            // Two sine waves make the far range's top row wobble between about 37 and 47, and
            // everything below it is filled.
            int back = (int) Math.round(42 - 3.0 * Math.sin(x / 7.0) - 2.0 * Math.sin(x / 3.1));
            for (int y = back; y < cells; y++)
                grid[y][x] = rgb(30, 34, 44);
            // The foreground hill rises only for x below 30: its top is row 30 at x 13 and row 35
            // at x 0. From x 30 on the top is 64, so its fill draws nothing there.
            int hill = x < 30 ? (int) Math.round(30 + 0.012 * (x - 13) * (x - 13) * 2.4) : cells;
            for (int y = Math.max(0, hill); y < cells; y++)
                grid[y][x] = rgb(46, 52, 36);
            // A sand dune in the near foreground.
            int dune = (int) Math.round(54 + 2 * Math.sin(x / 6.0 + 1.0));
            // The dune's top is row 54 ± 2, so it covers the bottom eight to twelve rows.
            for (int y = dune; y < cells; y++)
                grid[y][x] = rgb(122, 104, 66);
        }
        // The cave mouth.
        for (int y = 44; y < 54; y++)
            for (int x = 10; x < 20; x++) {
                // An ellipse 4.5 wide and 8 tall centred on row 53. Within rows 44..53 only its
                // upper half is drawn, an arch open at the bottom.
                double d = Math.hypot((x - 14.5) / 4.5, (y - 53) / 8.0);
                if (d < 1)
                    grid[y][x] = rgb(8, 8, 10);
            }
        for (int y = 41; y < 55; y++)
            for (int x = 15; x < 29; x++) {
                // Warm lantern glow, fading with distance.
                double d = Math.hypot(x - 22.0, y - 47.0);
                // Blends toward warm orange by at most 35% at the centre, fading to 0 at distance
                // 6. A hill cell (46, 52, 36) at d = 0 would become about (119, 100, 54).
                if (d < 6)
                    grid[y][x] = blend(grid[y][x], rgb(255, 190, 90), 0.35 * (1 - d / 6.0));
            }
        // The lantern itself.
        grid[45][22] = rgb(40, 40, 48);  // top
        grid[46][21] = rgb(40, 40, 48);  // cage
        grid[46][23] = rgb(40, 40, 48);
        grid[46][22] = rgb(255, 214, 110); // glowing core
        grid[47][22] = rgb(255, 196, 90);
        grid[48][22] = rgb(40, 40, 48);  // base
        // Nine bats in the sky.
        String[] bat = { "X.....X", "XX.X.XX", ".XXXXX.", "..X.X.." };
        int[][] bats = { { 41, 10 }, { 51, 16 }, { 36, 20 }, { 46, 22 }, { 56, 25 },
            { 30, 14 }, { 54, 6 }, { 39, 28 }, { 24, 22 } };
        // Each bat is a 7x4 pattern with its top-left at the listed (x, y). The farthest, at (56,
        // 25), reaches column 62, inside the 64-cell grid.
        for (int[] at : bats)
            for (int dy = 0; dy < bat.length; dy++)
                for (int dx = 0; dx < bat[dy].length(); dx++)
                    if (bat[dy].charAt(dx) == 'X')
                        grid[at[1] + dy][at[0] + dx] = rgb(16, 12, 22);
        for (int y = 0; y < height; y++)
            for (int x = 0; x < width; x++)
                image.setRGB(x, y, grid[y / px][x / px]);
        return image;
    }

    /**
     * Clamps only the top end; callers pass non-negative values, and a value over 255 would
     * otherwise spill into the next channel.
     */
    private static int rgb(int r, int g, int b) {
        return (Math.min(r, 255) << 16) | (Math.min(g, 255) << 8) | Math.min(b, 255);
    }

    /**
     * Mixes each channel linearly, with share as the glow's weight: 0 keeps base and 1 gives glow.
     * Results are truncated toward zero.
     */
    private static int blend(int base, int glow, double share) {
        int r = (int) (((base >> 16) & 255) * (1 - share) + ((glow >> 16) & 255) * share);
        int g = (int) (((base >> 8) & 255) * (1 - share) + ((glow >> 8) & 255) * share);
        int b = (int) ((base & 255) * (1 - share) + (glow & 255) * share);
        return rgb(r, g, b);
    }

    // ---- headgear: straw hat and minecart helmet ----

    private void headgear(int c) {
        // Three straw hats go into frames, plain, blue and red, with the colour set through the
        // armour item's colour call. A fourth frame holds another item, and the cauldron is placed
        // at metadata 3, the level checks expects. The chest gets copies of the coloured stacks.
        pavilion(c - 3, c + 3, 3, JUNGLE, false);
        ItemArmor hat = (ItemArmor) ModItems.STRAW_HAT;
        ItemStack blue = new ItemStack(hat);
        hat.func_82813_b(blue, 0x3B5BD6);
        ItemStack red = new ItemStack(hat);
        hat.func_82813_b(red, 0xB02E26);
        frame(7, 58, c - 2, new ItemStack(hat));
        frame(7, 58, c - 1, blue);
        frame(7, 58, c, red);
        frame(7, 58, c + 2, new ItemStack(Items.field_151143_au));
        // A full cauldron to wash the dyed hats in.
        set(2, 56, c - 2, Blocks.field_150383_bp, 3);
        sign(6, 57, c - 2, "Str\u00e5hatt av", "5 vete! F\u00e4rga", "som l\u00e4der &", "tv\u00e4tta i kittel");
        sign(6, 57, c + 2, "Minecart-hj\u00e4lm!", "Pilar studsar", "mot huvudet,", "ingen sprint :P");
        chest(6, c, new ItemStack(hat), blue.func_77946_l(), red.func_77946_l(),
            new ItemStack(Items.field_151143_au), new ItemStack(Items.field_151015_O, 10),
            new ItemStack(Items.field_151100_aR, 8, 4), new ItemStack(Items.field_151100_aR, 8, 1),
            new ItemStack(Items.field_151131_as));
    }

    // ---- melons: carved melons ----

    private void melons(int c) {
        // A plain melon block at c - 2 stands beside carved melons at c and a stack of two at c +
        // 2. These are at x 2, away from the title wall that checks counts carved melons on.
        pavilion(c - 3, c + 3, 3, ACACIA, false);
        set(2, 56, c - 2, Blocks.field_150440_ba, 0);
        set(2, 56, c, ModBlocks.CARVED_MELON, 1);
        set(2, 56, c + 2, ModBlocks.CARVED_MELON, 1);
        set(2, 57, c + 2, ModBlocks.CARVED_MELON, 1);
        frame(7, 58, c, new ItemStack(Items.field_151097_aZ));
        sign(6, 57, c - 1, "Klipp meloner", "med sax! B\u00e4r", "dem som en", "pumpa :D");
        sign(6, 57, c + 1, "Endermen blir", "inte arga om du", "har melonen p\u00e5", "huvudet!");
        chest(6, c, new ItemStack(Blocks.field_150440_ba, 8),
            new ItemStack(ModBlocks.CARVED_MELON, 4), new ItemStack(Items.field_151097_aZ));
    }

    // ---- scarecrow: three-block scarecrow in a wheat field ----

    private void scarecrow(int c) {
        // A 5x5 wheat field on farmland at x 1..5, z c - 2..c + 2, with three water tiles cut in
        // and the crop above each cleared. The scarecrow is three stacked blocks at (3, c), one
        // per part index, on sandstone that replaces the farmland there.
        pavilion(c - 3, c + 3, 3, OAK, false);
        // A 5x5 field of ripe wheat on moist farmland, watered from three tiles.
        for (int x = 1; x <= 5; x++)
            for (int z = c - 2; z <= c + 2; z++) {
                set(x, 55, z, Blocks.field_150458_ak, 7);
                set(x, 56, z, Blocks.field_150464_aj, 7);
            }
        for (int[] water : new int[][] { { 1, c }, { 5, c - 2 }, { 5, c + 2 } }) {
            set(water[0], 55, water[1], Blocks.field_150355_j, 0);
            set(water[0], 56, water[1], Blocks.field_150350_a, 0);
        }
        // The scarecrow stands on sandstone in the middle.
        set(3, 55, c, Blocks.field_150322_A, 0);
        for (int part = 0; part < 3; part++)
            set(3, 56 + part, c, ModBlocks.SCARECROW, BlockScarecrow.meta(part, 1));
        sign(6, 57, c - 1, "F\u00e5gelskr\u00e4mma!", "Inga monster", "spawnar inom", "8 block");
        sign(6, 57, c + 1, "Endermen tar", "inga block och", "ingen trampar", "s\u00f6nder \u00e5kern");
        chest(6, c, new ItemStack(ModBlocks.SCARECROW, 4));
    }

    // ---- recipeBook: crafting table, furnace and brewing stand ----

    private void recipeBook(int c) {
        // Three work blocks and two signs, with no chest; this is one of the exhibits that leave
        // CHESTS at 13 rather than one per exhibit.
        pavilion(c - 3, c + 3, 3, SPRUCE, false);
        set(2, 56, c - 1, Blocks.field_150462_ai, 0);
        set(2, 56, c + 1, Blocks.field_150460_al, 4);
        set(4, 56, c, Blocks.field_150382_bo, 0);
        sign(6, 57, c - 1, "Receptbok!", "I inventoryt,", "arbetsb\u00e4nk, ugn", "& bryggst\u00e4ll");
        sign(6, 57, c + 1, "Klicka ett", "recept s\u00e5 l\u00e4ggs", "det i rutn\u00e4tet");
    }

    // ---- wallsAndGates: walls, fences and the Nether brick gate ----

    private void wallsAndGates(int c) {
        // Two rows from z c - 4 to c + 4, at x 2 and at x 4, each broken by a gate at z c.
        pavilion(c - 5, c + 5, 3, BIRCH, false);
        // A cobblestone wall and a Nether brick fence, each with a gate in the middle.
        for (int z = c - 4; z <= c + 4; z++)
            if (z == c) {
                set(2, 56, z, Blocks.field_150396_be, 1);
                set(4, 56, z, ModBlocks.NETHER_FENCE_GATE, 1);
            } else {
                set(2, 56, z, Blocks.field_150463_bK, 0);
                set(4, 56, z, Blocks.field_150386_bk, 0);
            }
        sign(6, 57, c - 2, "Murar & staket", "ansluter till", "alla grindar!");
        sign(6, 57, c + 2, "\u00c4ven Nether-", "tegelgrinden");
        chest(6, c, new ItemStack(ModBlocks.NETHER_FENCE_GATE, 8),
            new ItemStack(Blocks.field_150386_bk, 32), new ItemStack(Blocks.field_150396_be, 8),
            new ItemStack(Blocks.field_150463_bK, 32), new ItemStack(Blocks.field_150463_bK, 32, 1));
    }

    // ---- oldTextures: blocks that have older textures ----

    private void oldTextures(int c) {
        // The only pavilion with stoneWall set, so its back wall is stone brick, and betaLooks
        // places its signs only with that block behind them. Its span c - 8..c + 9 fits the
        // sixteen wools at z c - 7..c + 8.
        pavilion(c - 8, c + 9, 3, OAK, true);
        // All sixteen wools along the back wall.
        for (int i = 0; i < 16; i++)
            set(7, 56, c - 7 + i, Blocks.field_150325_L, i);
        // Lava, fire on netherrack, grass with a flower, lapis, iron and gravel.
        set(2, 55, c - 5, Blocks.field_150353_l, 0);
        set(4, 55, c - 5, Blocks.field_150424_aL, 0);
        set(4, 56, c - 5, Blocks.field_150480_ab, 0);
        set(2, 55, c - 1, Blocks.field_150349_c, 0);
        set(2, 56, c - 1, Blocks.field_150328_O, 0);
        set(3, 56, c - 1, Blocks.field_150368_y, 0);
        set(4, 56, c - 1, Blocks.field_150339_S, 0);
        set(5, 56, c - 1, Blocks.field_150351_n, 0);
        // A dispenser and a spawner that never wakes.
        set(3, 56, c + 2, Blocks.field_150367_z, 4);
        set(4, 56, c + 2, Blocks.field_150474_ac, 0);
        // The range goes through NBT: the spawner is written to a tag, RequiredPlayerRange is set
        // to 0 and the tag is read back. checks reads the same tag value to confirm 0.
        TileEntityMobSpawner spawner = (TileEntityMobSpawner) world().func_147438_o(4, 56, c + 2);
        if (spawner != null) {
            spawner.func_145881_a().func_98272_a("Pig");
            // The player range is set through NBT.
            NBTTagCompound tag = new NBTTagCompound();
            spawner.func_145841_b(tag);
            tag.func_74777_a("RequiredPlayerRange", (short) 0);
            spawner.func_145839_a(tag);
        }
        // A water pool at ground level, x 2..4, z c + 5..c + 6.
        fill(2, 55, c + 5, 4, 55, c + 6, Blocks.field_150355_j, 0);
        frame(7, 57, c + 4, new ItemStack(Items.field_151100_aR, 1, 3)); // cocoa beans
        sign(6, 57, c - 4, "\u00c4ldre texturer!", "Pausmenyn > BTB", "> fliken med", "samma namn");
        sign(6, 57, c, "Gammal lava &", "lapis p\u00e5 som", "standard, Beta-", "saker av");
        sign(6, 58, c + 7, "Beta-ull, j\u00e4rn,", "kakao, vatten,", "eld & portal", "g\u00e5r att sl\u00e5 p\u00e5");
    }

    // ---- boats: chest boat and furnace boat in a pool ----

    private void boats(int c) {
        // The pool has jungle planks at y 54 under water at y 55, over x 1..5 and z c - 6..c + 6.
        // Both boats start at y 55.5 in it, three blocks either side of the centre, and checks
        // counts a boat as afloat when there is water at its block or the one below.
        pavilion(c - 7, c + 7, 3, JUNGLE, false);
        fill(1, 54, c - 6, 5, 54, c + 6, Blocks.field_150344_f, JUNGLE);
        fill(1, 55, c - 6, 5, 55, c + 6, Blocks.field_150355_j, 0);
        spawn(new EntityChestBoat(world(), 3.0, 55.5, c - 3.0));
        spawn(new EntityFurnaceBoat(world(), 3.0, 55.5, c + 3.0));
        frame(7, 58, c, new ItemStack(Items.field_151044_h));
        sign(6, 57, c - 3, "B\u00e5t med kista!", "Smyg-h\u00f6gerklick", "\u00f6ppnar kistan,", "E n\u00e4r du sitter");
        sign(6, 57, c + 3, "B\u00e5t med ugn!", "Kol, tr\u00e4kol", "eller lava s\u00e5", "k\u00f6r den sj\u00e4lv!");
        chest(6, c, new ItemStack(ModItems.CHEST_BOAT), new ItemStack(ModItems.FURNACE_BOAT),
            new ItemStack(Items.field_151044_h, 16), new ItemStack(Items.field_151044_h, 16, 1),
            new ItemStack(Items.field_151129_at));
    }

    // ---- portal: a lit portal and a saddled horse in a pen ----

    private void portal(int c) {
        // Obsidian frame at x 5 from z c - 1 to c + 2 and y 56 to 60, leaving an inside two wide
        // and three tall: the six portal blocks checks expects. The pen in front runs over x 1..4
        // on the same z, with its gates at x 4 on z c and c + 1.
        pavilion(c - 6, c + 4, 6, DARK_OAK, false);
        int z1 = c - 1, z2 = c + 2;
        fill(5, 56, z1, 5, 56, z2, Blocks.field_150343_Z, 0);
        fill(5, 60, z1, 5, 60, z2, Blocks.field_150343_Z, 0);
        fill(5, 57, z1, 5, 59, z1, Blocks.field_150343_Z, 0);
        fill(5, 57, z2, 5, 59, z2, Blocks.field_150343_Z, 0);
        // Lighting starts inside the frame; if it fails, that is a build problem, not an
        // exception.
        if (!Blocks.field_150427_aO.func_150000_e(world(), 5, 57, z1 + 1))
            problem("the portal did not light");
        // The pen in front of the portal, gates on the walk side.
        for (int x = 1; x <= 4; x++) {
            set(x, 56, z1, Blocks.field_150422_aJ, 0);
            set(x, 56, z2, Blocks.field_150422_aJ, 0);
        }
        for (int z = z1 + 1; z <= z2 - 1; z++) {
            set(1, 56, z, Blocks.field_150422_aJ, 0);
            set(4, 56, z, Blocks.field_150396_be, 1);
        }
        // The horse stands inside the pen at (3, 56, c + 1). The calls that follow set its type,
        // variant, tame flag, owner UUID and name.
        EntityHorse horse = new EntityHorse(world());
        horse.func_70012_b(3.0, 56.0, c + 1.0, -90.0f, 0.0f);
        horse.func_110214_p(0);
        horse.func_110235_q(2);
        horse.func_110234_j(true);
        horse.func_152120_b(TALVATRA.toString());
        horse.func_94058_c("Blixten");
        horse.func_110163_bv();
        // Saddled through its NBT.
        NBTTagCompound saddled = new NBTTagCompound();
        // The horse's state is written to a fresh tag, a saddle item added and the tag read back,
        // so the horse takes the saddle as if loaded from a save.
        horse.func_70109_d(saddled);
        saddled.func_74782_a("SaddleItem", new ItemStack(Items.field_151141_av).func_77955_b(new NBTTagCompound()));
        horse.func_70020_e(saddled);
        spawn(horse);
        sign(6, 57, c - 4, "Rid genom", "portalen!", "H\u00e4sten f\u00f6ljer", "med till Nether");
        sign(6, 57, c + 3, "\u00d6ppna grindarna", "och rid in. Du", "sitter kvar p\u00e5", "andra sidan :D");
        chest(6, c - 3, new ItemStack(Items.field_151141_av),
            new ItemStack(Items.field_151058_ca, 2), new ItemStack(Items.field_151063_bx, 4, 100),
            new ItemStack(Items.field_151033_d), new ItemStack(Blocks.field_150343_Z, 10));
    }

    // ---- weather: fog and sandstorms ----

    private void weather(int c) {
        // Signs only; the exhibit points at a command and at weather, with nothing to place.
        pavilion(c - 3, c + 3, 3, ACACIA, false);
        sign(6, 57, c - 1, "Nytt v\u00e4der:", "dimma!", "/weather fog");
        sign(6, 57, c + 1, "Regn i \u00f6knen =", "sandstorm!", "Testa /weather", "rain h\u00e4r :D");
    }

    // ---- betaRegions: Beta regions and the cyan flower ----

    private void betaRegions(int c) {
        // Grass under a row of five cyan flowers at x 2, plus a flower pot at (4, 56, c). checks
        // expects this to be the only pot and to hold the cyan flower.
        pavilion(c - 3, c + 3, 3, OAK, false);
        // A row of cyan flowers on grass, and one in a pot.
        for (int z = c - 2; z <= c + 2; z++) {
            set(2, 55, z, Blocks.field_150349_c, 0);
            set(2, 56, z, ModBlocks.CYAN_FLOWER, 0);
        }
        set(4, 56, c, Blocks.field_150457_bL, 0);
        TileEntityFlowerPot pot = (TileEntityFlowerPot) world().func_147438_o(4, 56, c);
        if (pot != null) {
            // The pot's item is set, then the tile entity is marked changed and the block marked
            // for an update so clients redraw it.
            pot.func_145964_a(Item.func_150898_a(ModBlocks.CYAN_FLOWER), 0);
            pot.func_70296_d();
            world().func_147471_g(4, 56, c);
        }
        sign(6, 57, c - 2, "Beta-regioner!", "S\u00e4llsynta Beta", "1.7.3-omr\u00e5den", "i nya v\u00e4rldar");
        sign(6, 57, c, "Beta-terr\u00e4ng,", "m\u00f6rkare n\u00e4tter,", "grottor, v\u00e4der", "& en hemlis ;)");
        sign(6, 57, c + 2, "Prestation:", "Back in Beta");
        chest(6, c + 1, new ItemStack(ModBlocks.CYAN_FLOWER, 16),
            new ItemStack(Items.field_151162_bE, 4));
    }

    // ---- fixes: one sign per fix ----

    private void fixes(int c) {
        // Sixteen panels in two rows. Panel i goes to z c - 7 + (i % 8) * 2, every other block
        // from c - 7 to c + 7, with the first eight at y 58 and the rest at y 57. The chest sits
        // below them at z c.
        pavilion(c - 8, c + 8, 4, SPRUCE, false);
        // Two rows of eight signs.
        String[][] panels = {
            { "Pilar fastnar", "d\u00e4r de tr\u00e4ffar,", "\u00e4ven p\u00e5 mobs!" },
            { "Inst\u00e4llningar:", "BTB-knappen i", "pausmenyn!" },
            { "Kitteln f\u00e4rgar", "mattor ocks\u00e5!" },
            { "Creepers kan", "inte spr\u00e4nga", "ramar & tavlor" },
            { "Pumpa p\u00e5", "huvudet ger", "rustning p\u00e5", "riktigt nu" },
            { "H\u00e4st\u00e4gg ger", "alltid en h\u00e4st,", "aldrig \u00e5sna" },
            { "Fyrverkerisvans", "kostar en", "diamantklump &", "har eget ljud!" },
            { "D\u00f6rrljud l\u00e5ter", "r\u00e4tt f\u00f6r alla", "i multiplayer" },
            { "Ugnsvagnen", "k\u00f6r fortare:", "6 m/s ensam,", "7,8 m/s med tv\u00e5" },
            { "Beta-ljud: oof,", "steg & mobljud", "(inst\u00e4llning)" },
            { "Tr\u00e4skmarker har", "sm\u00e5 vatten-", "p\u00f6lar igen!" },
            { "Kameran st\u00e5r", "r\u00e4tt p\u00e5 halv-", "plattor &", "staket" },
            { "Sv\u00e5righet p\u00e5", "servrar: bara", "server\u00e4garen", "kan \u00e4ndra den" },
            { "Kistor under", "glas g\u00e5r att", "\u00f6ppna igen" },
            { "Ingen x-ray n\u00e4r", "ett block \u00e5ker", "in i huvudet" },
            { "Ugnsb\u00e5ten", "knastrar n\u00e4r", "den k\u00f6r" },
        };
        for (int i = 0; i < panels.length; i++) {
            int z = c - 7 + (i % 8) * 2;
            int y = i < 8 ? 58 : 57;
            sign(6, y, z, panels[i]);
        }
        chest(6, c, new ItemStack(Items.field_151031_f), new ItemStack(Items.field_151032_g, 64),
            new ItemStack(Blocks.field_150423_aK, 2), new ItemStack(Items.field_151160_bD, 4),
            new ItemStack(Items.field_151063_bx, 4, 100), new ItemStack(Blocks.field_150404_cg, 8),
            new ItemStack(Items.field_151066_bu),
            new ItemStack(Items.field_151100_aR, 8, 14));
    }

    // ---- batCave: a hill with a lit cave and a bat colony ----

    private void batCave(int c) {
        // A stepped dirt hill with a cave and a tunnel to the walk, grass on its open top,
        // lanterns inside and ten bats in the cave. hz = c - 10, which is 245 with batcave at 255.
        // No pavilion is built here, which is why exhibitGround lets this exhibit reach x 23.
        int hz = c - 10; // the hill's north edge
        for (int layer = 0; layer <= 12; layer++) {
            // The hill shrinks by one block on every side each two layers: layer 0 covers x 0..23,
            // z hz..hz + 19, and layer 12 at y 68 only x 6..17, z hz + 6..hz + 13.
            int s = layer / 2;
            fill(s, 56 + layer, hz + s, 23 - s, 56 + layer, hz + 19 - s, Blocks.field_150346_d, 0);
        }
        fill(11, 57, hz + 6, 20, 62, hz + 13, Blocks.field_150350_a, 0); // cave
        fill(0, 57, hz + 8, 10, 62, hz + 11, Blocks.field_150350_a, 0); // tunnel to the walk
        // Scans each column down from y 68 to its first dirt block, which becomes grass only if
        // air is above it, then stops. Dirt under the cave roof therefore stays dirt.
        for (int x = 0; x <= 23; x++)
            for (int z = hz; z <= hz + 19; z++)
                for (int y = 68; y >= 56; y--)
                    if (world().func_147439_a(x, y, z) == Blocks.field_150346_d) {
                        // Grass only on the open surface.
                        if (world().func_147437_c(x, y + 1, z))
                            set(x, y, z, Blocks.field_150349_c, 0);
                        break;
                    }
        // Six lanterns hang at y 62, the top of the hollow: two in the tunnel and four at the
        // cave's corners. Two more stand on the cave floor.
        for (int[] at : new int[][] { { 4, hz + 9 }, { 8, hz + 10 },
            { 11, hz + 6 }, { 11, hz + 13 },
            { 20, hz + 6 }, { 20, hz + 13 } })
            set(at[0], 62, at[1], ModBlocks.LANTERN, 1);
        set(13, 57, hz + 8, ModBlocks.LANTERN, 0);
        set(18, 57, hz + 11, ModBlocks.LANTERN, 0);
        post(-2, 56, hz + 4, "Fladderm\u00f6ss bor", "vid grottkanter", "& flyger ut i", "skymningen!");
        post(-2, 56, hz + 15, "Inte alla bor", "i kolonin. En", "del hittar hem", "senare");
        chest(-1, hz + 6, new ItemStack(Items.field_151063_bx, 16, 65), new ItemStack(ModBlocks.LANTERN, 8));
        // Ten bats in the cave, made to join the colony.
        BatColonies.joinAlwaysForTest = true;
        // The flag set above stays on until advance step 3 clears it, and finish clears it again.
        int bats = 0;
        for (int i = 0; i < 10; i++) {
            // Each entity is placed at (15.5, 58, hz + 9.5), inside the cave. Only results that
            // are bats are counted, so a failed spawn shows as fewer than ten in the line.
            Entity bat = ItemMonsterPlacer.func_77840_a(world(), 65, 15.5, 58.0, hz + 9.5);
            if (bat instanceof EntityBat) {
                ((EntityBat) bat).func_110163_bv();
                bats++;
            }
        }
        line("bat cave: " + bats + " bats spawned");
    }

    // ---- sky: the new constellations ----

    private void sky(int c) {
        // Four signs at z c - 3, c - 1, c + 1 and c + 3; polish later adds the night and day posts
        // at z c - 2 and c + 1, on the walk side at x -1.
        pavilion(c - 4, c + 4, 3, DARK_OAK, false);
        sign(6, 57, c - 3, "Nya p\u00e5 himlen:", "\u00d6rnen, Jungfrun", "Draken & Lambda", "Orionis-hopen");
        sign(6, 57, c - 1, "Smyg & sikta p\u00e5", "en stj\u00e4rna s\u00e5", "visas namnet!");
        sign(6, 57, c + 1, "Celestial", "Cartographer IV", "med 38 nya", "stj\u00e4rnor!");
        sign(6, 57, c + 3, "Blaze Star", "(T CrB) blossar", "upp vart 10:e", "\u00e5r. H\u00e5ll utkik!");
    }

    // ---- theEnd: the last pavilion ----

    private void theEnd(int c) {
        // The smallest pavilion; the post on its far edge, z c + 2 (288), is the one that leads
        // back to the start.
        pavilion(c - 2, c + 2, 3, BIRCH, false);
        sign(6, 57, c, "Det var allt!", "1.7.10.13", "Almost Spooky", "Enough LETS GO");
    }

    // ---- the statue past the end of the walk, hidden under hanging sand
    //      that a button drops into a moat, with fireworks ----

    private static final int AMOGUS_AFTER_END = 11; // the statue's z, past walkEnd
    /**
     * Part codes returned by crewmate. amogus picks block and metadata from them, while
     * coverChecks and statueBlocks only need them to be non-zero.
     */
    private static final int BODY = 1, VISOR = 2, SHINE = 3, BACKPACK = 4;

    // One crewmate block, relative to the statue's front centre: 0 for
    // nothing, else BODY, VISOR, SHINE or BACKPACK.
    private static int crewmate(int dx, int dy, int dz) {
        // dx runs from -1 (the visor, nearest the walk) to 8 (the backpack), dy from 0 up to 12
        // and dz from -4 to 4. The legs take dy 0..2 except dz 0, leaving a one-block gap between
        // them. The body fills dx 0..6 and dy 3..10 with its eight outer corners cut, then narrows
        // at dy 11 and 12.
        int az = Math.abs(dz);
        if (dx == -1) { // the visor, in front of the body
            if (dy < 6 || dy > 9 || dz < -3 || dz > 2)
                return 0;
            if ((dy == 6 || dy == 9) && (dz == -3 || dz == 2))
                return 0; // rounded corners
            return dy == 8 && dz >= 0 && dz <= 1 ? SHINE : VISOR;
        }
        if (dx >= 7)
            return dx <= 8 && dy >= 4 && dy <= 9 && az <= 3 ? BACKPACK : 0;
        if (dy <= 2)
            return dz != 0 && dx >= 1 && dx <= 5 ? BODY : 0; // legs
        if (dy <= 10) {
            boolean corner = az == 4 && (dx == 0 || dx == 6);
            return corner && (dy == 3 || dy == 10) ? 0 : BODY; // crop the corners
        }
        if (dy == 11)
            return az <= 3 && dx >= 1 && dx <= 5 ? BODY : 0;
        return az <= 2 && dx >= 2 && dx <= 4 ? BODY : 0;
    }

    /**
     * Counts non-zero cells over the same ranges amogus and coverChecks walk: 20 visor and shine,
     * 84 backpack, 120 legs, 496 body and 35 plus 15 on top, 770 in all.
     */
    private static int statueBlocks() {
        int n = 0;
        for (int dx = -1; dx <= 8; dx++)
            for (int dy = 0; dy <= 12; dy++)
                for (int dz = -4; dz <= 4; dz++)
                    if (crewmate(dx, dy, dz) != 0)
                        n++;
        return n;
    }

    /**
     * The statue's front-centre x; its blocks span x 12..21, inside the sand ring's x 10..23.
     */
    private static final int STATUE_X = 13;
    /**
     * The ring is the rectangle's edge. x 10..23 is 14 wide and z c - 6..c + 6 is 13 long, so 2 *
     * 14 + 2 * 13 - 4 = 50 columns, the number coverBlocks uses.
     */
    private static final int RING_X1 = 10, RING_X2 = 23, RING_HALF = 6;
    /**
     * The moat is dug 15 deep, y 41..55, the same as the cover, so the fallen sand fills it
     * exactly to ground level.
     */
    private static final int COVER = 15; // layers of hanging sand

    /** Whether (x, z) is on the ring of sand around the statue. */
    private static boolean ring(int x, int z, int c) {
        return x >= RING_X1 && x <= RING_X2 && z >= c - RING_HALF && z <= c + RING_HALF
            && (x == RING_X1 || x == RING_X2 || z == c - RING_HALF || z == c + RING_HALF);
    }

    /**
     * Builds, in order, the statue, its button post and sign, the redstone, the dispensers with
     * their rockets, the moat and the hanging cover, and relights the chunks last. The dust along
     * z c ends at x 9, beside the ring's west edge at x 10. When the button powers it, that change
     * is the nudge that starts the hanging sand falling.
     */
    private void amogus(int c) {
        for (int dx = -1; dx <= 8; dx++)
            for (int dy = 0; dy <= 12; dy++)
                for (int dz = -4; dz <= 4; dz++) {
                    int part = crewmate(dx, dy, dz);
                    if (part == 0)
                        continue;
                    Block block = part == BACKPACK ? Blocks.field_150406_ce : Blocks.field_150325_L;
                    int meta = part == VISOR ? 3 : part == SHINE ? 0 : 14;
                    set(STATUE_X + dx, 56 + dy, c + dz, block, meta);
                }
        // The button post with its sign.
        set(-1, 56, c, log(DARK_OAK), logMeta(DARK_OAK, BARK));
        set(-1, 57, c, ModBlocks.LANTERN, 0);
        set(-2, 56, c, Blocks.field_150430_aB, 2);
        set(-1, 56, c - 1, Blocks.field_150472_an, 4);
        text(-1, 56, c - 1, "Tryck p\u00e5", "knappen och", "titta \u00f6sterut", "...amogus?");
        // Redstone from the button towards the ring, and round to the dispensers.
        for (int x = 0; x < RING_X1; x++)
            set(x, 56, c, Blocks.field_150488_af, 0);
        // Repeaters run from z c - 1 down to c - 8 at x 0. The line then turns along z c - 9
        // toward the dispensers, with one more repeater at x 6.
        for (int z = c - 1; z >= c - 8; z--) set(0, 56, z, Blocks.field_150413_aR, 12);
        for (int x = 0; x <= 11; x++)
            if (x == 6) set(x, 56, c - 9, Blocks.field_150413_aR, 13);
            else set(x, 56, c - 9, Blocks.field_150488_af, 0);

        // One dispenser of rockets per colour, facing up.
        for (int i = 0; i < ROCKET_COLOURS.length; i++) {
            // Dispensers line up from x 12 to 20 at z c - 9, one per colour, each with dust on
            // top; the rocket type cycles 1, 4, 0 with i % 3.
            int x = 12 + i;
            set(x, 56, c - 9, Blocks.field_150367_z, 1);
            world().func_72921_c(x, 56, c - 9, 1, 2);
            TileEntityDispenser dispenser = (TileEntityDispenser) world().func_147438_o(x, 56, c - 9);
            if (dispenser == null)
                problem("no dispenser at " + x + " " + 56 + " " + (c - 9));
            else {
                dispenser.func_70299_a(0, rocket(ROCKET_COLOURS[i], i % 3 == 0 ? 1 : i % 3 == 1 ? 4 : 0));
                set(x, 57, c - 9, Blocks.field_150488_af, 0);
            }
        }
        // Dig the moat under the ring, then hang the sand cover above it.
        for (int x = RING_X1; x <= RING_X2; x++)
            for (int z = c - RING_HALF; z <= c + RING_HALF; z++) {
                if (!ring(x, z, c)) continue;
                // The moat is dug first, turning everything under the ring from y 41 to 55 into
                // air, so the sand above has empty space to fall into.
                for (int y = 41; y < 56; y++) set(x, y, z, Blocks.field_150350_a, 0);
            }
        for (int x = RING_X1; x <= RING_X2; x++)
            for (int z = c - RING_HALF; z <= c + RING_HALF; z++) {
                if (!ring(x, z, c)) continue;
                // floatingSand skips block updates, so the lower layers do not fall while the
                // upper ones are still being placed.
                for (int y = 56; y < 56 + COVER; y++) floatingSand(x, y, z);
            }
        // Relight the chunks the sand went into and mark them changed.
        for (int cx = 0; cx <= 1; cx++)
            for (int cz = (c - RING_HALF) >> 4; cz <= (c + RING_HALF) >> 4; cz++) {
                // cx 0..1 covers x 0..31 and so the ring's x 10..23. With c at 305 the ring's z
                // 299..311 lies in chunks 18 and 19.
                Chunk chunk = world().func_72964_e(cx, cz);
                chunk.func_76590_a();
                chunk.func_76603_b();
                chunk.field_76643_l = true;
            }
        line("statue of " + statueBlocks() + " blocks behind " + coverBlocks() + " blocks of sand");
    }

    /** The whole cover: the ring's 50 columns, COVER layers up. */
    private static int coverBlocks() {
        int columns = 50;
        return columns * COVER;
    }

    /** Puts sand straight into the chunk section, without block updates, so it
     *  hangs in the air until something nudges it. */
    private void floatingSand(int x, int y, int z) {
        // Writes the block and metadata straight into the section y >> 4, first creating the
        // section if it is missing (with sky light whenever the world has sky). Marking the chunk
        // modified gets it saved, and marking the block for update sends it to clients without
        // telling its neighbours.
        Chunk chunk = world().func_72938_d(x, z);
        ExtendedBlockStorage[] storage = chunk.func_76587_i();
        ExtendedBlockStorage section = storage[y >> 4];
        if (section == null) {
            section = new ExtendedBlockStorage(y >> 4 << 4, !world().field_73011_w.field_76576_e);
            storage[y >> 4] = section;
        }
        section.func_150818_a(x & 15, y & 15, z & 15, Blocks.field_150354_m);
        section.func_76654_b(x & 15, y & 15, z & 15, 0);
        chunk.field_76643_l = true;
        world().func_147471_g(x, y, z);
    }

    // One firework colour per dispenser.
    private static final int[] ROCKET_COLOURS = { 11743532, 6719955, 15790320, 4312372,
        14602026, 14188952, 2651799, 15435844, 8073150 };

    /**
     * Sixteen rockets, each with one explosion in the given colour fading to 0xF0F0F0, with a
     * trail and flight 2, stored under the Fireworks tag; the type is written as given.
     */
    private static ItemStack rocket(int colour, int type) {
        NBTTagCompound explosion = new NBTTagCompound();
        explosion.func_74774_a("Type", (byte) type);
        explosion.func_74774_a("Trail", (byte) 1);
        explosion.func_74783_a("Colors", new int[] { colour });
        explosion.func_74783_a("FadeColors", new int[] { 0xF0F0F0 });
        NBTTagList explosions = new NBTTagList();
        explosions.func_74742_a(explosion);
        NBTTagCompound fireworks = new NBTTagCompound();
        fireworks.func_74774_a("Flight", (byte) 2);
        fireworks.func_74782_a("Explosions", explosions);
        NBTTagCompound tag = new NBTTagCompound();
        tag.func_74782_a("Fireworks", fireworks);
        ItemStack stack = new ItemStack(Items.field_151152_bP, 16);
        stack.func_77982_d(tag);
        return stack;
    }

    /** Checks the statue, the sand cover and the rockets, before or after the button. */
    private void coverChecks(String when, boolean covered) {
        // Runs on the server thread, and c is recomputed from walkEnd, so plan() must have run.
        // Sand is counted in the cover band y 56..70 and the moat band y 41..55 over the 50 ring
        // columns. Statue blocks are counted through crewmate and rockets in slot 0 of each
        // dispenser. Before the press all 750 sand must hang over 144 rockets; after it, all 750
        // lie in the moat and 135 rockets remain.
        WorldServer world = world();
        int c = walkEnd + AMOGUS_AFTER_END;
        int hanging = 0, inMoat = 0, statue = 0, rockets = 0, falling = 0, droppedSand = 0;
        for (int x = RING_X1; x <= RING_X2; x++)
            for (int z = c - RING_HALF; z <= c + RING_HALF; z++) {
                if (!ring(x, z, c)) continue;
                for (int y = 56; y < 71; y++)
                    if (world.func_147439_a(x, y, z) == Blocks.field_150354_m)
                        hanging++;
                for (int y = 41; y < 56; y++)
                    if (world.func_147439_a(x, y, z) == Blocks.field_150354_m)
                        inMoat++;
            }
        for (int dx = -1; dx <= 8; dx++)
            for (int dy = 0; dy <= 12; dy++)
                for (int dz = -4; dz <= 4; dz++)
                    if (crewmate(dx, dy, dz) != 0) {
                        Block block = world.func_147439_a(STATUE_X + dx, 56 + dy, c + dz);
                        if (block == Blocks.field_150325_L || block == Blocks.field_150406_ce)
                            statue++;
                    }
        for (int i = 0; i < ROCKET_COLOURS.length; i++) {
            TileEntity te = world.func_147438_o(12 + i, 56, c - 9);
            if (te instanceof TileEntityDispenser) {
                ItemStack stack = ((TileEntityDispenser) te).func_70301_a(0);
                rockets += stack == null ? 0 : stack.field_77994_a;
            }
        }
        // Falling blocks and sand items are counted over every loaded entity. Any falling block
        // means the cover is not at rest, and any sand item means a block dropped instead of
        // landing.
        for (Object o : world.field_72996_f) {
            if (o instanceof EntityFallingBlock)
                falling++;
            if (o instanceof EntityItem && ((EntityItem) o).func_92059_d().func_77973_b()
                    == Item.func_150898_a(Blocks.field_150354_m))
                droppedSand++;
        }
        int cover = coverBlocks();
        check(when + ": the statue stands whole", statue == statueBlocks(),
            statue + " of " + statueBlocks());
        if (covered) {
            check(when + ": the cover hangs over an empty moat",
                hanging == cover && inMoat == 0 && falling == 0,
                hanging + " of " + cover + " sand hanging, " + inMoat + " in the moat, "
                    + falling + " falling");
            check(when + ": nine dispensers hold 16 rockets each",
                rockets == 16 * ROCKET_COLOURS.length, rockets + " rockets");
        } else {
            check(when + ": the cover fell into the moat and fills it to the ground",
                hanging == 0 && inMoat == cover && droppedSand == 0,
                hanging + " still up, " + inMoat + " of " + cover + " in the moat, "
                    + droppedSand + " dropped as items");
            check(when + ": every dispenser fired one rocket", rockets == 15 * ROCKET_COLOURS.length,
                rockets + " rockets left");
        }
    }

    /** Spawn at the start facing the title, daylight on, an empty inventory. */
    private void finishWorld() {
        // Runs on the server thread at the end of a build. The floor of START_X puts the spawn at
        // x -22, and the player is moved to the exact start, then checked to carry nothing in the
        // main or armour slots.
        WorldServer world = world();
        world.func_72950_A(MathHelper.func_76128_c(START_X), 56, 0);
        world.func_82736_K().func_82764_b("doDaylightCycle", "true");
        world.func_72877_b(1000L);
        EntityPlayerMP player = player();
        // Empties the inventory, selects slot 0 and has the player's container send the change to
        // the client.
        player.field_71071_by.func_146027_a(null, -1);
        player.field_71071_by.field_70461_c = 0;
        player.field_71069_bz.func_75142_b();
        player.field_71135_a.func_147364_a(START_X, 56.0, 0.5, -90.0F, START_PITCH);
        int carried = 0;
        for (ItemStack stack : player.field_71071_by.field_70462_a)
            if (stack != null)
                carried++;
        for (ItemStack stack : player.field_71071_by.field_70460_b)
            if (stack != null)
                carried++;
        check("the player starts with an empty inventory", carried == 0, carried + " stacks");
        line("world finished: spawn -21.5 56 0.5 facing the title, daylight on, time 1000");
    }

    /** Sends a neighbour change to every non-air block of the showcase. */
    private void nudgeAll() {
        // Covers x -4..24, z -20..340 and y 53..85, 29 * 361 * 33 = 345,477 positions. Every
        // non-air one is told that a neighbouring air block changed, which wakes the blocks set()
        // placed without updates.
        WorldServer world = world();
        int nudged = 0;
        for (int x = -4; x <= 24; x++)
            for (int z = -20; z <= 340; z++)
                for (int y = 53; y <= 85; y++) {
                    Block block = world.func_147439_a(x, y, z);
                    if (block.func_149688_o() != Material.field_151579_a) {
                        block.func_149695_a(world, x, y, z, Blocks.field_150350_a);
                        nudged++;
                    }
                }
        line("nudged " + nudged + " blocks with a neighbour change");
    }

    /** Checks every exhibit's entities, tile entities and blocks. */
    private void checks(String when) {
        // Runs on the server thread and only counts and compares, reporting through check. It
        // makes three passes: entities inside x -30..40, z -20..340, tile entities in the same
        // box, then blocks of the showcase volume. The last pass ends with the title wall, the
        // ground and the light around the bat roost. It also refills signLines, which measureSigns
        // reads on the client afterwards.
        WorldServer world = world();
        int items = 0, canvases = 0, painted = 0, files = 0, paintings = 0, frames = 0, emptyFrames = 0;
        int chestBoats = 0, furnaceBoats = 0, afloat = 0, horses = 0, horseOk = 0;
        int bats = 0, colony = 0, hanging = 0, monsters = 0;
        int[] roost = null;
        StringBuilder dropped = new StringBuilder();
        for (Object o : world.field_72996_f) {
            Entity entity = (Entity) o;
            // Entities outside the showcase box are ignored, whatever they are.
            if (entity.field_70161_v < -20.0 || entity.field_70161_v > 340.0 || entity.field_70165_t < -30.0
                    || entity.field_70165_t > 40.0)
                continue;
            if (entity instanceof EntityItem) {
                items++;
                // The detail text stops growing once past 200 characters, while the count keeps
                // going.
                if (dropped.length() < 200)
                    dropped.append(((EntityItem) entity).func_92059_d()).append(" at ")
                        .append((int) entity.field_70165_t).append(' ').append((int) entity.field_70163_u)
                        .append(' ').append((int) entity.field_70161_v).append("; ");
            } else if (entity instanceof EntityCanvas) {
                canvases++;
                EntityCanvas canvas = (EntityCanvas) entity;
                if (canvas.isPainted())
                    painted++;
                if (ServerCanvasManager.hasFile(canvas.canvasId()))
                    files++;
            } else if (entity instanceof EntityPainting) {
                paintings++;
            } else if (entity instanceof EntityItemFrame) {
                frames++;
                if (((EntityItemFrame) entity).func_82335_i() == null)
                    emptyFrames++;
            } else if (entity instanceof EntityChestBoat || entity instanceof EntityFurnaceBoat) {
                if (entity instanceof EntityChestBoat)
                    chestBoats++;
                else
                    furnaceBoats++;
                int bx = MathHelper.func_76128_c(entity.field_70165_t);
                int bz = MathHelper.func_76128_c(entity.field_70161_v);
                int by = MathHelper.func_76128_c(entity.field_70163_u);
                if (world.func_147439_a(bx, by, bz) == Blocks.field_150355_j
                        || world.func_147439_a(bx, by - 1, bz) == Blocks.field_150355_j)
                    afloat++;
            } else if (entity instanceof EntityHorse) {
                horses++;
                EntityHorse horse = (EntityHorse) entity;
                int pen = centre("portal");
                // The pen's inside is x 2..3 and z c..c + 1. Slack of 0.4 past the fence centres
                // lets a horse standing against a fence still count.
                boolean inPen = horse.field_70165_t > 1.6 && horse.field_70165_t < 4.4
                    && horse.field_70161_v > pen - 0.4 && horse.field_70161_v < pen + 2.4;
                if (inPen && horse.func_110257_ck() && horse.func_110248_bS())
                    horseOk++;
            } else if (entity instanceof EntityBat) {
                bats++;
                BatBrain brain = ((BatBrainHolder) entity).btb$brain();
                // Only the first colony bat's roost is kept; the light check at the end searches
                // around it.
                if (brain.isColonyForTest()) {
                    colony++;
                    if (roost == null)
                        roost = brain.colonyForTest();
                }
                if (((EntityBat) entity).func_82235_h())
                    hanging++;
            } else if (entity instanceof IMob) {
                monsters++;
            }
        }
        check(when + ": nothing dropped from where it was put", items == 0, items + " items; " + dropped);
        check(when + ": the canvas hangs with its picture on disk", canvases == 1 && painted == 1 && files == 1,
            canvases + " canvas, " + painted + " painted, " + files + " picture files");
        check(when + ": the painting hangs", paintings == 1, paintings + " paintings");
        // Eight frames are placed: one each for lanterns, melons, older textures and boats, and
        // four for headgear.
        check(when + ": every item frame holds its item", frames >= 8 && emptyFrames == 0,
            frames + " frames, " + emptyFrames + " empty");
        check(when + ": the chest boat and the furnace boat float in their pool",
            chestBoats == 1 && furnaceBoats == 1 && afloat == 2,
            chestBoats + " chest, " + furnaceBoats + " furnace, " + afloat + " afloat");
        int pen = centre("portal");
        // Both spots must hold gates, and bit 4 of each gate's metadata must be clear for it to
        // count as shut.
        boolean gatesShut = world.func_147439_a(4, 56, pen) == Blocks.field_150396_be
            && world.func_147439_a(4, 56, pen + 1) == Blocks.field_150396_be
            && (world.func_72805_g(4, 56, pen) & 4) == 0 && (world.func_72805_g(4, 56, pen + 1) & 4) == 0;
        check(when + ": Blixten is tame and saddled in her pen, its gates shut",
            horses == 1 && horseOk == 1 && gatesShut,
            horses + " horses, " + horseOk + " right, gates " + (gatesShut ? "shut" : "not shut"));
        int cauldron = world.func_72805_g(2, 56, centre("headgear") - 2);
        check(when + ": the hat exhibit's cauldron is full, to wash a dyed hat",
            world.func_147439_a(2, 56, centre("headgear") - 2) == Blocks.field_150383_bp && cauldron == 3,
            "water level " + cauldron);
        // All ten bats must be found and in the colony, while nine hanging is enough to pass.
        check(when + ": the bat colony hangs at home", bats == 10 && colony == 10 && hanging >= 9,
            bats + " bats, " + colony + " in the colony, " + hanging + " hanging");
        line(when + ": " + monsters + " monsters in the walk (daytime; vanilla spawns at night)");
        // Only in verify mode; a build run checks the inventory in finishWorld, after clearing it.
        if (verifyFolder != null) {
            int carried = 0;
            for (ItemStack stack : player().field_71071_by.field_70462_a)
                if (stack != null)
                    carried++;
            for (ItemStack stack : player().field_71071_by.field_70460_b)
                if (stack != null)
                    carried++;
            check(when + ": the player starts with an empty inventory", carried == 0, carried + " stacks");
        }

        int signs = 0, longLines = 0, lecterns = 0, books = 0, chests = 0, emptyChests = 0, fullChests = 0;
        int pots = 0, potOk = 0, spawners = 0, spawnerOk = 0, oldVersion = 0, named = 0, postsWhole = 0;
        List<String> commands = new ArrayList<>();
        signLines.clear();
        for (TileEntity te : tileEntities()) {
            if (te.field_145849_e < -20 || te.field_145849_e > 340 || te.field_145851_c < -30
                    || te.field_145851_c > 40)
                continue;
            if (te instanceof TileEntitySign) {
                signs++;
                // Every line is tested for length, an old version number and the update's name;
                // non-empty lines also go to signLines for the font measure.
                for (String text : ((TileEntitySign) te).field_145915_a) {
                    if (text != null && !text.isEmpty())
                        signLines.add(text);
                    if (text != null && text.length() > SIGN_LINE)
                        longLines++;
                    // The regex finds a 1.0.1x version anywhere in a line. named must come to
                    // exactly 2, one line each on the welcome and end signs.
                    if (text != null && text.matches(".*\\b1\\.0\\.1\\d.*"))
                        oldVersion++;
                    if (text != null && text.contains("Spooky"))
                        named++;
                }
            } else if (te instanceof TileEntityLectern) {
                lecterns++;
                TileEntityLectern lectern = (TileEntityLectern) te;
                ItemStack book = lectern.getBook();
                // The book must be on the lectern, have five pages and carry the title book()
                // writes.
                if (lectern.hasBook() && lectern.pageCount() == 5
                        && book.func_77978_p().func_74779_i("title").equals("BTB 1.7.10.13"))
                    books++;
            } else if (te instanceof TileEntityChest) {
                chests++;
                TileEntityChest chest = (TileEntityChest) te;
                int dyes = 0, stacks = 0;
                for (int i = 0; i < chest.func_70302_i_(); i++) {
                    ItemStack stack = chest.func_70301_a(i);
                    if (stack != null)
                        stacks++;
                    // A dye counts only in its own slot: slot i must hold dye damage i, so only a
                    // chest laid out like the canvas one reaches 16.
                    if (i < 16 && stack != null && stack.func_77973_b() == Items.field_151100_aR
                            && stack.func_77960_j() == i)
                        dyes++;
                }
                if (stacks == 0)
                    emptyChests++;
                if (dyes == 16)
                    fullChests++;
            } else if (te instanceof TileEntityFlowerPot) {
                pots++;
                if (((TileEntityFlowerPot) te).func_145965_a() == Item.func_150898_a(ModBlocks.CYAN_FLOWER))
                    potOk++;
            } else if (te instanceof TileEntityCommandBlock) {
                commands.add(((TileEntityCommandBlock) te).func_145993_a().func_145753_i());
                // A post is whole when the dark oak log stands above its command block and a
                // button with metadata 2 sits one block west of that log.
                Block above = world.func_147439_a(te.field_145851_c, te.field_145848_d + 1, te.field_145849_e);
                Block button = world.func_147439_a(te.field_145851_c - 1, te.field_145848_d + 1, te.field_145849_e);
                if (above == log(DARK_OAK) && button == Blocks.field_150430_aB
                        && world.func_72805_g(te.field_145851_c - 1, te.field_145848_d + 1, te.field_145849_e) == 2)
                    postsWhole++;
            } else if (te instanceof TileEntityMobSpawner) {
                spawners++;
                NBTTagCompound tag = new NBTTagCompound();
                te.func_145841_b(tag);
                if (tag.func_74765_d("RequiredPlayerRange") == 0)
                    spawnerOk++;
            }
        }
        // At least 50 signs must exist, and no line may be longer than SIGN_LINE characters.
        check(when + ": every sign line fits a server (15)", signs >= 50 && longLines == 0,
            signs + " signs, " + longLines + " long lines");
        // Builds the expected commands the way build did: exhibit i's post leads to exhibit i +
        // 1's centre, the last one to the start, plus the start post to the lanterns. remove takes
        // one copy per found command, so a duplicate is still noticed.
        List<String> wanted = new ArrayList<>();
        for (int i = 0; i < layout.size(); i++)
            wanted.add(i == layout.size() - 1 ? teleportCommand(START_X, 0.5)
                : teleportCommand(WALK_X, (Integer) layout.get(i + 1)[3] + 0.5));
        wanted.add(teleportCommand(WALK_X, centre("lanterns") + 0.5));
        List<String> missing = new ArrayList<>(wanted);
        for (String command : commands)
            missing.remove(command);
        check(when + ": every button post's command block holds its teleport, button and post in place",
            commands.size() == wanted.size() && missing.isEmpty() && postsWhole == wanted.size(),
            commands.size() + " command blocks, " + postsWhole + " whole posts, missing " + missing);
        check(when + ": the signs say 1.7.10.13 and \"Almost Spooky Enough\", never 1.0.x",
            oldVersion == 0 && named == 2, oldVersion + " lines with 1.0.x, " + named + " naming the update");
        check(when + ": the lectern holds the five-page book", lecterns == 1 && books == 1,
            lecterns + " lecterns, " + books + " with the book");
        check(when + ": every exhibit's chest holds its things, the canvas one all 16 dyes",
            chests == CHESTS && emptyChests == 0 && fullChests == 1,
            chests + " chests, " + emptyChests + " empty, " + fullChests + " with the dyes");
        check(when + ": the flower pot holds a cyan flower", pots == 1 && potOk == 1,
            pots + " pots, " + potOk + " right");
        check(when + ": the spawner never wakes", spawners == 1 && spawnerOk == 1,
            spawners + " spawners, " + spawnerOk + " asleep");

        int lanterns = 0, portalBlocks = 0, fire = 0, lava = 0;
        // Counts the rest inside x -4..24, z -20..340, y 54..85, which includes every floor at y
        // 55.
        for (int x = -4; x <= 24; x++)
            for (int z = -20; z <= 340; z++)
                for (int y = 54; y <= 85; y++) {
                    Block block = world.func_147439_a(x, y, z);
                    if (block == ModBlocks.LANTERN)
                        lanterns++;
                    else if (block == Blocks.field_150427_aO)
                        portalBlocks++;
                    else if (block == Blocks.field_150480_ab)
                        fire++;
                    else if (block == Blocks.field_150353_l)
                        lava++;
                }
        check(when + ": the portal is lit", portalBlocks == 6, portalBlocks + " portal blocks");
        check(when + ": one fire and one lava source, nothing else burning", fire == 1 && lava == 1,
            fire + " fire, " + lava + " lava");
        line(when + ": " + lanterns + " lanterns");

        int title = centre("welcome");
        int melonLetters = 0, barkLetters = 0;
        // Title blocks are counted on the wall at x 7 over z c - 16..c + 16 and y 56..82, which
        // leaves out the corner posts at c ± 17. The bark letters differ from the birch edges in
        // both block and metadata, so only letters count.
        for (int z = title - 16; z <= title + 16; z++)
            for (int y = 56; y < 83; y++) {
                Block block = world.func_147439_a(WALL, y, z);
                int meta = world.func_72805_g(WALL, y, z);
                if (block == ModBlocks.CARVED_MELON && meta == 1)
                    melonLetters++;
                else if (block == log(DARK_OAK) && meta == logMeta(DARK_OAK, BARK))
                    barkLetters++;
            }
        // The expected counts come from the same FONT, so changing a glyph keeps this check in
        // step; the bark line works out to 57.
        int wantMelons = fontBlocks("ALMOSTSPOOKYENOUGH");
        int wantBark = fontBlocks("1.7.10.13");
        check(when + ": the title wall spells 1.7.10.13 ALMOST SPOOKY ENOUGH, faces to the walk",
            melonLetters == wantMelons && barkLetters == wantBark,
            barkLetters + "/" + wantBark + " bark, " + melonLetters + "/" + wantMelons + " carved melons");
        String ground = foreignGround();
        check(when + ": the desert around the walk is plain flat ground", ground.startsWith("0 "), ground);

        // Looks at air blocks above a solid floor within 6 in x and 5 in z of the roost, and up to
        // 6 below it, keeping the lowest block light. 4 or more passes.
        int darkest = 15, floorBlocks = 0;
        if (roost != null)
            for (int x = roost[0] - 6; x <= roost[0] + 6; x++)
                for (int z = roost[2] - 5; z <= roost[2] + 5; z++)
                    for (int y = roost[1] - 6; y <= roost[1]; y++)
                        if (world.func_147437_c(x, y, z) && world.func_147439_a(x, y - 1, z).func_149721_r()) {
                            floorBlocks++;
                            darkest = Math.min(darkest, world.func_72972_b(EnumSkyBlock.Block, x, y, z));
                        }
        check(when + ": the bat cave is lit above the monster spawn limit (3)",
            roost != null && floorBlocks > 0 && darkest >= 4,
            floorBlocks + " floor blocks, darkest block light " + darkest);
    }

    /** The centre z of the named exhibit. */
    private int centre(String name) {
        // Throws for an unknown name, and for every name while layout is still empty, so plan()
        // must run before any exhibit is placed or checked.
        for (Object[] exhibit : layout)
            if (exhibit[0].equals(name))
                return (Integer) exhibit[3];
        throw new IllegalArgumentException(name);
    }

    // ---- build ----

    private static final int SIGN_LINE = 15;

    // Blocks of air between neighbouring exhibits.
    private static final int GAP = 5;

    // The exhibits in walk order: {name, blocks before the centre, blocks after}.
    private static final Object[][] EXHIBITS = {
        { "welcome", 17, 17 },
        { "lanterns", 3, 3 },
        { "bark", 3, 3 },
        { "lectern", 3, 3 },
        { "canvas", 5, 6 },
        { "headgear", 3, 3 },
        { "melons", 3, 3 },
        { "scarecrow", 3, 3 },
        { "recipebook", 3, 3 },
        { "gates", 5, 5 },
        { "oldtextures", 8, 9 },
        { "boats", 7, 7 },
        { "portal", 6, 4 },
        { "weather", 3, 3 },
        { "beta", 3, 3 },
        { "fixes", 8, 8 },
        { "batcave", 10, 9 },
        { "sky", 4, 4 },
        { "end", 2, 2 },
    };

    /**
     * A copy-on-write list because plan() may refill it on the server thread while the client
     * thread reads it for views and buttons.
     */
    private final List<Object[]> layout = new CopyOnWriteArrayList<>(); // {name, z1, z2, centre}, filled in plan()

    /** Lays the exhibits out along z, GAP blocks apart, starting at z -17. */
    private void plan() {
        // Each centre is the running z plus the exhibit's before-count, and the next exhibit
        // starts one block past this one's far edge plus GAP. The table gives welcome 0 (z
        // -17..17), lanterns 26, bark 38, lectern 50, canvas 64, oldtextures 148, fixes 231,
        // batcave 255, sky 274 and end 286. The z after end, 294, becomes walkEnd. clear() first
        // lets plan() run again without doubling.
        layout.clear();
        int z = -17;
        for (Object[] exhibit : EXHIBITS) {
            int centre = z + (Integer) exhibit[1];
            layout.add(new Object[] { exhibit[0], centre - (Integer) exhibit[1], centre + (Integer) exhibit[2],
                centre });
            z = centre + (Integer) exhibit[2] + 1 + GAP;
        }
        walkEnd = z;
    }

    /**
     * Runs on the server thread. plan fills layout for centre, clearGround resets the terrain,
     * then the exhibits go up. The teleport posts come last because they need every exhibit's z.
     * Each post stands at x -1 on its exhibit's far edge, so the welcome post is at z 17 and the
     * end post at z 288.
     */
    private void build() {
        plan();
        clearGround();
        welcome(centre("welcome"));
        lanterns(centre("lanterns"));
        bark(centre("bark"));
        lectern(centre("lectern"));
        canvas(centre("canvas"));
        headgear(centre("headgear"));
        melons(centre("melons"));
        scarecrow(centre("scarecrow"));
        recipeBook(centre("recipebook"));
        wallsAndGates(centre("gates"));
        oldTextures(centre("oldtextures"));
        boats(centre("boats"));
        portal(centre("portal"));
        weather(centre("weather"));
        betaRegions(centre("beta"));
        fixes(centre("fixes"));
        batCave(centre("batcave"));
        sky(centre("sky"));
        theEnd(centre("end"));
        // A teleport button at the end of every exhibit: to the next one, from
        // the last back to the start.
        for (int i = 0; i < layout.size(); i++) {
            boolean last = i == layout.size() - 1;
            int z = (Integer) layout.get(i)[2];
            if (last)
                teleportPost(-1, z, START_X, 0.5, "Knappen tar dig", "tillbaka till", "starten!");
            else
                teleportPost(-1, z, WALK_X,
                    (Integer) layout.get(i + 1)[3] + 0.5, "Knappen tar dig", "till n\u00e4sta", "utst\u00e4llning!");
        }
        // The start's button, to the first exhibit.
        teleportPost(START_POST_X, START_POST_Z, WALK_X, centre("lanterns") + 0.5,
            "Knappen tar dig", "till f\u00f6rsta", "utst\u00e4llningen!");
        // Keep the command blocks quiet in chat.
        world().func_82736_K().func_82764_b("commandBlockOutput", "false");
        // chest() counts only chests whose tile entity was found, so a shortfall means some chest
        // came out without one.
        if (chestsPlaced != CHESTS)
            problem(chestsPlaced + " chests placed, expected " + CHESTS);
        line("built " + layout.size() + " exhibits along z " + layout.get(0)[1] + ".." + walkEnd + "; "
            + problems + " problems");
    }

    // Chests the build places.
    private static final int CHESTS = 13;

    // ---- ground: the flat preset around the showcase ----
    // Bedrock at 0, stone 1-3, sandstone 4-55, air above.
    private static final int GROUND_CHUNK_X1 = -3, GROUND_CHUNK_X2 = 3;
    /**
     * Ground chunks x -3..3 and z -3..21 cover blocks x -48..63 and z -48..351; clearGround,
     * foreignGround and verify's chunk loading all use this box.
     */
    private static final int GROUND_CHUNK_Z1 = -3, GROUND_CHUNK_Z2 = 21;
    /**
     * clearGround and foreignGround test each column from y 0 up to this height.
     */
    private static final int GROUND_TOP = 130;

    /**
     * The expected block at height y. pristine, clearGround and foreignGround treat any other
     * block, or a non-air block with metadata other than 0, as foreign.
     */
    private static Block flat(int y) {
        if (y == 0) return Blocks.field_150357_h;
        if (y <= 3) return Blocks.field_150348_b;
        if (y < 56) return Blocks.field_150322_A;
        return Blocks.field_150350_a;
    }

    /**
     * Loads one chunk beyond the box on every side, then resets every block that differs from the
     * preset: 112 * 400 columns of 131 heights each. Containers are emptied before their block is
     * replaced, and each change is tallied by block name in a sorted map for the report line.
     */
    private void clearGround() {
        WorldServer world = world();
        for (int cx = GROUND_CHUNK_X1 - 1; cx <= GROUND_CHUNK_X2 + 1; cx++)
            for (int cz = GROUND_CHUNK_Z1 - 1; cz <= GROUND_CHUNK_Z2 + 1; cz++)
                world.field_73059_b.func_73158_c(cx, cz);
        Map<String, Integer> cleared = new TreeMap<>();
        for (int x = GROUND_CHUNK_X1 * 16; x < (GROUND_CHUNK_X2 + 1) * 16; x++)
            for (int z = GROUND_CHUNK_Z1 * 16; z < (GROUND_CHUNK_Z2 + 1) * 16; z++)
                for (int y = 0; y <= GROUND_TOP; y++) {
                    Block want = flat(y);
                    Block have = world.func_147439_a(x, y, z);
                    if (have == want && (want == Blocks.field_150350_a || world.func_72805_g(x, y, z) == 0))
                        continue;
                    TileEntity te = world.func_147438_o(x, y, z);
                    if (te instanceof IInventory)
                        for (int i = 0; i < ((IInventory) te).func_70302_i_(); i++)
                            ((IInventory) te).func_70299_a(i, null);
                    String name = Block.field_149771_c.func_148750_c(have);
                    Integer count = cleared.get(name);
                    cleared.put(name, count == null ? 1 : count + 1);
                    // Written with metadata 0 and flag 2, like set().
                    world.func_147465_d(x, y, z, want, 0, 2);
                }
        line("ground cleared to the flat preset: "
            + (cleared.isEmpty() ? "nothing generated nearby" : cleared));
    }

    /** "0 foreign blocks" unless something other than the flat preset sits
     *  outside the exhibits, with the first few of them. */
    private String foreignGround() {
        // Same test as clearGround but read-only, skipping exhibitGround columns. The result
        // starts with the count and a space, which is what checks looks for, and lists at most six
        // places.
        WorldServer world = world();
        int foreign = 0;
        StringBuilder where = new StringBuilder();
        for (int x = GROUND_CHUNK_X1 * 16; x < (GROUND_CHUNK_X2 + 1) * 16; x++)
            for (int z = GROUND_CHUNK_Z1 * 16; z < (GROUND_CHUNK_Z2 + 1) * 16; z++) {
                if (exhibitGround(x, z))
                    continue; // the exhibits build on the flat floor on purpose
                for (int y = 0; y <= GROUND_TOP; y++) {
                    Block want = flat(y);
                    Block have = world.func_147439_a(x, y, z);
                    if (have != want || (want != Blocks.field_150350_a && world.func_72805_g(x, y, z) != 0))
                        if (foreign++ < 6)
                            where.append(Block.field_149771_c.func_148750_c(have)).append(" at ")
                                .append(x).append(' ').append(y).append(' ').append(z).append("; ");
                }
            }
        return foreign + " foreign blocks" + (foreign > 0 ? ": " + where : "");
    }

    /** Ground the exhibits and the start post build on. */
    private boolean exhibitGround(int x, int z) {
        // Returns at the first exhibit whose z range holds z. It allows x -2..7, from the button
        // column to the back wall, or x -2..23 for the bat cave hill; the gaps between exhibits
        // are never exhibit ground.
        if (x >= -21 && x <= -20 && z >= 5 && z <= 6)
            return true; // the start post
        for (Object[] exhibit : layout) {
            if (z < (Integer) exhibit[1] || z > (Integer) exhibit[2])
                continue;
            int reach = exhibit[0].equals("batcave") ? 23 : 7;
            // From the buttons at x -2 to the back wall, or the far side of the hill.
            return x >= -2 && x <= reach;
        }
        return false;
    }

    /** Every valid tile entity in the loaded showcase chunks. */
    private List<TileEntity> tileEntities() {
        // Scans chunks x -2..2 and z -2..21 (blocks -32..47 and -32..351), skipping unloaded
        // chunks and invalid tile entities. The result is a new list, so callers can change blocks
        // while walking it.
        WorldServer world = world();
        List<TileEntity> found = new ArrayList<>();
        for (int cx = -2; cx <= 2; cx++)
            for (int cz = -2; cz <= 21; cz++) {
                if (!world.field_73059_b.func_73149_a(cx, cz))
                    continue;
                for (Object o : world.func_72964_e(cx, cz).field_150816_i.values()) {
                    TileEntity te = (TileEntity) o;
                    if (!te.func_145837_r())
                        found.add(te);
                }
            }
        return found;
    }

    // ---- pavilion: the shell every exhibit is built in ----
    // A floor bordered in bark, a back wall at x 7, corner posts, a beam ring
    // and lanterns, open towards the walk.
    private void pavilion(int z1, int z2, int wallHeight, int wood, boolean stoneWall) {
        // The floor runs x 0..6 at y 55 with an edge border, and the wall at x 7 from y 56 to 56 +
        // wallHeight - 1. Posts, beams and lanterns rise to top = 56 + wallHeight. With stoneWall,
        // stone brick replaces both planks and logs, and its beams keep the edge metadata instead
        // of an axis.
        Block edge = stoneWall ? Blocks.field_150417_aV : log(wood);
        int edgeMeta = stoneWall ? 3 : logMeta(wood, BARK);
        Block plank = stoneWall ? Blocks.field_150417_aV : Blocks.field_150344_f;
        int woodMeta = stoneWall ? 0 : wood;
        for (int x = 0; x <= 6; x++)
            for (int z = z1; z <= z2; z++) {
                boolean border = x == 0 || x == 6 || z == z1 || z == z2;
                set(x, 55, z, border ? edge : plank, border ? edgeMeta : woodMeta);
            }
        fill(WALL, 56, z1, WALL, 56 + wallHeight - 1, z2, plank, woodMeta);
        int top = 56 + wallHeight;
        for (int x : new int[] { 0, WALL })
            for (int z : new int[] { z1, z2 })
                fill(x, 56, z, x, top - 1, z, edge, edgeMeta);
        for (int z = z1; z <= z2; z++) {
            boolean corner = z == z1 || z == z2;
            set(0, top, z, edge, !corner && !stoneWall ? logMeta(wood, AXIS_Z) : edgeMeta);
            set(WALL, top, z, edge, !corner && !stoneWall ? logMeta(wood, AXIS_Z) : edgeMeta);
        }
        for (int x = 1; x < WALL; x++) {
            set(x, top, z1, edge, stoneWall ? edgeMeta : logMeta(wood, AXIS_X));
            set(x, top, z2, edge, stoneWall ? edgeMeta : logMeta(wood, AXIS_X));
        }
        // Lanterns under the front beam and on its corners.
        for (int z = z1 + 2; z <= z2 - 2; z += 4)
            set(0, top - 1, z, ModBlocks.LANTERN, 1);
        set(0, top + 1, z1, ModBlocks.LANTERN, 0);
        set(0, top + 1, z2, ModBlocks.LANTERN, 0);
    }

    // ---- placement helpers ----

    private void set(int x, int y, int z, Block block, int meta) {
        // Every placement goes through here with flag 2, so no neighbour updates fire during
        // building; nudgeAll supplies them afterwards.
        world().func_147465_d(x, y, z, block, meta, 2);
    }

    /**
     * Inclusive on every axis, so a single block is x1 = x2, y1 = y2, z1 = z2.
     */
    private void fill(int x1, int y1, int z1, int x2, int y2, int z2, Block block, int meta) {
        for (int x = x1; x <= x2; x++)
            for (int y = y1; y <= y2; y++)
                for (int z = z1; z <= z2; z++)
                    set(x, y, z, block, meta);
    }

    /** A chest at y 56, filled with the stacks. */
    private void chest(int x, int z, ItemStack... stacks) {
        set(x, 56, z, Blocks.field_150486_ae, 0);
        world().func_72921_c(x, 56, z, 4, 2); // facing west, towards the walk
        // Fetched after placement. The stacks fill slots from 0 in order, and the chest is counted
        // only when its tile entity exists.
        TileEntityChest chest = (TileEntityChest) world().func_147438_o(x, 56, z);
        if (chest == null) {
            problem("no chest at " + x + " " + 56 + " " + z);
            return;
        }
        for (int i = 0; i < stacks.length; i++)
            chest.func_70299_a(i, stacks[i]);
        chestsPlaced++;
    }

    /** A standing sign. */
    private void post(int x, int y, int z, String... lines) {
        set(x, y, z, Blocks.field_150472_an, 4);
        text(x, y, z, lines);
    }

    /** A bark post with a button on its west face; the command block under it
     *  teleports the player. */
    private void teleportPost(int x, int z, double toX, double toZ, String... lines) {
        set(x, 56, z, log(DARK_OAK), logMeta(DARK_OAK, BARK));
        set(x, 57, z, ModBlocks.LANTERN, 0);
        set(x - 1, 56, z, Blocks.field_150430_aB, 2); // on the west face
        set(x, 55, z, Blocks.field_150483_bI, 0); // under the post
        // The post is a dark oak bark log at (x, 56, z), with its button at x - 1, the command
        // block under it at y 55 and the sign at z - 1. checks looks for exactly this shape.
        TileEntityCommandBlock block = (TileEntityCommandBlock) world().func_147438_o(x, 55, z);
        if (block == null) {
            problem("no command block at " + x + " " + 55 + " " + z);
            return;
        }
        block.func_145993_a().func_145752_a(teleportCommand(toX, toZ));
        block.func_70296_d();
        set(x, 56, z - 1, Blocks.field_150472_an, 4);
        text(x, 56, z - 1, lines);
    }

    private static String teleportCommand(double toX, double toZ) {
        return String.format(Locale.ROOT, "/tp @p %.1f %d %.1f", toX, 56, toZ);
    }

    /** A wall sign facing the walk. */
    private void sign(int x, int y, int z, String... lines) {
        set(x, y, z, Blocks.field_150444_as, 4);
        text(x, y, z, lines);
    }

    /**
     * Always writes four lines, filling missing ones with empty strings, and reports any line over
     * 15 characters but still writes it. Marking the tile entity changed and the block for update
     * saves the text and sends it to clients.
     */
    private void text(int x, int y, int z, String... lines) {
        TileEntitySign sign = (TileEntitySign) world().func_147438_o(x, y, z);
        if (sign == null) {
            problem("no sign at " + x + " " + y + " " + z);
            return;
        }
        for (int i = 0; i < 4; i++) {
            String text = i < lines.length ? lines[i] : "";
            if (text.length() > SIGN_LINE)
                problem("sign line too long (" + text.length() + "): " + text);
            sign.field_145915_a[i] = text;
        }
        sign.func_70296_d();
        world().func_147471_g(x, y, z);
    }

    /** Width of a sign line, in pixels of the client's font. */
    private static final int SIGN_BOARD_PIXELS = 90;

    /**
     * Runs on the client thread because it uses the client's font. An empty signLines fails the
     * check, since then nothing was gathered to measure.
     */
    private void measureSigns() {
        int over = 0;
        StringBuilder which = new StringBuilder();
        for (String text : signLines) {
            int width = mc.field_71466_p.func_78256_a(text);
            if (width <= SIGN_BOARD_PIXELS)
                continue;
            over++;
            which.append('"').append(text).append("\" ").append(width).append(" px; ");
        }
        check("every sign line fits its board (" + SIGN_BOARD_PIXELS + " px)",
            !signLines.isEmpty() && over == 0,
            signLines.size() + " lines, " + over + " too wide" + (over > 0 ? ": " + which : ""));
    }

    /** Sign rewrites: {x, y, z, built text, new text}. */
    private static final Object[][] RETEXT = {
        { 6, 57, 7, new String[] { "Allt nytt sedan", "1.7.10.12. G\u00e5", "\u00e5t h\u00f6ger, testa", "fr\u00e5n kistorna!" },
            new String[] { "Allt nytt sen", "1.7.10.12! G\u00e5", "\u00e5t h\u00f6ger, testa", "fr\u00e5n chestsen!" } },
        { -20, 56, 5, new String[] { "Knappen tar dig", "till f\u00f6rsta", "utst\u00e4llningen!", "" },
            new String[] { "Knappen", "teleportar dig", "till f\u00f6rsta", "exhibiten!" } },
        { 6, 57, 25, new String[] { "Lyktor!", "8 iron nuggets", "runt en fackla", "" },
            new String[] { "Lanterns!", "8 iron nuggets", "runt en torch", "" } },
        { 6, 57, 27, new String[] { "H\u00e4ng dem under", "block, staket", "eller galler", "" },
            new String[] { "H\u00e4ng dem under", "blocks, fences", "eller iron bars", "" } },
        { 6, 57, 37, new String[] { "Bark!", "4 stockar i en", "ruta = 3 bark,", "alla 6 tr\u00e4slag" },
            new String[] { "Bark!", "4 logs i 2x2 =", "3 bark. Alla 6", "wood types :D" } },
        { 6, 57, 39, new String[] { "Hela showcasen", "\u00e4r byggd av", "bark och", "lyktor :D" },
            new String[] { "Hela showcasen", "\u00e4r byggd av", "bark och", "lanterns :D" } },
        { 6, 57, 48, new String[] { "Talarstol!", "L\u00e4gg en bok p\u00e5", "den. Bl\u00e4ddra =", "redstone-puls" },
            new String[] { "Lectern!", "L\u00e4gg en book p\u00e5", "den. Bl\u00e4ddra =", "redstone pulse" } },
        { 6, 57, 52, new String[] { "Komparatorn", "visar vilken", "sida boken", "st\u00e5r p\u00e5" },
            new String[] { "Comparatorn", "visar vilken", "page du \u00e4r p\u00e5", "" } },
        { 6, 57, 60, new String[] { "M\u00e5la tavlor!", "H\u00f6gerklicka en", "tavla med f\u00e4rg", "" },
            new String[] { "M\u00e5la canvases!", "Rightclicka en", "painting med", "en dye :D" } },
        { 6, 57, 66, new String[] { "Kistan har", "tavlor & alla", "16 f\u00e4rger. L\u00e5s", "& signera sen!" },
            new String[] { "Chesten har", "paintings &", "alla 16 dyes.", "Locka & signa!" } },
        { 6, 57, 77, new String[] { "Str\u00e5hatt av", "5 vete! F\u00e4rga", "som l\u00e4der &", "tv\u00e4tta i kittel" },
            new String[] { "Straw Hat av", "5 wheat! Dyea", "som leather &", "wash i cauldron" } },
        { 6, 57, 81, new String[] { "Minecart-hj\u00e4lm!", "Pilar studsar", "mot huvudet,", "ingen sprint :P" },
            new String[] { "Minecart som", "helmet! Arrows", "studsar av, men", "ingen sprint :P" } },
        { 6, 57, 90, new String[] { "Klipp meloner", "med sax! B\u00e4r", "dem som en", "pumpa :D" },
            new String[] { "Klipp melons", "med shears! B\u00e4r", "dem som en", "pumpkin :D" } },
        { 6, 57, 92, new String[] { "Endermen blir", "inte arga om du", "har melonen p\u00e5", "huvudet!" },
            new String[] { "Endermen blir", "inte angry om", "du b\u00e4r melonen", "p\u00e5 huvudet!" } },
        { 6, 57, 102, new String[] { "F\u00e5gelskr\u00e4mma!", "Inga monster", "spawnar inom", "8 block" },
            new String[] { "Scarecrow!", "Inga hostile", "mobs spawnar", "inom 8 blocks" } },
        { 6, 57, 104, new String[] { "Endermen tar", "inga block och", "ingen trampar", "s\u00f6nder \u00e5kern" },
            new String[] { "Endermen tar", "inga blocks &", "ingen trampar", "s\u00f6nder farmland" } },
        { 6, 57, 114, new String[] { "Receptbok!", "I inventoryt,", "arbetsb\u00e4nk, ugn", "& bryggst\u00e4ll" },
            new String[] { "Recipe Book!", "Inventory, ugn,", "crafting table", "& brewing stand" } },
        { 6, 57, 116, new String[] { "Klicka ett", "recept s\u00e5 l\u00e4ggs", "det i rutn\u00e4tet", "" },
            new String[] { "Klicka ett", "recipe s\u00e5 l\u00e4ggs", "det i griden!", "" } },
        { 6, 57, 127, new String[] { "Murar & staket", "ansluter till", "alla grindar!", "" },
            new String[] { "Walls & fences", "connectar till", "alla gates!", "" } },
        { 6, 57, 131, new String[] { "\u00c4ven Nether-", "tegelgrinden", "", "" },
            new String[] { "\u00c4ven Nether", "Brick gaten :D", "", "" } },
        { 6, 58, 142, new String[] { "Beta-kistor:", "utan lock, som", "i Beta! Sl\u00e5 p\u00e5", "h\u00e4r i fliken" },
            new String[] { "Beta chests:", "utan lock, som", "i Beta! Sl\u00e5 p\u00e5", "i samma tab" } },
        { 6, 57, 144, new String[] { "\u00c4ldre texturer!", "Pausmenyn > BTB", "> fliken med", "samma namn" },
            new String[] { "Older textures!", "Pause menu >", "BTB > tabben", "med samma namn" } },
        { 6, 57, 148, new String[] { "Gammal lava &", "lapis p\u00e5 som", "standard, Beta-", "saker av" },
            new String[] { "Old lava &", "lapis p\u00e5 som", "default, Beta-", "grejer av" } },
        { 6, 58, 148, new String[] { "Allt p\u00e5 en", "g\u00e5ng: allt av,", "standard eller", "allt p\u00e5!" },
            new String[] { "All at once:", "allt av,", "default eller", "allt p\u00e5!" } },
        { 6, 58, 150, new String[] { "Betas titel-", "sk\u00e4rm: m\u00f6rk", "jord i st\u00e4llet", "f\u00f6r panorama" },
            new String[] { "Betas title", "screen: dirt", "i st\u00e4llet f\u00f6r", "panoraman" } },
        { 6, 58, 155, new String[] { "Beta-ull, j\u00e4rn,", "kakao, vatten,", "eld & portal", "g\u00e5r att sl\u00e5 p\u00e5" },
            new String[] { "Beta wool, iron", "cocoa, water,", "fire & portal", "g\u00e5r att sl\u00e5 p\u00e5" } },
        { 6, 58, 156, new String[] { "Platta saker", "p\u00e5 marken, som", "i Beta. Kolla", "glasl\u00e5dan!" },
            new String[] { "Flat items", "p\u00e5 marken, som", "i Beta. Kolla", "glass boxen!" } },
        { 6, 57, 167, new String[] { "B\u00e5t med kista!", "Smyg-h\u00f6gerklick", "\u00f6ppnar kistan,", "E n\u00e4r du sitter" },
            new String[] { "Boat with Chest", "Smyg-h\u00f6gerklick", "\u00f6ppnar chesten,", "E n\u00e4r du sitter" } },
        { 6, 57, 173, new String[] { "B\u00e5t med ugn!", "Kol, tr\u00e4kol", "eller lava s\u00e5", "k\u00f6r den sj\u00e4lv!" },
            new String[] { "Boat with", "Furnace! Coal,", "charcoal, lava", "= k\u00f6r sj\u00e4lv!" } },
        { 6, 57, 185, new String[] { "Rid genom", "portalen!", "H\u00e4sten f\u00f6ljer", "med till Nether" },
            new String[] { "Rid genom", "portalen!", "Horsen f\u00f6ljer", "med till Nether" } },
        { 6, 57, 192, new String[] { "\u00d6ppna grindarna", "och rid in. Du", "sitter kvar p\u00e5", "andra sidan :D" },
            new String[] { "\u00d6ppna gatesen", "och rid in. Du", "sitter kvar p\u00e5", "andra sidan :D" } },
        { 6, 57, 201, new String[] { "Nytt v\u00e4der:", "dimma!", "/weather fog", "" },
            new String[] { "Nytt weather:", "fog!", "/weather fog", "" } },
        { 6, 57, 203, new String[] { "Regn i \u00f6knen =", "sandstorm!", "Testa /weather", "rain h\u00e4r :D" },
            new String[] { "Rain i desert =", "sandstorm!", "Testa /weather", "rain h\u00e4r :D" } },
        { 6, 57, 212, new String[] { "Beta-regioner!", "S\u00e4llsynta Beta", "1.7.3-omr\u00e5den", "i nya v\u00e4rldar" },
            new String[] { "Beta regions!", "Rare Beta 1.7.3", "omr\u00e5den i nya", "worlds" } },
        { 6, 57, 214, new String[] { "Beta-terr\u00e4ng,", "m\u00f6rkare n\u00e4tter,", "grottor, v\u00e4der", "& en hemlis ;)" },
            new String[] { "Beta terrain,", "m\u00f6rkare nights,", "caves, weather", "& en hemlis ;)" } },
        { 6, 58, 214, new String[] { "Beta-n\u00e4tter i", "hela v\u00e4rlden:", "Utseende >", "Beta \u00f6verallt" },
            new String[] { "Beta nights i", "hela worlden:", "Look > Beta", "everywhere" } },
        { 6, 57, 216, new String[] { "Prestation:", "Back in Beta", "", "" },
            new String[] { "Achievement:", "Back in Beta", "", "" } },
        { 6, 57, 224, new String[] { "Ugnsvagnen", "k\u00f6r fortare:", "6 m/s ensam,", "7,8 m/s med tv\u00e5" },
            new String[] { "Furnace Mine-", "carten: 6 m/s", "ensam, 7,8 m/s", "med tv\u00e5 :D" } },
        { 6, 58, 224, new String[] { "Pilar fastnar", "d\u00e4r de tr\u00e4ffar,", "\u00e4ven p\u00e5 mobs!", "" },
            new String[] { "Arrows fastnar", "d\u00e4r de tr\u00e4ffar,", "\u00e4ven p\u00e5 mobs!", "" } },
        { 6, 57, 226, new String[] { "Beta-ljud: oof,", "steg & mobljud", "(inst\u00e4llning)", "" },
            new String[] { "Beta sounds:", "oof, footsteps", "& mob sounds", "(setting)" } },
        { 6, 58, 226, new String[] { "Inst\u00e4llningar:", "BTB-knappen i", "pausmenyn!", "" },
            new String[] { "Settings:", "BTB-knappen i", "pause menyn!", "" } },
        { 6, 57, 228, new String[] { "Tr\u00e4skmarker har", "sm\u00e5 vatten-", "p\u00f6lar igen!", "" },
            new String[] { "Swamps har sm\u00e5", "water pools", "igen!", "" } },
        { 6, 58, 228, new String[] { "Kitteln f\u00e4rgar", "mattor ocks\u00e5!", "", "" },
            new String[] { "Cauldron dyear", "carpets ocks\u00e5!", "", "" } },
        { 6, 57, 230, new String[] { "Kameran st\u00e5r", "r\u00e4tt p\u00e5 halv-", "plattor &", "staket" },
            new String[] { "Cameran st\u00e5r", "r\u00e4tt p\u00e5 slabs", "& fences!", "" } },
        { 6, 58, 230, new String[] { "Creepers kan", "inte spr\u00e4nga", "ramar & tavlor", "" },
            new String[] { "Creepers kan", "inte spr\u00e4nga", "item frames &", "paintings" } },
        { 6, 57, 232, new String[] { "Sv\u00e5righet p\u00e5", "servrar: bara", "server\u00e4garen", "kan \u00e4ndra den" },
            new String[] { "Difficulty p\u00e5", "servers: bara", "server owner", "kan \u00e4ndra den" } },
        { 6, 58, 232, new String[] { "Pumpa p\u00e5", "huvudet ger", "rustning p\u00e5", "riktigt nu" },
            new String[] { "Pumpkin p\u00e5", "huvudet ger", "armour p\u00e5", "riktigt nu" } },
        { 6, 57, 234, new String[] { "Kistor under", "glas g\u00e5r att", "\u00f6ppna igen", "" },
            new String[] { "Chests under", "glass g\u00e5r att", "\u00f6ppna igen", "" } },
        { 6, 58, 234, new String[] { "H\u00e4st\u00e4gg ger", "alltid en h\u00e4st,", "aldrig \u00e5sna", "" },
            new String[] { "Horse spawn egg", "ger alltid en", "horse, aldrig", "en donkey" } },
        { 6, 58, 236, new String[] { "Fyrverkerisvans", "kostar en", "diamantklump &", "har eget ljud!" },
            new String[] { "Firework trail", "kostar en", "Diamond Nugget", "& eget sound!" } },
        { 6, 57, 238, new String[] { "Ugnsb\u00e5ten", "knastrar n\u00e4r", "den k\u00f6r", "" },
            new String[] { "Furnace boaten", "knastrar n\u00e4r", "den k\u00f6r", "" } },
        { 6, 58, 238, new String[] { "D\u00f6rrljud l\u00e5ter", "r\u00e4tt f\u00f6r alla", "i multiplayer", "" },
            new String[] { "Door sounds \u00e4r", "r\u00e4tt f\u00f6r alla", "i multiplayer", "" } },
        { -2, 56, 249, new String[] { "Fladderm\u00f6ss bor", "vid grottkanter", "& flyger ut i", "skymningen!" },
            new String[] { "Bats bor vid", "cave entrances", "& flyger ut i", "skymningen!" } },
        { -2, 56, 260, new String[] { "Inte alla bor", "i kolonin. En", "del hittar hem", "senare" },
            new String[] { "Inte alla bor", "i colonyn. En", "del hittar hem", "senare" } },
        { 6, 57, 271, new String[] { "Nya p\u00e5 himlen:", "\u00d6rnen, Jungfrun", "Draken & Lambda", "Orionis-hopen" },
            new String[] { "Nytt i skyn:", "Aquila, Virgo,", "Draco & Lambda", "Orionis Cluster" } },
        { 6, 57, 273, new String[] { "Smyg & sikta p\u00e5", "en stj\u00e4rna s\u00e5", "visas namnet!", "" },
            new String[] { "Sneaka & sikta", "p\u00e5 en star s\u00e5", "visas namnet!", "" } },
        { 6, 57, 275, new String[] { "Celestial", "Cartographer IV", "med 38 nya", "stj\u00e4rnor!" },
            new String[] { "Celestial", "Cartographer IV", "med 38 nya", "stars!" } },
        { 6, 57, 286, new String[] { "Det var allt!", "1.7.10.13", "Almost Spooky", "Enough LETS GO" },
            new String[] { "That's all! :D", "1.7.10.13", "Almost Spooky", "Enough LETS GO" } },
        { -1, 56, 304, new String[] { "Tryck p\u00e5", "knappen och", "titta \u00f6sterut", "...amogus?" },
            new String[] { "Tryck p\u00e5", "knappen och", "kolla east", "...amogus?" } },
    };

    /**
     * Finds the first lectern among the loaded tile entities, remembers its position and turns it
     * to page index 2, the third page. The lamp check runs right after in the same server task,
     * looking for a lit lamp at z - 1 or z + 1.
     */
    private void turnLecternPage() {
        WorldServer world = world();
        for (TileEntity o : tileEntities()) {
            if (o instanceof TileEntityLectern) {
                TileEntityLectern lectern = (TileEntityLectern) o;
                lecternAt = new int[] { lectern.field_145851_c, lectern.field_145848_d, lectern.field_145849_e };
                lectern.setPage(2);
                break;
            }
        }
        if (lecternAt == null) {
            check("the lectern's lamps flash on a page turn", false, "no lectern");
            return;
        }
        boolean lit = world.func_147439_a(lecternAt[0], lecternAt[1], lecternAt[2] - 1) == Blocks.field_150374_bv
                || world.func_147439_a(lecternAt[0], lecternAt[1], lecternAt[2] + 1) == Blocks.field_150374_bv;
        check("the lectern's lamps flash on a page turn", lit, lit ? "lit" : "dark");
    }

    /**
     * Ten ticks after the turn, reads the dust two blocks east of the lectern, whose metadata is
     * its power; any level above 0 passes. The book then goes back to page index 0.
     */
    private void lecternAfterTurn() {
        if (lecternAt == null)
            return;
        WorldServer world = world();
        int power = world.func_72805_g(lecternAt[0] + 2, lecternAt[1], lecternAt[2]);
        check("the comparator's dust carries the page (page 3 of 5)",
            world.func_147439_a(lecternAt[0] + 2, lecternAt[1], lecternAt[2]) == Blocks.field_150488_af
                && power > 0, "dust power " + power);
        // Back to the first page.
        TileEntityLectern lectern = (TileEntityLectern) world.func_147438_o(
            lecternAt[0], lecternAt[1], lecternAt[2]);
        if (lectern != null)
            lectern.setPage(0);
    }

    /**
     * Woods 0 to 3 use the first log block and 4 and 5 the second; logMeta's wood & 3 maps 4 and 5
     * to 0 and 1 within it.
     */
    private static Block log(int wood) {
        return wood < 4 ? Blocks.field_150364_r : Blocks.field_150363_s;
    }

    /**
     * Dark oak (5) as bark gives (5 & 3) | 12 = 13, the metadata checks looks for in the title's
     * bark letters.
     */
    private static int logMeta(int wood, int axis) {
        return (wood & 3) | axis;
    }

    /**
     * A stack with the same block and metadata as a placed bark log of that wood.
     */
    private static ItemStack bark(int wood, int count) {
        return new ItemStack(log(wood), count, logMeta(wood, BARK));
    }

    /**
     * Direction 1 and the surface test decide whether the frame fits; one that does not is
     * reported, not spawned.
     */
    private void frame(int x, int y, int z, ItemStack display) {
        EntityItemFrame frame = new EntityItemFrame(world(), x, y, z, 1); // facing west
        frame.func_82334_a(display);
        if (frame.func_70518_d())
            spawn(frame);
        else
            problem("no room for a frame at " + x + " " + y + " " + z);
    }

    /**
     * A refused spawn becomes a build problem naming the entity.
     */
    private void spawn(Entity entity) {
        if (!world().func_72838_d(entity))
            problem("could not spawn " + entity);
    }

    private void problem(String text) {
        problems++;
        line("PROBLEM " + text);
    }

    // ---- views ----

    private void planViews() {
        // Two overview shots from height 96 at x -26 and -28, then one per exhibit in layout order
        // numbered from 01. The close shots of the canvas and the fixes therefore follow the
        // nineteen exhibits as 20 and 21. Runs on the client thread after plan() has filled
        // layout.
        views.add(new Object[] { "sc13_00_overview", -26.0, 96.0, -34.0, -10.0f, 24.0f });
        views.add(new Object[] { "sc13_00_overview_south", -28.0, 96.0, walkEnd / 2.0, -10.0f, 24.0f });
        int i = 1;
        for (Object[] exhibit : layout) {
            String name = (String) exhibit[0];
            int z1 = (Integer) exhibit[1], z2 = (Integer) exhibit[2];
            // Lanterns, 7 long, gives 3.85, so 6.5. Older textures, 18 long, gives 9.9, which also
            // raises the camera 2 blocks and tilts it 16 degrees.
            double back = Math.max(6.5, (z2 - z1 + 1) * 0.55); // bigger rooms are shot from further back
            if (name.equals("batcave"))
                back = 14;
            if (name.equals("welcome")) { // the title, from the start
                views.add(new Object[] { String.format("sc13_%02d_%s", i++, name),
                    START_X, 56.0, 0.5, -90.0f, START_PITCH });
                continue;
            }
            views.add(new Object[] { String.format("sc13_%02d_%s", i++, name), -back,
                58.6 + (back > 9 ? 2 : 0), (z1 + z2) / 2.0 + 0.5, -90.0f, back > 9 ? 16.0f : 12.0f });
        }
        // Close shots of the canvas and the fixes wall.
        views.add(new Object[] { "sc13_20_close_canvas", 3.0, 57.38,
            closeZ("canvas", -1) - 0.5, -90.0f, 0.0f });
        views.add(new Object[] { "sc13_21_close_fixes", 2.5, 57.4,
            closeZ("fixes", -6), -90.0f, 0.0f });
    }

    /** Camera z offset blocks from an exhibit's centre; 0 if there is no such exhibit. */
    private double closeZ(String name, int offset) {
        // For the canvas, centre 64 and offset -1 give 63.5, and planViews takes off 0.5 more.
        for (Object[] exhibit : layout)
            if (exhibit[0].equals(name))
                return (Integer) exhibit[3] + offset + 0.5;
        return 0;
    }

    // ---- mechanics ----

    private void fly(double x, double y, double z, float yaw, float pitch) {
        // Flying is switched on before the teleport so the player stays at the new height, and the
        // teleport goes through chat. Yaw and pitch are not sent; onClientTick applies the stored
        // values every tick.
        mc.field_71439_g.field_71075_bZ.field_75100_b = true;
        mc.field_71439_g.func_71016_p(); // push the ability flag to the server
        mc.field_71439_g.func_71165_d("/tp @p " + x + " " + y + " " + z);
        camYaw = yaw;
        camPitch = pitch;
    }

    /**
     * Null until the first fly; onClientTick pins the view only once they are set.
     */
    private Float camYaw;
    private Float camPitch;

    /**
     * The step buttonStep returns to when its run ends: 7 in a build, 4 in verify.
     */
    private int afterButtons;

    /** Presses the button at x y z as the player would. */
    private void press(int x, int y, int z) {
        // Activates the button as the player would, on its west face (side 4) at its middle.
        // Anything other than a button there fails a check instead.
        Block block = world().func_147439_a(x, y, z);
        if (!(block instanceof BlockButton)) {
            check("a button at " + x + " " + y + " " + z, false,
                "found " + Block.field_149771_c.func_148750_c(block));
            return;
        }
        block.func_149727_a(world(), x, y, z, player(), 4, 0.5f, 0.5f, 0.5f);
    }

    /**
     * Passes when the player is within 0.6 of the target x and z and the bottom of the bounding
     * box is within 1.1 of y 56.
     */
    private void arrived(String what, double x, double z) {
        EntityPlayerMP player = player();
        boolean there = Math.abs(player.field_70165_t - x) < 0.6
            && Math.abs(player.field_70161_v - z) < 0.6 && Math.abs(player.field_70121_D.field_72338_b - 56) < 1.1;
        check(what, there, String.format(Locale.ROOT, "player at %.1f %.1f %.1f",
            player.field_70165_t, player.field_70121_D.field_72338_b, player.field_70161_v));
    }

    /**
     * Dimension 0 of the integrated server; for use on the server thread.
     */
    private WorldServer world() {
        return MinecraftServer.func_71276_C().func_71218_a(0);
    }

    /**
     * The first player on the server's list, the one this run flies around.
     */
    private EntityPlayerMP player() {
        return (EntityPlayerMP) MinecraftServer.func_71276_C().func_71203_ab().field_72404_b.get(0);
    }

    /** Presses the teleport buttons one at a time, each step checking where the
     *  last press took the player. */
    private void buttonStep() {
        // Each step checks where the previous press sent the player and presses the next button,
        // 30 ticks apart. The presses go to the welcome post at z 17, then the end post at z 288,
        // then the start post's button at (-21, 56, 6). Step 23 only checks, then returns to
        // afterButtons.
        switch (step) {
            case 20:
                server(() -> press(-2, 56, (Integer) layout.get(0)[2]));
                break;
            case 21:
                server(() -> {
                    arrived("the title's button takes you to the lanterns", WALK_X, centre("lanterns") + 0.5);
                    press(-2, 56, (Integer) layout.get(layout.size() - 1)[2]);
                });
                break;
            case 22:
                server(() -> {
                    arrived("the last button takes you back to the start", START_X, 0.5);
                    press(START_POST_X - 1, 56, START_POST_Z);
                });
                break;
            default:
                server(() -> arrived("the start's button takes you to the first exhibit", WALK_X,
                    centre("lanterns") + 0.5));
                step = afterButtons;
                wait = 10;
                return;
        }
        step++;
        wait = 30;
    }

    /** Sign lines collected for measureSigns. */
    private final List<String> signLines = new CopyOnWriteArrayList<>();

    // Runs world work on the server thread, reporting any exception.
    private void server(Runnable task) {
        // The task runs later on the server thread. An exception there would never reach
        // onClientTick's catch, so it is written into serverLines and the run goes on.
        ServerThreadUtil.addScheduledTask(() -> {
            try {
                task.run();
            } catch (Throwable failure) {
                serverLines.add("EXCEPTION on the server thread: " + failure);
                for (StackTraceElement frame : failure.getStackTrace())
                    serverLines.add("    at " + frame);
            }
        });
    }

    /**
     * Queues a report line from either thread; serverLines is a copy-on-write list.
     */
    private void line(String text) {
        serverLines.add(text);
    }

    /**
     * synchronized because both threads call it: checks and coverChecks run on the server thread,
     * measureSigns on the client thread.
     */
    private synchronized void check(String what, boolean ok, String detail) {
        if (ok)
            passed++;
        else
            failed++;
        serverLines.add((ok ? "PASS " : "FAIL ") + what + " (" + detail + ")");
    }

    /** Writes queued server-thread findings into the report, from the client tick. */
    private void flush() {
        // Called only on the client thread; lines from server tasks still pending arrive in a
        // later flush.
        report.addAll(serverLines);
        serverLines.clear();
    }

    private void next(int ticks) {
        step++;
        wait = ticks;
    }

    /**
     * Stops the handler (step -1), clears the test bat flag, moves the last server lines in and
     * puts the totals first. The report is written as UTF-8, and a failed write is ignored. The
     * marker is deleted, or left for deletion at exit, so the next launch is a normal one, and
     * then the game shuts down.
     */
    private void finish() {
        step = -1;
        BatColonies.joinAlwaysForTest = false;
        flush();
        report.add(0, "RESULT: " + passed + " passed, " + failed + " failed, " + problems
            + " build problems");
        mc.field_71474_y.field_74319_N = false;
        try {
            PrintWriter out = new PrintWriter(new OutputStreamWriter(new FileOutputStream(
                new File(mc.field_71412_D, REPORT)), "UTF-8"));
            for (String line : report)
                out.println(line);
            out.close();
        } catch (Exception failure) {
        }
        if (!marker.delete())
            marker.deleteOnExit();
        mc.func_71400_g(); // close the game
    }
}
