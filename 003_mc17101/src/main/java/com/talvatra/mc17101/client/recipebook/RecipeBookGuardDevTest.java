/*
 * Runs an automated client-side test of the recipe book, and only when a marker file sits in the
 * game directory. registerIfRequested registers a tick listener. On each END-phase client tick,
 * that listener either counts down a wait or runs one step of the numbered state machine in
 * advance. The steps create a world, seed the player's inventory on the server thread, and open
 * the inventory and a furnace. They then call the book panel to confirm it leaves enchanted or
 * renamed items alone while still filling with plain ones. Results from check collect in a
 * thread-safe list. finish restores the book flag, writes the report, deletes the marker and shuts
 * the client down.
 */
package com.talvatra.mc17101.client.recipebook;

import com.talvatra.mc17101.core.config.ModConfig;
import com.talvatra.mc17101.crafting.RecipeCarvedMelon;
import com.talvatra.mc17101.crafting.RecipeExplosiveArrow;
import com.talvatra.mc17101.crafting.RecipeOrigins;
import com.gtnewhorizon.gtnhlib.util.ServerThreadUtil;

import cpw.mods.fml.common.FMLCommonHandler;
import cpw.mods.fml.common.eventhandler.SubscribeEvent;
import cpw.mods.fml.common.gameevent.TickEvent;
import cpw.mods.fml.common.registry.GameRegistry;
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

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiMainMenu;
import net.minecraft.client.gui.inventory.GuiFurnace;
import net.minecraft.client.gui.inventory.GuiInventory;
import net.minecraft.enchantment.Enchantment;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.init.Items;
import net.minecraft.inventory.Slot;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.item.crafting.CraftingManager;
import net.minecraft.item.crafting.IRecipe;
import net.minecraft.item.crafting.ShapelessRecipes;
import net.minecraft.server.MinecraftServer;
import net.minecraft.tileentity.TileEntityFurnace;
import net.minecraft.util.MathHelper;
import net.minecraft.world.WorldServer;
import net.minecraft.world.WorldSettings;
import net.minecraft.world.WorldType;

/** Client-only guard test — runs ONLY when the file {@code btb_rbguard_devtest.txt} is
 * present in the gamedir: trigger file → create world → tick-driven experiments → report file
 * → delete marker → shut the game down. */
@SideOnly(Side.CLIENT)
public final class RecipeBookGuardDevTest {
    /**
     * The presence of this file in the game directory is the only trigger; finish deletes it, so
     * one placement of the marker gives one run.
     */
    private static final String MARKER = "btb_rbguard_devtest.txt";
    /**
     * finish writes the report into the game directory through a non-appending stream, so each run
     * replaces the previous report.
     */
    private static final String REPORT = "btb_rbguard_report.txt";
    private static final String WORLD = "btbrbguard";

    private final Minecraft mc = Minecraft.func_71410_x();
    private final File marker;
    private final List<String> report = new ArrayList<>();
    /**
     * Server-thread tasks started by server() append here while check appends from the client
     * thread, hence the copy-on-write list; report is only touched on the client thread.
     */
    private final List<String> lines = new CopyOnWriteArrayList<>();
    /**
     * Read when the object is built at registration, before step 1 forces the book on; finish puts
     * this value back on every exit path, including after an exception.
     */
    private final boolean bookWas = ModConfig.recipeBookEnabled;
    /**
     * Index of the next case advance runs; -1 means finished, and the tick handler then ignores
     * every later tick.
     */
    private int step;
    /**
     * Ticks still to skip before the next advance call; only next and the countdown in
     * onClientTick change it.
     */
    private int wait;
    /**
     * Counts ticks spent with the main menu shown, up to the 40 that step 0 needs.
     */
    private int menuTicks;
    /**
     * Retry counter for step 6, reset by step 5.
     */
    private int pollTicks;
    private int passed;
    private int failed;

    private RecipeBookGuardDevTest(File marker) {
        this.marker = marker;
    }

    /**
     * Without the marker nothing is registered, so a normal game pays no per-tick cost.
     */
    public static void registerIfRequested() {
        File m = new File(Minecraft.func_71410_x().field_71412_D, MARKER);
        if (!m.isFile()) {
            return;
        }
        FMLCommonHandler.instance().bus().register(new RecipeBookGuardDevTest(m));
    }

