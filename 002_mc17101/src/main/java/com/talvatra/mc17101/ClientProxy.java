/*
 * Rearranges the main menu on the client and wires up the client-side hooks after the common init.
 * init applies client features from config and re-applies them whenever the config for mod id
 * "mc17101" changes. It then registers the menu handler, an optional minecart renderer and a
 * BookGuiReplacer on the Forge bus. On each GuiMainMenu init, RealmsRelayoutHandler removes
 * buttons that match "realms". It then finds the button with field_146127_k 6, or one whose text
 * contains "mods", and moves it into the freed row, sized like the button with field_146127_k 1 or
 * 2.
 */
package com.talvatra.mc17101;

import cpw.mods.fml.client.event.ConfigChangedEvent;
import cpw.mods.fml.client.registry.RenderingRegistry;
import cpw.mods.fml.common.FMLCommonHandler;
import cpw.mods.fml.common.event.FMLInitializationEvent;
import cpw.mods.fml.common.eventhandler.SubscribeEvent;

import net.minecraftforge.common.MinecraftForge;

public class ClientProxy extends CommonProxy {
    
   /**
    * Works only by editing ev.buttonList in place after the menu has built its buttons.
    */
   public static class RealmsRelayoutHandler {
      @SubscribeEvent
      @SuppressWarnings("unchecked")
      public void onInitGui(net.minecraftforge.client.event.GuiScreenEvent.InitGuiEvent.Post ev) {
         if (!(ev.gui instanceof net.minecraft.client.gui.GuiMainMenu)) return;
         // Boxed so that null means no matching button was removed; the removed button's row
         // becomes the target row below.
         java.lang.Integer rx = null, ry = null, rw = null, rh = null;
         // Walks backwards so remove(i) only shifts entries already visited; if several buttons
         // match, the values left come from the lowest-index one.
         for (int i = ev.buttonList.size() - 1; i >= 0; i--) {
            net.minecraft.client.gui.GuiButton b = (net.minecraft.client.gui.GuiButton) ev.buttonList.get(i);
            // Lowercasing with Locale.ROOT keeps the "realms" and "mods" tests independent of the
            // default locale.
            String cls = b.getClass().getSimpleName().toLowerCase(java.util.Locale.ROOT);
            String txt = (b.field_146126_j == null ? "" : b.field_146126_j).toLowerCase(java.util.Locale.ROOT);
            if (cls.contains("realms") || txt.contains("realms") || b.field_146127_k == 14) {
               rx = b.field_146128_h; ry = b.field_146129_i; rw = b.field_146120_f; rh = b.field_146121_g;
               ev.buttonList.remove(i);
            }
         }
         net.minecraft.client.gui.GuiButton mods = null;
         for (Object o : ev.buttonList) {
            net.minecraft.client.gui.GuiButton b = (net.minecraft.client.gui.GuiButton) o;
            if (b.field_146127_k == 6) { mods = b; break; }
         }

         // Fallback when no button has field_146127_k 6: take the first whose text contains
         // "mods", case-insensitively.
         if (mods == null) {
            for (Object o : ev.buttonList) {
               net.minecraft.client.gui.GuiButton b = (net.minecraft.client.gui.GuiButton) o;
               String txt = (b.field_146126_j == null ? "" : b.field_146126_j).toLowerCase(java.util.Locale.ROOT);
               if (txt.contains("mods")) { mods = b; break; }
            }
         }
         // With no target button nothing is moved, although any matching realms buttons have
         // already been removed.
         if (mods == null) return;

         net.minecraft.client.gui.GuiButton refBig = null;
         for (Object o : ev.buttonList) {
            net.minecraft.client.gui.GuiButton b = (net.minecraft.client.gui.GuiButton) o;
            if (b.field_146127_k == 1 || b.field_146127_k == 2) { refBig = b; break; }
         }

         // Row priority: the removed button's y, else the reference button's y plus 48, else
         // field_146295_m / 4 + 96; field_146295_m = 240 gives 156.
         int targetY;
         if (ry != null) {
            targetY = ry;
         } else if (refBig != null) {
            targetY = refBig.field_146129_i + 4 * 12;
         } else {
            targetY = ev.gui.field_146295_m / 4 + (24 * 4);
         }

         // The moved button copies the reference button's width, height and x; without one it is
         // 200 by 20 and centred, e.g. field_146294_l = 320 gives x = 60.
         if (refBig != null) {
            mods.field_146120_f = refBig.field_146120_f;
            mods.field_146121_g = refBig.field_146121_g;
            mods.field_146128_h = refBig.field_146128_h;
         } else {
            mods.field_146120_f = 200;
            mods.field_146121_g = 20;
            mods.field_146128_h = ev.gui.field_146294_l / 2 - 100;
         }
         mods.field_146129_i = targetY;
      }
   }
    @Override
    public void init(FMLInitializationEvent event) {
      // Runs the common registrations first, so they precede the client-only ones.
      super.init(event);
        ClientFeatures.applyFromConfig();
        // ModConfig.sync runs before applyFromConfig so the features read the freshly synced
        // values; events for other mod ids are ignored.
        FMLCommonHandler.instance().bus().register(new Object() {
            @SubscribeEvent
            public void onCfgChanged(ConfigChangedEvent.OnConfigChangedEvent e) {
                if ("mc17101".equals(e.modID)) {
                    ModConfig.sync();
                    ClientFeatures.applyFromConfig();
               }
            }
        });
        cpw.mods.fml.common.eventhandler.EventBus bus1 = MinecraftForge.EVENT_BUS;
        RealmsRelayoutHandler realms = new RealmsRelayoutHandler();
        bus1.register(realms);
        // Checked once, at init; the config-change listener above does not repeat it, so the
        // renderer is registered only if the flag was on at startup.
        if (ModConfig.minecartFixEnabled) {
            RenderingRegistry.registerEntityRenderingHandler(
                net.minecraft.entity.item.EntityMinecart.class, new MinecartFix());
        }
        MinecraftForge.EVENT_BUS.register(new BookGuiReplacer());
   }
}
