/*
 * Runs a scripted end-to-end check of the action counters, driven one step per client tick by a
 * small state machine in advance. The client side waits at the main menu, creates a world and
 * sends setup commands, then queues batches of work on the server thread and polls the volatile
 * serverDone flag until each batch reports back. The server tasks read the counters, perform the
 * actions, and append log lines to a synchronized list; the client steps then turn those results
 * into PASS and FAIL lines. The run ends after the last step, on an exception, or when the
 * watchdog fires. Then finish writes the report, deletes the marker file and shuts the game down.
 */
package com.talvatra.mc17101.client;

import com.talvatra.mc17101.block.ModBlocks;
import com.talvatra.mc17101.core.PlayerActionStats;
import com.talvatra.mc17101.core.ServerCanvasManager;
import com.talvatra.mc17101.entity.item.EntityFurnaceBoat;
import com.talvatra.mc17101.handler.server.wikistats.WikiStatsTestHooks;
import com.gtnewhorizon.gtnhlib.util.ServerThreadUtil;

import cpw.mods.fml.common.eventhandler.EventPriority;
import cpw.mods.fml.common.eventhandler.SubscribeEvent;
import cpw.mods.fml.common.gameevent.TickEvent;
import cpw.mods.fml.relauncher.Side;
import cpw.mods.fml.relauncher.SideOnly;

import java.io.File;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiMainMenu;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.item.ItemStack;
import net.minecraft.server.MinecraftServer;
import net.minecraft.stats.StatBase;
import net.minecraft.stats.StatList;
import net.minecraft.stats.StatisticsFile;
import net.minecraft.util.MathHelper;
import net.minecraft.world.WorldServer;
import net.minecraft.world.WorldSettings;
import net.minecraft.world.WorldType;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingAttackEvent;

/**
 * Dev test for the action statistics: creates a singleplayer world, performs
 * each action on the server side, compares the counters before and after,
 * checks the offline wiki rendering, writes a report and quits the game.
 *
 * <p>Off by default; enable with {@code touch .minecraft/btb_actionstats_devtest.txt},
 * report lands in {@code btb_actionstats_report.txt}.
 */
@SideOnly(Side.CLIENT)
public final class ActionStatsDevTest {

    private static final String MARKER = "btb_actionstats_devtest.txt";
    private static final String REPORT = "btb_actionstats_report.txt";
    /**
     * At 20 ticks per second this is 3600 ticks, or three minutes, counted across every step
     * including the waiting ticks.
     */
    private static final int WATCHDOG_TICKS = 20 * 60 * 3;
    /**
     * wikiSide checks each of these names against the icon sheet and collects any that are missing
     * into iconsMissing.
     */
    private static final String[] NEW_ICONS = { "mc17101:lantern", "mc17101:lectern", "mc17101:carved_melon",
        "mc17101:scarecrow", "mc17101:straw_hat", "mc17101:chest_boat", "mc17101:furnace_boat",
        "mc17101:end_crystal" };

    private final Minecraft mc = Minecraft.func_71410_x();
    private final File marker;
    /**
     * Filled only on the client thread. finish inserts the result summary at index 0, so it
     * becomes the first line of the report file.
     */
    private final java.util.List<String> report = new java.util.ArrayList<String>();
    /**
     * Appended to from server-thread tasks and from onAttack. The synchronized wrapper guards
     * single adds, but iteration still needs an explicit lock on the list, which counterChecks
     * takes.
     */
    private final java.util.List<String> serverLines = java.util.Collections
        .synchronizedList(new java.util.ArrayList<String>());
    /**
     * Index of the current stage in advance. The value -1 marks the run as finished, so
     * onClientTick ignores every later tick.
     */
    private int step;
    /**
     * Number of END ticks to skip before advance is called again, set by next.
     */
    private int wait;
    /**
     * Counts only the ticks spent on the main menu; the world is created once this reaches 40.
     */
    private int menuTicks;
    private int totalTicks;
    private int passed;
    private int failed;

