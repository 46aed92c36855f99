/*
 * Runs on the client only and swaps the vanilla book screen for ImprovedBookGui when a writable or
 * written book is opened. The player and book fields of GuiScreenBook are found by reflection once
 * in the static initializer. onGuiOpen repeats that lookup whenever the result was incomplete. For
 * the book, the two named candidates are tried first, and each must be typed ItemStack; otherwise
 * the first ItemStack-typed field is used. The player is the first EntityPlayer-typed field.
 * onGuiOpen reads both values from the vanilla screen and replaces the event's screen only for the
 * two book items.
 */
package com.talvatra.mc17101.handler.bugfix;

import com.talvatra.mc17101.OnePointSevenMod;
import com.talvatra.mc17101.client.gui.ImprovedBookGui;

import cpw.mods.fml.common.eventhandler.SubscribeEvent;
import cpw.mods.fml.relauncher.Side;
import cpw.mods.fml.relauncher.SideOnly;

import java.lang.reflect.Field;

import net.minecraft.client.gui.GuiScreenBook;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.init.Items;
import net.minecraft.item.ItemStack;
import net.minecraftforge.client.event.GuiOpenEvent;

/**
 * Replaces vanilla {@link net.minecraft.client.gui.GuiScreenBook} with {@link ImprovedBookGui}
 * for writable and written books.
 *
 * <p>The player and the book stack are read from the vanilla GUI via reflection.
 *
 * <p>Field lookup:
 * <ul>
 *   <li>Player: the first {@link EntityPlayer} field in {@code GuiScreenBook}</li>
 *   <li>Book: {@code itemstack} (MCP), then {@code field_146483_o} (SRG), then the first {@link ItemStack} field</li>
 * </ul>
 */
@SideOnly(Side.CLIENT)
public final class BookGuiReplacer {

    /**
     * Tried after the MCP name, so the same lookup works with either field naming.
     */
    private static final String BOOK_FIELD_SRG = "field_146483_o";
    private static final String BOOK_FIELD_MCP = "itemstack";

    /**
     * Static and shared: findFields writes these and onGuiOpen reads them.
     */
    private static Field playerField;
    private static Field bookField;
    private static boolean fieldsFound = false;

    static {
        findFields();
    }

    private static void findFields() {
        try {
            // A named candidate is taken only if it is typed ItemStack; a missing name is ignored
            // and the next one is tried.
            for (String candidate : new String[]{BOOK_FIELD_MCP, BOOK_FIELD_SRG}) {
                try {
                    Field f = GuiScreenBook.class.getDeclaredField(candidate);
                    if (f.getType() == ItemStack.class) {
                        f.setAccessible(true);
                        bookField = f;
                        break;
                    }
                } catch (NoSuchFieldException ignored) {
                }
            }

            // The order of getDeclaredFields is not specified by Java, so "first" here depends on
            // the order reflection returns. setAccessible is applied to every field, not only the
            // chosen ones.
            for (Field f : GuiScreenBook.class.getDeclaredFields()) {
                f.setAccessible(true);
                if (playerField == null && f.getType() == EntityPlayer.class) {
                    playerField = f;
                } else if (bookField == null && f.getType() == ItemStack.class) {
                    bookField = f;
                }
            }

            // True only when both fields were found; otherwise onGuiOpen retries on the next book
            // screen.
            fieldsFound = playerField != null && bookField != null;
            if (!fieldsFound) {
                OnePointSevenMod.LOG.error(
                    "Could not find all GuiScreenBook fields! Player: {}, Book: {}",
                    playerField != null,
                    bookField != null);
            }
        } catch (Exception e) {
            // Any other reflection failure leaves fieldsFound false, so the lookup is retried
            // later rather than giving up.
            OnePointSevenMod.LOG.error("Error finding GuiScreenBook fields", e);
        }
    }

    @SubscribeEvent
    public void onGuiOpen(GuiOpenEvent event) {
        if (!(event.gui instanceof GuiScreenBook)) return;

        // The lookup is retried, and the warning logged, each time a book screen opens while the
        // fields are still incomplete.
        if (!fieldsFound || playerField == null || bookField == null) {
            findFields();
            if (!fieldsFound) {
                OnePointSevenMod.LOG.warn("BookGuiReplacer cannot replace GUI: missing reflection fields.");
                return;
            }
        }

        try {
            GuiScreenBook vanillaGui = (GuiScreenBook) event.gui;
            EntityPlayer player = (EntityPlayer) playerField.get(vanillaGui);
            ItemStack book = (ItemStack) bookField.get(vanillaGui);

            // A null value, or any other item, leaves the vanilla screen in place.
            if (player == null || book == null) return;
            if (book.func_77973_b() != Items.field_151099_bA && book.func_77973_b() != Items.field_151164_bB) return;

            // Replace with the improved GUI.
            event.gui = new ImprovedBookGui(player, book);
        } catch (Exception e) {
            // A failed read or cast is logged, and the vanilla screen opens as usual.
            OnePointSevenMod.LOG.error("Failed to replace book GUI", e);
        }
    }
}
