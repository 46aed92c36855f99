/*
 * Runs a scripted end-to-end check of the mod's achievement features from the client tick loop,
 * advancing one numbered stage each time a tick countdown runs out. Stage 0 creates a survival
 * test world. Most later stages queue work on the integrated server thread through
 * ServerThreadUtil, where they place items, blocks, entities and statistics and record PASS or
 * FAIL lines. Client stages inspect the caches, the tooltips and a subclassed achievement screen.
 * Fields such as px/py/pz, xpMark, ocelot and collectorState carry data from one stage to the
 * next, so the stages only work in their fixed order.
 */
package com.talvatra.mc17101.client;

import com.talvatra.mc17101.achievement.AdventuringTimeTooltip;
import com.talvatra.mc17101.achievement.ModAchievements;
import com.talvatra.mc17101.entity.EntitySmartGiant;
import com.talvatra.mc17101.handler.achievement.BalancedDietHandler;
import com.talvatra.mc17101.handler.achievement.ClientBiomeCache;
import com.talvatra.mc17101.handler.achievement.ClientDietCache;
import com.talvatra.mc17101.handler.achievement.HowDidWeGetHereHandler;
import com.talvatra.mc17101.handler.gameplay.AchievementXpHandler;
import com.talvatra.mc17101.item.ModItems;
import com.gtnewhorizon.gtnhlib.util.ServerThreadUtil;

import cpw.mods.fml.common.FMLCommonHandler;
import cpw.mods.fml.common.eventhandler.SubscribeEvent;
import cpw.mods.fml.common.gameevent.InputEvent;
import cpw.mods.fml.common.gameevent.TickEvent;
import cpw.mods.fml.relauncher.Side;
import cpw.mods.fml.relauncher.SideOnly;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.block.BlockJukebox;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.gui.GuiMainMenu;
import net.minecraft.client.gui.achievement.GuiAchievements;
import net.minecraft.client.settings.KeyBinding;
import net.minecraft.entity.Entity;
import net.minecraft.entity.monster.EntityGhast;
import net.minecraft.entity.passive.EntityOcelot;
import net.minecraft.entity.passive.EntityVillager;
import net.minecraft.entity.passive.EntityWolf;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.init.Items;
import net.minecraft.inventory.Container;
import net.minecraft.inventory.InventoryCraftResult;
import net.minecraft.inventory.InventoryCrafting;
import net.minecraft.inventory.SlotCrafting;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.item.crafting.CraftingManager;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.potion.Potion;
import net.minecraft.potion.PotionEffect;
import net.minecraft.server.MinecraftServer;
import net.minecraft.stats.Achievement;
import net.minecraft.stats.AchievementList;
import net.minecraft.stats.StatFileWriter;
import net.minecraft.stats.StatList;
import net.minecraft.stats.StatisticsFile;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.DamageSource;
import net.minecraft.util.IJsonSerializable;
import net.minecraft.util.JsonSerializableSet;
import net.minecraft.util.MathHelper;
import net.minecraft.util.ScreenShotHelper;
import net.minecraft.util.StatCollector;
import net.minecraft.world.WorldServer;
import net.minecraft.world.WorldSettings;
import net.minecraft.world.WorldType;
import net.minecraft.world.biome.BiomeGenBase;
import net.minecraftforge.common.AchievementPage;

/**
 * Dev-only end-to-end check of the achievement features. Runs when the marker file
 * {@value #MARKER} exists; each stage drives the real mod code paths, the results are
 * written to {@value #REPORT}, then the marker is deleted and the client shuts down.
 * Inputs needing a focused game window (keys, zoom) are applied to the screen directly;
 * anything needing a survival player runs on the integrated server.
 */
@SideOnly(Side.CLIENT)
public final class AchievementDevTest {

    /**
     * Resolved against the game directory; the file's presence alone starts a run, and finish()
     * deletes it so the next launch is normal.
     */
    private static final String MARKER = "btb_achievement_devtest.txt";
    /**
     * Written to the game directory in UTF-8, with the pass/fail summary as its first line.
     */
    private static final String REPORT = "btb_achievement_report.txt";
    /**
     * Used as both the save folder name and the display name when stage 0 launches the world.
     */
    private static final String WORLD = "btbachtest";
    /**
     * Compound under the player's PlayerPersisted data in which paid achievements are looked up by
     * statistic id; awards() reads it.
     */
    private static final String AWARDS_TAG = "AchXPAwards_v2";
    /**
     * Injected into Adventuring Time's visited set on the server; later checks expect the server
     * to prune it and the client never to receive it.
     */
    private static final String FAKE_BIOME = "BTB Nowhere";
    /**
     * One day is 24000 ticks, so this is 2,400,000 ticks of play time.
     */
    private static final int HUNDRED_DAYS = 100 * 24000;
    /**
     * Metadata given to the dye item for the lapis squares of the Eleven recipe grid.
     */
    private static final int LAPIS = 4;
    /** Server ticks to keep asking for Collector's Edition before declaring it missing - 4.5s. */
    private static final int EARN_GRACE_TICKS = 90;

    /**
     * Client instance captured once; every client-side read and the final shutdown go through it.
     */
    private final Minecraft mc = Minecraft.func_71410_x();
    /**
     * Kept so finish() can delete exactly the file that started the run.
     */
    private final File marker;
    /**
     * Touched only on the client thread; check lines are merged in by finish(), after any
     * exception trace already added here.
     */
    private final List<String> report = new ArrayList<String>();
    /**
     * Copy-on-write because check() and server() append from both the client and the server thread
     * while finish() drains it.
     */
    private final List<String> lines = new CopyOnWriteArrayList<String>();
    /**
     * Copied in the handler's own order; the last entry is held back so the one-missing state can
     * be tested. Keys use the "modid:name#meta" form that food() parses.
     */
    private final List<String> foods = new ArrayList<String>(BalancedDietHandler.ALLOWED_FOODS);
    /**
     * Index of the stage to run next; finish() sets it to -1, which makes the tick handler ignore
     * every later tick.
     */
    private int step = 0;
    // client ticks left before the current stage runs
    private int wait = 0;
    /**
     * Counts END ticks spent on the main menu; the world is created once it reaches 40.
     */
    private int menuTicks = 0;
    /**
     * Position in foods of the next food stage 6 feeds.
     */
    private int foodIndex = 0;
    /**
     * check() is synchronized because both threads update these counters.
     */
    private int passed = 0;
    private int failed = 0;
    /**
     * Both stay null until stage 1, so the camera is not touched while on the title screen.
     */
    private Float camYaw;
    private Float camPitch;
    /**
     * Created in stage 11 and read by stages 12 to 14.
     */
    private TestScreen screen;
    /**
     * Experience baseline: set after the stage 2 setup for Hot Stuff's payment, then reset in
     * stage 11 for the final no-more-payments check.
     */
    private int xpMark;
    /** Block position of the player when the test starts; spots are fixed offsets from it. */
    private int px;
    private int py;
    private int pz;
    /** Collector's Edition check: 0 idle, 1 queued on the server, 2 not earned yet (ask
     *  again), 3 checked and inventory cleared. */
    private volatile int collectorState = 0;
    /**
     * Player tick count at the moment the eighth disc was given; collectorAndClear measures
     * elapsed server ticks against it.
     */
    private int collectorStartTick;
    /**
     * Spawned by oneShotTriggers and fed by mobsAndTime; this field is how the second task finds
     * it.
     */
    private EntityOcelot ocelot;

