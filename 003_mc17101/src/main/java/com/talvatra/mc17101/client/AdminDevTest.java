/*
 * Runs an automated end-to-end check of the admin logging and commands, but only when a marker
 * file exists at startup. onClientTick counts down a tick delay and then calls advance, a step
 * machine that opens a world, sets it up, and hands the play actions, the boss/pet/command checks
 * and the read-back to the server thread through server(). check() records PASS or FAIL lines from
 * the server thread into the concurrent lines list, and finish() moves them into report under a
 * totals header, writes the report file, deletes the marker and ends the run. Fields such as name,
 * px..pz and the TNT counts are written by one server task and read by later ones, so the order of
 * the steps matters.
 */
package com.talvatra.mc17101.client;

import com.talvatra.mc17101.command.CommandAudit;
import com.talvatra.mc17101.command.CommandTps;
import com.talvatra.mc17101.handler.admin.AdminLog;
import com.talvatra.mc17101.handler.admin.AdminSummary;
import com.talvatra.mc17101.handler.admin.GriefLogger;
import com.talvatra.mc17101.handler.admin.LoginLogger;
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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGameOver;
import net.minecraft.client.gui.GuiMainMenu;
import net.minecraft.command.CommandBase;
import net.minecraft.command.CommandHandler;
import net.minecraft.command.ICommandSender;
import net.minecraft.enchantment.Enchantment;
import net.minecraft.enchantment.EnchantmentData;
import net.minecraft.entity.Entity;
import net.minecraft.entity.boss.EntityWither;
import net.minecraft.entity.item.EntityItem;
import net.minecraft.entity.item.EntityItemFrame;
import net.minecraft.entity.passive.EntityCow;
import net.minecraft.entity.passive.EntityWolf;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.entity.projectile.EntityWitherSkull;
import net.minecraft.init.Blocks;
import net.minecraft.init.Items;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.server.MinecraftServer;
import net.minecraft.tileentity.TileEntityChest;
import net.minecraft.util.ChatComponentText;
import net.minecraft.util.ChatComponentTranslation;
import net.minecraft.util.ChunkCoordinates;
import net.minecraft.util.DamageSource;
import net.minecraft.util.IChatComponent;
import net.minecraft.util.MathHelper;
import net.minecraft.world.World;
import net.minecraft.world.WorldServer;
import net.minecraft.world.WorldSettings;
import net.minecraft.world.WorldType;

/**
 * Self-test for the admin tools, driven by a marker file: once Minecraft
 * reaches the menu, it creates a superflat singleplayer world with commands
 * enabled, and then breaks, drops, runs commands and "logs in" enough for
 * every log category to fire, with the player's real name and position. It
 * reads every line back from the admin log, plus the grief history rebuilt
 * from it after a simulated restart and the output of {@code /audit},
 * {@code /btb summary} and {@code /tps}. Results land in
 * {@code btb_admin_report.txt}, and the game quits on its own.
 */
@SideOnly(Side.CLIENT)
public final class AdminDevTest {

    /**
     * Looked up in the same directory finish writes REPORT to; its presence is the only switch for
     * the test, and finish deletes it so the next launch runs normally.
     */
    private static final String MARKER = "btb_admin_devtest.txt";
    private static final String REPORT = "btb_admin_report.txt";
    /**
     * Passed as both arguments of the world-creation call in step 0.
     */
    private static final String WORLD = "btbadmintest";
    /**
     * Entity-data key read from the Wither; the admin code is expected to add each blast's
     * broken-block count under it.
     */
    private static final String BOSS_BLOCKS = "btbBossBlocksDestroyed";

    private final Minecraft mc = Minecraft.func_71410_x();
    private final File marker;
    /**
     * Touched only on the client thread: exceptions from advance go here directly, and finish
     * appends everything gathered in lines.
     */
    private final List<String> report = new ArrayList<String>();
    /** checks are reported from the server thread, read by the client one */
    private final List<String> lines = new CopyOnWriteArrayList<String>();

    /**
     * Index into advance's switch; each next() moves it on by one, and finish sets it to -1 so
     * onClientTick does nothing more.
     */
    private int step;
    /** ticks left before the next step runs */
    private int wait;
    /**
     * Counts ticks seen with the main menu open, not necessarily in a row; step 0 starts the world
     * at 40.
     */
    private int menuTicks;
    /**
     * passed and failed change under check's lock and are read under the same lock in finish.
     */
    private int passed;
    private int failed;

    /**
     * Written by loggedActions on the server thread; later server tasks read them, and those are
     * scheduled in later steps, so they run after it.
     */
    private String name;
    private int px;
    private int py;
    private int pz;
    private int tntX;
    private int tntY;
    private int tntZ;
    /**
     * Non-air count in the cube around the TNT right after it is lit; step 3 subtracts the count
     * after the fuse has run out to get tntDestroyed.
     */
    private int tntSolidBefore;
    private int tntDestroyed;
    /**
     * The Wither's total after both its own blast and its skull's; readBack looks for this exact
     * number in the BOSS line.
     */
    private long witherBlocks;
    /** set on the server thread once the read-back task has run */
    private volatile boolean readDone;

