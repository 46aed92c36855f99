/*
 * Runs a scripted cauldron test when a marker file exists in the game directory. A client-tick
 * handler walks a numbered step machine, and each step may wait a number of ticks before the next
 * one starts. The block interactions run as one task on the server thread. That task writes its
 * results into a thread-safe list, which the client thread drains into the report. Pass and fail
 * counts are shared by both threads through a synchronized tally. finish writes the report,
 * deletes the marker and ends the run, whether it got there through the last step or an exception.
 */
package com.talvatra.mc17101.client;

import com.talvatra.mc17101.block.ModBlocks;
import com.talvatra.mc17101.block.TileEntityDyedCauldron;
import com.talvatra.mc17101.client.recipebook.RecipeEntry;
import com.talvatra.mc17101.client.recipebook.RecipeIndex;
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

import net.minecraft.block.Block;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiMainMenu;
import net.minecraft.entity.passive.EntityPig;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.init.Items;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.server.MinecraftServer;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.MathHelper;
import net.minecraft.util.ScreenShotHelper;
import net.minecraft.world.WorldServer;
import net.minecraft.world.WorldSettings;
import net.minecraft.world.WorldType;

/**
 * In-world proof run for the dye-able cauldron. Armed by a marker file in the
 * game directory: a fixed client-side script that enters a superflat world,
 * does the cauldron interactions on the server thread, checks each against the
 * expected state, photographs the sixteen colours, writes a report and quits.
 */
@SideOnly(value = Side.CLIENT)
public final class CauldronDevTest {

    /**
     * Only whether this file exists matters; its contents are never read.
     */
    private static final String MARKER = "btb_cauldron_devtest.txt";
    private static final String REPORT = "btb_cauldron_report.txt";
    /**
     * Used as both the folder name and the display name of the created world.
     */
    private static final String WORLD = "btbcauldrontest";

    /**
     * Dye item damage and block colour meta use separate numbering, so one colour has two
     * constants (RED_DYE 1, RED 14), and YELLOW_DYE and BLUE share 11 without meaning the same
     * thing.
     */
    private static final int RED_DYE = 1;
    private static final int RED = 14;
    private static final int GREEN_DYE = 2;
    private static final int GREEN = 13;
    private static final int BLUE_DYE = 4;
    private static final int BLUE = 11;
    private static final int YELLOW_DYE = 11;

    /**
     * Set at construction; the instance is only built from registerIfRequested, which already
     * needs this object.
     */
    private final Minecraft mc = Minecraft.func_71410_x();
    private final File marker;
    private final List<String> report = new ArrayList<String>();
    /** Lines produced on the server thread, merged into the report on ours. */
    private final List<String> serverLines = new CopyOnWriteArrayList<String>();

    /**
     * Index of the next case in advance; finish sets it to -1, which stops all further tick
     * handling.
     */
    private int step;
    /**
     * Remaining client ticks to skip before advance runs again, set by next.
     */
    private int wait;
    /**
     * Counts ticks spent on the main menu across calls; it is never reset.
     */
    private int menuTicks;
    private int passed;
    private int failed;
    /**
     * These five are written by runChecks on the server thread, then read on the client thread in
     * later steps and by lineUpColours.
     */
    private EntityPlayerMP player;
    private WorldServer world;
    /**
     * Position of the test cauldron, two blocks along x from the player's floored position.
     */
    private int x;
    private int y;
    private int z;

    private CauldronDevTest(File marker) {
        this.marker = marker;
    }

    public static void registerIfRequested() {
        File marker = new File(Minecraft.func_71410_x().field_71412_D, MARKER);
        // Without the marker nothing is registered, so normal launches are unaffected.
        if (!marker.isFile()) return;
        FMLCommonHandler.instance().bus().register(new CauldronDevTest(marker));
    }

    // sequence ------------------------------------------------------------

    @SubscribeEvent
    public void onClientTick(TickEvent.ClientTickEvent event) {
        // Only the END phase counts, so each client tick moves the script at most once.
        if (event.phase != TickEvent.Phase.END || step < 0) return;
        if (wait > 0) {
            wait--;
            return;
        }
        try {
            advance();
        } catch (Throwable t) {
            // Any throw during a step is written into the report with its stack, and the run still
            // finishes and deletes the marker.
            report.add("EXCEPTION at step " + step + ": " + t);
            for (StackTraceElement e : t.getStackTrace()) report.add("    at " + e);
            finish();
        }
    }