    /**
     * Only created by registerIfRequested, and only when the marker exists.
     */
    private AchievementDevTest(File marker) {
        this.marker = marker;
    }

    /**
     * Looks for the marker once, at the time of this call; without it nothing is registered and no
     * tick handler runs.
     */
    public static void registerIfRequested() {
        File marker = new File(Minecraft.func_71410_x().field_71412_D, MARKER);
        if (!marker.isFile()) return;
        FMLCommonHandler.instance().bus().register(new AchievementDevTest(marker));
    }

    @SubscribeEvent
    public void onClientTick(TickEvent.ClientTickEvent event) {
        // Only the END phase is used, so each stage sees one call per tick.
        if (event.phase != TickEvent.Phase.END || step < 0) return;
        // hold the camera at a fixed angle every tick
        if (mc.field_71439_g != null && camYaw != null) {
            mc.field_71439_g.field_70177_z = mc.field_71439_g.field_70126_B = camYaw;
            mc.field_71439_g.field_70125_A = mc.field_71439_g.field_70127_C = camPitch;
        }
        // The camera is forced before this countdown, so it stays fixed during waits too. For
        // example, next(80) leaves 80 idle ticks before the following stage.
        if (wait > 0) {
            wait--;
            return;
        }
        try {
            // Any Throwable from a stage is recorded with its stack trace and ends the whole run
            // at once.
            advance();
        } catch (Throwable t) {
            report.add("EXCEPTION at step " + step + ": " + t);
            for (StackTraceElement e : t.getStackTrace()) report.add("    at " + e);
            finish();
        }
    }

    /**
     * Dispatches on step. A stage that returns without calling next() is retried on the next tick.
     * server() only queues work, so the wait passed to next() gives the queued task time to run
     * and the game time to react before the following stage reads the results.
     */
    private void advance() {
        switch (step) {
            case 0: // wait for the titlescreen to settle, then create the test world
                if (!(mc.field_71462_r instanceof GuiMainMenu)) return;
                // The counter is not reset if the menu is left, so the 40 ticks need not be
                // consecutive.
                if (++menuTicks < 40) return;
                // A fixed seed and survival mode keep the spawn point and its biome the same on
                // every run, which the later biome checks rely on.
                mc.func_71371_a(WORLD, WORLD, new WorldSettings(5151L, WorldSettings.GameType.SURVIVAL,
                        false, false, WorldType.field_77138_c).func_77166_b());
                // A zero wait lets stage 1 start polling on the very next tick.
                next(0);
                break;

            case 1: // once in the world: no spawns, fixed time and weather, fixed camera
                // Polls until the world and player exist and no screen is open, that is, until
                // loading has finished.
                if (mc.field_71441_e == null || mc.field_71439_g == null || mc.field_71462_r != null) return;
                // Sent as player chat commands: spawning is turned off so only the entities placed
                // by the test exist, and time and weather are frozen for repeatable screenshots.
                for (String cmd : new String[]{
                        "/gamerule doMobSpawning false",
                        "/time set 6000",
                        "/weather clear 1000000",
                        "/gamerule doDaylightCycle false"})
                    mc.field_71439_g.func_71165_d(cmd);
                // Selects the first hotbar slot on the client side; the server tasks put the items
                // they use into slot 0.
                mc.field_71439_g.field_71071_by.field_70461_c = 0;
                camYaw = 0.0F;
                camPitch = 10.0F;
                next(80);
                break;

            case 2:
                // Stage 2 only sets things up; stage 3 checks what the lava bucket placed here
                // caused.
                server(this::experienceAndLava);
                next(100);
                break;

            case 3:
                server(this::hotStuffAndGear);
                next(100);
                break;

            case 4:
                server(this::gearAndEighthDisc);
                // After this wait the eighth disc has been given, and stage 5 starts polling for
                // Collector's Edition.
                next(60);
                break;

            case 5: { // Collector's Edition: ask the server until it is earned or the grace time is over
                // The value 1 means a queued check has not run yet, so this stage waits rather
                // than queueing a second one.
                if (collectorState == 1) return;
                if (collectorState == 3) {
                    next(5);
                    break;
                }
                // Set before queueing, because the server task writes 2 or 3 afterwards and a
                // write here after queueing could overwrite its answer.
                collectorState = 1;
                server(this::collectorAndClear);
                // Staying on this step with a 10-tick wait re-polls: state 2 leads back here to
                // queue another check, until the server writes 3.
                wait = 10; // ask again in 10 ticks
                break;
            }

            case 6: { // eat every food but the last, one at a time
                // Stops one short of the end, so with 28 foods 27 are eaten here, one per round,
                // and the last is left for stage 7.
                if (foodIndex < foods.size() - 1) {
                    final String key = foods.get(foodIndex++);
                    server(() -> eat(key));
                    // time for the food to be eaten, with a small margin
                    wait = 36;
                    break;
                }
                next(20);
                break;
            }
            case 7:
                // Runs before the last food is queued, so the client cache should still lack
                // exactly that food.
                dietTooltipBeforeLastFood();
                server(this::lastFood);
                next(50);
                break;

            case 8:
                // By now the last food from stage 7 has had 50 ticks to reach the client.
                check("the client checklist holds every food after the last one",
                        ClientDietCache.eatenFoods.size() == foods.size(),
                        ClientDietCache.eatenFoods.size() + " of " + foods.size());
                check("a finished Balanced Diet shows no missing list",
                        !ModAchievements.BALANCED_DIET.func_75989_e()
                                .contains(StatCollector.func_74838_a(
                                        "tooltip.mc17101.balanceddiet.missing")),
                        ModAchievements.BALANCED_DIET.func_75989_e());
                // The 120-tick wait also gives the two wolves spawned by oneShotTriggers time to
                // breed before mobsAndTime counts pups.
                server(this::oneShotTriggers);
                next(120);
                break;

            case 9:
                // mobsAndTime writes the 100-day play time, and stage 10 checks the resulting
                // award after this wait.
                server(this::mobsAndTime);
                server(this::howDidWeGetHere);
                next(120);
                break;

            case 10:
                server(this::hundredDays);
                next(40);
                break;

            case 11: { // open the achievements screen with the Achievements key
                // The experience baseline is read on the server thread for the final check in
                // stage 15.
                server(() -> xpMark = player().field_71067_cb);
                // No focused window delivers real input, so the key is pressed on the binding
                // itself and the shortcut's handler is called directly.
                KeyBinding.func_74507_a(AchievementsShortcut.ACHIEVEMENTS_KEY.func_151463_i());
                AchievementsShortcut.INSTANCE.onKeyInput(new InputEvent.KeyInputEvent());
                check("the achievements key opens the achievement screen",
                        mc.field_71462_r instanceof GuiAchievements, String.valueOf(mc.field_71462_r));
                // The screen the key opened is replaced by a TestScreen built from the client
                // player's statistics, so the test can see when they load and can control the
                // view.
                screen = new TestScreen(mc.field_71439_g.func_146107_m());
                mc.func_147108_a(screen);
                next(60);
                break;
            }
            case 12: { // the screen must have its statistics and only the buttons it needs
                // Sixty ticks after opening, the statistics download must have completed.
                check("the screen finished downloading statistics", screen.loaded, "");
                // FML's page button only matters when a mod registers achievement pages
                final boolean noPages = AchievementPage.getAchievementPages().isEmpty();
                // Button id 2 must be absent when no page is registered and present when some are,
                // so the check passes whenever presence and pages agree.
                check("FML's page button is gone when no mod adds a page (kept otherwise)",
                        noPages != screen.hasButton(2),
                        AchievementPage.getAchievementPages().size() + " custom pages, button present: "
                                + screen.hasButton(2));
                // Only the zoom and scroll values are written; stage 13 reads the zoom back to see
                // whether the screen clamped it.
                screen.view(3.0F, -36.0, -52.0); // zoom out past vanilla's 2x floor
                next(10);
                break;
            }
            case 13:
                check("zooming out stops at 3x instead of vanilla's 2x", screen.zoom() == 3.0F,
                        "zoom " + screen.zoom());
                screenshot("ach01_tree");
                // Only sets the forced mouse position; the tooltip is drawn on later frames, so
                // stage 14 checks it and takes the screenshot.
                hoverAdventuringTimeNearBottom();
                next(10);
                break;

            case 14:
                tooltipKeptOnScreen();
                screenshot("ach02_tooltip");
                // Clears the forced hover before the screen closes; a stale value would affect any
                // later draw.
                screen.hoverX = null;
                mc.func_147108_a(null);
                next(60);
                break;

            case 15:
                server(this::nothingPaidTwice);
                next(10);
                break;

            default:
                // Any step past the last stage ends the run.
                finish();
        }
    }

