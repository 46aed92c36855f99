/*
 * Registers a weighted loot category with ChestGenHooks, then places a chest under a filler block
 * and fills it from that category. Both methods work on the same global ChestGenHooks state
 * through CATEGORY. registerLoot must run before placeChest, or the chest draws from an empty
 * table.
 */
package com.talvatra.mc17101.world;

import com.talvatra.mc17101.item.ModItems;

import java.util.Random;

import net.minecraft.init.Blocks;
import net.minecraft.init.Items;
import net.minecraft.item.Item;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.tileentity.TileEntityChest;
import net.minecraft.util.WeightedRandomChestContent;
import net.minecraft.world.World;
import net.minecraftforge.common.ChestGenHooks;

/**
 * Loot chest buried beneath a desert well.
 */
public final class DesertWellChest {

    /**
     * Key into the global ChestGenHooks registry. Renaming it cuts off loot registered under the
     * old key.
     */
    public static final String CATEGORY = "btb_desertWell";

    private static final int MIN_ITEMS = 4;
    private static final int MAX_ITEMS = 10;

    private DesertWellChest() {}

    public static void registerLoot() {
        ChestGenHooks info = ChestGenHooks.getInfo(CATEGORY);
        // getCount draws each chest's number of loot rolls between these two bounds.
        info.setMin(MIN_ITEMS);
        info.setMax(MAX_ITEMS);

        // Each call adds item, minimum stack, maximum stack and weight. The weights total 189, so
        // a weight-20 entry wins about 20/189 of draws.
        add(Items.field_151103_aS, 1, 4, 20);
        add(Items.field_151121_aF, 1, 6, 20);
        add(Items.field_151078_bh, 1, 3, 15);
        add(Items.field_151025_P, 1, 3, 15);
        add(Items.field_151120_aE, 1, 3, 15);
        add(Items.field_151074_bl, 1, 6, 15);
        add(ModItems.DIAMOND_NUGGET, 1, 4, 12);
        add(Items.field_151069_bo, 1, 2, 10);
        add(Items.field_151116_aA, 1, 4, 10);
        add(Items.field_151007_F, 1, 4, 10);
        add(Items.field_151166_bC, 1, 3, 10);
        add(Items.field_151043_k, 1, 2, 8);
        add(Items.field_151042_j, 1, 3, 8);
        add(Items.field_151122_aG, 1, 2, 5);
        add(Items.field_151057_cb, 1, 1, 5);
        add(Items.field_151141_av, 1, 1, 4);
        add(Items.field_151040_l, 1, 1, 3);
        add(ModItems.STRAW_HAT, 1, 1, 2);
        add(Items.field_151153_ao, 1, 1, 2);
    }

    public static void placeChest(World world, int x, int y, int z, Random rand) {
        // Overwrites the block two below the given y, leaving it between y and the chest at y - 3.
        world.func_147465_d(x, y - 2, z, Blocks.field_150354_m, 0, 2);
        // Facing metadata is 2..5, one of four orientations.
        int facing = 2 + rand.nextInt(4);
        world.func_147465_d(x, y - 3, z, Blocks.field_150486_ae, facing, 2);

        TileEntity te = world.func_147438_o(x, y - 3, z);
        // If no chest tile entity is found at that spot, the chest block stays but holds no loot.
        if (!(te instanceof TileEntityChest)) return;

        TileEntityChest chest = (TileEntityChest) te;
        ChestGenHooks info = ChestGenHooks.getInfo(CATEGORY);
        WeightedRandomChestContent.func_76293_a(
            rand,
            info.getItems(rand),
            chest,
            info.getCount(rand));
    }

    /**
     * Every entry here uses damage value 0.
     */
    private static void add(Item item, int min, int max, int weight) {
        ChestGenHooks.addItem(CATEGORY,
            new WeightedRandomChestContent(item, 0, min, max, weight));
    }
}
