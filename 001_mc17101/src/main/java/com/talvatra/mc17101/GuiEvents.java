/*
 * Draws one extra white text line on the main menu after the screen itself has drawn, placing it
 * directly above the branding lines that FML lists at the bottom-left.
 */
package com.talvatra.mc17101;

import cpw.mods.fml.common.FMLCommonHandler;
import cpw.mods.fml.common.eventhandler.SubscribeEvent;

import java.util.List;

import net.minecraft.client.gui.GuiMainMenu;
import net.minecraftforge.client.event.GuiScreenEvent;

public class GuiEvents {

    @SubscribeEvent
    public void onDraw(GuiScreenEvent.DrawScreenEvent.Post event) {
        // Post-draw fires for every screen, and only the main menu gets the extra line.
        if (!(event.gui instanceof GuiMainMenu)) {
            return;
        }

        List<String> brands = FMLCommonHandler.instance().getBrandings(true);
        // Without branding lines there is nothing to align against, so nothing is drawn.
        if (brands == null || brands.isEmpty()) return;

        int lineHeight = 10;
        // With height 240 and 3 brandings, startY = 240 - 40 = 200, one line above the brandings.
        int startY = event.gui.field_146295_m - (brands.size() + 1) * lineHeight; // bottom-left align

        event.gui.func_73731_b(
                event.gui.field_146297_k.field_71466_p,
                "Minecraft 1.7.10.5",
                2,
                startY,
                0xFFFFFF
        );
    }
}
