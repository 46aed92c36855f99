package com.talvatra.mc17101.client;

import com.talvatra.mc17101.core.NicknameRegistry;
import com.gtnewhorizon.gtnhlib.util.ServerThreadUtil;

import cpw.mods.fml.client.FMLClientHandler;
import cpw.mods.fml.common.FMLCommonHandler;
import cpw.mods.fml.common.eventhandler.EventPriority;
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
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiDisconnected;
import net.minecraft.client.gui.GuiMainMenu;
import net.minecraft.client.gui.GuiPlayerInfo;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.network.play.server.S38PacketPlayerListItem;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.WorldSettings;
import net.minecraft.world.WorldType;
import net.minecraftforge.client.event.ClientChatReceivedEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.UsernameCache;
import net.minecraftforge.event.entity.player.PlayerEvent;

/**
 * Dev test for the nicknames. It only runs when the marker file
 * btb_nick_devtest.txt is in the run dir:
 *   marker without "server"  -> singleplayer worlds
 *   marker containing "server" -> the dev server at 127.0.0.1:25565
 *
 * The report goes into the run dir (btb_nick_report.txt), headed by a
 * RESULT line; then the marker is deleted and the game shuts down.
 */
@SideOnly(Side.CLIENT)
public final class NicknameDevTest {

    /**
     * Both files are resolved against field_71412_D, which the class comment calls the run dir.
     */
    private static final String MARKER = "btb_nick_devtest.txt";
    private static final String REPORT = "btb_nick_report.txt";
    private static final String WORLD = "btbnicktest";
    private static final String WORLD_B = "btbnicktest2";
    /** Longer than the 16 characters a tab row can hold. */
    private static final String LONG_NICK = "Sir Reginald the Splendid";
    /**
     * The first 16 characters of LONG_NICK give "Sir Reginald the", which is the row the tab
     * checks expect.
     */
    private static final String LONG_TAB =
        LONG_NICK.substring(0, 16);
    /**
     * FRESH_NAME is used as a name that has never joined. KNOWN_NAME is placed in the username
     * cache only for the duration of one check.
     */
    private static final String FRESH_NAME = "Zyxwvutsrqp";
    private static final String KNOWN_NAME = "BtbKnownFriend";
    /** ~2 min on one step before the watchdog cuts in. */
    private static final int WATCHDOG_TICKS = 2400;

    private final Minecraft mc = Minecraft.func_71410_x();
    private final File marker;
    private final boolean serverMode;
    /**
     * Client handlers, server-thread tasks and finish all write to this list, and finish also
     * inserts at index 0. The copy-on-write list lets the client thread iterate it while other
     * threads append.
     */
    private final List<String> report = new CopyOnWriteArrayList<String>();
    private final List<net.minecraft.util.IChatComponent> chat =
        new CopyOnWriteArrayList<net.minecraft.util.IChatComponent>();
    /**
     * check can run on the server thread through onServer, so the counters are atomic.
     */
    private final AtomicInteger passed = new AtomicInteger();
    private final AtomicInteger failed = new AtomicInteger();
    /** What the tab packet built while the player loaded carried / whether the
        player was already listed at that moment. */
    private volatile String loginTabName;
    /**
     * Null means nothing has been recorded yet. Step 4 resets both fields so that step 7 only sees
     * values from the rejoin.
     */
    private volatile Boolean loginListed;
    private volatile String realName;
    /**
     * step is the index into the script, and -1 means finished, which stops onClientTick. wait is
     * the number of ticks still to skip before the current step runs.
     */
    private int step;
    private int wait;
    /**
     * lastStep and sameStepTicks feed the watchdog. menuTicks counts ticks spent on the main menu,
     * and joinTries counts connect attempts.
     */
    private int lastStep = -1;
    private int sameStepTicks;
    private int menuTicks;
    private int joinTries;

    private NicknameDevTest(File marker, boolean server) {
        this.marker = marker;
        this.serverMode = server;
    }