    // ------------------------------------------------------------------
    //  server-thread checks
    // ------------------------------------------------------------------

    private void experienceAndLava() {
        // Everything below runs on the server thread, where the player's statistics and experience
        // are authoritative.
        EntityPlayerMP player = player();
        StatisticsFile stats = player.func_147099_x();
        // Block coordinates of the starting point; every later block and entity placement is a
        // fixed offset from them.
        px = MathHelper.func_76128_c(player.field_70165_t);
        py = MathHelper.func_76128_c(player.field_70121_D.field_72338_b);
        pz = MathHelper.func_76128_c(player.field_70161_v);

        // Type id 10 is NBT's compound type, so the check needs the tracker entry to be a
        // compound, not merely present.
        NBTTagCompound persisted = player.getEntityData().func_74775_l("PlayerPersisted");
        check("the XP tracker initialised on its first poll", persisted.func_150297_b(AWARDS_TAG, 10),
                persisted.toString());
        check("a new player starts without experience", player.field_71067_cb == 0, "xp " + player.field_71067_cb);

        // each disc achievement shows its own disc
        check("Collector's Edition and DJ 1710 show different discs",
                ModAchievements.COLLECTORS_EDITION.field_75990_d.func_77973_b() == ModItems.DOUBLETIME_DISC
                        && ModAchievements.DJ_1710.field_75990_d.func_77973_b() == ModItems.CALM4_DISC,
                ModAchievements.COLLECTORS_EDITION.field_75990_d + " / " + ModAchievements.DJ_1710.field_75990_d);
        // The checklist size must match the count the achievement advertises.
        check("Balanced Diet asks for 28 foods", foods.size() == 28, foods.size() + ": " + foods);

        // Each check below records the experience first and compares the difference, so earlier
        // payments never affect a later result.
        int xp = player.field_71067_cb;
        player.func_71029_a(AchievementList.field_76004_f); // Taking Inventory, outside the tiers
        check("Taking Inventory, outside the tiers, pays the 15 XP fallback",
                stats.func_77443_a(AchievementList.field_76004_f) && player.field_71067_cb - xp == 15,
                "+" + (player.field_71067_cb - xp));

        xp = player.field_71067_cb;
        // Triggered through the player while its parent is unearned, so it must neither unlock nor
        // pay anything.
        player.func_71029_a(AchievementList.field_76002_B);
        check("vanilla's parent gate still holds for vanilla achievements (The End? without Into Fire)",
                !stats.func_77443_a(AchievementList.field_76002_B) && player.field_71067_cb == xp,
                "unlocked " + stats.func_77443_a(AchievementList.field_76002_B));

        xp = player.field_71067_cb;
        // Writing the statistic directly skips the parent gate, which lets the 40 XP special
        // payment be measured.
        stats.func_150873_a(player, AchievementList.field_76002_B, 1); // written directly, past the parent gate
        check("a special achievement outside the tiers pays 40 XP", player.field_71067_cb - xp == 40,
                "+" + (player.field_71067_cb - xp));

        xp = player.field_71067_cb;
        // The value changes from 1 to 2 on an already unlocked and paid achievement, so any
        // payment here would be a double payment.
        stats.func_150873_a(player, AchievementList.field_76002_B, 2);
        check("writing it a second time pays nothing", player.field_71067_cb == xp,
                "+" + (player.field_71067_cb - xp));

        // keep the inventory clean for the lava bucket (step 3)
        clearInventory(player);
        // The baseline is taken after clearing the inventory, so the difference checked in stage 3
        // is Hot Stuff's payment alone.
        xpMark = player.field_71067_cb;
        // Slot 9 is the first main-inventory slot after the nine hotbar slots.
        player.field_71071_by.func_70299_a(9, new ItemStack(Items.field_151129_at)); // lava bucket for Hot Stuff
    }

