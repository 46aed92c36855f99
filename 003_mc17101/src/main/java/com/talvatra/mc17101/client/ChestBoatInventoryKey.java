package com.talvatra.mc17101.client;

import com.talvatra.mc17101.core.network.NetworkHandler;
import com.talvatra.mc17101.entity.item.EntityChestBoat;
import com.talvatra.mc17101.network.MessageOpenBoatChest;

import cpw.mods.fml.common.eventhandler.SubscribeEvent;
import cpw.mods.fml.relauncher.Side;
import cpw.mods.fml.relauncher.SideOnly;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.inventory.GuiInventory;
import net.minecraftforge.client.event.GuiOpenEvent;

/**
 * When the player inventory is about to open while riding a chest boat, cancels it and asks the
 * server to open the boat's chest instead.
 */
@SideOnly(Side.CLIENT)
public final class ChestBoatInventoryKey {

    public static final ChestBoatInventoryKey INSTANCE = new ChestBoatInventoryKey();

    private ChestBoatInventoryKey() {}

    @SubscribeEvent
    public void onGuiOpen(GuiOpenEvent event) {
        // Compares the exact class, so subclasses of GuiInventory open normally.
        if (event.gui == null || event.gui.getClass() != GuiInventory.class) {
            return;
        }
        Minecraft mc = Minecraft.func_71410_x();
        if (mc.field_71439_g == null || !(mc.field_71439_g.field_70154_o instanceof EntityChestBoat)) {
            return;
        }
        // Leave creative players to the normal inventory.
        if (mc.field_71442_b != null && mc.field_71442_b.func_78758_h()) {
            return;
        }
        // Cancels the normal inventory so it never shows; the server opens the boat's chest in its
        // place.
        event.setCanceled(true);
        NetworkHandler.sendToServer(new MessageOpenBoatChest());
    }
}
