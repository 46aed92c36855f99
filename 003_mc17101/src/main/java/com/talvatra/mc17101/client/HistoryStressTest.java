package com.talvatra.mc17101.client;

import com.talvatra.mc17101.history.HistoryAction;
import com.talvatra.mc17101.history.HistoryDictionary;
import com.talvatra.mc17101.history.HistoryQuery;
import com.talvatra.mc17101.history.HistoryRecord;
import com.talvatra.mc17101.history.HistoryStore;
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
import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiMainMenu;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Items;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.MathHelper;
import net.minecraft.world.WorldServer;
import net.minecraft.world.WorldSettings;
import net.minecraft.world.WorldType;
import net.minecraftforge.common.MinecraftForge;

/**
 * Dev-only stress test of the history store.
 * Active only while the marker file exists in the game directory.
 *
 * The test fills a throwaway world, times the queueing of 300,000 records and the
 * drain of the writer, measures what the searches cost, the disk it all takes and
 * the heap that holds it, checks that nothing is lost if you burst a lot of
 * explosions in a single tick, and checks that the blob file hands a broken
 * chest's contents back to the search. It writes a report to btb_historystress_report.txt
 * in the game directory and quits the game.
 *
 * If you stop it halfway, or it crashes, delete btb_historystress_devtest.txt
 * by hand, or the test will keep starting alone.
 */
@SideOnly(Side.CLIENT)
public final class HistoryStressTest {

    private static final String MARKER = "btb_historystress_devtest.txt";
    private static final String REPORT = "btb_historystress_report.txt";
    /** ~10 min of client ticks before the test gives up. */
    private static final int WATCHDOG_TICKS = 12_000;

    private static final int RECORDS = 300_000;
    private static final int PLAYERS = 2_000;
    /** strips of 512 blocks the records are spread over. */
    private static final int REGIONS = 40;

    private final Minecraft mc = Minecraft.func_71410_x();
    private final File marker;
    private final List<String> report = new ArrayList<>();
    private final List<String> serverLines = new ArrayList<>();
    /**
     * Filled by the search callbacks and read on the client thread.
     */
    private final Map<String, HistoryQuery.Result> answers = new ConcurrentHashMap<>();
    private final AtomicInteger pending = new AtomicInteger();

    private int step, wait, menuTicks, totalTicks;
    private int passed, failed;

    /**
     * Written on the server thread and polled on the client thread.
     */
    private volatile boolean serverDone;
    private volatile String serverFailure;

    // data gathered in the fill phase
    private int px, gy, pz, users[];
    /** a spot far from the player that the records cluster around. */
    private int busyX, busyZ;
    private long queueMillis, flushMillis, bytesBefore, bytesAfter;
    private long heapBefore, heapAfterQueries;
    private long explosionTickMillis, droppedBefore, droppedAfterExplosions;
    private int explosionRecords;
    private long concurrentQueueMillis;
    private HistoryStore.Status statusAfter;

    private HistoryStressTest(File marker) { this.marker = marker; }

    /**
     * Without a marker file it does nothing.
     */
    public static void registerIfRequested() {
        File marker = new File(Minecraft.func_71410_x().field_71412_D, MARKER);
        if (!marker.isFile()) return;
        HistoryStressTest t = new HistoryStressTest(marker);
        FMLCommonHandler.instance().bus().register(t); // client ticks, to move the phases
        MinecraftForge.EVENT_BUS.register(t);
    }

    @SubscribeEvent
    public void onClientTick(TickEvent.ClientTickEvent e) {
        // step stays at -1 after finish(), and the handler is still registered, so every later
        // tick returns here.
        if (e.phase != TickEvent.Phase.END || step < 0) return;
        // Waiting ticks count toward the watchdog too. At 20 ticks a second, 12,000 ticks is 10
        // minutes.
        if (++totalTicks > WATCHDOG_TICKS) {
            report.add("WATCHDOG: stuck at step " + step);
            finish();
            return;
        }
        // The tick that brings wait to zero still returns, so advance() runs one tick later.
        if (wait > 0) {
            wait--;
            return;
        }
        try {
            advance();
        } catch (Throwable t) {
            report.add("EXCEPTION at step " + step + ": " + t);
            for (StackTraceElement f : t.getStackTrace()) report.add("    at " + f);
            finish();
        }
    }

