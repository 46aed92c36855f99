/*
 * Runs a one-shot client self-check of recipe changes, which is switched on only by a marker file
 * in the game directory. When the marker is present, an instance is registered for client ticks
 * and waits on the main menu. It then crafts test grids through the live CraftingManager and
 * FurnaceRecipes, and it inspects both the registered recipe list and the RecipeIndex entries.
 * Each check updates the shared passed and failed counters and appends a line to the report list.
 * After the checks, a summary line goes first, the report is written to a file, the marker is
 * deleted and the game shuts down.
 */
package com.talvatra.mc17101.client;

import com.talvatra.mc17101.client.recipebook.RecipeEntry;
import com.talvatra.mc17101.client.recipebook.RecipeIndex;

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
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiMainMenu;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.init.Blocks;
import net.minecraft.init.Items;
import net.minecraft.inventory.Container;
import net.minecraft.inventory.InventoryCrafting;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.item.crafting.CraftingManager;
import net.minecraft.item.crafting.FurnaceRecipes;
import net.minecraft.item.crafting.IRecipe;

/**
 * Dev-only verification, active only when a marker file named
 * {@code btb_recipefix_devtest.txt} sits in the game directory. It
 * crafts the fixed recipes and reads the results back out of the live
 * CraftingManager and the recipe book, then writes a report to
 * {@code btb_recipefix_report.txt} and exits the game. Without the
 * marker this does nothing.
 */
@SideOnly(Side.CLIENT)
public final class RecipeFixDevTest {

    /**
     * Looked up in the same game directory as the report, and its presence is the only switch for
     * the tester.
     */
    private static final String MARKER = "btb_recipefix_devtest.txt";
    private static final String REPORT = "btb_recipefix_report.txt";

    private final Minecraft mc = Minecraft.func_71410_x();
    private final File marker;
    /**
     * Lines are collected in check order, and index 0 later receives the RESULT summary.
     */
    private final List<String> report = new ArrayList<String>();
    /**
     * Counts END-phase ticks spent on the main menu. It is never reset when the menu is left, so
     * the 40 ticks need not be consecutive.
     */
    private int menuTicks;
    /**
     * Set before run(), so neither a thrown failure nor a later tick can start the tests a second
     * time.
     */
    private boolean done;
    private int passed;
    private int failed;

    private RecipeFixDevTest(File marker) {
        this.marker = marker;
    }

    /** Registers the tester only if the marker file is present. */
    public static void registerIfRequested() {
        File marker = new File(Minecraft.func_71410_x().field_71412_D, MARKER);
        // isFile() rather than exists(), so a directory with the marker's name does not activate
        // the tester.
        if (!marker.isFile()) {
            return;
        }
        // TickEvent.ClientTickEvent is posted on the FML bus, so the handler has to be registered
        // here to receive ticks.
        FMLCommonHandler.instance().bus().register(new RecipeFixDevTest(marker));
    }

    @SubscribeEvent
    public void onClientTick(TickEvent.ClientTickEvent event) {
        // Handling only the END phase makes each client tick count once.
        if (event.phase != TickEvent.Phase.END || done) {
            return;
        }
        // Run once, after 40 ticks spent on the main menu.
        if (!(mc.field_71462_r instanceof GuiMainMenu)) {
            return;
        }
        // The pre-increment means ticks 1 to 39 return early and the tests run on the 40th counted
        // tick.
        if (++menuTicks < 40) {
            return;
        }
        done = true;
        try {
            run();
        } catch (Throwable failure) {
            // An exception stops the remaining check groups. It is recorded with its stack frames
            // and counted as one failure, while checks already made keep their results.
            report.add("EXCEPTION: " + failure);
            for (StackTraceElement frame : failure.getStackTrace()) {
                report.add("    at " + frame);
            }
            failed++;
        }
        // Inserted only after every check and any exception, so the summary counts are final and
        // head the file.
        report.add(0, "RESULT: " + passed + " passed, " + failed + " failed");
        try {
            // Overwrites any earlier report, and the explicit UTF-8 keeps item display names
            // independent of the platform charset.
            PrintWriter out = new PrintWriter(new OutputStreamWriter(
                    new FileOutputStream(new File(mc.field_71412_D, REPORT)), "UTF-8"));
            for (String line : report) {
                out.println(line);
            }
            out.close();
        } catch (Exception ignored) {
            // The report is best effort.
        }
        // If deletion fails, it is retried when the JVM exits, so the next launch does not run the
        // tests again.
        if (!marker.delete()) {
            marker.deleteOnExit();
        }
        // The game shuts down whatever the results, so the report file is the only output.
        mc.func_71400_g();
    }

