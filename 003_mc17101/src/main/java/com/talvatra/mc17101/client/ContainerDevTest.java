/*
 * Runs an automated in-game test of container behaviour whenever a marker file is present. A
 * client tick handler drives a small step machine: it opens a fixed-seed survival world, sets game
 * rules by chat commands, then schedules a batch of anvil, stack-merge, furnace, villager-trade
 * and chest checks on the server thread. Each check adds a PASS or FAIL line to a report shared by
 * both threads. The client waits for the server batch through a volatile flag, then compares admin
 * log line counts taken before and after it. A watchdog and the exception handlers end the run
 * early, and finish writes the report, deletes the marker and calls func_71400_g.
 */
package com.talvatra.mc17101.client;

import com.talvatra.mc17101.access.FurnaceExperienceAccess;
import com.talvatra.mc17101.handler.admin.AdminLog;
import com.talvatra.mc17101.util.AnvilRepairPolicy;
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
import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.block.BlockFurnace;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiMainMenu;
import net.minecraft.enchantment.Enchantment;
import net.minecraft.enchantment.EnchantmentData;
import net.minecraft.entity.item.EntityItem;
import net.minecraft.entity.item.EntityXPOrb;
import net.minecraft.entity.passive.EntityVillager;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.init.Items;
import net.minecraft.inventory.Container;
import net.minecraft.inventory.ContainerChest;
import net.minecraft.inventory.ContainerFurnace;
import net.minecraft.inventory.ContainerMerchant;
import net.minecraft.inventory.ContainerRepair;
import net.minecraft.inventory.InventoryBasic;
import net.minecraft.inventory.Slot;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.server.MinecraftServer;
import net.minecraft.tileentity.TileEntityChest;
import net.minecraft.tileentity.TileEntityFurnace;
import net.minecraft.util.AxisAlignedBB;
import net.minecraft.util.MathHelper;
import net.minecraft.village.MerchantRecipe;
import net.minecraft.village.MerchantRecipeList;
import net.minecraft.world.WorldServer;
import net.minecraft.world.WorldSettings;
import net.minecraft.world.WorldType;
import net.minecraftforge.oredict.OreDictionary;

@SideOnly(Side.CLIENT)
public final class ContainerDevTest {

    /**
     * Name of the file whose presence in the field_71412_D directory turns the test on; finish
     * deletes it so the next launch runs normally.
     */
    private static final String MARKER = "btb_container_devtest.txt";
    /**
     * Written to the same directory as the marker, with the RESULT summary as its first line.
     */
    private static final String REPORT = "btb_container_report.txt";
    /**
     * Used both as the folder name and as the display name of the world opened in step 0.
     */
    private static final String WORLD = "btbcontainertest";
    /**
     * 40 * 60 = 2400 client ticks allowed on one step, counting the ticks spent in wait, before
     * the watchdog ends the run.
     */
    private static final int WATCHDOG_TICKS = 40 * 60;

    private final Minecraft mc = Minecraft.func_71410_x();
    private final File marker;

    /**
     * Written from both the client tick thread and the server task, hence the concurrent list and
     * the atomic counters below.
     */
    private final List<String> report = new CopyOnWriteArrayList<String>();
    private final AtomicInteger passed = new AtomicInteger();
    private final AtomicInteger failed = new AtomicInteger();
    /**
     * Set only by serverTests on the server thread and polled by step 4 on the client thread;
     * volatile makes the write visible across threads.
     */
    private volatile boolean serverDone;

    /**
     * Index into the switch in advance; -1 marks the run as finished and makes onClientTick return
     * at once.
     */
    private int step = 0;
    /**
     * Ticks still to skip before advance runs again; next sets it.
     */
    private int wait = 0;
    private int lastStep = -1;
    private int sameStepTicks = 0;
    private int menuTicks = 0;
    /**
     * Admin log line counts taken in step 3, so step 4 can measure only the lines the server tests
     * added.
     */
    private int diamondLinesBefore;
    private int valuableLinesBefore;