    @SubscribeEvent
    public void onClientTick(TickEvent.ClientTickEvent event) {
        // Filtering to one phase makes each tick count once for waits and polls.
        if (event.phase != TickEvent.Phase.END || step < 0) {
            return;
        }
        if (wait > 0) {
            wait--;
            return;
        }
        // Any Throwable from a step is written with its stack trace, and finish still runs, so the
        // report appears and the game still closes.
        try {
            advance();
        } catch (Throwable t) {
            report.add("EXCEPTION at step " + step + ": " + t);
            for (StackTraceElement e : t.getStackTrace()) {
                report.add("    at " + e);
            }
            finish();
        }
    }

    private void advance() {
        switch (step) {
            case 0: // wait for the main menu, then create the test world
                // Because of short-circuiting, menuTicks only grows on ticks where the main menu
                // is shown, so step 0 proceeds after 40 such ticks, not necessarily in a row.
                if (!(mc.field_71462_r instanceof GuiMainMenu) || ++menuTicks < 40) {
                    return;
                }
                // A fixed seed and survival settings make the world the same on every run.
                WorldSettings settings = new WorldSettings(0x1267L, WorldSettings.GameType.SURVIVAL,
                        false, false, WorldType.field_77138_c);
                mc.func_71371_a(WORLD, WORLD, settings.func_77166_b());
                // next(0) retries on the very next tick; step 1 then polls until a world and
                // player exist and no screen is open.
                next(0);
                return;
            case 1: // in-game: commands through chat, then seed the inventory on the server
                if (mc.field_71441_e == null || mc.field_71439_g == null || mc.field_71462_r != null) {
                    return;
                }
                // The commands give the test a quiet world: peaceful, daytime, clear weather, no
                // mob spawning.
                for (String cmd : new String[]{
                        "/difficulty 0", "/time set 6000", "/weather clear",
                        "/gamerule doMobSpawning false"}) {
                    mc.field_71439_g.func_71165_d(cmd);
                }
                // The book stays forced on for the rest of the run; origins runs here on the
                // client thread, so its checks come before the inventory checks.
                ModConfig.recipeBookEnabled = true;
                origins();
                // Inventory writes go through server() so they happen on the server thread: slot 0
                // holds the enchanted rod, slot 1 the renamed one, slot 2 four carrots; the call
                // on the player's container afterwards lets the client see them.
                server(() -> {
                    EntityPlayerMP sp = player();
                    clear(sp);
                    // two rods that are not plain — one enchanted, one renamed — and four carrots
                    sp.field_71071_by.func_70299_a(0,
                            enchanted(new ItemStack(Items.field_151112_aM)));
                    sp.field_71071_by.func_70299_a(1,
                            renamed(new ItemStack(Items.field_151112_aM)));
                    sp.field_71071_by.func_70299_a(2, new ItemStack(Items.field_151172_bF, 4));
                    sp.field_71069_bz.func_75142_b();
                });
                // The 40-tick wait gives the scheduled server task time to run and reach the
                // client before the UI opens.
                next(40);
                return;
            case 2: // open the inventory UI for real
                mc.func_147108_a(new GuiInventory(mc.field_71439_g));
                next(10);
                return;
            case 3: { // only the enchanted and the renamed rod: nothing may be filled
                RecipeBookPanel panel = RecipeBookController.currentPanel();
                RecipeEntry cas = carrotOnAStick();
                // Without a panel or recipe, the run records a single FAIL and finishes instead of
                // going on to the later steps.
                if (panel == null || cas == null) {
                    check("the inventory has a book and the recipe", false,
                            "panel " + panel + ", entry " + cas);
                    finish();
                    return;
                }
                // hasForTest is read before activate, so it reflects what the book showed before
                // any fill attempt.
                boolean ghosted = panel.hasForTest(cas);
                RecipeFiller.Result r = panel.activate(cas, false);
                check("with only an enchanted and a renamed rod, carrot on a stick is "
                                + "missing and the grid stays empty",
                        !ghosted && r == RecipeFiller.Result.MISSING && gridEmpty(panel),
                        "shown makeable " + ghosted + ", " + r + ", grid empty " + gridEmpty(panel));
                // Read from the client inventory: slot 0 must still carry an enchantment and slot
                // 1 a custom name; the detail shows the first three slots.
                check("both valuable rods stay in the inventory as they were",
                        mc.field_71439_g.field_71071_by.func_70301_a(0) != null
                                && mc.field_71439_g.field_71071_by.func_70301_a(0).func_77948_v()
                                && mc.field_71439_g.field_71071_by.func_70301_a(1) != null
                                && mc.field_71439_g.field_71071_by.func_70301_a(1).func_82837_s(),
                        Arrays.toString(
                                Arrays.copyOf(mc.field_71439_g.field_71071_by.field_70462_a, 3)));
                // The plain rod goes into slot 5, apart from the valuables in slots 0 and 1, and
                // step 4 waits 20 ticks for it to sync.
                server(() -> {
                    // add a plain rod
                    EntityPlayerMP sp = player();
                    sp.field_71071_by.func_70299_a(5, new ItemStack(Items.field_151112_aM, 1, 0));
                    sp.field_71069_bz.func_75142_b();
                });
                next(20);
                return;
            }
            case 4: { // a plain rod: the book fills it — the plain one, not the valuables
                RecipeBookPanel panel = RecipeBookController.currentPanel();
                RecipeEntry cas = carrotOnAStick();
                boolean ghosted = panel.hasForTest(cas);
                RecipeFiller.Result r = panel.activate(cas, false);
                ItemStack inGrid = null;
                // Keeps the last grid slot that holds a rod; the check passes only if that rod is
                // neither enchanted nor renamed.
                for (Slot s : panel.host.grid) {
                    if (s.func_75216_d() && s.func_75211_c().func_77973_b() == Items.field_151112_aM) {
                        inGrid = s.func_75211_c();
                    }
                }
                check("with a plain rod too, the book fills it with the plain one",
                        ghosted && r == RecipeFiller.Result.FILLED && inGrid != null
                                && !inGrid.func_77948_v() && !inGrid.func_82837_s(),
                        "shown makeable " + ghosted + ", " + r + ", rod in grid " + inGrid);
                // Closing the screen means that the next currentPanel lookup in step 6 comes from
                // the furnace.
                mc.field_71439_g.func_71053_j();
                next(20);
                return;
            }
            case 5: // furnace: a vanilla furnace placed next to the player
                server(() -> {
                    EntityPlayerMP sp = player();
                    WorldServer ws = (WorldServer) sp.field_70170_p;
                    // The furnace goes two blocks along x from the player, at foot height; then
                    // the inventory is cleared so only the enchanted sword in slot 0 remains, and
                    // the furnace is opened for the player.
                    int x = MathHelper.func_76128_c(sp.field_70165_t) + 2;
                    int y = MathHelper.func_76128_c(sp.field_70121_D.field_72338_b);
                    int z = MathHelper.func_76128_c(sp.field_70161_v);
                    ws.func_147465_d(x, y, z, Blocks.field_150460_al, 3, 3);
                    clear(sp);
                    // only an enchanted iron sword: the book must not take it
                    ItemStack enchantedSword = new ItemStack(Items.field_151040_l);
                    enchantedSword.func_77966_a(Enchantment.field_77338_j, 3);
                    sp.field_71071_by.func_70299_a(0, enchantedSword);
                    sp.field_71069_bz.func_75142_b();
                    TileEntityFurnace oven = (TileEntityFurnace) ws.func_147438_o(x, y, z);
                    sp.func_146101_a(oven);
                });
                // Reset here so that step 6 starts its 100-tick poll from zero.
                pollTicks = 0;
                next(5);
                return;
            case 6: { // wait for the furnace GUI + its book
                RecipeBookPanel panel = RecipeBookController.currentPanel();
                // Polls until a furnace screen with a book is up; when pollTicks reaches 100
                // without one, a FAIL is recorded and the run ends.
                if (!(mc.field_71462_r instanceof GuiFurnace) || panel == null) {
                    if (++pollTicks < 100) {
                        return;
                    }
                    check("the furnace opens with a book", false, "screen " + mc.field_71462_r);
                    finish();
                    return;
                }
                RecipeEntry smelt = swordToNugget();
                // A missing smelting entry leaves r null, so the check fails with "entry false"
                // instead of throwing.
                RecipeFiller.Result r = smelt == null ? null : panel.activate(smelt, false);
                check("with only an enchanted iron sword, the furnace is not filled",
                        r == RecipeFiller.Result.MISSING && !panel.host.input.func_75216_d(),
                        "entry " + (smelt != null) + ", " + r + ", input " + panel.host.input.func_75211_c());
                // The plain sword goes into slot 4 while the enchanted one stays in slot 0; the
                // sync here uses the open furnace container.
                server(() -> {
                    EntityPlayerMP sp = player();
                    sp.field_71071_by.func_70299_a(4, new ItemStack(Items.field_151040_l));
                    sp.field_71070_bA.func_75142_b(); // the furnace sees the inventory
                });
                next(20);
                return;
            }
            case 7: { // furnace guard: the plain sword fills it, the enchanted never leaves
                RecipeBookPanel panel = RecipeBookController.currentPanel();
                // Passing needs FILLED, a plain sword in the furnace input and the enchanted sword
                // still in slot 0 on the client.
                RecipeFiller.Result r = panel.activate(swordToNugget(), false);
                ItemStack input = panel.host.input.func_75211_c();
                boolean enchantedKept = mc.field_71439_g.field_71071_by.func_70301_a(0) != null
                        && mc.field_71439_g.field_71071_by.func_70301_a(0).func_77948_v();
                check("with a plain sword too, the furnace gets the plain one and the enchanted stays",
                        r == RecipeFiller.Result.FILLED && input != null
                                && input.func_77973_b() == Items.field_151040_l && !input.func_77948_v()
                                && enchantedKept,
                        r + ", input " + input + ", enchanted kept " + enchantedKept);
                mc.field_71439_g.func_71053_j();
                next(10);
                return;
            }
            // Step 7 ends with next(10), so step 8 lands here and ends the run.
            default:
                finish();
        }
    }