    /**
     * The order decides the report line order, and an exception in one group skips every group
     * after it.
     */
    private void run() {
        doors();
        stairs();
        sandstone();
        otherRecipes();
        carrotStick();
    }

    private void doors() {
        Item planks = Item.func_150898_a(Blocks.field_150344_f);
        Item[] doors = { Items.field_151135_aq, Items.field_151139_aw };
        for (Item door : doors) {
            // Any door other than the wooden one is labelled the iron door.
            String name = door == Items.field_151135_aq ? "wooden door" : "iron door";

            // What the registry itself states; every entry has to state two.
            List<String> outputs = new ArrayList<String>();
            boolean allTwo = true;
            // Scans every registered recipe. For each match, outputs records the recipe's class
            // simple name and count, such as "ShapedRecipes x2".
            for (Object raw : CraftingManager.func_77594_a().func_77592_b()) {
                IRecipe recipe = (IRecipe) raw;
                ItemStack out = recipe.func_77571_b();
                if (out != null && out.func_77973_b() == door) {
                    outputs.add(recipe.getClass().getSimpleName() + " x" + out.field_77994_a);
                    if (out.field_77994_a != 2) {
                        allTwo = false;
                    }
                }
            }
            // An empty outputs list fails too, so a door with no registered recipe is not reported
            // as passing.
            check("every registered " + name + " recipe states two doors (what recipe viewers read)",
                    !outputs.isEmpty() && allTwo, outputs.toString());

            // And what the grid actually yields.
            Item ingredient = door == Items.field_151135_aq ? planks : Items.field_151042_j;
            // Damage -1 tells is() to accept any damage value, so only the item and a count of two
            // are checked.
            ItemStack crafted = craft(doorGrid(ingredient, 0));
            check("crafting a " + name + " gives two", is(crafted, door, -1, 2), name(crafted));

            // And what the recipe book shows the player.
            int entries = 0;
            boolean bookTwo = true;
            for (RecipeEntry entry : RecipeIndex.entries()) {
                // Only CRAFTING entries are counted. The entries > 0 condition below fails the
                // check when the book has none.
                if (entry.kind == RecipeEntry.Kind.CRAFTING && entry.output.func_77973_b() == door) {
                    entries++;
                    if (entry.output.field_77994_a != 2) {
                        bookTwo = false;
                    }
                }
            }
            check("the recipe book shows the " + name + " as two", entries > 0 && bookTwo,
                    entries + " entries");
        }

        // Uses plank metadata 3, called jungle planks in the check text, to confirm that a
        // non-default plank variant also yields two doors.
        ItemStack jungle = craft(doorGrid(planks, 3));
        check("jungle planks make two wooden doors", is(jungle, Items.field_151135_aq, -1, 2), name(jungle));
    }

    private void stairs() {
        Item oakStairs = Item.func_150898_a(Blocks.field_150476_ad);
        Item stoneStairs = Item.func_150898_a(Blocks.field_150446_ar);

        // Each stair check expects six stairs from one craft of the six-cell stair shape.
        ItemStack oak = craft(stairGrid(new ItemStack(Blocks.field_150344_f, 1, 0)));
        check("six oak planks make six oak stairs", is(oak, oakStairs, -1, 6), name(oak));

        ItemStack stone = craft(stairGrid(new ItemStack(Blocks.field_150347_e)));
        check("six cobblestone make six stone stairs", is(stone, stoneStairs, -1, 6), name(stone));

        int entries = 0;
        boolean bookSix = true;
        for (RecipeEntry entry : RecipeIndex.entries()) {
            if (entry.kind == RecipeEntry.Kind.CRAFTING && entry.output.func_77973_b() == oakStairs) {
                entries++;
                if (entry.output.field_77994_a != 6) {
                    bookSix = false;
                }
            }
        }
        check("the recipe book shows oak stairs as six", entries > 0 && bookSix, entries + " entries");
    }