    /**
     * If the marker is missing, nothing is registered and the test never runs. If it cannot be
     * read, server stays false and singleplayer mode runs. For example, a marker holding "Dev
     * SERVER" lowercases to text containing "server" and selects server mode.
     */
    public static void registerIfRequested() {
        File marker = new File(Minecraft.func_71410_x().field_71412_D, MARKER);
        if (!marker.isFile()) {
            return;
        }
        boolean server = false;
        try {
            server = new String(Files.readAllBytes(marker.toPath()),
                StandardCharsets.UTF_8).toLowerCase(Locale.ROOT).contains("server");
        } catch (Exception ignored) {
        }
        NicknameDevTest test = new NicknameDevTest(marker, server);
        // The FML bus delivers TickEvent. The Forge bus delivers ClientChatReceivedEvent and
        // PlayerEvent.LoadFromFile.
        FMLCommonHandler.instance().bus().register(test);
        MinecraftForge.EVENT_BUS.register(test);
    }

    @SubscribeEvent
    public void onChat(ClientChatReceivedEvent event) {
        // Null messages are skipped so that sawKey and chatContains can iterate without null
        // checks.
        if (event.message != null) {
            chat.add(event.message);
        }
    }

    /**
     * Records the tab entry built for the player while its data loads,
     * and whether the player was already listed then.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public void onLoadFromFile(PlayerEvent.LoadFromFile event) {
        // This only acts for server-side players while a server instance exists. LOWEST priority
        // makes it run after the other handlers of the event.
        MinecraftServer mcs = MinecraftServer.func_71276_C();
        if (!(event.entityPlayer instanceof EntityPlayerMP) || mcs == null) {
            return;
        }
        String name = event.entityPlayer.func_70005_c_();
        // A list packet is built for the player's name at this moment. The string it yields is
        // what step 7 compares with LONG_TAB.
        loginTabName = new S38PacketPlayerListItem(name, true, 1000).func_149122_c();
        // Step 7 expects false, which shows the packet was built before the player entered the
        // server's list.
        loginListed = mcs.func_71203_ab().func_152612_a(name) != null;
    }

    @SubscribeEvent
    public void onClientTick(TickEvent.ClientTickEvent event) {
        // Only the END phase counts, so a step runs at most once per tick. A step below 0 means
        // finish has already run.
        if (event.phase != TickEvent.Phase.END || step < 0) {
            return;
        }
        // Wait ticks count toward the watchdog too, because step does not change while waiting. A
        // next(60) therefore uses 60 of the 2400 ticks.
        if (step == lastStep) {
            // the steps below idle forever on failed waits; the report must
            // arrive anyway
            if (++sameStepTicks > WATCHDOG_TICKS) {
                report.add("WATCHDOG: stuck at step " + step
                    + " (screen " + mc.field_71462_r + ")");
                finish();
                return;
            }
        } else {
            lastStep = step;
            sameStepTicks = 0;
        }
        // next(20) skips 20 ticks, and the step runs on the 21st.
        if (wait > 0) {
            wait--;
            return;
        }
        try {
            if (!serverMode) {
                advanceIntegrated();
            } else {
                advanceServer();
            }
        } catch (Throwable throwable) {
            report.add("EXCEPTION at step " + step + ": " + throwable);
            for (StackTraceElement line : throwable.getStackTrace()) {
                report.add("    at " + line);
            }
            finish();
        }
    }

    // ── singleplayer ──

    private void advanceIntegrated() {
        switch (step) {
            case 0:
                // The main menu must be showing for 40 ticks before the world opens.
                if (mc.field_71462_r instanceof GuiMainMenu && ++menuTicks >= 40) {
                    // next(0) lets case 1 start on the next tick, where it polls inWorld until
                    // loading screens have closed.
                    openWorld(WORLD, 5151L);
                    next(0);
                }
                break;
            case 1:
                if (!inWorld()) {
                    break;
                }
                realName = mc.field_71439_g.func_70005_c_();
                report.add("--- world A as " + realName);
                say("/nick reset"); // clears a nickname left from an earlier run
                // In the expected line, %player% is replaced by the current display name.
                say("/setjoinmsg Own hi from %player%!"); // own text + own name
                next(20);
                break;
            case 2:
                // Clearing chat first means sawKey in step 3 only sees replies to this command.
                chat.clear();
                say("/nick " + LONG_NICK);
                next(20);
                break;
            case 3:
                check(sawKey("commands.mc17101.nick.set"),
                    "/nick " + LONG_NICK + " was accepted");
                check(tabRows().equals(one(LONG_TAB)),
                    "the tab list has one row, cut to 16: " + tabRows());
                // These checks are queued for the server thread and run later, so their PASS or
                // FAIL lines may land after lines from later client steps. The next(10) that
                // follows gives them time to run.
                onServer(() -> {
                    EntityPlayerMP player = serverPlayer();
                    check(LONG_NICK.equals(player.getDisplayName()),
                        "chat shows the nickname at once: '" + player.getDisplayName() + "'");
                    // an unknown name must be free, answered fast, and the
                    // check may not enter anything into the profile cache
                    long t = System.nanoTime();
                    boolean freshBlocked =
                        NicknameRegistry.impersonatesRealPlayer(FRESH_NAME, realName);
                    // The limit is 50_000 microseconds, which is 50 ms.
                    long microseconds = (System.nanoTime() - t) / 1000;
                    check(!freshBlocked && microseconds < 50_000,
                        "an unknown name is free, answered in " + microseconds + " us");
                    boolean inCache = false;
                    // Names already in the server's profile cache are scanned case-insensitively
                    // for FRESH_NAME.
                    for (String known : MinecraftServer.func_71276_C()
                            .func_152358_ax().func_152654_a()) {
                        if (known.equalsIgnoreCase(FRESH_NAME)) {
                            inCache = true;
                        }
                    }
                    check(!inCache, "the check wrote nothing into the profile cache");

                    // a name from the username cache counts as a real player
                    java.util.Map<UUID, String> map = usernameMap();
                    UUID id = UUID.nameUUIDFromBytes(KNOWN_NAME.getBytes(StandardCharsets.UTF_8));
                    map.put(id, KNOWN_NAME);
                    try {
                        check(NicknameRegistry.impersonatesRealPlayer(
                                KNOWN_NAME.toLowerCase(Locale.ROOT), realName),
                            "a player who joined before is refused, ignoring case");
                    } finally {
                        map.remove(id);
                    }
                    // The upper-cased own name must still pass, which shows the comparison ignores
                    // case for the player's own name too.
                    check(!NicknameRegistry.impersonatesRealPlayer(realName.toUpperCase(Locale.ROOT), realName),
                        "the player's own name is allowed");
                });
                next(10);
                break;
            case 4:
                // leave and rejoin world A -> login + custom join line next
                leaveWorld();
                // Without this reset, values recorded at the first login could satisfy step 7.
                loginTabName = null;
                loginListed = null;
                chat.clear();
                // Case 5 then polls until the main menu is showing.
                next(40);
                break;
            case 5:
                if (!(mc.field_71462_r instanceof GuiMainMenu)) {
                    break;
                }
                report.add("--- world A again");
                // Opening WORLD again uses the same save name, so the nickname set in step 2
                // should be loaded back with it.
                openWorld(WORLD, 5151L);
                next(0);
                break;
            case 6:
                if (!inWorld()) {
                    break;
                }
                next(40);
                break;
            case 7:
                // This needs LoadFromFile to have fired during the rejoin, building a packet that
                // carries the cut nickname while the player was not yet listed.
                check(LONG_TAB.equals(loginTabName) && Boolean.FALSE.equals(loginListed),
                    "the tab packet built before the player is listed carries the nickname: '"
                        + loginTabName + "', listed=" + loginListed);
                // With the message set in step 1, the expected line is "Own hi from Sir Reginald
                // the Splendid!", which contains this text.
                check(chatContains("hi from " + LONG_NICK + "!"),
                    "the custom join line shows the nickname");
                check(!chatContains("hi from " + realName),
                    "the custom join line does not show the real name");
                check(tabRows().equals(one(LONG_TAB)),
                    "after the rejoin the tab list has one row: " + tabRows());
                leaveWorld();
                next(40);
                break;
            case 8:
                if (!(mc.field_71462_r instanceof GuiMainMenu)) {
                    break;
                }
                report.add("--- world B");
                // World B uses its own save name and seed, so it shares no player data with world
                // A.
                openWorld(WORLD_B, 5252L);
                next(0);
                break;
            case 9:
                if (!inWorld()) {
                    break;
                }
                next(40);
                break;
            case 10:
                // the nick of world A must NOT come over into other worlds
                check(tabRows().equals(one(realName)),
                    "world B's tab list shows the real name: " + tabRows());
                // The lambda calls serverPlayer on the server thread. The message string is built
                // there as well.
                onServer(() -> check(realName.equals(serverPlayer().getDisplayName()),
                    "world B's chat name is the real name: '" + serverPlayer().getDisplayName() + "'"));
                // set and reset a nickname in the second world
                chat.clear();
                say("/nick Tiny");
                next(20);
                break;
            case 11:
                // "Tiny" is 4 characters, so it appears uncut.
                check(tabRows().equals(one("Tiny")),
                    "a short nickname replaces the row: " + tabRows());
                chat.clear();
                say("/nick reset");
                next(20);
                break;
            case 12:
                check(sawKey("commands.mc17101.nick.cleared"), "/nick reset answered");
                check(tabRows().equals(one(realName)),
                    "after reset only the real row is left: " + tabRows());
                onServer(() -> check(realName.equals(serverPlayer().getDisplayName()),
                    "after reset chat shows the real name again"));
                next(10);
                break;
            // Reached at step 13, after the last check step.
            default:
                finish();
        }
    }

    // ── multiplayer against the dev server ──

    private void advanceServer() {
        switch (step) {
            case 0:
                // This mirrors singleplayer case 0, but connects to the dev server instead.
                if (mc.field_71462_r instanceof GuiMainMenu && ++menuTicks >= 40) {
                    connect();
                    next(0);
                }
                break;
            case 1:
                // On a failed attempt, awaitWorld sends step back to 0 and schedules a retry.
                if (!awaitWorld()) {
                    break;
                }
                realName = mc.field_71439_g.func_70005_c_();
                report.add("--- connected as " + realName);
                say("/nick reset");
                next(40);
                break;
            case 2:
                chat.clear();
                say("/nick " + LONG_NICK);
                next(60);
                break;
            case 3:
                check(connected(), "still connected after a 25-character nickname");
                check(sawKey("commands.mc17101.nick.set"),
                    "/nick " + LONG_NICK + " was accepted");
                // contains is used instead of equals because other players may be listed on the
                // server.
                check(tabRows().contains(LONG_TAB),
                    "the own tab row is cut to 16: " + tabRows());
                check(!tabRows().contains(realName),
                    "the real-name row is gone: " + tabRows());
                // stop the server, then reconnect under the nickname
                report.add("stopping the server; the harness restarts it");
                // The /stop command runs as this player. menuTicks and joinTries are reset so the
                // counters in case 4 and awaitWorld start fresh.
                say("/stop");
                menuTicks = 0;
                joinTries = 0;
                next(60);
                break;
            case 4:
                // While the world is still loaded, 400 ticks (20 s) are allowed before the test
                // gives up.
                if (mc.field_71441_e != null) {
                    if (++menuTicks > 400) {
                        report.add("still in the world 20 s after /stop");
                        finish();
                    }
                    break;
                }
                // A disconnect screen is swapped for the main menu, and the menu counter restarts.
                if (mc.field_71462_r instanceof GuiDisconnected) {
                    mc.func_147108_a(new GuiMainMenu());
                    menuTicks = 0;
                    break;
                }
                // Waiting 100 menu ticks gives the restarted server time to come up before the
                // first connect.
                if (mc.field_71462_r instanceof GuiMainMenu && ++menuTicks >= 100) {
                    chat.clear();
                    connect();
                    menuTicks = 0;
                    next(0);
                }
                break;
            case 5:
                if (!awaitWorld()) {
                    break;
                }
                report.add("reconnected on try " + joinTries);
                next(60);
                break;
            case 6:
                // the real login under the nickname: tab AND log
                check(connected(), "still connected after logging in with the long nickname");
                check(tabRows().contains(LONG_TAB),
                    "the login roster names the own row by the nickname: " + tabRows());
                // The last line of the server log containing "joined the game" must show the
                // nickname, for example "... Sir Reginald the Splendid joined the game".
                String login = lastServerLogLine("joined the game");
                check(login != null && login.contains(LONG_NICK + " joined"),
                    "the first join line after the restart shows the nickname: " + login);
                // offline mode must accept a name no one has used
                chat.clear();
                say("/nick " + FRESH_NAME);
                next(40);
                break;
            case 7:
                check(sawKey("commands.mc17101.nick.set"),
                    "offline mode accepts an unknown name");
                check(!sawKey("commands.mc17101.nick.taken"),
                    "and does not call it taken");
                // The old cut row must be gone, proving the row was replaced and not added to.
                check(tabRows().contains(FRESH_NAME) && !tabRows().contains(LONG_TAB),
                    "the old row left with the new name: " + tabRows());
                chat.clear();
                say("/nick reset");
                next(40);
                break;
            case 8:
                check(sawKey("commands.mc17101.nick.cleared"), "/nick reset answered");
                check(tabRows().contains(realName) && !tabRows().contains(FRESH_NAME),
                    "after reset the real row is back: " + tabRows());
                next(10);
                break;
            default:
                finish();
        }
    }

    private void connect() {
        // Every attempt is counted, and awaitWorld stops retrying at 30.
        joinTries++;
        FMLClientHandler.instance().setupServerList();
        FMLClientHandler.instance().connectToServer(new GuiMainMenu(),
            new ServerData("dev server", "127.0.0.1:25565"));
    }

    /** True once actually in the world. On a lost try: retry, at most 30. */
    private boolean awaitWorld() {
        if (inWorld()) {
            return true;
        }
        if (mc.field_71462_r instanceof GuiDisconnected) {
            if (joinTries >= 30) {
                report.add("could not connect after " + joinTries + " tries");
                finish();
                return false;
            }
            mc.func_147108_a(new GuiMainMenu());
            // Stepping back lands on the connect step, 0 or 4. The 40-tick wait spaces out
            // attempts, and menuTicks of 100 lets the menu check pass at once, since ++menuTicks
            // gives 101.
            step--; // back to the connect step
            wait = 40;
            menuTicks = 100;
        }
        return false;
    }

