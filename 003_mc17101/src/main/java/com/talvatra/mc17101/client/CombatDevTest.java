/*
 * Runs a scripted sequence of game-mechanic checks as a state machine driven by client tick ends:
 * step picks the work and wait counts down the ticks to skip between steps. The first steps create
 * and prepare a world from the client. Later steps hand work to the server thread through
 * onServer, which does not wait for it, so the tick delay passed to next gives each task time to
 * run and its entities time to reach the client. Checks on both threads append PASS or FAIL lines
 * to a shared report. Fields such as pickTarget, the Thorns counters and the bed coordinates carry
 * state between those tasks, and finish writes the report and quits.
 */
package com.talvatra.mc17101.client;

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
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiMainMenu;
import net.minecraft.enchantment.Enchantment;
import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityLiving;
import net.minecraft.entity.monster.EntityBlaze;
import net.minecraft.entity.monster.EntityIronGolem;
import net.minecraft.entity.monster.EntitySkeleton;
import net.minecraft.entity.monster.EntityZombie;
import net.minecraft.entity.passive.EntityWolf;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.entity.projectile.EntitySmallFireball;
import net.minecraft.init.Blocks;
import net.minecraft.init.Items;
import net.minecraft.item.ItemStack;
import net.minecraft.potion.Potion;
import net.minecraft.potion.PotionEffect;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.DamageSource;
import net.minecraft.util.MathHelper;
import net.minecraft.util.MovingObjectPosition;
import net.minecraft.util.Vec3;
import net.minecraft.world.EnumDifficulty;
import net.minecraft.world.Explosion;
import net.minecraft.world.WorldServer;
import net.minecraft.world.WorldSettings;
import net.minecraft.world.WorldType;
import net.minecraft.world.storage.WorldInfo;
import net.minecraftforge.common.ForgeHooks;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingHurtEvent;

/**
 * Dev-only, runClient-only: when {@value #MARKER} exists in the game directory, drive a singleplayer run of
 * game-mechanic checks and write a report to {@value #REPORT}, then quit.
 */
@SideOnly(Side.CLIENT)
public final class CombatDevTest {

    private static final String MARKER = "btb_combat_devtest.txt";
    private static final String REPORT = "btb_combat_report.txt";
    /**
     * Used as both the world folder name and its display name.
     */
    private static final String WORLD = "btbcombattest";
    /**
     * Enchantment level put on each of the four armor pieces in the blast checks.
     */
    private static final int BLAST_IV = 4;
    /** Thorns level on the test chestplate. */
    private static final int THORNS_X = 10;
    /** Rain timer set before the sleep; a reset shows up as zero or a larger value afterwards. */
    private static final int RAIN_TIME_BEFORE = 5000;
    /** Ticks allowed for a single step before the watchdog gives up and writes a report. */
    private static final int WATCHDOG_TICKS = 40 * 60;

    private final Minecraft mc = Minecraft.func_71410_x();
    private final File marker;
    /**
     * Written from the client tick and from server-thread tasks, hence the copy-on-write list and
     * atomic counters.
     */
    private final List<String> report = new CopyOnWriteArrayList<String>();
    private final AtomicInteger passed = new AtomicInteger();
    private final AtomicInteger failed = new AtomicInteger();

    /**
     * Case index in advance; -1 marks a finished run and makes onClientTick ignore later ticks.
     */
    private int step;
    private int wait;
    /**
     * Watchdog state: the step seen on the previous tick and how many ticks it has stayed
     * unchanged.
     */
    private int lastStep = -1;
    private int sameStepTicks;
    /**
     * Counts ticks spent on the main menu; world creation starts only after 40 of them.
     */
    private int menuTicks;
    /**
     * Saved before the test forces NORMAL difficulty, and written back by finish when it was
     * saved.
     */
    private EnumDifficulty previousDifficulty;
    /**
     * Spawned on the server in step 2 and removed at the start of serverChecks in step 4.
     */
    private EntitySkeleton pickTarget;
    /**
     * Non-null only while thornsCase runs a single attack, so onLivingHurt counts nothing outside
     * that window.
     */
    private Entity thornsWatched;
    private int thornsHits;
    /**
     * Set by sleepSetUp and read by sleepCheck to remove the bed, since the two run as separate
     * server tasks 60 ticks apart.
     */
    private int bedX;
    private int bedY;
    private int bedZ;

    private CombatDevTest(File marker) {
        this.marker = marker;
    }

