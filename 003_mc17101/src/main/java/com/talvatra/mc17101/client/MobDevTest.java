/*
 * Runs an automated mob test inside the client whenever a marker file sits in the game directory.
 * A client-tick state machine waits for the main menu, starts a creative world on NORMAL
 * difficulty, sets gamerules and night time by chat command, then schedules setUp on the server
 * thread. setUp builds the scene and runs the checks that need no waiting. Server ticks, counted
 * in serverTick from the end of setUp, then run timedChecks until the day check sets serverDone.
 * The client thread polls serverDone and calls finish, which writes the report with a result
 * header, deletes the marker and leaves the world. The report list, the counters and serverDone
 * are shared by both threads.
 */
package com.talvatra.mc17101.client;

import com.talvatra.mc17101.entity.EntitySmartGiant;
import com.talvatra.mc17101.item.ModItems;
import com.gtnewhorizon.gtnhlib.util.ServerThreadUtil;

import cpw.mods.fml.common.FMLCommonHandler;
import cpw.mods.fml.common.eventhandler.SubscribeEvent;
import cpw.mods.fml.common.gameevent.TickEvent;
import cpw.mods.fml.relauncher.ReflectionHelper;
import cpw.mods.fml.relauncher.Side;
import cpw.mods.fml.relauncher.SideOnly;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiMainMenu;
import net.minecraft.enchantment.Enchantment;
import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityCreature;
import net.minecraft.entity.EntityLiving;
import net.minecraft.entity.boss.EntityWither;
import net.minecraft.entity.item.EntityItem;
import net.minecraft.entity.item.EntityXPOrb;
import net.minecraft.entity.monster.EntityCreeper;
import net.minecraft.entity.monster.EntityEnderman;
import net.minecraft.entity.monster.EntityPigZombie;
import net.minecraft.entity.monster.EntitySilverfish;
import net.minecraft.entity.monster.EntitySkeleton;
import net.minecraft.entity.monster.EntitySpider;
import net.minecraft.entity.monster.EntityZombie;
import net.minecraft.entity.passive.EntityBat;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.init.Items;
import net.minecraft.item.Item;
import net.minecraft.item.ItemArmor;
import net.minecraft.item.ItemStack;
import net.minecraft.item.ItemSword;
import net.minecraft.item.ItemTool;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;
import net.minecraft.potion.Potion;
import net.minecraft.potion.PotionEffect;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.AxisAlignedBB;
import net.minecraft.util.DamageSource;
import net.minecraft.util.MathHelper;
import net.minecraft.util.StatCollector;
import net.minecraft.world.EnumDifficulty;
import net.minecraft.world.EnumSkyBlock;
import net.minecraft.world.Explosion;
import net.minecraft.world.WorldServer;
import net.minecraft.world.WorldSettings;
import net.minecraft.world.WorldType;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;

/** Dev-test opt-in: starts a world, checks mob spawning, vision, loot and XP, and writes a report. */
@SideOnly(Side.CLIENT)
public final class MobDevTest {

    /**
     * Turns the test on only while this file exists in the game directory; finish deletes it so
     * the next launch plays normally.
     */
    private static final String MARKER = "btb_mob_devtest.txt";
    private static final String REPORT = "btb_mob_report.txt";
    private static final String WORLD = "btbmobtest";
    /**
     * Client ticks one step may stay current, wait ticks included, before the run is cut short; at
     * 20 ticks a second this is two minutes.
     */
    private static final int WATCHDOG_TICKS = 2400;
    /**
     * Spawn checks made per spot; spawnableCount returns how many of them pass.
     */
    private static final int SPAWN_TRIES = 2000;
    /**
     * Server ticks during which the blinded and seeing mobs are sampled; the same tick is where
     * they are judged.
     */
    private static final int BLIND_WINDOW = 100;
    /**
     * Giant hits on the player before tick 58 count as stun hits and after tick 62 as later hits;
     * ticks 58 to 62 are counted in neither.
     */
    private static final int STUN_TICKS = 60;
    /**
     * Server tick at which the giant, wither and minion checks are judged and the scene is
     * removed.
     */
    private static final int WITHER_CHECK = 240;
    /**
     * Fifteen ticks after WITHER_CHECK sets the time to 6000, giving the daytime spawn check a
     * settled world.
     */
    private static final int DAY_CHECK = 255;

    private final Minecraft mc = Minecraft.func_71410_x();
    private final File marker;
    /**
     * Lines are added from both the client and the server thread, hence a copy-on-write list;
     * finish inserts the result header at index 0.
     */
    private final List<String> report = new CopyOnWriteArrayList<>();
    /**
     * Incremented by check on the server thread and read by finish on the client thread.
     */
    private final AtomicInteger passed = new AtomicInteger();
    private final AtomicInteger failed = new AtomicInteger();

