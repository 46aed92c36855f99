/*
 * Awards achievements from Forge and FML events by calling func_71064_a on the player with a
 * ModAchievements constant and an amount of 1. Separate handlers react to right-clicking a block
 * while holding a mod disc, finishing the use of an item, a player killing a ghast, interacting
 * with a villager and crafting a mod disc. A periodic player-tick handler scans the whole
 * inventory through three private helpers that walk every slot. No state is kept between events,
 * so each handler decides from the event alone.
 */
package com.talvatra.mc17101;

import cpw.mods.fml.common.eventhandler.SubscribeEvent;
import cpw.mods.fml.common.gameevent.PlayerEvent;
import cpw.mods.fml.common.gameevent.TickEvent;

import net.minecraft.entity.monster.EntityGhast;
import net.minecraft.entity.passive.EntityVillager;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.init.Blocks;
import net.minecraft.init.Items;
import net.minecraft.inventory.IInventory;
import net.minecraft.item.Item;
import net.minecraft.item.ItemRecord;
import net.minecraft.item.ItemStack;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.EntityInteractEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.entity.player.PlayerUseItemEvent;

/**
 * Śledzi eventy i przyznaje za nie osiągnięcia.
 */
public class AchievementEvents {

    /**
     * Fires for every interaction, but only a right-click on the block Blocks.field_150421_aI, in
     * a world whose field_72995_K flag is false, with ModItems.CALM4_DISC in the `held` stack
     * awards DJ_1710.
     */
    @SubscribeEvent
    public void onUseJukebox(PlayerInteractEvent e) {
        if (e.action != PlayerInteractEvent.Action.RIGHT_CLICK_BLOCK) return;
        if (e.world.field_72995_K) return;
        if (e.world.func_147439_a(e.x, e.y, e.z) == Blocks.field_150421_aI) {
            ItemStack held = e.entityPlayer.func_70694_bm();
            if (held != null && held.func_77973_b() == ModItems.CALM4_DISC) {
                e.entityPlayer.func_71064_a(ModAchievements.DJ_1710, 1);
            }
        }
    }

    @SubscribeEvent
    public void onItemUseFinish(PlayerUseItemEvent.Finish e) {
        // The stack must also report 1 from func_77960_j, so other values of field_151153_ao do
        // not count.
        if (e.item != null && e.item.func_77973_b() == Items.field_151153_ao && e.item.func_77960_j() == 1) {
            e.entityPlayer.func_71064_a(ModAchievements.OVERPOWERED, 1);
        }
    }

    @SubscribeEvent
    public void onLivingDeath(LivingDeathEvent e) {
        // The source's func_76346_g result is checked to be a player before the cast below relies
        // on it, so deaths from non-player sources are skipped.
        if (e.entityLiving instanceof EntityGhast && e.source.func_76346_g() instanceof EntityPlayer) {
            EntityPlayer player = (EntityPlayer) e.source.func_76346_g();
            // The award is given only when the killer's world provider has field_76574_g equal to
            // 0.
            if (player.field_70170_p.field_73011_w.field_76574_g == 0) {
                player.func_71064_a(ModAchievements.UNEASY_ALLIANCE, 1);
            }
        }
    }

    @SubscribeEvent
    public void onPlayerTick(TickEvent.PlayerTickEvent e) {
        if (e.phase != TickEvent.Phase.END) return;
        if (e.player.field_70170_p.field_72995_K) return;
        // Scans run only when field_70173_aa is a multiple of 40, so ticks 0, 40 and 80 scan and
        // the 39 ticks between them return early.
        if (e.player.field_70173_aa % 40 != 0) return;

        // countDiscs sums stack sizes, so one stack of 8 records reaches the threshold just as 8
        // single records do.
        if (countDiscs(e.player.field_71071_by) >= 8) {
            e.player.func_71064_a(ModAchievements.COLLECTORS_EDITION, 1);
        }

        // Any one of the four items anywhere in the inventory is enough.
        if (hasItem(e.player.field_71071_by, Items.field_151028_Y) || hasItem(e.player.field_71071_by, Items.field_151030_Z) || hasItem(e.player.field_71071_by, Items.field_151165_aa) || hasItem(e.player.field_71071_by, Items.field_151167_ab)) {
            e.player.func_71064_a(ModAchievements.SUIT_UP, 1);
        }
        if (hasItem(e.player.field_71071_by, Items.field_151129_at)) {
            e.player.func_71064_a(ModAchievements.HOT_STUFF, 1);
        }
        if (hasItem(e.player.field_71071_by, Items.field_151035_b)) {
            e.player.func_71064_a(ModAchievements.IRON_PICK, 1);
        }

        if (hasItem(e.player.field_71071_by, Items.field_151161_ac) || hasItem(e.player.field_71071_by, Items.field_151163_ad) || hasItem(e.player.field_71071_by, Items.field_151173_ae) || hasItem(e.player.field_71071_by, Items.field_151175_af)) {
            e.player.func_71064_a(ModAchievements.DIAMOND_ARMOR, 1);
        }
        // Requires metadata exactly 1, so the same item with any other metadata does not award.
        if (hasItemStack(e.player.field_71071_by, Items.field_151144_bL, 1)) {
            e.player.func_71064_a(ModAchievements.WITHER_SKULL, 1);
        }
    }

    @SubscribeEvent
    public void onEntityInteract(EntityInteractEvent e) {
        // Any interaction with a villager target awards HELLO_THERE, and nothing here limits
        // repeats.
        if (e.target instanceof EntityVillager) {
            e.entityPlayer.func_71064_a(ModAchievements.HELLO_THERE, 1);
        }
    }

    @SubscribeEvent
    public void onItemCrafted(PlayerEvent.ItemCraftedEvent e) {
        // Only the crafted stack's item is compared, and its size does not matter.
        if (e.crafting.func_77973_b() == ModItems.ELEVEN_DISC) {
            e.player.func_71064_a(ModAchievements.ELEVEN, 1);
        }
    }

    /**
     * Returns 0 for an empty inventory, and slots holding null are skipped.
     */
    private int countDiscs(IInventory inv) {
        int count = 0;
        for (int i = 0; i < inv.func_70302_i_(); i++) {
            ItemStack s = inv.func_70301_a(i);
            if (s != null && s.func_77973_b() instanceof ItemRecord) {
                count += s.field_77994_a;
            }
        }
        return count;
    }

    /**
     * A linear scan that stops at the first slot holding the item and ignores metadata and stack
     * size.
     */
    private boolean hasItem(IInventory inv, Item item) {
        for (int i = 0; i < inv.func_70302_i_(); i++) {
            ItemStack s = inv.func_70301_a(i);
            if (s != null && s.func_77973_b() == item) return true;
        }
        return false;
    }

    /**
     * Works like hasItem, but func_77960_j must also equal meta.
     */
    private boolean hasItemStack(IInventory inv, Item item, int meta) {
        for (int i = 0; i < inv.func_70302_i_(); i++) {
            ItemStack s = inv.func_70301_a(i);
            if (s != null && s.func_77973_b() == item && s.func_77960_j() == meta) return true;
        }
        return false;
    }
}
