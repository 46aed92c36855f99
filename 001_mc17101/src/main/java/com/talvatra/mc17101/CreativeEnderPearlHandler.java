package com.talvatra.mc17101;

import cpw.mods.fml.common.eventhandler.SubscribeEvent;

import net.minecraft.entity.item.EntityEnderPearl;
import net.minecraft.init.Items;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;

/**
 * Custom event handler for Ender Pearl actions in creative mode.
 * Allows creative players to right-click to throw an Ender Pearl.
 */
public class CreativeEnderPearlHandler {

    @SubscribeEvent
    public void onPlayerInteract(PlayerInteractEvent event) {
        // Server side only: the pearl entity is spawned by the server
        if (event.action == PlayerInteractEvent.Action.RIGHT_CLICK_AIR) {
            // Nothing happens when this world flag is set, so only one pearl is spawned per click.
            if(!event.world.field_72995_K) {
                if (event.entityPlayer.field_71075_bZ.field_75098_d) {
                    if (event.entityPlayer.func_70694_bm() != null && event.entityPlayer.func_70694_bm().func_77973_b() == Items.field_151079_bi) {
                        // Pitch is 0.4 over a value in [0.8, 1.2), so it falls between about 0.33
                        // and 0.5.
                        event.world.func_72956_a(event.entityPlayer, "random.bow", 0.5F, 0.4F / (event.world.field_73012_v.nextFloat() * 0.4F + 0.8F));
                        // The held stack is never decremented here.
                        event.world.func_72838_d(new EntityEnderPearl(event.world, event.entityPlayer));
                        event.entityPlayer.func_71038_i();
                    }
                }
            }
        }
    }
}
