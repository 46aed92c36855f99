/*
 * Registers one creative tab and fills it in a fixed display order: groups of mod items, then mod
 * blocks, then sixteen metadata stacks of one pane block, the seamless block's own sub-items,
 * seven vanilla stacks and one potion-item stack per id from ModPotions.creativeOrder(). init()
 * must run before INSTANCE is read, and it builds the tab only once. Each mod entry is
 * null-checked first, so content that was never registered is skipped rather than turned into an
 * empty stack.
 */
package com.talvatra.mc17101.creativetab;

import com.talvatra.mc17101.block.BlockSeamless;
import com.talvatra.mc17101.block.ModBlocks;
import com.talvatra.mc17101.item.ModItems;
import com.talvatra.mc17101.potion.ModPotions;

import java.util.List;

import net.minecraft.block.Block;
import net.minecraft.creativetab.CreativeTabs;
import net.minecraft.init.Blocks;
import net.minecraft.init.Items;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;

/**
 * Creative tab listing the mod's content in a fixed order.
 */
public final class CreativeTabOnePointSeven extends CreativeTabs {
    /**
     * Stays null until init() runs, and it is a public non-final field.
     */
    public static CreativeTabOnePointSeven INSTANCE;

    public CreativeTabOnePointSeven() {
        // The string "mc17101" is passed to the superclass as the tab's label.
        super("mc17101");
    }

    /**
     * The null guard means a second call keeps the first tab instead of constructing another tab
     * with the same label.
     */
    public static void init() {
        if (INSTANCE == null) {
            INSTANCE = new CreativeTabOnePointSeven();
        }
    }

    /**
     * Returns the diamond nugget item when ModItems has set it. Otherwise it falls back to the
     * item form of a vanilla block, so the tab still has an icon.
     */
    @Override
    public Item func_78016_d() {
        if (ModItems.DIAMOND_NUGGET != null) {
            return ModItems.DIAMOND_NUGGET;
        }

        return Item.func_150898_a(Blocks.field_150484_ah);
    }

    /**
     * The order of calls here is the order players see. Single items and blocks go through the
     * null-skipping helpers below. The pane and seamless blocks have their own guards because the
     * item looked up for them is also checked for null.
     */
    @Override
    public void func_78018_a(List list) {
        addItem(list, ModItems.CALM4_DISC);
        addItem(list, ModItems.ELEVEN_DISC);
        addItem(list, ModItems.DOUBLETIME_DISC);
        addItem(list, ModItems.DOG_DISC);
        addItem(list, ModItems.DROOPY_DISC);

        addItem(list, ModItems.GIANT_EGG);
        addItem(list, ModItems.WITHER_SKELETON_EGG);
        addItem(list, ModItems.DONKEY_EGG);
        addItem(list, ModItems.MULE_EGG);
        addItem(list, ModItems.CAT_EGG);

        addItem(list, ModItems.IRON_NUGGET);
        addItem(list, ModItems.DIAMOND_NUGGET);
        addItem(list, ModItems.CAMERA_ITEM);
        addItem(list, ModItems.PHOTO_ITEM);
        addItem(list, ModItems.MILK_BOTTLE);
        addItem(list, ModItems.EXPLOSIVE_ARROW);
        addItem(list, ModItems.KNOCKBACK_STICK);
        addItem(list, ModItems.END_CRYSTAL);
        addItem(list, ModItems.CHEST_BOAT);
        addItem(list, ModItems.FURNACE_BOAT);
        addItem(list, ModItems.STRAW_HAT);

        addBlock(list, ModBlocks.CYAN_FLOWER);
        addBlock(list, ModBlocks.NETHER_FENCE_GATE);
        addBlock(list, ModBlocks.SANDSTONE_WALL);
        addBlock(list, ModBlocks.NETHER_BRICK_WALL);
        addBlock(list, ModBlocks.QUARTZ_WALL);
        addBlock(list, ModBlocks.BRICK_WALL);
        addBlock(list, ModBlocks.CRACKED_NETHER_BRICKS);
        addBlock(list, ModBlocks.INVERTED_DAYLIGHT_DETECTOR);
        addBlock(list, ModBlocks.OBSIDIAN_PRESSURE_PLATE);
        addBlock(list, ModBlocks.IRON_TRAPDOOR);
        addBlock(list, ModBlocks.SOLID_COBBLE);
        addBlock(list, ModBlocks.CHARCOAL_BLOCK);
        addBlock(list, ModBlocks.ENDERMAN_HEAD);
        addBlock(list, ModBlocks.SCARECROW);
        addBlock(list, ModBlocks.LECTERN);
        addBlock(list, ModBlocks.LANTERN);
        addBlock(list, ModBlocks.CARVED_MELON);
        addBlock(list, ModBlocks.SLIME_BLOCK);
        addBlock(list, ModBlocks.OBSERVER);
        addBlock(list, ModBlocks.GRINDSTONE);

        addBlock(list, ModBlocks.HORIZONTAL_GLASS_PANE);
        addBlock(list, ModBlocks.HORIZONTAL_IRON_BARS);

        // Adds damage values 0 through 15, one stack per metadata value, but only when both the
        // block and its item form exist.
        if (ModBlocks.HORIZONTAL_STAINED_GLASS_PANE != null) {
            Item glassPaneItem = Item.func_150898_a(ModBlocks.HORIZONTAL_STAINED_GLASS_PANE);

            if (glassPaneItem != null) {
                for (int i = 0; i < 16; i++) {
                    list.add(new ItemStack(glassPaneItem, 1, i));
                }
            }
        }

        // The instanceof test also rules out null. The block then adds its own variants to the
        // list, and this tab is passed along to it.
        if (ModBlocks.SEAMLESS_BLOCK instanceof BlockSeamless) {
            Item seamlessItem = Item.func_150898_a(ModBlocks.SEAMLESS_BLOCK);

            if (seamlessItem != null) {
                ((BlockSeamless) ModBlocks.SEAMLESS_BLOCK).func_149666_a(seamlessItem, this, list);
            }
        }

        // These vanilla stacks are added unconditionally. The last three carry damage values 14,
        // 14 and 15 on two different blocks.
        list.add(new ItemStack(Blocks.field_150480_ab));
        list.add(new ItemStack(Blocks.field_150483_bI));
        list.add(new ItemStack(Blocks.field_150474_ac));
        list.add(new ItemStack(Blocks.field_150391_bh));
        list.add(new ItemStack(Blocks.field_150420_aW, 1, 14));
        list.add(new ItemStack(Blocks.field_150419_aX, 1, 14));
        list.add(new ItemStack(Blocks.field_150420_aW, 1, 15));

        // Each effect id becomes the damage value of a single stack of the same vanilla item, in
        // whatever order creativeOrder() yields.
        for (int effectId : ModPotions.creativeOrder()) {
            addPotion(list, effectId);
        }
    }

    private static void addPotion(List list, int effectId) {
        list.add(new ItemStack(Items.field_151068_bn, 1, effectId));
    }

    /**
     * A null item is skipped silently, so the entry is simply absent from the tab.
     */
    private static void addItem(List list, Item item) {
        if (item != null) {
            list.add(new ItemStack(item));
        }
    }

    /**
     * This works the same way as addItem but builds the stack from a block.
     */
    private static void addBlock(List list, Block block) {
        if (block != null) {
            list.add(new ItemStack(block));
        }
    }
}
