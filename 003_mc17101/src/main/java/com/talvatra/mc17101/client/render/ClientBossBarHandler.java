package com.talvatra.mc17101.client.render;

import cpw.mods.fml.common.eventhandler.SubscribeEvent;
import cpw.mods.fml.common.network.FMLNetworkEvent;
import cpw.mods.fml.relauncher.Side;
import cpw.mods.fml.relauncher.SideOnly;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.ScaledResolution;
import net.minecraft.entity.EntityLivingBase;
import net.minecraft.entity.boss.BossStatus;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.util.ResourceLocation;
import net.minecraftforge.client.event.RenderGameOverlayEvent;

import org.lwjgl.opengl.GL11;

/**
 * Client-side boss bar handler that manages rendering of multiple simultaneous boss health bars.
 * 
 * This class intercepts RenderGameOverlayEvent.BOSSHEALTH and takes over the rendering: the
 * vanilla boss bar, if any, followed by up to 4 tracked boss bars with entity names.
 */
@SideOnly(Side.CLIENT)
public final class ClientBossBarHandler extends Gui {
    
    public static final ClientBossBarHandler instance = new ClientBossBarHandler();
    
    private ClientBossBarHandler() {}
    
    // Vanilla boss health icons texture (same as in Gui.icons)
    private static final ResourceLocation icons = new ResourceLocation("textures/gui/icons.png");

    private static final int MAX_VISIBLE_BARS = 4; // max number of tracked boss bars to render at any given time
    
    // Stale boss entity timeout
    private static final long STALE_TIMEOUT_NANOS = 1_000_000_000L; // 1 second in nanoseconds

    private static final int WHITE_COLOR  = 0xFFFFFF; // Hex code for white text

    private static final int BAR_WIDTH = 182; // Standard Minecraft boss bar width in pixels
    
    // Thread-safe map of active boss entities, keyed by their unique ID
    private final Map<UUID, BossInfo> activeBosses = new ConcurrentHashMap<>();
    
    /**
     * Lightweight holder for boss entity data.
     * Extracts and caches entity properties to avoid repeated lookups during rendering.
     */
    private static class BossInfo {
        EntityLivingBase entity;
        long lastUpdateTime;
        String name;
        float health;
        float maxHealth;
        
        BossInfo(EntityLivingBase entity) {
            this.entity = entity;
            update();
        }
        
        void update() {
            this.lastUpdateTime = System.nanoTime();
            this.name = entity.func_70005_c_(); // Entity.getCommandSenderName()
            this.health = entity.func_110143_aJ(); // EntityLivingBase.getHealth()
            this.maxHealth = entity.func_110138_aP(); // EntityLivingBase.getMaxHealth()
        }
    }
    
    
    /**
     * A visible boss must be reported again within one second, or the render pass drops its bar.
     * Hiding it removes the bar at once.
     */
    public static void setBossStatus(EntityLivingBase boss, boolean visible) {  
        if(visible) {
            // Entries are keyed by func_110124_au, and an existing entry keeps the entity object
            // it was created with.
            BossInfo bossInfo = instance.activeBosses.get(boss.func_110124_au());
            if(bossInfo == null) {
                bossInfo = new BossInfo(boss);
                instance.activeBosses.put(boss.func_110124_au(), bossInfo);
            } else {
                bossInfo.update();
            }
        }
        else {
            instance.activeBosses.remove(boss.func_110124_au());
        }
    }
    
    // Reusable list for rendering (avoids allocation every frame)
    private final List<BossInfo> sortedBosses = new ArrayList<BossInfo>();
    
    // Distance comparator for sorting bosses by distance to player
    private static final Comparator<BossInfo> DISTANCE_COMPARATOR = new Comparator<BossInfo>() {
        @Override
        public int compare(BossInfo o1, BossInfo o2) {
            EntityPlayer player = Minecraft.func_71410_x().field_71439_g;
            if (player == null) return 0;
            
            // Dead or missing entities sort last
            if (o1.entity == null || o1.entity.field_70128_L) return 1;
            if (o2.entity == null || o2.entity.field_70128_L) return -1;
            
            double d1 = o1.entity.func_70068_e(player);
            double d2 = o2.entity.func_70068_e(player);
            return Double.compare(d1, d2);
        }
    };
    