    // Written on the server thread, read by the sequenced client steps.
    private volatile int[] before;
    private volatile int[] after;
    /**
     * Stays -1 when no live canvas entity is found. signCanvas then skips the canvas actions.
     */
    private volatile int canvasId = -1;
    /**
     * Set true at the end of every server task, even after a caught failure, so the client never
     * waits on a failed task. Each polling step resets it before queueing the next task.
     */
    private volatile boolean serverDone;
    /**
     * Never cleared once set, so every later step still advances and its check reports this text
     * as the failure detail.
     */
    private volatile String serverFailure;
    /**
     * The -1 starting values let a lifeChecks run that never finished show up as a failure, since
     * the expected readings are 120 and 180.
     */
    private volatile int lifeAfterFirst = -1;
    private volatile int lifeAfterDeath = -1;
    private volatile int lifeAfterSecond = -1;
    private volatile boolean firstDiscovery;
    private volatile boolean repeatDiscovery;
    private volatile String dayBed;
    private volatile String nightBed;
    /**
     * The arrow spawned in signCanvas, kept so that sleepAndRead can log where it ended up one
     * step later.
     */
    private volatile net.minecraft.entity.Entity helmetArrow;
    private volatile int bedX;
    private volatile int bedY;
    private volatile int bedZ;

    private volatile String wikiText;
    private volatile java.util.Map<String, Long> starts;
    private volatile java.util.Map<String, Integer> derived;
    private volatile String derivedInput;
    private volatile String iconsMissing;

    /**
     * Instances are created only through registerIfRequested.
     */
    private ActionStatsDevTest(File marker) {
        this.marker = marker;
    }

    /**
     * The marker sits in the same game directory as the report. Without it as a regular file,
     * nothing is registered and the game runs normally.
     */
    public static void registerIfRequested() {
        File marker = new File(Minecraft.func_71410_x().field_71412_D, MARKER);
        if (!marker.isFile()) {
            return;
        }
        ActionStatsDevTest test = new ActionStatsDevTest(marker);
        // FML bus for the tick, Forge bus for the attack event.
        cpw.mods.fml.common.FMLCommonHandler.instance().bus()
            .register(test);
        // Two buses are needed because the tick event and the attack event are posted on different
        // ones.
        MinecraftForge.EVENT_BUS
            .register(test);
    }

    // Logs every attack on the player once the actions have started.
    @SubscribeEvent(receiveCanceled = true, priority = EventPriority.LOWEST)
    public void onAttack(LivingAttackEvent event) {
        // step >= 2 limits logging to the phase after the actions were queued. Lowest priority
        // with cancelled events received means the log shows the final cancelled state after every
        // other handler has run.
        if (event.entityLiving instanceof EntityPlayerMP && step >= 2) {
            serverLines.add(
                "attack on player: " + event.source.func_76355_l() + ", projectile " + event.source.func_76352_a()
                    + ", cancelled " + event.isCanceled());
        }
    }

