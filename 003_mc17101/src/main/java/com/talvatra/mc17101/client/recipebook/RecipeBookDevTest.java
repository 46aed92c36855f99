/*
 * Runs a scripted check of the recipe book inside the client, one numbered case of advance() at a
 * time, driven by a tick listener that is registered only when a marker file exists. The fields
 * step and wait carry the state: each case does one action, then next() names how many idle ticks
 * come before the following case. World-side actions are scheduled on the server thread, and their
 * outcome is read back on later client ticks. Steps 99, 998 and 999, and any value past the last
 * case, fall to the default branch, whose finish() writes the report, deletes the marker and shuts
 * the client down.
 */
package com.talvatra.mc17101.client.recipebook;

import com.talvatra.mc17101.block.ModBlocks;
import com.talvatra.mc17101.core.config.ModConfig;
import com.talvatra.mc17101.item.ModItems;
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
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import net.minecraft.block.Block;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiMainMenu;
import net.minecraft.client.gui.inventory.GuiBrewingStand;
import net.minecraft.client.gui.inventory.GuiContainer;
import net.minecraft.client.gui.inventory.GuiCrafting;
import net.minecraft.client.gui.inventory.GuiFurnace;
import net.minecraft.client.gui.inventory.GuiInventory;
import net.minecraft.enchantment.Enchantment;
import net.minecraft.entity.item.EntityItem;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.init.Items;
import net.minecraft.inventory.Slot;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.item.crafting.CraftingManager;
import net.minecraft.item.crafting.IRecipe;
import net.minecraft.potion.Potion;
import net.minecraft.potion.PotionEffect;
import net.minecraft.server.MinecraftServer;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.tileentity.TileEntityBrewingStand;
import net.minecraft.tileentity.TileEntityFurnace;
import net.minecraft.util.AxisAlignedBB;
import net.minecraft.util.MathHelper;
import net.minecraft.util.ScreenShotHelper;
import net.minecraft.world.World;
import net.minecraft.world.WorldSettings;
import net.minecraft.world.WorldType;

/**
 * A dev-client harness for the recipe book. Drop a marker file in the game
 * directory and launch the dev client: it joins a fresh world, walks the panel
 * through the cases by hand, screenshots each one, writes a report and quits.
 *
 * Without the marker it does nothing.
 */
@SideOnly(Side.CLIENT)
public final class RecipeBookDevTest {

    /**
     * Name of the marker file, resolved against the game directory. Its existence enables the run,
     * and its text selects the mode.
     */
    private static final String MARKER = "btb_recipebook_devtest.txt";

    private final Minecraft mc = Minecraft.func_71410_x();
    /**
     * Kept so that finish() can delete it, which stops the next launch from running the harness
     * again.
     */
    private final File marker;
    /**
     * Report lines in the order they were written. They only reach disk in finish(), so a run that
     * never finishes leaves no report.
     */
    private final List<String> report = new ArrayList<>();

    /**
     * The case advance() runs next. A value of -1 stops all tick work, and 998 or higher ends the
     * run through the default case.
     */
    private int step;
    /**
     * Ticks still to skip before advance() runs again. It is set by next() and by the exception
     * handler, and counted down in onClientTick.
     */
    private int wait;
    /**
     * Counts the polls spent waiting for a container screen to appear. It is reset before each
     * wait in cases 14, 29 and 70.
     */
    private int pollTicks;
    /**
     * Anchor position computed in case 13, or in case 4 in lantern mode. The furnace, brewing
     * stand, break spot and lanterns are all placed at offsets from it.
     */
    private int tableX, tableY, tableZ;
    /**
     * Slot index of the six-entry stairs group found in case 44, or -1 when there is none. Later
     * cases act only on a non-negative value.
     */
    private int woodStairs = -1;
    /**
     * Index into RecipeBookTab.values() during the tab sweep in cases 55 and 56.
     */
    private int tabShot;
    /**
     * These three hold slot indices of the grouped cards found in cases 62 and 74, or -1 when none
     * qualified. The tooltip and pop-up cases skip their action on -1.
     */
    private int starSlot = -1;
    private int rocketSlot = -1;
    private int swiftSlot = -1;

    /**
     * Mode flags are substring matches on the marker text, so "audit lantern" sets both. An empty
     * or unreadable marker sets neither flag, which gives the full run.
     */
    private RecipeBookDevTest(File marker) {
        this.marker = marker;
        String mode = readMarkerMode();
        auditOnly = mode.contains("audit");
        lanternOnly = mode.contains("lantern");
    }

    public static void registerIfRequested() {
        // Same directory that screenshots, the audit and the report are written to.
        File marker = new File(Minecraft.func_71410_x().field_71412_D, MARKER);
        // Without the marker nothing is constructed or registered, so ordinary launches carry no
        // listener.
        if (!marker.isFile()) return;
        FMLCommonHandler.instance().bus().register(new RecipeBookDevTest(marker));
    }

    /**
     * Called for both tick phases, but acts only at END, so advance() runs at most once per tick.
     */
    @SubscribeEvent
    public void onClientTick(TickEvent.ClientTickEvent event) {
        // A negative step means finish() has already run.
        if (event.phase != TickEvent.Phase.END || step < 0) return;
        // wait counts down by one per tick, and advance() only runs once it reaches zero. For
        // example, next(5) leaves five idle ticks, and the following case runs on the sixth.
        if (wait > 0) {
            wait--;
            return;
        }
        // Any throwable is logged with its stack trace, and the run moves to the next case after 5
        // ticks. This includes the NullPointerException thrown when a case dereferences a null
        // panel, so one failing case does not stop the others.
        try {
            advance();
        } catch (Throwable t) {
            report.add("EXCEPTION at step " + step + ": " + t);
            for (StackTraceElement e : t.getStackTrace()) report.add("    at " + e);
            step++;
            wait = 5;
        }
    }

    /**
     * Watchdog state: the step advance() last saw, and how many consecutive advance() calls it has
     * stayed on that step.
     */
    private int watchedStep = -2;
    private int stepTicks;