    private void advance() {
        switch (step) {
            case 0: // main menu, then a fresh flat creative world
                // A case that returns without calling next is simply retried on the following
                // tick.
                if (!(mc.field_71462_r instanceof GuiMainMenu)) return;
                // Needs 40 ticks with the main menu showing before the world is created.
                if (++menuTicks < 40) return;
                mc.func_71371_a(WORLD, WORLD,
                    new WorldSettings(5151L, WorldSettings.GameType.CREATIVE, false, false,
                        WorldType.field_77138_c).func_77166_b());
                // The world has been requested, so the next step starts on the very next tick and
                // polls until the world is ready.
                next(0);
                break;
            case 1: // quiet the world, then wait for the server thread
                // Waits until the world and player exist and no screen is open.
                if (mc.field_71441_e == null || mc.field_71439_g == null || mc.field_71462_r != null) return;
                for (String command : new String[] { "/gamerule doMobSpawning false",
                    "/gamerule doDaylightCycle false", "/time set 6000", "/weather clear 100000",
                    "/gamemode 0" }) mc.field_71439_g.func_71165_d(command);
                // Gives the commands 60 ticks to take effect before the checks are scheduled.
                next(60);
                break;
            case 2: // run the checks on the server thread
                ServerThreadUtil.addScheduledTask(() -> {
                    // Errors are caught inside the task because an exception on the server thread
                    // would never reach onClientTick's handler.
                    try {
                        runChecks();
                    } catch (Throwable t) {
                        serverLines.add("EXCEPTION in the server checks: " + t);
                        for (StackTraceElement e : t.getStackTrace())
                            serverLines.add("    at " + e);
                    }
                });
                // The 20 ticks are the time case 3 gives the scheduled checks to run; lines that
                // arrive later still reach the report through finish.
                next(20);
                break;
            case 3: // collect the results, check the recipe book, lay the colour row
                while (!serverLines.isEmpty()) report.add(serverLines.remove(0));
                recipeBookCheck();
                // The colour row is placed by a server task because it writes blocks into the
                // server world that runChecks stored.
                ServerThreadUtil.addScheduledTask(this::lineUpColours);
                mc.field_71439_g.func_71165_d("/gamemode 1");
                next(20);
                break;
            case 4: // fly up and stand back where the whole row is framed
                mc.field_71439_g.field_71075_bZ.field_75100_b = true;
                mc.field_71439_g.func_71016_p();
                mc.field_71439_g.func_71165_d(
                    "/tp @p " + (x + 0.5) + " " + (y + 5) + " " + (z - 7.5));
                next(40);
                break;
            case 5: // face the row, hide the GUI
                // Both the current and previous rotation fields are set, so the view is not
                // blended from the old angle.
                mc.field_71439_g.field_70177_z = mc.field_71439_g.field_70126_B = 0F;
                mc.field_71439_g.field_70125_A = mc.field_71439_g.field_70127_C = 35F;
                mc.field_71474_y.field_74319_N = true;
                next(10);
                break;
            case 6: // the photograph, and the report
                // The picture is taken one step after the GUI is hidden, 10 ticks later.
                ScreenShotHelper.func_148259_a(mc.field_71412_D, "cauldron_colours.png",
                    mc.field_71443_c, mc.field_71440_d, mc.func_147110_a());
                mc.field_71474_y.field_74319_N = false;
                report.add("screenshot cauldron_colours");
                finish();
                break;
            default:
                finish();
        }
    }

    // server thread: everything the block has to do -----------------------