    /**
     * Only registerIfRequested creates an instance, and only one.
     */
    private AdminDevTest(File marker) {
        this.marker = marker;
    }

    /**
     * Returns without registering when the marker is absent or is a directory, so the tick handler
     * never exists in normal play.
     */
    public static void registerIfRequested() {
        File marker = new File(Minecraft.func_71410_x().field_71412_D, MARKER);
        if (!marker.isFile()) return;
        FMLCommonHandler.instance()
            .bus()
            .register(new AdminDevTest(marker));
    }

    @SubscribeEvent
    public void onClientTick(TickEvent.ClientTickEvent event) {
        // Only the END phase counts, so each client tick advances at most one step; step < 0 means
        // finish has already run.
        if (event.phase != TickEvent.Phase.END || step < 0) return;
        if (wait > 0) {
            wait--;
            return;
        }
        // A throwable from any step is written to the report with its stack and ends the run, so a
        // failing step still produces a report.
        try {
            advance();
        } catch (Throwable t) {
            report.add("EXCEPTION at step " + step + ": " + t);
            for (StackTraceElement element : t.getStackTrace()) {
                report.add("    at " + element);
            }
            finish();
        }
    }

    private void advance() {
        switch (step) {
            case 0:
                // Step 0 keeps returning until 40 ticks have been counted with the main menu
                // showing.
                if (!(mc.field_71462_r instanceof GuiMainMenu)) return;
                if (++menuTicks < 40) return;
                // A fixed seed gives the same world on every run.
                WorldSettings settings = new WorldSettings(
                    6262L,
                    WorldSettings.GameType.SURVIVAL,
                    false,
                    false,
                    WorldType.field_77138_c).func_77166_b();
                mc.func_71371_a(WORLD, WORLD, settings);
                // No wait: step 1 is tried on the next tick and keeps returning until its own
                // conditions hold.
                next(0);
                return;
            case 1:
                // Returns until both client fields are set and no screen is open; only then can
                // the commands below be sent.
                if (mc.field_71441_e == null || mc.field_71439_g == null || mc.field_71462_r != null) return;
                // With mob spawning off, the only cows and wolves present are the ones the test
                // spawns, which the /mobs kill cow counts rely on.
                for (String command : new String[] { "/gamerule doMobSpawning false", "/time set 6000",
                    "/weather clear 1000000", "/gamerule doDaylightCycle false" })
                    mc.field_71439_g.func_71165_d(command);
                mc.field_71439_g.field_71071_by.field_70461_c = 0;
                // Sixty ticks let the commands take effect before the server actions start.
                next(60);
                return;
            case 2:
                // The 110-tick wait that follows outlasts the TNT's 80-tick fuse, so the blast is
                // over when step 3 measures it.
                server(this::loggedActions);
                next(110);
                return;
            case 3:
                // The player dies at the end of this task; the 40-tick wait lets that settle
                // before step 4.
                server(this::bossPetAndCommands);
                next(40);
                return;
            case 4:
                // Handles the death from step 3: when the game-over screen is up or the player is
                // marked dead, the player is restored and the screen cleared before the read-back.
                if (mc.field_71462_r instanceof GuiGameOver || mc.field_71439_g.field_70128_L) {
                    mc.field_71439_g.func_71004_bE();
                    mc.func_147108_a(null);
                }
                next(60);
                return;
            case 5:
                // Two tasks in order: the flag task runs only after readBack has finished, and
                // server() catches any exception in readBack, so the flag is still set.
                server(this::readBack);
                server(() -> readDone = true);
                // The default branch runs finish() once this wait is over and the read-back has run.
                next(10);
                return;
            default:
                if (!readDone) return;
                finish();
                return;
        }
    }

    // ----- the play actions -----

