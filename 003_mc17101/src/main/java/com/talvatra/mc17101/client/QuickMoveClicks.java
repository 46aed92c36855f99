package com.talvatra.mc17101.client;

import com.talvatra.mc17101.access.GuiContainerAccess;
import com.talvatra.mc17101.core.QuickMoves;
import com.talvatra.mc17101.core.network.NetworkHandler;
import com.talvatra.mc17101.network.MessageMoveOne;

import cpw.mods.fml.relauncher.Side;
import cpw.mods.fml.relauncher.SideOnly;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.inventory.GuiContainer;
import net.minecraft.client.gui.inventory.GuiContainerCreative;
import net.minecraft.inventory.Container;
import net.minecraft.inventory.Slot;

/**
 * Client half of quick moves, next to {@link com.talvatra.mc17101.core.QuickMoves};
 * {@code Minecraft} and {@code GuiContainer} exist only on the client.
 */
@SideOnly(Side.CLIENT)
public final class QuickMoveClicks {

    private QuickMoveClicks() {
    }

    /**
     * Tries the quick-move variants of a click (ctrl+left = whole kind, shift+right = one item).
     *
     * @return whether the click was fully handled and must not run as a vanilla click too
     */
    public static boolean click(GuiContainer gui, Slot slot, int button, boolean ctrl, boolean shift) {
        Minecraft mc = Minecraft.func_71410_x();
        // Creative inventory, empty slots and a missing player always fall back to the vanilla
        // click.
        if (gui instanceof GuiContainerCreative || slot == null || !slot.func_75216_d()
                || mc.field_71439_g == null) {
            return false;
        }
        // only with an empty cursor and never on an output slot
        if (mc.field_71439_g.field_71071_by.func_70445_o() != null || QuickMoves.isOutput(slot)) {
            return false;
        }
        Container menu = gui.field_147002_h;
        // Ctrl+shift, or any other button, is left to vanilla.
        if (button == 0 && ctrl && !shift) {
            for (Slot same : QuickMoves.sameKind(menu, slot, mc.field_71439_g)) {
                ((GuiContainerAccess) gui).btb$clickSlot(same, same.field_75222_d, 0, 1);
            }
            return true;
        }
        if (button == 1 && shift && !ctrl) {
            // move one item locally and tell the server to do the same
            QuickMoves.moveOne(menu, mc.field_71439_g, slot.field_75222_d);
            NetworkHandler.INSTANCE.sendToServer(new MessageMoveOne(menu.field_75152_c, slot.field_75222_d));
            return true;
        }
        return false;
    }
}
