/*
 * Runs a single loot audit from the client tick once the main menu has been showing for 40 ticks,
 * then writes the report and quits. Each chest type is a Source: fill rolls one chest and describe
 * prints its table. run builds the list of sources and hands each to roll with one shared seeded
 * Random, so the whole report is repeatable. roll fills 2000 fresh 27-slot inventories, merges
 * stacks by their key label and folds them into per-item tallies, per-chest size arrays and a few
 * sample lines. The report lines are collected in a list and written to disk only after every
 * source has run or one has thrown.
 */
package com.talvatra.mc17101.client;

import com.talvatra.mc17101.world.NetherFortressLoot;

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
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiMainMenu;
import net.minecraft.enchantment.EnchantmentHelper;
import net.minecraft.init.Items;
import net.minecraft.inventory.InventoryBasic;
import net.minecraft.item.Item;
import net.minecraft.item.ItemRecord;
import net.minecraft.item.ItemStack;
import net.minecraft.util.WeightedRandomChestContent;
import net.minecraftforge.common.ChestGenHooks;

/**
 * One-shot loot-table audit. When btb_loot_devtest.txt exists in the game directory, it waits on
 * the main menu, rolls 2000 chests per chest type through the live loot tables (vanilla plus BTB
 * additions), writes btb_loot_report.txt with the table weights and the observed contents, deletes
 * the marker and quits.
 */
@SideOnly(Side.CLIENT)
public final class LootDevTest {

    /**
     * Its presence in the game directory is the only trigger; it is deleted after the report is
     * written, so the audit runs once per marker.
     */
    private static final String MARKER = "btb_loot_devtest.txt";
    /**
     * Chests rolled per source. Every percentage and average in the report divides by this, and
     * the median reads index CHESTS / 2 of the sorted arrays.
     */
    private static final int CHESTS = 2000;
    /**
     * Only the first this many chests of each source are printed in full as sample lines.
     */
    private static final int SAMPLES = 8;

    private final Minecraft mc = Minecraft.func_71410_x();
    private final File marker;

    /**
     * Counts END ticks spent on the main menu; it is never reset, so ticks from separate visits to
     * the menu add up.
     */
    private int menuTicks;
    /**
     * Set before the audit starts, so a later tick, or a throw from run, never starts it again.
     */
    private boolean done;

    private LootDevTest(File marker) {
        this.marker = marker;
    }

    /**
     * Registers the tick listener only when the marker file exists; without the marker the class
     * does nothing.
     */
    public static void registerIfRequested() {
        File marker = new File(Minecraft.func_71410_x().field_71412_D, MARKER);
        if (!marker.isFile()) {
            return;
        }
        FMLCommonHandler.instance().bus().register(new LootDevTest(marker));
    }

    /** A chest type: describes its table and fills a chest from it. */
    private abstract static class Source {

        final String name;

        Source(String name) {
            this.name = name;
        }

        /** Lines describing the table, printed above the roll statistics. */
        void describe(List<String> report) {
        }

        /**
         * Adds items to an empty 27-slot chest; roll creates a new chest for every call, so
         * implementations need not clear it.
         */
        abstract void fill(Random rand, InventoryBasic chest);
    }

    /** A loot source backed by a loot-table category. */
    private static Source hook(final String label, final String category) {
        // Both methods look the category up each time they run, so they use whatever the table
        // holds at that moment rather than when the source was built.
        return new Source(label) {
            @Override
            void describe(List<String> report) {
                dumpTable(category, report);
            }

            @Override
            void fill(Random rand, InventoryBasic chest) {
                ChestGenHooks info = ChestGenHooks.getInfo(category);
                // Draws getCount(rand) times from the weighted items into the chest. The Nether
                // source below makes the same call with its own table and draw count.
                WeightedRandomChestContent.func_76293_a(rand, info.getItems(rand), chest, info.getCount(rand));
            }
        };
    }

    @SubscribeEvent
    public void onClientTick(TickEvent.ClientTickEvent event) {
        // Only the END phase counts, so each client tick is handled once.
        if (event.phase != TickEvent.Phase.END || done) {
            return;
        }
        // The audit starts on the 40th END tick seen with the main menu open; ticks on any other
        // screen do not count.
        if (!(mc.field_71462_r instanceof GuiMainMenu) || ++menuTicks < 40) {
            return;
        }
        done = true;
        List<String> report = new ArrayList<String>();
        // A throw inside run keeps the lines gathered so far and appends the exception and its
        // stack, so a failed audit shows where it stopped.
        try {
            run(report);
        } catch (Throwable t) {
            report.add("EXCEPTION: " + t);
            for (StackTraceElement line : t.getStackTrace()) {
                report.add("    at " + line);
            }
        }
        // Write failures are dropped. The marker is still deleted and the game still quits, so a
        // failed write leaves no report and no second attempt.
        try {
            PrintWriter out = new PrintWriter(new OutputStreamWriter(
                    new FileOutputStream(new File(mc.field_71412_D, "btb_loot_report.txt")), "UTF-8"));
            for (String line : report) {
                out.println(line);
            }
            out.close();
        } catch (Exception ignored) {
        }
        marker.delete();
        mc.func_71400_g();
    }