    private void loggedActions() {
        // Runs on the server thread in step 2, doing every logged action in one go and recording
        // the name and block position that later checks compare log lines against.
        EntityPlayerMP player = player();
        WorldServer world = (WorldServer) player.field_70170_p;
        MinecraftServer server = MinecraftServer.func_71276_C();
        name = player.func_70005_c_();
        // where the server believes the player is
        px = MathHelper.func_76128_c(player.field_70165_t);
        py = MathHelper.func_76128_c(player.field_70121_D.field_72338_b);
        pz = MathHelper.func_76128_c(player.field_70161_v);

        // a stand-in /login command, so the password censoring can be checked
        ((CommandHandler) server.func_71187_D()).func_71560_a(new CommandBase() {

            public String func_71517_b() {
                return "login";
            }

            public String func_71518_a(ICommandSender sender) {
                return "/login <password>";
            }

            public boolean func_71519_b(ICommandSender sender) {
                return true;
            }

            public void func_71515_b(ICommandSender sender, String[] args) {}
        });
        // /tps runs before /login so both appear as CMD lines; readBack expects "<name> ran: /tps"
        // and "ran: /login ***".
        server.func_71187_D()
            .func_71556_a(player, "/tps");
        // readBack fails if any line of the day's log contains this argument, whatever its
        // category.
        server.func_71187_D()
            .func_71556_a(player, "/login hunter2");

        // a newline in a logged value must not start a line of its own, even
        // with a forged timestamp
        AdminLog.log("TEST", "first\n[2000-01-01 00:00:00] [XRAY] Forged line");

        // a chest with contents in it...
        world.func_147449_b(px + 2, py, pz + 2, Blocks.field_150486_ae);
        // Slot 0 gets 5 of one item and slot 1 gets 3 of another, in the order readBack expects as
        // "containing 5x ..., 3x ...".
        TileEntityChest chest = (TileEntityChest) world.func_147438_o(px + 2, py, pz + 2);
        chest.func_70299_a(0, new ItemStack(Items.field_151045_i, 5));
        chest.func_70299_a(1, new ItemStack(Blocks.field_150347_e, 3));
        // ...and an empty one, which must NOT be logged
        world.func_147449_b(px + 2, py, pz - 2, Blocks.field_150486_ae);
        // Both chests are broken by the same player call used for the ore below; readBack requires
        // exactly one BREAK line, the one for the filled chest at px+2, py, pz+2.
        player.field_71134_c.func_73084_b(px + 2, py, pz + 2);
        player.field_71134_c.func_73084_b(px + 2, py, pz - 2);

        // ten diamond ore behind twenty stone: the X-RAY pattern. The pick
        // has Silk Touch, so that is logged too.
        ItemStack pick = new ItemStack(Items.field_151046_w);
        pick.func_77966_a(Enchantment.field_77348_q, 1);
        // Inventory is emptied first and the pick goes into slot 0, the index clearInventory
        // resets to, so every break below uses it.
        clearInventory(player);
        player.field_71071_by.func_70299_a(0, pick);
        // Twenty stone at x = px-3 are each placed then broken, then ten ore at x = px-5; this
        // 20:10 ratio is what XRAY must report as "2 per diamond".
        for (int i = 0; i < 20; i++) {
            world.func_147449_b(px - 3, py, pz - 10 + i, Blocks.field_150348_b);
            player.field_71134_c.func_73084_b(px - 3, py, pz - 10 + i);
        }
        for (int i = 0; i < 10; i++) {
            world.func_147449_b(px - 5, py, pz - 5 + i, Blocks.field_150482_ag);
            player.field_71134_c.func_73084_b(px - 5, py, pz - 5 + i);
        }

        // an enchanted book DROPPED on the ground - the VALUABLE log
        ItemStack book = new ItemStack(Items.field_151134_bR);
        Items.field_151134_bR.func_92115_a(book, new EnchantmentData(Enchantment.field_77338_j, 1));
        player.func_71019_a(book, false);

        // TNT: placed and ignited by the player, so its blast is
        // attributable to them
        tntX = px + 12;
        tntY = py;
        tntZ = pz;
        clearInventory(player);
        player.field_71071_by.func_70299_a(0, new ItemStack(Blocks.field_150335_W));
        // Aimed at the block beneath with face 1, so the TNT ends up at tntY where readBack
        // expects "placed TNT"; the next use of slot 0 targets the TNT block itself, logged as
        // "ignited TNT".
        player.field_71134_c
            .func_73078_a(player, world, player.field_71071_by.func_70448_g(), tntX, tntY - 1, tntZ, 1, 0.5F, 1.0F, 0.5F);
        player.field_71071_by.func_70299_a(0, new ItemStack(Items.field_151033_d));
        player.field_71134_c
            .func_73078_a(player, world, player.field_71071_by.func_70448_g(), tntX, tntY, tntZ, 1, 0.5F, 1.0F, 0.5F);
        clearInventory(player);
        // Counted after lighting but well before the fuse runs out, so the difference taken in
        // step 3 is only what the blast removed.
        tntSolidBefore = solidBlocks(world, tntX, tntY, tntZ);
    }

