/*
 * Runs a scripted end-to-end check of history rollback and restore inside a fresh creative world,
 * driven one step at a time from the client tick. advance is a state machine over step: it sends
 * chat commands, reads the replies captured by onChat, and records each outcome through check.
 * World work runs on the server thread through onServer (setup, afterBlast and the readBack
 * tasks). Those tasks write positions and volatile result fields and then raise serverDone, which
 * the client step polls and clears. finish ends the run on success, exception or watchdog: it
 * writes the report, deletes the marker and shuts the game down.
 */
package com.talvatra.mc17101.client;

import com.talvatra.mc17101.history.HistoryAction;
import com.talvatra.mc17101.history.HistoryQuery;
import com.talvatra.mc17101.history.HistoryRecord;
import com.talvatra.mc17101.history.HistoryRollback;
import com.talvatra.mc17101.history.HistoryStore;
import com.gtnewhorizon.gtnhlib.util.ServerThreadUtil;

import cpw.mods.fml.common.FMLCommonHandler;
import cpw.mods.fml.common.Loader;
import cpw.mods.fml.common.eventhandler.SubscribeEvent;
import cpw.mods.fml.common.gameevent.TickEvent;
import cpw.mods.fml.common.registry.GameData;
import cpw.mods.fml.relauncher.Side;
import cpw.mods.fml.relauncher.SideOnly;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.block.Block;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiMainMenu;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.init.Items;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.server.MinecraftServer;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.tileentity.TileEntityChest;
import net.minecraft.tileentity.TileEntitySign;
import net.minecraft.util.MathHelper;
import net.minecraft.world.EnumDifficulty;
import net.minecraft.world.WorldServer;
import net.minecraft.world.WorldSettings;
import net.minecraft.world.WorldType;
import net.minecraftforge.client.event.ClientChatReceivedEvent;
import net.minecraftforge.common.MinecraftForge;

/**
 * Dev-only end-to-end test for the history rollback, run only when the
 * marker file {@code btb_historyrollback_devtest.txt} exists in the game dir.
 *
 * <p>It creates its own creative world, harvests a layer of stone, breaks a
 * filled chest and a sign, places ten stones and a door, moves items in and
 * out of a chest, blows up TNT next to a chest, pours and scoops water and
 * lets water wash a torch away. Then it rolls all this back with
 * {@code /btb rollback}, checks the world, undoes it with {@code /btb restore},
 * checks again, walks through a list of commands and their replies and
 * finally rolls back what the water did. One harvested stone is built over
 * with a diamond block, so the rollback must skip that spot.</p>
 *
 * <p>Outcome: pass/fail per check in {@code btb_historyrollback_report.txt};
 * then the marker is deleted and the game shuts down.</p>
 */
@SideOnly(Side.CLIENT)
public final class HistoryRollbackDevTest {

    /**
     * registerIfRequested looks for this file to decide whether to run at all, and finish deletes
     * it so the test does not start again on the next launch.
     */
    private static final String MARKER = "btb_historyrollback_devtest.txt";
    private static final String REPORT = "btb_historyrollback_report.txt";
    /**
     * 160 * 50 = 8000 client ticks, counted from the first END tick. At 20 ticks a second that is
     * 400 seconds, after which finish runs no matter which step is stuck.
     */
    private static final int WATCHDOG_TICKS = 160 * 50;
    /**
     * 30 * 20 = 600 ticks, 30 seconds at 20 ticks a second. It bounds how long awaitDone waits for
     * a done reply, and it is the upper limit in the timing check of step 8.
     */
    private static final int DONE_TICKS = 30 * 20;

    /**
     * 30 * 40 = 1200, matching the 30 by 40 grid that setup lays and harvests; expectedBack counts
     * every one of them.
     */
    private static final int STONES = 30 * 40;
    private static final int PLACED = 10;

    private final Minecraft mc;
    private final File marker;
    /**
     * Filled only from the client tick through check and finish; finish inserts the RESULT line at
     * index 0 once everything else is in.
     */
    private final List<String> report = new ArrayList<String>();
    /**
     * onChat adds to this list; chatSince and lastChat hold its lock while reading, because
     * iterating a synchronized list needs the lock held.
     */
    private final List<String> chat = java.util.Collections.synchronizedList(
            new ArrayList<String>());
    /**
     * Diagnostic lines written by the server-thread tasks; finish copies them, indented, to the
     * end of the report.
     */
    private final List<String> serverLines = java.util.Collections
            .synchronizedList(new ArrayList<String>());
    /**
     * Query results keyed by the name given to ask, stored by the store's callback and read
     * through got.
     */
    private final java.util.Map<String, HistoryQuery.Result> answers = new ConcurrentHashMap<String, HistoryQuery.Result>();
    /**
     * Number of asks whose callback has not run yet; step 5 waits until it is back to zero before
     * it reads the crater result.
     */
    private final AtomicInteger pending = new AtomicInteger();
    /**
     * The case advance runs next; finish sets it to -1, which makes onClientTick ignore every
     * later tick.
     */
    private int step;
    /**
     * Ticks left to skip before advance runs again; set by next and, inside the command loop of
     * step 15, directly.
     */
    private int wait;
    /**
     * Counts advances seen while the main menu is shown, so step 0 waits 40 of them before
     * creating the world.
     */
    private int menuTicks;
    private int totalTicks;
    private int passed;
    private int failed;
    /**
     * Size of chat at the last send, so that chatSince(chatMark) returns only the replies to that
     * command.
     */
    private int chatMark;
    /**
     * Position in COMMANDS: even values are commands still to send, odd values are the replies to
     * check.
     */
    private int commandIndex;
    /**
     * Ticks from a confirm to its done reply, as measured by awaitDone, or DONE_TICKS when the
     * reply never came.
     */
    private int waitedForDone;
    private int doneStartedAt;
    /**
     * Handshake between threads: each server task sets it as its last act, even after a caught
     * exception. The client step that waits on it clears it before going on.
     */
    private volatile boolean serverDone;
    /**
     * Text of the last throwable caught in a server task; finish adds it to the report.
     */
    private volatile String serverFailure;
    /**
     * The difficulty option before step 0 set NORMAL; finish puts it back if it was saved.
     */
    private EnumDifficulty savedDifficulty;

