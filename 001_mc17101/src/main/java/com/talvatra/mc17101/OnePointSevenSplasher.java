/*
 * Replaces the main menu's splash text with a randomly chosen line. The lines are loaded once and
 * cached in a static field for the rest of the game. They come from a UTF-8 asset with one entry
 * per line when that asset yields any, and from a built-in list otherwise. Each time the main menu
 * is initialized, a new line is picked and written into the menu by reflection. Before every frame
 * is drawn, the same line is written again, so the menu keeps showing it while it stays open.
 */
package com.talvatra.mc17101;

import cpw.mods.fml.common.eventhandler.SubscribeEvent;
import cpw.mods.fml.relauncher.ReflectionHelper;
import cpw.mods.fml.relauncher.Side;
import cpw.mods.fml.relauncher.SideOnly;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiMainMenu;
import net.minecraft.util.ResourceLocation;
import net.minecraftforge.client.event.GuiScreenEvent;

@SideOnly(Side.CLIENT)
public class OnePointSevenSplasher {

    private static final Random RNG = new Random();

    /**
     * Stays null until the first main menu initialization; after that it is never null and is
     * never reloaded.
     */
    private static List<String> SPLASHES = null;
    /**
     * Shared across menu instances. It stays null until a line is picked, which keeps onDrawPre
     * from writing anything before then.
     */
    private static String lastChosen = null;

    @SubscribeEvent
    public void onInitGuiPost(GuiScreenEvent.InitGuiEvent.Post e) {
        if (!(e.gui instanceof GuiMainMenu)) return;

        ensureSplashesLoaded();
        if (SPLASHES.isEmpty()) return;

        // The bound passed to nextInt is the list size, so with the six built-in lines the index
        // runs from 0 to 5. A new pick happens on every init, so reopening the menu can change the
        // line.
        lastChosen = SPLASHES.get(RNG.nextInt(SPLASHES.size()));
        forceSetSplash((GuiMainMenu) e.gui, lastChosen);
    }

    @SubscribeEvent
    public void onDrawPre(GuiScreenEvent.DrawScreenEvent.Pre e) {
        if (!(e.gui instanceof GuiMainMenu)) return;
        if (lastChosen == null) return;
        // Re-apply each frame
        forceSetSplash((GuiMainMenu) e.gui, lastChosen);
    }

    private static void forceSetSplash(GuiMainMenu menu, String splash) {
        try {
            // Both deobf and SRG names
            ReflectionHelper.setPrivateValue(
                GuiMainMenu.class,
                menu,
                splash,
                "splashText",
                "field_73975_c"
            );
        } catch (Throwable t) {
            // Any failure, including a missing field, is logged, and the menu keeps whatever
            // splash it already had.
            MyMod.LOG.error("[mc17101] Failed to set splash text: " + t.getMessage());
        }
    }

    private static void ensureSplashesLoaded() {
        if (SPLASHES != null) return;

        // Try assets/mc17101/title/splashes.txt
        List<String> fromAssets = loadFromAssets(new ResourceLocation("mc17101", "title/splashes.txt"));
        if (!fromAssets.isEmpty()) {
            SPLASHES = fromAssets;
            return;
        }

        // Fallback hardcoded
        SPLASHES = Arrays.asList(
            "Minecraft 1.7.10.5",
            "Now with Calm 4!",
            "Patched & cozy",
            "Powered by mc17101",
            "Still better than 1.8 combat ;)",
            "Certified 1.7 enjoyer"
        );
    }

    /**
     * Any failure to open or read the resource, such as a missing file, is swallowed and yields an
     * empty list, which sends ensureSplashesLoaded to the built-in lines.
     */
    private static List<String> loadFromAssets(ResourceLocation loc) {
        List<String> out = new ArrayList<String>();
        try (BufferedReader br = new BufferedReader(new InputStreamReader(
            Minecraft.func_71410_x().func_110442_L()
                .func_110536_a(loc)
                .func_110527_b(),
            StandardCharsets.UTF_8))) {

            String line;
            while ((line = br.readLine()) != null) {
                String t = line.trim();
                // Lines are trimmed first, so whitespace-only lines and indented '#' lines are
                // skipped as well.
                if (!t.isEmpty() && !t.startsWith("#")) {
                    out.add(t);
                }
            }
        } catch (Exception ignored) {
        }
        return out;
    }
}
