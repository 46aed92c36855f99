/*
 * While riding a furnace boat on the server, a right-click on air with an item that has a positive
 * fuel value is turned into refueling the boat. The fuel value comes from
 * FurnaceMinecartFuelHandler.getFuelTicks, so the same items that count there count here.
 */
package com.talvatra.mc17101.handler.gameplay;

import com.talvatra.mc17101.entity.item.EntityFurnaceBoat;

import cpw.mods.fml.common.eventhandler.SubscribeEvent;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.util.ChatComponentTranslation;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;

public final class FurnaceBoatFuelHandler {

    @SubscribeEvent
    public void onInteract(PlayerInteractEvent event) {
        if (event.action != PlayerInteractEvent.Action.RIGHT_CLICK_AIR || event.world.field_72995_K) { return; }

        EntityPlayer player = event.entityPlayer;
        if (!(player.field_70154_o instanceof EntityFurnaceBoat)) { return; }
        if (FurnaceMinecartFuelHandler.getFuelTicks(player.func_71045_bC()) <= 0) { return; }

        // The held fuel goes into the ridden boat; if it is full, resync the inventory and tell the player.
        event.setCanceled(true);
        if (((EntityFurnaceBoat) player.field_70154_o).addFuel(player)) { return; }

        if (player instanceof EntityPlayerMP) {
            ((EntityPlayerMP) player).func_71120_a(player.field_71069_bz);
            player.func_145747_a(new ChatComponentTranslation("btb.furnace_boat.full", new Object[0]));
        }
    }

}
