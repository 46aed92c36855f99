/*
 * Registers chest loot at startup. init() runs one method per structure category, then hands off
 * to DesertWellChest and GickFootstepChest for their own registrations, and logs. Each category
 * method builds WeightedRandomChestContent entries through add, which only appends, or set, which
 * first removes a matching stack and then appends, so the new range and weight replace an entry
 * instead of sitting beside it. Two anonymous subclasses change what an entry yields when it is
 * rolled: prizeBook enchants every book it produces, and gated returns nothing unless an extra
 * one-in-N roll succeeds. debugLoot prints a category's entries for inspection.
 */
package com.talvatra.mc17101.handler.gameplay;

import com.talvatra.mc17101.OnePointSevenMod;
import com.talvatra.mc17101.block.ModBlocks;
import com.talvatra.mc17101.item.ModItems;
import com.talvatra.mc17101.world.DesertWellChest;
import com.talvatra.mc17101.world.GickFootstepChest;

import java.util.Random;

import net.minecraft.block.Block;
import net.minecraft.enchantment.EnchantmentHelper;
import net.minecraft.init.Blocks;
import net.minecraft.init.Items;
import net.minecraft.inventory.IInventory;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.util.WeightedRandomChestContent;
import net.minecraftforge.common.ChestGenHooks;

/**
 * Chest loot changes. Everything goes through weighted
 * {@link WeightedRandomChestContent} entries in Forge's
 * {@link net.minecraftforge.common.ChestGenHooks} pool registry.
 */
public final class LootHandler {

    /**
     * Enchantment level handed to EnchantmentHelper for each book that prizeBook creates.
     */
    private static final int PRIZE_BOOK_LEVEL = 30;
    /**
     * Passed to gated as oneIn, so the extra roll succeeds only when random.nextInt(4) is 0, a 1
     * in 4 chance on top of that entry's weight of 1.
     */
    private static final int ENCHANTED_APPLE_ONE_IN = 4;

    private LootHandler() {
    }

    /**
     * Meant to run once: add appends without checking, so a second call would register every added
     * entry again and double its share of the pool.
     */
    public static void init() {
        dungeon();
        mineshaft();
        stronghold();
        desertTemple();
        jungleTemple();
        village();
        DesertWellChest.registerLoot();
        GickFootstepChest.registerLoot();
        OnePointSevenMod.LOG.info("Registered custom loot.");
    }

    // -----------------------------------------------------------------
    // Dungeon: music discs
    // -----------------------------------------------------------------

    private static void dungeon() {
        set(ChestGenHooks.DUNGEON_CHEST, Items.field_151096_cd, 1, 1, 3);
        set(ChestGenHooks.DUNGEON_CHEST, Items.field_151093_ce, 1, 1, 3);
        // A plain add leaves existing entries in place and raises the pool's total weight by 1.
        add(ChestGenHooks.DUNGEON_CHEST, ModItems.CALM4_DISC, 1, 1, 1);
    }

    // -----------------------------------------------------------------
    // Mineshaft corridor
    // -----------------------------------------------------------------

    private static void mineshaft() {
        String mine = ChestGenHooks.MINESHAFT_CORRIDOR;

        set(mine, Blocks.field_150448_aq, 4, 8, 5);
        add(mine, Blocks.field_150318_D, 1, 4, 2);
        add(mine, Blocks.field_150319_E, 1, 2, 1);
        add(mine, Blocks.field_150408_cc, 1, 2, 1);
        add(mine, Blocks.field_150478_aa, 1, 16, 10); // torches
        add(mine, Items.field_151057_cb, 1, 1, 5);
        add(mine, Items.field_151153_ao, 1, 1, 1);
        set(mine, Items.field_151134_bR, 1, 1, 3);
        add(mine, ModItems.IRON_NUGGET, 1, 6, 5);
        add(mine, ModItems.DIAMOND_NUGGET, 1, 3, 3);
        add(mine, ModBlocks.LANTERN, 1, 1, 2);
        // The same disc is added at weight 1 here and in the stronghold and temple categories
        // below.
        add(mine, ModItems.CALM4_DISC, 1, 1, 1);
    }

    // -----------------------------------------------------------------
    // Stronghold
    // -----------------------------------------------------------------