    /**
     * Creative mode is used, and the save and display name are both the given name.
     */
    private void openWorld(String name, long seed) {
        mc.func_71371_a(name, name,
            new WorldSettings(seed, WorldSettings.GameType.CREATIVE, false, false,
                WorldType.field_77138_c).func_77166_b());
    }

    private void leaveWorld() {
        // The world is only torn down if one is loaded. The main menu is shown either way.
        if (mc.field_71441_e != null) {
            mc.field_71441_e.func_72882_A();
            mc.func_71403_a(null);
        }
        mc.func_147108_a(new GuiMainMenu());
    }

    private boolean inWorld() {
        // This is false while any screen is open, including loading screens, so it only becomes
        // true once play is possible.
        return mc.field_71441_e != null && mc.field_71439_g != null && mc.field_71462_r == null;
    }

    private boolean connected() {
        return mc.field_71441_e != null && mc.func_147114_u() != null
            && !(mc.field_71462_r instanceof GuiDisconnected);
    }

    private void say(String message) {
        // Text starting with "/" is sent as a command through the player.
        mc.field_71439_g.func_71165_d(message);
    }

    /**
     * Returns an empty list when no network handler exists. Singleplayer compares the result with
     * equals, which demands exactly one row, while server mode uses contains.
     */
    private java.util.List<String> tabRows() {
        java.util.List<String> names = new java.util.ArrayList<String>();
        if (mc.func_147114_u() == null) {
            return names;
        }
        for (GuiPlayerInfo info : mc.func_147114_u().field_147303_b) {
            names.add(info.field_78831_a);
        }
        return names;
    }