    private void runChecks() {
        // Takes the first player in the server's list, the only one in this single-player run.
        player = (EntityPlayerMP) MinecraftServer.func_71276_C().func_71203_ab().field_72404_b
            .get(0);
        world = (WorldServer) player.field_70170_p;
        x = MathHelper.func_76128_c(player.field_70165_t) + 2;
        // The height comes from the bottom of the player's bounding box, not the entity's y field.
        y = MathHelper.func_76128_c(player.field_70121_D.field_72338_b);
        z = MathHelper.func_76128_c(player.field_70161_v);
        line("player in survival: " + !player.field_71075_bZ.field_75098_d + ", cauldron at "
            + x + " " + y + " " + z);

        // red dye into a full vanilla cauldron
        vanilla(3);
        // One dye is used per click: 5 in hand becomes 4, which gives 16 capacity.
        hold(new ItemStack(Items.field_151100_aR, 5, RED_DYE));
        click();
        check("a red dye turns a full cauldron into a red one with 16 to give",
            dyed() && meta() == 3 && colour() == RED && capacity() == 16 && held().field_77994_a == 4,
            state());
        click();
        click();
        check("two more red dyes load 48", capacity() == 48 && held().field_77994_a == 2, state());
        // After three dyes (48) the fourth click must change nothing, leaving 2 in hand.
        click();
        check("a fourth dye is refused and kept", capacity() == 48 && held().field_77994_a == 2,
            state());

        // glass: colours what it can, the rest comes back
        hold(new ItemStack(Blocks.field_150359_w, 64));
        // With 48 capacity, 64 glass splits into 48 red in the inventory and 16 clear left in the
        // hand.
        click();
        check("64 glass: 16 clear stay in the hand, 48 red in the inventory", held() != null
            && held().func_77973_b() == item(Blocks.field_150359_w) && held().field_77994_a == 16
            && count(item(Blocks.field_150399_cn), RED) == 48,
            "hand " + describe(held()) + ", red glass " + count(item(Blocks.field_150399_cn), RED));
        check("the dye is used up: a vanilla cauldron, empty",
            block() == Blocks.field_150383_bp && meta() == 0, state());

        // wool: the whole stack takes the level
        vanilla(3);
        hold(new ItemStack(Items.field_151100_aR, 1, BLUE_DYE));
        click();
        hold(new ItemStack(Blocks.field_150325_L, 5, 0));
        // Wool takes the whole stack at once: 5 of 16 used leaves 11, and the level stays at 3.
        click();
        check("5 white wool in blue: the whole stack turns blue in the hand, 11 left",
            held() != null && held().func_77960_j() == BLUE && held().field_77994_a == 5
                && capacity() == 11 && meta() == 3,
            "hand " + describe(held()) + ", " + state());

        // a partly used dose survives a save like a chunk save
        NBTTagCompound stored = new NBTTagCompound();
        // Written and read back through the tile entity's own save and load, with no world
        // involved.
        tile().func_145841_b(stored);
        TileEntity reloaded = TileEntity.func_145827_c(stored);
        check("saved and loaded the way a chunk is, the partly used dose keeps 11 and blue",
            reloaded instanceof TileEntityDyedCauldron
                && ((TileEntityDyedCauldron) reloaded).getRemainingCapacity(3) == 11
                && ((TileEntityDyedCauldron) reloaded).getColorMeta() == BLUE,
            reloaded == null ? "nothing loaded" : reloaded.getClass().getSimpleName());

        // a new dye replaces the colour and resets the dose; water is untouched
        hold(new ItemStack(Items.field_151100_aR, 1, GREEN_DYE));
        click();
        check("a green dye replaces the blue: 16 green, water still 3",
            colour() == GREEN && capacity() == 16 && meta() == 3, state());
        hold(new ItemStack(Blocks.field_150325_L, 10, GREEN));
        // Wool already the water's colour must neither change nor use capacity.
        click();
        check("green wool in green water uses nothing", held().field_77994_a == 10
            && held().func_77960_j() == GREEN && capacity() == 16, "hand " + describe(held())
            + ", " + state());

        // carpet: water lost, and the dose
        hold(new ItemStack(Blocks.field_150404_cg, 20, 0));
        // Carpet costs the whole dose and a water level: 16 are coloured, 4 stay white, and the
        // level drops 3 to 2.
        click();
        check("20 white carpets: 16 green in the inventory, 4 white stay in the hand",
            held() != null && held().func_77973_b() == item(Blocks.field_150404_cg) && held().func_77960_j() == 0
                && held().field_77994_a == 4 && count(item(Blocks.field_150404_cg), GREEN) == 16,
            "hand " + describe(held()) + ", green carpets " + count(item(Blocks.field_150404_cg), GREEN));
        check("the dose used, one level gone: a vanilla cauldron at 2",
            block() == Blocks.field_150383_bp && meta() == 2, state());

        // clean water clears the dye in the same action
        hold(new ItemStack(Items.field_151100_aR, 1, YELLOW_DYE));
        click();
        // Recorded before the bucket click, so the check proves the cauldron was dyed first and
        // then cleared.
        boolean yellow = dyed();
        hold(new ItemStack(Items.field_151131_as));
        click();
        check("a water bucket clears yellow water: vanilla cauldron at 3, an empty bucket back",
            yellow && block() == Blocks.field_150383_bp && meta() == 3 && held() != null
                && held().func_77973_b() == Items.field_151133_ar, state() + ", hand " + describe(held()));

        // two red dyes into the refilled cauldron
        hold(new ItemStack(Items.field_151100_aR, 2, RED_DYE));
        click();
        click();
        // Two dyes into a level-3 cauldron should read 32 here; the value is checked after the pig
        // step.
        int full = capacity(); // 32 red, fresh full-water cauldron

        // a burning pig is put out and lowers the water
        EntityPig pig = new EntityPig(world);
        pig.func_70107_b(x + 0.5, y + 0.3, z + 0.5);
        pig.func_70015_d(10);
        // Recorded after setting fire so the check can prove the pig was burning before the
        // contact.
        boolean burning = pig.func_70027_ad();
        // Calls the block's entity-contact method directly rather than moving the pig into the
        // cauldron.
        block().func_149670_a(world, x, y, z, pig);
        // Capacity follows the level: 32 at level 3 becomes 16 at level 2, while the colour stays.
        check("a burning pig: out, water 3 -> 2, red capacity 32 -> 16",
            burning && !pig.func_70027_ad() && dyed() && meta() == 2 && full == 32
                && capacity() == 16, state());
        check("the comparator reads the real water level (2)",
            block().func_149736_g(world, x, y, z, 0) == 2,
            "comparator " + block().func_149736_g(world, x, y, z, 0));

        // orange clay in a clear vanilla cauldron comes out plain
        vanilla(3);
        // Damage 1 is the orange clay being tested; plain clay is counted with damage 0.
        hold(new ItemStack(Blocks.field_150406_ce, 20, 1));
        click();
        check("20 orange clay in clear water: 16 plain in the inventory, 4 orange stay, water 3 -> 2",
            held().field_77994_a == 4 && held().func_77960_j() == 1
                && count(item(Blocks.field_150405_ch), 0) == 16 && block() == Blocks.field_150383_bp
                && meta() == 2,
            "hand " + describe(held()) + ", plain clay " + count(item(Blocks.field_150405_ch), 0)
                + ", " + state());

        // creative keeps the dye but still colours only one dose
        player.field_71075_bZ.field_75098_d = true;
        // The finally block restores survival mode even when a check throws, so later steps and
        // the reset run as before.
        try {
            vanilla(3);
            hold(new ItemStack(Items.field_151100_aR, 1, RED_DYE));
            click();
            check("creative keeps the dye", held() != null && held().field_77994_a == 1 && dyed(),
                state());
            hold(new ItemStack(Blocks.field_150359_w, 20));
            click();
            // Even in creative, a 20-stack is coloured only 16 at a time, costing a level.
            check("creative still colours only 16: 4 clear stay, water 3 -> 2",
                held().field_77994_a == 4 && count(item(Blocks.field_150399_cn), RED) == 16
                    && block() == Blocks.field_150383_bp && meta() == 2,
                "hand " + describe(held()) + ", " + state());
        } finally {
            player.field_71075_bZ.field_75098_d = false;
        }
        // Leaves the inventory empty after the checks.
        hold(null);
    }