    /**
     * The player's block position when setup ran; every position in the scene is an offset from
     * px, gy and pz.
     */
    private int px;
    private int gy;
    private int pz;
    /**
     * The player's name, put in place of ME by send.
     */
    private String me;
    /** The harvested stone layer, each as [x, y, z]. */
    private int[][] stones;
    /**
     * Set by afterBlast to stones[0], the grid corner at (px + 6, gy, pz - 20), and then covered
     * with a diamond block.
     */
    private int[] diamondSpot;
    /**
     * Each of these positions is an [x, y, z] array filled in setup and read back by the readBack
     * tasks after the rollback and the restore.
     */
    private int[] chestBreak;
    private int[] signBreak;
    private int[] doorPos;
    private int[] container;
    private int[] tnt;
    private int[] craterChest;
    private int[] bucketAt;
    private int[] torchPos;
    /**
     * Ten spots in a row along x, from px - 10 down to px - 19, all at gy and pz + 3.
     */
    private int[][] placed;

    /** Expected counts and what the readback steps found. */
    private int expectedBack;
    /**
     * The ten placed stones plus three more entries to remove, as step 5 computes it.
     */
    private int expectedAway;
    /**
     * The volatile fields from here on are written by server-thread tasks and read by advance only
     * after it has seen serverDone.
     */
    private volatile int stonesBack;
    private volatile int craterMismatch;
    /**
     * Number of blast records in the crater query, taken in step 5 and used again by the crater
     * check of step 9.
     */
    private volatile int craterSize;
    private volatile boolean diamondStays;
    private volatile boolean chestBack;
    private volatile boolean signBack;
    private volatile boolean placedGone;
    private volatile boolean doorGone;
    private volatile boolean containerReversed;
    private volatile boolean craterChestBack;
    private volatile boolean bucketAir;
    private volatile int stonesAfterRestore;
    private volatile boolean chestGoneAgain;
    private volatile boolean signGoneAgain;
    private volatile boolean placedBackAgain;
    private volatile boolean doorBackAgain;
    private volatile boolean containerAsLeft;
    private volatile boolean craterOpenAgain;
    private volatile boolean craterChestGoneAgain;
    private volatile boolean bucketAirAfterRestore;
    private volatile boolean torchBack;

    /**
     * Called only from registerIfRequested, once the marker file has been found.
     */
    private HistoryRollbackDevTest(File marker) {
        this.mc = Minecraft.func_71410_x();
        this.marker = marker;
    }

    /**
     * Does nothing unless the marker file exists. The instance is registered on the FML bus for
     * client ticks and on the Forge bus for chat, so both handlers share one state.
     */
    public static void registerIfRequested() {
        File marker = new File(Minecraft.func_71410_x().field_71412_D, MARKER);
        if (!marker.isFile()) {
            return;
        }
        HistoryRollbackDevTest test = new HistoryRollbackDevTest(marker);
        FMLCommonHandler.instance().bus().register(test);
        MinecraftForge.EVENT_BUS.register(test);
    }

    @SubscribeEvent
    public void onChat(ClientChatReceivedEvent event) {
        // Keeps the plain text of every chat message that arrives; all reply checks search this
        // list.
        if (event.message != null) {
            chat.add(event.message.func_150260_c());
        }
    }

    @SubscribeEvent
    public void onClientTick(TickEvent.ClientTickEvent event) {
        // Acts once per tick, in the END phase, and stops for good once finish has set step to -1.
        if (event.phase != TickEvent.Phase.END || step < 0) {
            return;
        }
        // The tick count rises even while wait is running down, so the watchdog covers waits as
        // well as stuck polls.
        if (++totalTicks > WATCHDOG_TICKS) {
            report.add("WATCHDOG: stuck at step " + step
                    + " (screen " + mc.field_71462_r + ")");
            finish();
            return;
        }
        // Skipped ticks still count toward totalTicks; awaitDone measures elapsed time from
        // totalTicks, so its waits include them.
        if (wait > 0) {
            --wait;
            return;
        }
        // Any throwable in a step ends the run with the step number and a full stack trace in the
        // report, instead of letting the tick handler keep failing.
        try {
            advance();
        } catch (Throwable thrown) {
            report.add("EXCEPTION at step " + step + ": " + thrown);
            for (StackTraceElement element : thrown.getStackTrace()) {
                report.add("    at " + element);
            }
            finish();
        }
    }

    /** Pairs of a command and a text its reply must contain. */
    private static final String[] COMMANDS = new String[]{
            "/btb rollback r:global t:1h",
            "never global", "/btb rollback r:10",
            "time window", "/btb rollback r:500 t:1h",
            "Bad radius", "/btb rollback confirm",
            "No preview", "/btb rollback a:chat t:1h",
            "None of those actions", "/btb rollback u:Nobody t:1h",
            "No player or source called Nobody", "/btb rollback u:#water t:1h r:90 a:liquid",
            "Rollback preview", "/btb restore cancel",
            "No preview", "/btb rollback cancel",
            "Dropped", "/btb rollback confirm",
            "No preview", "/btb restore confirm",
            "No preview", "/btb",
            "click a line", "/btb op",
            "[history]", "/btb op history",
            "/btb rollback t:<time>", "/btb op nope",
            "No topic called nope", "/hide",
            "hidden on Dynmap", "/hide",
            "visible on Dynmap again", "/hide off",
            "visible on Dynmap again"
    };

    /**
     * When Dynmap is not loaded, step 15 expects this reply to every /hide command in place of the
     * listed one.
     */
    private static final String NO_DYNMAP = "Dynmap is not running";

