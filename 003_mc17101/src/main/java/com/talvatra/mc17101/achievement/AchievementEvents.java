/*
 * Subscribes to Forge and FML events to grant the mod's achievements on the server. Each handler
 * narrows its event to one condition, then awards only if the player's StatisticsFile does not
 * already hold the achievement, either through awardOnce or the same check written inline. The
 * player tick handler samples one tick in 40 and skips the work when nothing is left to earn.
 * Otherwise it fills one InventorySnapshot from the player's inventory and tests six item-based
 * achievements against it together.
 */
package com.talvatra.mc17101.achievement;

import com.talvatra.mc17101.item.ModItems;

import cpw.mods.fml.common.eventhandler.Event;
import cpw.mods.fml.common.eventhandler.EventPriority;
import cpw.mods.fml.common.eventhandler.SubscribeEvent;
import cpw.mods.fml.common.gameevent.PlayerEvent;
import cpw.mods.fml.common.gameevent.TickEvent;

import net.minecraft.entity.monster.EntityGhast;
import net.minecraft.entity.passive.EntityVillager;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.init.Items;
import net.minecraft.inventory.IInventory;
import net.minecraft.item.ItemRecord;
import net.minecraft.item.ItemStack;
import net.minecraft.stats.Achievement;
import net.minecraft.stats.StatisticsFile;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.EntityInteractEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.entity.player.PlayerUseItemEvent;

public final class AchievementEvents {

    /**
     * The tick handler runs on one tick in 40; for example, a player whose tick counter is 80 is
     * checked, while counters 81 to 119 are not.
     */
    private static final int TICK_THROTTLE = 40;

    /**
     * LOWEST priority makes this handler run after other subscribers, so any DENY results they set
     * are already in place when it checks them below.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public void onUseJukebox(PlayerInteractEvent e) {
        if (!(e.action == PlayerInteractEvent.Action.RIGHT_CLICK_BLOCK)) return;

        // Skips the remote (client) world so achievements are only awarded from the server.
        if ((e.world.field_72995_K)) return;

        // A denied block or item use means the interaction does not go ahead, so nothing is
        // awarded.
        if (e.useBlock == Event.Result.DENY || e.useItem == Event.Result.DENY) return;

        if (e.world.func_147439_a(e.x, e.y, e.z) == Blocks.field_150421_aI) {
            // Only block metadata 0 qualifies; with any other metadata the held item is ignored.
            if (e.world.func_72805_g(e.x, e.y, e.z) == 0) {
                ItemStack held = e.entityPlayer.func_70694_bm();
                if (held != null) {
                    if (held.func_77973_b() == ModItems.CALM4_DISC) {
                        awardOnce(e.entityPlayer, ModAchievements.DJ_1710);
                    }
                }
            }
        }
    }

    @SubscribeEvent
    public void onItemUseFinish(PlayerUseItemEvent.Finish e) {

        if ((e.entityPlayer.field_70170_p.field_72995_K)) return;

        // Matches one specific item and, on the next line, only damage value 1.
        if (e.item != null && e.item.func_77973_b() == Items.field_151153_ao) {
            if (e.item.func_77960_j() == 1) {
                awardOnce(e.entityPlayer, ModAchievements.OVERPOWERED);
            }
        }
    }

    /**
     * Grants an achievement only once. Players that are not EntityPlayerMP are ignored because the
     * StatisticsFile is read from that type, and an achievement that is already unlocked is not
     * added again.
     */
    private static void awardOnce(EntityPlayer player, net.minecraft.stats.Achievement achievement) {

        if (!(player instanceof EntityPlayerMP)) return;
        StatisticsFile stats = ((EntityPlayerMP) player).func_147099_x();
        if (!stats.func_77443_a(achievement)) {
            player.func_71064_a(achievement, 1);
        }
    }

    @SubscribeEvent
    public void onLivingDeath(LivingDeathEvent e) {

        if (!(e.entityLiving instanceof EntityGhast)) return;

        // Only kills credited to a player count; other killers and sourceless deaths are ignored.
        if (!(e.source.func_76346_g() instanceof EntityPlayer)) return;
        EntityPlayer player = (EntityPlayer) e.source.func_76346_g();
        // Requires the killer's world provider to have dimension id 0.
        if ((player.field_70170_p.field_73011_w.field_76574_g != 0)) return;
        if (!(player instanceof EntityPlayerMP)) return;

        StatisticsFile stats = ((EntityPlayerMP) player).func_147099_x();
        if (!stats.func_77443_a(ModAchievements.UNEASY_ALLIANCE)) {
            player.func_71064_a(ModAchievements.UNEASY_ALLIANCE, 1);
        }
    }