    private void hotStuffAndGear() {
        EntityPlayerMP player = player();
        StatisticsFile stats = player.func_147099_x();
        check("Hot Stuff once a lava bucket is in the inventory", stats.func_77443_a(ModAchievements.HOT_STUFF), "");
        // Exactly 30 is required, so any extra payment on top of the tier fails the check.
        check("Hot Stuff pays its 30 XP tier, with no fallback on top",
                player.field_71067_cb - xpMark == 30, "+" + (player.field_71067_cb - xpMark));
        // Payments are recorded as booleans keyed by the achievement's statistic id.
        check("Hot Stuff is marked paid", awards(player).func_74767_n(ModAchievements.HOT_STUFF.field_75975_e),
                awards(player).toString());

        clearInventory(player);
        // Fourteen stacks go into slots 9 to 22, leaving slot 30 free for the eighth disc in the
        // next stage.
        ItemStack[] gear = {
                new ItemStack(Items.field_151035_b),            // iron pickaxe
                new ItemStack(Items.field_151030_Z),            // one iron armour piece
                new ItemStack(Items.field_151161_ac),           // four diamond armour pieces
                new ItemStack(Items.field_151163_ad), new ItemStack(Items.field_151173_ae),
                new ItemStack(Items.field_151175_af), new ItemStack(Items.field_151144_bL, 1, 1), // wither skeleton skull
                new ItemStack(Items.field_151096_cd),           // seven discs
                new ItemStack(Items.field_151093_ce), new ItemStack(Items.field_151094_cf),
                new ItemStack(Items.field_151091_cg), new ItemStack(Items.field_151092_ch),
                new ItemStack(Items.field_151089_ci), new ItemStack(Items.field_151090_cj),
        };
        for (int i = 0; i < gear.length; i++) player.field_71071_by.func_70299_a(9 + i, gear[i]);
    }

    private void gearAndEighthDisc() {
        EntityPlayerMP player = player();
        StatisticsFile stats = player.func_147099_x();
        // Checks what the gear from the previous stage unlocked during the 100-tick wait.
        check("Isn't It Iron Pick, although Getting an Upgrade is unearned",
                stats.func_77443_a(ModAchievements.IRON_PICK)
                        && !stats.func_77443_a(AchievementList.field_76012_o), "");
        check("Suit Up from one iron piece", stats.func_77443_a(ModAchievements.SUIT_UP), "");
        check("Cover Me with Diamonds from all four pieces", stats.func_77443_a(ModAchievements.DIAMOND_ARMOR), "");
        check("Spooky Scary Skeleton from a wither skeleton skull",
                stats.func_77443_a(ModAchievements.WITHER_SKULL), "");
        check("Collector's Edition waits while only seven discs are held",
                !stats.func_77443_a(ModAchievements.COLLECTORS_EDITION), "");

        // Slot 30 is outside the 9 to 22 range used for the gear, so the disc adds to the seven
        // already held.
        player.field_71071_by.func_70299_a(30, new ItemStack(ModItems.DOUBLETIME_DISC)); // the eighth disc
        collectorStartTick = player.field_70173_aa;
    }

    private void collectorAndClear() {
        EntityPlayerMP player = player();
        boolean earned = player.func_147099_x().func_77443_a(ModAchievements.COLLECTORS_EDITION);
        // For example, a disc given at tick 1000 and a poll at tick 1060 give 60, under the
        // 90-tick grace, so an unearned result just asks stage 5 to poll again.
        int serverTicks = player.field_70173_aa - collectorStartTick;
        // not earned yet: ask again until the grace time has passed
        if (!earned && serverTicks < EARN_GRACE_TICKS) {
            collectorState = 2;
            return;
        }
        // Reached only once: either the achievement is earned, or the 90 ticks ran out and it is
        // reported missing.
        check("Collector's Edition with the eighth disc", earned,
                serverTicks + " server ticks after the disc");
        // The inventory is cleared only after the final answer, so the eight discs stay held while
        // polling.
        clearInventory(player);
        // Written last, so stage 5 moves on only after the check line has been recorded.
        collectorState = 3;
    }

    private void eat(String key) {
        EntityPlayerMP player = player();
        // Null when the key lacks '#' or names no registered item; this is reported as a failure
        // instead of feeding anything.
        ItemStack food = food(key);
        if (food == null) {
            check("food " + key + " resolves to an item", false, key);
            return;
        }
        // hold the food in the first hotbar slot and start eating it, as a right-click does
        player.field_71071_by.field_70461_c = 0;
        player.field_71071_by.func_70299_a(0, food);
        // Starting use with the stack's own duration leaves the eating to the server's normal
        // ticking, which is why stage 6 waits between foods instead of checking here.
        player.func_71008_a(player.field_71071_by.func_70448_g(), food.func_77988_m());
    }

    private void lastFood() {
        EntityPlayerMP player = player();
        StatisticsFile stats = player.func_147099_x();
        // Overpowered must already be earned from one of the foods eaten in stage 6.
        check("Overpowered from eating an enchanted golden apple",
                stats.func_77443_a(ModAchievements.OVERPOWERED), "");
        check("no Balanced Diet while one food is missing",
                !stats.func_77443_a(ModAchievements.BALANCED_DIET), "");
        // With 28 foods the server tracker must hold exactly 27 keys at this point.
        check("the server's diet tracker holds every food eaten so far",
                BalancedDietHandler.wikiProgressKeys(player.getEntityData()).size() == foods.size() - 1,
                BalancedDietHandler.wikiProgressKeys(player.getEntityData()).size() + " of "
                        + (foods.size() - 1));
        // Only queued as eating here; the Balanced Diet award is checked in the next stage, after
        // 50 ticks.
        eat(foods.get(foods.size() - 1));
    }