    /** A row of the sixteen colours, next to the test cauldron. */
    private void lineUpColours() {
        for (int colour = 0; colour < 16; colour++) {
            // Sixteen cauldrons from x - 8 to x + 7, one row behind the test cauldron, each at
            // level 3.
            int cx = x - 8 + colour;
            world.func_147465_d(cx, y, z + 1, ModBlocks.DYED_CAULDRON, 3, 3);
            TileEntity tile = world.func_147438_o(cx, y, z + 1);
            // The colour is set only when the placed block left the expected tile entity behind.
            if (tile instanceof TileEntityDyedCauldron)
                ((TileEntityDyedCauldron) tile).initialize(colour);
        }
    }

    /** The recipe book should list carpets under a single cauldron entry. */
    private void recipeBookCheck() {
        int carpets = 0;
        for (RecipeEntry entry : RecipeIndex.entries())
            if (entry.kind == RecipeEntry.Kind.CAULDRON && entry.output != null
                && entry.output.func_77973_b() == item(Blocks.field_150404_cg)) carpets++;
        // Zero or more than one matching entry both fail.
        boolean ok = carpets == 1;
        // Runs on the client thread while the server may also be tallying, which is why tally is
        // synchronized.
        tally(ok);
        report.add((ok ? "PASS" : "FAIL")
            + " the recipe book has one cauldron entry for carpets (" + carpets + ")");
    }