    /**
     * Main entry point: intercepts BOSSHEALTH render event and manages our custom rendering.
     * 
     * This event fires for every HUD element; we only act on BOSSHEALTH and always cancel
     * vanilla rendering.
     */
    @SubscribeEvent
    public void onRenderGameOverlay(RenderGameOverlayEvent.Pre event) {
        // Only BOSSHEALTH is cancelled; every other HUD element is left alone.
        if (event.type == RenderGameOverlayEvent.ElementType.BOSSHEALTH) {
            // Cancel vanilla boss bar rendering
            event.setCanceled(true);
            
            // Clean up stale or removed bosses
            long now = System.nanoTime();
            Iterator<Map.Entry<UUID, BossInfo>> iterator = activeBosses.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<UUID, BossInfo> entry = iterator.next();
                BossInfo info = entry.getValue();
                
                // Remove if entity is dead, null, or hasn't been updated recently
                if (now - info.lastUpdateTime > STALE_TIMEOUT_NANOS || 
                    info.entity == null || 
                    info.entity.field_70128_L) {
                    iterator.remove();
                }
            }
            
            // Render our boss bars
            renderBossBars(event.resolution);
        }
    }

    /**
     * Renders all active boss bars with entity names.
     * 
     * Positioning strategy:
     * - The first boss bar is centered at the top (Y=12)
     * - Subsequent bars stack below with 20px spacing
     * - Each bar has its nameplate rendered 10px above the bar itself
     * 
     * Rendering pipeline (per bar):
     * 1. Background bar (full width)
     * 2. Health fill (proportional to health%)
     * 3. Boss name text (centered, white, with shadow for readability)
     */
    private void renderBossBars(ScaledResolution res) {
        int width = res.func_78326_a();
        int yOffset = 12; // Start position for first boss bar
        int count = 0;
        Minecraft mc = Minecraft.func_71410_x();
        
        // Bind the vanilla icons texture
        mc.func_110434_K().func_110577_a(icons);
        
        // Reuse list to avoid allocation every frame
        sortedBosses.clear();
        // Sorting a snapshot leaves the shared map untouched. The list is reused, so this method
        // must not run re-entrantly.
        sortedBosses.addAll(activeBosses.values());
        
        // Sort by distance to player (closest first)
        if (mc.field_71439_g != null) {
            // With no player the bars keep map iteration order.
            Collections.sort(sortedBosses, DISTANCE_COMPARATOR);
        }
        
        // First: Check if vanilla boss is active
        if (BossStatus.field_82827_c != null && BossStatus.field_82826_b > 0) {
            // Centers the 182 px bar, e.g. a scaled width of 320 gives x = 69.
            int x = width / 2 - 91;
            int y = yOffset;
            
            // Render background bar
            GL11.glColor4f(1, 1, 1, 1);
            this.func_73729_b(x, y, 0, 74, 182, 5);
            
            // Render health fill
            int i = (int)(BossStatus.field_82828_a * 183.0F);
            if (i > 0) {
                this.func_73729_b(x, y, 0, 79, i, 5);
            }
            
            // Render boss name
            String name = trimToBar(mc, BossStatus.field_82827_c);
            int strWidth = mc.field_71466_p.func_78256_a(name);
            mc.field_71466_p.func_78261_a(name, width / 2 - strWidth / 2, y - 10, WHITE_COLOR);
            
            // Count down the vanilla status bar time
            if (BossStatus.field_82826_b > 0) {
                // Counts down once per drawn frame, so the vanilla bar vanishes unless its status
                // is refreshed.
                BossStatus.field_82826_b--;
            }
            
            yOffset += 20;
        }
        
        // Then: Render our custom boss bars
        for (BossInfo info : sortedBosses) {
            // At most four tracked bars, plus the vanilla one, so up to five bars in total.
            if (count >= MAX_VISIBLE_BARS) break;
            
            int x = width / 2 - 91;  // Center horizontally (182 / 2 = 91)
            int y = yOffset;
            
            // Render background bar
            mc.func_110434_K().func_110577_a(icons);
            GL11.glColor4f(1, 1, 1, 1);
            this.func_73729_b(x, y, 0, 74, 182, 5);
            
            // Render health fill
            if (info.maxHealth > 0) {
                // Example: 30 of 60 health gives 91 px.
                int i = (int)((info.health / info.maxHealth) * 183.0F);
                if (i > 0) {
                    this.func_73729_b(x, y, 0, 79, i, 5);
                }
            }

            // Center the name and position it above the bar
            String name = trimToBar(mc, info.name);
            int strWidth = mc.field_71466_p.func_78256_a(name);
            int nameX = width / 2 - strWidth / 2;
            int nameY = y - 10; // Nameplate hovers 10px above the bar
            
            // Render boss name with drop shadow
            mc.field_71466_p.func_78261_a(name, nameX, nameY, WHITE_COLOR);
            
            // Reset color before next bar to avoid affecting subsequent renders
            GL11.glColor4f(1, 1, 1, 1);
            
            yOffset += 20; // 20px spacing between consecutive bars
            count++;
        }
    }
    
    private static String trimToBar(Minecraft mc, String name) {
        // A null name draws as an empty string.
        if (name == null) return "";
        if (mc.field_71466_p.func_78256_a(name) <= BAR_WIDTH) return name;
        // Leave room for the "..." suffix
        return mc.field_71466_p.func_78269_a(name, BAR_WIDTH - 8) + "...";
    }

    /**
     * Test hook: number of currently tracked boss bars.
     */
    public static int activeCountForTest() {
        return instance.activeBosses.size();
    }

    /**
     * Clears all active bosses when disconnecting from a server.
     * Prevents stale boss bars from persisting across world transitions.
     */
    @SubscribeEvent
    public void onDisconnect(FMLNetworkEvent.ClientDisconnectionFromServerEvent event) {
        activeBosses.clear();
    }
}