    /**
     * Called once per tick when no wait is pending. Polling steps break without calling next, so
     * they run again on the following tick; next moves to the next case and sets a delay.
     */
    private void advance() {
        // From step 3 on, any screen still set is reset before the step runs, so later steps are
        // not held up behind it.
        if (step >= 3 && mc.field_71462_r != null) {
            mc.func_147108_a(null);
        }
        switch (step) {
            case 0:
                // menuTicks grows only while the main menu is shown, so the world is created after
                // 40 such advances.
                if (mc.field_71462_r instanceof GuiMainMenu && ++menuTicks >= 40) {
                    savedDifficulty = mc.field_71474_y.field_74318_M;
                    mc.field_71474_y.field_74318_M = EnumDifficulty.NORMAL;
                    // The fixed seed and creative mode give every run the same world to build the
                    // scene in.
                    mc.func_71371_a("btbhistoryrollback", "btbhistoryrollback",
                            new WorldSettings(7272L, WorldSettings.GameType.CREATIVE, false, false,
                                    WorldType.field_77138_c).func_77166_b());
                    next(0);
                }
                break;
            case 1:
                // Step 1 waits until both the world and the player exist and no screen is shown.
                if (mc.field_71441_e != null && mc.field_71439_g != null && mc.field_71462_r == null) {
                    // Turns off mob spawning, daylight and fire spread, and sets a fixed time and
                    // clear weather, so nothing but the scripted actions changes blocks near the
                    // scene.
                    for (String command : new String[]{
                            "/gamerule doMobSpawning false",
                            "/gamerule doDaylightCycle false",
                            "/gamerule doFireTick false",
                            "/time set 6000",
                            "/weather clear"}) {
                        mc.field_71439_g.func_71165_d(command);
                    }
                    next(40);
                }
                break;
            case 2:
                // Without an active store no history exists to roll back, so the run stops here
                // after recording the failure.
                check("the history store is open for this world", HistoryStore.isActive(), "");
                if (!HistoryStore.isActive()) {
                    finish();
                    return;
                }
                me = mc.field_71439_g.func_70005_c_();
                // setup runs on the server thread; step 3 polls serverDone to find out when it has
                // ended.
                onServer(this::setup);
                next(5);
                break;
            case 3:
                if (serverDone) {
                    serverDone = false;
                    // After setup, 110 ticks give the lit TNT time to go off before afterBlast
                    // looks at the crater.
                    next(110);
                }
                break;
            case 4:
                onServer(this::afterBlast);
                next(5);
                break;
            case 5:
                // Needs setup's flag and the crater query answer both in before it counts the
                // crater.
                if (!serverDone || pending.get() > 0) {
                    break;
                }
                serverDone = false;
                // got returns an empty list if the answer is missing, which makes craterSize 0 and
                // fails this check.
                craterSize = got("crater").size();
                check("the blast left a crater on record", craterSize > 10,
                        craterSize + " blocks");
                // Made of the harvested stones, the chest and the sign, the crater blocks and one
                // more. With 40 crater blocks: 1200 + 2 + 40 + 1 = 1243.
                expectedBack = STONES + 2 + craterSize + 1;
                expectedAway = 3 + PLACED;
                // Previews the player's own actions from the last hour within radius 90; ME is
                // replaced by the player's name in send.
                send("/btb rollback u:ME t:1h r:90");
                next(40);
                break;
            case 6:
                // Holds every chat line since the preview command, so the counts checked below
                // come from its reply.
                String preview = chatSince(chatMark);
                check("the preview opens", preview.contains("Rollback preview"),
                        preview.replace('\n', ' '));
                check("the preview counts " + expectedBack + " blocks to put back",
                        preview.contains(expectedBack + " blocks to put back"),
                        preview.replace('\n', ' '));
                check("the preview counts " + expectedAway + " blocks to take away",
                        preview.contains(expectedAway + " blocks to take away"),
                        preview.replace('\n', ' '));
                // The two container changes are the two slot clicks in setup: 10 diamonds taken
                // out plus 5 iron put in gives the 15 items.
                check("the preview counts 2 container changes with 15 items",
                        preview.contains("2 container changes to reverse (15 items)"),
                        preview.replace('\n', ' '));
                check("the preview asks for a confirm", preview.contains("/btb rollback confirm"), "");
                send("/btb rollback confirm");
                // awaitDone measures the rollback's duration from this tick.
                doneStartedAt = totalTicks;
                next(2);
                break;
            case 7:
                // Holds on this step until the done reply arrives or DONE_TICKS run out.
                if (!awaitDone("Rollback done")) {
                    break;
                }
                next(5);
                break;
            case 8:
                String reply = chatSince(chatMark);
                // Blocks to put back, blocks to take away and the two container changes. With 40
                // crater blocks: 1243 + 13 + 2 = 1258, so the reply must say 1257 of 1258 applied
                // and one skipped.
                int total = expectedBack + expectedAway + 2;
                check("the rollback reports " + (total - 1) + " of " + total
                        + " applied and one spot changed since",
                        reply.contains("Rollback done")
                                && reply.contains((total - 1) + " of " + total + " applied")
                                && reply.contains("1 skipped, changed since"),
                        reply.replace('\n', ' '));
                // A reply within the same tick would mean the work was not split up; a timeout
                // leaves waitedForDone at DONE_TICKS, which fails the upper bound.
                check("the rollback was spread over at least two ticks and finished"
                                + " within the budget",
                        waitedForDone >= 2 && waitedForDone < DONE_TICKS, waitedForDone + " ticks");
                check("no rollback is still running", !HistoryRollback.isRunning(), "");
                // Reads the world back on the server thread; step 9 waits for the result.
                onServer(this::readBackRolled);
                next(5);
                break;
            case 9:
                // Step 9 compares the fields readBackRolled has just written.
                if (!serverDone) {
                    break;
                }
                serverDone = false;
                // One stone lost its spot to the diamond block built over it;
                // a rollback must not destroy a player's fresh work.
                check("every stone but the one built over is back", stonesBack == STONES - 1,
                        stonesBack + " of " + (STONES - 1));
                check("the diamond block someone built there stays", diamondStays, "");
                check("the broken chest is back with its 5 diamonds", chestBack, "");
                check("the broken sign is back with its text", signBack, "");
                check("the ten placed stones are gone", placedGone, "");
                check("both halves of the placed door are gone", doorGone, "");
                check("the chest has its 10 diamonds back and the 5 iron taken out again",
                        containerReversed, "");
                check("every block of the crater is back",
                        craterMismatch == 0 && craterSize > 10,
                        craterMismatch + " of " + craterSize + " differ");
                check("the chest in the crater is back with its gold", craterChestBack, "");
                check("the bucket spot is air again (poured, then scooped: both undone)",
                        bucketAir, "");
                // Rolled-back entries stay in the store: a fresh lookup must show them.
                send("/btb lookup u:ME t:1h r:90 a:break");
                next(40);
                break;
            case 10:
                // Holds the reply to the lookup sent at the end of step 9.
                String rolledBack = chatSince(chatMark);
                check("a lookup shows the entries as rolled back",
                        rolledBack.contains("(rolled back)"), rolledBack.replace('\n', ' '));
                // A second rollback must offer only the skipped spot.
                send("/btb rollback u:ME t:1h r:90");
                next(40);
                break;
            case 11:
                String again = chatSince(chatMark);
                // done = total preview actions - skipped attempt
                int done = expectedBack + expectedAway + 2 - 1;
                check("a second rollback offers only the skipped spot and says " + done
                                + " were done already",
                        again.contains("1 blocks to put back")
                                && again.contains(done + " entries were rolled back already"),
                        again.replace('\n', ' '));
                send("/btb restore u:ME t:1h r:90");
                next(40);
                break;
            case 12:
                String undo = chatSince(chatMark);
                // restore covers only entries the rollback applied: minus the skipped spot
                int doneByRollback = expectedBack + expectedAway + 2 - 1;
                // With 1243 blocks put back, one of them skipped, the restore must take away 1242
                // and put back the 13 that the rollback took away.
                check("the restore preview covers the " + doneByRollback + " applied entries",
                        undo.contains("Restore preview")
                                && undo.contains((expectedBack - 1) + " blocks to take away")
                                && undo.contains(expectedAway + " blocks to put back"),
                        undo.replace('\n', ' '));
                send("/btb restore confirm");
                // Starts the duration count for the restore, as in step 6.
                doneStartedAt = totalTicks;
                next(2);
                break;
            case 13:
                // Step 13 reads the world only after the restore has reported done or timed out.
                if (!awaitDone("Restore done")) {
                    break;
                }
                onServer(this::readBackRestored);
                next(5);
                break;
            case 14:
                if (!serverDone) {
                    break;
                }
                serverDone = false;
                // Every stone must be gone after the restore, while the diamond spot must still
                // hold diamond, since the rollback never touched it.
                check("after the restore the stones are gone again, the built-over spot untouched",
                        stonesAfterRestore == 0 && diamondStays, stonesAfterRestore + " stones");
                check("the chest and the sign are gone again", chestGoneAgain && signGoneAgain, "");
                check("the placed stones and the door are back", placedBackAgain && doorBackAgain, "");
                check("the chest holds the 5 iron and no diamonds, as the player left it",
                        containerAsLeft, "");
                check("the crater is open again and its chest gone",
                        craterOpenAgain && craterChestGoneAgain, "");
                check("the bucket spot is air after the restore too", bucketAirAfterRestore, "");
                next(1);
                break;
            case 15:
                // Runs once per advance until all pairs are used up: an even index sends and waits
                // 25 ticks without changing step, an odd index checks the reply to the command
                // before it.
                if (commandIndex < COMMANDS.length) {
                    // Even indices are commands to send, odd ones the text
                    // their reply must contain.
                    if (commandIndex % 2 == 0) {
                        send(COMMANDS[commandIndex]);
                        ++commandIndex;
                        // Sets wait directly, so step 15 runs again with the next odd index once
                        // 25 ticks have passed.
                        wait = 25;
                    } else {
                        String answer = chatSince(chatMark);
                        String expected = COMMANDS[commandIndex];
                        // Without Dynmap the hide commands only say that it is
                        // not running.
                        if (COMMANDS[commandIndex - 1].startsWith("/hide")
                                && !Loader.isModLoaded("Dynmap")) {
                            expected = NO_DYNMAP;
                        }
                        check("'" + COMMANDS[commandIndex - 1] + "' answers with '"
                                        + expected + "'",
                                answer.contains(expected), answer.replace('\n', ' '));
                        ++commandIndex;
                    }
                    break;
                }
                // A fresh preview is needed here, since the command list opened one for #water and
                // then dropped it with cancel.
                send("/btb rollback u:#water t:1h r:90 a:liquid");
                next(40);
                break;
            case 16:
                String spread = chatSince(chatMark);
                // Only the torch the water washed away is expected back for this source.
                check("the water's rollback previews one block to put back",
                        spread.contains("1 blocks to put back"), spread.replace('\n', ' '));
                send("/btb rollback confirm");
                doneStartedAt = totalTicks;
                next(2);
                break;
            case 17:
                if (!awaitDone("Rollback done")) {
                    break;
                }
                onServer(this::readBackTorch);
                next(5);
                break;
            case 18:
                if (!serverDone) {
                    break;
                }
                serverDone = false;
                check("the torch washed away by #water is back on its wall", torchBack, "");
                next(1);
                break;
            // Any step past 18 ends the run and writes the report.
            default:
                finish();
        }
    }