    @SubscribeEvent
    public void onPlayerTick(cpw.mods.fml.common.gameevent.TickEvent.PlayerTickEvent e) {

        // PlayerTickEvent fires in both phases; checking only END keeps the work to one run per
        // tick.
        if (e.phase != cpw.mods.fml.common.gameevent.TickEvent.Phase.END) return;
        if (e.player.field_70170_p.field_72995_K) return;
        if (e.player.field_70173_aa % TICK_THROTTLE != 0) return;
        if (!(e.player instanceof EntityPlayerMP)) return;

        StatisticsFile stats = ((EntityPlayerMP) e.player).func_147099_x();

        boolean needCollector = !stats.func_77443_a(ModAchievements.COLLECTORS_EDITION);
        boolean needIronArmor = !stats.func_77443_a(ModAchievements.SUIT_UP);
        boolean needLava = !stats.func_77443_a(ModAchievements.HOT_STUFF);
        boolean needIronPick = !stats.func_77443_a(ModAchievements.IRON_PICK);
        boolean needDiamondArmor = !stats.func_77443_a(ModAchievements.DIAMOND_ARMOR);
        boolean needWitherSkull = !stats.func_77443_a(ModAchievements.WITHER_SKULL);

        // Once all six achievements are unlocked, the inventory scan is skipped entirely.
        if (!needCollector && !needIronArmor && !needLava && !needIronPick && !needDiamondArmor && !needWitherSkull) {
            return;
        }

        InventorySnapshot snapshot = scanInventory(e.player.field_71071_by);

        // discCount sums stack sizes, so one stack of eight records and eight separate records
        // both qualify.
        if (snapshot.discCount >= 8 && needCollector) {
            e.player.func_71064_a(ModAchievements.COLLECTORS_EDITION, 1);
        }
        if (snapshot.hasIronArmor && needIronArmor) {
            e.player.func_71064_a(ModAchievements.SUIT_UP, 1);
        }
        if (snapshot.hasLavaBucket && needLava) {
            e.player.func_71064_a(ModAchievements.HOT_STUFF, 1);
        }
        if (snapshot.hasIronPickaxe && needIronPick) {
            e.player.func_71064_a(ModAchievements.IRON_PICK, 1);
        }
        if (snapshot.hasFullDiamondArmor && needDiamondArmor) {
            e.player.func_71064_a(ModAchievements.DIAMOND_ARMOR, 1);
        }
        if (snapshot.hasWitherSkull && needWitherSkull) {
            e.player.func_71064_a(ModAchievements.WITHER_SKULL, 1);
        }
    }

    @SubscribeEvent
    public void onEntityInteract(EntityInteractEvent e) {

        if (!(e.target instanceof EntityVillager)) return;

        // The instanceof check also excludes client-side player objects, since the StatisticsFile
        // is read from EntityPlayerMP.
        if (!(e.entityPlayer instanceof EntityPlayerMP)) return;

        StatisticsFile stats = ((EntityPlayerMP) e.entityPlayer).func_147099_x();
        if (!stats.func_77443_a(ModAchievements.HELLO_THERE)) {
            e.entityPlayer.func_71064_a(ModAchievements.HELLO_THERE, 1);
        }
    }

    @SubscribeEvent
    public void onItemCrafted(cpw.mods.fml.common.gameevent.PlayerEvent.ItemCraftedEvent e) {
        // No side check is made here; awardOnce itself returns for players that are not
        // EntityPlayerMP.
        if (e.crafting.func_77973_b() == ModItems.ELEVEN_DISC) {
            awardOnce(e.player, ModAchievements.ELEVEN);
        }
    }

    /**
     * Walks every slot once and skips empty ones; each flag stays true once set, and the guard in
     * front of each check avoids repeating a comparison after its item has been found.
     */
    private InventorySnapshot scanInventory(IInventory inv) {
        InventorySnapshot snapshot = new InventorySnapshot();

        for (int i = 0; i < inv.func_70302_i_(); i++) {
            ItemStack stack = inv.func_70301_a(i);
            if (stack == null) continue;

            // Any ItemRecord counts, including duplicates of the same record.
            if (stack.func_77973_b() instanceof ItemRecord) {
                snapshot.discCount += stack.field_77994_a;
            }

            // Any one of these four items is enough.
            if (!snapshot.hasIronArmor && (
                    stack.func_77973_b() == Items.field_151028_Y ||
                            stack.func_77973_b() == Items.field_151030_Z ||
                            stack.func_77973_b() == Items.field_151165_aa ||
                            stack.func_77973_b() == Items.field_151167_ab)) {
                snapshot.hasIronArmor = true;
            }

            // The four pieces are tracked separately and only combined after the loop; a stack
            // holds a single item, so the else-if chain loses no match.
            if (!snapshot.hasDiamondHelmet && stack.func_77973_b() == Items.field_151161_ac) {
                snapshot.hasDiamondHelmet = true;
            } else if (!snapshot.hasDiamondChestplate && stack.func_77973_b() == Items.field_151163_ad) {
                snapshot.hasDiamondChestplate = true;
            } else if (!snapshot.hasDiamondLeggings && stack.func_77973_b() == Items.field_151173_ae) {
                snapshot.hasDiamondLeggings = true;
            } else if (!snapshot.hasDiamondBoots && stack.func_77973_b() == Items.field_151175_af) {
                snapshot.hasDiamondBoots = true;
            }

            if (!snapshot.hasLavaBucket && stack.func_77973_b() == Items.field_151129_at) {
                snapshot.hasLavaBucket = true;
            }

            if (!snapshot.hasIronPickaxe && stack.func_77973_b() == Items.field_151035_b) {
                snapshot.hasIronPickaxe = true;
            }

            if (!snapshot.hasWitherSkull && stack.func_77973_b() == Items.field_151144_bL) {
                // The damage value must be 1; the same item with another damage value does not
                // count.
                if (stack.func_77960_j() == 1) {
                    snapshot.hasWitherSkull = true;
                }
            }
        }

        // All four pieces must have been found somewhere in the scanned slots.
        snapshot.hasFullDiamondArmor = snapshot.hasDiamondHelmet &&
                snapshot.hasDiamondChestplate &&
                snapshot.hasDiamondLeggings &&
                snapshot.hasDiamondBoots;

        return snapshot;
    }

    /**
     * Holds the result of one scan; scanInventory fills each instance and the tick handler reads
     * it once.
     */
    private static class InventorySnapshot {
        int discCount = 0;
        boolean hasIronArmor = false;
        boolean hasDiamondHelmet = false;
        boolean hasDiamondChestplate = false;
        boolean hasDiamondLeggings = false;
        boolean hasDiamondBoots = false;
        boolean hasFullDiamondArmor = false;
        boolean hasLavaBucket = false;
        boolean hasIronPickaxe = false;
        boolean hasWitherSkull = false;
    }
}