    /**
     * A one-element ArrayList, so that List.equals against tabRows compares contents and order.
     */
    private static java.util.List<String> one(String name) {
        java.util.List<String> names = new java.util.ArrayList<String>();
        names.add(name);
        return names;
    }

    /**
     * Only top-level translation components are matched by key. Plain text lines never match.
     */
    private boolean sawKey(String key) {
        for (net.minecraft.util.IChatComponent line : chat) {
            if (line instanceof net.minecraft.util.ChatComponentTranslation
                    && key.equals(((net.minecraft.util.ChatComponentTranslation) line).func_150268_i())) {
                return true;
            }
        }
        return false;
    }

    private boolean chatContains(String text) {
        for (net.minecraft.util.IChatComponent line : chat) {
            // Each line's text passes through the EnumChatFormatting helper before the substring
            // test, and null results are skipped.
            String plain = net.minecraft.util.EnumChatFormatting.func_110646_a(line.func_150260_c());
            if (plain != null && plain.contains(text)) {
                return true;
            }
        }
        return false;
    }

    /** Last line of the dev server's log containing the marker, or null. */
    private String lastServerLogLine(String marker) {
        // The path goes up from the run dir into a sibling server folder. A read failure is
        // reported and null is returned, which fails the step-6 check.
        File log = new File(mc.field_71412_D, "../server/logs/latest.log");
        String last = null;
        try {
            for (String line : Files.readAllLines(log.toPath(), StandardCharsets.UTF_8)) {
                if (line.contains(marker)) {
                    last = line;
                }
            }
        } catch (Exception e) {
            report.add("  could not read " + log + ": " + e);
        }
        return last;
    }