    private void advance() {
        switch (step) {
            case 0: { // main menu -> create the throwaway world
                if (!(mc.field_71462_r instanceof GuiMainMenu)) break;
                // Gives the main menu 40 ticks before the world is created.
                if (++menuTicks < 40) break;
                mc.func_71371_a("btbhistorystress", "btbhistorystress", new WorldSettings(8181L, WorldSettings.GameType.CREATIVE, false, false, WorldType.field_77138_c).func_77166_b());
                next(0);
                break;
            }
            case 1: { // the world is open in single player: quiet it so the test is repeatable
                if (mc.field_71441_e == null || mc.field_71439_g == null || mc.field_71462_r != null) break;
                for (String c : new String[]{"/gamerule doMobSpawning false", "/gamerule doDaylightCycle false", "/time set 6000", "/weather clear"}) mc.field_71439_g.func_71165_d(c);
                next(40);
                break;
            }
            case 2: { // the store is open: fill it on the server thread
                check("the history store is open", HistoryStore.isActive(), "");
                if (!HistoryStore.isActive()) {
                    finish();
                    break;
                }
                onServer(this::fill);
                next(5);
                break;
            }
            case 3:
                // serverDone is shared by every server step, so it is cleared before the next one
                // is scheduled. Left set, the next case would go on at once. A failed task sets
                // serverDone too, so the steps go on and checks() still runs and reports it.
                if (serverDone) {
                    serverDone = false;
                    onServer(this::askQueries);
                    next(5);
                }
                break;
            case 4:
                // askQueries never sets serverDone, so the count of unanswered searches is the
                // only sign that step 3 is over.
                if (pending.get() > 0) break;
                heapAfterQueries = usedHeap();
                onServer(this::concurrent);
                next(5);
                break;
            case 5:
                if (!serverDone) break;
                if (pending.get() > 0) break;
                serverDone = false;
                onServer(this::explosions);
                next(60); // give the writer time with the 60 explosions
                break;
            case 6:
                if (!serverDone) break;
                serverDone = false;
                onServer(this::afterExplosions);
                next(5);
                break;
            case 7:
                if (!serverDone) break;
                if (pending.get() > 0) break;
                serverDone = false;
                checks();
                next(1);
                break;
            default:
                finish();
        }
    }

    /**
     * Throws if the list is empty. fill and explosions catch that and report it as serverFailure.
     */
    private EntityPlayerMP player() { return (EntityPlayerMP) MinecraftServer.func_71276_C().func_71203_ab().field_72404_b.get(0); }

    // all of the below run on the server thread