    public static void registerIfRequested() {
        // Nothing is registered unless the marker is a regular file in the game directory, so a
        // normal launch never starts the test.
        File marker = new File(Minecraft.func_71410_x().field_71412_D, MARKER);
        if (!marker.isFile()) {
            return;
        }
        CombatDevTest test = new CombatDevTest(marker);
        // Registered on both buses: the FML bus delivers the client tick events and the Forge bus
        // delivers LivingHurtEvent.
        FMLCommonHandler.instance().bus().register(test);
        MinecraftForge.EVENT_BUS.register(test);
    }

    @SubscribeEvent
    public void onClientTick(TickEvent.ClientTickEvent event) {
        // Acting only on the END phase runs the state machine once per tick.
        if (event.phase != TickEvent.Phase.END || step < 0) {
            return;
        }
        // A step that never advances, for example waiting forever for the main menu, ends the run
        // with a WATCHDOG line instead of hanging.
        if (step == lastStep) {
            sameStepTicks++;
            if (sameStepTicks > WATCHDOG_TICKS) {
                report.add("WATCHDOG: stuck at step " + step + " (screen " + mc.field_71462_r + ")");
                finish();
                return;
            }
        } else {
            lastStep = step;
            sameStepTicks = 0;
        }

        // After next(60), for example, the next 60 ticks only count down and the following tick
        // runs the new step.
        if (wait > 0) {
            wait--;
            return;
        }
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

    private void advance() throws ReflectiveOperationException {
        switch (step) {
            case 0:
                // Steps 0 and 1 advance only once their condition holds; until then they break out
                // and retry on the next tick.
                if (mc.field_71462_r instanceof GuiMainMenu) {
                    menuTicks++;
                    if (menuTicks < 40) {
                        return;
                    }
                    previousDifficulty = mc.field_71474_y.field_74318_M;
                    mc.field_71474_y.field_74318_M = EnumDifficulty.NORMAL;
                    // Fixed seed 9393 and creative mode give every run the same starting world.
                    WorldSettings settings = new WorldSettings(9393L, WorldSettings.GameType.CREATIVE, false, false,
                            WorldType.field_77138_c);
                    mc.func_71371_a(WORLD, WORLD, settings.func_77166_b());
                    // A wait of 0 makes step 1 start polling on the very next tick.
                    next(0);
                }
                break;
            case 1:
                // Waits until the world and player exist and no screen is open before sending
                // commands.
                if (mc.field_71441_e != null && mc.field_71439_g != null && mc.field_71462_r == null) {
                    // Turning off mob spawning and the day cycle and fixing the time at 18000, a
                    // night time, keeps stray mobs out of the checks and lets the later bed step
                    // run at night.
                    mc.field_71439_g.func_71165_d("/gamerule doMobSpawning false");
                    mc.field_71439_g.func_71165_d("/gamerule doDaylightCycle false");
                    mc.field_71439_g.func_71165_d("/time set 18000");
                    next(60);
                }
                break;
            case 2:
                // The scheduled task is not awaited; the 20-tick wait lets the skeleton spawn and
                // reach the client before step 3 looks for it.
                onServer(this::spawnPickTarget);
                next(20);
                break;
            case 3:
                // Runs on the client thread, since it reads the client world and presses the
                // client's own pick action.
                pickBlockCheck();
                next(10);
                break;
            case 4:
                onServer(this::serverChecks);
                next(10);
                break;
            case 5:
                onServer(this::sleepSetUp);
                next(60);
                break;
            case 6:
                onServer(this::sleepCheck);
                next(10);
                break;
            // Step 7, reached after the sleep check, ends the run.
            default:
                finish();
                break;
        }
    }

    private void spawnPickTarget() {
        EntityPlayerMP player = player();
        WorldServer world = (WorldServer) player.field_70170_p;
        pickTarget = new EntitySkeleton(world);
        // Skeleton type 1 is what pickBlockCheck searches for and what the report calls a wither
        // skeleton.
        pickTarget.func_82201_a(1);
        // Four blocks along +z from the player, at foot level.
        pickTarget.func_70012_b(player.field_70165_t, player.field_70121_D.field_72338_b, player.field_70161_v + 4.0,
                0.0F, 0.0F);
        world.func_72838_d(pickTarget);
    }

    /** Creative middle-click on the wither skeleton must put the egg in the empty hotbar slot, keeping the sword. */
    private void pickBlockCheck() throws ReflectiveOperationException {
        Entity target = null;
        // Keeps the last type-1 skeleton in the client's entity list.
        for (Object entity : mc.field_71441_e.field_72996_f) {
            if (entity instanceof EntitySkeleton && ((EntitySkeleton) entity).func_82202_m() == 1) {
                target = (Entity) entity;
            }
        }
        if (target == null) {
            check(false, "the wither skeleton reached the client for the pick-block check");
            return;
        }
        // Empties all nine hotbar slots, so slot 1 is the first empty slot after the sword goes
        // into slot 0.
        for (int i = 0; i < 9; i++) {
            mc.field_71439_g.field_71071_by.field_70462_a[i] = null;
        }
        ItemStack sword = new ItemStack(Items.field_151048_u);
        mc.field_71439_g.field_71071_by.field_70462_a[0] = sword;
        mc.field_71442_b.func_78761_a(sword, 36);
        mc.field_71439_g.field_71071_by.field_70461_c = 0;
        // The client's hit result is replaced with one on the target, so the pick action applies
        // to that entity.
        mc.field_71476_x = new MovingObjectPosition(target);
        // The pick method is found by reflection and invoked on the client instance; errors
        // propagate to onClientTick.
        Method pick = ReflectionHelper.findMethod(Minecraft.class, mc, new String[] { "func_147112_ai" });
        pick.invoke(mc);
        ItemStack holding = mc.field_71439_g.field_71071_by.func_70448_g();
        ItemStack swordAfter = mc.field_71439_g.field_71071_by.field_70462_a[0];
        // Passes only if selection moved to slot 1, the held stack is the mod's egg and slot 0
        // still holds the sword.
        check(mc.field_71439_g.field_71071_by.field_70461_c == 1 && holding != null
                        && holding.func_77973_b() == ModItems.WITHER_SKELETON_EGG && swordAfter != null
                        && swordAfter.func_77973_b() == Items.field_151048_u,
                "creative pick-block of a wither skeleton puts the egg in the empty slot 1 and keeps the sword"
                        + " (slot " + mc.field_71439_g.field_71071_by.field_70461_c + ", holding "
                        + (holding == null ? "nothing" : holding.func_82833_r()) + ")");
    }

    private void serverChecks() {
        EntityPlayerMP player = player();
        WorldServer world = (WorldServer) player.field_70170_p;
        // Removes the skeleton from step 2 so it cannot interfere with the blast and Thorns
        // checks.
        if (pickTarget != null) {
            pickTarget.func_70106_y();
        }
        // Floored block coordinates of the player, the base for every spawn position in these
        // checks.
        int px = MathHelper.func_76128_c(player.field_70165_t);
        int pz = MathHelper.func_76128_c(player.field_70161_v);
        int y = MathHelper.func_76128_c(player.field_70121_D.field_72338_b);

        blastChecks(world, player, px, y, pz);

        // Survival mode is set for the Thorns and ladder checks, since a creative player does not
        // take the hits those attacks deal; creative is restored at the end.
        player.func_71033_a(WorldSettings.GameType.SURVIVAL);
        // Adds a potion effect at amplifier 4 for 20 * 60 = 1,200 ticks.
        player.func_70690_d(new PotionEffect(Potion.field_76429_m.field_76415_H, 20 * 60, 4));
        thornsChecks(world, player, px, y, pz);
        ladderChecks(player);
        player.func_71033_a(WorldSettings.GameType.CREATIVE);
    }

    private void sleepSetUp() {
        EntityPlayerMP player = player();
        WorldServer world = (WorldServer) player.field_70170_p;
        int px = MathHelper.func_76128_c(player.field_70165_t);
        int pz = MathHelper.func_76128_c(player.field_70161_v);
        int y = MathHelper.func_76128_c(player.field_70121_D.field_72338_b);
        WorldInfo info = world.func_72912_H();
        info.func_76084_b(true);
        // The rain timer is set to a known value so sleepCheck can tell whether the skip reset it.
        info.func_76080_g(RAIN_TIME_BEFORE);
        info.func_76069_a(false);
        // The instantSleep game rule is switched on through the world's game rules before the
        // player lies down.
        world.func_82736_K().func_82764_b("instantSleep", "true");
        bedX = px + 1;
        bedY = y;
        bedZ = pz;
        // Two bed blocks at x + 1 with metadata 0 and 8; the player is put to bed at the z + 1
        // one.
        world.func_147465_d(bedX, bedY, bedZ, Blocks.field_150324_C, 0, 3);
        world.func_147465_d(bedX, bedY, bedZ + 1, Blocks.field_150324_C, 8, 3);
        EntityPlayer.EnumStatus status = player.func_71018_a(bedX, bedY, bedZ + 1);
        // A status other than OK is reported as a failure, and sleepCheck then runs anyway.
        check(status == EntityPlayer.EnumStatus.OK, "the player lies down in the bed (" + status + ")");
    }

    private void blastChecks(WorldServer world, EntityPlayerMP player, int px, int y, int pz) {
        EntityZombie plain = new EntityZombie(world);
        EntityZombie armored = new EntityZombie(world);
        // Entity equipment slots 1 to 4 are filled from blastArmor; the player's armor array below
        // uses indexes 0 to 3, hence slot - 1.
        for (int slot = 1; slot <= 4; slot++) {
            armored.func_70062_b(slot, blastArmor(slot));
        }
        // Each zombie stands 20 blocks along +x from the player, and the armored one 20 blocks
        // further along z, so each blast reaches only its own zombie.
        double plainPush = pushOf(world, plain, px + 20.5, y, pz + 0.5);
        double armoredPush = pushOf(world, armored, px + 20.5, y, pz + 20.5);
        // Thresholds are on horizontal push: above 0.15 for the bare zombie and below 0.02 with
        // full armor.
        check(plainPush > 0.15, "an explosion pushes a zombie (" + format(plainPush) + ")");
        check(armoredPush < 0.02, "four pieces of Blast Protection IV stop a zombie's explosion push ("
                + format(armoredPush) + ")");

        // The player's push is measured once in Blast Protection IV armor and once bare; the real armor is
        // restored afterwards.
        ItemStack[] saved = (ItemStack[]) player.field_71071_by.field_70460_b.clone();
        try {
            for (int slot = 1; slot <= 4; slot++) {
                player.field_71071_by.field_70460_b[slot - 1] = blastArmor(slot);
            }
            // Measured with armor first and then bare, so one setup serves both measurements.
            double shielded = playerPush(world, player);
            for (int slot = 0; slot < 4; slot++) {
                player.field_71071_by.field_70460_b[slot] = null;
            }
            double bare = playerPush(world, player);
            check(bare > 0.1, "an explosion sends the player a push (" + format(bare) + ")");
            check(shielded < 0.02,
                    "with four pieces of Blast Protection IV the player's push is gone (" + format(shielded) + ")");
        } finally {
            // The saved four pieces go back even when a measurement throws.
            System.arraycopy(saved, 0, player.field_71071_by.field_70460_b, 0, 4);
        }
    }

    /**
     * Picks a different armor item for each slot; slot 4 and any other value get the last item.
     */
    private static ItemStack blastArmor(int slot) {
        ItemStack armor = new ItemStack(slot == 1 ? Items.field_151167_ab
                : slot == 2 ? Items.field_151165_aa : slot == 3 ? Items.field_151030_Z : Items.field_151028_Y);
        armor.func_77966_a(Enchantment.field_77327_f, BLAST_IV);
        return armor;
    }

    private static double pushOf(WorldServer world, EntityZombie zombie, double x, double y, double z) {
        zombie.func_70012_b(x, y, z, 0.0F, 0.0F);
        world.func_72838_d(zombie);
        // Horizontal motion is zeroed after spawning, so the value read afterwards is only the
        // explosion's push.
        zombie.field_70159_w = 0.0;
        zombie.field_70179_y = 0.0;

        // Strength 3 blast two blocks along -x from the zombie and half a block above its feet.
        Explosion blast = new Explosion(world, null, x - 2.0, y + 0.5, z, 3.0F);
        blast.func_77278_a();
        // Horizontal length of the motion; x 0.3 and z 0.4, for example, give 0.5.
        double push = Math.sqrt(zombie.field_70159_w * zombie.field_70159_w + zombie.field_70179_y * zombie.field_70179_y);
        zombie.func_70106_y();
        return push;
    }

    private static double playerPush(WorldServer world, EntityPlayerMP player) {
        // Blast two blocks west of the player, half a block above the feet; returns -1 if no push was recorded.
        Explosion blast = new Explosion(world, null, player.field_70165_t - 2.0,
                player.field_70121_D.field_72338_b + 0.5, player.field_70161_v, 3.0F);
        blast.func_77278_a();
        // The player's push is read from the explosion's map keyed by player, not from the
        // player's motion.
        Object push = blast.func_77277_b().get(player);
        return push instanceof Vec3 ? ((Vec3) push).func_72433_c() : -1.0;
    }

    private void thornsChecks(WorldServer world, EntityPlayerMP player, int px, int y, int pz) {
        // Armor is saved and put back in finally, so the Thorns chestplate never stays on the
        // player.
        ItemStack[] saved = (ItemStack[]) player.field_71071_by.field_70460_b.clone();
        try {
            ItemStack chest = new ItemStack(Items.field_151163_ad);
            chest.func_77966_a(Enchantment.field_92091_k, THORNS_X);
            // Armor index 2 takes the chestplate; the other pieces are left as they were.
            player.field_71071_by.field_70460_b[2] = chest;

            EntityWolf wolf = new EntityWolf(world);
            // Attackers stand 14.5 blocks along -x from the player, spaced 4 blocks apart along z
            // so each case has its own spot.
            thornsCase(world, player, wolf, px - 14.5, y, pz, () -> wolf.func_70652_k(player), "a wolf's bite");

            EntityIronGolem golem = new EntityIronGolem(world);
            thornsCase(world, player, golem, px - 14.5, y, pz + 4, () -> golem.func_70652_k(player),
                    "an iron golem's blow");

            EntityBlaze blaze = new EntityBlaze(world);
            // The blaze case builds a fireball damage source with the blaze as its owner and hurts
            // the player for 5 directly.
            thornsCase(world, player, blaze, px - 14.5, y, pz + 8, () ->
                    player.func_70097_a(DamageSource.func_76362_a(new EntitySmallFireball(world), blaze), 5.0F),
                    "a blaze's fireball");

            // Control: a zombie's melee goes through vanilla's own Thorns path and must still count once.
            EntityZombie zombie = new EntityZombie(world);
            thornsCase(world, player, zombie, px - 14.5, y, pz + 12, () -> zombie.func_70652_k(player),
                    "a zombie's melee (vanilla's own path, not doubled)");
        } finally {
            System.arraycopy(saved, 0, player.field_71071_by.field_70460_b, 0, 4);
        }
    }

    private void thornsCase(WorldServer world, EntityPlayerMP player, EntityLiving attacker, double x, double y,
                            double z, Runnable attack, String what) {
        attacker.func_70012_b(x, y, z, 0.0F, 0.0F);
        world.func_72838_d(attacker);
        // Zeroed before every attack, so each case starts from the same player state.
        player.field_70172_ad = 0;
        thornsWatched = attacker;
        thornsHits = 0;
        // LivingHurtEvent fires during this call on the server thread, so thornsHits is final once
        // it returns.
        attack.run();
        thornsWatched = null;
        // Exactly one is required: 0 means Thorns did not answer and 2 means it fired twice.
        check(thornsHits == 1, "Thorns answers " + what + " once (" + thornsHits + ")");
        attacker.func_70106_y();
    }

    /** Counts "thorns" damage whose target is the watched attacker. */
    @SubscribeEvent
    public void onLivingHurt(LivingHurtEvent event) {
        // Compares the damage type string, so only damage typed "thorns" on the watched attacker
        // counts.
        if (thornsWatched != null && event.entityLiving == thornsWatched
                && "thorns".equals(event.source.func_76355_l())) {
            thornsHits++;
        }
    }

    /** An Efficiency III iron axe must break a ladder like planks, on and off the ground, and a bare hand must
     * still harvest a ladder. */
    private void ladderChecks(EntityPlayerMP player) {
        // The held stack is saved and put back in finally, so the axe and the empty hand are only
        // temporary.
        ItemStack held = player.field_71071_by.func_70448_g();
        try {
            ItemStack axe = new ItemStack(Items.field_151036_c);
            axe.func_77966_a(Enchantment.field_77349_p, 3);
            player.field_71071_by.func_70299_a(player.field_71071_by.field_70461_c, axe);
            // The flag is set true, false, then true around the three speed reads; the check
            // messages call these on and off the ground.
            player.field_70122_E = true;
            // All reads use metadata 0 at coordinates 0, -1, 0.
            float ladder = player.getBreakSpeed(Blocks.field_150468_ap, false, 0, 0, -1, 0);
            float planks = player.getBreakSpeed(Blocks.field_150344_f, false, 0, 0, -1, 0);
            player.field_70122_E = false;
            float airborne = player.getBreakSpeed(Blocks.field_150468_ap, false, 0, 0, -1, 0);
            player.field_70122_E = true;
            // The ladder must match planks within 0.01 and exceed 15.9.
            check(Math.abs(ladder - planks) < 0.01F && ladder > 15.9F,
                    "an Efficiency III iron axe breaks a ladder like planks (" + ladder + " vs " + planks + ")");
            // Off the ground the speed must be a fifth; a ladder speed of 16.0, for example, must
            // read 3.2.
            check(Math.abs(airborne - ladder / 5.0F) < 0.01F,
                    "and five times slower off the ground, like planks (" + airborne + ")");

            // The hand is emptied before the harvest check, so it tests a bare hand.
            player.field_71071_by.func_70299_a(player.field_71071_by.field_70461_c, null);
            check(ForgeHooks.canHarvestBlock(Blocks.field_150468_ap, player, 0),
                    "a bare hand still harvests a ladder (speed " + player.getBreakSpeed(Blocks.field_150468_ap,
                            false, 0, 0, -1, 0) + ")");
        } finally {
            player.field_71071_by.func_70299_a(player.field_71071_by.field_70461_c, held);
        }
    }

    private void sleepCheck() {
        EntityPlayerMP player = player();
        WorldServer world = (WorldServer) player.field_70170_p;
        WorldInfo info = world.func_72912_H();
        // Read before any check so the value reported is the one the skip left.
        int rainTime = info.func_76083_p();
        check(!player.func_70608_bn(), "the percentage-sleep vote woke the player");
        check(!info.func_76059_o(), "the skip stopped the rain");
        // A timer still near 5000, for example 4900, means it only counted down and fails; 0 or
        // anything above 5000 passes.
        check(rainTime == 0 || rainTime > RAIN_TIME_BEFORE, "and reset the rain timer instead of leaving it to"
                + " switch the rain back on (" + rainTime + ")");
        // The bed blocks placed by sleepSetUp are passed to func_147468_f once the checks are
        // done.
        world.func_147468_f(bedX, bedY, bedZ + 1);
        world.func_147468_f(bedX, bedY, bedZ);
    }

    private static String format(double value) {
        // Three decimals, so 0.1234 prints as 0.123.
        return String.format("%.3f", value);
    }

    private static EntityPlayerMP player() {
        // Takes the first entry in the server's player list, the single player of this
        // singleplayer run; an empty list throws inside the task and is reported by onServer.
        return (EntityPlayerMP) MinecraftServer.func_71276_C().func_71203_ab().field_72404_b.get(0);
    }

    /**
     * Server-side failures are written to the report but do not stop the run, since next has
     * already moved the step on.
     */
    private void onServer(Runnable task) {
        ServerThreadUtil.addScheduledTask(() -> {
            try {
                task.run();
            } catch (Throwable failure) {
                report.add("EXCEPTION on the server thread: " + failure);
                for (StackTraceElement frame : failure.getStackTrace()) {
                    report.add("    at " + frame);
                }
            }
        });
    }

    private void check(boolean ok, String text) {
        (ok ? passed : failed).incrementAndGet();
        report.add((ok ? "PASS " : "FAIL ") + text);
    }

    private void next(int ticks) {
        step++;
        wait = ticks;
    }

    /**
     * The step is set to -1 first, so no later tick re-enters the state machine during shutdown.
     */
    private void finish() {
        step = -1;
        MinecraftForge.EVENT_BUS.unregister(this);
        if (previousDifficulty != null) {
            mc.field_71474_y.field_74318_M = previousDifficulty;
        }
        // The summary line goes at the top of the report, ahead of the step lines.
        report.add(0, "RESULT: " + passed.get() + " passed, " + failed.get() + " failed");
        try {
            PrintWriter out = new PrintWriter(new OutputStreamWriter(
                    new FileOutputStream(new File(mc.field_71412_D, REPORT)), "UTF-8"));
            for (String line : report) {
                out.println(line);
            }
            out.close();
        } catch (Exception ignored) {
        }
        // Deleting the marker keeps the next launch from starting the test again; if the delete
        // fails it is retried when the JVM exits.
        if (!marker.delete()) {
            marker.deleteOnExit();
        }
        // The world is left and the main menu shown before the final call, which quits the game.
        if (mc.field_71441_e != null) {
            mc.field_71441_e.func_72882_A();
            mc.func_71403_a(null);
            mc.func_147108_a(new GuiMainMenu());
        }
        mc.func_71400_g();
    }
}
