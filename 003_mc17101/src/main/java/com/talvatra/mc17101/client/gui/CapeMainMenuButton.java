/*
 * Adds one extra button near the right edge of the main menu each time that screen finishes
 * building its button list. On a click whose button ID matches, it opens CapePainterGui with the
 * menu as parent and cancels the click event. The shared ID ties the two handlers together.
 */
package com.talvatra.mc17101.client.gui;

import cpw.mods.fml.common.eventhandler.SubscribeEvent;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.gui.GuiMainMenu;
import net.minecraft.client.resources.I18n;
import net.minecraftforge.client.event.GuiScreenEvent;

public final class CapeMainMenuButton {
    public static final CapeMainMenuButton INSTANCE = new CapeMainMenuButton();
    /**
     * Both handlers test against this ID, so any main-menu button carrying it would open the cape
     * screen and have its click cancelled.
     */
    private static final int CAPE_BUTTON_ID = 9701;
    private static final int BUTTON_W = 90;
    private static final int BUTTON_H = 20;
    private static final int RIGHT_MARGIN = 8;
    private static final int BOTTOM_MARGIN = 22;

    private CapeMainMenuButton() {
    }

    @SubscribeEvent
    public void onInitGui(GuiScreenEvent.InitGuiEvent.Post event) {
        if (!(event.gui instanceof GuiMainMenu)) {
            return;
        }
        int x = event.gui.field_146294_l - BUTTON_W - RIGHT_MARGIN;
        int yBelowResourcePacks = event.gui.field_146295_m / 4 + 48 + 72 + 12 + 24;
        // The lower of the two candidate rows wins. With field_146295_m at 240, the
        // bottom-anchored row is 240-20-22=198 and the other is 60+48+72+12+24=216, so y is 216.
        int y = Math.max(event.gui.field_146295_m - BUTTON_H - BOTTOM_MARGIN, yBelowResourcePacks);
        event.buttonList.add(new GuiButton(CAPE_BUTTON_ID, x, y, BUTTON_W, BUTTON_H,
                I18n.func_135052_a("btb.cape.main_menu_button")));
    }

    @SubscribeEvent
    public void onActionPerformed(GuiScreenEvent.ActionPerformedEvent.Pre event) {
        if (!(event.gui instanceof GuiMainMenu)) {
            return;
        }
        if (event.button != null && event.button.field_146127_k == CAPE_BUTTON_ID) {
            Minecraft.func_71410_x().func_147108_a(new CapePainterGui(event.gui));
            // Cancelling the Pre event keeps the menu's own action handling from also running for
            // this click.
            event.setCanceled(true);
        }
    }
}