    private void sandstone() {
        Item sandstone = Item.func_150898_a(Blocks.field_150322_A);

        ItemStack plain = craft(square(new ItemStack(Blocks.field_150322_A, 1, 0)));
        // The sandstone output must carry damage 2 and a count of four.
        check("four sandstone make four smooth sandstone", is(plain, sandstone, 2, 4), name(plain));

        ItemStack chiseled = craft(square(new ItemStack(Blocks.field_150322_A, 1, 1)));
        // Passes when the result is anything other than damage-2 sandstone in any count, including
        // no result at all.
        check("four chiseled sandstone make no smooth sandstone (MC-506)",
                !is(chiseled, sandstone, 2, -1), name(chiseled));

        ItemStack smooth = craft(square(new ItemStack(Blocks.field_150322_A, 1, 2)));
        check("four smooth sandstone make no smooth sandstone (MC-506)",
                !is(smooth, sandstone, 2, -1), name(smooth));
    }

    private void otherRecipes() {
        Item stonebrick = Item.func_150898_a(Blocks.field_150417_aV);

        InventoryCrafting slabs = grid();
        // Slots 1 and 4 are the top and middle cells of the centre column, a vertical pair of
        // metadata-5 slabs.
        slabs.func_70299_a(1, new ItemStack(Blocks.field_150333_U, 1, 5));
        slabs.func_70299_a(4, new ItemStack(Blocks.field_150333_U, 1, 5));
        ItemStack chiseled = craft(slabs);
        check("two stone brick slabs make chiseled stone brick",
                is(chiseled, stonebrick, 3, 1), name(chiseled));

        ItemStack mossy = craft(pair(new ItemStack(Blocks.field_150347_e), new ItemStack(Blocks.field_150395_bd)));
        check("cobblestone and vine make mossy cobblestone",
                is(mossy, Item.func_150898_a(Blocks.field_150341_Y), -1, 1), name(mossy));

        ItemStack mossyBrick = craft(pair(new ItemStack(Blocks.field_150417_aV, 1, 0),
                new ItemStack(Blocks.field_150395_bd)));
        check("stone brick and vine make mossy stone brick",
                is(mossyBrick, stonebrick, 1, 1), name(mossyBrick));

        InventoryCrafting ice = grid();
        // Fills all nine cells.
        for (int slot = 0; slot < 9; slot++) {
            ice.func_70299_a(slot, new ItemStack(Blocks.field_150432_aD));
        }
        ItemStack packed = craft(ice);
        check("nine ice make one packed ice",
                is(packed, Item.func_150898_a(Blocks.field_150403_cj), -1, 1), name(packed));

        // The smelting lookup returns null when there is no furnace result, and is() treats null
        // as a mismatch.
        ItemStack cracked = FurnaceRecipes.func_77602_a().func_151395_a(new ItemStack(Blocks.field_150417_aV, 1, 0));
        check("stone brick smelts to cracked stone brick",
                is(cracked, stonebrick, 2, 1), name(cracked));
        ItemStack mossySmelt = FurnaceRecipes.func_77602_a().func_151395_a(
                new ItemStack(Blocks.field_150417_aV, 1, 1));
        // Like the sandstone negatives, this passes on a null result.
        check("mossy stone brick does not smelt to cracked",
                !is(mossySmelt, stonebrick, 2, -1), name(mossySmelt));
    }