    private static EntityPlayerMP serverPlayer() {
        // The first entry of the server's player list is taken, and singleplayer has only one
        // player. This is only called inside onServer tasks.
        return (EntityPlayerMP) MinecraftServer.func_71276_C().func_71203_ab().field_72404_b.get(0);
    }

    private static java.util.Map<UUID, String> usernameMap() {
        try {
            java.lang.reflect.Field field = UsernameCache.class.getDeclaredField("map");
            field.setAccessible(true);
            @SuppressWarnings("unchecked")
            java.util.Map<UUID, String> map = (java.util.Map<UUID, String>) field.get(null);
            return map;
        } catch (ReflectiveOperationException e) {
            // The failure is rethrown, and inside onServer it becomes an exception line in the
            // report.
            throw new IllegalStateException("UsernameCache.map is not reachable", e);
        }
    }

    private void onServer(Runnable task) {
        // The task is caught and reported without calling finish, so the client script keeps
        // running after a server-side throw.
        ServerThreadUtil.addScheduledTask(() -> {
            try {
                task.run();
            } catch (Throwable throwable) {
                report.add("EXCEPTION on the server thread: " + throwable);
                for (StackTraceElement line : throwable.getStackTrace()) {
                    report.add("    at " + line);
                }
            }
        });
    }