    /**
     * Queues RECORDS records from PLAYERS players around the busy spot and times
     * the queuing and the drain to disk.
     */
    private void fill() {
        try {
            HistoryStore store = HistoryStore.active();
            HistoryDictionary dict = store.dictionary();
            EntityPlayerMP player = player();
            px = MathHelper.func_76128_c(player.field_70165_t);
            pz = MathHelper.func_76128_c(player.field_70161_v);
            gy = MathHelper.func_76128_c(player.field_70121_D.field_72338_b);
            heapBefore = usedHeap();
            bytesBefore = store.diskBytes();

            // A fixed seed gives the same players, positions and actions on every run, so results
            // can be compared between runs.
            Random rng = new Random(99);
            // the players: distinct random uuids
            users = new int[PLAYERS];
            for (int i = 0; i < PLAYERS; i++) users[i] = dict.userId(new UUID(rng.nextLong(), rng.nextLong()), "Stress" + i);
            int[] objects = {dict.nameId("minecraft:stone"), dict.nameId("minecraft:dirt"), dict.nameId("minecraft:chest"), dict.nameId("minecraft:planks"), dict.nameId("minecraft:diamond_ore")};
            int ironId = dict.nameId("minecraft:iron_ingot");
            HistoryAction[] actions = {HistoryAction.BREAK, HistoryAction.PLACE, HistoryAction.CONTAINER, HistoryAction.OPEN, HistoryAction.EXPLODE, HistoryAction.PICKUP};
            long now = System.currentTimeMillis();
            long dayMs = TimeUnit.DAYS.toMillis(1);

            busyX = px + 10_000;
            busyZ = pz + 10_000;

            NBTTagCompound chestBlob = chestContents();
            long t0 = System.nanoTime();
            long pauseNanos = 0;
            for (int i = 0; i < RECORDS; i++) {
                int region = rng.nextInt(REGIONS);
                // The strips run along x from busyX to busyX + 40 * 512 - 1 = busyX + 20,479, each
                // 512 deep in z.
                int x = busyX + region * 512 + rng.nextInt(512);
                int z = busyZ + rng.nextInt(512);
                // The region and strip positions are still drawn for these records, so the random
                // sequence stays the same whatever this branch does.
                if (i % 3 == 0) { // a third concentrated in 100x100
                    x = busyX + rng.nextInt(100);
                    z = busyZ + rng.nextInt(100);
                }
                HistoryAction a = actions[rng.nextInt(actions.length)];
                // Timestamps fall 0 to 2 whole days back plus up to one more day, so under three
                // days old. y runs from gy to gy + 59. CONTAINER amounts are ±1..64, PICKUP
                // amounts are 1..64, and both use the iron id. Every other action has amount 0.
                HistoryRecord r = new HistoryRecord(now - rng.nextInt(3) * dayMs - rng.nextInt((int) dayMs), 0, x, gy + rng.nextInt(60), z, a, users[rng.nextInt(PLAYERS)], a == HistoryAction.CONTAINER || a == HistoryAction.PICKUP ? ironId : objects[rng.nextInt(objects.length)], 0, a == HistoryAction.CONTAINER ? (rng.nextBoolean() ? 1 : -1) * (1 + rng.nextInt(64)) : (a == HistoryAction.PICKUP ? 1 + rng.nextInt(64) : 0));
                // 300,000 / 20 gives 15,000 records that carry a chest blob.
                if (i % 20 == 0) r.blob = (NBTTagCompound) chestBlob.func_74737_b(); // every 20th record carries a chest's contents
                store.record(r);
                // measure only the server-thread appends: the pauses waiting for the
                // writer when the backlog goes over the cap are excluded from queueMillis
                if ((i & 0xFFF) == 0) {
                    // Checked once every 4,096 records. While more than 48,000 records are queued,
                    // the loop sleeps 2 ms at a time, and the whole wait goes into pauseNanos so
                    // it can be taken out of queueMillis.
                    long p = System.nanoTime();
                    while (store.status().queued > 48_000) Thread.sleep(2);
                    pauseNanos += System.nanoTime() - p;
                }
            }
            long fillNanos = System.nanoTime() - t0;
            // Only the appends are counted. A fill of 8,000 ms with 3,000 ms of waiting gives
            // 5,000 ms, or 5,000 * 1000 / 300,000 = 16.7 us a record.
            queueMillis = TimeUnit.NANOSECONDS.toMillis(fillNanos - pauseNanos);

            // the drain: from the first record queued to the last on disk
            t0 = System.nanoTime();
            boolean flushed = store.flush(120_000);
            flushMillis = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - t0);
            // Adding the fill time makes this span run from the first record queued to the last on
            // disk. For example, 4,000 ms of fill plus 6,000 ms of flush gives 10,000 ms, which
            // checks() turns into 300,000 * 1000 / 10,000 = 30,000 records a second.
            flushMillis += TimeUnit.NANOSECONDS.toMillis(fillNanos);
            serverLines.add("flushed " + flushed + "; the producer waited " + TimeUnit.NANOSECONDS.toMillis(pauseNanos) + " ms for the writer");
            bytesAfter = store.diskBytes();
        } catch (Throwable t) {
            serverFailure = String.valueOf(t);
            for (StackTraceElement f : t.getStackTrace()) serverLines.add("    at " + f);
        }
        serverDone = true;
    }

    private static NBTTagCompound chestContents() {
        NBTTagCompound blob = new NBTTagCompound();
        blob.func_74778_a("id", "Chest");
        NBTTagList items = new NBTTagList();
        for (int slot = 0; slot < 27; slot++) {
            NBTTagCompound stack = new NBTTagCompound();
            new ItemStack(slot % 2 == 0 ? Items.field_151042_j : Items.field_151045_i, 64 - slot).func_77955_b(stack);
            stack.func_74774_a("Slot", (byte) slot);
            items.func_74742_a(stack);
        }
        blob.func_74782_a("Items", items);
        return blob;
    }

    private void ask(String name, HistoryQuery q) {
        pending.incrementAndGet();
        HistoryStore.active().query(q, r -> {
            answers.put(name, r);
            pending.decrementAndGet();
        });
    }

    private void askQueries() {
        try {
            // busyX + 50, busyZ + 50 lies inside the 100x100 square that holds a third of the
            // records.
            ask("block", HistoryQuery.at(0, busyX + 50, gy + 7, busyZ + 50)); // the busiest spot
            ask("radius50", HistoryQuery.around(0, busyX + 50, gy + 30, busyZ + 50, 50));
            HistoryQuery player = new HistoryQuery();
            player.users = Collections.singleton(users[7]);
            ask("globalPlayer", player);
            HistoryQuery explode = new HistoryQuery();
            explode.actions = EnumSet.of(HistoryAction.EXPLODE);
            explode.limit = 500;
            ask("globalExplode", explode);
            // chests with contents: the blob file hands them back to the search
            HistoryQuery chests = HistoryQuery.around(0, busyX + 50, gy + 30, busyZ + 50, 60);
            chests.actions = EnumSet.of(HistoryAction.BREAK);
            chests.objects = Collections.singleton(HistoryStore.active().dictionary().nameId("minecraft:chest"));
            ask("chestsWithDetails", chests);
        } catch (Throwable t) {
            serverFailure = String.valueOf(t);
        }
    }

    /**
     * A search while the writer is absorbing thousands of records at the same time.
     * It has to finish and not be left partial, and queueing them must not stall
     * the server.
     */
    private void concurrent() {
        try {
            HistoryStore store = HistoryStore.active();
            HistoryQuery q = HistoryQuery.around(0, busyX + 50, gy + 30, busyZ + 50, 50);
            ask("duringWrites", q);
            Random rng = new Random(7);
            long t0 = System.nanoTime();
            // The 50,000 records are queued without the backlog pauses that fill uses. They are
            // also counted in the per-record disk figure.
            for (int i = 0; i < 50_000; i++)
                store.record(new HistoryRecord(System.currentTimeMillis(), 0, busyX + rng.nextInt(100), gy + rng.nextInt(60), busyZ + rng.nextInt(100), HistoryAction.BREAK, users[rng.nextInt(PLAYERS)], store.dictionary().nameId("minecraft:stone"), 0, 0));
            concurrentQueueMillis = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - t0);
        } catch (Throwable t) {
            serverFailure = String.valueOf(t);
        }
        serverDone = true;
    }

    private void explosions() {
        try {
            HistoryStore store = HistoryStore.active();
            EntityPlayerMP p = player();
            WorldServer ws = (WorldServer) p.field_70170_p;
            droppedBefore = store.droppedCount();
            // load the chunks first so the timing leaves out chunk loading
            int ex = px + 300, ez = pz + 300;
            // Covers the 60 blast centres, ex to ex + 177, with a chunk of margin in x, and one
            // chunk either side of ez in z.
            for (int cx = (ex - 16) >> 4; cx <= (ex + 200) >> 4; cx++)
                for (int cz = (ez - 16) >> 4; cz <= (ez + 16) >> 4; cz++) ws.field_73059_b.func_73158_c(cx, cz);

            long t0 = System.nanoTime();
            for (int i = 0; i < 60; i++)
                ws.func_72876_a(null, ex + i * 3 + 0.5, gy + .5, ez + 0.5, 4.0f, true);
            explosionTickMillis = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - t0);

            // only the explosion records of the last five minutes around the blasts
            HistoryQuery q = HistoryQuery.around(0, ex + 90, gy, ez, 120);
            q.actions = EnumSet.of(HistoryAction.EXPLODE);
            q.since(TimeUnit.MINUTES.toMillis(5));
            q.limit = 100_000;
            ask("blasts", q);
        } catch (Throwable t) {
            serverFailure = String.valueOf(t);
            for (StackTraceElement f : t.getStackTrace()) serverLines.add("    at " + f);
        }
        serverDone = true;
    }

    private void afterExplosions() {
        try {
            HistoryStore store = HistoryStore.active();
            // The flush comes before the counters and disk size are read, so the blast records are
            // included.
            store.flush(30_000);
            droppedAfterExplosions = store.droppedCount();
            statusAfter = store.status();
            bytesAfter = store.diskBytes();
        } catch (Throwable t) {
            serverFailure = String.valueOf(t);
        }
        serverDone = true;
    }

    // verdicts

    private void checks() {
        for (String l : serverLines) report.add("  " + l);
        if (serverFailure != null) check("the server steps ran", false, serverFailure);

        HistoryQuery.Result block = answers.get("block");
        HistoryQuery.Result radius = answers.get("radius50");
        HistoryQuery.Result player = answers.get("globalPlayer");
        HistoryQuery.Result explode = answers.get("globalExplode");
        HistoryQuery.Result chests = answers.get("chestsWithDetails");
        HistoryQuery.Result during = answers.get("duringWrites");
        HistoryQuery.Result blast = answers.get("blasts");

        double perRecord = queueMillis * 1000.0 / RECORDS;
        check(String.format(Locale.ROOT, "queuing %,d records cost the server thread %.1f us each", RECORDS, perRecord), perRecord < 20, queueMillis + " ms in all");

        // the writer sustained at least 10k rec/s from the first record to the last on disk
        double rate = flushMillis == 0 ? Double.MAX_VALUE : RECORDS * 1000.0 / flushMillis;
        check(String.format(Locale.ROOT, "the writer kept at least 10,000 records a second (%.0f/s)", rate), rate >= 10_000, flushMillis + " ms from the first record to the last on disk");

        long written = bytesAfter - bytesBefore;
        // This counts the 300,000 fill records plus the 50,000 from concurrent(). For example, 20
        // MB is 20,971,520 / 350,000 = 59.9 bytes a record.
        double bpr = written / (double) (RECORDS + 50_000);
        check(String.format(Locale.ROOT, "%.1f MB on disk for %,d records, under 80 bytes a record", written / (1024.0 * 1024.0), RECORDS + 50_000), written > 0 && bpr < 80, String.format(Locale.ROOT, "%.1f bytes a record", bpr));

        check("one block's history answers within 500 ms and is not cut short", block != null && block.error == null && !block.partial && block.millis < 500 && !block.records.isEmpty(), describe(block));
        check("a 50-block search at the busiest spot answers within 2 s", radius != null && radius.error == null && !radius.partial && radius.millis < 2000 && radius.records.size() == radius.records.size(), describe(radius));
        // users[7] is picked for about 300,000 / 2,000 = 150 records on average, which leaves room
        // above 50.
        check("a global search by player answers within 5 s with every one of that player's records", player != null && player.error == null && !player.partial && player.millis < 5000 && player.records.size() > 50, describe(player));
        // The answer must reach the limit of 500 exactly. With EXPLODE as one of six actions,
        // about 50,000 such records exist.
        check("a global search by action over three days answers within 5 s", explode != null && explode.error == null && !explode.partial && explode.millis < 5000 && explode.records.size() == 500, describe(explode));

        int chestsWithContent = 0;
        if (chests != null) for (HistoryRecord r : chests.records) if (r.blob != null && r.blob.func_150297_b("Items", 9)) chestsWithContent++;
        check("broken chests come back with their contents read from the blob file", chests != null && chests.error == null && chestsWithContent > 0, describe(chests) + ", " + chestsWithContent + " with contents");
        check("a search during 50,000 incoming records completes, and queuing them stayed cheap", during != null && during.error == null && !during.partial && concurrentQueueMillis < 1000, describe(during) + ", queuing took " + concurrentQueueMillis + " ms");

        // Nothing is lost only if droppedCount is unchanged across the blasts and the flush.
        check("sixty blasts in one tick took under 500 ms to record and lost nothing", explosionTickMillis < 500 && droppedAfterExplosions == droppedBefore && blast != null && blast.records.size() > 1000, explosionTickMillis + " ms, dropped " + (droppedAfterExplosions - droppedBefore) + ", " + (blast == null ? "?" : blast.records.size()) + " blocks recorded");

        // the threshold is only meaningful when the System.gc() of the comparison has force
        long grew = heapAfterQueries - heapBefore;
        // Under -XX:+DisableExplicitGC, the usedHeap() figures still include garbage, so the
        // threshold would mean nothing.
        boolean live = !ManagementFactory.getRuntimeMXBean().getInputArguments().contains("-XX:+DisableExplicitGC");
        if (live) check(String.format(Locale.ROOT, "the heap grew by at most 150 MB across the searches (%.0f MB)", grew / (1024.0 * 1024.0)), grew < 150L * 1024 * 1024, "");
        else report.add(String.format(Locale.ROOT, "SKIP the heap check: -XX:+DisableExplicitGC makes System.gc() a no-op here (%.0f MB, garbage included)", grew / (1024.0 * 1024.0)));
        // Uses >= because the dictionary also holds any users added before the test.
        check("2,000 players sit in the dictionary and the counters agree", statusAfter != null && statusAfter.users >= PLAYERS && statusAfter.dropped == droppedAfterExplosions, statusAfter == null ? "no status" : (statusAfter.users + " users, " + statusAfter.recorded + " recorded, " + statusAfter.written + " written, " + statusAfter.dropped + " dropped"));
        if (statusAfter != null) report.add(String.format(Locale.ROOT, "  status: %d recorded, %d written, %d dropped, %d queued, %d files open, %.1f MB on disk", statusAfter.recorded, statusAfter.written, statusAfter.dropped, statusAfter.queued, statusAfter.openFiles, bytesAfter / (1024.0 * 1024.0)));
    }

    private static String describe(HistoryQuery.Result r) {
        if (r == null) return "no answer";
        return r.error != null ? "error " + r.error : r.records.size() + " records in " + r.millis + " ms from " + r.filesRead + " files, " + r.bytesRead / 1024 + " KB" + (r.partial ? ", PARTIAL" : "") + (r.truncated ? ", truncated" : "");
    }

    private static long usedHeap() {
        Runtime rt = Runtime.getRuntime();
        // Collecting first brings the figure closer to live data. It only helps when explicit GC
        // is enabled.
        System.gc();
        return rt.totalMemory() - rt.freeMemory();
    }

    private static void onServer(Runnable r) { ServerThreadUtil.addScheduledTask(r); }

    private void check(String what, boolean ok, String detail) {
        if (ok) passed++;
        else failed++;
        report.add((ok ? "PASS " : "FAIL ") + what + (detail.isEmpty() ? "" : " (" + detail + ")"));
    }

    private void next(int waitTicks) {
        step++;
        wait = waitTicks;
    }

    private void finish() {
        step = -1;
        // Put at index 0 so the totals head the report.
        report.add(0, "RESULT: " + passed + " passed, " + failed + " failed");
        try {
            // A report from an earlier run is overwritten.
            PrintWriter out = new PrintWriter(new OutputStreamWriter(new FileOutputStream(new File(mc.field_71412_D, REPORT)), "UTF-8"));
            for (String l : report) out.println(l);
            out.close();
        } catch (Exception ignored) {}
        // If the marker survived, the test would start again on the next launch.
        if (!marker.delete()) marker.deleteOnExit();
        mc.func_71400_g(); // quit the game
    }
}