    /**
     * Runs on the server thread in step 3, 110 ticks after loggedActions, and depends on the name,
     * position and TNT fields that task set.
     */
    private void bossPetAndCommands() {
        EntityPlayerMP player = player();
        WorldServer world = (WorldServer) player.field_70170_p;
        MinecraftServer server = MinecraftServer.func_71276_C();

        // GRIEF line count before the Wither exists; compared after its blasts and death to show
        // none of them reached GRIEF.
        int griefBefore = category("GRIEF").size();
        // read the TNT's damage back before the Wither's blasts
        tntDestroyed = tntSolidBefore - solidBlocks(world, tntX, tntY, tntZ);

        // a Wither near the player
        EntityWither wither = new EntityWither(world);
        wither.func_70012_b(px + 24.5, py + 6, pz + 24.5, 0.0F, 0.0F);
        world.func_72838_d(wither);
        // a blast that breaks blocks is counted on the boss...
        int before = solidBlocks(world, px + 24, py - 1, pz + 24);
        // Exploding at py - 1 puts the blast in the ground so it has blocks to break, and passing
        // the Wither as the source lets the admin code credit it.
        world.func_72885_a(wither, px + 24.5, py - 1, pz + 24.5, 3.0F, false, true);
        int blast = before - solidBlocks(world, px + 24, py - 1, pz + 24);
        long afterBlast = wither.getEntityData()
            .func_74763_f(BOSS_BLOCKS);
        // Passes only on an exact match, e.g. 12 broken and 12 counted; any count above what
        // actually disappeared fails.
        check("a Wither's blast counts the blocks it really broke", blast > 0 && afterBlast == blast,
            "counted " + afterBlast + ", broke " + blast);

        // ...and one in mid-air adds nothing
        world.func_72885_a(wither, px + 24.5, py + 40, pz + 24.5, 3.0F, false, true);
        long afterAir = wither.getEntityData()
            .func_74763_f(BOSS_BLOCKS);
        check("a blast in mid-air counts nothing", afterAir == afterBlast, "counted " + (afterAir - afterBlast));

        // a skull's blast is counted on the Wither that shot it
        EntityWitherSkull skull = new EntityWitherSkull(world, wither, 0.0D, 0.0D, 0.0D);
        before = solidBlocks(world, px + 32, py - 1, pz + 24);
        world.func_72885_a(skull, px + 32.5, py - 1, pz + 24.5, 3.0F, false, true);
        int skullBlast = before - solidBlocks(world, px + 32, py - 1, pz + 24);
        // Kept for readBack, e.g. 12 from the first blast plus 9 from the skull gives 21, and the
        // BOSS line must read "- it destroyed 21 blocks".
        witherBlocks = wither.getEntityData()
            .func_74763_f(BOSS_BLOCKS);
        check(
            "its skull's blast is counted on the Wither too",
            skullBlast > 0 && witherBlocks == afterBlast + skullBlast,
            "counted " + (witherBlocks - afterBlast) + ", broke " + skullBlast);

        // Damage is sourced from the player, which makes readBack expect "A Wither was killed by
        // <name>".
        wither.func_70097_a(DamageSource.func_76365_a(player), 1000.0F);
        check("the Wither died", wither.func_110143_aJ() <= 0.0F, "health " + wither.func_110143_aJ());
        // a boss's explosions must not be written into GRIEF
        check(
            "a boss's explosions are not written as GRIEF",
            category("GRIEF").size() == griefBefore,
            (category("GRIEF").size() - griefBefore) + " new GRIEF lines");

        // a wolf with a name and an owner
        EntityWolf wolf = new EntityWolf(world);
        wolf.func_70012_b(px + 6.5, py, pz - 6.5, 0.0F, 0.0F);
        // Tamed, owned by the player's UUID string and named, which together make readBack expect
        // "<name>'s Wolf \"Rex\": " in PET.
        wolf.func_70903_f(true);
        wolf.func_152115_b(player.func_110124_au()
            .toString());
        wolf.func_94058_c("Rex");
        world.func_72838_d(wolf);
        // Killed after being added to the world, so its death is the PET event.
        wolf.func_70097_a(DamageSource.field_76377_j, 1000.0F);

        // These run before the player's death at the end of this method, while the player can
        // still place items and run commands.
        sweeps(player, world, server);
        gameModeSwitch(player, server);

        // DEATH with the carried valuables
        clearInventory(player);
        // Slots 0 and 1 hold 3 and 1 of two items; readBack expects "carrying: 3x ..., 1x ..." in
        // that slot order.
        player.field_71071_by.func_70299_a(0, new ItemStack(Items.field_151045_i, 3));
        player.field_71071_by.func_70299_a(1, new ItemStack(Items.field_151048_u));
        // The resulting dead state is what step 4 clears up.
        player.func_70097_a(DamageSource.field_76380_i, 1000.0F);
    }