    /**
     * Counts entries marked BTB and records, in the detail text, up to ten whose output is
     * registered to neither mc17101 nor minecraft; an unknown id shows as "?" followed by the
     * stack.
     */
    private void origins() {
        List<String> foreign = new ArrayList<>();
        int btb = 0;
        for (RecipeEntry e : RecipeIndex.entries()) {
            if (!e.btb) {
                continue;
            }
            btb++;
            GameRegistry.UniqueIdentifier id =
                    GameRegistry.findUniqueIdentifierFor(e.output.func_77973_b());
            String modId = id == null ? "?" : id.modId;
            // The cap of ten trims only the detail text; the check fails as soon as one foreign
            // entry is found, because the first is always added.
            if (!"mc17101".equals(modId) && !"minecraft".equals(modId) && foreign.size() < 10) {
                foreign.add(modId + ":" + (id == null ? String.valueOf(e.output) : id.name));
            }
        }
        // This line goes straight to report while the checks go to lines, so it sits above all
        // PASS/FAIL lines in the file.
        report.add("recipes marked BTB: " + btb + " of " + RecipeIndex.entries().size());
        check("every recipe marked BTB makes a BTB or vanilla item", foreign.isEmpty(),
                foreign.toString());
        // positive AND negative controls against the live registry
        IRecipe later =
                new ShapelessRecipes(
                        new ItemStack(Items.field_151055_y), // a recipe made NOW, not BTB
                        new ArrayList<>(Arrays.asList(
                                new ItemStack(Blocks.field_150346_d))));
        IRecipe btbRecipe = recipeOfClass(RecipeCarvedMelon.class);
        IRecipe btbArrow = recipeOfClass(RecipeExplosiveArrow.class);
        IRecipe vanilla = recipeMaking(Item.func_150898_a(Blocks.field_150462_ai));
        check("BTB's recipes are BTB, a recipe made later and the crafting table are not",
                !RecipeOrigins.isBtb(later)
                        && btbRecipe != null
                        && RecipeOrigins.isBtb(btbRecipe)
                        && btbArrow != null
                        && RecipeOrigins.isBtb(btbArrow)
                        && vanilla != null
                        && !RecipeOrigins.isBtb(vanilla),
                "later " + RecipeOrigins.isBtb(later) + ", melon "
                        + (btbRecipe != null && RecipeOrigins.isBtb(btbRecipe))
                        + ", arrow " + (btbArrow != null && RecipeOrigins.isBtb(btbArrow))
                        + ", table " + (vanilla != null && RecipeOrigins.isBtb(vanilla)));
        // Smelting controls: the sword stack must count as BTB smelting and the ore stack must
        // not.
        ItemStack btbSword = new ItemStack(Items.field_151040_l, 1, 32767);
        ItemStack vanillaOre = new ItemStack(Blocks.field_150366_p, 1, 32767);
        check("nugget smelting is BTB, iron ore is not",
                RecipeOrigins.isBtbSmelting(btbSword)
                        && !RecipeOrigins.isBtbSmelting(vanillaOre),
                "sword " + RecipeOrigins.isBtbSmelting(btbSword)
                        + ", ore " + RecipeOrigins.isBtbSmelting(vanillaOre));
    }