    private void carrotStick() {
        int recipes = 0;
        // Counts registered recipes whose output is the carrot-on-a-stick item, and exactly one is
        // expected.
        for (Object raw : CraftingManager.func_77594_a().func_77592_b()) {
            ItemStack out = ((IRecipe) raw).func_77571_b();
            if (out != null && out.func_77973_b() == Items.field_151146_bM) {
                recipes++;
            }
        }
        check("one carrot-on-a-stick recipe (vanilla's removed)", recipes == 1, String.valueOf(recipes));

        // The crafted stick should keep the rod's share of durability and never come out broken.
        int rodMax = Items.field_151112_aM.func_77612_l();
        int stickMax = Items.field_151146_bM.func_77612_l();
        // Tests a fresh rod, a half-used rod and a rod one point from breaking. If rodMax were 64,
        // the damages would be 0, 32 and 63.
        for (int rodDamage : new int[] { 0, rodMax / 2, rodMax - 1 }) {
            ItemStack rod = new ItemStack(Items.field_151112_aM, 1, rodDamage);
            ItemStack stick = craft(pair(rod, new ItemStack(Items.field_151172_bF)));
            // The fraction of durability left. For example, 63 damage out of 64 leaves 1/64, about
            // 0.016.
            double rodLeft = (double) (rodMax - rodDamage) / rodMax;
            // -1 marks a missing result, so the formatted detail shows the failure clearly.
            double stickLeft = stick == null ? -1 : (double) (stickMax - stick.func_77960_j()) / stickMax;
            // is() returning false on null short-circuits the later terms that read the stick. A
            // damage below stickMax means the stick is not broken, and the tolerance allows one
            // damage point on the stick's scale plus a tiny margin for rounding.
            boolean ok = is(stick, Items.field_151146_bM, -1, 1)
                    && stick.func_77960_j() < stickMax
                    && Math.abs(stickLeft - rodLeft) <= 1.0 / stickMax + 1e-9;
            check("a rod at " + rodDamage + "/" + rodMax + " damage keeps its share of durability", ok,
                    name(stick) + " left " + String.format("%.3f", stickLeft)
                            + " vs rod " + String.format("%.3f", rodLeft));
        }
    }

    private ItemStack craft(InventoryCrafting grid) {
        // Passes a null world and returns null when no recipe matches the grid.
        return CraftingManager.func_77594_a().func_82787_a(grid, null);
    }

    private static InventoryCrafting grid() {
        // The grid needs a container, so an anonymous one is used whose only override returns
        // true. The grid is 3 by 3, slots 0 to 8 row by row.
        return new InventoryCrafting(new Container() {
            @Override
            public boolean func_75145_c(EntityPlayer player) {
                return true;
            }
        }, 3, 3);
    }

    private static InventoryCrafting doorGrid(Item ingredient, int meta) {
        InventoryCrafting grid = grid();
        for (int row = 0; row < 3; row++) {
            // Fills the left two columns, slots 0, 1, 3, 4, 6 and 7, with separate stacks of the
            // given metadata.
            grid.func_70299_a(row * 3, new ItemStack(ingredient, 1, meta));
            grid.func_70299_a(row * 3 + 1, new ItemStack(ingredient, 1, meta));
        }
        return grid;
    }

    private static InventoryCrafting stairGrid(ItemStack stack) {
        InventoryCrafting grid = grid();
        // Slots 0, 3, 4, 6, 7 and 8 form a staircase: the left column, the middle of the lower two
        // rows and the full bottom row. Each cell gets its own copy of the stack.
        for (int slot : new int[] { 0, 3, 4, 6, 7, 8 }) {
            grid.func_70299_a(slot, stack.func_77946_l());
        }
        return grid;
    }

    private static InventoryCrafting square(ItemStack stack) {
        InventoryCrafting grid = grid();
        // The top-left 2 by 2 block, with one copy of the stack in each cell.
        for (int slot : new int[] { 0, 1, 3, 4 }) {
            grid.func_70299_a(slot, stack.func_77946_l());
        }
        return grid;
    }

    private static InventoryCrafting pair(ItemStack first, ItemStack second) {
        InventoryCrafting grid = grid();
        // Places the two given stacks in the top-left and centre cells.
        grid.func_70299_a(0, first);
        grid.func_70299_a(4, second);
        return grid;
    }

    /**
     * A negative damage or count means that field is not compared. A null stack never matches.
     */
    private static boolean is(ItemStack stack, Item item, int damage, int count) {
        return stack != null && stack.func_77973_b() == item
                && (damage < 0 || stack.func_77960_j() == damage)
                && (count < 0 || stack.field_77994_a == count);
    }

    private static String name(ItemStack stack) {
        if (stack == null) {
            return "nothing";
        }
        // Produces text such as "2x <display name> (damage 0)" for the report detail.
        return stack.field_77994_a + "x " + stack.func_82833_r() + " (damage " + stack.func_77960_j() + ")";
    }

    private void check(String what, boolean ok, String detail) {
        if (ok) {
            passed++;
        } else {
            failed++;
        }
        // Each line reads "PASS" or "FAIL", then the check text, then the detail in parentheses.
        report.add((ok ? "PASS " : "FAIL ") + what + " (" + detail + ")");
    }
}
