package com.talvatra.mc17101.handler.gameplay;

import cpw.mods.fml.common.eventhandler.SubscribeEvent;

import net.minecraft.entity.item.EntityItem;
import net.minecraft.entity.monster.EntitySilverfish;
import net.minecraft.init.Items;
import net.minecraft.item.ItemStack;
import net.minecraftforge.event.entity.living.LivingDropsEvent;

/**
 * A silverfish killed by a player sometimes drops an iron ingot, if the doMobLoot gamerule
 * allows it.
 */
public final class SilverfishDropHandler {

    /** One kill in this many drops an ingot. */
    private static final int IRON_DROP_CHANCE = 5;

    @SubscribeEvent
    public void onLivingDrops(LivingDropsEvent event) {
        if (!(event.entityLiving instanceof EntitySilverfish)) return;
        // Only kills a player took part in count, like vanilla's rare drops.
        if (!event.recentlyHit) return;
        if (!event.entityLiving.field_70170_p.func_82736_K().func_82766_b("doMobLoot")) return;
        if (event.entityLiving.func_70681_au().nextInt(IRON_DROP_CHANCE) != 0) return;

        event.drops.add(new EntityItem(event.entity.field_70170_p, event.entity.field_70165_t,
                event.entity.field_70163_u, event.entity.field_70161_v, new ItemStack(Items.field_151042_j)));
    }
}