    private void run(List<String> report) throws Exception {
        report.add("2000 chests rolled per source through the live loot tables (vanilla + BTB), 2026-09-27");
        // This order is the order of sections in the report. Because one Random is shared, adding
        // or moving a source changes the rolls of every source after it.
        List<Source> sources = new ArrayList<Source>();

        sources.add(hook("Dungeon chest", "dungeonChest"));
        sources.add(hook("Mineshaft corridor chest", "mineshaftCorridor"));
        sources.add(hook("Stronghold corridor chest", "strongholdCorridor"));
        sources.add(hook("Stronghold crossing chest", "strongholdCrossing"));
        sources.add(hook("Stronghold library chest", "strongholdLibrary"));
        sources.add(hook("Desert temple chest", "pyramidDesertyChest"));
        sources.add(hook("Jungle temple chest", "pyramidJungleChest"));
        sources.add(hook("Jungle temple dispenser", "pyramidJungleDispenser"));
        sources.add(hook("Village blacksmith chest", "villageBlacksmith"));
        sources.add(hook("Bonus chest", "bonusChest"));
        sources.add(hook("Desert well buried chest (BTB)", "btb_desertWell"));

        // Mixes a category table with fixed special cases, so it fills the chest itself instead of
        // going through hook.
        sources.add(new Source("Gick footstep chest (BTB)") {
            @Override
            void describe(List<String> report) {
                dumpTable("btb_gickFootstep", report);
            }

            @Override
            void fill(Random rand, InventoryBasic chest) {
                // 1 in 100 chests hold just one fixed item; otherwise general loot plus,
                // 70% of the time, an enchanted book in the first free slot.
                if (rand.nextInt(100) == 0) {
                    chest.func_70299_a(0, new ItemStack(Items.field_151164_bB));
                    return;
                }
                ChestGenHooks info = ChestGenHooks.getInfo("btb_gickFootstep");
                WeightedRandomChestContent.func_76293_a(rand, info.getItems(rand), chest, info.getCount(rand));
                if (rand.nextInt(100) < 70) {
                    ItemStack book = new ItemStack(Items.field_151122_aG);
                    // Enchants the book at level 25 with the shared Random, so these draws also
                    // shift the rolls that follow.
                    EnchantmentHelper.func_77504_a(rand, book, 25);
                    // Scans from slot 0 for the first empty slot; if all 27 are full, the book is
                    // dropped without notice.
                    for (int slot = 0; slot < chest.func_70302_i_(); slot++) {
                        if (chest.func_70301_a(slot) == null) {
                            chest.func_70299_a(slot, book);
                            break;
                        }
                    }
                }
            }
        });

        // If the Nether fortress table can't be reached the section is reported as skipped.
        final WeightedRandomChestContent[] nether = netherLoot();
        if (nether != null) {
            sources.add(new Source("Nether fortress chest (BTB table, 2-5 draws)") {
                @Override
                void describe(List<String> report) {
                    // Unlike dumpTable, this prints no entry count, total weight or draw range,
                    // only each item with its count range and weight.
                    StringBuilder line = new StringBuilder("  table:");
                    for (WeightedRandomChestContent entry : nether) {
                        line.append(' ').append(key(entry.field_76297_b)).append(' ')
                                .append(entry.field_76295_d).append('-').append(entry.field_76296_e)
                                .append(" w").append(entry.field_76292_a).append(';');
                    }
                    report.add(line.toString());
                }

                @Override
                void fill(Random rand, InventoryBasic chest) {
                    // This source bypasses ChestGenHooks entirely: 2 + nextInt(4) gives 2, 3, 4 or
                    // 5 draws, matching the label.
                    WeightedRandomChestContent.func_76293_a(rand, nether, chest, 2 + rand.nextInt(4));
                }
            });
        } else {
            report.add("nether fortress: could not reach the mixin's table by reflection, skipped");
        }

        // One fixed seed for all sources, so reruns over unchanged tables give the same report.
        Random rand = new Random(20260927L);
        for (Source source : sources) {
            roll(source, rand, report);
        }
    }