    /**
     * A linear scan that returns the first registered recipe of the given class, or null, which
     * the checks count as a failure.
     */
    private static IRecipe recipeOfClass(Class<?> type) {
        for (Object o : CraftingManager.func_77594_a().func_77592_b()) {
            if (type.isInstance(o)) {
                return (IRecipe) o;
            }
        }
        return null;
    }

    /**
     * Returns the first IRecipe whose output has the given item; recipes with a null output are
     * skipped.
     */
    private static IRecipe recipeMaking(Item item) {
        for (Object o : CraftingManager.func_77594_a().func_77592_b()) {
            if (!(o instanceof IRecipe)) {
                continue;
            }
            ItemStack out = ((IRecipe) o).func_77571_b();
            if (out != null && out.func_77973_b() == item) {
                return (IRecipe) o;
            }
        }
        return null;
    }

    /**
     * A BTB entry returns at once; a non-BTB match is only kept if it comes first, so entries
     * [vanilla A, BTB B] give B, and [vanilla A, vanilla C] give A.
     */
    private static RecipeEntry carrotOnAStick() {
        // the BTB recipe if there is one; otherwise the first carrot-on-a-stick crafting recipe
        RecipeEntry vanilla = null;
        for (RecipeEntry e : RecipeIndex.entries()) {
            if (e.kind != RecipeEntry.Kind.CRAFTING
                    || e.output.func_77973_b() != Items.field_151146_bM) {
                continue;
            }
            if (e.btb) {
                return e;
            }
            if (vanilla == null) {
                vanilla = e;
            }
        }
        return vanilla;
    }