    private static void stronghold() {
        add(ChestGenHooks.STRONGHOLD_CORRIDOR, ModItems.CALM4_DISC, 1, 1, 1);

        // This category also gets a set on field_151134_bR, which removes the old entry before
        // re-adding it at weight 2.
        String crossing = ChestGenHooks.STRONGHOLD_CROSSING;
        add(crossing, Items.field_151079_bi, 1, 1, 5);
        add(crossing, Items.field_151153_ao, 1, 1, 1);
        set(crossing, Items.field_151134_bR, 1, 1, 2);
        add(crossing, ModItems.DIAMOND_NUGGET, 1, 3, 3);
        add(crossing, ModItems.CALM4_DISC, 1, 1, 1);

        String library = ChestGenHooks.STRONGHOLD_LIBRARY;
        // Replace the vanilla enchanted book entry with prize books
        ChestGenHooks.removeItem(library, new ItemStack(Items.field_151134_bR));
        // removeItem runs first so the prize entry replaces the matching stack rather than joining
        // it; prizeBook(1, 2, 6) yields one or two enchanted books at weight 6.
        ChestGenHooks.addItem(library, prizeBook(1, 2, 6));
        add(library, ModItems.CALM4_DISC, 1, 1, 1);
        add(library, ModItems.ELEVEN_DISC, 1, 1, 5);
    }

    // -----------------------------------------------------------------
    // desert temple
    // -----------------------------------------------------------------

    private static void desertTemple() {
        // The desert and jungle temple setups share most rows, so a change to a shared row has to
        // be made in both methods.
        String temple = ChestGenHooks.PYRAMID_DESERT_CHEST;

        set(temple, Items.field_151103_aS, 3, 6, 10);
        set(temple, Items.field_151078_bh, 3, 7, 8);
        set(temple, Items.field_151166_bC, 1, 3, 4);
        // The same replace-then-add pattern as the library, here one book per roll at weight 4.
        ChestGenHooks.removeItem(temple, new ItemStack(Items.field_151134_bR));
        ChestGenHooks.addItem(temple, prizeBook(1, 1, 4));
        add(temple, Items.field_151070_bp, 1, 3, 8);
        add(temple, Items.field_151071_bq, 1, 1, 3);
        add(temple, Blocks.field_150321_G, 1, 4, 6);
        add(temple, Items.field_151007_F, 1, 6, 6);
        // This plain stack stays at weight 4; the stack with damage value 1 on the next line is a
        // separate entry with its own gate.
        add(temple, Items.field_151153_ao, 1, 1, 4);
        // Enchanted golden apple, only generated on one roll in ENCHANTED_APPLE_ONE_IN
        ChestGenHooks.addItem(temple, gated(new ItemStack(Items.field_151153_ao, 1, 1), 1, 1, 1, ENCHANTED_APPLE_ONE_IN));
        add(temple, ModItems.DIAMOND_NUGGET, 1, 4, 6);
        add(temple, ModItems.CALM4_DISC, 1, 1, 1);
    }

    // -----------------------------------------------------------------
    // Jungle temple
    // -----------------------------------------------------------------

    private static void jungleTemple() {
        String temple = ChestGenHooks.PYRAMID_JUNGLE_CHEST;
        set(temple, Items.field_151103_aS, 3, 6, 10);
        set(temple, Items.field_151078_bh, 3, 7, 8);
        set(temple, Items.field_151166_bC, 1, 3, 4);
        ChestGenHooks.removeItem(temple, new ItemStack(Items.field_151134_bR));
        ChestGenHooks.addItem(temple, prizeBook(1, 1, 4));
        add(temple, Items.field_151070_bp, 1, 3, 6);
        add(temple, Items.field_151007_F, 1, 6, 6);
        add(temple, Blocks.field_150395_bd,   1, 6, 6);
        // Built directly rather than through add because the stack needs damage value 3, while the
        // Item overload of add always passes 0.
        ChestGenHooks.addItem(temple, new WeightedRandomChestContent(new ItemStack(Items.field_151100_aR, 1, 3), 1, 4, 6));
        add(temple, Items.field_151153_ao, 1, 1, 4);
        // Same gated entry as in the desert temple, so both temples share the 1 in 4 extra roll.
        ChestGenHooks.addItem(temple, gated(new ItemStack(Items.field_151153_ao, 1, 1), 1, 1, 1, ENCHANTED_APPLE_ONE_IN));
        add(temple, ModItems.DIAMOND_NUGGET, 1, 4, 6);
        add(temple, ModItems.CALM4_DISC, 1, 1, 1);

        // Jungle temple dispenser trap
        add(ChestGenHooks.PYRAMID_JUNGLE_DISPENSER, ModItems.EXPLOSIVE_ARROW, 1, 2, 6);
    }