    /**
     * Marks the current chat size first, so the reply check sees only messages that arrive after
     * this command. Every uppercase ME in the command becomes the player's name.
     */
    private void send(String command) {
        chatMark = chat.size();
        mc.field_71439_g.func_71165_d(command.replace("ME", me));
    }

    /** Waits, for up to DONE_TICKS, for the given reply to arrive. */
    private boolean awaitDone(String marker) {
        // Searches the whole reply since the last send, so a done line arriving among other
        // messages still counts.
        String chatText = chatSince(chatMark);
        if (chatText.contains(marker)) {
            waitedForDone = totalTicks - doneStartedAt;
            return true;
        }
        // Past DONE_TICKS it records a failed check with the last chat line and returns true all
        // the same, so the run goes on instead of waiting for the watchdog.
        if ((totalTicks - doneStartedAt) > DONE_TICKS) {
            check("'" + marker + "' arrives within " + DONE_TICKS + " ticks", false,
                    lastChat());
            // Setting the full budget makes the timing check of step 8 fail too after a timeout.
            waitedForDone = DONE_TICKS;
            return true;
        }
        return false;
    }

    /**
     * Takes the first entry of the server's player list; in this single-player world that is the
     * test's player.
     */
    private EntityPlayerMP player() {
        return (EntityPlayerMP) MinecraftServer.func_71276_C()
                .func_71203_ab().field_72404_b.get(0);
    }

