/*
 * Lets a player recolor the saddle on a saddled pig, or on a saddled horse, donkey or mule, by
 * right-clicking it with a dye. onEntityInteract first checks the target with hasSupportedSaddle
 * and turns the held stack into a color with getDyeColor. It then cancels the interaction, and
 * only on the server it stores the color, spends one dye through consumeOne and records the stats.
 */
package com.talvatra.mc17101.handler.gameplay;

import com.talvatra.mc17101.core.DyeOreIds;
import com.talvatra.mc17101.core.PlayerActionStats;
import com.talvatra.mc17101.core.VanillaUseStatHelper;
import com.talvatra.mc17101.entity.IColoredSaddle;

import cpw.mods.fml.common.eventhandler.SubscribeEvent;

import net.minecraft.block.BlockColored;
import net.minecraft.entity.Entity;
import net.minecraft.entity.passive.EntityHorse;
import net.minecraft.entity.passive.EntityPig;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.init.Items;
import net.minecraft.item.ItemStack;
import net.minecraftforge.event.entity.player.EntityInteractEvent;
import net.minecraftforge.oredict.OreDictionary;

/**
 * 鞍可染色：给装了鞍的猪 / 马（{@link IColoredSaddle}）右键并手持染料时，
 * 将鞍染为该颜色（与羊毛相同的 16 色）。
 *
 * <p>马只限普通马、驴、骡（僵尸马 / 骷髅马不触发）。
 * 手持染料时取消该次交互，避免同时触发乘骑等默认行为。
 */
public final class SaddleDyeHandler {

    @SubscribeEvent
    public void onEntityInteract(EntityInteractEvent event) {
        Entity target = event.target;
        EntityPlayer player = event.entityPlayer;

        if (player == null) {
            return;
        }

        // 仅对已装鞍的可染色猪 / 马生效
        if (!(target instanceof IColoredSaddle) || !hasSupportedSaddle(target)) {
            return;
        }

        ItemStack held = player.func_70694_bm();

        // A negative result means the held stack is empty or is not a dye, so the click goes on as
        // a normal interaction.
        int color = getDyeColor(held);
        if (color < 0) {
            return; // 手持非染料（含空手）：走正常右键
        }

        // 取消默认交互 —— 即便已是同色也取消
        if (event.isCancelable()) {
            event.setCanceled(true);
        }

        // The instanceof IColoredSaddle test above is what makes this cast succeed.
        IColoredSaddle saddle = (IColoredSaddle) target;

        // The event was already cancelled above, so a click with the same color still blocks the
        // default action but spends no dye.
        if (color == saddle.btb$getSaddleColor()) {
            return; // 已是同色：不消耗染料、不改鞍
        }

        // The color change, dye use and stats happen only when the world is not remote, so they
        // run once on the server; the swing below runs on both sides.
        if (!player.field_70170_p.field_72995_K) {
            saddle.btb$setSaddleColor(color);
            consumeOne(player, held);
            PlayerActionStats.increment(player, PlayerActionStats.saddlesDyed, 1);
            // The stack is read after consumeOne here, but its item type stays the same even when
            // its count has reached zero.
            VanillaUseStatHelper.increment(player, held.func_77973_b());
        }

        player.func_71038_i(); // 挥手
    }

    /** 该实体是否确实装有鞍（只染有鞍的实体）。 */
    private static boolean hasSupportedSaddle(Entity target) {
        if (target instanceof EntityPig) {
            return ((EntityPig) target).func_70901_n();
        }
        if (target instanceof EntityHorse) {
            // 类型 0..2：马 / 驴 / 骡，排除僵尸马 / 骷髅马
            EntityHorse horse = (EntityHorse) target;
            int type = horse.func_110265_bP();
            return type >= 0 && type <= 2 && horse.func_110257_ck();
        }
        return false;
    }

    /** 染料物品 → {@link BlockColored} 染色 meta（非染料为 -1）。 */
    private static int getDyeColor(ItemStack stack) {
        if (stack == null) {
            return -1;
        }
        // 原版染料：按物品 meta 换算
        if (stack.func_77973_b() == Items.field_151100_aR) {
            // Vanilla dye meta goes through BlockColored, so both branches return a value in the
            // same color space.
            return BlockColored.func_150032_b(stack.func_77960_j());
        }
        // 矿物词典中登记为染料的物品
        int[] oreIds = OreDictionary.getOreIDs(stack);
        // The index into DyeOreIds.IDS is treated as vanilla dye meta, so the order of that table
        // decides the color. The first entry that matches any ore ID of the stack wins.
        for (int meta = 0; meta < DyeOreIds.IDS.length; meta++) {
            int colorId = DyeOreIds.IDS[meta];
            for (int id : oreIds) {
                if (id == colorId) {
                    return BlockColored.func_150032_b(meta);
                }
            }
        }
        return -1;
    }

    private static void consumeOne(EntityPlayer player, ItemStack stack) {
        if (player.field_71075_bZ.field_75098_d) {
            return; // 创造：无限染料
        }
        // At zero the slot at the current hotbar index is cleared. That slot is where the held
        // stack was read from.
        if (--stack.field_77994_a <= 0) {
            player.field_71071_by.func_70299_a(player.field_71071_by.field_70461_c, null);
        }
    }
}