    @SubscribeEvent
    public void onClientTick(TickEvent.ClientTickEvent event) {
        // Only END ticks advance the test, so each tick is handled once and not twice.
        if (event.phase != TickEvent.Phase.END || step < 0) {
            return;
        }
        // The watchdog counts every tick, waiting ticks included, so a step that polls forever
        // still ends the run with a report.
        if (++totalTicks > WATCHDOG_TICKS) {
            report.add("WATCHDOG: stuck at step " + step + " (screen " + mc.field_71462_r + ")");
            finish();
            return;
        }
        if (wait > 0) {
            wait--;
            return;
        }
        // Any throwable in a client step is written into the report with its stack and ends the
        // run, rather than reaching the game loop.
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

    private void advance() {
        switch (step) {
            case 0: {
                // menuTicks grows only while the main menu is shown, because the && skips the
                // increment otherwise. The world starts after 40 such ticks.
                if (mc.field_71462_r instanceof GuiMainMenu && ++menuTicks >= 40) {
                    mc.func_71371_a(
                        "btbactionstats",
                        "btbactionstats",
                        new WorldSettings(5151L, WorldSettings.GameType.SURVIVAL, false, false, WorldType.field_77138_c)
                            .func_77166_b());
                    // A delay of 0 means step 1 begins polling on the very next tick for the world
                    // to load.
                    next(0);
                }
                break;
            }
            case 1: {
                // Commands can be sent only once the world and the player exist and no screen,
                // such as a loading screen, is open.
                if (mc.field_71441_e != null && mc.field_71439_g != null && mc.field_71462_r == null) {
                    // Quiet world: no mobs, fixed daytime, clear weather.
                    for (String command : new String[] { "/gamerule doMobSpawning false",
                        "/gamerule doDaylightCycle false", "/difficulty 0", "/time set 6000", "/weather clear" }) {
                        mc.field_71439_g.func_71165_d(command);
                    }
                    // The 40 ticks give the commands time to reach the server and take effect
                    // before the actions start.
                    next(40);
                }
                break;
            }
            case 2: {
                // This step does not poll: the task is queued at once, and step 3 waits on
                // serverDone after the 60-tick delay.
                onServer(this::actions);
                next(60);
                break;
            }
            case 3: {
                if (serverDone || serverFailure != null) {
                    // The flag is cleared before the next task is queued, so this step's poll
                    // cannot be satisfied by the previous task's completion.
                    serverDone = false;
                    // Night, so the bed can be taken in the next step.
                    onServer(this::signCanvas);
                    mc.field_71439_g.func_71165_d("/time set 18000");
                    next(40);
                }
                break;
            }
            case 4: {
                if (serverDone || serverFailure != null) {
                    serverDone = false;
                    // Any screen still open is closed before the bed task is queued.
                    if (mc.field_71462_r != null) {
                        mc.func_147108_a(null);
                    }
                    onServer(this::sleepAndRead);
                    next(10);
                }
                break;
            }
            case 5: {
                if (serverDone || serverFailure != null) {
                    serverDone = false;
                    // counterChecks runs here because sleepAndRead, which fills after, has just
                    // reported completion.
                    counterChecks();
                    onServer(this::wikiSide);
                    next(10);
                }
                break;
            }
            case 6: {
                if (serverDone || serverFailure != null) {
                    wikiChecks();
                    // next(1) moves to step 7, which falls to the default case and calls finish on
                    // the following tick.
                    next(1);
                }
                break;
            }
            default:
                finish();
        }
    }

    // The counters read before and after the actions, in the order of NAMES and EXPECTED.
    private static StatBase[] counters() {
        return new StatBase[] { PlayerActionStats.canvasesCreated, PlayerActionStats.canvasesSigned,
            PlayerActionStats.lootContainersFound, PlayerActionStats.furnaceBoatsFueled,
            PlayerActionStats.lecternBooksRead, PlayerActionStats.minecartHelmetDeflections,
            PlayerActionStats.betaRegionsDiscovered, PlayerActionStats.timesSlept,
            PlayerActionStats.furnacesOpened, PlayerActionStats.craftingTablesOpened,
            PlayerActionStats.brewingStandsOpened, PlayerActionStats.dispensersOpened,
            PlayerActionStats.droppersOpened, PlayerActionStats.hoppersOpened,
            PlayerActionStats.trappedChestsTriggered, PlayerActionStats.noteBlocksPlayed,
            PlayerActionStats.longestLife, PlayerActionStats.chestsOpened };
    }

    private static final String[] NAMES = { "canvases created", "canvases signed", "loot containers first",
        "furnace boats fuelled", "lectern books opened", "helmet deflections", "Beta regions", "times slept",
        "furnaces", "crafting tables", "brewing stands", "dispensers", "droppers", "hoppers", "trapped chests",
        "note blocks played", "longest life (s)", "chests opened" };

    /**
     * Most entries are expected increases. For example, Beta regions expects 2: (5,7) is
     * discovered, then rediscovered without counting, then (5,8) is discovered. Longest life
     * expects the absolute record of 180 seconds that lifeChecks produces.
     */
    private static final int[] EXPECTED = { 1, 1, 2, 1, 1, 1, 2, 1, 1, 1, 1, 1, 1, 1, 1, 1, 180, 5 };

    /**
     * Returns one value per counter, in counters() order, read from the player's statistics file.
     */
    private static int[] read(EntityPlayerMP player) {
        StatisticsFile stats = player.func_147099_x();
        StatBase[] all = counters();
        int[] values = new int[all.length];
        for (int i = 0; i < all.length; i++) {
            values[i] = stats.func_77444_a(all[i]);
        }
        return values;
    }

    /**
     * Runs on the server thread. The before snapshot is taken first, so every action performed
     * afterwards shows up in the deltas.
     */
    private void actions() {
        try {
            EntityPlayerMP player = player();
            WorldServer world = (WorldServer) player.field_70170_p;
            before = read(player);

            // Each container block is placed in a row beside the player, opened once and closed.
            int px = MathHelper.func_76128_c(player.field_70165_t);
            int pz = MathHelper.func_76128_c(player.field_70161_v);
            int gy = MathHelper.func_76128_c(player.field_70121_D.field_72338_b);
            // All test blocks share one row three blocks from the player along z, spreading out
            // toward negative x.
            int row = pz + 3;
            net.minecraft.block.Block[] blocks = { Blocks.field_150460_al, Blocks.field_150462_ai, Blocks.field_150382_bo,
                Blocks.field_150367_z, Blocks.field_150409_cd, Blocks.field_150438_bZ, Blocks.field_150486_ae,
                Blocks.field_150447_bR };
            for (int i = 0; i < blocks.length; i++) {
                // Each block is two apart: i = 0 goes to px-2 and i = 7 to px-16, with one empty
                // block between neighbours.
                int x = px - 2 - 2 * i;
                world.func_147465_d(x, gy, row, blocks[i], 0, 3);
                blocks[i].func_149727_a(
                    world,
                    x,
                    gy,
                    row,
                    player,
                    1,
                    0.5F,
                    1.0F,
                    0.5F);
                // Logs which container class the player has open after the click, showing whether
                // the activation actually opened something.
                serverLines.add(
                    blocks[i].func_149732_F() + " opened: "
                        + player.field_71070_bA.getClass()
                            .getSimpleName());
                // The container is closed before the next block, so each open is a separate event.
                player.func_71053_j();
            }

            // Two note blocks struck; the one with stone on top stays silent.
            int bx = px - 20;
            world.func_147465_d(bx, gy, row, Blocks.field_150323_B, 0, 3);
            world.func_147465_d(bx - 2, gy, row, Blocks.field_150323_B, 0, 3);
            world.func_147465_d(bx - 2, gy + 1, row, Blocks.field_150348_b, 0, 3);
            Blocks.field_150323_B.func_149699_a(world, bx, gy, row, player);
            Blocks.field_150323_B.func_149699_a(world, bx - 2, gy, row, player);
            // The lectern: a book is put on it and it is right-clicked.
            int lx = px - 26;
            world.func_147465_d(lx, gy, row, ModBlocks.LECTERN, 0, 3);
            net.minecraft.tileentity.TileEntity lecternTile = world.func_147438_o(lx, gy, row);
            ((com.talvatra.mc17101.tileentity.TileEntityLectern) lecternTile)
                .setBook(new ItemStack(net.minecraft.init.Items.field_151099_bA));
            ModBlocks.LECTERN.func_149727_a(
                world,
                lx,
                gy,
                row,
                player,
                1,
                0.5F,
                1.0F,
                0.5F);
            player.func_71053_j();

            // A marked loot chest opened twice: only the first open counts.
            int cx = px - 30;
            world.func_147465_d(cx, gy, row, Blocks.field_150486_ae, 0, 3);
            com.talvatra.mc17101.world.loot.LootChests
                .mark((net.minecraft.inventory.IInventory) world.func_147438_o(cx, gy, row), "dungeonChest");
            Blocks.field_150486_ae.func_149727_a(
                world,
                cx,
                gy,
                row,
                player,
                1,
                0.5F,
                1.0F,
                0.5F);
            player.func_71053_j();
            Blocks.field_150486_ae.func_149727_a(
                world,
                cx,
                gy,
                row,
                player,
                1,
                0.5F,
                1.0F,
                0.5F);
            player.func_71053_j();

            // A double loot chest, both halves marked, opened once.
            int dx = px - 34;
            world.func_147465_d(dx, gy, row, Blocks.field_150486_ae, 0, 3);
            world.func_147465_d(dx - 1, gy, row, Blocks.field_150486_ae, 0, 3);
            com.talvatra.mc17101.world.loot.LootChests
                .mark((net.minecraft.inventory.IInventory) world.func_147438_o(dx, gy, row), "dungeonChest");
            com.talvatra.mc17101.world.loot.LootChests
                .mark((net.minecraft.inventory.IInventory) world.func_147438_o(dx - 1, gy, row), "dungeonChest");
            Blocks.field_150486_ae.func_149727_a(
                world,
                dx,
                gy,
                row,
                player,
                1,
                0.5F,
                1.0F,
                0.5F);
            serverLines.add(
                "double loot chest opened: " + player.field_71070_bA.getClass()
                    .getSimpleName());
            player.func_71053_j();

            // Furnace boat, server-side with known inputs: coal in hand, then an empty hand.
            EntityFurnaceBoat boat = new EntityFurnaceBoat(
                world,
                px - 6.0,
                gy + 0.5,
                pz - 8.0);
            world.func_72838_d(boat);
            // Four coal go into the selected hotbar slot, so the first addFuel call has fuel to
            // take. The slot is then emptied for the second call.
            player.field_71071_by.func_70299_a(
                player.field_71071_by.field_70461_c,
                new ItemStack(net.minecraft.init.Items.field_151044_h, 4));
            boolean fuelled = boat.addFuel(player);
            player.field_71071_by.func_70299_a(player.field_71071_by.field_70461_c, null);
            boolean emptyHand = boat.addFuel(player);
            serverLines.add("furnace boat: coal " + fuelled + ", empty hand " + emptyHand);

            // Beta regions: a first discovery, the SAME one again, then a
            // brand-new one -- +2.
            com.talvatra.mc17101.handler.achievement.BetaRegionAchievementHandler.discover(player, 5, 7);
            int afterFirst = player.func_147099_x()
                .func_77444_a(PlayerActionStats.betaRegionsDiscovered);
            com.talvatra.mc17101.handler.achievement.BetaRegionAchievementHandler.discover(player, 5, 7);
            int afterRepeat = player.func_147099_x()
                .func_77444_a(PlayerActionStats.betaRegionsDiscovered);
            com.talvatra.mc17101.handler.achievement.BetaRegionAchievementHandler.discover(player, 5, 8);
            // before[6] is the Beta-region counter. The first discovery must add exactly 1, and
            // the repeat must leave the count unchanged.
            firstDiscovery = afterFirst == before[6] + 1;
            repeatDiscovery = afterRepeat == afterFirst;

            // Longest life: a record, a death that must not take it away, then a longer life.
            lifeChecks(player);

            // Beds: refused by day.
            bedX = px + 1;
            bedY = gy;
            bedZ = pz - 1;
            world.func_147465_d(bedX, bedY, bedZ - 1, Blocks.field_150324_C, 0, 3);
            world.func_147465_d(bedX, bedY, bedZ, Blocks.field_150324_C, 8, 3);
            dayBed = String.valueOf(
                player.func_71018_a(
                    bedX,
                    bedY,
                    bedZ));

            // A minecart worn as a helmet, for the arrow fired in the next step.
            player.field_71071_by.field_70460_b[3] = new ItemStack(net.minecraft.init.Items.field_151143_au);
            player.field_71069_bz.func_75142_b();

            // A canvas: a painting on a stone wall, right-clicked with lapis,
            // then analysed server-side.
            int x0 = px - 2;
            for (int x = x0; x <= px + 2; x++) {
                for (int y = gy; y <= gy + 4; y++) {
                    world.func_147465_d(x, y, pz - 4, Blocks.field_150348_b, 0, 3);
                }
            }
            net.minecraft.entity.item.EntityPainting painting = new net.minecraft.entity.item.EntityPainting(
                world,
                px,
                gy + 2,
                pz - 4,
                0);
            world.func_72838_d(painting);
            player.field_71071_by.func_70299_a(
                player.field_71071_by.field_70461_c,
                new ItemStack(net.minecraft.init.Items.field_151100_aR, 64, 4));
            player.func_70998_m(painting);
            // Scans all loaded entities for a live canvas. If there are several, the last one
            // found wins.
            for (Object object : world.field_72996_f) {
                if (object instanceof com.talvatra.mc17101.entity.item.EntityCanvas
                    && !((net.minecraft.entity.Entity) object).field_70128_L) {
                    canvasId = ((net.minecraft.entity.Entity) object).func_145782_y();
                }
            }
            serverLines.add("canvas entity " + canvasId);
            if (canvasId >= 0) {
                ServerCanvasManager.action(player, canvasId, 0, "");
            }
        } catch (Throwable failure) {
            serverFailure = String.valueOf(failure);
            for (StackTraceElement frame : failure.getStackTrace()) {
                serverLines.add("    at " + frame);
            }
        }
        // Set outside the try, so the client moves on even when an action threw.
        serverDone = true;
    }

    // The longest life, step by step, driven by the play-time statistic.
    private void lifeChecks(EntityPlayerMP player) {
        // Start a fresh life at the current play time.
        net.minecraft.nbt.NBTTagCompound persisted = player.getEntityData()
            .func_74775_l("PlayerPersisted");
        // Removing the stored start tag before update makes the handler begin the life at the
        // current play time, independent of earlier state.
        persisted.func_82580_o("BTBLifeStartTicks");
        com.talvatra.mc17101.handler.gameplay.LongestLifeHandler.update(player);
        int start = player.func_147099_x()
            .func_77444_a(net.minecraft.stats.StatList.field_75948_k);
        // 120 s into that life: the first record.
        setPlayed(
            player,
            start + 120 * 20);
        com.talvatra.mc17101.handler.gameplay.LongestLifeHandler.update(player);
        lifeAfterFirst = player.func_147099_x()
            .func_77444_a(PlayerActionStats.longestLife);
        // Death, then a 30 s life that must not replace the record, then a
        // 180 s life that does.
        com.talvatra.mc17101.handler.gameplay.LongestLifeHandler handler = new com.talvatra.mc17101.handler.gameplay.LongestLifeHandler();
        // A separate handler instance is given a synthetic death event directly, so no real damage
        // or respawn takes place.
        handler.onDeath(new net.minecraftforge.event.entity.living.LivingDeathEvent(
            player,
            net.minecraft.util.DamageSource.field_76377_j));
        setPlayed(player, start + (120 + 30) * 20);
        com.talvatra.mc17101.handler.gameplay.LongestLifeHandler.update(player);
        lifeAfterDeath = player.func_147099_x()
            .func_77444_a(PlayerActionStats.longestLife);
        setPlayed(player, start + (120 + 180) * 20);
        com.talvatra.mc17101.handler.gameplay.LongestLifeHandler.update(player);
        lifeAfterSecond = player.func_147099_x()
            .func_77444_a(PlayerActionStats.longestLife);
    }

    /**
     * Sets the play-time statistic to an absolute tick count, not a delta, which is why lifeChecks
     * adds its offsets to start.
     */
    private static void setPlayed(EntityPlayerMP player, int ticks) {
        player.func_147099_x()
            .func_150873_a(player, net.minecraft.stats.StatList.field_75948_k, ticks);
    }

    /**
     * Runs on the server thread during step 3. It also spawns the arrow whose result sleepAndRead
     * reports one step later.
     */
    private void signCanvas() {
        try {
            EntityPlayerMP player = player();
            if (canvasId >= 0) {
                ServerCanvasManager.action(player, canvasId, 7, "Statistiktavla");
                ServerCanvasManager.action(player, canvasId, 1, "");
            }
            // The minecart helmet: an arrow from six blocks east, shot west
            // at the player's head.
            WorldServer world = (WorldServer) player.field_70170_p;
            net.minecraft.entity.projectile.EntityArrow arrow = new net.minecraft.entity.projectile.EntityArrow(
                world,
                player.field_70165_t + 6.0,
                player.field_70121_D.field_72337_e - 0.2,
                player.field_70161_v);
            arrow.func_70186_c(
                -1.0,
                0.0,
                0.0,
                2.0F,
                0.0F);
            world.func_72838_d(arrow);
            // Kept in a volatile field because it is read on the next server task, queued by the
            // client.
            helmetArrow = arrow;
        } catch (Throwable failure) {
            serverFailure = String.valueOf(failure);
        }
        serverDone = true;
    }

    /**
     * Logs the arrow's state and then reads the after snapshot last, so the snapshot includes the
     * night sleep.
     */
    private void sleepAndRead() {
        try {
            EntityPlayerMP player = player();
            net.minecraft.entity.Entity arrow = helmetArrow;
            if (arrow != null) {
                // A positive x motion, meaning eastward, is logged as the arrow having bounced
                // back off the helmet.
                serverLines.add(
                    String.format(
                        java.util.Locale.ROOT,
                        "arrow now at %.2f %.2f %.2f moving %.2f (east = bounced); player at x %.2f",
                        arrow.field_70165_t,
                        arrow.field_70163_u,
                        arrow.field_70161_v,
                        arrow.field_70159_w,
                        player.field_70165_t));
            }
            // Helmet off again, then the bed at night.
            player.field_71071_by.field_70460_b[3] = null;
            nightBed = String.valueOf(
                player.func_71018_a(
                    bedX,
                    bedY,
                    bedZ));
            // If the sleep succeeded, the player is woken at once so they are not left in bed for
            // the rest of the run.
            if (player.func_70608_bn()) {
                player.func_70999_a(true, true, false);
            }
            after = read(player);
        } catch (Throwable failure) {
            serverFailure = String.valueOf(failure);
        }
        serverDone = true;
    }

    // The wiki side through its test hooks: tracking starts, derived sums,
    // icons and the offline rendering.
    private void wikiSide() {
        try {
            java.util.Map<String, Long> found = new java.util.LinkedHashMap<String, Long>();
            for (String key : PlayerActionStats.trackedStatKeys()) {
                if (PlayerActionStats.isOctoberRolloutStatKey(key)) {
                    found.put(key, WikiStatsTestHooks.trackingStart(key));
                }
            }
            // An older counter, for comparison.
            found.put("stat.mc17101.chestsOpened", WikiStatsTestHooks.trackingStart("stat.mc17101.chestsOpened"));
            starts = found;
            java.util.Map<String, Integer> input = new java.util.LinkedHashMap<String, Integer>();
            // Inputs are block mined 5, BTB block mined 3, item crafted 4, straw hat crafted 2,
            // walk 100, boat 50, fall 999 and sprint 77. wikiChecks expects 5 mined, 4 crafted and
            // 150 of travel, which is walk plus boat.
            input.put(
                StatList.field_75934_C[net.minecraft.block.Block.func_149682_b(Blocks.field_150348_b)].field_75975_e,
                5);
            // A BTB block mined must not count as vanilla.
            net.minecraft.stats.StatBase btbMined = StatList.field_75934_C[net.minecraft.block.Block
                .func_149682_b(ModBlocks.SOLID_COBBLE)];
            // The per-block stat array has no entry when no statistic is registered for that id.
            // The BTB input is then just left out.
            if (btbMined != null) {
                input.put(
                    btbMined.field_75975_e,
                    3);
            }
            input.put(
                StatList.field_75928_D[net.minecraft.item.Item.func_150891_b(net.minecraft.init.Items.field_151055_y)].field_75975_e,
                4);
            // A BTB item crafted (the straw hat) must not count as vanilla.
            net.minecraft.stats.StatBase btbCrafted = StatList.field_75928_D[net.minecraft.item.Item
                .func_150891_b(com.talvatra.mc17101.item.ModItems.STRAW_HAT)];
            if (btbCrafted != null) {
                input.put(
                    btbCrafted.field_75975_e,
                    2);
            }
            input.put(
                "stat.walkOneCm",
                100);
            // A boat counts as travel.
            input.put(
                "stat.boatOneCm",
                50);
            // A fall never counts as travel.
            input.put(
                "stat.fallOneCm",
                999);
            input.put(
                "stat.mc17101.sprintOneCm",
                77);
            // The input is saved as text so a failing sum check can show exactly what was summed.
            derivedInput = input.toString();
            derived = WikiStatsTestHooks.derive(input);
            StringBuilder missing = new StringBuilder();
            for (String name : NEW_ICONS) {
                if (!WikiStatsTestHooks.hasIcon(name)) {
                    missing.append(name)
                        .append(' ');
                }
            }
            iconsMissing = missing.toString();
            wikiText = WikiStatsTestHooks.renderOffline().wikitext;
        } catch (Throwable failure) {
            serverFailure = String.valueOf(failure);
        }
        serverDone = true;
    }

    private void counterChecks() {
        // The list is locked while copying because onAttack may still be adding lines from the
        // server thread.
        synchronized (serverLines) {
            for (String line : serverLines) {
                report.add("  " + line);
            }
        }
        if (serverFailure != null) {
            check("the server steps ran", false, serverFailure);
            return;
        }
        // Concatenating a null array gives "null", which shows which snapshot is missing.
        if (before == null || after == null) {
            check("counters were read", false, "before " + before + ", after " + after);
            return;
        }
        for (int i = 0; i < NAMES.length; i++) {
            final boolean record = i == 16;
            // Index 16 is checked as an absolute value. A before of 0 and an after of 180 passes,
            // while every other counter is checked by its difference.
            int delta = record ? after[i] : after[i] - before[i];
            check((record ? NAMES[i] + " record is " : NAMES[i] + " +") + EXPECTED[i], delta == EXPECTED[i], before[i] + " -> " + after[i]);
        }
        check("a Beta region counts once per player", firstDiscovery && repeatDiscovery, "");
        // A record, kept through a death and a shorter life, then beaten.
        check("the longest life reads 120 s, keeps it through a death and a shorter life, then 180 s",
            lifeAfterFirst == 120 && lifeAfterDeath == 120 && lifeAfterSecond == 180,
            lifeAfterFirst + ", " + lifeAfterDeath + ", " + lifeAfterSecond);
        // day refused, night taken
        check(
            "the bed is refused by day (not counted) and taken at night",
            "NOT_POSSIBLE_NOW".equals(dayBed) && "OK".equals(nightBed),
            "day " + dayBed + ", night " + nightBed);
    }

    private void wikiChecks() {
        if (serverFailure != null) {
            check("the wiki side ran", false, serverFailure);
            return;
        }
        // Every entry must be checked against this value: the new keys must start exactly here,
        // and the old key must not.
        long october = WikiStatsTestHooks.octoberRolloutEpochMillis();
        StringBuilder wrong = new StringBuilder();
        int octoberKeys = 0;
        for (java.util.Map.Entry<String, Long> entry : starts.entrySet()) {
            boolean old = "stat.mc17101.chestsOpened".equals(entry.getKey());
            if (!old) {
                octoberKeys++;
            }
            // Unboxing makes this a numeric comparison. A key is wrong when the old one equals the
            // value or a new one does not; a null start would throw and end the run with an
            // EXCEPTION report.
            if (old == (entry.getValue() == october)) {
                wrong.append(entry.getKey())
                    .append('=')
                    .append(entry.getValue())
                    .append(' ');
            }
        }
        // The check also needs exactly 17 new keys, so adding or removing a rollout counter
        // changes this count.
        check(
            "the 17 new counters count from 2026-10-03 and an old one does not",
            octoberKeys == 17 && wrong.length() == 0,
            octoberKeys + " new keys; wrong: " + wrong);

        // A key missing from the derived map gives null, and the Integer.equals calls below then
        // fail instead of throwing.
        Integer mined = derived.get("stat.mc17101.wikiDerived.vanillaBlocksMined");
        Integer crafted = derived.get("stat.mc17101.wikiDerived.vanillaItemsCrafted");
        Integer distance = derived.get("stat.mc17101.wikiDerived.vanillaTravelOneCm");
        // travel = 100 (walk) + 50 (boat); no fall, no sprint
        check("the sums: vanilla blocks mined 5, vanilla items crafted 4, distance 150 (no falls, no sprint, no BTB)",
            Integer.valueOf(5).equals(mined) && Integer.valueOf(4).equals(crafted) && Integer.valueOf(150).equals(distance),
            "from " + derivedInput + ": " + derived);
        check("the eight new icons are in the sheet", iconsMissing.isEmpty(), iconsMissing);

        // A null render is treated as empty text, so every text check fails rather than throwing.
        String text = wikiText == null ? "" : wikiText;
        check(
            "the legend explains §",
            text.contains("<strong>§</strong> räknas från 2026-10-03"),
            "");
        check(
            "a new board is marked §, an old one still *",
            text.contains("|Canvases Created]]{{BTBM|o}}") && text.contains("|Longest Life]]{{BTBM|o}}")
                && text.contains("|Chests Opened]]{{BTBM|n}}"),
            "");
        check(
            "a new board's own note says § and the date",
            text.contains(
                "<small>§ Räknas från och med 2026-10-03; äldre värden finns inte."),
            "");
        // The icon check looks only at the text between the start of the board's line and its
        // link. If there is no earlier newline, lastIndexOf gives -1 and the slice starts at 0.
        int lectern = text.indexOf("|Lectern Books Opened]]");
        int line = lectern < 0 ? -1 : text.lastIndexOf('\n', lectern);
        check(
            "the lectern board has an icon",
            lectern > 0 && text.substring(line + 1, lectern)
                .contains("{{BTBI|"),
            lectern < 0 ? "board missing" : text.substring(line + 1, lectern));
        check(
            "the three sums have boards",
            text.contains("|Vanilla Blocks Mined]]") && text.contains("|Vanilla Items Crafted]]")
                && text.contains("|Vanilla Distance Traveled]]"),
            "");
        // The 180 s record shows as 3 min 0 s.
        check("the player's longest life shows as a time", text.contains("3 min 0 s"), "");
    }

    /**
     * Takes the first entry of the server's player list, which in this singleplayer run is the
     * only player. An empty list throws, and the calling task reports it as serverFailure.
     */
    private EntityPlayerMP player() {
        return (EntityPlayerMP) MinecraftServer.func_71276_C()
            .func_71203_ab().field_72404_b.get(0);
    }

    private static void onServer(Runnable task) {
        // The task runs later on the server thread. Completion is signalled only through
        // serverDone.
        ServerThreadUtil.addScheduledTask(task);
    }

    private void check(String what, boolean ok, String detail) {
        if (ok) {
            passed++;
        } else {
            failed++;
        }
        // An empty detail adds no parentheses to the report line.
        report.add((ok ? "PASS " : "FAIL ") + what + (detail.isEmpty() ? "" : " (" + detail + ")"));
    }

    private void next(int ticks) {
        // Moves to the next step and sets how many ticks pass before it is first tried.
        step++;
        wait = ticks;
    }

    private void finish() {
        // Setting step to -1 first stops onClientTick from doing anything more, even if writing
        // the report fails.
        step = -1;
        report.add(0, "RESULT: " + passed + " passed, " + failed + " failed");
        try {
            // The report is written as UTF-8 because the checked wiki text holds non-ASCII
            // characters. Write errors are swallowed so the game still shuts down.
            java.io.PrintWriter out = new java.io.PrintWriter(
                new java.io.OutputStreamWriter(
                    new java.io.FileOutputStream(new File(mc.field_71412_D, REPORT)),
                    "UTF-8"));
            for (String line : report) {
                out.println(line);
            }
            out.close();
        } catch (Exception ignored) {}
        // The marker is removed so the next launch runs normally. If it cannot be deleted now, the
        // JVM is asked to delete it on exit.
        if (!marker.delete()) {
            marker.deleteOnExit();
        }
        mc.func_71400_g();
    }
}