    private ContainerDevTest(File marker) {
        this.marker = marker;
    }

    /**
     * Registers the tick handler only when the marker file exists, so ordinary launches never run
     * the test.
     */
    public static void registerIfRequested() {
        File marker = new File(Minecraft.func_71410_x().field_71412_D, MARKER);
        if (!marker.isFile()) return;
        FMLCommonHandler.instance()
            .bus()
            .register(new ContainerDevTest(marker));
    }

    @SubscribeEvent
    public void onClientTick(TickEvent.ClientTickEvent event) {
        // Acts once per tick, in the END phase, and does nothing after finish has set step to -1.
        if (event.phase != TickEvent.Phase.END || step < 0) return;

        // The watchdog counter runs before the wait check, so a long wait set by next also counts
        // toward the limit; it resets whenever step changes.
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
        if (wait > 0) {
            wait--;
            return;
        }

        // Any throwable from a step is caught so the run still writes its report and shuts down
        // rather than hanging on the same step.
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
            // Waits until field_71462_r holds the main menu, then lets 40 more ticks pass there
            // before opening the world with seed 5252 in survival.
            case 0 -> {
                if (!(mc.field_71462_r instanceof GuiMainMenu)) return;
                if (++menuTicks < 40) return;
                mc.func_71371_a(
                    WORLD,
                    WORLD,
                    new WorldSettings(
                        5252L,
                        WorldSettings.GameType.SURVIVAL,
                        false,
                        false,
                        WorldType.field_77138_c).func_77166_b());
                // No delay is needed here, since step 1 polls for the world to be ready on its
                // own.
                next(0);
            }
            case 1 -> {
                // Moves on only once both field_71441_e and field_71439_g are set and no screen is
                // open, then waits 60 more ticks.
                if (mc.field_71441_e != null && mc.field_71439_g != null && mc.field_71462_r == null) next(60);
            }
            case 2 -> {
                // Mob spawning is off and the difficulty is 0, keeping the server tests free of
                // interference from other entities.
                mc.field_71439_g.func_71165_d("/gamerule doMobSpawning false");
                mc.field_71439_g.func_71165_d("/difficulty 0");
                next(20);
            }
            case 3 -> {
                // Counts are taken before the server task is scheduled, so every line it causes
                // lands after this snapshot.
                diamondLinesBefore = adminLines("DIAMOND");
                valuableLinesBefore = adminLines("VALUABLE");
                // The checks build containers, blocks and entities against WorldServer, so they
                // run on the server thread rather than in this tick.
                ServerThreadUtil.addScheduledTask(this::serverTests);
                next(0);
            }
            case 4 -> {
                // Stays on step 4 until the server task has finished; the watchdog limits how long
                // this can take.
                if (!serverDone) return;
                int diamonds = adminLines("DIAMOND") - diamondLinesBefore;
                int valuables = adminLines("VALUABLE") - valuableLinesBefore;
                // Three lines per category are expected from the chest test: the stash, the
                // withdrawal and a net summary when the container closes.
                check(
                    diamonds == 3,
                    "chest: DIAMOND admin lines +" + diamonds + " (stashed, took, net summary on close)");
                check(
                    valuables == 3,
                    "chest: VALUABLE admin lines +" + valuables + " (the enchanted book, likewise)");
                // The latest lines of each category are copied into the report so a failed count
                // can be read alongside them.
                for (String line : AdminLog.readCategoryLines("DIAMOND", 1)) report.add("  " + line);
                for (String line : AdminLog.readCategoryLines("VALUABLE", 1)) report.add("  " + line);
                next(10);
            }
            // Step 5 and later fall through to finish, after the 10-tick wait set by step 4.
            default -> finish();
        }
    }

    /**
     * Runs as one scheduled task; the finally block raises serverDone even after an exception, so
     * the client never waits past it.
     */
    private void serverTests() {
        try {
            MinecraftServer server = MinecraftServer.func_71276_C();
            // Uses the first entry of the player list, the single player of this world.
            EntityPlayerMP player = (EntityPlayerMP) server.func_71203_ab().field_72404_b.get(0);
            WorldServer world = server.func_71218_a(player.field_71093_bK);
            int x = MathHelper.func_76128_c(player.field_70165_t);
            int y = MathHelper.func_76128_c(player.field_70121_D.field_72338_b);
            int z = MathHelper.func_76128_c(player.field_70161_v);
            report.add("player at " + x + "," + y + "," + z + ", creative " + player.field_71075_bZ.field_75098_d);

            // Each test block is placed at its own offset from the player, so the anvil, the
            // furnaces and the chest don't overlap.
            anvilTests(player, world, x + 3, y, z);
            mergeTests();
            furnaceTests(player, world, x - 5, y, z + 5);
            merchantTests(player, world);
            chestTests(player, world, x + 3, y, z + 3);
        } catch (Throwable failure) {
            report.add("EXCEPTION on the server thread: " + failure);
            for (StackTraceElement frame : failure.getStackTrace()) {
                report.add("    at " + frame);
            }
        } finally {
            serverDone = true;
        }
    }

    private void anvilTests(EntityPlayerMP player, WorldServer world, int ax, int ay, int az) {
        world.func_147449_b(ax, ay, az, Blocks.field_150467_bQ);

        // Test A: a pickaxe at damage 1000 with no prior repairs and five diamonds is expected to
        // be fully repaired at cost 4, using 3 diamonds, with repair count 1 and RepairCost 2.
        ItemStack pick = damaged(Items.field_151046_w, 1000, 0);
        ContainerRepair anvilA = anvil(
            player,
            world,
            ax,
            ay,
            az,
            pick,
            new ItemStack(Items.field_151045_i, 5),
            null);
        ItemStack out = anvilA.func_75139_a(2)
            .func_75211_c();
        check(
            out != null && out.func_77960_j() == 0
                && anvilA.field_82854_e == 4
                && anvilA.field_82856_l == 3
                && AnvilRepairPolicy.getRepairCount(out) == 1
                && out.func_82838_A() == 2,
            "anvil A, first repair: " + describe(anvilA));

        // Thirty levels are granted so the cost of 4 can be paid; taking the result must leave
        // levels - 4, with 5 - 3 = 2 diamonds still in the right slot and one pickaxe in the
        // inventory.
        player.func_82242_a(30);
        int levels = player.field_71068_ca;
        anvilA.func_75144_a(2, 0, 1, player);
        ItemStack left = anvilA.func_75139_a(1)
            .func_75211_c();
        check(
            player.field_71068_ca == levels - 4 && left != null
                && left.field_77994_a == 2
                && countOf(player, Items.field_151046_w) == 1,
            "anvil A, taking the result: levels " + levels
                + " -> "
                + player.field_71068_ca
                + ", diamonds left in the anvil "
                + (left == null ? 0 : left.field_77994_a));

        // Test B starts from two earlier repairs, so this is the third; the expected damage of 415
        // and cost of 5 check the scaling done by AnvilRepairPolicy.
        ContainerRepair anvilB = anvil(
            player,
            world,
            ax,
            ay,
            az,
            damaged(Items.field_151046_w, 1000, 2),
            new ItemStack(Items.field_151045_i, 3),
            null);
        out = anvilB.func_75139_a(2)
            .func_75211_c();
        check(
            out != null && out.func_77960_j() == 415
                && anvilB.field_82854_e == 5
                && anvilB.field_82856_l == 3
                && AnvilRepairPolicy.getRepairCount(out) == 3,
            "anvil B, third repair scaled: " + describe(anvilB));

        // Test C: damage 230 after two repairs needs only one diamond, and the expected damage of
        // 0 shows the small remainder is rounded away rather than left on the tool.
        ContainerRepair anvilC = anvil(
            player,
            world,
            ax,
            ay,
            az,
            damaged(Items.field_151046_w, 230, 2),
            new ItemStack(Items.field_151045_i, 2),
            null);
        out = anvilC.func_75139_a(2)
            .func_75211_c();
        check(
            out != null && out.func_77960_j() == 0 && anvilC.field_82856_l == 1,
            "anvil C, the last 2.5 % rounds away: " + describe(anvilC));

        // Test D: a rename with no right input must cost 1 and keep the item's RepairCost of 6
        // unchanged.
        ItemStack named = new ItemStack(Items.field_151048_u);
        named.func_82841_c(6);
        ContainerRepair anvilD = anvil(player, world, ax, ay, az, named, null, "Excalibur");
        out = anvilD.func_75139_a(2)
            .func_75211_c();
        check(
            out != null && "Excalibur".equals(
                out.func_82833_r()) && anvilD.field_82854_e == 1
                && out.func_82838_A() == 6,
            "anvil D, rename only: " + describe(anvilD));

        // Test E: a RepairCost of 100 paired with an enchanted book must produce no result at all.
        ItemStack worked = new ItemStack(Items.field_151048_u);
        worked.func_82841_c(100);
        ItemStack book = Items.field_151134_bR
            .func_92111_a(new EnchantmentData(Enchantment.field_77338_j, 1));
        ContainerRepair anvilE = anvil(player, world, ax, ay, az, worked, book, null);
        check(
            anvilE.func_75139_a(2)
                .func_75211_c() == null,
            "anvil E, enchant-only over the wall is refused: " + describe(anvilE));

        ItemStack sharp = new ItemStack(Items.field_151048_u);
        sharp.func_77966_a(Enchantment.field_77338_j, 5);
        ItemStack smite = Items.field_151134_bR
            .func_92111_a(new EnchantmentData(Enchantment.field_77339_k, 1));
        ContainerRepair anvilF = anvil(player, world, ax, ay, az, sharp, smite, null);
        check(
            anvilF.func_75139_a(2)
                .func_75211_c() == null,
            "anvil F, a right input that adds nothing gives no result: " + describe(anvilF));
    }

    /**
     * Builds a fresh anvil container for each case so that no state carries over between cases.
     */
    private static ContainerRepair anvil(EntityPlayer player, WorldServer world, int x, int y, int z, ItemStack left,
        ItemStack right, String name) {
        ContainerRepair container = new ContainerRepair(player.field_71071_by, world, x, y, z, player);
        // The right input goes in before the left, so by the time the left slot is set both inputs
        // are in place; the rename text is applied last.
        if (right != null) container.func_75139_a(1)
            .func_75215_d(right);
        container.func_75139_a(0)
            .func_75215_d(left);
        if (name != null) container.func_82850_a(name);
        return container;
    }

    /**
     * Adds the BTBRepairCount tag only when repairs is positive, so a count of 0 yields a stack
     * with no tag at all.
     */
    private static ItemStack damaged(Item item, int damage, int repairs) {
        ItemStack stack = new ItemStack(item);
        stack.func_77964_b(damage);
        if (repairs > 0) {
            NBTTagCompound tag = new NBTTagCompound();
            tag.func_74768_a("BTBRepairCount", repairs);
            stack.func_77982_d(tag);
        }
        return stack;
    }

    private static String describe(ContainerRepair container) {
        ItemStack out = container.func_75139_a(2)
            .func_75211_c();
        // A refused case prints only the cost field, since there is no output stack to describe.
        if (out == null) return "no result (cost " + container.field_82854_e + ")";
        return "damage " + out.func_77960_j()
            + ", cost "
            + container.field_82854_e
            + ", material used "
            + container.field_82856_l
            + ", BTBRepairCount "
            + AnvilRepairPolicy.getRepairCount(out)
            + ", RepairCost "
            + out.func_82838_A()
            + ", name "
            + out.func_82833_r();
    }

    /**
     * Exercises func_75135_a over the probe's slots; the range runs from the start index up to,
     * but not including, the end index.
     */
    private void mergeTests() {
        MergeProbe probe = new MergeProbe();

        ItemStack five = new ItemStack(Items.field_151166_bC, 5);
        // Five emeralds into slot 0, whose limit is 1, must move exactly one and leave 4 in the
        // source stack.
        probe.merge(five, 0, 1);
        check(
            probe.count(0) == 1 && five.field_77994_a == 4,
            "merge into a one-item slot moves exactly one: slot " + probe.count(0)
                + ", left "
                + five.field_77994_a);
        probe.merge(five, 0, 1);
        check(probe.count(0) == 1 && five.field_77994_a == 4, "a full one-item slot takes nothing more: left " + five.field_77994_a);

        // A 100-count stack merged into the empty slots 1 and 2 should fill the first to 64 and
        // put the remaining 36 in the second.
        ItemStack overfull = new ItemStack(Items.field_151166_bC, 100);
        probe.merge(overfull, 1, 3);
        check(
            probe.count(1) == 64 && probe.count(2) == 36
                && overfull.field_77994_a == 0,
            "an overfull stack of 100 is split 64 + 36: " + probe.count(1)
                + " + "
                + probe.count(2)
                + ", left "
                + overfull.field_77994_a);
    }

    /**
     * A three-slot container used only for merge tests; slot 0 overrides func_75219_a to return 1,
     * giving one slot with a limit of a single item.
     */
    private static final class MergeProbe extends Container {

        private final InventoryBasic inventory = new InventoryBasic("btbmerge", false, 3);

        MergeProbe() {
            func_75146_a(new Slot(inventory, 0, 0, 0) {

                @Override
                public int func_75219_a() {
                    return 1;
                }
            });
            func_75146_a(new Slot(inventory, 1, 0, 0));
            func_75146_a(new Slot(inventory, 2, 0, 0));
        }

        void merge(ItemStack stack, int from, int to) {
            this.func_75135_a(stack, from, to, false);
        }

        int count(int slot) {
            ItemStack stack = inventory.func_70301_a(slot);
            return stack == null ? 0 : stack.field_77994_a;
        }

        /**
         * Container requires this override; the probe accepts any player.
         */
        public boolean func_75145_c(EntityPlayer player) {
            return true;
        }
    }

    private void furnaceTests(EntityPlayerMP player, WorldServer world, int fx, int fy, int fz) {
        // Orbs already near the player are removed first, so the later orb totals count only what
        // this test pays out.
        killOrbs(world, player.field_70165_t, player.field_70163_u, player.field_70161_v, 8.0);

        world.func_147449_b(fx, fy, fz, Blocks.field_150460_al);
        TileEntityFurnace furnace = (TileEntityFurnace) world.func_147438_o(fx, fy, fz);
        FurnaceExperienceAccess bank = (FurnaceExperienceAccess) furnace;
        furnace.func_70299_a(0, new ItemStack(Blocks.field_150366_p, 8));
        // Eight smelts of eight ore at 0.7 each should bank 8 * 0.7 = 5.6 experience in the
        // BTBStoredXp NBT value.
        for (int i = 0; i < 8; i++) furnace.func_145949_j();
        NBTTagCompound tag = new NBTTagCompound();
        furnace.func_145841_b(tag);
        float banked = tag.func_74760_g("BTBStoredXp");
        check(Math.abs(banked - 5.6f) < 0.01f, "eight iron smelted: BTBStoredXp " + banked + " (expect 5.6)");

        // Removing 5 of the 8 ingots leaves 3 in the output slot; taking those three must still
        // pay out the whole 5.6 bank, which rounds to 5 or 6 in orbs, and empty it.
        furnace.func_70298_a(2, 5);
        ContainerFurnace container = new ContainerFurnace(player.field_71071_by, furnace);
        container.func_75144_a(2, 0, 1, player);
        int paid = orbXp(world, player.field_70165_t, player.field_70163_u, player.field_70161_v, 3.0);
        check(
            (paid == 5 || paid == 6) && !bank.btb$hasBankedExperience(),
            "player takes the last 3 of 8: " + paid
                + " xp in orbs (expect 5 or 6: all eight smelts), bank empty "
                + !bank.btb$hasBankedExperience());

        killOrbs(world, player.field_70165_t, player.field_70163_u, player.field_70161_v, 8.0);
        // A second furnace, two blocks over, receives ingots placed straight into its output, so
        // it has no bank; 5 * 0.7 = 3.5 must pay 3 or 4.
        world.func_147449_b(fx + 2, fy, fz, Blocks.field_150460_al);
        TileEntityFurnace old = (TileEntityFurnace) world.func_147438_o(fx + 2, fy, fz);
        old.func_70299_a(2, new ItemStack(Items.field_151042_j, 5));
        new ContainerFurnace(player.field_71071_by, old).func_75144_a(2, 0, 1, player);
        paid = orbXp(world, player.field_70165_t, player.field_70163_u, player.field_70161_v, 3.0);
        check(paid == 3 || paid == 4, "no bank, 5 old ingots: vanilla pays " + paid + " (expect 3 or 4)");

        killOrbs(world, player.field_70165_t, player.field_70163_u, player.field_70161_v, 8.0);
        // Four more smelts in the first furnace, whose bank was emptied, should bank 2.8.
        furnace.func_70299_a(0, new ItemStack(Blocks.field_150366_p, 4));
        for (int i = 0; i < 4; i++) furnace.func_145949_j();
        // Swapping the block to the lit furnace and back must keep the bank: the tile entity is
        // fetched again afterwards, and no orbs or items may appear at the block.
        BlockFurnace.func_149931_a(true, world, fx, fy, fz);
        boolean lit = world.func_147439_a(fx, fy, fz) == Blocks.field_150470_am;
        BlockFurnace.func_149931_a(false, world, fx, fy, fz);
        FurnaceExperienceAccess after = (FurnaceExperienceAccess) world.func_147438_o(fx, fy, fz);
        tag = new NBTTagCompound();
        ((TileEntityFurnace) after).func_145841_b(tag);
        check(
            lit && Math.abs(tag.func_74760_g("BTBStoredXp") - 2.8f) < 0.01f && orbXp(
                world,
                fx + 0.5,
                fy + 0.5,
                fz + 0.5,
                2.0) == 0 && items(world, fx, fy, fz) == 0,
            "lit and out again: bank " + tag.func_74760_g("BTBStoredXp")
                + " (expect 2.8), no orbs, nothing dropped");

        // Breaking the furnace should release the 2.8 bank as 2 or 3 orb experience and drop its
        // contents.
        world.func_147468_f(fx, fy, fz);
        paid = orbXp(world, fx + 0.5, fy + 0.5, fz + 0.5, 2.0);
        check(
            (paid == 2 || paid == 3) && items(world, fx, fy, fz) > 0,
            "broken: " + paid
                + " xp in orbs at the furnace (expect 2 or 3), contents dropped "
                + (items(world, fx, fy, fz) > 0));
        // Clears the orbs from the break so they don't remain at the test site.
        killOrbs(world, fx + 0.5, fy + 0.5, fz + 0.5, 4.0);
    }

    /**
     * Sums the experience value of orbs in a cube of half-width r; orbs whose field_70128_L is set
     * are left out, so orbs removed by killOrbs earlier in the same task don't count.
     */
    private static int orbXp(WorldServer world, double x, double y, double z, double r) {
        int total = 0;
        for (Object o : world.func_72872_a(
            EntityXPOrb.class,
            AxisAlignedBB.func_72330_a(x - r, y - r, z - r, x + r, y + r, z + r))) {
            EntityXPOrb orb = (EntityXPOrb) o;
            if (!orb.field_70128_L) total += orb.func_70526_d();
        }
        return total;
    }

    private static void killOrbs(WorldServer world, double x, double y, double z, double r) {
        for (Object o : world.func_72872_a(
            EntityXPOrb.class,
            AxisAlignedBB.func_72330_a(x - r, y - r, z - r, x + r, y + r, z + r))) {
            ((EntityXPOrb) o).func_70106_y();
        }
    }

    /**
     * Counts item entities in the 3 by 3 by 3 block region centred on the given block.
     */
    private static int items(WorldServer world, int x, int y, int z) {
        return world.func_72872_a(
            EntityItem.class,
            AxisAlignedBB.func_72330_a(x - 1, y - 1, z - 1, x + 2, y + 2, z + 2))
            .size();
    }

    private void merchantTests(EntityPlayerMP player, WorldServer world) {
        // Test trade: one coal with damage 0 buys one emerald.
        EntityVillager villager = new EntityVillager(world, 0);
        setTrades(
            villager,
            new MerchantRecipe(new ItemStack(Items.field_151044_h, 1, 0), new ItemStack(Items.field_151166_bC)));

        ContainerMerchant charcoal = new ContainerMerchant(player.field_71071_by, villager, world);
        // Charcoal is the same item with damage 1; shift-clicking the result must fail, leaving
        // all 3 charcoal and the emerald count unchanged.
        charcoal.func_75139_a(0)
            .func_75215_d(new ItemStack(Items.field_151044_h, 3, 1));
        int before = countOf(player, Items.field_151166_bC);
        charcoal.func_75144_a(2, 0, 1, player);
        ItemStack paidWith = charcoal.func_75139_a(0)
            .func_75211_c();
        check(
            charcoal.func_75139_a(2)
                .func_75211_c() == null && countOf(player, Items.field_151166_bC) == before && paidWith != null
                && paidWith.field_77994_a == 3,
            "charcoal does not buy a coal trade: no result, charcoal kept "
                + (paidWith == null ? 0 : paidWith.field_77994_a));

        ContainerMerchant coal = new ContainerMerchant(player.field_71071_by, villager, world);
        coal.func_75139_a(0)
            .func_75215_d(new ItemStack(Items.field_151044_h, 3, 0));
        // Three real coal shift-clicked must run the trade exactly three times, using all the
        // coal.
        coal.func_75144_a(2, 0, 1, player);
        ItemStack coalLeft = coal.func_75139_a(0)
            .func_75211_c();
        int bought = countOf(player, Items.field_151166_bC) - before;
        check(
            bought == 3 && coalLeft == null,
            "3 coal shift-clicked: " + bought
                + " emeralds, coal left "
                + (coalLeft == null ? 0 : coalLeft.field_77994_a)
                + " (no more, no less)");

        // With the wildcard damage value on the price, the same charcoal must be accepted: 2
        // charcoal for 2 emeralds.
        setTrades(
            villager,
            new MerchantRecipe(
                new ItemStack(Items.field_151044_h, 1, OreDictionary.WILDCARD_VALUE),
                new ItemStack(Items.field_151166_bC)));
        ContainerMerchant wildcard = new ContainerMerchant(player.field_71071_by, villager, world);
        wildcard.func_75139_a(0)
            .func_75215_d(new ItemStack(Items.field_151044_h, 2, 1));
        int beforeWild = countOf(player, Items.field_151166_bC);
        wildcard.func_75144_a(2, 0, 1, player);
        check(
            countOf(player, Items.field_151166_bC) - beforeWild == 2
                && wildcard.func_75139_a(0)
                    .func_75211_c() == null,
            "a wildcard coal trade takes charcoal: " + (countOf(player, Items.field_151166_bC) - beforeWild)
                + " emeralds for 2");
    }

    private static void setTrades(EntityVillager villager, MerchantRecipe recipe) {
        MerchantRecipeList list = new MerchantRecipeList();
        list.add(recipe);

        // The trade list field is found by its type and replaced through reflection.
        for (Field field : EntityVillager.class.getDeclaredFields()) {
            if (field.getType() != MerchantRecipeList.class) continue;
            try {
                field.setAccessible(true);
                field.set(villager, list);
                return;
            } catch (Exception failure) {
                throw new IllegalStateException("could not set the villager's trades", failure);
            }
        }
        throw new IllegalStateException("EntityVillager has no MerchantRecipeList field");
    }

    private void chestTests(EntityPlayerMP player, WorldServer world, int cx, int cy, int cz) {
        world.func_147449_b(cx, cy, cz, Blocks.field_150486_ae);
        TileEntityChest chest = (TileEntityChest) world.func_147438_o(cx, cy, cz);

        // Five diamonds and an enchanted book are put in inventory slots 0 and 1, which are
        // container slots 54 and 55 in a single chest's layout of 27 chest slots followed by 27
        // main-inventory slots.
        player.field_71071_by.func_70299_a(0, new ItemStack(Items.field_151045_i, 5));
        player.field_71071_by
            .func_70299_a(1, Items.field_151134_bR.func_92111_a(new EnchantmentData(Enchantment.field_77349_p, 3)));

        ContainerChest container = new ContainerChest(player.field_71071_by, chest);
        container.func_75144_a(54, 0, 1, player);
        container.func_75144_a(55, 0, 1, player);
        boolean stashed = chest.func_70301_a(0) != null && chest.func_70301_a(1) != null;

        // Shift-clicking chest slots 0 and 1 moves both items back; closing the container then
        // gives the admin log its net summary, which step 4 counts.
        container.func_75144_a(0, 0, 1, player);
        container.func_75144_a(1, 0, 1, player);
        container.func_75134_a(player);
        check(
            stashed && chest.func_70301_a(0) == null
                && chest.func_70301_a(1) == null
                && countOf(player, Items.field_151045_i) == 5,
            "diamonds and a book shift-clicked into the chest and back out");
    }

    private static int countOf(EntityPlayer player, Item item) {
        int count = 0;
        // Only the main inventory array is scanned, so items in armour slots don't count.
        for (ItemStack stack : player.field_71071_by.field_70462_a) {
            if (stack != null && stack.func_77973_b() == item) count += stack.field_77994_a;
        }
        return count;
    }

    private static int adminLines(String category) {
        // Pending admin log entries are flushed with a 3000 ms limit before counting, so lines
        // still buffered from the server task are included.
        AdminLog.flush(3000L);
        return AdminLog.readCategoryLines(category, 1)
            .size();
    }

    private void check(boolean ok, String text) {
        (ok ? passed : failed).incrementAndGet();
        report.add((ok ? "PASS " : "FAIL ") + text);
    }

    /**
     * Advances one step and sets the ticks to skip before that step runs.
     */
    private void next(int ticks) {
        step++;
        wait = ticks;
    }

    private void finish() {
        // Setting step to -1 first stops any further ticks from advancing, even if writing the
        // report fails.
        step = -1;
        // The summary is inserted at index 0 so it heads the file, above lines written earlier.
        report.add(0, "RESULT: " + passed.get() + " passed, " + failed.get() + " failed");
        try {
            PrintWriter out = new PrintWriter(
                new OutputStreamWriter(
                    new FileOutputStream(new File(mc.field_71412_D, REPORT)),
                    "UTF-8"));
            for (String line : report) out.println(line);
            out.close();
        } catch (Exception ignored) {}
        // If the marker can't be deleted now, deletion is retried at JVM exit so the test doesn't
        // run again on the next launch.
        if (!marker.delete()) marker.deleteOnExit();
        // When a world is loaded, it is closed and the main menu is shown before func_71400_g is
        // called; without a world, func_71400_g is called directly.
        if (mc.field_71441_e != null) {
            mc.field_71441_e.func_72882_A();
            mc.func_71403_a(null);
            mc.func_147108_a(new GuiMainMenu());
        }
        mc.func_71400_g();
    }
}
