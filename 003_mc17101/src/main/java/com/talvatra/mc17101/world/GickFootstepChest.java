/*
 * Places footprint marker blocks on the ground and can bury a loot chest two blocks below one,
 * drawing from a ChestGenHooks category that registerLoot fills. placeFootprintColumnAndGetSurface
 * finds the ground with findGroundSurface, swaps that block for the marker and clears certain
 * plant-like blocks above it. The y it returns feeds placeBuriedChest, which sets the filler and
 * chest blocks, fills the chest through fill and tags it with LootChests.mark. fill either puts a
 * single titled note in the chest, about one time in a hundred, or draws weighted loot and may add
 * an enchanted book. registerLoot must run before any chest is filled.
 */
package com.talvatra.mc17101.world;

import com.talvatra.mc17101.block.ModBlocks;
import com.talvatra.mc17101.item.ModItems;
import com.talvatra.mc17101.world.loot.LootChests;

import java.util.Random;

import net.minecraft.block.Block;
import net.minecraft.block.material.Material;
import net.minecraft.enchantment.EnchantmentHelper;
import net.minecraft.init.Blocks;
import net.minecraft.init.Items;
import net.minecraft.inventory.IInventory;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;
import net.minecraft.nbt.NBTTagString;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.tileentity.TileEntityChest;
import net.minecraft.util.WeightedRandomChestContent;
import net.minecraft.world.World;
import net.minecraftforge.common.ChestGenHooks;

/**
 * Footprint columns of the footstep trail (see {@link GickFootstepGenerator})
 * and the loot chest buried beneath one of them.
 */
public final class GickFootstepChest {

    /**
     * Category key shared by registerLoot, fill and LootChests.mark. Changing it detaches both the
     * registered loot and the marks.
     */
    public static final String CATEGORY = "btb_gickFootstep";

    private static final int MIN_ITEMS = 4;
    private static final int MAX_ITEMS = 10;
    /**
     * Level passed to the enchanting helper for the bonus book.
     */
    private static final int BOOK_ENCHANT_POWER = 25;
    /**
     * A normal chest gets the bonus book when nextInt(100) is below 70.
     */
    private static final int BOOK_CHANCE_PERCENT = 70;
    /**
     * One chest in 100 holds only the note.
     */
    private static final int AIR_NOTE_ONE_IN = 100;
    /**
     * Depth below the starting y that findGroundSurface will search.
     */
    private static final int GROUND_SCAN_LIMIT = 30;

    private GickFootstepChest() {}

    public static void registerLoot() {
        ChestGenHooks info = ChestGenHooks.getInfo(CATEGORY);
        info.setMin(MIN_ITEMS);
        info.setMax(MAX_ITEMS);

        // Block entries carry a metadata variant, so the same block with meta 0 and meta 1 forms
        // two entries with their own weights.
        addBlock(Blocks.field_150346_d, 0, 3, 8, 15);
        addBlock(Blocks.field_150346_d, 1, 2, 6, 10);
        addBlock(Blocks.field_150351_n, 0, 3, 8, 15);
        addBlock(Blocks.field_150347_e, 0, 3, 8, 15);
        addBlock(Blocks.field_150354_m, 0, 2, 6, 8);
        add(Items.field_151119_aD, 1, 4, 8);
        addBlock(Blocks.field_150341_Y, 0, 1, 4, 12);
        add(Items.field_151055_y, 2, 6, 10);
        add(Items.field_151008_G, 1, 3, 5);
        addBlock(Blocks.field_150337_Q, 0, 1, 2, 4);
        addBlock(Blocks.field_150338_P, 0, 1, 2, 4);

        add(Items.field_151103_aS, 4, 12, 15);
        add(ModItems.IRON_NUGGET, 1, 6, 12);
        add(ModItems.DIAMOND_NUGGET, 1, 3, 15);
        add(Items.field_151042_j, 1, 4, 10);
        add(Items.field_151052_q, 1, 1, 8);
        add(Items.field_151050_s, 1, 1, 8);
        add(Items.field_151049_t, 1, 1, 6);
        addBlock(Blocks.field_150417_aV, 1, 1, 6, 6);
        add(Items.field_151166_bC, 1, 2, 5);
        add(Items.field_151074_bl, 1, 4, 5);

        // Six entries for one block, metas 0 to 5, each weighing 6, so the variants split 36
        // weight evenly.
        addBlock(Blocks.field_150345_g, 0, 1, 2, 6);
        addBlock(Blocks.field_150345_g, 1, 1, 2, 6);
        addBlock(Blocks.field_150345_g, 2, 1, 2, 6);
        addBlock(Blocks.field_150345_g, 3, 1, 2, 6);
        addBlock(Blocks.field_150345_g, 4, 1, 2, 6);
        addBlock(Blocks.field_150345_g, 5, 1, 2, 6);

        addBlock(ModBlocks.CYAN_FLOWER, 0, 1, 3, 15);

        // These two entries weigh 1 and 5, so the second is drawn five times as often as the
        // first.
        add(ModItems.CALM4_DISC, 1, 1, 1);
        add(ModItems.DOUBLETIME_DISC, 1, 1, 5);
    }

    public static void placeFootprintColumn(World world, int x, int z,
                                            boolean withChest, Random rand) {
        // A buried chest is placed only when a footprint was actually set; -1 means the column was
        // rejected.
        int surfaceY = placeFootprintColumnAndGetSurface(world, x, z);
        if (withChest && surfaceY >= 0) {
            placeBuriedChest(world, x, surfaceY, z, rand);
        }
    }