    /**
     * Current state of advance; finish sets it to -1, after which onClientTick ignores every tick.
     */
    private int step;
    /**
     * Client ticks still to skip before the next advance call, set by next.
     */
    private int wait;
    /**
     * Watchdog state: the step seen on the previous tick and how many ticks in a row it has stayed
     * current.
     */
    private int lastStep = -1;
    private int sameStepTicks;
    /**
     * Ticks the main menu has been on screen; step 0 waits for 40 of them.
     */
    private int menuTicks;
    /**
     * Difficulty before the test changed it; stays null if the run ends before step 0 starts the
     * world, and finish then leaves the setting alone.
     */
    private EnumDifficulty previousDifficulty;
    /**
     * Written on the server thread by the day check or an exception handler and polled by step 3
     * on the client thread, hence volatile.
     */
    private volatile boolean serverDone;
    /** server ticks since setup finished; -1 until then */
    private int serverTick = -1;
    /**
     * Set in setUp; onLivingAttack counts only attacks on this player and timedChecks reads its
     * world.
     */
    private EntityPlayerMP testPlayer;
    /**
     * The open-ground spot from setUp, reused by the daytime spawn check; groundY is the block
     * layer under the player's feet.
     */
    private int openX, openZ, groundY;
    private EntityWither wither;
    /**
     * Wither health recorded when its charge ends; -1 means not recorded yet, and timedChecks
     * collects minions only while it is still -1.
     */
    private float witherChargeEndHealth = -1F;
    private final List<EntitySkeleton> witherMinions = new ArrayList<>();
    /**
     * These three arrays share indices: entry i of blinded says whether mob i is blinded, and
     * farTargetTicks[i] counts ticks on which it held a distant target.
     */
    private EntityLiving[] blindMobs;
    private boolean[] blinded;
    private int[] farTargetTicks;
    private EntitySmartGiant ritualGiant;
    /**
     * Attacks from the ritual giant on the player inside and after the stun window; see
     * STUN_TICKS.
     */
    private int stunHits;
    private int laterHits;
    /**
     * Where the bat died, kept because its XP orbs are counted around this point at server tick
     * 35.
     */
    private double batX, batY, batZ;

    /**
     * Instances come only from registerIfRequested.
     */
    private MobDevTest(File marker) {
        this.marker = marker;
    }

    /**
     * Does nothing unless the marker is a regular file; the instance is registered on the FML bus
     * for tick events and on the Forge bus for living events, and finish later unregisters it only
     * from the Forge bus.
     */
    public static void registerIfRequested() {
        File marker = new File(Minecraft.func_71410_x().field_71412_D, MARKER);
        if (!marker.isFile()) {
            return;
        }
        MobDevTest test = new MobDevTest(marker);
        FMLCommonHandler.instance().bus().register(test);
        MinecraftForge.EVENT_BUS.register(test);
    }