    /** The mixin's table, or null when it can't be reached. */
    private static WeightedRandomChestContent[] netherLoot() {
        // The Random passed here is separate from the shared roll Random, so fetching the table
        // never shifts the rolls.
        return NetherFortressLoot.table(new Random(0L));
    }

    /**
     * Per-item totals for one source. chests counts the chests holding the item at least once,
     * totalCount sums its items over those chests, and maxCount is the most found in a single
     * chest.
     */
    private static final class Tally {

        int chests;
        int totalCount;
        int stacks;
        int maxCount;
        String label;
    }

    private static void roll(Source source, Random rand, List<String> report) {
        // Linked maps keep items in first-seen order, and the stable sort below preserves that
        // order among items with equal chest counts.
        Map<String, Tally> tallies = new LinkedHashMap<String, Tally>();
        List<String> samples = new ArrayList<String>();
        int[] stacksPerChest = new int[CHESTS];
        int[] itemsPerChest = new int[CHESTS];
        // Counts chests holding at least one stack that worthTrip accepts, not the number of such
        // stacks.
        int worthTrip = 0;
        int empty = 0;

        for (int n = 0; n < CHESTS; n++) {
            InventoryBasic chest = new InventoryBasic("loot", false, 27);
            source.fill(rand, chest);
            Map<String, Integer> inChest = new LinkedHashMap<String, Integer>();
            boolean worth = false;
            for (int slot = 0; slot < chest.func_70302_i_(); slot++) {
                ItemStack stack = chest.func_70301_a(slot);
                if (stack == null) {
                    continue;
                }
                String key = key(stack);
                Integer had = inChest.get(key);
                // Stacks with the same key are summed, so stacks of 3 and 5 of one item become a
                // single entry of 8 for this chest.
                inChest.put(key, (had == null ? 0 : had) + stack.field_77994_a);
                stacksPerChest[n]++;
                itemsPerChest[n] += stack.field_77994_a;
                if (worthTrip(stack)) {
                    worth = true;
                }
            }
            // A chest counts as empty only when none of its 27 slots holds a stack.
            if (inChest.isEmpty()) {
                empty++;
            }
            if (worth) {
                worthTrip++;
            }
            for (Map.Entry<String, Integer> entry : inChest.entrySet()) {
                Tally tally = tallies.get(entry.getKey());
                if (tally == null) {
                    tally = new Tally();
                    tally.label = entry.getKey();
                    tallies.put(entry.getKey(), tally);
                }
                // Counted once per chest whatever the number of stacks, so the chance per chest is
                // tally.chests / CHESTS.
                tally.chests++;
                tally.totalCount += entry.getValue();
                // The maximum is taken after merging, so it is the per-chest total, not the
                // largest single stack.
                tally.maxCount = Math.max(tally.maxCount, entry.getValue());
            }
            if (n < SAMPLES) {
                StringBuilder line = new StringBuilder("    #" + (n + 1) + ":");
                if (inChest.isEmpty()) {
                    line.append(" (empty)");
                }
                for (Map.Entry<String, Integer> entry : inChest.entrySet()) {
                    line.append(' ').append(entry.getValue()).append("x ").append(entry.getKey()).append(',');
                }
                samples.add(line.toString());
            }
        }

        // After sorting, index 0 is the minimum, CHESTS / 2 the median and CHESTS - 1 the maximum.
        // With 2000 chests the median is index 1000, the upper of the two middle values.
        Arrays.sort(stacksPerChest);
        Arrays.sort(itemsPerChest);
        double avgStacks = 0;
        double avgItems = 0;
        for (int n = 0; n < CHESTS; n++) {
            avgStacks += stacksPerChest[n];
            avgItems += itemsPerChest[n];
        }

        report.add("");
        report.add("=== " + source.name + " ===");
        source.describe(report);
        // Locale.ROOT keeps the decimal separator a dot whatever the system locale.
        report.add(String.format(Locale.ROOT,
                "  stacks per chest: min %d, median %d, avg %.1f, max %d; items per chest avg %.1f; empty %.1f%%",
                stacksPerChest[0], stacksPerChest[CHESTS / 2], avgStacks / CHESTS, stacksPerChest[CHESTS - 1],
                avgItems / CHESTS, 100.0 * empty / CHESTS));
        report.add(String.format(Locale.ROOT,
                "  chests with something worth the trip (diamond, emerald, golden apple, enchanted book,"
                        + " saddle, horse armour, name tag, music disc, diamond/iron gear, potion): %.1f%%",
                100.0 * worthTrip / CHESTS));
        List<Tally> sorted = new ArrayList<Tally>(tallies.values());
        // Sorts by chest count, highest first; Collections.sort is stable, so ties keep first-seen
        // order.
        java.util.Collections.sort(sorted, new Comparator<Tally>() {
            @Override
            public int compare(Tally a, Tally b) {
                return Integer.compare(b.chests, a.chests);
            }
        });
        report.add("  item: chance per chest, avg count when present (max)");
        for (Tally tally : sorted) {
            // The average count divides only by chests where the item is present, which is never
            // zero because a tally exists only after its first chest. Example: an item found in
            // 500 chests with 1500 items in total prints 25.0% and 3.0.
            report.add(String.format(Locale.ROOT, "    %-34s %5.1f%%   %.1f (%d)",
                    tally.label, 100.0 * tally.chests / CHESTS, (double) tally.totalCount / tally.chests,
                    tally.maxCount));
        }
        report.add("  sample chests:");
        report.addAll(samples);
    }