    private void advance() {
        // Fetched again on every call, so it follows screen changes. It is null when no book panel
        // is current, and cases that use it without a guard then throw into the handler in
        // onClientTick.
        RecipeBookPanel panel = RecipeBookController.currentPanel();
        // a step that never advances is a hang, not a pause
        if (step != watchedStep) {
            watchedStep = step;
            stepTicks = 0;
        } else if (++stepTicks > 1200 && step < 998) {
            report.add("TIMED OUT at step " + step + ", screen=" + name(mc.field_71462_r));
            step = 999;
        }
        switch (step) {
            case 0:
                // join a fresh superflat world in survival
                if (!(mc.field_71462_r instanceof GuiMainMenu)) return;
                // Starts a world named "btbrbtest" with the fixed seed 12345, so each run sees the
                // same terrain. The settings object goes through func_77166_b before it is passed
                // on.
                mc.func_71371_a("btbrbtest", "btbrbtest",
                    new WorldSettings(12345L, WorldSettings.GameType.SURVIVAL, false, false, WorldType.field_77138_c).func_77166_b());
                // next(0) moves on to case 1 with no idle ticks in between.
                next(0);
                break;

            case 1:
                // joining can bounce us back to the main menu: notice and retry
                if (mc.field_71441_e == null && mc.field_71462_r instanceof GuiMainMenu) {
                    // Counts polls spent on the main menu with no world loaded. After 41 of them
                    // the join is treated as bounced, and the counter restarts.
                    if (++menuTicks > 40) {
                        menuTicks = 0;
                        // The post-increment allows two retries. The first and second bounces
                        // restart case 0, and the third gives up at 998, which ends the run.
                        if (joinRetries++ < 2) {
                            report.add("bumped back to the main menu while joining; retry " + joinRetries);
                            step = 0;
                        } else {
                            report.add("could not join the test world");
                            step = 998;
                        }
                    }
                    return;
                }
                // Waits until both the world and the player exist and no screen is open, meaning
                // the join has completed. Sixty ticks then let the world settle.
                if (mc.field_71441_e == null || mc.field_71439_g == null || mc.field_71462_r != null) return;
                next(60);
                break;

            case 2:
                // clean slate and stock
                for (String c : new String[]{
                    "/difficulty 0", "/gamemode 0", "/time set 6000", "/weather clear", "/clear",
                    "/give @p minecraft:planks 16", "/give @p minecraft:log 4",
                    "/give @p minecraft:cobblestone 16", "/give @p minecraft:iron_ingot 5",
                    "/give @p minecraft:stick 8", "/give @p minecraft:gunpowder 2",
                    "/give @p minecraft:paper 2", "/give @p minecraft:redstone 4",
                    "/give @p minecraft:coal 3", "/give @p mc17101:diamond_nugget 2",
                    "/give @p minecraft:dye 1 1", "/give @p minecraft:glass 8"}) {
                    // Each string is sent by the player as a chat command. The 40-tick wait
                    // afterwards gives the server time to apply them before the inventory opens.
                    mc.field_71439_g.func_71165_d(c);
                }
                next(40);
                break;

            case 3:
                // The saved config flag and the runtime state are both set, so the book shows on
                // this inventory screen whatever the stored preference was.
                ModConfig.recipeBookOpen = true;
                RecipeBookState.open = true;
                RecipeBookState.tab = RecipeBookTab.ALL;
                RecipeBookState.clearFocus();
                mc.func_147108_a(new GuiInventory(mc.field_71439_g));
                next(10);
                break;

            case 4:
                shot("rb01_inventory_all");
                List<RecipeEntry> all = RecipeIndex.entries();
                int btb = 0, special = 0, smelting = 0, cauldron = 0;
                // Sized by the tab count and indexed by ordinal, so each entry is counted under
                // exactly one tab.
                int[] perTab = new int[RecipeBookTab.values().length];
                for (RecipeEntry e : all) {
                    perTab[e.tab.ordinal()]++;
                    if (e.btb) btb++;
                    if (e.kind == RecipeEntry.Kind.SPECIAL) special++;
                    if (e.kind == RecipeEntry.Kind.SMELTING) smelting++;
                    if (e.kind == RecipeEntry.Kind.CAULDRON) {
                        cauldron++;
                        report.add("  cauldron: " + describe(e)
                            + (e.outputs != null ? " (" + e.outputs.length + " colours)" : ""));
                    }
                }
                report.add("entries total=" + all.size() + " btb=" + btb + " special=" + special
                    + " smelting=" + smelting + " cauldron=" + cauldron);
                for (RecipeBookTab t : RecipeBookTab.values()) {
                    report.add("  tab " + t + " = " + perTab[t.ordinal()]);
                }
                // Records whether a panel exists, which side it chose and its x position. "-" and
                // 0 are the values used when there is no panel.
                report.add("screen=" + name(mc.field_71462_r) + " panel=" + (panel != null)
                    + " side=" + (panel == null ? "-" : panel.side) + " px=" + (panel == null ? 0 : panel.px));
                if (panel != null) report.add("visible on ALL tab: " + panel.visibleForTest().size());
                for (RecipeEntry e : all) {
                    if (e.kind == RecipeEntry.Kind.SPECIAL) report.add("  special: " + RecipeIndex.safeName(e.output));
                }
                // Runs here because the index has been built and a container screen is up. It is
                // written in every mode, not only audit mode.
                writeAudit();
                // 998 plus the next(1) below gives 999, so finish() runs on the following tick.
                if (auditOnly) step = 998;
                // Lantern mode skips case 13, so the anchor it would set is computed here. Step 76
                // plus next(1) resumes at case 77. This check runs after the audit check, so a
                // marker naming both modes runs the lantern cases.
                if (lanternOnly) {
                    tableX = MathHelper.func_76128_c(mc.field_71439_g.field_70165_t) + 2;
                    tableY = MathHelper.func_76128_c(mc.field_71439_g.field_70121_D.field_72338_b + 0.5);
                    tableZ = MathHelper.func_76128_c(mc.field_71439_g.field_70161_v);
                    step = 76;
                }
                next(1);
                break;

            case 5:
                // one card under the cursor
                List<RecipeEntry> visible = panel.visibleForTest();
                int ix = -1;
                // Only the first 42 visible entries are scanned, the same page size hover() uses.
                // The pick is the first entry that hasForTest accepts and that also fits a 2x2
                // grid.
                for (int i = 0; i < Math.min(visible.size(), 42); i++) {
                    RecipeEntry e = visible.get(i);
                    if (panel.hasForTest(e) && e.fitsGrid(2)) {
                        ix = i;
                        break;
                    }
                }
                report.add("tooltip entry index=" + ix + (ix >= 0 ? " " + RecipeIndex.safeName(visible.get(ix).output) : ""));
                // When no entry matched, passing null clears the forced hover, so the screenshot
                // shows no tooltip.
                hover(panel, ix >= 0 ? visible.get(ix) : null);
                // Slots can number fewer than recipes because grouped recipes share a card, as
                // cases 44 and 57 show.
                report.add("slots on ALL tab: " + panel.slotsForTest().size() + " (from " + visible.size() + " recipes)");
                next(5);
                break;

            case 6:
                shot("rb02_tooltip");
                // Cleared after each screenshot so a forced hover does not carry into the next
                // view.
                RecipeBookState.forcedHover = -1;
                next(1);
                break;

            case 7:
                // BTB tab
                RecipeBookState.tab = RecipeBookTab.BTB;
                // Tab and focus changes in these cases are mostly followed by invalidate(), and
                // the screenshot is taken five ticks later.
                panel.invalidate();
                next(5);
                break;

            case 8:
                shot("rb03_btb_tab");
                report.add("BTB tab visible: " + panel.visibleForTest().size());
                for (RecipeEntry e : panel.visibleForTest()) {
                    report.add("  btb: " + RecipeIndex.safeName(e.output));
                }
                next(1);
                break;

            case 9:
                // search
                RecipeBookState.tab = RecipeBookTab.ALL;
                panel.setSearchForTest("stairs");
                next(5);
                break;

            case 10:
                shot("rb04_search_stairs");
                report.add("search 'stairs' visible: " + panel.visibleForTest().size()
                    + " in " + panel.slotsForTest().size() + " slots");
                // Clears the search so the cases that follow start from an unfiltered view.
                panel.setSearchForTest("");
                next(1);
                break;

            case 11:
                // fill a 2x2 without opening a table
                RecipeEntry table = find(Item.func_150898_a(Blocks.field_150462_ai), 0);
                report.add("fill crafting table (2x2): entry=" + (table != null));
                // Passes false here; case 17 passes true, and its report line labels that fill
                // "max".
                if (table != null) report.add("  result=" + panel.activate(table, false));
                next(8);
                break;

            case 12:
                report.add("  2x2 grid after fill: " + gridContents(panel));
                // The host may have no result slot, which is reported as "-".
                report.add("  result slot: " + describe(panel.host.result == null ? null : panel.host.result.func_75211_c()));
                shot("rb05_fill_inventory");
                next(1);
                break;

            case 13:
                // fill a 3x3 with a real crafting table
                mc.field_71439_g.func_71053_j();
                // The anchor is two blocks along x from the player's floored x, at the floored
                // bottom of the player's bounding box plus 0.5, and at the player's floored z.
                tableX = MathHelper.func_76128_c(mc.field_71439_g.field_70165_t) + 2;
                tableY = MathHelper.func_76128_c(mc.field_71439_g.field_70121_D.field_72338_b + 0.5);
                tableZ = MathHelper.func_76128_c(mc.field_71439_g.field_70161_v);
                mc.field_71439_g.func_71165_d("/setblock " + tableX + " " + tableY + " " + tableZ + " minecraft:crafting_table");
                // Twenty ticks let the setblock reach the client world before case 14 reads the
                // block back.
                next(20);
                break;

            case 14:
                // Logs the name of the block found at the anchor, to show whether the setblock
                // took effect.
                report.add("block at table pos: " + mc.field_71441_e.func_147439_a(tableX, tableY, tableZ).func_149739_a());
                // Read on the client thread because the lambda runs on the server thread. There it
                // looks up the server-side player by this name.
                final String playerName = mc.field_71439_g.func_70005_c_();
                // Copied into finals so the lambda captures these values rather than fields the
                // client thread keeps changing.
                final int x = tableX, y = tableY, z = tableZ;
                // The server-side player opens the workbench. The client screen only appears once
                // that reaches the client, which is why case 15 polls.
                ServerThreadUtil.addScheduledTask(() -> {
                    EntityPlayerMP player = MinecraftServer.func_71276_C().func_71203_ab().func_152612_a(playerName);
                    if (player != null) player.func_71058_b(x, y, z);
                });
                pollTicks = 0;
                next(0);
                break;

            case 15:
                pollTicks++;
                // Polls up to 100 times. On timeout it logs and still advances, so case 16
                // immediately sees no workbench and ends the run through step 99.
                if (!(mc.field_71462_r instanceof GuiCrafting)) {
                    if (pollTicks < 100) return;
                    report.add("workbench never opened after " + pollTicks + " ticks, screen=" + name(mc.field_71462_r));
                    next(0);
                    break;
                }
                report.add("workbench opened after " + pollTicks + " ticks");
                pollTicks = 0;
                next(0);
                break;

            case 16:
                pollTicks++;
                if (!(mc.field_71462_r instanceof GuiCrafting)) {
                    report.add("workbench CLOSED on its own after " + pollTicks + " ticks, screen=" + name(mc.field_71462_r));
                    // No case handles 99, so the default branch finishes the run on the next tick.
                    step = 99;
                    return;
                }
                // Requires 20 polls with the screen still open before the screenshot, which
                // catches a screen that opens and then closes by itself.
                if (pollTicks < 20) return;
                // panel.gui equal to the current screen shows the panel belongs to this workbench
                // and not to an earlier screen.
                report.add("workbench still open after 20 ticks; panel attached=" + (panel != null && panel.gui == mc.field_71462_r)
                    + " host=" + (panel == null ? "-" : panel.host.kind) + " grid=" + (panel == null ? 0 : panel.host.gridSize));
                shot("rb06_crafting");
                next(1);
                break;

            case 17:
                RecipeEntry chest = find(Item.func_150898_a(Blocks.field_150486_ae), 0);
                report.add("fill chest max (3x3): entry=" + describe(chest));
                // Activates only when the panel is attached to the open screen. Otherwise only the
                // entry is logged.
                if (chest != null && panel != null && panel.gui == mc.field_71462_r) {
                    report.add("  result=" + panel.activate(chest, true));
                }
                next(8);
                break;

            case 18:
                report.add("  3x3 grid after fill: " + gridContents(panel));
                report.add("  result slot: " + describe(panel.host.result == null ? null : panel.host.result.func_75211_c()));
                shot("rb07_fill_workbench");
                next(1);
                break;

            case 19:
                // recipes / uses
                RecipeBookState.setFocus(RecipeBookState.Focus.USES, new ItemStack(Items.field_151042_j));
                panel.invalidate();
                next(5);
                break;

            case 20:
                shot("rb08_uses_iron");
                report.add("uses of iron ingot: " + panel.visibleForTest().size());
                next(1);
                break;

            case 21:
                // the furnace tab, seen from the workbench
                RecipeBookState.clearFocus();
                RecipeBookState.tab = RecipeBookTab.FURNACE;
                panel.invalidate();
                next(5);
                break;

            case 22:
                shot("rb09_furnace_tab");
                report.add("furnace tab: " + panel.visibleForTest().size());
                next(1);
                break;

            case 23:
                // ghost fill of a diamond pickaxe on the workbench
                RecipeBookState.tab = RecipeBookTab.ALL;
                panel.invalidate();
                // The workbench is still open, so this exercises the 3x3 grid. Cases 25 to 27
                // repeat the same recipe against the inventory's 2x2 grid.
                RecipeEntry diamondPick = find(Items.field_151046_w, 0);
                report.add("ghost diamond pickaxe on " + panel.host.kind + " grid " + panel.host.gridSize
                    + ": " + describe(diamondPick));
                if (diamondPick != null) report.add("  result=" + panel.activate(diamondPick, false));
                next(5);
                break;

            case 24:
                shot("rb10_ghost");
                next(1);
                break;

            case 25:
                // the same recipe against the inventory's 2x2 grid
                mc.field_71439_g.func_71053_j();
                mc.func_147108_a(new GuiInventory(mc.field_71439_g));
                next(5);
                break;

            case 26:
                RecipeEntry pick = find(Items.field_151046_w, 0);
                // Fetched again and null-checked here, unlike panel, so a missing inventory panel
                // is logged as "-" instead of throwing.
                RecipeBookPanel p2 = RecipeBookController.currentPanel();
                report.add("2x2 check on " + (p2 == null ? "-" : p2.host.kind + " grid " + p2.host.gridSize) + ": " + describe(pick));
                if (pick != null && p2 != null) report.add("  result=" + p2.activate(pick, false));
                next(3);
                break;

            case 27:
                shot("rb11_inventory_too_big");
                next(1);
                break;

            case 28:
                mc.field_71439_g.func_71053_j();
                // Furnace goes two blocks along z from the workbench.
                mc.field_71439_g.func_71165_d("/setblock " + tableX + " " + tableY + " " + (tableZ + 2) + " minecraft:furnace");
                next(20);
                break;

            case 29:
                final String p29 = mc.field_71439_g.func_70005_c_();
                final int fx = tableX, fy = tableY, fz = tableZ + 2;
                ServerThreadUtil.addScheduledTask(() -> {
                    EntityPlayerMP player = MinecraftServer.func_71276_C().func_71203_ab().func_152612_a(p29);
                    if (player == null) return;
                    // Opens only when the tile entity really is a furnace. Otherwise nothing
                    // opens, case 30 gives up after 100 polls, and the run ends through step 99.
                    TileEntity te = player.field_70170_p.func_147438_o(fx, fy, fz);
                    if (te instanceof TileEntityFurnace) player.func_146101_a((TileEntityFurnace) te);
                });
                pollTicks = 0;
                next(0);
                break;

            case 30:
                pollTicks++;
                if (!(mc.field_71462_r instanceof GuiFurnace)) {
                    if (pollTicks < 100) return;
                    report.add("furnace never opened, screen=" + name(mc.field_71462_r));
                    step = 99;
                    return;
                }
                report.add("furnace opened after " + pollTicks + " ticks; panel attached="
                    + (panel != null && panel.gui == mc.field_71462_r));
                // switch to the furnace tab
                RecipeBookState.tab = RecipeBookTab.FURNACE;
                if (panel != null) panel.invalidate();
                next(5);
                break;

            case 31:
                // pick the cobblestone smelting recipe
                RecipeEntry smelt = null;
                // The loop has no break, so the last SMELTING entry whose first input cell starts
                // with the cobblestone item wins.
                for (RecipeEntry e : RecipeIndex.entries()) {
                    if (e.kind == RecipeEntry.Kind.SMELTING && e.cells[0][0].func_77973_b() == Item.func_150898_a(Blocks.field_150347_e)) smelt = e;
                }
                report.add("fill furnace with cobblestone: " + describe(smelt));
                if (smelt != null && panel != null && panel.gui == mc.field_71462_r) {
                    report.add("  result=" + panel.activate(smelt, false));
                }
                next(8);
                break;

            case 32:
                // host.input is the furnace's input slot. An absent slot is reported as "-".
                report.add("  furnace input: " + describe(panel.host.input == null ? null : panel.host.input.func_75211_c()));
                report.add("  fuel hint=" + RecipeBookState.fuelHint + " fuels=" + RecipeIndex.fuels().length);
                StringBuilder order = new StringBuilder("  fuel order:");
                // Lists every fuel stack RecipeIndex offers, in its own order, each name followed
                // by a comma.
                for (ItemStack f : RecipeIndex.fuels()) order.append(' ').append(RecipeIndex.safeName(f)).append(',');
                report.add(order.toString());
                shot("rb12_furnace");
                next(1);
                break;

            case 33:
                // hover the cobblestone smelt with shift held
                List<RecipeEntry> fuelView = panel.visibleForTest();
                // Despite its name, this ends as the index of the last visible entry whose first
                // input is the cobblestone item, or -1.
                int coalIx = -1;
                for (int i = 0; i < fuelView.size(); i++) {
                    if (fuelView.get(i).cells[0][0].func_77973_b() == Item.func_150898_a(Blocks.field_150347_e)) coalIx = i;
                }
                report.add("furnace tab=" + RecipeBookState.tab + " cobblestone at " + coalIx);
                if (coalIx >= 0) {
                    hover(panel, fuelView.get(coalIx));
                    // Makes the tooltip render as if shift were held. Case 34 turns it off again.
                    RecipeBookState.forcedShift = true;
                }
                next(5);
                break;

            case 34:
                shot("rb12b_furnace_tooltip_shift");
                RecipeBookState.forcedHover = -1;
                RecipeBookState.forcedShift = false;
                next(1);
                break;

            case 35:
                mc.field_71439_g.func_71053_j();
                // Resets tab and focus before reopening the inventory, so the glass cases begin
                // from the plain ALL view.
                RecipeBookState.tab = RecipeBookTab.ALL;
                RecipeBookState.clearFocus();
                mc.func_147108_a(new GuiInventory(mc.field_71439_g));
                next(5);
                break;

            case 36:
                // red stained glass and its cauldron routes
                panel.setSearchForTest("red stained glass");
                List<RecipeEntry> g = panel.visibleForTest();
                int gx = -1;
                for (int i = 0; i < g.size(); i++) {
                    RecipeEntry e = g.get(i);
                    // Index into the visible list, not the slot list; hover() converts it through
                    // slotIndexForTest. The first CRAFTING entry with this block as output wins.
                    if (e.kind == RecipeEntry.Kind.CRAFTING && e.output.func_77973_b() == Item.func_150898_a(Blocks.field_150399_cn)) {
                        gx = i;
                        break;
                    }
                }
                report.add("search 'red stained glass': " + g.size() + " visible, crafting entry at " + gx);
                for (RecipeEntry e : g) report.add("  " + describe(e));
                if (gx >= 0) {
                    RecipeEntry ge = g.get(gx);
                    // The number of cauldron recipes RecipeIndex reports for this exact output
                    // stack.
                    report.add("  cauldron routes to " + describe(ge.output) + ": " + RecipeIndex.cauldronRoutesTo(ge.output).size());
                    hover(panel, ge);
                }
                next(5);
                break;

            case 37:
                shot("rb13_glass_with_cauldron");
                RecipeBookState.forcedHover = -1;
                next(1);
                break;

            case 38:
                // click the cauldron entry
                RecipeEntry cauldronDye = null;
                // Keeps the last CAULDRON entry among the visible results.
                for (RecipeEntry e : panel.visibleForTest()) {
                    if (e.kind == RecipeEntry.Kind.CAULDRON) cauldronDye = e;
                }
                report.add("click cauldron entry: " + describe(cauldronDye));
                if (cauldronDye != null) {
                    report.add("  result=" + panel.activate(cauldronDye, false));
                    hover(panel, cauldronDye);
                }
                next(5);
                break;

            case 39:
                shot("rb14_cauldron_entry");
                RecipeBookState.forcedHover = -1;
                panel.setSearchForTest("");
                next(1);
                break;

            case 40:
                // recipes for red glass, then uses of red dye on top of it
                RecipeBookState.setFocus(RecipeBookState.Focus.RECIPES, new ItemStack(Blocks.field_150399_cn, 1, 14));
                RecipeBookState.setFocus(RecipeBookState.Focus.USES, new ItemStack(Items.field_151100_aR, 1, 1));
                panel.invalidate();
                next(5);
                break;

            case 41:
                shot("rb15_uses_red_dye");
                report.add("uses of red dye: " + panel.visibleForTest().size() + ", history " + RecipeBookState.HISTORY.size());
                RecipeBookState.back();
                panel.invalidate();
                // hover the first card after going back
                RecipeBookState.forcedHover = 0;
                next(5);
                break;

            case 42:
                shot("rb16_recipes_red_glass");
                RecipeBookState.forcedHover = -1;
                report.add("recipes for red stained glass: " + panel.visibleForTest().size());
                next(1);
                break;

            case 43:
                // group: several wood stairs share one card
                RecipeBookState.clearFocus();
                RecipeBookState.tab = RecipeBookTab.ALL;
                panel.setSearchForTest("stairs");
                next(5);
                break;

            case 44: {
                List<RecipeEntry[]> slots = panel.slotsForTest();
                report.add("search 'stairs': " + panel.visibleForTest().size() + " recipes in " + slots.size() + " slots");
                woodStairs = -1;
                for (int i = 0; i < slots.size(); i++) {
                    StringBuilder sb = new StringBuilder("  slot " + i + ":");
                    for (RecipeEntry e : slots.get(i)) sb.append(' ').append(RecipeIndex.safeName(e.output)).append(',');
                    report.add(sb.toString());
                    // Only a group of exactly six entries qualifies; if several do, the last one
                    // wins.
                    if (slots.get(i).length == 6) woodStairs = i;
                }
                if (woodStairs >= 0) {
                    // Splits the flat slot index into a page and a position on it. For example,
                    // slot 50 gives page 50 / 42 = 1 and hover 50 % 42 = 8.
                    RecipeBookState.page = woodStairs / 42;
                    RecipeBookState.forcedHover = woodStairs % 42;
                }
                next(5);
                break;
            }

            case 45:
                shot("rb17_stairs_group_tooltip");
                RecipeBookState.forcedHover = -1;
                // and the pop-up itself
                if (woodStairs >= 0) panel.openPopupForTest(woodStairs);
                next(5);
                break;

            case 46: {
                shot("rb18_stairs_popup");
                report.add("pop-up open: " + panel.popupOpenForTest());
                // Closes the pop-up and clears the search, so case 47 toggles a plain panel.
                panel.closePopup();
                panel.setSearchForTest("");
                next(2);
                break;
            }

            case 47:
                // close via the toggle button
                RecipeBookController.toggle((GuiContainer) mc.field_71462_r);
                next(1);
                break;

            case 48:
                // Sampled right after the toggle and again ten ticks later in case 49, so the
                // report shows shownForTest during the transition and after it.
                report.add("closing, shown=" + panel.shownForTest() + " config open=" + ModConfig.recipeBookOpen);
                shot("rb19_closing");
                next(10);
                break;

            case 49:
                report.add("closed, shown=" + panel.shownForTest());
                shot("rb20_closed");
                // Toggles back, and cases 50 and 51 sample the reopening in the same way.
                RecipeBookController.toggle((GuiContainer) mc.field_71462_r);
                next(1);
                break;

            case 50:
                report.add("opening, shown=" + panel.shownForTest());
                shot("rb21_opening");
                next(10);
                break;

            case 51:
                report.add("open, shown=" + panel.shownForTest() + " config open=" + ModConfig.recipeBookOpen);
                shot("rb22_open_again");
                // close it, then break something through the real mining pipeline
                mc.field_71439_g.func_71053_j();
                next(5);
                break;

            case 52: {
                // break the horizontal panes and bars on the server thread
                final String pn = mc.field_71439_g.func_70005_c_();
                // The break spot is four blocks along x from the workbench.
                final int bx = tableX + 4, by = tableY, bz = tableZ;
                // breakTest runs on the server thread and leaves its text in the volatile
                // breakResult. If the task has not run within ten ticks, case 53 reports "(no
                // result)".
                ServerThreadUtil.addScheduledTask(() -> breakResult = breakTest(pn, bx, by, bz));
                next(10);
                break;
            }

            case 53:
                report.add("horizontal pane breaking:");
                report.add(breakResult == null ? "  (no result)" : breakResult);
                next(1);
                break;

            case 54:
                // sweep every tab once
                RecipeBookState.clearFocus();
                mc.func_147108_a(new GuiInventory(mc.field_71439_g));
                // Reopens the inventory and starts the sweep at the first tab.
                tabShot = 0;
                next(5);
                break;

            case 55: {
                RecipeBookTab tab = RecipeBookTab.values()[tabShot];
                RecipeBookState.clearFocus();
                RecipeBookState.tab = tab;
                RecipeBookState.page = 0;
                if (panel != null) panel.invalidate();
                next(4);
                break;
            }

            case 56: {
                RecipeBookTab tab = RecipeBookTab.values()[tabShot];
                shot("rb_tab_" + tab.key);
                report.add("tab " + tab + ": " + panel.visibleForTest().size() + " recipes in " + panel.slotsForTest().size() + " slots");
                tabShot++;
                // Loops back to 55 instead of calling next(). With five tabs, for example, the
                // pair runs five times; after the fifth screenshot tabShot is 5, and next(1) moves
                // on to case 57.
                if (tabShot < RecipeBookTab.values().length) {
                    step = 55;
                    wait = 1;
                    return;
                }
                next(1);
                break;
            }

            case 57:
                // smelting recipes that give iron nuggets share one card
                RecipeBookState.tab = RecipeBookTab.FURNACE;
                panel.invalidate();
                List<RecipeEntry[]> view29 = panel.slotsForTest();
                for (int i = 0; i < view29.size(); i++) {
                    // A slot qualifies when it holds more than one smelting entry and the first
                    // one outputs ModItems.IRON_NUGGET. Each match is reported, and the last one
                    // sets the hover.
                    if (view29.get(i).length > 1 && view29.get(i)[0].output.func_77973_b() == ModItems.IRON_NUGGET) {
                        report.add("iron nugget slot " + i + " holds " + view29.get(i).length + " smelting recipes");
                        RecipeBookState.page = i / 42;
                        RecipeBookState.forcedHover = i % 42;
                    }
                }
                next(5);
                break;

            case 58:
                shot("rb24_nugget_group");
                RecipeBookState.forcedHover = -1;
                next(1);
                break;

            case 59: {
                // secrets: hidden from plain viewing but found by search
                RecipeBookState.tab = RecipeBookTab.ALL;
                RecipeBookState.clearFocus();
                panel.setSearchForTest("");
                int hidden = 0;
                // The count is logged, not checked; a non-zero value means secret entries show up
                // without a search.
                for (RecipeEntry e : panel.visibleForTest()) if (e.secret) hidden++;
                report.add("secrets in the ALL tab without search: " + hidden);
                panel.setSearchForTest("chain");
                next(4);
                break;
            }

            case 60: {
                List<RecipeEntry> sv = panel.visibleForTest();
                RecipeEntry secret = null;
                // Takes the first secret entry in the results. If there is none, hover(null)
                // clears the forced hover.
                for (RecipeEntry e : sv) if (e.secret && secret == null) secret = e;
                report.add("search 'chain': " + sv.size() + " recipes, first secret " + describe(secret));
                hover(panel, secret);
                next(5);
                break;
            }

            case 61:
                shot("rb25_chainmail_egg");
                RecipeBookState.forcedHover = -1;
                // firework star and rocket groups
                panel.setSearchForTest("firework");
                next(4);
                break;

            case 62: {
                List<RecipeEntry[]> sv = panel.slotsForTest();
                starSlot = -1;
                rocketSlot = -1;
                for (int i = 0; i < sv.size(); i++) {
                    RecipeEntry[] group = sv.get(i);
                    StringBuilder sb = new StringBuilder("  firework slot " + i + " (" + group.length + "):");
                    for (RecipeEntry e : group) {
                        // Each member prints as "plain" or as its badge stack's name and count, so
                        // the report shows how the group's variants differ.
                        sb.append(" [").append(e.badge == null ? "plain" : RecipeIndex.safeName(e.badge) + " x" + e.badge.field_77994_a).append(']');
                    }
                    report.add(sb.toString());
                    // A card counts only when more than one entry shares it. For each of the two
                    // items, the last qualifying slot wins.
                    if (group[0].output.func_77973_b() == Items.field_151154_bQ && group.length > 1) starSlot = i;
                    if (group[0].output.func_77973_b() == Items.field_151152_bP && group.length > 1) rocketSlot = i;
                }
                if (starSlot >= 0) {
                    RecipeBookState.page = starSlot / 42;
                    RecipeBookState.forcedHover = starSlot % 42;
                }
                next(5);
                break;
            }

            case 63:
                shot("rb26_star_group_tooltip");
                RecipeBookState.forcedHover = -1;
                if (starSlot >= 0) panel.openPopupForTest(starSlot);
                next(5);
                break;

            case 64:
                shot("rb27_star_popup");
                panel.closePopup();
                // and the other manyfold group
                if (rocketSlot >= 0) {
                    RecipeBookState.page = rocketSlot / 42;
                    RecipeBookState.forcedHover = rocketSlot % 42;
                }
                next(5);
                break;

            case 65:
                shot("rb28_rocket_group_tooltip");
                RecipeBookState.forcedHover = -1;
                if (rocketSlot >= 0) panel.openPopupForTest(rocketSlot);
                next(5);
                break;

            case 66:
                shot("rb29_rocket_popup");
                panel.closePopup();
                // leather dyeing
                panel.setSearchForTest("leather");
                next(4);
                break;

            case 67: {
                RecipeEntry leather = null;
                for (RecipeEntry e : panel.visibleForTest()) {
                    // Keeps the last visible entry that has an outputs array and a non-negative
                    // alsoSyncCell.
                    if (e.outputs != null && e.alsoSyncCell >= 0) leather = e;
                }
                report.add("leather dyeing entry: " + describe(leather));
                hover(panel, leather);
                next(5);
                break;
            }

            case 68:
                shot("rb30_leather_dyeing");
                RecipeBookState.forcedHover = -1;
                panel.setSearchForTest("");
                next(1);
                break;

            case 69:
                // brewing: bottles, ingredients and a brewing stand in the world
                mc.field_71439_g.func_71053_j();
                // Gives three meta-0 potions plus the two ingredients, and places a brewing stand
                // four blocks along z from the workbench.
                for (String c : new String[]{
                    "/give @p minecraft:potion 3 0", "/give @p minecraft:nether_wart 2",
                    "/give @p minecraft:sugar 2",
                    "/setblock " + tableX + " " + tableY + " " + (tableZ + 4) + " minecraft:brewing_stand"}) {
                    mc.field_71439_g.func_71165_d(c);
                }
                next(20);
                break;

            case 70:
                final String p70 = mc.field_71439_g.func_70005_c_();
                final int nx = tableX, ny = tableY, nz = tableZ + 4;
                ServerThreadUtil.addScheduledTask(() -> {
                    EntityPlayerMP player = MinecraftServer.func_71276_C().func_71203_ab().func_152612_a(p70);
                    if (player == null) return;
                    TileEntity te = player.field_70170_p.func_147438_o(nx, ny, nz);
                    if (te instanceof TileEntityBrewingStand) player.func_146098_a((TileEntityBrewingStand) te);
                });
                pollTicks = 0;
                next(0);
                break;

            case 71:
                pollTicks++;
                if (!(mc.field_71462_r instanceof GuiBrewingStand)) {
                    if (pollTicks < 100) return;
                    report.add("brewing stand never opened, screen=" + name(mc.field_71462_r));
                    // Unlike the workbench and furnace failures, this jumps straight to 998,
                    // ending the run without the lantern and overlay cases.
                    step = 998;
                    return;
                }
                report.add("brewing stand opened; panel attached=" + (panel != null && panel.gui == mc.field_71462_r)
                    + " host=" + (panel == null ? "-" : panel.host.kind) + " tab=" + RecipeBookState.tab);
                next(5);
                break;

            case 72: {
                shot("rb31_brewing_tab");
                int brews = 0;
                RecipeEntry awk = null;
                for (RecipeEntry e : RecipeIndex.entries()) {
                    if (e.kind != RecipeEntry.Kind.BREWING) continue;
                    brews++;
                    // Keeps the last BREWING entry whose output has damage 16, whose first base
                    // stack has damage 0, and whose ingredient is the item given in case 69.
                    if (e.output.func_77960_j() == 16 && e.cells[1][0].func_77960_j() == 0
                        && e.cells[0][0].func_77973_b() == Items.field_151075_bm) awk = e;
                }
                report.add("brewing recipes=" + brews + " tab slots=" + panel.slotsForTest().size());
                // the stocked nether wart goes into the ingredient slot
                report.add("fill awkward potion: " + describe(awk));
                if (awk != null) report.add("  result=" + panel.activate(awk, false));
                next(8);
                break;
            }

            case 73: {
                StringBuilder fillView = new StringBuilder();
                // Each bottle slot of the host is printed in brackets, with "-" for an empty one.
                for (Slot b : panel.host.bottles) fillView.append('[').append(describe(b.func_75211_c())).append(']');
                report.add("  ingredient: " + describe(panel.host.input.func_75211_c()) + " bottles: " + fillView);
                shot("rb32_brewing_filled");
                next(1);
                break;
            }

            case 74: {
                // find the swiftness group
                List<RecipeEntry[]> bv = panel.slotsForTest();
                swiftSlot = -1;
                for (int i = 0; i < bv.size(); i++) {
                    // Reads the effect list of the group's first output. The guard skips null and
                    // empty lists, and a slot qualifies when the first effect's id matches
                    // Potion.field_76424_c. The last match wins.
                    List<?> effects = Items.field_151068_bn.func_77832_l(bv.get(i)[0].output);
                    if (effects != null && !effects.isEmpty()
                        && ((PotionEffect) effects.get(0)).func_76456_a() == Potion.field_76424_c.field_76415_H) {
                        swiftSlot = i;
                        report.add("swiftness slot holds " + bv.get(i).length + " brews");
                    }
                }
                if (swiftSlot >= 0) {
                    RecipeBookState.page = swiftSlot / 42;
                    RecipeBookState.forcedHover = swiftSlot % 42;
                }
                next(5);
                break;
            }

            case 75:
                shot("rb33_swiftness_tooltip");
                RecipeBookState.forcedHover = -1;
                if (swiftSlot >= 0) panel.openPopupForTest(swiftSlot);
                next(5);
                break;

            case 76:
                shot("rb34_swiftness_popup");
                panel.closePopup();
                next(1);
                break;

            case 77: {
                // The lantern, standing and hanging.
                mc.field_71439_g.func_71053_j();
                // The lantern site is two blocks along x and four back along z from the anchor.
                int lx = tableX + 2, ly = tableY, lz = tableZ - 4;
                // Sets the time to 13500, places a meta-0 lantern and, beside it, a stone block
                // with a meta-1 lantern just below. It then gives four lanterns and teleports the
                // player in front of the site, and sixty ticks follow.
                for (String c : new String[]{
                    "/time set 13500",
                    "/setblock " + lx + " " + ly + " " + lz + " mc17101:lantern 0",
                    "/setblock " + (lx + 2) + " " + (ly + 2) + " " + lz + " minecraft:stone",
                    "/setblock " + (lx + 2) + " " + (ly + 1) + " " + lz + " mc17101:lantern 1",
                    "/give @p mc17101:lantern 4",
                    "/tp @p " + (lx + 1.5) + " " + ly + " " + (lz + 2.8)}) {
                    mc.field_71439_g.func_71165_d(c);
                }
                next(60);
                break;
            }

            case 78: {
                int lx = tableX + 2, ly = tableY, lz = tableZ - 4;
                // For each lantern position, reports the block name, metadata and light value read
                // from the client world.
                report.add("lantern standing: " + mc.field_71441_e.func_147439_a(lx, ly, lz).func_149739_a()
                    + " meta=" + mc.field_71441_e.func_72805_g(lx, ly, lz)
                    + " light=" + mc.field_71441_e.func_72957_l(lx, ly, lz));
                report.add("lantern hanging: " + mc.field_71441_e.func_147439_a(lx + 2, ly + 1, lz).func_149739_a()
                    + " meta=" + mc.field_71441_e.func_72805_g(lx + 2, ly + 1, lz)
                    + " light=" + mc.field_71441_e.func_72957_l(lx + 2, ly + 1, lz));
                // face the lanterns with the HUD hidden
                mc.field_71439_g.field_70177_z = mc.field_71439_g.field_70126_B = 180.0f;
                mc.field_71439_g.field_70125_A = mc.field_71439_g.field_70127_C = 18.0f;
                // Hides the HUD for the screenshot in case 79, which turns it back on.
                mc.field_71474_y.field_74319_N = true;
                next(10);
                break;
            }

            case 79: {
                shot("rb35_lanterns");
                mc.field_71474_y.field_74319_N = false;
                // the lantern's recipe in the inventory
                RecipeBookState.clearFocus();
                RecipeBookState.tab = RecipeBookTab.ALL;
                mc.func_147108_a(new GuiInventory(mc.field_71439_g));
                next(5);
                break;
            }

            case 80: {
                // Used without a null check, so an inventory without a panel throws into the tick
                // handler.
                RecipeBookPanel lp = RecipeBookController.currentPanel();
                lp.setSearchForTest("lantern");
                RecipeEntry lanternRecipe = null;
                for (RecipeEntry e : lp.visibleForTest()) {
                    if (e.output.func_77973_b() == Item.func_150898_a(ModBlocks.LANTERN)) lanternRecipe = e;
                }
                report.add("lantern recipe: " + describe(lanternRecipe));
                hover(lp, lanternRecipe);
                next(5);
                break;
            }

            case 81:
                shot("rb36_lantern_recipe");
                RecipeBookState.forcedHover = -1;
                // a potion effect, so the book may have to lie over the container
                mc.field_71439_g.func_71053_j();
                // Effect 1 for 120 seconds at amplifier 0.
                mc.field_71439_g.func_71165_d("/effect @p 1 120 0");
                next(20);
                break;

            case 82:
                // reopen the inventory with the book open
                ModConfig.recipeBookOpen = true;
                RecipeBookState.open = true;
                RecipeBookState.settle();
                RecipeBookState.clearFocus();
                RecipeBookState.tab = RecipeBookTab.ALL;
                mc.func_147108_a(new GuiInventory(mc.field_71439_g));
                // Fifteen ticks pass before the layout is measured in case 83.
                next(15);
                break;

            case 83: {
                // with the book over the container: the button must sit clear of it
                // and clicks must behave
                GuiContainer container = (GuiContainer) mc.field_71462_r;
                // bookButtonForTest gives the button's x and y. containerForTest gives x, y and
                // width, which are used below as indices 0, 1 and 2.
                int[] btn = panel.bookButtonForTest();
                int[] box = panel.containerForTest();
                // Only the overlay layout is tested. When the window has room beside the
                // container, the case logs SKIP and moves on.
                boolean overlay = panel.side == RecipeBookPanel.Side.OVERLAY;
                if (!overlay) {
                    report.add("SKIP the book over the container: this window has room for it beside (side " + panel.side
                        + ", GUI " + container.field_146294_l + "x" + container.field_146295_m + ")");
                    next(10);
                    break;
                }
                // Rectangle overlap: the button spans 20 by 20 from its corner, and the book spans
                // x from px-24 to px+147 and y from py to py+166. For example, with px 100, py 40
                // and the button at 60,50, all four tests hold (80 > 76, 60 < 247, 50 < 206, 70 >
                // 40), so over is true and the check fails.
                boolean over = btn[0] + 20 > panel.px - 26 + 2 && btn[0] < panel.px + 147 && btn[1] < panel.py + 166 && btn[1] + 20 > panel.py;
                // Always passes here, since the non-overlay layout left the case above.
                check("with potion effects the book lies over the container", overlay,
                    "side " + panel.side + ", GUI " + container.field_146294_l + "x" + container.field_146295_m
                    + ", container " + box[0]);
                check("over the container the book button sits clear of the book", !over,
                    "button " + btn[0] + "," + btn[1] + ", book " + (panel.px - 26 + 2) + ".." + (panel.px + 147));
                // a click on the covered part of the container goes to the book
                int hx = box[0] + box[2] - 4, hy = box[1] + 100;
                boolean beside = !panel.isOverPanel(hx, hy);
                boolean taken = RecipeBookController.mouseClicked(container, hx, hy, 0);
                check("a click on the hidden container is the book's", beside && taken, "beside the book " + beside + ", taken " + taken);
                // a click where the button used to be must not close the book
                RecipeBookController.mouseClicked(container, box[0] + 110, box[1] + 66, 0);
                check("a click where the button stood leaves the book open", RecipeBookState.open, "open " + RecipeBookState.open);
                next(10);
                break;
            }

            case 84:
                shot("rb37_overlay_with_effects");
                // Case 84 is the last. After its wait, step 85 reaches the default branch.
                mc.field_71439_g.func_71165_d("/effect @p clear");
                mc.field_71439_g.func_71053_j();
                next(5);
                break;

            default:
                // Reached for 85, 99, 998, 999 and anything else without a case.
                finish();
        }
    }