    private void check(boolean condition, String what) {
        (condition ? passed : failed).incrementAndGet();
        report.add((condition ? "PASS " : "FAIL ") + what);
    }

    private void next(int afterTicks) {
        // Advancing the step also resets the watchdog, because onClientTick sees a new step.
        step++;
        wait = afterTicks;
    }

    private void finish() {
        // step is set to -1 first so that later ticks do nothing. The RESULT counts are taken now,
        // so server tasks still queued are not included in them.
        step = -1;
        report.add(0, "RESULT: " + passed.get() + " passed, " + failed.get() + " failed");
        try {
            // The report is written as UTF-8 into the run dir. Write errors are ignored, and the
            // marker is still removed afterwards.
            PrintWriter writer = new PrintWriter(new OutputStreamWriter(
                new FileOutputStream(new File(mc.field_71412_D, REPORT)), "UTF-8"));
            for (String line : report) {
                writer.println(line);
            }
            writer.close();
        } catch (Exception ignored) {
        }
        if (!marker.delete()) {
            marker.deleteOnExit(); // so the next start does not run the test again
        }
        // Any loaded world is left before the game is shut down.
        if (mc.field_71441_e != null) {
            mc.field_71441_e.func_72882_A();
            mc.func_71403_a(null);
            mc.func_147108_a(new GuiMainMenu());
        }
        mc.func_71400_g();
    }
}