    /** Builds the scene on the server thread. */
    private void setup() {
        // Runs on the server thread and fills in every position field. Any throwable is kept in
        // serverFailure with its stack in serverLines, and serverDone is set afterwards in every
        // case.
        try {
            EntityPlayerMP player = player();
            WorldServer world = (WorldServer) player.field_70170_p;
            // The player's x and z, together with the foot height gy, anchor every position built
            // below.
            px = MathHelper.func_76128_c(player.field_70165_t);
            pz = MathHelper.func_76128_c(player.field_70161_v);
            gy = MathHelper.func_76128_c(player.field_70121_D.field_72338_b);
            // Empties the inventory so that items handed to the player later start from empty
            // slots.
            clearInventory(player);

            // 1200 stones, each broken by the player, so every one has a
            // break entry to roll back.
            stones = new int[STONES][];
            int index = 0;
            // A 30 by 40 grid at gy: x from px + 6 to px + 35 and z from pz - 20 to pz + 19, 1200
            // positions in all.
            for (int dx = 0; dx < 30; ++dx) {
                for (int dz = 0; dz < 40; ++dz) {
                    int x = px + 6 + dx;
                    int z = pz - 20 + dz;
                    world.func_147465_d(x, gy, z, Blocks.field_150348_b, 0, 3);
                    stones[index++] = new int[]{x, gy, z};
                }
            }
            // Each stone is harvested through the player only after the whole grid is placed, so
            // every removal is a player action with its own entry.
            for (int[] pos : stones) {
                player.field_71134_c.func_73084_b(pos[0], pos[1], pos[2]);
            }
            // Logs how many grid stones are still standing after the harvest; the report shows
            // this if the harvest step went wrong.
            serverLines.add("stones standing after the harvest: " + countStones());

            chestBreak = new int[]{px - 3, gy, pz + 3};
            world.func_147465_d(chestBreak[0], chestBreak[1], chestBreak[2], Blocks.field_150486_ae, 0, 3);
            TileEntityChest chest = (TileEntityChest) world.func_147438_o(
                    chestBreak[0], chestBreak[1], chestBreak[2]);
            // Five diamonds in the chest before it is broken; readBackRolled expects exactly 5
            // after the rollback.
            chest.func_70299_a(0, new ItemStack(Items.field_151045_i, 5));
            player.field_71134_c.func_73084_b(chestBreak[0], chestBreak[1], chestBreak[2]);

            signBreak = new int[]{px - 3, gy, pz + 5};
            world.func_147465_d(signBreak[0], signBreak[1], signBreak[2], Blocks.field_150472_an, 8, 3);
            TileEntitySign sign = (TileEntitySign) world.func_147438_o(
                    signBreak[0], signBreak[1], signBreak[2]);
            // readBackRolled checks the first line, "Rollback", to confirm the sign came back with
            // its text.
            sign.field_145915_a = new String[]{"Rollback", "test", "", ""};
            sign.func_70296_d();
            player.field_71134_c.func_73084_b(signBreak[0], signBreak[1], signBreak[2]);

            placed = new int[PLACED][];
            for (int k = 0; k < PLACED; ++k) {
                // Each useItem call clicks the block one below the target from side 1, so the
                // stone lands at gy.
                placed[k] = new int[]{px - 10 - k, gy, pz + 3};
                useItem(player, world, new ItemStack(Blocks.field_150348_b),
                        placed[k][0], placed[k][1] - 1, placed[k][2], 1);
            }
            // The door places two blocks at once.
            doorPos = new int[]{px - 10, gy, pz + 6};
            // Sets the player's yaw before the door is placed, so the placement does not depend on
            // where the player happened to face.
            player.field_70177_z = 0.0F;
            useItem(player, world, new ItemStack(Items.field_151135_aq),
                    doorPos[0], doorPos[1] - 1, doorPos[2], 1);
            serverLines.add("door: " + world.func_147439_a(doorPos[0], doorPos[1], doorPos[2]).func_149739_a()
                    + " / " + world.func_147439_a(doorPos[0], doorPos[1] + 1, doorPos[2]).func_149739_a());

            container = new int[]{px, gy, pz + 8};
            world.func_147465_d(container[0], container[1], container[2], Blocks.field_150486_ae, 0, 3);
            TileEntityChest storage = (TileEntityChest) world.func_147438_o(
                    container[0], container[1], container[2]);
            // Ten diamonds in slot 0 of the chest and five iron in slot 0 of the player's
            // inventory before the two clicks below.
            storage.func_70299_a(0, new ItemStack(Items.field_151045_i, 10));
            player.field_71071_by.func_70299_a(0, new ItemStack(Items.field_151042_j, 5));
            player.func_71007_a(storage);
            // Two slot clicks: first on slot 0, then on slot 54. After them the chest holds the 5
            // iron and no diamonds, which readBackRestored expects as the player's final state.
            player.field_71070_bA.func_75144_a(0, 0, 1, player);
            player.field_71070_bA.func_75144_a(54, 0, 1, player);
            serverLines.add("chest after the clicks: " + storage.func_70301_a(0) + " / "
                    + storage.func_70301_a(1) + "; player holds "
                    + countInInventory(player, Items.field_151045_i) + " diamonds");
            // Logs the chest and the player's diamonds after the clicks, so the report shows what
            // the clicks actually moved.
            player.func_71053_j();

            // The TNT and a chest two blocks away sit at px + 50, pz + 30, well away from the grid
            // and the other scene parts.
            tnt = new int[]{px + 50, gy, pz + 30};
            world.func_147465_d(tnt[0], tnt[1], tnt[2], Blocks.field_150335_W, 0, 3);
            craterChest = new int[]{px + 52, gy, pz + 30};
            world.func_147465_d(craterChest[0], craterChest[1], craterChest[2], Blocks.field_150486_ae, 0, 3);
            TileEntityChest booty = (TileEntityChest) world.func_147438_o(
                    craterChest[0], craterChest[1], craterChest[2]);
            // Three gold in slot 3; readBackRolled expects exactly 3 gold in this chest after the
            // rollback.
            booty.func_70299_a(3, new ItemStack(Items.field_151043_k, 3));
            // Light the TNT with flint and steel.
            useItem(player, world, new ItemStack(Items.field_151033_d), tnt[0], tnt[1], tnt[2], 1);

            serverLines.add("tnt after lighting: " + world.func_147439_a(tnt[0], tnt[1], tnt[2]).func_149739_a());

            // Pour water from a bucket and scoop it up again in the same spot.
            bucketAt = new int[]{px, gy, pz};
            // A pitch of 90 aims the bucket straight down, so both uses hit the same spot at
            // bucketAt.
            player.field_70125_A = 90.0F;
            player.field_70177_z = 0.0F;
            player.field_71071_by.func_70299_a(0, new ItemStack(Items.field_151131_as));
            player.field_71134_c.func_73085_a(player, world, player.field_71071_by.func_70301_a(0));
            String poured = world.func_147439_a(bucketAt[0], bucketAt[1], bucketAt[2]).func_149739_a();
            // Right-clicking the water source with an empty bucket scoops it up.
            player.field_71071_by.func_70299_a(0, new ItemStack(Items.field_151133_ar));
            player.field_71134_c.func_73085_a(player, world, player.field_71071_by.func_70301_a(0));
            serverLines.add("after pouring: " + poured + ", after scooping: "
                    + world.func_147439_a(bucketAt[0], bucketAt[1], bucketAt[2]).func_149739_a());
            // Resets the pitch so that later clicks are not aimed downward.
            player.field_70125_A = 0.0F;

            // A torch on a wall with flowing water beside it, ticked until the
            // water washes the torch away.
            torchPos = new int[]{px + 22, gy, pz - 30};
            // The torch goes on a wall at px + 22, pz - 30, with water placed on the block one
            // below in x.
            world.func_147465_d(torchPos[0], torchPos[1], torchPos[2], Blocks.field_150478_aa, 5, 3);
            world.func_147465_d(torchPos[0] - 1, gy, torchPos[2], Blocks.field_150358_i, 0, 3);
            // A fixed seed makes the water ticks repeat the same way on every run.
            java.util.Random spread = new java.util.Random(11L);
            int ticking = 0;
            // Stops as soon as the torch is gone or after 20 water ticks, whichever comes first;
            // the count is logged either way.
            while (world.func_147439_a(torchPos[0], torchPos[1], torchPos[2]) == Blocks.field_150478_aa
                    && ticking < 20) {
                Blocks.field_150358_i.func_149674_a(world, torchPos[0] - 1, gy, torchPos[2], spread);
                ++ticking;
            }
            serverLines.add("torch after " + ticking + " water ticks: "
                    + world.func_147439_a(torchPos[0], torchPos[1], torchPos[2]).func_149739_a());
            // Take the water away again.
            for (int dx = -3; dx <= 3; ++dx) {
                for (int dz = -3; dz <= 3; ++dz) {
                    Block there = world.func_147439_a(torchPos[0] + dx, gy, torchPos[2] + dz);
                    if (there == Blocks.field_150358_i || there == Blocks.field_150355_j) {
                        world.func_147468_f(torchPos[0] + dx, gy, torchPos[2] + dz);
                    }
                }
            }
            // Empties the inventory again, so nothing handed out during setup is left in it after
            // the scene is built.
            clearInventory(player);
        } catch (Throwable thrown) {
            serverFailure = String.valueOf(thrown);
            for (StackTraceElement element : thrown.getStackTrace()) {
                serverLines.add("    at " + element);
            }
        }
        // Raised last so that step 3 never reads the position fields before setup has finished
        // writing them.
        serverDone = true;
    }