    /**
     * Checks that each entity-clearing command removes loose items and unnamed mobs but keeps the
     * hung item frame, reading spared entities through Capture.spared().
     */
    private void sweeps(EntityPlayerMP player, WorldServer world, MinecraftServer server) {
        // an item frame hung on a stone, holding a diamond
        world.func_147449_b(px + 4, py, pz - 4, Blocks.field_150348_b);
        // Used on face 3 of the stone; the hung frame is then found by searching the world rather
        // than from a return value.
        player.field_71071_by.func_70299_a(0, new ItemStack(Items.field_151160_bD));
        player.field_71134_c
            .func_73078_a(player, world, player.field_71071_by.func_70448_g(), px + 4, py, pz - 4, 3, 0.5F, 0.5F, 1.0F);
        EntityItemFrame frame = null;
        // Scans every loaded entity and keeps the last item frame whose distance value to (px+4.5,
        // py+0.5, pz-3.5), beside the stone's +z face, is under 4.0.
        for (Object candidate : world.field_72996_f) {
            if (candidate instanceof EntityItemFrame
                && ((Entity) candidate).func_70092_e(px + 4.5, py + 0.5, pz - 3.5) < 4.0D)
                frame = (EntityItemFrame) candidate;
        }
        check("an item frame hung on the stone", frame != null, "");
        // Without a frame the remaining sweep checks are skipped; gameModeSwitch and the death
        // still run afterwards.
        if (frame == null) return;
        // Gives the frame a stack, so the later checks can require func_82335_i() to still be
        // non-null.
        frame.func_82334_a(new ItemStack(Items.field_151045_i));

        // a dropped item in the player's chunk, on the side away from the player
        int chunkX = px >> 4;
        int chunkZ = pz >> 4;
        int itemX = (px & 15) < 8 ? (chunkX * 16) + 14 : (chunkX * 16) + 1;
        int itemZ = (pz & 15) < 8 ? (chunkZ * 16) + 14 : (chunkZ * 16) + 1;
        EntityItem chunkItem = dropCobble(world, itemX + 0.5D, py + 0.5D, itemZ + 0.5D);
        // Run as the player, so the item in the player's own chunk is the one that must disappear.
        server.func_71187_D()
            .func_71556_a(player, "/killchunk item");
        check(
            "/killchunk item removes dropped items but not the item frame",
            chunkItem.field_70128_L && !frame.field_70128_L && frame.func_82335_i() != null,
            "item dead " + chunkItem.field_70128_L + ", frame dead " + frame.field_70128_L);

        // chunkItem is already dead, so a fresh item is needed for this command.
        EntityItem stray = dropCobble(world, px - 8.5D, py + 0.5D, pz + 8.5D);
        // A Capture sender keeps the replies for the detail text and the spared count.
        Capture capture = new Capture();
        server.func_71187_D()
            .func_71556_a(capture, "/mobs kill item");
        check(
            "/mobs kill item leaves item frames alone",
            stray.field_70128_L && !frame.field_70128_L && frame.func_82335_i() != null,
            capture.text());
        // The frame must survive and exactly one entity be reported spared: the frame itself.
        capture = new Capture();
        server.func_71187_D()
            .func_71556_a(capture, "/mobs kill itemframe");
        check(
            "/mobs kill itemframe spares the hanging frame and says so",
            !frame.field_70128_L && capture.spared() == 1,
            capture.text());

        // a plain and a named cow: the named one is spared unless forced
        EntityCow plain = cow(world, px - 6.5D, pz + 6.5D, null);
        // Both cows stand at the player's height; only the named one should be counted as spared.
        EntityCow named = cow(world, px - 8.5D, pz + 6.5D, "Bessie");
        capture = new Capture();
        server.func_71187_D()
            .func_71556_a(capture, "/mobs kill cow");
        check(
            "/mobs kill cow spares the named cow",
            plain.field_70128_L && !named.field_70128_L && capture.spared() == 1,
            capture.text());
        // The force argument must remove the named cow that the plain command kept.
        server.func_71187_D()
            .func_71556_a(new Capture(), "/mobs kill cow force");
        check("force removes the named cow too", named.field_70128_L, "");

        // Both earlier items are dead, so a third one is dropped for /debugentities.
        EntityItem another = dropCobble(world, px + 8.5D, py + 0.5D, pz + 8.5D);
        server.func_71187_D()
            .func_71556_a(new Capture(), "/debugentities kill item");
        check(
            "/debugentities kill item leaves the item frame alone",
            another.field_70128_L && !frame.field_70128_L,
            "item dead " + another.field_70128_L + ", frame dead " + frame.field_70128_L);

        clearInventory(player);
    }

    /**
     * Sets the fall distance to 30 between /g c and /g s, so the check shows the switch back reset
     * it to 0 and left the player in survival.
     */
    private void gameModeSwitch(EntityPlayerMP player, MinecraftServer server) {
        // switching back to survival must reset the fall distance built up
        server.func_71187_D()
            .func_71556_a(player, "/g c");
        player.field_70143_R = 30.0F;
        server.func_71187_D()
            .func_71556_a(player, "/g s");
        check(
            "/g clears the fall distance when switching to survival",
            player.field_70143_R == 0.0F && player.field_71134_c.func_73081_b() == WorldSettings.GameType.SURVIVAL,
            "fall " + player.field_70143_R + ", mode " + player.field_71134_c.func_73081_b());
    }

    // ----- read everything back -----