    /** Marks the ground at (x, z) as a footprint; returns its y, or -1 if none was placed. */
    static int placeFootprintColumnAndGetSurface(World world, int x, int z) {
        int topY = world.func_72825_h(x, z);
        // Columns whose height is 2 or less, or 250 or more, are rejected at once.
        if (topY <= 2 || topY >= 250) return -1;

        // Scanning starts one block below the height value.
        int surfaceY = findGroundSurface(world, x, topY - 1, z);
        if (surfaceY < 0) return -1;
        Block surface = world.func_147439_a(x, surfaceY, z);
        // Liquid surfaces and two specific block types are left untouched and reported as -1.
        if (surface.func_149688_o().func_76224_d()
            || surface == Blocks.field_150432_aD
            || surface == Blocks.field_150403_cj) {
            return -1;
        }

        // The surface is replaced with the marker before the block above is checked.
        world.func_147465_d(x, surfaceY, z, Blocks.field_150405_ch, 0, 2);
        Block above = world.func_147439_a(x, surfaceY + 1, z);
        Material aboveMaterial = above.func_149688_o();
        // The block above becomes air only if its material is one of these three; anything else
        // stays.
        if (aboveMaterial == Material.field_151585_k
            || aboveMaterial == Material.field_151582_l
            || aboveMaterial == Material.field_151597_y) {
            world.func_147465_d(x, surfaceY + 1, z, Blocks.field_150350_a, 0, 2);
        }
        return surfaceY;
    }

    public static void placeBuriedChest(World world, int x, int surfaceY, int z,
                                        Random rand) {
        // The filler sits between the footprint and the chest, so the chest ends up at surfaceY -
        // 2.
        world.func_147465_d(x, surfaceY - 1, z, Blocks.field_150354_m, 0, 2);
        int facing = 2 + rand.nextInt(4);
        world.func_147465_d(x, surfaceY - 2, z, Blocks.field_150486_ae, facing, 2);

        TileEntity te = world.func_147438_o(x, surfaceY - 2, z);
        // Without a chest tile entity the method stops, leaving the blocks in place but no loot
        // and no mark.
        if (!(te instanceof TileEntityChest)) return;

        TileEntityChest chest = (TileEntityChest) te;
        fill(chest, rand);
        // The mark is applied after filling.
        LootChests.mark(chest, CATEGORY);
    }

    public static void fill(IInventory chest, Random rand) {
        // The note path returns early, with no weighted loot and no bonus book; only slot 0 is
        // set.
        if (rand.nextInt(AIR_NOTE_ONE_IN) == 0) {
            chest.func_70299_a(0, airNote());
            return;
        }
        ChestGenHooks info = ChestGenHooks.getInfo(CATEGORY);
        WeightedRandomChestContent.func_76293_a(
            rand,
            info.getItems(rand),
            chest,
            info.getCount(rand));
        // The book is rolled after the weighted loot so that it lands in a slot that is still
        // empty.
        maybeAddEnchantedBook(chest, rand);
    }

    /** A written book titled "Luft" with a single empty page. */
    private static ItemStack airNote() {
        ItemStack note = new ItemStack(Items.field_151164_bB);
        NBTTagCompound tag = new NBTTagCompound();
        tag.func_74778_a("title", "Luft");
        tag.func_74778_a("author", "");
        NBTTagList pages = new NBTTagList();
        pages.func_74742_a(new NBTTagString(""));
        tag.func_74782_a("pages", pages);
        note.func_77982_d(tag);
        return note;
    }

    private static void maybeAddEnchantedBook(IInventory chest, Random rand) {
        // Example: nextInt(100) returning 69 adds a book; 70 does not.
        if (rand.nextInt(100) >= BOOK_CHANCE_PERCENT) return;
        ItemStack book = new ItemStack(Items.field_151122_aG);
        EnchantmentHelper.func_77504_a(rand, book, BOOK_ENCHANT_POWER);
        // Slots are scanned in order and the first null one is used; a full chest gets no book.
        for (int slot = 0; slot < chest.func_70302_i_(); slot++) {
            if (chest.func_70301_a(slot) == null) {
                chest.func_70299_a(slot, book);
                return;
            }
        }
    }

    private static void add(Item item, int min, int max, int weight) {
        ChestGenHooks.addItem(CATEGORY,
            new WeightedRandomChestContent(item, 0, min, max, weight));
    }

    /**
     * Unlike add, this builds an ItemStack so that the metadata variant is kept.
     */
    private static void addBlock(Block block, int meta, int min, int max, int weight) {
        ChestGenHooks.addItem(CATEGORY,
            new WeightedRandomChestContent(new ItemStack(block, 1, meta),
                min, max, weight));
    }

    /** Scans down past air, logs, leaves and replaceable plants to the first solid or liquid block. */
    private static int findGroundSurface(World world, int x, int startY, int z) {
        // The lower bound is clamped at 0 and is exclusive, so y 0 is never returned and at most
        // 30 levels are checked.
        int limit = Math.max(0, startY - GROUND_SCAN_LIMIT);
        for (int y = startY; y > limit; y--) {
            Block b = world.func_147439_a(x, y, z);
            if (b.isAir(world, x, y, z)
                || b.isWood(world, x, y, z)
                || b.isLeaves(world, x, y, z)) {
                continue;
            }
            Material material = b.func_149688_o();
            // Replaceable non-liquid materials are skipped as well. A liquid ends the scan and is
            // returned, so the caller can reject it.
            if (material.func_76222_j() && !material.func_76224_d()) continue;
            return y;
        }
        return -1;
    }

}
