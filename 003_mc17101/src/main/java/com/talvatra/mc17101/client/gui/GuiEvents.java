package com.talvatra.mc17101.client.gui;

import cpw.mods.fml.common.FMLCommonHandler;
import cpw.mods.fml.common.eventhandler.SubscribeEvent;
import cpw.mods.fml.relauncher.Side;
import cpw.mods.fml.relauncher.SideOnly;

import java.util.List;

import net.minecraft.client.gui.GuiMainMenu;
import net.minecraftforge.client.event.GuiScreenEvent;

/**
 * Listens for {@link GuiScreenEvent.DrawScreenEvent.Post} on the client and records the number of
 * Forge brandings the first time the main menu is drawn.
 */
@SideOnly(Side.CLIENT)
public final class GuiEvents {

    private static final int LINE_HEIGHT = 10;
    private static final int WHITE_COLOR = 0xFFFFFF;

    /**
     * -1 means not yet recorded, so a recorded count is never read again.
     */
    private int brandCount = -1;

    @SubscribeEvent
    public void onDraw(GuiScreenEvent.DrawScreenEvent.Post event) {
        if (!(event.gui instanceof GuiMainMenu)) {
            return;
        }
        if (brandCount == -1) {
            List<String> brands = FMLCommonHandler.instance().getBrandings(true);
            // With no brandings the count stays at -1, so a later main-menu draw tries again.
            if (brands == null || brands.isEmpty()) {
                return;
            }
            brandCount = brands.size();
        }
    }
}
