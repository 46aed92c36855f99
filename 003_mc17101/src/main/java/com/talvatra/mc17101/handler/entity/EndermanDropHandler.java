package com.talvatra.mc17101.handler.entity;

import cpw.mods.fml.common.eventhandler.SubscribeEvent;

import net.minecraft.block.Block;
import net.minecraft.entity.item.EntityItem;
import net.minecraft.entity.monster.EntityEnderman;
import net.minecraft.init.Blocks;
import net.minecraft.item.ItemStack;
import net.minecraftforge.event.entity.living.LivingDropsEvent;

/**
 * Adds the block an Enderman is carrying to its drops when it dies, as long as the
 * doMobLoot game rule is on.
 */
public final class EndermanDropHandler {

    /** Stack size of the dropped block. */
    private static final int BLOCK_DROP_COUNT = 1;

    /** Pickup delay of the dropped block, in ticks. */
    private static final int PICKUP_DELAY_TICKS = 10;

    @SubscribeEvent
    public void onEndermanDeath(LivingDropsEvent e) {
        // Only Endermen.
        if (!(e.entity instanceof EntityEnderman)) {
            return;
        }

        // Respect the doMobLoot game rule.
        if (!e.entity.field_70170_p.func_82736_K().func_82766_b("doMobLoot")) {
            return;
        }

        EntityEnderman enderman = (EntityEnderman) e.entity;
        Block held = enderman.func_146080_bZ();
        int meta = enderman.func_70824_q();

        // Air counts as carrying nothing.
        if (held == null || held == Blocks.field_150350_a) {
            return;  // Carrying nothing.
        }

        // The metadata is passed on, so the dropped block keeps its variant.
        ItemStack blockStack = new ItemStack(held, BLOCK_DROP_COUNT, meta);
        EntityItem dropped = new EntityItem(enderman.field_70170_p, enderman.field_70165_t, enderman.field_70163_u,
                enderman.field_70161_v, blockStack);
        // 10 ticks is half a second at 20 ticks per second.
        dropped.field_145804_b = PICKUP_DELAY_TICKS;
        e.drops.add(dropped);
    }
}
