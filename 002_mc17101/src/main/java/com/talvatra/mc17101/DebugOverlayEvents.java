/*
 * Replaces the first left-hand line of the debug text overlay with a fixed label followed, in
 * parentheses, by the client's field_71426_K string.
 */
package com.talvatra.mc17101;

import cpw.mods.fml.common.eventhandler.SubscribeEvent;

import net.minecraft.client.Minecraft;
import net.minecraftforge.client.event.RenderGameOverlayEvent;

public class DebugOverlayEvents {
   
   @SubscribeEvent
   public void onRenderDebug(RenderGameOverlayEvent.Text event) {
      // Guards set(0), which would throw on an empty list.
      if (event.left != null && !event.left.isEmpty()) {
         String fpsInfo = Minecraft.func_71410_x().field_71426_K;
         event.left.set(0, "Minecraft 1.7.10.4 (" + fpsInfo + ")");
      }
   }
}