    private void oneShotTriggers() {
        EntityPlayerMP player = player();
        WorldServer world = (WorldServer) player.field_70170_p;
        StatisticsFile stats = player.func_147099_x();
        check("A Balanced Diet with the last food, although Bake Bread is unearned",
                stats.func_77443_a(ModAchievements.BALANCED_DIET)
                        && !stats.func_77443_a(AchievementList.field_76014_m), "");

        // Effects are cleared, health and hunger are refilled and the inventory is emptied, so the
        // sub-tests below start from the same state.
        player.func_70674_bp();
        player.func_70606_j(player.func_110138_aP());
        player.func_71024_bL().func_75122_a(20, 20.0F);
        clearInventory(player);

        // The five sub-tests run one after another in this single server task, and each removes
        // what it placed before the next one starts.
        jukebox(player, world, stats);
        eleven(player, world, stats);
        ghasts(player, world, stats);
        villager(player, world, stats);
        giant(player, world, stats);

        // play time just short of 100 days, and a visited biome that Adventuring Time does
        // not list, which must be pruned later
        stats.func_150873_a(player, StatList.field_75948_k, HUNDRED_DAYS - 1000);
        // The visited set exists only after the mod's first poll, so its absence here is itself
        // reported as a failure.
        IJsonSerializable visited = stats.func_150870_b(AchievementList.field_150961_L);
        check("Adventuring Time's visited set exists after the first poll",
                visited instanceof JsonSerializableSet, String.valueOf(visited));
        if (visited instanceof JsonSerializableSet)
            ((JsonSerializableSet) visited).add(FAKE_BIOME);

        // set up the ocelot and the wolves for the next stage
        player.field_71071_by.field_70461_c = 0;
        // A full stack gives mobsAndTime up to 64 offers, more than its 40-try limit.
        player.field_71071_by.func_70299_a(0, new ItemStack(Items.field_151115_aP, 64)); // raw fish
        ocelot = new EntityOcelot(world);
        // Eight blocks east of the starting point, away from the other test spots.
        ocelot.func_70012_b(px + 8.5, py, pz + 0.5, 90.0F, 0.0F); // east of the player
        world.func_72838_d(ocelot);
        // Two wolves one block apart, tamed to the player's UUID and healed; the last call, made
        // after spawning, gets the player, and mobsAndTime later counts the pup from this pair.
        for (int i = 0; i < 2; i++) {
            EntityWolf wolf = new EntityWolf(world);
            wolf.func_70012_b(px - 6.5 + i, py, pz + 6.5, 0.0F, 0.0F);
            wolf.func_70903_f(true);
            wolf.func_152115_b(player.func_110124_au().toString());
            wolf.func_70606_j(wolf.func_110138_aP());
            world.func_72838_d(wolf);
            wolf.func_146082_f(player);
        }
    }

    private void jukebox(EntityPlayerMP player, WorldServer world, StatisticsFile stats) {
        // Three blocks east of the start, clear of the giant site to the west.
        int x = px + 3;
        world.func_147449_b(x, py, pz, Blocks.field_150421_aI);
        ItemStack disc = new ItemStack(ModItems.CALM4_DISC);
        player.field_71071_by.field_70461_c = 0;
        player.field_71071_by.func_70299_a(0, disc);
        // Side 1 with a hit point of (0.5, 1.0, 0.5) is the centre of the block's top face, as a
        // right-click there would send.
        player.field_71134_c.func_73078_a(player, world, player.field_71071_by.func_70448_g(), x, py, pz, 1, 0.5F,
                1.0F, 0.5F);
        TileEntity tile = world.func_147438_o(x, py, pz);
        // Null when the block holds no jukebox tile, so the check fails instead of throwing.
        ItemStack playing = tile instanceof BlockJukebox.TileEntityJukebox
                ? ((BlockJukebox.TileEntityJukebox) tile).func_145856_a() : null;
        // Metadata 1 is the jukebox's holding-a-record state, checked together with the record
        // actually stored in the tile.
        check("DJ 1710 when Calm 4 goes into a jukebox by right-click",
                stats.func_77443_a(ModAchievements.DJ_1710) && world.func_72805_g(x, py, pz) == 1
                        && playing != null && playing.func_77973_b() == ModItems.CALM4_DISC,
                "playing " + playing + ", Sniper Duel earned "
                        + stats.func_77443_a(AchievementList.field_76020_v));
        // The jukebox is removed so it cannot interfere with later placements.
        world.func_147468_f(x, py, pz);
        clearInventory(player);
    }

    private void eleven(EntityPlayerMP player, WorldServer world, StatisticsFile stats) {
        check("no Eleven before crafting", !stats.func_77443_a(ModAchievements.ELEVEN), "");
        // A container that accepts any player, needed only because the crafting grid requires one.
        InventoryCrafting grid = new InventoryCrafting(new Container() {
            public boolean func_75145_c(EntityPlayer p) { return true; }
        }, 3, 3);
        // Index 4 is the centre, even indices 0, 2, 6 and 8 are the corners, and odd indices 1, 3,
        // 5 and 7 are the edges.
        for (int i = 0; i < 9; i++) {
            ItemStack stack = i == 4 ? new ItemStack(Items.field_151086_cn)  // Disc 11 in the centre
                    : (i % 2 == 0 ? new ItemStack(Items.field_151045_i)      // diamonds in the corners
                    : new ItemStack(Items.field_151100_aR, 1, LAPIS));       // lapis on the edges
            grid.func_70299_a(i, stack);
        }
        ItemStack result = CraftingManager.func_77594_a().func_82787_a(grid, world);
        check("diamonds, lapis and Disc 11 craft the Eleven disc",
                result != null && result.func_77973_b() == ModItems.ELEVEN_DISC, String.valueOf(result));
        // Without a result there is nothing to take out, and the failure has already been
        // recorded.
        if (result == null) return;
        // take the result out of a crafting slot, as the player would
        new SlotCrafting(player, grid, new InventoryCraftResult(), 0, 0, 0).func_82870_a(player, result);
        check("Eleven when the disc is taken from the crafting slot",
                stats.func_77443_a(ModAchievements.ELEVEN), "");
    }

