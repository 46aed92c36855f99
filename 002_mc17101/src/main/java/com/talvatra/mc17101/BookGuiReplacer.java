/*
 * Replaces the client's GuiScreenBook with ImprovedBookGui when the book it edits is
 * Items.field_151099_bA. At class load, reflection picks the player and book fields by their type.
 * onGuiOpen reads the fields through reflection and swaps event.gui. If a field was not found, the
 * lookup is retried on each later book GUI open, and replacement is skipped while it still fails.
 */
package com.talvatra.mc17101;

import cpw.mods.fml.common.eventhandler.SubscribeEvent;
import cpw.mods.fml.relauncher.Side;
import cpw.mods.fml.relauncher.SideOnly;

import java.lang.reflect.Field;

import net.minecraft.client.gui.GuiScreenBook;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.init.Items;
import net.minecraft.item.ItemStack;
import net.minecraftforge.client.event.GuiOpenEvent;

@SideOnly(Side.CLIENT)
public class BookGuiReplacer {

    /**
     * Holds the first declared field of type EntityPlayer and stays null until one is found.
     */
    private static Field playerField;
    private static Field bookField;
    /**
     * Set to true only when both fields were found, and onGuiOpen retries findFields while it is
     * false.
     */
    private static boolean fieldsFound = false;

    static {
        findFields();
    }

    private static void findFields() {
        try {
            // getDeclaredFields has no guaranteed order, so if two fields share a type, which one
            // is picked depends on that order.
            Field[] fields = GuiScreenBook.class.getDeclaredFields();
            for (Field f : fields) {
                f.setAccessible(true);
                // The null checks keep the first match of each type, so a repeated findFields call
                // never overwrites a field that was already found.
                if (playerField == null && f.getType() == EntityPlayer.class) {
                    playerField = f;
                    MyMod.LOG.info("[BookGuiReplacer] Found EntityPlayer field: " + f.getName());
                } else if (bookField == null && f.getType() == ItemStack.class) {
                    bookField = f;
                    MyMod.LOG.info("[BookGuiReplacer] Found ItemStack field: " + f.getName());
                }
            }

            if (playerField != null && bookField != null) {
                fieldsFound = true;
                MyMod.LOG.info("[BookGuiReplacer] Successfully found all required fields!");
            } else {
                MyMod.LOG.error("[BookGuiReplacer] Could not find all fields! Player: " + 
                    (playerField != null) + ", Book: " + (bookField != null));
            }
        } catch (Exception e) {
            MyMod.LOG.error("[BookGuiReplacer] Error finding fields", e);
        }
    }

    @SubscribeEvent
    public void onGuiOpen(GuiOpenEvent event) {
        if (event.gui instanceof GuiScreenBook) {
            if (!fieldsFound || playerField == null || bookField == null) {
                findFields();
                if (!fieldsFound) {
                    MyMod.LOG.warn("[BookGuiReplacer] Cannot replace GUI - missing reflection fields.");
                    return;
                }
            }

            try {
                GuiScreenBook vanillaGui = (GuiScreenBook) event.gui;
                EntityPlayer player = (EntityPlayer) playerField.get(vanillaGui);
                ItemStack book = (ItemStack) bookField.get(vanillaGui);

                // Other books and a null player keep the vanilla screen unchanged.
                if (player != null && book != null && book.func_77973_b() == Items.field_151099_bA) {
                    event.gui = new ImprovedBookGui(player, book);
                    MyMod.LOG.info("[BookGuiReplacer] Replaced vanilla book GUI with improved editor");
                }
            } catch (Exception e) {
                MyMod.LOG.error("[BookGuiReplacer] Failed to replace book GUI", e);
            }
        }
    }
}