    private void readBack() {
        // Runs on the server thread in step 5; both loggers are flushed first so the reads below
        // see what the earlier steps logged.
        AdminLog.flush(3000L);
        LoginLogger.flush(3000L);
        List<String> today = AdminLog.readRecentDays(1);

        boolean forged = false;
        boolean testLine = false;
        boolean password = false;
        for (String line : today) {
            // A line starting with the forged timestamp means the newline split the value;
            // testLine also requires "Forged line" on the same line as "[TEST] first".
            if (line.startsWith("[2000-01-01")) forged = true;
            if (line.contains("[TEST] first") && line.contains("Forged line")) testLine = true;
            if (line.contains("hunter2")) password = true;
        }
        check("a newline in logged text cannot forge a line", !forged && testLine, "");

        // LOGIN must carry the position
        check(
            "LOGIN is logged with the position",
            !category("LOGIN").isEmpty() && category("LOGIN").get(0)
                .contains(name + " at "),
            String.valueOf(category("LOGIN")));
        // The login history must hold at least one entry for the player, read from the 5 most
        // recent.
        check("the login history holds the login", !LoginLogger.INSTANCE.getByPlayer(name, 5)
            .isEmpty(), "");

        // CMD: the command with its arguments - and never the argument of a
        // command that has a password
        List<String> commands = category("CMD");
        check(
            "CMD logs a player's command, and /login without its password",
            contains(commands, name + " ran: /tps") && contains(commands, "ran: /login ***") && !password,
            String.valueOf(commands));

        // Exactly one BREAK line, naming the filled chest's coordinates and both stacks.
        List<String> breaks = category("BREAK");
        check(
            "BREAK logs a chest broken with its contents, and not an empty one",
            breaks.size() == 1 && breaks.get(0)
                .contains(name + " broke a chest at " + (px + 2) + ", " + py + ", " + (pz + 2))
                && breaks.get(0)
                    .contains("containing 5x " + named(Items.field_151045_i) + ", 3x "
                        + named(Item.func_150898_a(Blocks.field_150347_e))),
            String.valueOf(breaks));

        // every broken ore logs, marked as mined with Silk Touch
        int silk = 0;
        // One DIAMOND line per broken ore, so exactly 10 must carry the Silk Touch marker.
        for (String line : category("DIAMOND")) if (line.contains(name + " mined diamond ore (Silk Touch)")) silk++;
        check("DIAMOND logs each ore mined, with the Silk Touch", silk == 10, silk + " lines");
        check(
            "XRAY flags ten ores behind twenty stone",
            contains(category("XRAY"), name + " found 10 diamond ore while breaking only 20 stone/dirt/gravel (2 per diamond)"),
            String.valueOf(category("XRAY")));

        check(
            "VALUABLE logs an enchanted book dropped",
            contains(category("VALUABLE"), name + " dropped 1x " + named(Items.field_151134_bR)),
            String.valueOf(category("VALUABLE")));

        // GRIEF: the TNT, hung on the player, with the coordinates it was
        // actually placed at
        List<String> grief = category("GRIEF");
        // Current lines end in "(Overworld)", while grieflogAfterRestart also feeds the older
        // "(dim 0)" form; a tntDestroyed of 33 must then appear as "destroyed 33 block", matching
        // "block" or "blocks".
        String at = " at " + tntX + ", " + tntY + ", " + tntZ + " (Overworld)";
        check(
            "GRIEF logs the TNT placed, lit and its blast, all on the player",
            contains(grief, name + " placed TNT" + at) && contains(grief, name + " ignited TNT" + at)
                && contains(grief, name + " caused a TNT explosion that destroyed "),
            String.valueOf(grief));
        // and the number says what was broken, not what was flung around
        check(
            "the TNT line counts only the blocks it really broke",
            tntDestroyed > 0 && contains(grief, "destroyed " + tntDestroyed + " block"),
            "broke " + tntDestroyed);

        // The "it destroyed" count must equal witherBlocks as measured in step 3.
        List<String> boss = category("BOSS");
        check(
            "BOSS logs the Wither's spawn and its death with the blocks it destroyed",
            contains(boss, "A Wither spawned at ") && contains(boss, "A Wither was killed by " + name + " at ")
                && contains(boss, " - it destroyed " + witherBlocks + " blocks"),
            String.valueOf(boss));

        // PET and DEATH
        check(
            "PET logs the named tame wolf with its owner",
            contains(category("PET"), name + "'s Wolf \"Rex\": "),
            String.valueOf(category("PET")));
        // The carried stacks must appear in slot order, with display names taken from named().
        check(
            "DEATH logs the valuables the player carried",
            contains(category("DEATH"), " - carrying: 3x " + named(Items.field_151045_i) + ", 1x " + named(Items.field_151048_u)),
            String.valueOf(category("DEATH")));

        // the grief history must come back after a server restart
        grieflogAfterRestart();

        auditSummaryTps(today);
    }