    /**
     * Picks the first smelting entry whose first input cell starts with the sword item; a null or
     * empty first cell row is skipped.
     */
    private static RecipeEntry swordToNugget() {
        for (RecipeEntry e : RecipeIndex.entries()) {
            if (e.kind == RecipeEntry.Kind.SMELTING && e.cells[0] != null && e.cells[0].length > 0
                    && e.cells[0][0].func_77973_b() == Items.field_151040_l) {
                return e;
            }
        }
        return null;
    }

    /**
     * True when no grid slot holds a stack; this is what step 3 expects after a MISSING result.
     */
    private static boolean gridEmpty(RecipeBookPanel panel) {
        for (Slot s : panel.host.grid) {
            if (s.func_75216_d()) {
                return false;
            }
        }
        return true;
    }

    private static ItemStack enchanted(ItemStack stack) {
        stack.func_77966_a(Enchantment.field_77347_r, 3);
        return stack;
    }

    private static ItemStack renamed(ItemStack stack) {
        stack.func_151001_c("Lucky");
        return stack;
    }

    /**
     * Sets every index of the inventory array the loop walks to null, on the server thread,
     * because callers only use it inside server().
     */
    private static void clear(EntityPlayerMP sp) {
        for (int i = 0; i < sp.field_71071_by.field_70462_a.length; i++) {
            sp.field_71071_by.func_70299_a(i, null);
        }
    }

    /**
     * Takes the first player in the server's list; this test's world is single-player, so that is
     * the local player.
     */
    private static EntityPlayerMP player() {
        MinecraftServer server = MinecraftServer.func_71276_C();
        return (EntityPlayerMP) server.func_71203_ab().field_72404_b.get(0);
    }

    /**
     * The wrapper records a failing server task in lines so that it shows in the report; the
     * client steps go on regardless.
     */
    private void server(Runnable task) {
        ServerThreadUtil.addScheduledTask(() -> {
            try {
                task.run();
            } catch (Throwable t) {
                lines.add("EXCEPTION on the server thread: " + t);
                for (StackTraceElement e : t.getStackTrace()) {
                    lines.add("    at " + e);
                }
            }
        });
    }

    /**
     * Each call adds one counter and one line of the form "PASS what (detail)" or "FAIL what
     * (detail)".
     */
    private synchronized void check(String what, boolean ok, String detail) {
        if (ok) {
            passed++;
        } else {
            failed++;
        }
        lines.add((ok ? "PASS " : "FAIL ") + what + " (" + detail + ")");
    }

    /**
     * Every step ends through this call, so the step index and its wait always change together.
     */
    private void next(int ticks) {
        step++;
        wait = ticks;
    }

    private void finish() {
        // Set first, so no later tick can re-enter the steps even if writing the report fails.
        step = -1;
        ModConfig.recipeBookEnabled = bookWas;
        report.addAll(lines);
        lines.clear();
        // Inserted at index 0 after lines are appended, so the totals head the file above the
        // count line and any client-side exceptions.
        report.add(0, "RESULT: " + passed + " passed, " + failed + " failed");
        try {
            PrintWriter w = new PrintWriter(new OutputStreamWriter(
                    new FileOutputStream(new File(mc.field_71412_D, REPORT)), "UTF-8"));
            for (String line : report) {
                w.println(line);
            }
            w.close();
        } catch (Exception ignored) {
        }
        // If the marker cannot be deleted now, it is deleted when the JVM exits, so the next
        // launch does not run the test again.
        if (!marker.delete()) {
            marker.deleteOnExit();
        }
        mc.func_71400_g();
    }
}
