/*
 * After the main menu draws, writes a fixed label in white at x = 2. It is placed (brandings + 1)
 * lines of 10 pixels above the bottom edge field_146295_m, with the branding count taken from
 * getBrandings(true).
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
   if (!(event.gui instanceof GuiMainMenu)) return;
      List<String> brands = FMLCommonHandler.instance().getBrandings(true);
      // With no branding lines there is no position to derive, so nothing is drawn.
      if (brands == null || brands.isEmpty()) return;
      int lineHeight = 10;
      // The text sits just above the branding lines at 10 per line: field_146295_m = 240 with 4
      // brandings gives y = 190.
      int startY = event.gui.field_146295_m - ((brands.size() + 1) * lineHeight);
   event.gui.func_73731_b(event.gui.field_146297_k.field_71466_p, "Minecraft 1.7.10.4", 2, startY, 0xFFFFFF);
   }
}