    @SubscribeEvent
    public void onClientTick(TickEvent.ClientTickEvent event) {
        // Acts once per tick at the END phase; a finished run (step -1) does nothing.
        if (event.phase != TickEvent.Phase.END || step < 0) {
            return;
        }
        // Watchdog: a step that stays current for more than WATCHDOG_TICKS ticks, for example step
        // 3 when serverDone never turns true, ends the run with a WATCHDOG line instead of
        // hanging.
        if (step == lastStep) {
            if (++sameStepTicks > WATCHDOG_TICKS) {
                report.add("WATCHDOG: stuck at step " + step + " (screen " + mc.field_71462_r + ")");
                finish();
                return;
            }
        } else {
            lastStep = step;
            sameStepTicks = 0;
        }
        // Ticks spent waiting still count toward the watchdog, since it runs first.
        if (wait > 0) {
            wait--;
            return;
        }
        // Any throwable from a step is logged with its stack trace and the run ends, so a broken
        // step still yields a report.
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
     * Steps advance only through next; a case that returns early is tried again on the next tick.
     */
    private void advance() {
        switch (step) {
            case 0 -> {
                if (!(mc.field_71462_r instanceof GuiMainMenu)) {
                    return;
                }
                if (++menuTicks < 40) {
                    return;
                }
                previousDifficulty = mc.field_71474_y.field_74318_M;
                // The saved difficulty is restored in finish.
                mc.field_71474_y.field_74318_M = EnumDifficulty.NORMAL;
                // Fixed seed 9292 makes every run generate the same world, so the scene around the
                // player is repeatable.
                mc.func_71371_a(
                    WORLD,
                    WORLD,
                    new WorldSettings(
                        9292L,
                        WorldSettings.GameType.CREATIVE,
                        false,
                        false,
                        WorldType.field_77138_c).func_77166_b());
                next(0);
            }
            case 1 -> {
                // Waits until both the world and the player exist and no screen is open, that is,
                // the world has loaded and is being played.
                if (mc.field_71441_e == null || mc.field_71439_g == null || mc.field_71462_r != null) {
                    return;
                }
                // Sent as chat commands: natural spawning stops so only the test's mobs are
                // present, and the clock is frozen at 18000, the midnight the first spawn check
                // relies on.
                mc.field_71439_g.func_71165_d("/gamerule doMobSpawning false");
                mc.field_71439_g.func_71165_d("/gamerule doDaylightCycle false");
                mc.field_71439_g.func_71165_d("/time set 18000");
                next(60);
            }
            case 2 -> {
                // setUp must run on the server thread, since it touches server entities and the
                // server world.
                onServer(this::setUp);
                next(1);
            }
            case 3 -> {
                // serverDone turns true after the day check or after a server-side exception;
                // until then this step repeats each tick.
                if (!serverDone) {
                    return;
                }
                next(5);
            }
            default -> finish();
        }
    }

    /** Builds the test scene on the server thread and runs the checks that need no waiting. */
    private void setUp() {
        // All positions below are offsets from the block the player stands in, so the scene is
        // rebuilt the same way each run.
        EntityPlayerMP player = player();
        testPlayer = player;
        WorldServer world = (WorldServer) player.field_70170_p;
        int px = MathHelper.func_76128_c(player.field_70165_t);
        int pz = MathHelper.func_76128_c(player.field_70161_v);
        // groundY is one below the floor of the player's bounding box, the block under the feet; y
        // is the layer the mobs and blocks stand in.
        groundY = MathHelper.func_76128_c(player.field_70121_D.field_72338_b) - 1;
        int y = groundY + 1;
        // Survival mode so the mobs can target and hit the player; the two potion effects last
        // 2400 ticks, longer than every timed check.
        player.func_71033_a(WorldSettings.GameType.SURVIVAL);
        player.func_70690_d(new PotionEffect(Potion.field_76429_m.field_76415_H, 2400, 4));
        player.func_70690_d(new PotionEffect(Potion.field_76426_n.field_76415_H, 2400, 0));

        // nowhere near a lit block yet
        openX = px - 20;
        openZ = pz + 20;
        // Light levels are logged for context only and are not checked.
        report.add(
            "  open ground: combined light " + world.func_72957_l(openX, y, openZ)
                + ", block light "
                + world.func_72972_b(EnumSkyBlock.Block, openX, y, openZ));
        int open = spawnableCount(world, openX, y, openZ);
        // Passes when at least one of the 2000 tries succeeds.
        check(open > 0, "at midnight on open ground a giant can spawn (" + open + " of " + SPAWN_TRIES + " tries)");

        // a glowstone 12 blocks away lights the spawn column faintly
        int litX = px - 20;
        // The lit spot is 20 blocks further along z than the open one, with the glowstone 12
        // blocks along x from it.
        int litZ = pz + 40;
        world.func_147449_b(litX + 12, y, litZ, Blocks.field_150426_aN);
        int litBlock = world.func_72972_b(EnumSkyBlock.Block, litX, y, litZ);
        int lit = spawnableCount(world, litX, y, litZ);
        // Both parts must hold: zero spawns alone would also pass if the light never reached the
        // spot, so block light of at least 2 is required as well.
        check(
            lit == 0 && litBlock >= 2,
            "block light " + litBlock
                + " from a glowstone 12 blocks off keeps giants away (" + lit + ")");

        // a wither 40 blocks out, starting its summoning charge
        wither = new EntityWither(world);
        wither.func_70012_b(px + 40.5, y, pz + 0.5, 90F, 0F);
        wither.func_82206_m();
        world.func_72838_d(wither);
        // Logged for comparison with the health timedChecks records when the charge ends.
        report.add("  wither at spawn: " + wither.func_110143_aJ() + " / " + wither.func_110138_aP());

        // pairs of blinded and seeing mobs around the player
        blindMobs = new EntityLiving[] { new EntityZombie(world), new EntityZombie(world),
            new EntitySpider(world), new EntitySpider(world), new EntityEnderman(world),
            new EntityEnderman(world) };
        // Alternating flags give each kind one blinded and one seeing mob in the same pair.
        blinded = new boolean[] { true, false, true, false, true, false };
        farTargetTicks = new int[blindMobs.length];
        // Offsets keep every mob about 12 to 13 blocks from the player, for example (-8, -10)
        // gives a squared distance of 164, well above the 16 that timedChecks treats as far.
        int[][] offsets = new int[][] { { -8, -10 }, { 8, -10 }, { -4, -12 }, { 4, -12 },
            { -12, -5 }, { 12, -5 } };
        for (int i = 0; i < blindMobs.length; i++) {
            EntityLiving mob = blindMobs[i];
            mob.func_70012_b(px + offsets[i][0] + 0.5, y, pz + offsets[i][1] + 0.5, 0F, 0F);
            world.func_72838_d(mob);
            if (blinded[i]) {
                // The effect is given only to blinded entries and lasts 1200 ticks, longer than
                // BLIND_WINDOW.
                mob.func_70690_d(new PotionEffect(Potion.field_76440_q.field_76415_H, 1200, 0));
            }
            if (mob instanceof EntityEnderman) {
                // provoke the enderman, as a player would
                mob.func_70097_a(DamageSource.func_76365_a(player), 1.0F);
            }
        }

        // the ritual: a zombie head placed on two mossy cobblestone blocks
        world.func_147449_b(px + 3, y, pz, Blocks.field_150341_Y);
        world.func_147449_b(px + 3, y + 1, pz, Blocks.field_150341_Y);
        ItemStack zombieHead = new ItemStack(Items.field_151144_bL, 1, 2);
        // The head goes into the player's selected slot only for the placement call and the slot
        // is cleared again right after.
        player.field_71071_by.func_70299_a(player.field_71071_by.field_70461_c, zombieHead);
        zombieHead.func_77943_a(player, world, px + 3, y + 1, pz, 1, 0.5F, 1F, 0.5F);
        player.field_71071_by.func_70299_a(player.field_71071_by.field_70461_c, null);
        // Any giant inside the box around the pillar is taken as the summoned one; if several are
        // found, the last one listed wins.
        for (Object entity : world.func_72872_a(
            EntitySmartGiant.class,
            AxisAlignedBB.func_72330_a(px, y - 2, pz - 3, px + 7, y + 3, pz + 3))) {
            ritualGiant = (EntitySmartGiant) entity;
        }
        check(ritualGiant != null, "the ritual summons a giant");

        // Ninety blocks away so those giants stay clear of the rest of the scene.
        namedGiantChecks(world, player, px - 90, y, pz);
        dropChecks(world, player, px, y, pz);
        giantLootChecks();

        // a bat killed by the player; its XP is counted later
        EntityBat bat = new EntityBat(world);
        bat.func_70012_b(px - 30.5, y + 2, pz - 30.5, 0F, 0F);
        world.func_72838_d(bat);
        // 100 damage from the player kills the bat in one hit, making it a player kill for XP.
        bat.func_70097_a(DamageSource.func_76365_a(player), 100F);
        // The position is read after the kill; the entity still holds where it died.
        batX = bat.field_70165_t;
        batY = bat.field_70163_u;
        batZ = bat.field_70161_v;

        // breaking the egg by hand must still release its silverfish
        int eggX = px + 20;
        int eggZ = pz + 20;
        // The egg replaces the ground block, on the opposite side of the player from the
        // open-ground spot.
        world.func_147465_d(eggX, groundY, eggZ, Blocks.field_150418_aU, 0, 3);
        player.field_71134_c.func_73084_b(eggX, groundY, eggZ);
        int silverfish = 0;
        for (Object entity : world.func_72872_a(
            EntitySilverfish.class,
            AxisAlignedBB
                .func_72330_a(eggX - 2, groundY - 1, eggZ - 2, eggX + 3, groundY + 3, eggZ + 3))) {
            // Only live silverfish are counted; exactly one must come out.
            if (!((Entity) entity).field_70128_L) {
                silverfish++;
            }
        }
        check(silverfish == 1, "a monster egg broken by hand releases one silverfish (" + silverfish + ")");

        // Set last, so onServerTick and onLivingAttack start only once the whole scene exists; the
        // first server tick after this is tick 1.
        serverTick = 0;
    }

    /** Rolls the giant's loot many times and checks its contents and chances. */
    private void giantLootChecks() {
        // A fixed seed makes the rolls repeatable; both loops share this generator, so the second
        // depends on how many values the first draws.
        Random rand = new Random(1710L);
        boolean loneOk = true;
        // 500 rolls with the flag false; any item besides the three allowed ones fails the check,
        // and an empty roll passes.
        for (int i = 0; i < 500; i++) {
            for (ItemStack stack : EntitySmartGiant.rollLoot(rand, 0, false)) {
                Item item = stack.func_77973_b();
                if (item != Items.field_151078_bh && item != Items.field_151172_bF
                    && item != Items.field_151174_bG) {
                    loneOk = false;
                }
            }
        }
        check(loneOk, "a giant that dies without a player drops only flesh, carrots and potatoes");

        // the player's loot: the per-kill floor, the book cap and both chances
        int rolls = 2000;
        boolean floorOk = true;
        boolean booksOk = true;
        boolean potionsOk = true;
        boolean gearOk = true;
        boolean ritualFree = true;
        String firstBad = "";
        int gear = 0;
        int secondBook = 0;
        int apples = 0;
        int notch = 0;
        long ironTotal = 0;
        Item mossy = Item.func_150898_a(Blocks.field_150341_Y);
        for (int i = 0; i < rolls; i++) {
            int iron = 0;
            int tags = 0;
            int bottles = 0;
            int books = 0;
            List<Integer> potions = new ArrayList<>();
            boolean hasGear = false;
            boolean hasApple = false;
            boolean hasNotch = false;
            for (ItemStack stack : EntitySmartGiant.rollLoot(rand, 0, true)) {
                Item item = stack.func_77973_b();
                // Ritual items are tested first; an item that matches no branch is ignored.
                if (item == Items.field_151144_bL || item == mossy
                    || item == ModItems.GIANT_EGG) {
                    ritualFree = false;
                }
                else if (item == Items.field_151042_j) {
                    iron += stack.field_77994_a;
                }
                else if (item == Items.field_151057_cb) {
                    tags += stack.field_77994_a;
                }
                else if (item == Items.field_151062_by) {
                    bottles += stack.field_77994_a;
                }
                else if (item == Items.field_151134_bR) {
                    // Books count per stack, not by stack size as iron, tags and bottles do.
                    books++;
                    if (!giantBookLevelOk(stack)) {
                        booksOk = false;
                    }
                }
                else if (item == Items.field_151068_bn) {
                    // Potion damage values are kept so the two potions can be compared.
                    potions.add(stack.func_77960_j());
                }
                else if (item == Items.field_151153_ao) {
                    // A golden apple with meta 1 counts toward notch, any other meta toward
                    // apples.
                    if (stack.func_77960_j() == 1) {
                        hasNotch = true;
                    }
                    else {
                        hasApple = true;
                    }
                }
                else if (item instanceof ItemArmor || item instanceof ItemTool
                    || item instanceof ItemSword) {
                    hasGear = true;
                    // Every armor, tool or sword piece must carry an enchantment or gearOk fails.
                    if (!stack.func_77948_v()) {
                        gearOk = false;
                    }
                }
            }
            // Each kill must land inside all four ranges; for example 19 iron, or three books,
            // fails the floor.
            boolean rollOk = iron >= 20 && iron <= 40 && tags >= 2 && tags <= 4
                && bottles >= 4 && bottles <= 8 && books >= 1 && books <= 2;
            if (!rollOk) {
                floorOk = false;
                // Only the first failing roll is described in the report.
                if (firstBad.isEmpty()) {
                    firstBad = "iron " + iron + ", tags " + tags + ", bottles " + bottles
                        + ", books " + books;
                }
            }
            // Exactly two potions with different damage values; one potion, three, or two equal
            // values fail.
            if (potions.size() != 2 || potions.get(0).equals(potions.get(1))) {
                potionsOk = false;
            }
            // Summed for the average iron per kill shown in the report.
            ironTotal += iron;
            if (books == 2) {
                secondBook++;
            }
            if (hasGear) {
                gear++;
            }
            if (hasApple) {
                apples++;
            }
            if (hasNotch) {
                notch++;
            }
        }
        check(
            ritualFree,
            "nothing the giant drops is a zombie head, mossy stone or a giant egg ("
                + rolls + " kills)");
        check(
            floorOk,
            "every player kill gives 20-40 iron, 2-4 name tags, 4-8 XP bottles and "
                + "1-2 books" + (firstBad.isEmpty() ? "" : " (first bad: " + firstBad + ")"));
        check(
            booksOk,
            "every giant book is level IV or its enchantment's maximum");
        check(
            potionsOk && gearOk,
            "two different potions every kill, and the iron piece always enchanted");
        // Shares are percentages of the 2000 kills, for example 1200 kills with gear give 60.0.
        double gearShare = gear * 100.0 / rolls;
        double bookShare = secondBook * 100.0 / rolls;
        double appleShare = apples * 100.0 / rolls;
        double notchShare = notch * 100.0 / rolls;
        // Tolerances of 4 points, and 3 for the Notch apple: 15 percent passes with 241 to 359
        // Notch apples out of 2000.
        check(
            Math.abs(gearShare - 60.0) < 4.0 && Math.abs(bookShare - 50.0) < 4.0
                && Math.abs(appleShare - 50.0) < 4.0 && Math.abs(notchShare - 15.0) < 3.0,
            String.format(
                "chances land as set over %d kills: iron piece %.1f %% (60), second book "
                    + "%.1f %% (50), golden apples %.1f %% (50), Notch apple %.1f %% (15); "
                    + "iron average %.1f",
                rolls,
                gearShare,
                bookShare,
                appleShare,
                notchShare,
                (double) ironTotal / rolls));
    }

    /**
     * A book passes only with exactly one stored enchantment whose id is in the table and
     * non-null; if that enchantment's maximum is 4 or more the level must be from 4 to the
     * maximum, otherwise it must equal the maximum, for example maximum 5 allows 4 or 5 and
     * maximum 3 allows only 3.
     */
    private static boolean giantBookLevelOk(ItemStack book) {
        if (book.func_77978_p() == null) {
            return false;
        }
        NBTTagList list = book.func_77978_p()
            .func_150295_c("StoredEnchantments", 10);
        if (list.func_74745_c() != 1) {
            return false;
        }
        NBTTagCompound tag = list.func_150305_b(0);
        int id = tag.func_74765_d("id");
        if (id < 0 || id >= Enchantment.field_77331_b.length) {
            return false;
        }
        Enchantment enchantment = Enchantment.field_77331_b[id];
        if (enchantment == null) {
            return false;
        }
        int level = tag.func_74765_d("lvl");
        int max = enchantment.func_77325_b();
        return max >= 4 ? level >= 4 && level <= max : level == max;
    }

    /**
     * The probe is positioned at the block centre but never added to the world; the result is how
     * many of SPAWN_TRIES calls pass, so 0 means none did.
     */
    private int spawnableCount(WorldServer world, int x, int y, int z) {
        EntitySmartGiant probe = new EntitySmartGiant(world);
        probe.func_70012_b(x + 0.5, y, z + 0.5, 0F, 0F);
        int count = 0;
        for (int i = 0; i < SPAWN_TRIES; i++) {
            if (probe.func_70601_bi()) {
                count++;
            }
        }
        return count;
    }

    /** A named giant keeps its name and never despawns; an unnamed one still does. */
    private void namedGiantChecks(WorldServer world, EntityPlayerMP player, int x, int y, int z) {
        // The two giants stand 12 blocks apart along z.
        EntitySmartGiant named = new EntitySmartGiant(world);
        named.func_70012_b(x + 0.5, y, z + 0.5, 0F, 0F);
        world.func_72838_d(named);
        EntitySmartGiant plain = new EntitySmartGiant(world);
        plain.func_70012_b(x + 0.5, y, z + 12.5, 0F, 0F);
        world.func_72838_d(plain);

        ItemStack tag = new ItemStack(Items.field_151057_cb);
        tag.func_151001_c("BtbGiant");
        // The tag is renamed first and then used on the giant through the item's own code, as a
        // player would.
        Items.field_151057_cb.func_111207_a(tag, player, named);
        check(
            "BtbGiant".equals(named.func_70005_c_())
                && named.func_145748_c_().func_150260_c().contains("BtbGiant"),
            "a name-tagged giant goes by its name (" + named.func_70005_c_() + ")");
        // The unnamed giant must report the translated text of its language key.
        String giantName = StatCollector
            .func_74838_a("entity.mc17101.smart_giant.name");
        check(
            giantName.equals(plain.func_70005_c_()),
            "an unnamed giant is still called '" + plain.func_70005_c_() + "'");

        // set each giant's despawn age just short of 20 minutes, then let it try to despawn
        try {
            // The despawn method is looked up under either of the two listed names and called
            // reflectively.
            Method despawn = ReflectionHelper
                .findMethod(
                    EntitySmartGiant.class,
                    named,
                    new String[] { "despawnEntity", "func_70623_bb" });
            for (EntitySmartGiant giant : new EntitySmartGiant[] { named, plain }) {
                // Each giant is written to NBT, its btbDespawnAge is overwritten with 23999, one
                // tick short of 24000 (20 minutes at 20 ticks a second), and read back before the
                // despawn call.
                NBTTagCompound nbt = new NBTTagCompound();
                giant.func_70014_b(nbt);
                nbt.func_74768_a("btbDespawnAge", 23999);
                giant.func_70037_a(nbt);
                despawn.invoke(giant);
            }
        }
        catch (ReflectiveOperationException e) {
            // A reflection failure is only logged; the two checks below still run.
            report.add("EXCEPTION calling despawnEntity: " + e);
        }
        check(!named.field_70128_L, "a name-tagged giant stays after 20 minutes without players");
        check(plain.field_70128_L, "an unnamed giant still leaves after 20 minutes without players");
        // Both giants are removed so they play no part in later checks.
        named.func_70106_y();
        plain.func_70106_y();
    }

    /** Checks head drops from charged-creeper kills and that mob loot follows doMobLoot. */
    private void dropChecks(WorldServer world, EntityPlayerMP player, int px, int y, int pz) {
        // The charged creeper is never added to the world; it only supplies the explosion's source
        // and position.
        EntityCreeper charged = new EntityCreeper(world);
        charged.func_70012_b(px - 4.5, y, pz + 20.5, 0F, 0F);
        charged.func_70096_w().func_75692_b(17, Byte.valueOf((byte) 1));
        EntitySkeleton witherSkeleton = new EntitySkeleton(world);
        witherSkeleton.func_82201_a(1);
        EntityLiving[] victims = new EntityLiving[] { new EntityZombie(world),
            new EntitySkeleton(world), witherSkeleton, new EntityPigZombie(world),
            new EntityCreeper(world) };
        // -1: a zombie pigman has no head to drop
        int[] expectedMeta = new int[] { 2, 0, 1, -1, 4 };
        String[] names = new String[] { "zombie", "skeleton", "wither skeleton",
            "zombie pigman", "creeper" };
        for (int i = 0; i < victims.length; i++) {
            // Victims are spaced 4 blocks apart along x, and countItems reaches only 1.8 blocks
            // each way, so each count sees one victim's drops.
            double x = px + i * 4 + 0.5;
            double z = pz + 20.5;
            killByChargedCreeper(world, charged, victims[i], x, y, z);
            int heads = countItems(
                world,
                x,
                y,
                z,
                Items.field_151144_bL,
                expectedMeta[i] < 0 ? -1 : expectedMeta[i]);
            if (expectedMeta[i] < 0) {
                check(
                    heads == 0,
                    "a " + names[i] + " blown up by a charged creeper drops no head (" + heads + ")");
            }
            else {
                check(
                    heads == 1,
                    "a " + names[i] + " blown up by a charged creeper drops its head (" + heads + ")");
            }
        }

        // The gamerule is turned back on in the finally block even if a step inside throws, so
        // later drops still happen.
        world.func_82736_K().func_82764_b("doMobLoot", "false");
        try {
            // a separate row, away from the drops above
            double z = pz + 28.5;
            killByChargedCreeper(world, charged, new EntityZombie(world), px + 0.5, y, z);
            int heads = countItems(world, px + 0.5, y, z, Items.field_151144_bL, -1);
            check(heads == 0, "with doMobLoot off a charged creeper drops no head (" + heads + ")");

            int carried = killCarryingEnderman(world, player, px + 4.5, y, z);
            check(carried == 0,
                "with doMobLoot off an enderman drops no carried block (" + carried + ")");

            int iron = killSilverfish(world, player, px + 8.5, y, z);
            check(iron == 0, "with doMobLoot off 40 silverfish drop no iron (" + iron + ")");
        }
        finally {
            world.func_82736_K().func_82764_b("doMobLoot", "true");
        }

        // A third row, so these drops are not mixed with those counted with loot off.
        double z = pz + 36.5;
        int carried = killCarryingEnderman(world, player, px + 4.5, y, z);
        check(
            carried == 1,
            "with doMobLoot on an enderman drops its carried block (" + carried + ")");
        int iron = killSilverfish(world, player, px + 8.5, y, z);
        // Silverfish iron is only required to be above zero, not a set amount.
        check(iron > 0, "with doMobLoot on 40 silverfish drop some iron (" + iron + ")");
    }

    /** Kills the victim with a charged creeper's explosion. */
    private static void killByChargedCreeper(WorldServer world, EntityCreeper charged,
                                             EntityLiving victim, double x, double y, double z) {
        victim.func_70012_b(x, y, z, 0F, 0F);
        world.func_72838_d(victim);
        // The explosion is never detonated; it serves only as the damage source, and 1000 damage
        // kills the victim in one hit.
        Explosion blast = new Explosion(
            world,
            charged,
            charged.field_70165_t,
            charged.field_70163_u,
            charged.field_70161_v,
            3.0F);
        victim.func_70097_a(DamageSource.func_94539_a(blast), 1000.0F);
    }

    /** Has the player kill an enderman carrying a sponge; returns how many sponges drop. */
    private int killCarryingEnderman(WorldServer world, EntityPlayerMP player,
                                     double x, double y, double z) {
        EntityEnderman enderman = new EntityEnderman(world);
        enderman.func_70012_b(x, y, z, 0F, 0F);
        world.func_72838_d(enderman);
        // The sponge is carried with meta 0, and the player kill with 1000 damage makes it an
        // ordinary player kill.
        enderman.func_146081_a(Blocks.field_150360_v);
        enderman.func_70817_b(0);
        enderman.func_70097_a(DamageSource.func_76365_a(player), 1000.0F);
        return countItems(world, x, y, z, Item.func_150898_a(Blocks.field_150360_v), -1);
    }

    /** Kills 40 silverfish; returns how many pieces of iron drop. */
    private int killSilverfish(WorldServer world, EntityPlayerMP player,
                               double x, double y, double z) {
        // All 40 die at the same point, so a single count gathers their iron.
        for (int i = 0; i < 40; i++) {
            EntitySilverfish silverfish = new EntitySilverfish(world);
            silverfish.func_70012_b(x, y, z, 0F, 0F);
            world.func_72838_d(silverfish);
            silverfish.func_70097_a(DamageSource.func_76365_a(player), 1000.0F);
        }
        return countItems(world, x, y, z, Items.field_151042_j, -1);
    }

    /**
     * Sums stack sizes, not entities, of the given item in a box 1.8 blocks each way horizontally
     * and from 1.5 below to 3 above; meta below zero matches any damage value.
     */
    private static int countItems(WorldServer world, double x, double y, double z,
                                  Item item, int meta) {
        int count = 0;
        for (Object entity : world.func_72872_a(
            EntityItem.class,
            AxisAlignedBB.func_72330_a(x - 1.8, y - 1.5, z - 1.8, x + 1.8, y + 3.0, z + 1.8))) {
            ItemStack stack = ((EntityItem) entity).func_92059_d();
            if (stack.func_77973_b() == item && (meta < 0 || stack.func_77960_j() == meta)) {
                count += stack.field_77994_a;
            }
        }
        return count;
    }

    @SubscribeEvent
    public void onLivingDeath(LivingDeathEvent event) {
        // Reports only deaths of collected wither minions, with the tick, damage type and
        // attacking entity; this is information, not a check.
        if (!witherMinions.contains(event.entityLiving)) {
            return;
        }
        report.add(
            "  minion died at tick " + serverTick + " of "
                + event.source.func_76355_l()
                + " (source " + event.source.func_76346_g() + ")");
    }

    @SubscribeEvent
    public void onLivingAttack(LivingAttackEvent event) {
        // Counts nothing until setUp finishes, or if the ritual summoned no giant.
        if (serverTick < 0 || ritualGiant == null) {
            return;
        }
        if (event.entityLiving != testPlayer) {
            return;
        }
        if (event.source.func_76346_g() != ritualGiant) {
            return;
        }
        if (serverTick < STUN_TICKS - 2) {
            stunHits++;
        }
        else if (serverTick > STUN_TICKS + 2) {
            laterHits++;
        }
    }

    @SubscribeEvent
    public void onServerTick(TickEvent.ServerTickEvent event) {
        // Only the END phase; ticks stop once serverDone is true, whether from the day check or an
        // exception.
        if (event.phase != TickEvent.Phase.END || serverTick < 0 || serverDone) {
            return;
        }
        serverTick++;
        try {
            timedChecks();
        }
        catch (Throwable failure) {
            report.add("EXCEPTION on the server thread at tick " + serverTick + ": " + failure);
            for (StackTraceElement frame : failure.getStackTrace()) {
                report.add("    at " + frame);
            }
            serverDone = true;
        }
    }

    private void timedChecks() {
        WorldServer world = (WorldServer) testPlayer.field_70170_p;

        // For ticks 1 to 100, a mob whose target is more than 4 blocks away (squared distance
        // above 16) gains one far tick; a creature's other target is used when the first is null.
        if (serverTick <= BLIND_WINDOW) {
            for (int i = 0; i < blindMobs.length; i++) {
                EntityLiving mob = blindMobs[i];
                Entity target = mob.func_70638_az();
                if (target == null && mob instanceof EntityCreature) {
                    target = ((EntityCreature) mob).func_70777_m();
                }
                if (target != null && mob.func_70068_e(target) > 16.0) {
                    farTargetTicks[i]++;
                }
            }
        }

        // The first tick on which func_82212_n() reads 0 is taken as the end of the wither's
        // charge and its health is kept.
        if (witherChargeEndHealth < 0F && wither.func_82212_n() == 0) {
            witherChargeEndHealth = wither.func_110143_aJ();
        }
        // While that value is 1 to 3 and the charge end is still unrecorded, skeletons of type 1
        // within 6 blocks horizontally and 4 vertically of the wither are added as minions, each
        // only once.
        if (witherChargeEndHealth < 0F && wither.func_82212_n() > 0
            && wither.func_82212_n() <= 3) {
            for (Object entity : world.func_72872_a(
                EntitySkeleton.class,
                wither.field_70121_D.func_72314_b(6.0, 4.0, 6.0))) {
                EntitySkeleton skeleton = (EntitySkeleton) entity;
                if (skeleton.func_82202_m() == 1 && !witherMinions.contains(skeleton)) {
                    witherMinions.add(skeleton);
                }
            }
        }

        // Tick 35 gives the bat's orbs time to appear; every orb within 8 blocks adds its XP
        // value.
        if (serverTick == 35) {
            int xp = 0;
            for (Object entity : world.func_72872_a(
                EntityXPOrb.class,
                AxisAlignedBB.func_72330_a(
                    batX - 8.0,
                    batY - 8.0,
                    batZ - 8.0,
                    batX + 8.0,
                    batY + 8.0,
                    batZ + 8.0))) {
                xp += ((EntityXPOrb) entity).func_70526_d();
            }
            check(xp >= 1 && xp <= 2, "a bat killed by the player gives 1-2 XP (" + xp + ")");
        }

        // Blinded mobs must never have held a far target; seeing mobs must have held one on at
        // least 20 of the 100 ticks.
        if (serverTick == BLIND_WINDOW) {
            String[] kinds = new String[] { "zombie", "zombie", "spider", "spider",
                "enderman", "enderman" };
            for (int i = 0; i < blindMobs.length; i++) {
                if (blinded[i]) {
                    check(
                        farTargetTicks[i] == 0,
                        "a blinded " + kinds[i]
                            + " never holds a target it cannot sense ("
                            + farTargetTicks[i] + " of " + BLIND_WINDOW + " ticks)");
                }
                else {
                    check(
                        farTargetTicks[i] >= 20,
                        "a seeing " + kinds[i]
                            + " hunts the player from afar (" + farTargetTicks[i] + " of "
                            + BLIND_WINDOW + " ticks)");
                }
            }
        }

        if (serverTick == WITHER_CHECK) {
            check(stunHits == 0, "the stunned giant does not hit its summoner (" + stunHits + " hits in 3 s)");
            check(laterHits > 0, "after the stun the giant fights (" + laterHits + " hits)");
            // Full health within half a point of the wither's maximum.
            check(
                witherChargeEndHealth >= wither.func_110138_aP() - 0.5F,
                "a summoned wither ends its charge at full health ("
                    + witherChargeEndHealth + " / " + wither.func_110138_aP() + ")");
            int minions = 0;
            for (EntitySkeleton skeleton : witherMinions) {
                report.add(
                    "  minion dead=" + skeleton.field_70128_L + " health=" + skeleton.func_110143_aJ()
                        + " distance=" + String.format("%.1f", skeleton.func_70032_d(wither))
                        + " y=" + String.format("%.1f", skeleton.field_70163_u));
                if (!skeleton.field_70128_L) {
                    minions++;
                }
            }
            // Passes only if exactly three minions were collected and all three are alive.
            check(
                witherMinions.size() == 3 && minions == 3,
                "the wither's three wither-skeleton minions survive its blast ("
                    + minions + " of " + witherMinions.size() + ")");
            // The scene is removed and the clock set to 6000, so the day check at tick 255 runs in
            // daylight without these mobs.
            wither.func_70106_y();
            if (ritualGiant != null) {
                ritualGiant.func_70106_y();
            }
            for (EntityLiving mob : blindMobs) {
                mob.func_70106_y();
            }
            testPlayer.func_71033_a(WorldSettings.GameType.CREATIVE);
            world.func_72877_b(6000L);
        }

        if (serverTick == DAY_CHECK) {
            // Same open spot and layer as the midnight check, now with zero passes required.
            int day = spawnableCount(world, openX, groundY + 1, openZ);
            check(day == 0, "by day no giant spawns on open ground (" + day + ")");
            serverDone = true;
        }
    }

    /**
     * Takes the first player in the server's player list as the test player.
     */
    private static EntityPlayerMP player() {
        return (EntityPlayerMP) MinecraftServer.func_71276_C().func_71203_ab().field_72404_b
            .get(0);
    }

    /**
     * Runs the task on the server thread; a throwable is logged and sets serverDone, so the client
     * does not wait for the watchdog.
     */
    private void onServer(Runnable task) {
        ServerThreadUtil.addScheduledTask(() -> {
            try {
                task.run();
            }
            catch (Throwable failure) {
                report.add("EXCEPTION on the server thread: " + failure);
                for (StackTraceElement frame : failure.getStackTrace()) {
                    report.add("    at " + frame);
                }
                serverDone = true;
            }
        });
    }

    /**
     * Each call adds one PASS or FAIL line and bumps exactly one counter.
     */
    private void check(boolean ok, String text) {
        (ok ? passed : failed).incrementAndGet();
        report.add((ok ? "PASS " : "FAIL ") + text);
    }

    /**
     * Moves to the next step and makes onClientTick skip the given number of ticks first.
     */
    private void next(int ticks) {
        step++;
        wait = ticks;
    }

    private void finish() {
        // Set first so onClientTick ignores later ticks.
        step = -1;
        MinecraftForge.EVENT_BUS.unregister(this);
        if (previousDifficulty != null) {
            mc.field_71474_y.field_74318_M = previousDifficulty;
        }
        // The header counts every check made so far, including those before a watchdog or
        // exception.
        report.add(0, "RESULT: " + passed.get() + " passed, " + failed.get() + " failed");
        // Write failures are swallowed; the rest of finish still runs.
        try {
            PrintWriter out = new PrintWriter(
                new OutputStreamWriter(
                    new FileOutputStream(new File(mc.field_71412_D, REPORT)),
                    "UTF-8"));
            for (String line : report) {
                out.println(line);
            }
            out.close();
        }
        catch (Exception ignored) {}
        // If the marker cannot be deleted now it is deleted on exit, so the test does not run
        // again on the next launch.
        if (!marker.delete()) {
            marker.deleteOnExit();
        }
        // Leaves the world only when one is loaded, then shows the main menu before the final
        // func_71400_g call.
        if (mc.field_71441_e != null) {
            mc.field_71441_e.func_72882_A();
            mc.func_71403_a(null);
            mc.func_147108_a(new GuiMainMenu());
        }
        mc.func_71400_g();
    }
}
