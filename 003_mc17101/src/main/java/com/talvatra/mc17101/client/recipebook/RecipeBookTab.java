package com.talvatra.mc17101.client.recipebook;

import com.talvatra.mc17101.item.ModItems;

import cpw.mods.fml.relauncher.Side;
import cpw.mods.fml.relauncher.SideOnly;

import net.minecraft.creativetab.CreativeTabs;
import net.minecraft.init.Blocks;
import net.minecraft.init.Items;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;

/** Which recipes the book lists. Crafting results are filed by their item's creative tab;
 * items outside the known tabs fall into MISC. */
@SideOnly(Side.CLIENT)
public enum RecipeBookTab {
    /** Every recipe; shown with a crafting table icon. */
    ALL("all"),
    BUILDING("building"),
    EQUIPMENT("equipment"),
    REDSTONE("redstone"),
    MISC("misc"),
    BTB("btb"),
    FURNACE("furnace"),
    BREWING("brewing");

    /** Short name of the tab. */
    public final String key;

    private RecipeBookTab(String key) {
        this.key = key;
    }

    private ItemStack icon;

    /** The representative item, created on first use. */
    public ItemStack icon() {
        // Built once per constant, and the same stack is returned on every call, so callers must
        // not modify it.
        if (icon == null) {
            switch (this) {
                case ALL:       icon = new ItemStack(Blocks.field_150462_ai); break;
                case BUILDING:  icon = new ItemStack(Blocks.field_150336_V); break;
                case EQUIPMENT: icon = new ItemStack(Items.field_151035_b); break;
                case REDSTONE:  icon = new ItemStack(Items.field_151137_ax); break;
                case MISC:      icon = new ItemStack(Items.field_151025_P); break;
                case BTB:       icon = new ItemStack(ModItems.DIAMOND_NUGGET); break;
                case BREWING:   icon = new ItemStack(Items.field_151067_bt); break;
                // Covers FURNACE.
                default:        icon = new ItemStack(Blocks.field_150460_al); break;
            }
        }
        return icon;
    }

    /** The tab a crafting-type recipe files under, by its result's creative category. */
    static RecipeBookTab forResult(ItemStack result) {
        // Each result tab comes from two creative tabs. A null item, a missing creative tab or any
        // other tab gives MISC. ALL, BTB, FURNACE and BREWING are never returned here.
        Item item = result.func_77973_b();
        CreativeTabs tab = item == null ? null : item.func_77640_w();
        if (tab == CreativeTabs.field_78030_b || tab == CreativeTabs.field_78031_c) {
            return BUILDING;
        }
        if (tab == CreativeTabs.field_78040_i || tab == CreativeTabs.field_78037_j) {
            return EQUIPMENT;
        }
        if (tab == CreativeTabs.field_78028_d || tab == CreativeTabs.field_78029_e) {
            return REDSTONE;
        }
        return MISC;
    }
}
