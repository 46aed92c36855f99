/*
 * Drives a one-shot, tick-by-tick self-test of the client after startup and writes PASS/FAIL lines
 * to a report before quitting. registerIfRequested puts one instance on both event buses;
 * onClientTick then runs advance as a small state machine through the step counter. Each step does
 * its work, and next sets how many ticks to idle before the following step. Checks that must run
 * on the server thread are queued through onServer and record results from there, so the report,
 * the counters and the captured chat are thread-safe collections. finish ends the run on success,
 * exception or watchdog timeout.
 */
package com.talvatra.mc17101.client;

import com.talvatra.mc17101.core.config.ModConfig;
import com.talvatra.mc17101.entity.EntitySmartGiant;
import com.talvatra.mc17101.handler.admin.AdminLog;
import com.talvatra.mc17101.util.RandomXoshiro256StarStar;
import com.talvatra.mc17101.util.SharedRandomXoshiro256StarStar;
import com.gtnewhorizon.gtnhlib.util.ServerThreadUtil;

import cpw.mods.fml.client.FMLClientHandler;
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
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiMainMenu;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.renderer.entity.RenderManager;
import net.minecraft.command.ICommandSender;
import net.minecraft.entity.EnumCreatureType;
import net.minecraft.entity.item.EntityItem;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Items;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.potion.Potion;
import net.minecraft.potion.PotionEffect;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.ChatComponentText;
import net.minecraft.util.ChunkCoordinates;
import net.minecraft.util.IChatComponent;
import net.minecraft.world.World;
import net.minecraft.world.WorldSettings;
import net.minecraft.world.WorldType;
import net.minecraft.world.biome.BiomeGenBase;
import net.minecraftforge.client.event.ClientChatReceivedEvent;
import net.minecraftforge.common.MinecraftForge;

/**
 * Dev-only automation of the core features: joins a world and checks the
 * giant spawn list, the golden tool harvest levels, etc. Runs once when
 * btb_core_devtest.txt exists in the game directory, writes
 * btb_core_report.txt there and quits. If the marker mentions "server", a
 * running dedicated server on 127.0.0.1:25565 is joined; otherwise an
 * integrated server is started.
 */
@SideOnly(Side.CLIENT)
public final class CoreDevTest {

    /**
     * Both file names are resolved against the same directory, the one registerIfRequested looks
     * in and finish writes to.
     */
    private static final String MARKER = "btb_core_devtest.txt";
    private static final String REPORT = "btb_core_report.txt";
    private static final String WORLD = "btbcoretest";
    /** ~2 min: abort if a step stops advancing (stuck world load, ...). */
    private static final int WATCHDOG_TICKS = 2400;

    /**
     * One client instance, read once here and used on the client thread by every step.
     */
    private final Minecraft mc = Minecraft.func_71410_x();
    private final File marker;
    private final boolean serverMode;
    /**
     * Written from both the client thread and the server thread (serverChecks and consoleQueries
     * call check), hence the copy-on-write list.
     */
    private final List<String> report = new CopyOnWriteArrayList<>();
    /**
     * Plain text of every chat message received while the test is active; cleared before each
     * round of commands so a step only sees its own answers.
     */
    private final List<String> chat = new CopyOnWriteArrayList<>();
    /** Plain-text lines received by the fake command sender. */
    private final List<String> blockSenderOut = new CopyOnWriteArrayList<>();
    /**
     * Counters summed into the RESULT line; atomic because check also runs on the server thread.
     */
    private final AtomicInteger passed = new AtomicInteger();
    private final AtomicInteger failed = new AtomicInteger();
    /**
     * Current state of advance, starting at 0; finish sets it to -1, which turns off both event
     * handlers.
     */
    private int step;
    /**
     * Ticks still to idle before advance runs again, set by next.
     */
    private int wait;
    /**
     * lastStep and sameStepTicks form the watchdog: the count resets whenever step changes and
     * otherwise grows every END tick, wait ticks included.
     */
    private int lastStep = -1;
    private int sameStepTicks;
    /**
     * Ticks spent on the title screen before step 0 acts, so it runs only after the menu has been
     * up for 40 ticks.
     */
    private int menuTicks;
    /**
     * Admin-log line counts read before and after the console queries; step 4 compares them and
     * step 5 compares against the after-console values.
     */
    private int modListLinesBefore;
    private int packLinesBefore;
    private int modListLinesAfterConsole;
    private int packLinesAfterConsole;