    /** After the blast: asks for the crater's records and builds over one harvested stone. */
    private void afterBlast() {
        // Runs on the server thread after the blast. The crater query is asked before the diamond
        // block is placed, so the block placed here cannot end up among the crater records.
        try {
            WorldServer world = (WorldServer) player().field_70170_p;
            serverLines.add("tnt spot after the blast: "
                    + world.func_147439_a(tnt[0], tnt[1], tnt[2]).func_149739_a()
                    + ", crater chest: "
                    + world.func_147439_a(craterChest[0], craterChest[1], craterChest[2]).func_149739_a());
            // Asks for blast records within 10 blocks of the TNT; step 5 waits on pending for this
            // answer.
            ask("crater", HistoryQuery.around(0, tnt[0], tnt[1], tnt[2], 10)
                    .only(HistoryAction.EXPLODE));
            // Not the test's own break: afterwards the spot must read as
            // changed since, so the rollback skips it.
            diamondSpot = stones[0];
            // stones[0] lies at (px + 6, gy, pz - 20), well away from the crater, so only the
            // stone count and the diamond check see this change.
            world.func_147465_d(diamondSpot[0], diamondSpot[1], diamondSpot[2], Blocks.field_150484_ah, 0, 3);
        } catch (Throwable thrown) {
            serverFailure = String.valueOf(thrown);
        }
        serverDone = true;
    }