    /**
     * Writes two GRIEF lines by hand, clears the in-memory history and rebuilds it from the admin
     * log as a restart would; the player's own entries must come back as three: placed, ignited
     * and the explosion.
     */
    private void grieflogAfterRestart() {
        // the (dim 0) form is the older log format; both have to read back
        AdminLog.log("GRIEF", "Legacyman placed LAVA at 10, 20, 30 (dim 0)");
        AdminLog.log("GRIEF", "Unknown caused an explosion that destroyed 3 blocks at 1, 2, 3 (dim 0)");
        AdminLog.flush(3000L);

        // After the reset, getRecent must return nothing, so whatever follows can only come from
        // the log.
        GriefLogger.INSTANCE.resetSession();
        check("the in-memory grief history is empty after a restart", GriefLogger.INSTANCE.getRecent(10)
            .isEmpty(), "");
        GriefLogger.INSTANCE.loadFromAdminLog();

        List<GriefLogger.LogEntry> own = GriefLogger.INSTANCE.getByPlayer(name, 10);
        boolean placed = false;
        // The parsed timestamp of the placed entry must fall within the last 300000 ms (five
        // minutes) and not in the future.
        long now = System.currentTimeMillis();
        for (GriefLogger.LogEntry entry : own) {
            if ("placed TNT".equals(entry.action) && entry.x == tntX && entry.y == tntY
                && entry.z == tntZ
                && entry.dimension == 0
                && entry.timestamp <= now
                && now - entry.timestamp < 300000L) placed = true;
        }
        check("/grieflog reads the player's entries back from the admin log", own.size() == 3 && placed, own.size() + " entries");

        // The "(dim 0)" line must read back as dimension 0 with its x of 10.
        List<GriefLogger.LogEntry> legacy = GriefLogger.INSTANCE.getByPlayer("Legacyman", 5);
        check(
            "an older \"(dim 0)\" line reads back too",
            legacy.size() == 1 && legacy.get(0).x == 10 && legacy.get(0).dimension == 0,
            legacy.size() + " entries");
        // lines caused by a mob name "Unknown" and must not count as a player's
        check(
            "mob-caused \"Unknown\" lines stay out",
            GriefLogger.INSTANCE.getByPlayer("Unknown", 5).isEmpty(),
            "");
    }

    /**
     * Calls the command classes directly with a Capture sender instead of going through the
     * server's command handler.
     */
    private void auditSummaryTps(List<String> today) {
        // /audit: one timeline across every category
        Capture audit = new Capture();
        // Arguments are the player's name and a count of 50.
        new CommandAudit().func_71515_b(audit, new String[] { name, "50" });
        String timeline = audit.text();
        boolean all = true;
        for (String tag : new String[] { "[BREAK]", "[DIAMOND]", "[XRAY]", "[VALUABLE]", "[GRIEF]", "[CMD]", "[DEATH]",
            "[LOGIN]" }) if (!timeline.contains(tag)) all = false;
        check("/audit merges every category into the player's timeline", all, timeline.replace('\n', '|'));

        // /btb summary: BREAK and VALUABLE lines count toward the busiest
        // player as well
        List<String> before = Arrays.asList("DIAMOND", "XRAY", "CMD", "POS", "GRIEF", "LOGIN", "LOGOUT");
        List<String> added = Arrays.asList("VALUABLE", "BREAK");
        // Group 1 is the tag in the second brackets and group 2 the message, e.g. "[t] [CMD] P1
        // ran: /tps" gives "CMD" and "P1 ran: /tps".
        Pattern logLine = Pattern.compile("^\\[[^\\]]+\\] \\[([^\\]]+)\\] (.*)$");
        int expected = 0;
        int withoutNew = 0;
        for (String line : AdminLog.readRecentDays(1)) {
            Matcher match = logLine.matcher(line);
            if (match.matches() && match.group(2)
                .startsWith(name + " ")) {
                if (before.contains(match.group(1))) {
                    expected++;
                    withoutNew++;
                } else if (added.contains(match.group(1))) expected++;
            }
        }
        Capture summary = new Capture();
        AdminSummary.print(summary, 1);
        // Reads the number shown after the player's name between the white and gray formatting
        // codes; shown stays -1 when the name is not listed.
        Matcher busiest = Pattern.compile("§f" + Pattern.quote(name) + " §7\\((\\d+)\\)")
            .matcher(summary.text());
        int shown = busiest.find() ? Integer.parseInt(busiest.group(1)) : -1;
        check(
            "/btb summary counts BREAK and VALUABLE lines toward the busiest player",
            shown == expected && expected > withoutNew,
            "shown " + shown + ", expected " + expected + " (" + withoutNew + " before the fix)");

        // /tps must answer with a TPS reading
        Capture tps = new Capture();
        // Any reply containing " TPS" passes.
        new CommandTps().func_71515_b(tps, new String[0]);
        check("/tps answers", tps.text()
            .contains(" TPS"), tps.text());
    }

    // ----- plumbing -----

    /** A command sender whose output is captured instead of cluttering chat. */
    private static final class Capture implements ICommandSender {

        /**
         * Every message sent to this sender, in arrival order.
         */
        private final List<IChatComponent> messages = new ArrayList<IChatComponent>();

        public String func_70005_c_() {
            return "AdminDevTest";
        }

        public IChatComponent func_145748_c_() {
            return new ChatComponentText(func_70005_c_());
        }

        public void func_145747_a(IChatComponent message) {
            messages.add(message);
        }

        /**
         * Grants every permission level, so each command runs.
         */
        public boolean func_70003_b(int level, String command) {
            return true;
        }

        public ChunkCoordinates func_82114_b() {
            return new ChunkCoordinates(0, 0, 0);
        }

        /**
         * Reports the server's first world as the sender's world.
         */
        public World func_130014_f_() {
            return MinecraftServer.func_71276_C().field_71305_c[0];
        }

