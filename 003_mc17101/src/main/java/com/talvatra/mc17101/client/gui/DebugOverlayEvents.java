/*
 * Rewrites the left column of the debug text on each overlay render. The first line starting with
 * either ModInfo.DISPLAY_VERSION or the vanilla brand ends up as the mod's version line, and later
 * such lines are removed. A line starting with the chunk prefix has its biome value replaced
 * through BiomeDisplayNames. withBiomeShownName does that replacement by slicing between the " b:
 * " and " bl: " markers.
 */
package com.talvatra.mc17101.client.gui;

import com.talvatra.mc17101.core.ModInfo;
import com.talvatra.mc17101.util.BiomeDisplayNames;

import cpw.mods.fml.common.eventhandler.SubscribeEvent;
import cpw.mods.fml.relauncher.Side;
import cpw.mods.fml.relauncher.SideOnly;

import net.minecraftforge.client.event.RenderGameOverlayEvent;

@SideOnly(Side.CLIENT)
public final class DebugOverlayEvents {
    private static final String VANILLA_BRAND = "Minecraft 1.7.10";
    private static final String CHUNK_LINE    = "lc: ";

    @SubscribeEvent
    public void onRenderDebug(RenderGameOverlayEvent.Text event) {
        if (event.left == null || event.left.isEmpty()) return;
        boolean firstBrandKept = false;
        // Removal uses remove(i--) so that the next line, which shifts down into index i, is still
        // visited.
        for (int i = 0; i < event.left.size(); i++) {
            String line = event.left.get(i);
            if (line == null) continue;
            if (line.startsWith(ModInfo.DISPLAY_VERSION)) {
                // keep the first, drop later duplicates
                if (firstBrandKept) { event.left.remove(i--); continue; }
                firstBrandKept = true;
            } else if (line.startsWith(VANILLA_BRAND)) {
                if (!firstBrandKept) {
                    // Whatever follows the vanilla brand is kept, so "Minecraft 1.7.10 (x)"
                    // becomes DISPLAY_VERSION followed by " (x)".
                    event.left.set(i, ModInfo.DISPLAY_VERSION + line.substring(VANILLA_BRAND.length()));
                    firstBrandKept = true;
                } else {
                    event.left.remove(i--);
                }
            } else if (line.startsWith(CHUNK_LINE)) {
                event.left.set(i, withBiomeShownName(line));
            }
        }
    }

    private static String withBiomeShownName(String line) {
        final String BIOME_KEY = " b: ";
        final String BREAK     = " bl: ";
        int start = line.indexOf(BIOME_KEY);
        // The break marker is searched only from the biome key onward. If either marker is
        // missing, the line is returned unchanged.
        int end   = start < 0 ? -1 : line.indexOf(BREAK, start);
        if (end < 0) return line;
        String raw  = line.substring(start + BIOME_KEY.length(), end);
        String shown = BiomeDisplayNames.of(raw);
        // When the mapped name equals the raw name, the original string is returned without
        // rebuilding it.
        if (shown.equals(raw)) return line;
        return line.substring(0, start + BIOME_KEY.length()) + shown + line.substring(end);
    }
}