    /**
     * Runs on the server thread after the rollback and writes the result fields that step 9
     * checks.
     */
    private void readBackRolled() {
        try {
            WorldServer world = (WorldServer) player().field_70170_p;
            stonesBack = countStones();
            // The spot the rollback had to skip must still hold the diamond block.
            diamondStays = world.func_147439_a(diamondSpot[0], diamondSpot[1], diamondSpot[2]) == Blocks.field_150484_ah;
            TileEntity tile = world.func_147438_o(chestBreak[0], chestBreak[1], chestBreak[2]);
            chestBack = world.func_147439_a(chestBreak[0], chestBreak[1], chestBreak[2]) == Blocks.field_150486_ae
                    && tile instanceof TileEntityChest
                    && count((TileEntityChest) tile, Items.field_151045_i) == 5;
            TileEntity signTile = world.func_147438_o(signBreak[0], signBreak[1], signBreak[2]);
            signBack = world.func_147439_a(signBreak[0], signBreak[1], signBreak[2]) == Blocks.field_150472_an
                    && signTile instanceof TileEntitySign
                    && "Rollback".equals(((TileEntitySign) signTile).field_145915_a[0]);
            // Starts true and is ANDed over all ten spots, so a single filled spot makes it false.
            placedGone = true;
            for (int[] pos : placed) {
                placedGone &= world.func_147437_c(pos[0], pos[1], pos[2]);
            }
            doorGone = world.func_147437_c(doorPos[0], doorPos[1], doorPos[2])
                    && world.func_147437_c(doorPos[0], doorPos[1] + 1, doorPos[2]);
            TileEntityChest storage = (TileEntityChest) world.func_147438_o(
                    container[0], container[1], container[2]);
            containerReversed = count(storage, Items.field_151045_i) == 10
                    && count(storage, Items.field_151042_j) == 0;
            // Each crater record names a block through the store's dictionary, and the world must
            // hold that block again at the record's position. With 40 records and 2 of them
            // different, the check reports 2 of 40.
            craterMismatch = 0;
            for (HistoryRecord record : got("crater")) {
                Block expected = (Block) GameData.getBlockRegistry().func_82594_a(
                        HistoryStore.active().dictionary().name(record.object));
                if (world.func_147439_a(record.x, record.y, record.z) != expected) {
                    ++craterMismatch;
                }
            }
            tile = world.func_147438_o(craterChest[0], craterChest[1], craterChest[2]);
            craterChestBack = tile instanceof TileEntityChest
                    && count((TileEntityChest) tile, Items.field_151043_k) == 3;
            // Pouring and then scooping both get rolled back, which leaves air at the bucket spot.
            bucketAir = world.func_147437_c(bucketAt[0], bucketAt[1], bucketAt[2]);
            serverLines.add("after the rollback: chest "
                    + world.func_147439_a(chestBreak[0], chestBreak[1], chestBreak[2]).func_149739_a()
                    + ", sign " + (signTile instanceof TileEntitySign
                    ? ((TileEntitySign) signTile).field_145915_a[0]
                    : "none")
                    + ", container " + storage.func_70301_a(0) + " / " + storage.func_70301_a(1)
                    + ", bucket spot " + world.func_147439_a(bucketAt[0], bucketAt[1], bucketAt[2]).func_149739_a());
        } catch (Throwable thrown) {
            serverFailure = String.valueOf(thrown);
        }
        serverDone = true;
    }

    /**
     * Runs on the server thread after the restore and writes the fields that step 14 checks.
     */
    private void readBackRestored() {
        try {
            WorldServer world = (WorldServer) player().field_70170_p;
            stonesAfterRestore = countStones();
            diamondStays = world.func_147439_a(diamondSpot[0], diamondSpot[1], diamondSpot[2]) == Blocks.field_150484_ah;
            chestGoneAgain = world.func_147437_c(chestBreak[0], chestBreak[1], chestBreak[2]);
            signGoneAgain = world.func_147437_c(signBreak[0], signBreak[1], signBreak[2]);
            placedBackAgain = true;
            for (int[] pos : placed) {
                placedBackAgain &= world.func_147439_a(pos[0], pos[1], pos[2]) == Blocks.field_150348_b;
            }
            doorBackAgain = world.func_147439_a(doorPos[0], doorPos[1], doorPos[2]) == Blocks.field_150466_ao
                    && world.func_147439_a(doorPos[0], doorPos[1] + 1, doorPos[2]) == Blocks.field_150466_ao;
            TileEntityChest storage = (TileEntityChest) world.func_147438_o(
                    container[0], container[1], container[2]);
            // The state the two clicks left behind: no diamonds and 5 iron.
            containerAsLeft = count(storage, Items.field_151045_i) == 0
                    && count(storage, Items.field_151042_j) == 5;
            craterOpenAgain = true;
            // After the restore every recorded crater position must be empty again; one filled
            // position makes the whole check false.
            for (HistoryRecord record : got("crater")) {
                craterOpenAgain &= world.func_147437_c(record.x, record.y, record.z);
            }
            craterChestGoneAgain = world.func_147437_c(craterChest[0], craterChest[1], craterChest[2]);
            bucketAirAfterRestore = world.func_147437_c(bucketAt[0], bucketAt[1], bucketAt[2]);
            serverLines.add("after the restore: container " + storage.func_70301_a(0) + " / "
                    + storage.func_70301_a(1) + ", door "
                    + world.func_147439_a(doorPos[0], doorPos[1], doorPos[2]).func_149739_a());
        } catch (Throwable thrown) {
            serverFailure = String.valueOf(thrown);
        }
        serverDone = true;
    }