    /**
     * Written by the server thread in case 52 and read on the client thread in case 53; volatile
     * makes the write visible across the two threads.
     */
    private volatile String breakResult;
    /**
     * Join-retry state for case 1: polls spent on the menu, and how many retries have been used.
     */
    private int menuTicks;
    private int joinRetries;

    /**
     * Fixed at construction from the marker text and read only in case 4.
     */
    private final boolean auditOnly;
    private final boolean lanternOnly;

    /**
     * Reads the whole marker as UTF-8. Any failure gives "", so both mode flags end up false.
     */
    private String readMarkerMode() {
        try {
            return new String(Files.readAllBytes(marker.toPath()), "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Places each horizontal pane or bar, harvests it with the given tool in
     * hand and reports whether it broke, how long it takes and what dropped.
     */
    private static String breakTest(String playerName, int x, int y, int z) {
        // The server-side player found by name; null when they are not found, which turns the
        // whole test into one line.
        EntityPlayerMP player = MinecraftServer.func_71276_C().func_71203_ab().func_152612_a(playerName);
        if (player == null) return "  no player";
        World world = player.field_70170_p;
        // The stack labelled silk touch is this item enchanted at level 1. plainPick is the item
        // the labels call an iron pickaxe.
        ItemStack silk = new ItemStack(Items.field_151046_w);
        silk.func_77966_a(Enchantment.field_77348_q, 1);
        ItemStack plainPick = new ItemStack(Items.field_151035_b);
        // Each row gives the block, its metadata, the tool (null for an empty hand) and the report
        // label.
        Object[][] cases = {
            {ModBlocks.HORIZONTAL_GLASS_PANE, 0, null, "clear pane, hand"},
            {ModBlocks.HORIZONTAL_GLASS_PANE, 0, silk, "clear pane, silk touch"},
            {ModBlocks.HORIZONTAL_STAINED_GLASS_PANE, 14, null, "red pane, hand"},
            {ModBlocks.HORIZONTAL_STAINED_GLASS_PANE, 14, silk, "red pane, silk touch"},
            {ModBlocks.HORIZONTAL_IRON_BARS, 0, null, "iron bars, hand"},
            {ModBlocks.HORIZONTAL_IRON_BARS, 0, plainPick, "iron bars, iron pickaxe"},
        };
        StringBuilder out = new StringBuilder();
        Set<Integer> seen = new HashSet<>();
        for (Object[] c : cases) {
            Block b = (Block) c[0];
            int meta = (Integer) c[1];
            ItemStack tool = (ItemStack) c[2];
            // Places the case's block at the shared spot, replacing whatever the previous case
            // left.
            world.func_147465_d(x, y, z, b, meta, 3);
            // A copy goes into the current hotbar slot, so each case starts from the unused
            // template stack. A null tool empties the hand.
            player.field_71071_by.func_70299_a(player.field_71071_by.field_70461_c, tool == null ? null : tool.func_77946_l());
            // func_149737_a gives break progress per tick, and ceil(1/h) turns it into ticks. For
            // example, h = 0.3 gives 3.33, so 4 ticks; h <= 0 gives -1.
            float hardness = b.func_149737_a(player, world, x, y, z);
            int swings = hardness <= 0 ? -1 : (int) Math.ceil(1.0f / hardness);
            // The harvest result is reported, together with a separate check that the spot is air
            // afterwards.
            boolean removed = player.field_71134_c.func_73084_b(x, y, z);
            StringBuilder drops = new StringBuilder();
            // every case shares this spot: items already counted belong to an earlier one
            for (Object ei : world.func_72872_a(EntityItem.class,
                AxisAlignedBB.func_72330_a(x - 1, y - 1, z - 1, x + 2, y + 2, z + 2))) {
                EntityItem item = (EntityItem) ei;
                // HashSet.add returns false for an id already seen, which skips drops counted in
                // an earlier case.
                if (!seen.add(item.func_145782_y())) continue;
                drops.append(describe(item.func_92059_d())).append(' ');
                // Each newly found drop is removed once recorded.
                item.func_70106_y();
            }
            out.append("  ").append(c[3]).append(": broke=").append(removed)
                .append(" air=").append(world.func_147437_c(x, y, z))
                .append(" ticks=").append(swings)
                .append(" drops=[").append(drops.toString().trim()).append("]\n");
        }
        // Empties the hotbar slot the cases used.
        player.field_71071_by.func_70299_a(player.field_71071_by.field_70461_c, null);
        return out.toString();
    }

    /**
     * Writes btb_recipebook_audit.txt. It holds a summary of crafting-recipe classes, then dye
     * sources, crafting outputs missing from the index, search-only entries, brewing groups, and
     * every entry with its inputs.
     */
    private void writeAudit() {
        List<String> lines = new ArrayList<>();
        // recipe counts by class, and recipes whose output the book does not show
        Map<String, Integer> byClass = new TreeMap<>();
        List<RecipeEntry> entries = RecipeIndex.entries();
        // Every object in the crafting list is counted by runtime class name, and the TreeMap
        // keeps the names sorted.
        for (Object o : CraftingManager.func_77594_a().func_77592_b()) {
            String cls = o.getClass().getName();
            byClass.put(cls, byClass.containsKey(cls) ? byClass.get(cls) + 1 : 1);
            // Objects that are not IRecipe are counted by class but not matched against the index.
            if (!(o instanceof IRecipe)) continue;
            ItemStack r = ((IRecipe) o).func_77571_b();
            boolean shown = false;
            for (RecipeEntry e : entries) {
                // Matches on item only, ignoring meta and count. A null output never matches, so
                // it is always listed.
                if (r != null && e.output.func_77973_b() == r.func_77973_b()) shown = true;
            }
            if (!shown) lines.add("NOT IN BOOK: " + cls + " -> " + (r == null ? "null" : describe(r)));
        }
        // The class summary goes first. The dye lines then go in at positions 1 to 16, right after
        // it, however many "NOT IN BOOK" lines precede them.
        lines.add(0, "recipe classes: " + byClass);
        for (int m = 0; m < 16; m++) {
            ItemStack dye = new ItemStack(Items.field_151100_aR, 1, m);
            StringBuilder sb = new StringBuilder("DYE ").append(RecipeIndex.safeName(dye)).append(':');
            int ways = 0;
            for (RecipeEntry e : entries) {
                // Cauldron entries are left out of the dye counts.
                if (e.kind == RecipeEntry.Kind.CAULDRON) continue;
                if (e.outputIndexOf(dye) >= 0) {
                    ways++;
                    // Each source is shown as its output count, then the first stack of each
                    // non-empty input cell, with smelting sources marked "smelt".
                    sb.append(" [").append(e.kind == RecipeEntry.Kind.SMELTING ? "smelt " : "").append(e.output.field_77994_a).append(" from");
                    for (ItemStack[] c : e.cells) if (c != null && c.length > 0) sb.append(' ').append(RecipeIndex.safeName(c[0]));
                    sb.append(']');
                }
            }
            // Offset 4 falls right after "DYE ", giving for example "DYE 2 ways, <name>: [...]
            // [...]".
            lines.add(1 + m, sb.insert(4, ways + " ways, ").toString());
        }
        // the search-only catalogue: recipes reachable by name and nothing else
        for (RecipeEntry e : entries) {
            if (e.secret) lines.add("SECRET (search only): " + describe(e));
        }
        // brew recipes by group key
        Map<String, List<String>> slots = new LinkedHashMap<>();
        for (RecipeEntry e : entries) {
            if (e.kind != RecipeEntry.Kind.BREWING) continue;
            List<String> members = slots.get(e.groupKey);
            if (members == null) slots.put(e.groupKey, members = new ArrayList<>());
            // Output name and damage, first stack of the first cell, and the number of
            // alternatives in the second cell.
            members.add(RecipeIndex.safeName(e.output) + " <" + e.output.func_77960_j() + "> = "
                + RecipeIndex.safeName(e.cells[0][0]) + " + " + e.cells[1].length + " base(s)");
        }
        for (Map.Entry<String, List<String>> fe : slots.entrySet()) {
            lines.add("BREW SLOT " + fe.getKey() + " (" + fe.getValue().size() + "): " + fe.getValue());
        }
        // every entry with its inputs by item id and meta
        for (RecipeEntry e : entries) {
            StringBuilder sb = new StringBuilder();
            sb.append(e.kind).append(e.btb ? " BTB" : "").append(" | ").append(auditName(e.output))
                .append(" x").append(e.output.field_77994_a).append(" | ");
            for (ItemStack[] cell : e.cells) {
                if (cell == null || cell.length == 0) continue;
                sb.append('[');
                int n = 0;
                for (ItemStack s : cell) {
                    // Shows at most three alternatives per cell. A cell with five alternatives
                    // prints three names and then " +2".
                    if (n++ == 3) {
                        sb.append(" +").append(cell.length - 3);
                        break;
                    }
                    sb.append(auditName(s)).append(' ');
                }
                sb.append("] ");
            }
            lines.add(sb.toString());
        }
        try {
            PrintWriter out = new PrintWriter(new OutputStreamWriter(
                new FileOutputStream(new File(mc.field_71412_D, "btb_recipebook_audit.txt")), "UTF-8"));
            for (String l : lines) out.println(l);
            out.close();
        } catch (Exception ignored) { report.add("audit could not be written"); }
        // Reports the number of lines gathered.
        report.add("audit written: " + lines.size() + " lines");
    }

    /**
     * Formats a stack as its display name plus <registry id:meta>, with meta 32767 shown as "*".
     */
    private static String auditName(ItemStack s) {
        if (s == null || s.func_77973_b() == null) return "null";
        Item it = s.func_77973_b();
        String id = Item.field_150901_e.func_148750_c(it);
        StringBuilder sb = new StringBuilder(RecipeIndex.safeName(s));
        sb.append(" <").append(id).append(':').append(s.func_77960_j() == 32767 ? "*" : Integer.toString(s.func_77960_j())).append('>');
        // Marked "!NOTAB" when func_77640_w returns null.
        if (it.func_77640_w() == null) sb.append(" !NOTAB");
        // blocks and items a survival player cannot normally get
        Block block = Block.func_149634_a(it);
        if (block == Blocks.field_150357_h || block == Blocks.field_150418_aU
            || block == Blocks.field_150378_br || block == Blocks.field_150360_v
            || block == Blocks.field_150483_bI || block == Blocks.field_150474_ac
            || block == Blocks.field_150334_T || block == Blocks.field_150373_bw
            || it == Items.field_151063_bx || it == ModItems.END_CRYSTAL) {
            sb.append(" !SURVIVAL");
        }
        return sb.toString();
    }

    /**
     * Maps an entry to its slot index and splits that into a page and a position on it, 42 per
     * page. A null entry or a slot not found clears the forced hover instead.
     */
    private static void hover(RecipeBookPanel panel, RecipeEntry e) {
        int ix = e == null ? -1 : panel.slotIndexForTest(e);
        if (ix < 0) {
            RecipeBookState.forcedHover = -1;
            return;
        }
        RecipeBookState.page = ix / 42;
        RecipeBookState.forcedHover = ix % 42;
    }

    /**
     * Returns the first CRAFTING entry whose output item and metadata both match exactly, or null.
     */
    private RecipeEntry find(Item item, int meta) {
        for (RecipeEntry e : RecipeIndex.entries()) {
            if (e.kind == RecipeEntry.Kind.CRAFTING && e.output.func_77973_b() == item && e.output.func_77960_j() == meta) return e;
        }
        return null;
    }

    /**
     * Lists every grid slot of the host in order, with "-" for an empty one.
     */
    private static String gridContents(RecipeBookPanel panel) {
        if (panel == null) return "no panel";
        StringBuilder sb = new StringBuilder();
        for (Slot s : panel.host.grid) sb.append('[').append(describe(s.func_75211_c())).append(']');
        return sb.toString();
    }

    private static String describe(ItemStack s) {
        return s == null ? "-" : s.field_77994_a + "x" + RecipeIndex.safeName(s);
    }

    private static String describe(RecipeEntry e) {
        // Formats an entry as kind, size, shaped or shapeless, ingredient count, BTB flag and
        // output stack.
        return e == null ? "none" : e.kind + " " + e.width + "x" + e.height + (e.shapeless ? " shapeless" : " shaped")
            + " cells=" + e.ingredientCount() + " btb=" + e.btb
            + " -> " + describe(e.output);
    }

    /**
     * Simple class name, or "none" for null; used to report which screen is open.
     */
    private static String name(Object o) {
        return o == null ? "none" : o.getClass().getSimpleName();
    }

    /**
     * Adds a PASS or FAIL line with the detail text; the run continues whichever the result.
     */
    private void check(String what, boolean ok, String detail) {
        report.add((ok ? "PASS " : "FAIL ") + what + " (" + detail + ")");
    }

    private void shot(String name) {
        // Saves name.png under the game directory at the window's current size, then records the
        // name in the report.
        ScreenShotHelper.func_148259_a(mc.field_71412_D, name + ".png", mc.field_71443_c, mc.field_71440_d, mc.func_147110_a());
        report.add("screenshot " + name);
    }

    /**
     * Moves to the following case after the given number of idle ticks; 0 runs it on the next
     * tick.
     */
    private void next(int ticks) {
        step++;
        wait = ticks;
    }

    private void finish() {
        // Set first, so no further tick does any work even if writing the report throws.
        step = -1;
        try {
            PrintWriter out = new PrintWriter(new OutputStreamWriter(
                new FileOutputStream(new File(mc.field_71412_D, "btb_recipebook_report.txt")), "UTF-8"));
            for (String line : report) out.println(line);
            out.close();
        } catch (Exception ignored) {
        }
        // Deleting the marker means the next launch runs normally.
        marker.delete();
        mc.func_71400_g();
    }
}