        /**
         * Joins the messages with newlines; translated ones contribute their key rather than
         * formatted text, e.g. "commands.btb.spared".
         */
        String text() {
            StringBuilder sb = new StringBuilder();
            for (IChatComponent message : messages) {
                if (sb.length() > 0) sb.append('\n');
                sb.append(
                    message instanceof ChatComponentTranslation
                        ? ((ChatComponentTranslation) message).func_150268_i()
                        : message.func_150260_c());
            }
            return sb.toString();
        }

        /**
         * Returns the first format argument of the first "commands.btb.spared" message as the
         * spared count, or -1 when there is none, which fails any check expecting 1.
         */
        int spared() {
            for (IChatComponent message : messages) {
                if (message instanceof ChatComponentTranslation
                    && "commands.btb.spared".equals(
                        ((ChatComponentTranslation) message).func_150268_i()))
                    return (Integer) ((ChatComponentTranslation) message).func_150271_j()[0];
            }
            return -1;
        }
    }

    /**
     * Takes the first entry of the server's player list; in this singleplayer world that is the
     * test's player.
     */
    private static EntityPlayerMP player() {
        return (EntityPlayerMP) MinecraftServer.func_71276_C()
            .func_71203_ab().field_72404_b
                .get(0);
    }

    private static EntityItem dropCobble(World world, double x, double y, double z) {
        EntityItem item = new EntityItem(world, x, y, z, new ItemStack(Blocks.field_150347_e));
        item.field_145804_b = 400;
        world.func_72838_d(item);
        return item;
    }

    private static EntityCow cow(World world, double x, double z, String customName) {
        EntityCow cow = new EntityCow(world);
        // The height uses the same expression loggedActions used for py, so the cows stand on the
        // player's level.
        cow.func_70012_b(x, MathHelper.func_76128_c(player().field_70121_D.field_72338_b), z, 0.0F, 0.0F);
        if (customName != null) cow.func_94058_c(customName);
        world.func_72838_d(cow);
        return cow;
    }

    private static void clearInventory(EntityPlayer player) {
        // Nulls every main inventory slot, then resets the same index field step 1 set.
        for (int i = 0; i < player.field_71071_by.field_70462_a.length; i++) player.field_71071_by.field_70462_a[i] = null;
        player.field_71071_by.field_70461_c = 0;
        player.field_71069_bz.func_75142_b();
    }

    /**
     * Flushes before every read, so each call sees lines logged just before it, as the GRIEF
     * before/after counts require.
     */
    private static List<String> category(String category) {
        AdminLog.flush(3000L);
        return AdminLog.readCategoryLines(category, 1);
    }

    /** Counts the non-air blocks within 8 blocks of a point on every axis. */
    private static int solidBlocks(World world, int cx, int cy, int cz) {
        int count = 0;
        for (int dx = -8; dx <= 8; dx++) for (int dy = -8; dy <= 8; dy++) for (int dz = -8; dz <= 8; dz++) {
            if (cy + dy < 0) continue;
            if (!world.func_147437_c(cx + dx, cy + dy, cz + dz)) count++;
        }
        return count;
    }

    /**
     * The display name of a one-item stack, so expected lines follow the game's own item names.
     */
    private static String named(Item item) {
        return new ItemStack(item).func_82833_r();
    }

    /**
     * True when any line contains the text as a substring, so partial phrases such as "destroyed
     * 33 block" match.
     */
    private static boolean contains(List<String> lines, String expected) {
        for (String line : lines) if (line.contains(expected)) return true;
        return false;
    }

    /** Run on the server thread and survive an exception there too. */
    private void server(final Runnable task) {
        ServerThreadUtil.addScheduledTask(new Runnable() {

            public void run() {
                try {
                    task.run();
                } catch (Throwable t) {
                    lines.add("EXCEPTION on the server thread: " + t);
                    for (StackTraceElement element : t.getStackTrace()) lines.add("    at " + element);
                }
            }
        });
    }

    /**
     * Synchronized with finish's block, so totals and lines are not read while a server-thread
     * check is half done.
     */
    private synchronized void check(String what, boolean ok, String detail) {
        if (ok) passed++;
        else failed++;
        lines.add((ok ? "PASS " : "FAIL ") + what + " (" + detail + ")");
    }

    /**
     * The delay is the number of whole client ticks skipped before the next step is tried.
     */
    private void next(int delay) {
        step++;
        wait = delay;
    }

    /**
     * Setting step to -1 first stops further ticks; the totals header goes in at index 0, above
     * any exception lines already in report.
     */
    private void finish() {
        step = -1;
        synchronized (this) {
            report.addAll(lines);
            lines.clear();
            report.add(0, "RESULT: " + passed + " passed, " + failed + " failed");
        }
        try {
            // A write failure is swallowed, so the marker is still removed and the run still ends.
            PrintWriter out = new PrintWriter(
                new OutputStreamWriter(new FileOutputStream(new File(mc.field_71412_D, REPORT)), "UTF-8"));
            for (String line : report) out.println(line);
            out.close();
        } catch (Exception ignored) {}
        // If the marker cannot be deleted now it is deleted at exit, so the next launch does not
        // run the test again.
        if (!marker.delete()) marker.deleteOnExit();
        mc.func_71400_g();
    }
}