    /**
     * Runs on the server thread after the #water rollback and reads only the torch spot; the block
     * metadata is logged for the report.
     */
    private void readBackTorch() {
        try {
            WorldServer world = (WorldServer) player().field_70170_p;
            torchBack = world.func_147439_a(torchPos[0], torchPos[1], torchPos[2]) == Blocks.field_150478_aa;
            serverLines.add("torch spot after its rollback: "
                    + world.func_147439_a(torchPos[0], torchPos[1], torchPos[2]).func_149739_a()
                    + " meta " + world.func_72805_g(torchPos[0], torchPos[1], torchPos[2]));
        } catch (Throwable thrown) {
            serverFailure = String.valueOf(thrown);
        }
        serverDone = true;
    }

    /**
     * Counts how many of the 1200 grid positions hold stone; used right after the harvest, after
     * the rollback and after the restore.
     */
    private int countStones() {
        WorldServer world = (WorldServer) player().field_70170_p;
        int count = 0;
        for (int[] pos : stones) {
            if (world.func_147439_a(pos[0], pos[1], pos[2]) == Blocks.field_150348_b) {
                ++count;
            }
        }
        return count;
    }

    /**
     * Adds up the stack sizes of one item over every slot of the chest; empty slots are skipped.
     */
    private static int count(TileEntityChest chest, Item item) {
        int total = 0;
        for (int i = 0; i < chest.func_70302_i_(); ++i) {
            ItemStack stack = chest.func_70301_a(i);
            if (stack != null && stack.func_77973_b() == item) {
                total += stack.field_77994_a;
            }
        }
        return total;
    }

    /**
     * Adds up the stack sizes of one item over the player's main inventory slots only.
     */
    private static int countInInventory(EntityPlayerMP player, Item item) {
        int total = 0;
        for (ItemStack stack : player.field_71071_by.field_70462_a) {
            if (stack != null && stack.func_77973_b() == item) {
                total += stack.field_77994_a;
            }
        }
        return total;
    }

    /**
     * Puts the item in slot 0, selects that slot and uses it on the block at x, y, z from the
     * given side, with a hit point of (0.5, 1.0, 0.5) on that face.
     */
    private static void useItem(EntityPlayerMP player, WorldServer world, ItemStack item,
                                int x, int y, int z, int side) {
        player.field_71071_by.func_70299_a(0, item);
        player.field_71071_by.field_70461_c = 0;
        player.field_71134_c.func_73078_a(player, world, player.field_71071_by.func_70301_a(0),
                x, y, z, side, 0.5F, 1.0F, 0.5F);
    }

    /**
     * Empties every main inventory slot, then passes null on the inventory.
     */
    private static void clearInventory(EntityPlayerMP player) {
        for (int i = 0; i < player.field_71071_by.field_70462_a.length; ++i) {
            player.field_71071_by.func_70299_a(i, null);
        }
        player.field_71071_by.func_70437_b(null);
    }

    /**
     * Raises pending before the query starts, so a callback that runs right away cannot leave the
     * count below zero.
     */
    private void ask(String name, HistoryQuery query) {
        pending.incrementAndGet();
        HistoryStore.active().query(query, result -> {
            answers.put(name, result);
            pending.decrementAndGet();
        });
    }

    /**
     * Gives an empty list for a name that has no answer yet, so callers can loop without a null
     * check.
     */
    private List<HistoryRecord> got(String name) {
        HistoryQuery.Result result = answers.get(name);
        return result == null ? Collections.<HistoryRecord>emptyList() : result.records;
    }

    /**
     * Queues the task for the server thread; the caller learns it has ended only through
     * serverDone.
     */
    private static void onServer(Runnable task) {
        ServerThreadUtil.addScheduledTask(task);
    }

    /**
     * Joins every chat line from mark to the end, one per line, while holding the list's lock.
     */
    private String chatSince(int mark) {
        StringBuilder text = new StringBuilder();
        synchronized (chat) {
            for (int i = mark; i < chat.size(); ++i) {
                text.append(chat.get(i)).append('\n');
            }
        }
        return text.toString();
    }

    /**
     * Used for the detail of a timeout failure; says "(no chat)" when nothing has arrived yet.
     */
    private String lastChat() {
        synchronized (chat) {
            return chat.isEmpty() ? "(no chat)" : chat.get(chat.size() - 1);
        }
    }

    /**
     * Every check adds one PASS or FAIL line and raises one counter; a detail appears in
     * parentheses only when it is not empty.
     */
    private void check(String what, boolean ok, String detail) {
        if (ok) {
            ++passed;
        } else {
            ++failed;
        }
        report.add((ok ? "PASS " : "FAIL ") + what + (detail.isEmpty() ? "" : " (" + detail + ")"));
    }

    /**
     * Moves to the next case and delays it by the given number of ticks; next(0) lets it run on
     * the very next tick.
     */
    private void next(int ticks) {
        ++step;
        wait = ticks;
    }

    /**
     * Reached from the last step, the watchdog, a caught exception or a closed store. Setting step
     * to -1 first makes onClientTick ignore every later tick.
     */
    private void finish() {
        step = -1;
        if (savedDifficulty != null) {
            mc.field_71474_y.field_74318_M = savedDifficulty;
        }
        if (serverFailure != null) {
            report.add("SERVER FAILURE: " + serverFailure);
        }
        // serverLines is a synchronized list, so it is iterated under its lock while a server task
        // might still be adding to it.
        synchronized (serverLines) {
            for (String line : serverLines) {
                report.add("  " + line);
            }
        }
        // Inserted last, so the summary line holds the final counts and sits at the top of the
        // report.
        report.add(0, "RESULT: " + passed + " passed, " + failed + " failed");
        try {
            // Written in UTF-8 to the game dir; any failure to write is ignored so the marker is
            // still removed and the game still shuts down.
            PrintWriter file = new PrintWriter(new OutputStreamWriter(
                    new FileOutputStream(new File(mc.field_71412_D, REPORT)), "UTF-8"));
            for (String line : report) {
                file.println(line);
            }
            file.close();
        } catch (Exception ignored) {
        }
        // Falls back to deleteOnExit when the marker cannot be removed right away, so the test
        // does not run again on the next launch.
        if (!marker.delete()) {
            marker.deleteOnExit();
        }
        mc.func_71400_g();
    }
}