    // -----------------------------------------------------------------
    // Village blacksmith
    // -----------------------------------------------------------------
    private static void village() {
        add(ChestGenHooks.VILLAGE_BLACKSMITH, ModItems.IRON_NUGGET, 1, 8, 5);
    }

    // -----------------------------------------------------------------
    // helpers
    // -----------------------------------------------------------------

    private static void add(String category, Item item, int min, int max, int weight) {
        // Damage value 0 is fixed here; entries that need another damage value build their own
        // stack instead.
        ChestGenHooks.addItem(category, new WeightedRandomChestContent(item, 0, min, max, weight));
    }

    /**
     * The Block overload wraps the block in an ItemStack through its one-argument constructor, so
     * no damage value is passed explicitly.
     */
    private static void add(String category, Block block, int min, int max, int weight) {
        ChestGenHooks.addItem(category, new WeightedRandomChestContent(new ItemStack(block), min, max, weight));
    }

    /**
     * Removal and re-adding happen in this order so the category ends up holding the new range and
     * weight for the item.
     */
    private static void set(String category, Item item, int min, int max, int weight) {
        ChestGenHooks.removeItem(category, new ItemStack(item));
        add(category, item, min, max, weight);
    }

    private static void set(String category, Block block, int min, int max, int weight) {
        ChestGenHooks.removeItem(category, new ItemStack(block));
        add(category, block, min, max, weight);
    }

    /**
     * Books randomly enchanted at PRIZE_BOOK_LEVEL; the min/max range is the
     * number of separate books generated.
     */
    private static WeightedRandomChestContent prizeBook(int min, int max, int weight) {
        // field_151122_aG serves both as the entry's stack and as the base for each generated
        // book.
        return new WeightedRandomChestContent(Items.field_151122_aG, 0, min, max, weight) {
            @Override
            protected ItemStack[] generateChestContent(Random random, IInventory newInventory) {
                // The count is min plus 0 to (max minus min); for prizeBook(1, 2, 6), nextInt(2)
                // gives 0 or 1, so one or two books are produced.
                int count = field_76295_d + random.nextInt(field_76296_e - field_76295_d + 1);
                ItemStack[] books = new ItemStack[count];
                for (int i = 0; i < count; i++) {
                    // Each book is enchanted on its own with the same random, so books in one
                    // chest can carry different enchantments.
                    books[i] = EnchantmentHelper.func_77504_a(random, new ItemStack(Items.field_151122_aG), PRIZE_BOOK_LEVEL);
                }
                return books;
            }
        };
    }

    /**
     * Wraps an entry with an independent 1-in-oneIn gate on top of its own
     * weight, rolled against the chest's own RNG.
     */
    private static WeightedRandomChestContent gated(ItemStack stack, int min, int max, int weight, int oneIn) {
        return new WeightedRandomChestContent(stack, min, max, weight) {
            @Override
            protected ItemStack[] generateChestContent(Random random, IInventory newInventory) {
                // nextInt(oneIn) returns 0 with chance 1/oneIn; with oneIn 4, three results out of
                // four return an empty array and the entry adds no items.
                if (random.nextInt(oneIn) != 0) {
                    return new ItemStack[0];
                }
                // Only past the gate does the normal generation run, using the min and max the
                // entry was built with.
                return super.generateChestContent(random, newInventory);
            }
        };
    }

    /**
     * Logs the registered entries of a specific category to the console.
     */
    public static void debugLoot(String category) {
        // The category "bonusChest" returns without logging anything.
        if (category.equals("bonusChest")) return;

        net.minecraftforge.common.ChestGenHooks info = net.minecraftforge.common.ChestGenHooks.getInfo(category);
        OnePointSevenMod.LOG.info("--- LOOT DUMP: " + category + " ---");
        if (category.equals("netherFortress")) {
            OnePointSevenMod.LOG.info(" (the fortress table itself lives in MixinNetherFortressLoot; these are mod additions)");
        }
        WeightedRandomChestContent[] contents = info.getItems(new Random());

        // An empty category prints one placeholder line instead of an empty section.
        if (contents.length == 0) {
            OnePointSevenMod.LOG.info(" - (No items registered in this hook)");
        } else {
            for (WeightedRandomChestContent item : contents) {
                // Name, count range and weight
                OnePointSevenMod.LOG.info(
                        " - " + item.field_76297_b.func_82833_r() +
                        " [Min: " + item.field_76295_d + ", Max: " + item.field_76296_e +
                        ", Weight: " + item.field_76292_a + "]"
                );
            }
        }
        OnePointSevenMod.LOG.info("-----------------------------");
    }
}
