/*
 * Builds a nether-fortress loot table from a fixed list plus whatever has been registered under
 * CATEGORY in ChestGenHooks, and fills chests from it. table joins the built-in array with the
 * registered one, and fill draws 2 to 5 entries from the result. builtIn stores its array in a
 * static field only once the disc item is non-null. Until then each call rebuilds the list, and
 * the missing-disc warning is logged only once.
 */
package com.talvatra.mc17101.world;

import com.talvatra.mc17101.OnePointSevenMod;
import com.talvatra.mc17101.item.ModItems;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.minecraft.enchantment.EnchantmentHelper;
import net.minecraft.init.Blocks;
import net.minecraft.init.Items;
import net.minecraft.inventory.IInventory;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.util.WeightedRandomChestContent;
import net.minecraftforge.common.ChestGenHooks;

/**
 * Fortress chest loot plus items registered to the category through ChestGenHooks.
 */
public final class NetherFortressLoot {

    /**
     * Key read by table when looking up registered extensions.
     */
    public static final String CATEGORY = "netherFortress";

    /**
     * Used as the damage value of one entry.
     */
    private static final int POTION_FIRE_RESISTANCE = 8195;
    private static final int CALM4_WEIGHT = 1;
    /**
     * The special apple entry yields its item on only one in four of the draws that pick it.
     */
    private static final int ENCHANTED_GOLDEN_APPLE_ONE_IN = 4;

    /**
     * Keeps the missing-disc warning to a single log line.
     */
    private static boolean loggedMissingCalm4;
    /**
     * Cached result; it stays null until a build includes the disc.
     */
    private static WeightedRandomChestContent[] builtIn;

    private NetherFortressLoot() {}

    /** Built-in fortress loot followed by any registered extensions. */
    public static WeightedRandomChestContent[] table(Random random) {
        WeightedRandomChestContent[] own = builtIn();
        // Registered entries come after the built-ins. If there are none, or the array is null,
        // the built-in array is returned unchanged.
        WeightedRandomChestContent[] registered = ChestGenHooks.getItems(CATEGORY, random);
        if (registered == null || registered.length == 0) {
            return own;
        }

        // Example: 19 built-in plus 3 registered entries give 22, built-ins first.
        WeightedRandomChestContent[] combined =
            new WeightedRandomChestContent[own.length + registered.length];
        System.arraycopy(own, 0, combined, 0, own.length);
        System.arraycopy(registered, 0, combined, own.length, registered.length);
        return combined;
    }

    /** Fill a fortress chest with 2-5 draws from the loot table. */
    public static void fill(IInventory chest, Random random) {
        // The draw count 2 + nextInt(4) ranges from 2 to 5.
        WeightedRandomChestContent.func_76293_a(
            random,
            table(random),
            chest,
            2 + random.nextInt(4));
    }

    /** Cached only once the Calm 4 disc is available. */
    private static synchronized WeightedRandomChestContent[] builtIn() {
        // synchronized covers the lazy build, the cache field and the one-time warning flag
        // together.
        if (builtIn != null) return builtIn;

        Item calm4Disc = ModItems.CALM4_DISC;
        // The list holds 19 entries when the disc is present and 18 when it is absent.
        List<WeightedRandomChestContent> loot = new ArrayList<WeightedRandomChestContent>(19);
        loot.add(new WeightedRandomChestContent(Items.field_151045_i, 0, 1, 3, 5));
        loot.add(new WeightedRandomChestContent(
            Item.func_150898_a(Blocks.field_150343_Z), 0, 2, 4, 5));
        loot.add(new WeightedRandomChestContent(Items.field_151033_d, 0, 1, 1, 5));
        loot.add(new WeightedRandomChestContent(Items.field_151075_bm, 0, 3, 7, 5));
        loot.add(new WeightedRandomChestContent(Items.field_151068_bn, POTION_FIRE_RESISTANCE, 1, 2, 10));
        loot.add(new WeightedRandomChestContent(Items.field_151031_f, 0, 1, 1, 5));
        loot.add(new WeightedRandomChestContent(Items.field_151032_g, 0, 5, 15, 15));
        loot.add(new WeightedRandomChestContent(
            Item.func_150898_a(Blocks.field_150340_R), 0, 1, 1, 3));
        loot.add(new WeightedRandomChestContent(Items.field_151048_u, 0, 1, 1, 2));
        loot.add(new WeightedRandomChestContent(Items.field_151046_w, 0, 1, 1, 2));
        loot.add(new WeightedRandomChestContent(Items.field_151163_ad, 0, 1, 1, 2));
        loot.add(new WeightedRandomChestContent(Items.field_151173_ae, 0, 1, 1, 2));
        loot.add(new WeightedRandomChestContent(Items.field_151153_ao, 0, 1, 2, 5));
        // A weight-1 entry whose override returns an empty array three times in four, so that draw
        // is spent and adds nothing.
        loot.add(new WeightedRandomChestContent(Items.field_151153_ao, 1, 1, 1, 1) {
            @Override
            protected ItemStack[] generateChestContent(Random newRandom, IInventory newInventory) {
                if (newRandom.nextInt(ENCHANTED_GOLDEN_APPLE_ONE_IN) != 0) {
                    return new ItemStack[0];
                }
                return super.generateChestContent(newRandom, newInventory);
            }
        });
        loot.add(new WeightedRandomChestContent(Items.field_151060_bw, 0, 1, 3, 5));
        // This entry ignores its own item and stack bounds and always returns one book enchanted
        // at level 30.
        loot.add(new WeightedRandomChestContent(Items.field_151134_bR, 0, 1, 1, 5) {
            @Override
            protected ItemStack[] generateChestContent(Random newRandom, IInventory newInventory) {
                return new ItemStack[] {
                    EnchantmentHelper.func_77504_a(
                        newRandom,
                        new ItemStack(Items.field_151122_aG, 1, 0),
                        30)
                };
            }
        });
        // Without the disc, the list is built without its entry and the warning is logged at most
        // once.
        if (calm4Disc != null) {
            loot.add(new WeightedRandomChestContent(calm4Disc, 0, 1, 1, CALM4_WEIGHT));
        } else if (!loggedMissingCalm4) {
            loggedMissingCalm4 = true;
            OnePointSevenMod.LOG.warn(
                "Calm 4 was not initialized while building nether-fortress loot; retrying later.");
        }
        loot.add(new WeightedRandomChestContent(Items.field_151144_bL, 1, 1, 1, 1));
        loot.add(new WeightedRandomChestContent(Items.field_151073_bk, 0, 1, 2, 2));

        WeightedRandomChestContent[] result =
            loot.toArray(new WeightedRandomChestContent[loot.size()]);
        // Only a table that includes the disc is cached, so later calls rebuild and pick the disc
        // up once it exists.
        if (calm4Disc != null) builtIn = result;
        return result;
    }
}