    // helpers ---------------------------------------------------------------

    private void vanilla(int level) {
        // The last argument 3 is the same flag value every placement in this class uses.
        world.func_147465_d(x, y, z, Blocks.field_150383_bp, level, 3);
    }

    private void hold(ItemStack stack) {
        // Clears every main inventory slot, so count afterwards sees only items the click
        // produced.
        Arrays.fill(player.field_71071_by.field_70462_a, null);
        player.field_71071_by.field_70462_a[0] = stack;
        // Selecting slot 0 makes the stack just put there the held one.
        player.field_71071_by.field_70461_c = 0;
    }

    private ItemStack held() {
        return player.field_71071_by.func_70448_g();
    }

    private void click() {
        // Every click uses the same side and hit values, with the player as the actor.
        block().func_149727_a(world, x, y, z, player, 1, 0.5F, 1F, 0.5F);
    }

    private Block block() {
        return world.func_147439_a(x, y, z);
    }

    private int meta() {
        return world.func_72805_g(x, y, z);
    }

    private boolean dyed() {
        // Needs both the mod block and its tile entity; the block alone is not enough.
        return block() == ModBlocks.DYED_CAULDRON && tile() != null;
    }

    private TileEntityDyedCauldron tile() {
        TileEntity tile = world.func_147438_o(x, y, z);
        return tile instanceof TileEntityDyedCauldron ? (TileEntityDyedCauldron) tile : null;
    }

    private int colour() {
        // Returns -1 without a tile, so checks fail instead of throwing.
        return tile() == null ? -1 : tile().getColorMeta();
    }

    private int capacity() {
        // Capacity is asked for at the current water level, so it changes when the level drops (32
        // at 3, 16 at 2).
        return tile() == null ? -1 : tile().getRemainingCapacity(meta());
    }

    private int count(Item item, int damage) {
        int total = 0;
        for (ItemStack stack : player.field_71071_by.field_70462_a)
            if (stack != null && stack.func_77973_b() == item && stack.func_77960_j() == damage)
                total += stack.field_77994_a;
        return total;
    }

    private String state() {
        return (dyed() ? "dyed colour " + colour() + " capacity " + capacity()
            : block().func_149739_a()) + " water " + meta();
    }

    private void check(String what, boolean ok, String detail) {
        tally(ok);
        // Stored in serverLines even when called on the client thread, so the drain in case 3 or
        // finish orders it among the server results.
        serverLines.add((ok ? "PASS " : "FAIL ") + what + " (" + detail + ")");
    }

    private void line(String text) {
        serverLines.add(text);
    }

    private synchronized void tally(boolean ok) {
        if (ok) passed++;
        else failed++;
    }

    private static Item item(Block block) {
        return Item.func_150898_a(block);
    }

    private static String describe(ItemStack stack) {
        return stack == null ? "empty" : stack.field_77994_a + "x " + stack.func_82833_r()
            + " (meta " + stack.func_77960_j() + ")";
    }

    private void next(int afterTicks) {
        // A wait of 0 lets the next step run on the following END tick.
        step++;
        wait = afterTicks;
    }

    private void finish() {
        // Set first so no further tick can run a step while the report is being written.
        step = -1;
        report.addAll(serverLines);
        serverLines.clear();
        // Inserted at the top only now, when both counters are final.
        report.add(0, "RESULT: " + passed + " passed, " + failed + " failed");
        try {
            PrintWriter out = new PrintWriter(new OutputStreamWriter(
                new FileOutputStream(new File(mc.field_71412_D, REPORT)), "UTF-8"));
            for (String line : report) out.println(line);
            out.close();
        } catch (Exception ignored) {
        }
        // If deleting fails now, deletion is retried at exit so the next launch does not repeat
        // the test.
        if (!marker.delete()) marker.deleteOnExit();
        mc.func_71400_g();
    }
}