    private void ghasts(EntityPlayerMP player, WorldServer world, StatisticsFile stats) {
        // an Overworld ghast dying without a player's hand earns nothing
        EntityGhast stray = new EntityGhast(world);
        // Eight blocks up and sixteen south, far enough from the player and the other spots.
        stray.func_70012_b(px + 0.5, py + 8, pz + 16.5, 0.0F, 0.0F);
        world.func_72838_d(stray);
        // A 1000-point hit ensures death; the check also confirms health reached zero so a
        // surviving ghast is not mistaken for no award.
        stray.func_70097_a(DamageSource.field_76377_j, 1000.0F);
        check("an Overworld ghast dying by no player's hand earns nothing",
                stray.func_110143_aJ() <= 0.0F && !stats.func_77443_a(ModAchievements.UNEASY_ALLIANCE),
                "health " + stray.func_110143_aJ());

        EntityGhast rescued = new EntityGhast(world);
        rescued.func_70012_b(px - 3.5, py + 8, pz + 16.5, 0.0F, 0.0F);
        world.func_72838_d(rescued);
        // The same kill with the player as the damage source is what should grant the award.
        rescued.func_70097_a(DamageSource.func_76365_a(player), 1000.0F);
        check("Uneasy Alliance for killing a ghast in the Overworld",
                rescued.func_110143_aJ() <= 0.0F && stats.func_77443_a(ModAchievements.UNEASY_ALLIANCE),
                "health " + rescued.func_110143_aJ());
    }

    private void villager(EntityPlayerMP player, WorldServer world, StatisticsFile stats) {
        check("no Hello There! before meeting a villager", !stats.func_77443_a(ModAchievements.HELLO_THERE), "");
        EntityVillager villager = new EntityVillager(world);
        // The villager is a baby, so the interaction cannot open trading and the award has to come
        // from the plain interaction.
        villager.func_70873_a(-24000); // a baby villager
        villager.func_70012_b(px + 0.5, py, pz - 2.5, 0.0F, 0.0F);
        world.func_72838_d(villager);
        player.func_70998_m(villager); // right-click the villager
        // Removed at once so it cannot wander into the later mob checks.
        villager.func_70106_y();
        check("Hello There! from interacting with a villager", stats.func_77443_a(ModAchievements.HELLO_THERE),
                "Time to Farm! earned " + stats.func_77443_a(AchievementList.field_76013_l));
    }

    private void giant(EntityPlayerMP player, WorldServer world, StatisticsFile stats) {
        // Four blocks west of the start, clear of the jukebox to the east.
        int baseX = px - 4;
        // two mossy stones for the head to top
        world.func_147449_b(baseX, py, pz, Blocks.field_150341_Y);
        world.func_147449_b(baseX, py + 1, pz, Blocks.field_150341_Y);
        player.field_71071_by.field_70461_c = 0;
        ItemStack head = new ItemStack(Items.field_151144_bL, 1, 2);
        player.field_71071_by.func_70299_a(0, head);
        // place the zombie head on top with a right-click
        player.field_71134_c.func_73078_a(player, world, player.field_71071_by.func_70448_g(), baseX, py + 1, pz,
                1, 0.5F, 1.0F, 0.5F);

        EntitySmartGiant giant = null;
        // Any giant within 20 blocks (400 squared) counts, and the last one found in the list is
        // kept.
        for (Object entity : world.field_72996_f)
            if (entity instanceof EntitySmartGiant && ((Entity) entity).func_70068_e(player) < 400.0)
                giant = (EntitySmartGiant) entity;
        check("The Sleeping Giant when a zombie head tops two mossy stones",
                giant != null && stats.func_77443_a(ModAchievements.GIANT_SUMMON), "giant " + giant);
        // The giant is removed so it cannot disturb the ocelot and wolf checks.
        if (giant != null) giant.func_70106_y();
        clearInventory(player);
    }

    private void mobsAndTime() {
        EntityPlayerMP player = player();
        WorldServer world = (WorldServer) player.field_70170_p;
        StatisticsFile stats = player.func_147099_x();

        // Play time grows every tick, so after the 120-tick wait it reads about 2,399,120, still
        // under 2,400,000.
        int played = stats.func_77444_a(StatList.field_75948_k);
        check("no Passing the Time short of 100 days",
                played < HUNDRED_DAYS && !stats.func_77443_a(ModAchievements.PLAY_100_DAYS),
                played + " ticks");
        // Exactly the threshold, which should award Passing the Time for stage 10 to see.
        stats.func_150873_a(player, StatList.field_75948_k, HUNDRED_DAYS); // fires Passing the Time

        IJsonSerializable stored = stats.func_150870_b(AchievementList.field_150961_L);
        // The biome at the starting column should stay in the stored set, because the player
        // really visited it.
        String biome = world.func_72807_a(px, pz).field_76791_y;
        // Passes only if the fake name is gone and the real biome is still there, so a set wiped
        // entirely still fails.
        boolean pruned = stored instanceof JsonSerializableSet
                && !((JsonSerializableSet) stored).contains(FAKE_BIOME)
                && ((JsonSerializableSet) stored).contains(biome);
        check("Adventuring Time drops a biome the achievement does not list", pruned,
                String.valueOf(stored instanceof JsonSerializableSet
                        ? new ArrayList<String>((JsonSerializableSet) stored) : stored));

        // Lion Tamer: offer the fish until the ocelot is tamed or the stack is gone
        int offers;
        // Offers stop after 40 tries, once the ocelot is tamed, or once the held stack runs out.
        for (offers = 0; offers < 40 && !ocelot.func_70909_n() && player.field_71071_by.func_70448_g() != null;
                offers++)
            player.func_70998_m(ocelot);
        check("Lion Tamer when the tempted ocelot takes the fish",
                ocelot.func_70909_n() && stats.func_77443_a(ModAchievements.TAME_OCELOT),
                offers + " offers, distance " + String.format("%.2f", ocelot.func_70032_d(player))
                        + ", Delicious Fish earned " + stats.func_77443_a(AchievementList.field_76026_p));

        // Children within 20 blocks are counted, and exactly one pup is expected from the two
        // wolves.
        int pups = 0;
        for (Object entity : world.field_72996_f)
            if (entity instanceof EntityWolf && ((EntityWolf) entity).func_70631_g_()
                    && ((EntityWolf) entity).func_70068_e(player) < 400.0) pups++;
        check("Leader of the Pack once two tame wolves have a pup",
                pups == 1 && stats.func_77443_a(ModAchievements.BREED_WOLVES),
                pups + " pups, Repopulation earned "
                        + stats.func_77443_a(AchievementList.field_150962_H));
        clearInventory(player);
    }