    /** Whether a stack counts toward the worth-the-trip percentage. */
    private static boolean worthTrip(ItemStack stack) {
        // Compares item identity only. Every ItemRecord counts through the type check; damage
        // values and NBT on the stack are not checked.
        Item item = stack.func_77973_b();
        return item == Items.field_151045_i
                || item == Items.field_151166_bC
                || item == Items.field_151153_ao
                || item == Items.field_151134_bR
                || item == Items.field_151141_av
                || item == Items.field_151138_bX
                || item == Items.field_151136_bY
                || item == Items.field_151125_bZ
                || item == Items.field_151057_cb
                || stack.func_77973_b() instanceof ItemRecord
                || item == Items.field_151048_u
                || item == Items.field_151046_w
                || item == Items.field_151163_ad
                || item == Items.field_151173_ae
                || item == Items.field_151030_Z
                || item == Items.field_151040_l
                || item == Items.field_151035_b
                || item == Items.field_151068_bn
                || item == Items.field_151144_bL
                || item == Items.field_151079_bi
                || item == Items.field_151073_bk;
    }

    /**
     * Builds the label that merges stacks in roll and names entries in table dumps. It uses the
     * stack's func_82833_r result, or the item's string form if that call throws a
     * RuntimeException.
     */
    private static String key(ItemStack stack) {
        String name;
        try {
            name = stack.func_82833_r();
        } catch (RuntimeException e) {
            name = String.valueOf(stack.func_77973_b());
        }
        // Every stack of this item shares one label whatever its name call returns, so all of them
        // tally as a single row.
        if (stack.func_77973_b() == Items.field_151134_bR) {
            return "Enchanted Book";
        }
        // Only damage value 1 of this item gets its own label; other damage values keep the name
        // found above.
        if (stack.func_77973_b() == Items.field_151153_ao && stack.func_77960_j() == 1) {
            return "Enchanted Golden Apple";
        }
        // Records get their own field appended in parentheses after the name, so different discs
        // keep separate rows.
        if (stack.func_77973_b() instanceof ItemRecord) {
            return name + " (" + ((ItemRecord) stack.func_77973_b()).field_150929_a + ")";
        }
        return name;
    }

    /**
     * Prints one line per category: entry count, summed weights, the getMin-getMax draw range,
     * then each entry's label, count range and weight. Entries are picked in proportion to weight,
     * so with weights 10, 5 and 5 the total is 20 and a weight-5 entry comes up on a quarter of
     * draws. getItems gets its own Random(1), so describing a table never consumes the shared roll
     * Random.
     */
    private static void dumpTable(String category, List<String> report) {
        ChestGenHooks info = ChestGenHooks.getInfo(category);
        WeightedRandomChestContent[] entries = info.getItems(new Random(1L));
        int total = 0;
        for (WeightedRandomChestContent entry : entries) {
            total += entry.field_76292_a;
        }
        StringBuilder line = new StringBuilder("  table (").append(entries.length)
                .append(" entries, total weight ").append(total).append(", ")
                .append(info.getMin()).append('-').append(info.getMax()).append(" draws):");
        for (WeightedRandomChestContent entry : entries) {
            line.append(' ').append(key(entry.field_76297_b)).append(' ')
                    .append(entry.field_76295_d).append('-').append(entry.field_76296_e)
                    .append(" w").append(entry.field_76292_a).append(';');
        }
        report.add(line.toString());
    }
}
