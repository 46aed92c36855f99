package com.talvatra.mc17101;

import cpw.mods.fml.client.event.ConfigChangedEvent;
import cpw.mods.fml.client.registry.RenderingRegistry;
import cpw.mods.fml.common.FMLCommonHandler;
import cpw.mods.fml.common.event.FMLInitializationEvent;
import cpw.mods.fml.common.eventhandler.SubscribeEvent;

import java.util.Locale;

import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.gui.GuiMainMenu;
import net.minecraft.client.renderer.entity.RenderFallingBlock;
import net.minecraft.entity.item.EntityMinecart;
import net.minecraftforge.client.event.GuiScreenEvent;
import net.minecraftforge.common.MinecraftForge;

/**
 * Client-only setup on top of CommonProxy: config resync on change, main-menu relayout, renderers
 * and client event handlers.
 */
public class ClientProxy extends CommonProxy {

    public static class ConfigEventHandler {
        @SubscribeEvent
        public void onCfgChanged(ConfigChangedEvent.OnConfigChangedEvent e) {
            // Every mod's config screen posts this event, so it is filtered by this mod's id. Sync
            // runs before apply, so features are applied from the values just loaded.
            if ("mc17101".equals(e.modID)) {
                MyMod.LOG.info("Config Changed Event Fired! Syncing...");
                ModConfig.sync();
                ClientFeatures.applyFromConfig();
            }
        }
    }

    /**
     * Removes the Realms button from the main menu and moves the "Mods" button into its place.
     * In 1.7.10 main menu, Mods button id = 6 and Realms button id = 14.
     */
    public static class RealmsRelayoutHandler {
        @SubscribeEvent
        public void onInitGui(GuiScreenEvent.InitGuiEvent.Post ev) {
            // Only the main menu is changed; every other screen passes through untouched.
            if (!(ev.gui instanceof GuiMainMenu)) return;

            Integer ry = null;
            // Remove any button that looks like Realms
            for (int i = ev.buttonList.size() - 1; i >= 0; i--) {
                GuiButton b = (GuiButton) ev.buttonList.get(i);
                String cls = b.getClass().getSimpleName().toLowerCase(Locale.ROOT);
                String txt = b.field_146126_j == null ? "" : b.field_146126_j;
                txt = txt.toLowerCase(Locale.ROOT);
                // A button is dropped if its class name or label mentions realms, or its id is 14.
                if (cls.contains("realms") || txt.contains("realms") || b.field_146127_k == 14) {
                    ry = b.field_146129_i;
                    ev.buttonList.remove(i);
                }
            }

            // Find the Mods button (either id == 6 or by text)
            GuiButton mods = null;
            for (Object o : ev.buttonList) {
                GuiButton b = (GuiButton) o;
                if (b.field_146127_k == 6) { mods = b; break; }
            }
            // The label fallback takes the first label containing "mods", ignoring case.
            if (mods == null) {
                for (Object o : ev.buttonList) {
                    GuiButton b = (GuiButton) o;
                    String txt = b.field_146126_j == null ? "" : b.field_146126_j;
                    if (txt.toLowerCase(Locale.ROOT).contains("mods")) { mods = b; break; }
                }
            }
            // With no Mods button the Realms buttons stay removed, but nothing is moved.
            if (mods == null) return;

            // Reference button for consistent width (Singleplayer/Multiplayer)
            GuiButton refBig = null;
            for (Object o : ev.buttonList) {
                GuiButton b = (GuiButton) o;
                if (b.field_146127_k == 1 || b.field_146127_k == 2) { refBig = b; break; } // 1=SP, 2=MP
            }

            // Determine target Y
            int targetY = (ry != null) ? ry : (refBig != null ? refBig.field_146129_i + 48 : ev.gui.field_146295_m / 4 + 96);

            // Apply size/pos to Mods button
            if (refBig != null) {
                mods.field_146120_f = refBig.field_146120_f;
                mods.field_146121_g = refBig.field_146121_g;
                mods.field_146128_h = refBig.field_146128_h;
            } else {
                mods.field_146120_f = 200;
                mods.field_146121_g = 20;
                // Centres a 200-wide button: screen width 427 gives x = 427/2 - 100 = 113.
                mods.field_146128_h = ev.gui.field_146294_l / 2 - 100;
            }
            mods.field_146129_i = targetY;
        }
    }

    @Override
    public void init(FMLInitializationEvent event) {
        super.init(event);
        // Applied once at startup so client features match the loaded config before any change
        // event.
        ClientFeatures.applyFromConfig();

        // Config events go on the FML bus and GUI events on the Forge bus; a handler on the wrong
        // bus never fires.
        FMLCommonHandler.instance().bus().register(new ConfigEventHandler());
        MinecraftForge.EVENT_BUS.register(new RealmsRelayoutHandler());

        // Register custom Minecart renderer
        RenderingRegistry.registerEntityRenderingHandler(EntityMinecart.class, new MinecartFix());
        
        // Client-specific handlers
        // Gui Replacer for Books
        MinecraftForge.EVENT_BUS.register(new BookGuiReplacer());
        
        // Register renderer for giant boulders (reuse falling block rendering)
        RenderingRegistry.registerEntityRenderingHandler(EntityExplosiveBoulder.class, new RenderFallingBlock());
        
        // Boss bar handler for giant progress bars
        MinecraftForge.EVENT_BUS.register(ClientBossBarHandler.instance);
        
        // Wither skeleton pick handler
        cpw.mods.fml.common.FMLCommonHandler.instance().bus().register(new WitherSkeletonPickHandler());
    }
}