    private void howDidWeGetHere() {
        EntityPlayerMP player = player();
        StatisticsFile stats = player.func_147099_x();
        // All required effects but the last are applied first, so the award must wait for the
        // final one.
        Potion[] required = HowDidWeGetHereHandler.REQUIRED;
        Potion last = required[required.length - 1];
        // every required effect but the last
        for (int i = 0; i < required.length - 1; i++)
            player.func_70690_d(new PotionEffect(required[i].field_76415_H, 600));

        // Evaluated directly instead of waiting for a tick; the returned flag must agree with the
        // statistics.
        boolean early = HowDidWeGetHereHandler.evaluate(player);
        check("How Did We Get Here? waits while one effect is missing (" + last.func_76393_a() + ")",
                !early && !stats.func_77443_a(ModAchievements.HOW_DID_WE_GET_HERE),
                player.func_70651_bq().size() + " effects");

        // the last one completes the set
        player.func_70690_d(new PotionEffect(last.field_76415_H, 600));
        boolean awarded = HowDidWeGetHereHandler.evaluate(player);
        check("How Did We Get Here? with all " + required.length + " effects at once",
                awarded && stats.func_77443_a(ModAchievements.HOW_DID_WE_GET_HERE),
                player.func_70651_bq().size() + " effects");

        // Effects are removed and health restored so they do not affect the later stages.
        player.func_70674_bp();
        player.func_70606_j(player.func_110138_aP());
    }

    private void hundredDays() {
        // Checks the award from the threshold write in stage 9, after its 120-tick wait.
        check("Passing the Time at 100 days of play",
                player().func_147099_x().func_77443_a(ModAchievements.PLAY_100_DAYS), "");
    }

    private void nothingPaidTwice() {
        EntityPlayerMP player = player();
        StatisticsFile stats = player.func_147099_x();
        // Compared with the baseline taken in stage 11, so any payment since then fails.
        check("no experience trickles in once everything is paid (10 s)",
                player.field_71067_cb == xpMark, "+" + (player.field_71067_cb - xpMark));

        NBTTagCompound awards = awards(player);
        List<String> unpaid = new ArrayList<String>();
        int earned = 0;
        // Only achievements that have a curated reward and are earned are counted, and each of
        // them must carry a paid mark.
        for (Object entry : AchievementList.field_76007_e) {
            Achievement achievement = (Achievement) entry;
            if (!AchievementXpHandler.hasCuratedReward(achievement) || !stats.func_77443_a(achievement)) continue;
            earned++;
            if (!awards.func_74767_n(achievement.field_75975_e)) unpaid.add(achievement.field_75975_e);
        }
        // At least 16 must qualify, so a run in which little was earned cannot pass just because
        // nothing is unpaid.
        check("every earned achievement with a tier is marked paid",
                earned >= 16 && unpaid.isEmpty(), earned + " earned, unpaid " + unpaid);
    }

    // ------------------------------------------------------------------
    //  client-thread checks
    // ------------------------------------------------------------------

    /**
     * Before the last food is eaten: the client checklist lacks only that food, and the
     * Balanced Diet tooltip lists exactly that one as missing.
     */
    private void dietTooltipBeforeLastFood() {
        String last = foods.get(foods.size() - 1);
        String desc = ModAchievements.BALANCED_DIET.func_75989_e();
        // The limit of -1 keeps trailing empty parts, so the count equals the number of "\n- "
        // bullets; for example "...missing:\n- Bread" splits into 2 parts, which is 1 bullet.
        int bullets = desc.split("\n- ", -1).length - 1;
        check("the client checklist follows each food eaten",
                ClientDietCache.eatenFoods.size() == foods.size() - 1 && !ClientDietCache.eatenFoods.contains(last),
                ClientDietCache.eatenFoods.size() + " of " + (foods.size() - 1));
        check("Balanced Diet's tooltip names exactly the one missing food",
                desc.contains(StatCollector.func_74838_a("tooltip.mc17101.balanceddiet.missing"))
                        && bullets == 1 && desc.contains("- " + BalancedDietHandler.getFoodDisplayName(last)),
                desc.replace('\n', '|'));
    }

    // ------------------------------------------------------------------
    //  Adventuring Time's tooltip lists the missing biomes
    // ------------------------------------------------------------------
    private void hoverAdventuringTimeNearBottom() {
        BiomeGenBase biome;
        Achievement adventuring = AchievementList.field_150961_L;
        // the client must know the visited biome, and never the injected one
        String current = mc.field_71441_e.func_72807_a(
                MathHelper.func_76128_c(mc.field_71439_g.field_70165_t),
                MathHelper.func_76128_c(mc.field_71439_g.field_70161_v)).field_76791_y;
        // The checklist text is built from the placeholder "base", so only the appended part is
        // tested.
        String checklist = AdventuringTimeTooltip.append("base");
        // Besides the cache contents, the visited biome must never appear as a "- " line of the
        // missing list.
        check("Adventuring Time's checklist reached the client without the visited biome",
                ClientBiomeCache.visitedBiomes.contains(current)
                        && !ClientBiomeCache.visitedBiomes.contains(FAKE_BIOME)
                        && checklist.contains(StatCollector.func_74838_a(
                                "tooltip.mc17101.adventuringtime.missing"))
                        && !Arrays.asList(checklist.split("\n")).contains("- " + current),
                ClientBiomeCache.visitedBiomes + " | " + checklist.replace('\n', '|'));

        // the first ten missing biomes, alphabetically
        List<String> expected = new ArrayList<String>();
        // Expected text: every biome in the list that the client has not seen.
        for (Object entry : BiomeGenBase.field_150597_n) {
            biome = (BiomeGenBase) entry;
            if (!ClientBiomeCache.visitedBiomes.contains(biome.field_76791_y)) expected.add(biome.field_76791_y);
        }
        // Case-insensitive order; only the first ten after sorting are compared with the tooltip
        // as one block.
        Collections.sort(expected, String.CASE_INSENSITIVE_ORDER);
        List<String> shown = new ArrayList<String>();
        for (String name : expected.subList(0, Math.min(10, expected.size()))) shown.add("- " + name);
        check("the missing biomes are the first ten alphabetically, the same on every launch",
                checklist.contains(String.join("\n", shown)), shown.toString());
        // put Adventuring Time near the bottom of the screen and hover it
        screen.view(1.0F, adventuring.field_75993_a * 24 - 100, adventuring.field_75991_b * 24 - 125);
        // The 256 by 202 panel is centred and its content is inset by 16 and 17; for example, a
        // screen 427 wide gives (427-256)/2+16 = 101.
        int guiX = (screen.field_146294_l - 256) / 2 + 16;
        int guiY = (screen.field_146295_m - 202) / 2 + 17;
        screen.hoverX = guiX + 100 + 11;
        screen.hoverY = guiY + 125 + 11;
    }

