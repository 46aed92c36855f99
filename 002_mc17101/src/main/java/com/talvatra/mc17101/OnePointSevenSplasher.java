/*
 * Client-only handler that replaces the main menu's splash text. Each time a GuiMainMenu finishes
 * initializing, it picks a random line from a list loaded once. The list comes from the mod's
 * title/splashes.txt asset, or from a built-in list when that file yields nothing. The choice is
 * kept in lastChosen and written into the menu's private field by reflection. Before every draw
 * the same choice is written again, so the shown splash stays fixed until the menu is next
 * created.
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
     * Stays null until the first main-menu init, then holds the list for the rest of the session,
     * so later edits to the asset are not re-read.
     */
    private static List<String> SPLASHES = null;

    /**
     * Static so the choice outlives each GuiMainMenu instance; while it is null, onDrawPre does
     * nothing.
     */
    private static String lastChosen = null;

    @SubscribeEvent
    public void onInitGuiPost(GuiScreenEvent.InitGuiEvent.Post e) {
        if (!(e.gui instanceof GuiMainMenu)) return;

        // Pick a new splash every time the title screen is (re)created.
        ensureSplashesLoaded();
        if (SPLASHES.isEmpty()) return;

        // nextInt(size) returns an index from 0 to size-1, e.g. 0 to 5 for the six built-in lines.
        lastChosen = SPLASHES.get(RNG.nextInt(SPLASHES.size()));
        forceSetSplash((GuiMainMenu) e.gui, lastChosen);
    }

    @SubscribeEvent
    public void onDrawPre(GuiScreenEvent.DrawScreenEvent.Pre e) {
        if (!(e.gui instanceof GuiMainMenu)) return;

        // If we already picked one (e.g. first draw after a resize), make sure it sticks.
        // We do NOT change lastChosen here.
        if (lastChosen == null) return;
        forceSetSplash((GuiMainMenu) e.gui, lastChosen);
    }

    /**
     * ReflectionHelper tries the listed field names in turn; a failure is logged rather than
     * thrown, so the menu still opens with its own text.
     */
    private static void forceSetSplash(GuiMainMenu menu, String splash) {
        try {
            // robust across deobf/obf names
            ReflectionHelper.setPrivateValue(GuiMainMenu.class, menu, splash,
                    "splashText", "field_73975_c");
        } catch (Throwable t) {
            MyMod.LOG.error("[mc17101] Failed to set splash text: " + t.getMessage());
        }
    }

    private static void ensureSplashesLoaded() {
        if (SPLASHES != null) return;

        // A ResourceLocation with the mod id as domain resolves under assets/mc17101/, so the file
        // is title/splashes.txt there.
        List<String> fromAssets = loadFromAssets(new ResourceLocation(MyMod.MODID, "title/splashes.txt"));
        // An empty result covers both a missing file and a file holding only blank or '#' lines;
        // either case uses the built-in list.
        if (!fromAssets.isEmpty()) {
            SPLASHES = fromAssets;
            return;
        }

        SPLASHES = Arrays.asList(
                "Minecraft 1.7.10.4",
                "Now with Calm 4!",
                "Patched & cozy",
                "Powered by mc17101",
                "Still better than 1.8 combat ;)",
                "Certified 1.7 enjoyer"
        );
    }

    /**
     * Reads UTF-8 lines, trims them, and skips blank lines and lines starting with '#'; e.g. "  Hi
     * " adds "Hi". Any exception ends reading and returns what was collected so far, which is
     * empty if the resource could not be opened.
     */
    private static List<String> loadFromAssets(ResourceLocation loc) {
        List<String> out = new ArrayList<>();
        try (BufferedReader br = new BufferedReader(new InputStreamReader(
                Minecraft.func_71410_x().func_110442_L().func_110536_a(loc).func_110527_b(),
                StandardCharsets.UTF_8))) {
            String line;
            while ((line = br.readLine()) != null) {
                String t = line.trim();
                if (t.isEmpty() || t.startsWith("#")) continue;
                out.add(t);
            }
        } catch (Exception ignored) {}
        return out;
    }
}