    private CoreDevTest(File marker, boolean serverMode) {
        this.marker = marker;
        this.serverMode = serverMode;
    }

    /**
     * Does nothing unless the marker file exists. Its text picks the mode: any case of "server"
     * (for example "Server") selects server mode, and a read failure leaves integrated mode. The
     * instance goes on the FML bus for tick events and on the Forge bus for chat events.
     */
    public static void registerIfRequested() {
        File marker = new File(Minecraft.func_71410_x().field_71412_D, MARKER);
        if (!marker.isFile()) return;
        boolean server = false;
        try {
            server = new String(Files.readAllBytes(marker.toPath()), StandardCharsets.UTF_8)
                    .toLowerCase(Locale.ROOT).contains("server");
        } catch (Exception ignored) {
            // unreadable marker: integrated mode
        }
        CoreDevTest test = new CoreDevTest(marker, server);
        FMLCommonHandler.instance().bus().register(test);
        MinecraftForge.EVENT_BUS.register(test);
    }

    /**
     * Chat is captured only while the test is active.
     */
    @SubscribeEvent
    public void onChat(ClientChatReceivedEvent event) {
        if (step >= 0 && event.message != null) {
            chat.add(event.message.func_150260_c());
        }
    }

    /**
     * Only the END phase of each client tick counts, so advance runs at most once per tick.
     */
    @SubscribeEvent
    public void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END || step < 0) return;
        if (step != lastStep) {
            lastStep = step;
            sameStepTicks = 0;
        } else if (++sameStepTicks > WATCHDOG_TICKS) {
            report.add("WATCHDOG: stuck at step " + step + " (screen " + mc.field_71462_r + ")");
            finish();
            return;
        }
        // While waiting, advance is skipped but the watchdog above still counts.
        if (wait > 0) {
            wait--;
            return;
        }
        // Any throwable, errors included, ends the run with the full stack trace in the report
        // rather than leaving the game hanging.
        try {
            advance();
        } catch (Throwable failure) {
            report.add("EXCEPTION at step " + step + ": " + failure);
            for (StackTraceElement frame : failure.getStackTrace()) {
                report.add("    at " + frame);
            }
            finish();
        }
    }

    /**
     * Each case either returns early to retry on the next tick or calls next to move on. Cases 0
     * to 5 hold the work, and step 6 falls to default, which finishes.
     */
    private void advance() {
        switch (step) {
            case 0: // title screen: run the checks, then join a world
                // Returns until both conditions hold: the screen must be a GuiMainMenu and
                // menuTicks must have reached 40.
                if (!(mc.field_71462_r instanceof GuiMainMenu) || ++menuTicks < 40) return;
                report.add("mode: " + (serverMode ? "dedicated server on 127.0.0.1:25565"
                        : "integrated server"));
                goldChecks();
                randomChecks();
                spawnListChecks();
                join();
                // No wait, so step 1 starts polling for the joined world on the very next tick.
                next(0);
                break;
            case 1: // wait until the world is fully joined
                // Only passes once both references are set and no screen is open, so loading
                // screens keep it waiting.
                if (mc.field_71441_e == null || mc.field_71439_g == null || mc.field_71462_r != null) return;
                next(60);
                break;
            case 2: // client RNG checks, server checks on the integrated server
                worldRandomChecks();
                if (!serverMode) {
                    // In server mode the remote server's objects are out of reach, so server-side
                    // checks only run against the integrated server.
                    onServer(this::serverChecks);
                }
                next(20);
                break;
            case 3: // /modlist and /packcheck from the console and from a non-player sender
                chat.clear();
                if (!serverMode) {
                    // Baselines are read on the client thread before the queries are scheduled, so
                    // the later differences count only what the queries added.
                    modListLinesBefore = adminLines("MODLIST");
                    packLinesBefore = adminLines("RESOURCEPACK");
                    // The name is read here, on the client thread, and captured by the lambda that
                    // runs on the server thread.
                    String name = mc.field_71439_g.func_70005_c_();
                    onServer(() -> consoleQueries(name));
                }
                next(60);
                break;
            case 4: // evaluate the console answers, then ask as a player
                if (!serverMode) {
                    modListLinesAfterConsole = adminLines("MODLIST");
                    packLinesAfterConsole = adminLines("RESOURCEPACK");
                    // consoleQueries issues /modlist twice, once as the server and once as the
                    // anonymous sender, yet exactly +1 is expected, so the refused sender must add
                    // no MODLIST line. Example: 4 before means 5 after.
                    check(modListLinesAfterConsole == modListLinesBefore + 1,
                            "console /modlist answered: MODLIST admin lines "
                                    + modListLinesBefore + " -> " + modListLinesAfterConsole
                                    + " (expect +1)");
                    check(packLinesAfterConsole == packLinesBefore + 1,
                            "console /packcheck answered: RESOURCEPACK admin lines "
                                    + packLinesBefore + " -> " + packLinesAfterConsole
                                    + " (expect +1)");
                    check(chat.isEmpty(), "the console's answers did not reach the player's chat ("
                            + chat.size() + " lines)");
                    // A sender with no way to receive the answer must be refused,
                    // and in plain text: no translation keys or formatting codes.
                    check(blockSenderOut.size() == 1 && !blockSenderOut.get(0).contains("§")
                                    && !blockSenderOut.get(0).startsWith("commands."),
                            "a sender with no way to receive the answer is refused in plain text: "
                                    + blockSenderOut);
                }
                // Chat is cleared again so step 5 sees only the answers to the player's own two
                // commands.
                chat.clear();
                String name = mc.field_71439_g.func_70005_c_();
                mc.field_71439_g.func_71165_d("/modlist " + name);
                mc.field_71439_g.func_71165_d("/packcheck " + name);
                next(60);
                break;
            case 5: // evaluate the player answers
                // List entries arrive as lines indented by two spaces. They are stripped and
                // concatenated, and the mod name is searched in the result.
                String me = mc.field_71439_g.func_70005_c_();
                boolean modHeader = false, packLine = false;
                StringBuilder joined = new StringBuilder();
                for (String line : chat) {
                    if (line.startsWith("[ModList] " + me + " (")) modHeader = true;
                    if (line.startsWith("[ResourcePack] " + me + ": ")) packLine = true;
                    if (line.startsWith("  ")) joined.append(line.substring(2));
                }
                boolean btbListed = joined.indexOf("Better Than Bountiful") >= 0;
                check(modHeader && btbListed, "player /modlist: header and BTB in the list");
                check(packLine, "player /packcheck answered");
                // Colours belong to the chat style; no colour code may appear in the text.
                boolean colourCodes = false;
                // The colour-code scan covers only the two answer headers; other chat lines are
                // ignored.
                for (String line : chat) {
                    if (!line.startsWith("[ModList]") && !line.startsWith("[ResourcePack]")) continue;
                    if (line.contains("§")) colourCodes = true;
                }
                check(!colourCodes, "answers are coloured by style, no stray colour codes in their text");
                report.add("chat seen:");
                for (String line : chat) report.add("  " + line);
                if (!serverMode) {
                    // The player's /modlist must add one more line on top of the count taken after
                    // the console queries, for example 5 to 6.
                    int modLines = adminLines("MODLIST");
                    check(modLines == modListLinesAfterConsole + 1,
                            "player /modlist also logged: " + modListLinesAfterConsole
                                    + " -> " + modLines);
                }
                next(10);
                break;
            default:
                finish();
        }
    }

    /**
     * All three golden tools share one expected level: 2 with the buff and 0 without. harvest is
     * called twice per check, once to compare and once for the message.
     */
    private void goldChecks() {
        boolean buff = ModConfig.goldGearBuffEnabled;
        report.add("goldGearBuffEnabled = " + buff);
        int level = buff ? 2 : 0;
        check(harvest(Items.field_151005_D, "pickaxe") == level,
                "golden pickaxe harvest level " + harvest(Items.field_151005_D, "pickaxe")
                        + " (expect " + level + ")");
        check(harvest(Items.field_151011_C, "shovel") == level,
                "golden shovel harvest level " + harvest(Items.field_151011_C, "shovel")
                        + " (expect " + level + ")");
        check(harvest(Items.field_151006_E, "axe") == level,
                "golden axe harvest level " + harvest(Items.field_151006_E, "axe")
                        + " (expect " + level + ")");
        // The iron tool keeps its vanilla level.
        check(harvest(Items.field_151035_b, "pickaxe") == 2,
                "iron pickaxe untouched: " + harvest(Items.field_151035_b, "pickaxe"));
        // Durability follows the same switch.
        int durability = buff ? 150 : 32;
        // Durability follows the same switch: 150 with the buff, 32 without.
        check(Items.field_151005_D.func_77612_l() == durability,
                "golden pickaxe durability " + Items.field_151005_D.func_77612_l()
                        + " (expect " + durability + ")");
    }

    /**
     * A fresh one-item stack of the item is passed, so no damage or other stack data affects the
     * result.
     */
    private static int harvest(Item item, String toolClass) {
        return item.getHarvestLevel(new ItemStack(item), toolClass);
    }

    /**
     * The two generators draw in lockstep and the call type rotates with i % 6, for example i = 7
     * gives nextInt(). The loop stops at the first index where they differ.
     */
    private void randomChecks() {
        // Same algorithm, locked vs unlocked, same seed: draw by draw equal.
        RandomXoshiro256StarStar unlocked = new RandomXoshiro256StarStar(1234567L);
        SharedRandomXoshiro256StarStar locked = new SharedRandomXoshiro256StarStar(1234567L);
        int mismatch = -1;
        for (int i = 0; i < 20000 && mismatch < 0; i++) {
            boolean same;
            switch (i % 6) {
                case 0: same = unlocked.nextLong() == locked.nextLong(); break;
                case 1: same = unlocked.nextInt() == locked.nextInt(); break;
                case 2: same = unlocked.nextInt(1000) == locked.nextInt(1000); break;
                // Comparing with Float.compare and Double.compare treats NaN as equal to NaN and
                // tells -0.0 from 0.0, unlike ==.
                case 3: same = Float.compare(unlocked.nextFloat(), locked.nextFloat()) == 0; break;
                case 4: same = Double.compare(unlocked.nextDouble(), locked.nextDouble()) == 0; break;
                default: same = Double.compare(unlocked.nextGaussian(), locked.nextGaussian()) == 0; break;
            }
            if (!same) mismatch = i;
        }
        check(mismatch < 0, "locked and unlocked Xoshiro, same seed: same 20000 draws"
                + (mismatch < 0 ? "" : " (first difference at " + mismatch + ")"));

        // Uniformity of the unlocked generator.
        RandomXoshiro256StarStar random = new RandomXoshiro256StarStar();
        int[] counts = new int[10];
        int draws = 1_000_000;
        double floatSum = 0;
        for (int i = 0; i < draws; i++) {
            counts[random.nextInt(10)]++;
            floatSum += random.nextFloat();
        }
        double worst = 0;
        for (int count : counts) {
            worst = Math.max(worst, Math.abs(count - draws / 10.0) / (draws / 10.0));
        }
        double mean = floatSum / draws;
        check(worst < 0.02 && Math.abs(mean - 0.5) < 0.005,
                String.format(Locale.ROOT,
                        "unlocked Xoshiro is uniform: nextInt(10) worst bucket off by %.2f%%, nextFloat mean %.4f",
                        worst * 100, mean));

        // Item.itemRand must be the locked generator.
        Random itemRand = randomField(Item.class, null, true);
        check(itemRand instanceof SharedRandomXoshiro256StarStar,
                "Item.itemRand is the locked Xoshiro: " + className(itemRand));
    }

    private void spawnListChecks() {
        check(!hasGiant(BiomeGenBase.field_76778_j), "no giant in the Nether's spawn list");
        check(!hasGiant(BiomeGenBase.field_76779_k), "no giant in the End's spawn list");
        check(hasGiant(BiomeGenBase.field_76772_c), "giant still in the plains spawn list");
    }

    /**
     * Spawn entries come back untyped and are cast. Matching is by exact class, so a subclass of
     * the giant would not count.
     */
    private static boolean hasGiant(BiomeGenBase biome) {
        for (Object entry : biome.func_76747_a(EnumCreatureType.monster)) {
            if (((BiomeGenBase.SpawnListEntry) entry).field_76300_b == EntitySmartGiant.class) {
                return true;
            }
        }
        return false;
    }

    private void worldRandomChecks() {
        // An exact getClass comparison, so a subclass of the generator would fail this check.
        check(mc.field_71439_g.func_70681_au().getClass() == RandomXoshiro256StarStar.class,
                "client player's RNG is the unlocked Xoshiro: " + className(mc.field_71439_g.func_70681_au()));

        // The particle engine and the dropped-item renderer each hold their own generator.
        Random particles = randomField(mc.field_71452_i.getClass(), mc.field_71452_i, false);
        check(particles != null && particles.getClass() == RandomXoshiro256StarStar.class,
                "particle engine's RNG: " + className(particles));
        Object itemRenderer = RenderManager.field_78727_a.func_78715_a(EntityItem.class);
        // A missing renderer gives null, and that fails the check below rather than throwing.
        Random items = itemRenderer == null ? null
                : randomField(itemRenderer.getClass(), itemRenderer, false);
        check(items != null && items.getClass() == RandomXoshiro256StarStar.class,
                "dropped-item renderer's RNG: " + className(items));
    }

    private void serverChecks() {
        // Runs on the server thread through onServer and reads the first entry of the server's
        // player list.
        MinecraftServer server = MinecraftServer.func_71276_C();
        Random serverRandom = randomField(MinecraftServer.class, server, false);
        check(serverRandom != null && serverRandom.getClass() == RandomXoshiro256StarStar.class,
                "server's RNG: " + className(serverRandom));
        EntityPlayerMP player =
                (EntityPlayerMP) server.func_71203_ab().field_72404_b.get(0);
        check(player.func_70681_au().getClass() == RandomXoshiro256StarStar.class,
                "server player's RNG: " + className(player.func_70681_au()));

        // Potion lookup by object and by id, before, during and after the effect.
        boolean before = player.func_70644_a(Potion.field_76430_j);
        player.func_70690_d(new PotionEffect(Potion.field_76430_j.field_76415_H, 200, 0));
        boolean during = player.func_70644_a(Potion.field_76430_j)
                && player.func_82165_m(Potion.field_76430_j.field_76415_H);
        player.func_82170_o(Potion.field_76430_j.field_76415_H);
        boolean after = player.func_70644_a(Potion.field_76430_j);
        check(!before && during && !after,
                "isPotionActive: before " + before + ", with jump boost " + during
                        + ", after " + after);
    }

    /** Runs on the server thread, with the server itself as the sender. */
    private void consoleQueries(String playerName) {
        MinecraftServer server = MinecraftServer.func_71276_C();
        // The server itself is the sender, so these answers are expected in the admin log and not
        // in the player's chat.
        server.func_71187_D().func_71556_a(server, "modlist " + playerName);
        server.func_71187_D().func_71556_a(server, "packcheck " + playerName);

        // A command's source that is neither player nor console: its answer
        // cannot be delivered, so the command is refused in plain text.
        World world = server.field_71305_c[0];
        // Its permission method returns true for any level, so a refusal cannot come from missing
        // permission. Whatever the command sends back is stored in blockSenderOut for step 4.
        final ICommandSender blockLike = new ICommandSender() {
            public String func_70005_c_() {
                return "btbcoretest";
            }
            public IChatComponent func_145748_c_() {
                return new ChatComponentText(func_70005_c_());
            }
            public void func_145747_a(IChatComponent message) {
                blockSenderOut.add(message.func_150260_c());
            }
            public boolean func_70003_b(int level, String command) {
                return true;
            }
            public ChunkCoordinates func_82114_b() {
                return new ChunkCoordinates(0, 64, 0);
            }
            public World func_130014_f_() {
                return world;
            }
        };
        server.func_71187_D().func_71556_a(blockLike, "modlist " + playerName);
    }

    /** The admin channel records one readable line per answer, on disk. */
    private int adminLines(String category) {
        AdminLog.flush(3000L); // emissions are queued, wait for the disk
        return AdminLog.readCategoryLines(category, 1).size();
    }

    /**
     * Walks from type up through its superclasses, stopping before Object, and returns the first
     * Random-typed field whose static-ness matches isStatic. getDeclaredFields has no guaranteed
     * order, and a field that cannot be read yields null.
     */
    private static Random randomField(Class<?> type, Object instance, boolean isStatic) {
        for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (!Random.class.isAssignableFrom(field.getType())) continue;
                if (Modifier.isStatic(field.getModifiers()) != isStatic) continue;
                try {
                    field.setAccessible(true);
                    return (Random) field.get(isStatic ? null : instance);
                } catch (Exception ignored) {
                    return null;
                }
            }
        }
        return null;
    }

    /**
     * Gives "null" for a null object, so report messages never throw.
     */
    private static String className(Object o) {
        return o == null ? "null" : o.getClass().getSimpleName();
    }

    /**
     * Counts the result and records a PASS or FAIL line in the order the checks run.
     */
    private void check(boolean ok, String text) {
        (ok ? passed : failed).incrementAndGet();
        report.add((ok ? "PASS " : "FAIL ") + text);
    }

    /**
     * Server mode connects to the local port with a new main menu as the return screen. Integrated
     * mode creates a creative world with the fixed seed 5151, named after the WORLD constant.
     */
    private void join() {
        if (serverMode) {
            FMLClientHandler.instance().setupServerList();
            FMLClientHandler.instance().connectToServer(new GuiMainMenu(),
                    new ServerData("dev server", "127.0.0.1:25565"));
            return;
        }
        mc.func_71371_a(WORLD, WORLD, new WorldSettings(
                5151L, WorldSettings.GameType.CREATIVE, false, false, WorldType.field_77138_c)
                .func_77166_b());
    }

    /** Runs {@code task} on the server thread. */
    private static void onServer(Runnable task) {
        ServerThreadUtil.addScheduledTask(task);
    }

    /**
     * Advances exactly one step; the following step runs after ticks idle ticks, so next(0) means
     * the next tick.
     */
    private void next(int ticks) {
        step++;
        wait = ticks;
    }

    private void finish() {
        // Step is set to -1 first so neither handler acts again while the game shuts down.
        step = -1;
        // The summary goes first in the file but is computed last, after all the checks.
        report.add(0, "RESULT: " + passed.get() + " passed, " + failed.get() + " failed");
        try {
            PrintWriter out = new PrintWriter(new OutputStreamWriter(
                    new FileOutputStream(new File(mc.field_71412_D, REPORT)), "UTF-8"));
            for (String line : report) out.println(line);
            out.close();
        } catch (Exception ignored) {
            // the report cannot be written
        }
        // The marker is deleted so the next launch runs normally; if the delete fails, it is
        // retried at JVM exit.
        if (!marker.delete()) marker.deleteOnExit();
        // Leave the world first, then quit the game.
        if (mc.field_71441_e != null) {
            mc.field_71441_e.func_72882_A();
            mc.func_71403_a(null);
            mc.func_147108_a(new GuiMainMenu());
        }
        mc.func_71400_g();
    }
}