    private void tooltipKeptOnScreen() {
        Achievement adventuring = AchievementList.field_150961_L;
        String title = adventuring.func_150951_e().func_150260_c();
        String desc = AdventuringTimeTooltip.append(adventuring.func_75989_e());
        int width = Math.max(mc.field_71466_p.func_78256_a(title), 120);
        // Top and bottom of the tooltip box, with 3 pixels of padding and 12 for the title line.
        int above = screen.hoverY - 4 - 3;
        int below = screen.hoverY - 4 + mc.field_71466_p.func_78267_b(desc, width) + 3 + 12;
        // The expected shift is the overflow past a 4-pixel bottom margin, but never more than
        // keeps the top 4 pixels from the edge. For example, hoverY 300, text height 100 and
        // screen height 320 give above 293, below 411 and a shift of 95.
        int expected = Math.max(0, below - (screen.field_146295_m - 4));
        if (above - expected < 4) expected = Math.max(0, above - 4);
        int shift = -1;
        try {
            // The shift is a field the mod adds to the vanilla screen, found by name; if reading
            // fails, -1 remains and the check fails.
            Field f = GuiAchievements.class.getDeclaredField("btb$tooltipShift");
            f.setAccessible(true);
            shift = f.getInt(screen);
        } catch (Exception e) {
            report.add("tooltip shift not readable: " + e);
        }
        check("a tall tooltip is raised to stay on screen",
                shift == expected,
                "raised " + shift + " px, expected " + expected + " (box " + above + ".." + below
                        + ", screen " + screen.field_146295_m + ")");
    }


    /**
     * Achievement screen that reports when its statistics have arrived and can be given a
     * fixed view and mouse position.
     */
    private static final class TestScreen extends GuiAchievements {
        /**
         * Set from the statistics callback and read by the test's client stages.
         */
        volatile boolean loaded;
        /**
         * When hoverX is set, every draw uses these coordinates instead of the real mouse; hoverY
         * must be set too, since both are unboxed.
         */
        Integer hoverX;
        Integer hoverY;

        TestScreen(StatFileWriter stats) {
            // No parent screen is given; closing goes through the test, which sets the screen to
            // null.
            super(null, stats);
        }

        @Override
        public void func_146509_g() { // called once the statistics have arrived
            loaded = true;
            super.func_146509_g();
        }

        @Override
        public void func_73863_a(int x, int y, float partial) {
            if (hoverX != null) super.func_73863_a(hoverX, hoverY, partial);
            else super.func_73863_a(x, y, partial);
        }

        /**
         * All three fields per axis get the same value, leaving nothing for the screen to move
         * between.
         */
        void view(float zoom, double dx, double dy) {
            field_146570_r = zoom;
            field_146565_w = field_146567_u = field_146569_s = dx;
            field_146573_x = field_146566_v = field_146568_t = dy;
        }

        float zoom() {
            return field_146570_r;
        }

        /**
         * A linear scan of the screen's button list by id.
         */
        boolean hasButton(int id) {
            for (Object button : field_146292_n)
                if (((GuiButton) button).field_146127_k == id) return true;
            return false;
        }
    }

    // ------------------------------------------------------------------
    //  helpers
    // ------------------------------------------------------------------

    private static EntityPlayerMP player() {
        // Takes the first entry of the server's player list, which is the only player in this
        // single-player world.
        return (EntityPlayerMP) MinecraftServer.func_71276_C().func_71203_ab().field_72404_b.get(0);
    }

    private static NBTTagCompound awards(EntityPlayerMP player) {
        // Reads through the same path as the initialisation check in stage 2.
        return player.getEntityData().func_74775_l("PlayerPersisted").func_74775_l(AWARDS_TAG);
    }

    private static void clearInventory(EntityPlayerMP player) {
        // The slots are nulled directly, without dropping anything, and the container call
        // afterwards lets the player's container pick up the change.
        for (int i = 0; i < player.field_71071_by.field_70462_a.length; i++)
            player.field_71071_by.field_70462_a[i] = null;
        player.field_71069_bz.func_75142_b();
    }

    /**
     * Splits at the last '#', for example "modid:name#3" gives the item "modid:name" with metadata
     * 3. A non-numeric suffix makes parseInt throw.
     */
    private static ItemStack food(String key) { // "modid:name#meta"
        int hash = key.lastIndexOf('#');
        if (hash < 0) return null;
        Object item = Item.field_150901_e.func_82594_a(key.substring(0, hash));
        return item instanceof Item
                ? new ItemStack((Item) item, 1, Integer.parseInt(key.substring(hash + 1))) : null;
    }

    private void screenshot(String name) {
        // Captures the current frame buffer at the window size; the report only records the name.
        ScreenShotHelper.func_148259_a(mc.field_71412_D, name + ".png",
                mc.field_71443_c, mc.field_71440_d, mc.func_147110_a());
        report.add("screenshot " + name);
    }

    /**
     * Errors on the server thread are written into the report lines instead of escaping, but they
     * are not counted as failures.
     */
    private void server(Runnable task) {
        ServerThreadUtil.addScheduledTask(() -> {
            try {
                task.run();
            } catch (Throwable t) {
                lines.add("EXCEPTION on the server thread: " + t);
                for (StackTraceElement e : t.getStackTrace())
                    lines.add("    at " + e);
            }
        });
    }

    /**
     * Each call adds one line and one count, whichever thread calls it.
     */
    private synchronized void check(String what, boolean ok, String detail) {
        if (ok) passed++;
        else failed++;
        lines.add((ok ? "PASS " : "FAIL ") + what + " (" + detail + ")");
    }

    /**
     * Advances one stage and sets the number of idle ticks before it runs.
     */
    private void next(int ticks) {
        step++;
        wait = ticks;
    }

    private void finish() {
        // Set first, so later ticks stop even if writing the report fails.
        step = -1;
        report.addAll(lines);
        lines.clear();
        // Inserted at index 0, ahead of any exception trace and every check line.
        report.add(0, "RESULT: " + passed + " passed, " + failed + " failed");
        try {
            PrintWriter pw = new PrintWriter(new OutputStreamWriter(
                    new FileOutputStream(new File(mc.field_71412_D, REPORT)), "UTF-8"));
            for (String line : report) pw.println(line);
            pw.close();
        } catch (Exception e) {
            // nothing more we can do
        }
        // If the marker cannot be deleted now, it is deleted when the JVM exits, so the next
        // launch does not start another run.
        if (!marker.delete()) marker.deleteOnExit();
        mc.func_71400_g(); // shut the client down
    }
}
