/*
 * Fills the empty slots of StatList's per-block mining array and per-item craft, use and break
 * arrays. It first gathers the result items of the crafting and smelting recipes present at call
 * time, plus four fixed items. It then walks the block registry, then the item registry. For each
 * slot it reuses an existing array entry or a stat already registered under the same name before
 * creating a new StatCrafting.
 */
package com.talvatra.mc17101.core;

import com.talvatra.mc17101.OnePointSevenMod;

import cpw.mods.fml.common.registry.GameData;

import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Set;

import net.minecraft.block.Block;
import net.minecraft.init.Items;
import net.minecraft.item.Item;
import net.minecraft.item.ItemBlock;
import net.minecraft.item.ItemStack;
import net.minecraft.item.crafting.CraftingManager;
import net.minecraft.item.crafting.FurnaceRecipes;
import net.minecraft.item.crafting.IRecipe;
import net.minecraft.stats.StatBase;
import net.minecraft.stats.StatCrafting;
import net.minecraft.stats.StatList;
import net.minecraft.util.ChatComponentTranslation;

/**
 * Registers the mining, crafting, use and break stats that registered blocks and items
 * are still missing in {@link StatList}.
 */
public final class ModStatsFixer {

    private ModStatsFixer() {
    }

    /**
     * Fills the empty entries of the stat arrays for every registered block and item.
     */
    public static void fixStats() {
        OnePointSevenMod.LOG.info("Registering missing stats for mod items & blocks...");

        // Items that get a crafting stat: crafting and smelting results plus a few extras.
        HashSet<Item> craftingKeys = new HashSet<Item>();
        for (Object r : CraftingManager.func_77594_a().func_77592_b()) {
            if (((IRecipe) r).func_77571_b() != null) {
                craftingKeys.add(((IRecipe) r).func_77571_b().func_77973_b());
            }
        }
        for (Object itemStack : FurnaceRecipes.func_77602_a().func_77599_b().values()) {
            craftingKeys.add(((ItemStack) itemStack).func_77973_b());
        }
        Collections.addAll(craftingKeys,
                Items.field_151152_bP, Items.field_151154_bQ, Items.field_151098_aY, Items.field_151164_bB);

        // Identity-based sets mirror the two stat lists, so membership tests compare references
        // and this method appends a stat to a list at most once, even when it is met again for
        // another block or item.
        Set<StatCrafting> mineStats = Collections.newSetFromMap(new IdentityHashMap<StatCrafting, Boolean>());
        mineStats.addAll(StatList.field_75939_e);
        Set<StatCrafting> itemStats = Collections.newSetFromMap(new IdentityHashMap<StatCrafting, Boolean>());
        itemStats.addAll(StatList.field_75938_d);

        // Mining stats for every block with a valid id.
        for (Object obj : GameData.getBlockRegistry()) {
            Block block = (Block) obj;
            // A null block or id 0 gives a non-positive id and is skipped, as is any id beyond the
            // mining array.
            int blockId = block == null ? -1 : Block.func_149682_b(block);
            if (blockId <= 0 || blockId >= StatList.field_75934_C.length) {
                continue;
            }
            // Blocks with a canonical mining block share that block's stat.
            Block canonicalBlock = SupplementalStats.canonicalMiningBlock(block);
            Item displayItem;
            // A canonical mining block takes precedence. Otherwise the block gets its own stat
            // only when func_149652_G returns true, and any other block gets no mining stat.
            if (canonicalBlock != null) {
                displayItem = SupplementalStats.miningDisplayItem(canonicalBlock);
            } else if (block.func_149652_G()) {
                canonicalBlock = block;
                displayItem = Item.func_150898_a(block);
            } else {
                continue;
            }
            if (displayItem == null) {
                continue;
            }
            int canonicalId = Block.func_149682_b(canonicalBlock);
            if (canonicalId <= 0 || canonicalId >= StatList.field_75934_C.length) {
                continue;
            }
            // The stat is looked up in three steps: the canonical id's array slot, then a
            // registered stat with the matching name, then a new one. For canonical id 56 the name
            // is stat.mineBlock.56.
            Object o = StatList.field_75934_C[canonicalId];
            if (o == null) {
                o = StatList.func_151177_a("stat.mineBlock." + canonicalId);
            }
            if (o == null) {
                StatCrafting created = new StatCrafting("stat.mineBlock." + canonicalId,
                        new ChatComponentTranslation("stat.mineBlock",
                                new ItemStack(displayItem).func_151000_E()), displayItem);
                created.func_75971_g();
                StatList.field_75939_e.add(created);
                mineStats.add(created);
                o = created;
            }
            // A stat found in the array or by name that the list does not yet hold is appended
            // here. A freshly created one is already in mineStats, so add returns false and it is
            // not appended twice.
            if (o instanceof StatCrafting && mineStats.add((StatCrafting) o)) {
                StatList.field_75939_e.add((StatCrafting) o);
            }
            ((Object[]) StatList.field_75934_C)[canonicalId] = o;
            ((Object[]) StatList.field_75934_C)[blockId] = o;
        }

        for (Object obj : GameData.getItemRegistry()) {
            Item item = (Item) obj;
            if (item == null || Item.func_150891_b(item) <= 0) {
                continue;
            }
            int id = Item.func_150891_b(item);
            // The id must fit all three item arrays, otherwise the item gets none of the three
            // stats.
            if (id >= StatList.field_75928_D.length || id >= StatList.field_75929_E.length || id >= StatList.field_75930_F.length) {
                continue;
            }
            String craftName = "stat.craftItem." + id;
            // Only items in the crafting set get a craft stat, and a slot that already holds one
            // is never replaced.
            if (craftingKeys.contains(item) && StatList.field_75928_D[id] == null) {
                StatBase stat = StatList.func_151177_a(craftName);
                if (stat == null) {
                    stat = new StatCrafting(craftName,
                            new ChatComponentTranslation("stat.craftItem",
                                    new ItemStack(item).func_151000_E()), item).func_75971_g();
                }
                StatList.field_75928_D[id] = stat;
            }
            String useName = "stat.useItem." + id;
            if (StatList.field_75929_E[id] == null) {
                StatBase stat = StatList.func_151177_a(useName);
                if (stat == null) {
                    stat = new StatCrafting(useName,
                            new ChatComponentTranslation("stat.useItem",
                                    new ItemStack(item).func_151000_E()), item).func_75971_g();
                }
                StatList.field_75929_E[id] = stat;
                // Item blocks still receive the use stat in the array but are kept out of the item
                // stats list.
                if (!(item instanceof ItemBlock) && stat instanceof StatCrafting && itemStats.add((StatCrafting) stat)) {
                    StatList.field_75938_d.add((StatCrafting) stat);
                }
            }
            String breakName = "stat.breakItem." + id;
            // Only items for which func_77645_m returns true get a break stat.
            if (item.func_77645_m() && StatList.field_75930_F[id] == null) {
                StatBase stat = StatList.func_151177_a(breakName);
                if (stat == null) {
                    stat = new StatCrafting(breakName,
                            new ChatComponentTranslation("stat.breakItem",
                                    new ItemStack(item).func_151000_E()), item).func_75971_g();
                }
                StatList.field_75930_F[id] = stat;
            }
        }
    }
}
