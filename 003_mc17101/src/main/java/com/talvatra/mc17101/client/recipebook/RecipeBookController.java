package com.talvatra.mc17101.client.recipebook;

import com.talvatra.mc17101.core.config.ModConfig;

import cpw.mods.fml.common.Loader;
import cpw.mods.fml.common.eventhandler.SubscribeEvent;
import cpw.mods.fml.relauncher.Side;
import cpw.mods.fml.relauncher.SideOnly;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.gui.inventory.GuiContainer;
import net.minecraft.client.renderer.RenderHelper;
import net.minecraftforge.client.event.GuiOpenEvent;
import net.minecraftforge.client.event.GuiScreenEvent;

import org.lwjgl.input.Keyboard;
import org.lwjgl.input.Mouse;
import org.lwjgl.opengl.GL11;

/**
 * Glue between the mod-owned recipe book and vanilla container screens.
 *
 * It creates or updates one {@link RecipeBookPanel} for the supported host screen and forwards
 * drawing, mouse and keyboard input to that panel.
 */
@SideOnly(Side.CLIENT)
public final class RecipeBookController {

    public static final RecipeBookController INSTANCE = new RecipeBookController();

    /** The panel of the current host screen, or null. */
    private static RecipeBookPanel panel;
    /** The press started inside the panel, so its release belongs to the panel too. */
    private static boolean consumedPress;
    /**
     * Boxed so that null can mean "not asked yet"; the loader is queried once and the answer is
     * cached.
     */
    private static Boolean neiLoaded;

    private RecipeBookController() {
    }

    static boolean enabled() {
        return ModConfig.recipeBookEnabled;
    }

    static boolean neiLoaded() {
        if (neiLoaded == null) {
            neiLoaded = Loader.isModLoaded("NotEnoughItems");
        }
        return neiLoaded;
    }

    /** A new world starts clean; a stale panel from the old world must not survive. */
    public static void onLeaveWorld() {
        panel = null;
        consumedPress = false;
        // Key repeat is a global flag, so leaving a world turns it off along with the panel.
        Keyboard.enableRepeatEvents(false);
        RecipeBookState.ghost = null;
        // A recipe from the old world means nothing in this one.
        RecipeBookState.feedback = null;
    }

    @SubscribeEvent
    public void onGuiOpen(GuiOpenEvent event) {
        // Key repeat is a global flag: a search box that had focus would otherwise leave it on
        // for whatever screen opens next.
        if (panel != null && event.gui != panel.gui) {
            Keyboard.enableRepeatEvents(false);
        }
    }

    @SubscribeEvent
    public void onInitGui(GuiScreenEvent.InitGuiEvent.Post event) {
        // Only container screens can host a panel. Other screens leave the current panel
        // untouched.
        if (!(event.gui instanceof GuiContainer)) {
            return;
        }
        GuiContainer gui = (GuiContainer) event.gui;
        if (enabled() && CraftingHost.kindOf(gui) != null
                && Minecraft.func_71410_x().field_71439_g != null) {
            // A second init of the same screen instance only re-lays out the panel. Its state and
            // overlays are kept, and only a different screen builds a new one.
            if (panel == null || panel.gui != gui) {
                // A press consumed on the previous screen must not swallow the first release on
                // this one.
                consumedPress = false;
                CraftingHost host = CraftingHost.of(gui, Minecraft.func_71410_x().field_71439_g);
                if (host == null) {
                    // The screen is a host kind but offers no usable crafting host: stay out of
                    // the way.
                    panel = null;
                    return;
                }
                panel = new RecipeBookPanel(gui, host);
                // Fresh container: the previous container's overlays must never answer for this
                // one — a slot index can match across containers with entirely different items.
                RecipeBookState.ghost = null;
                RecipeBookState.feedback = null;
                RecipeBookState.fuelHint = false;
                // Persisted open/closed and view toggles.
                RecipeBookState.open = ModConfig.recipeBookOpen;
                RecipeBookState.craftableOnly = ModConfig.recipeBookCraftableOnly;
                // The open flag was just restored, so the new panel shows it at once instead of
                // sliding from a stale position.
                RecipeBookState.settle();
                // Runs after the persisted toggles are restored. It may switch tabs, so the page
                // memory of the old tab is saved on the way.
                pickTabFor(host);
            }
            panel.layout();
            return;
        }
        // Any other container screen drops a panel that belongs to an earlier screen.
        if (panel != null && panel.gui != gui) {
            panel = null;
            consumedPress = false;
        }
    }

    /**
     * Lands on the station tab when the host is a furnace or brewing stand, and returns to the
     * previous tab when leaving one — but never while a recipe or usage view is focused.
     */
    private static void pickTabFor(CraftingHost host) {
        if (RecipeBookState.focus != RecipeBookState.Focus.NONE) {
            return;
        }
        RecipeBookTab station = host.kind == CraftingHost.Kind.FURNACE ? RecipeBookTab.FURNACE
                : host.kind == CraftingHost.Kind.BREWING ? RecipeBookTab.BREWING : null;
        if (station != null) {
            if (RecipeBookState.tab == station) {
                return;
            }
            // Remember where the player was only once, then land on the station.
            if (!RecipeBookState.autoFurnaceTab) {
                RecipeBookState.craftingTab = RecipeBookState.tab;
            }
            RecipeBookState.switchTab(station);
            RecipeBookState.autoFurnaceTab = true;
        } else if (RecipeBookState.autoFurnaceTab
                && (RecipeBookState.tab == RecipeBookTab.FURNACE
                    || RecipeBookState.tab == RecipeBookTab.BREWING)) {
            // A station tab switched to automatically goes back once the station is left.
            RecipeBookState.switchTab(RecipeBookState.craftingTab);
            RecipeBookState.autoFurnaceTab = false;
        }
    }

    /**
     * The panel to render for this GUI instance, or null.
     */
    static RecipeBookPanel panelFor(Object gui) {
        // enabled() is read on every call, so turning the config off hides the panel immediately
        // without dropping it.
        return panel != null && panel.gui == gui && enabled() ? panel : null;
    }

    /** Open/close toggle — also clears the ghost. */
    static void toggle(GuiContainer gui) {
        RecipeBookState.toggleOpen();
        // The ghost overlay is cleared whether or not this screen has a panel.
        RecipeBookState.ghost = null;
        RecipeBookPanel p = panelFor(gui);
        if (p != null) {
            p.closePopup();
            p.animate();
        }
    }

    /** GUI-space mouse position, the way the dispatcher computes it. */
    static int mouseX(GuiScreen gui) {
        // Display pixels are scaled to GUI width. For example, with a 1920-pixel-wide display and
        // a GUI 480 wide, pixel 960 maps to 240.
        return Mouse.getX() * gui.field_146294_l / Minecraft.func_71410_x().field_71443_c;
    }

    static int mouseY(GuiScreen gui) {
        // LWJGL y grows upward, so it is flipped. With a display 1080 high and a GUI 270 high,
        // Mouse y 0 (bottom edge) maps to 270 - 0 - 1 = 269.
        return gui.field_146295_m - Mouse.getY() * gui.field_146295_m
                / Minecraft.func_71410_x().field_71440_d - 1;
    }

    /** Advances the panel's slide before the screen draws. */
    public static void beforeDraw(GuiContainer gui) {
        RecipeBookPanel p = panelFor(gui);
        if (p != null) {
            p.animate();
        }
    }

    /** True when this screen has a panel and the panel reports that it draws effects. */
    public static boolean drawsEffects(Object gui) {
        RecipeBookPanel p = panelFor(gui);
        return p != null && p.drawsEffects();
    }

    public static void drawBackground(GuiContainer gui, int mx, int my) {
        RecipeBookPanel p = panelFor(gui);
        if (p != null) {
            p.drawBackground(mx, my);
        }
    }

    public static void drawForeground(GuiContainer gui, int mx, int my) {
        RecipeBookPanel p = panelFor(gui);
        if (p == null) {
            return;
        }
        p.drawForeground(mx, my);
        // Lighting, depth test and a white colour are set back after the panel draws, so whatever
        // draws after it does not inherit the panel's GL state.
        GL11.glEnable(GL11.GL_LIGHTING);
        GL11.glEnable(GL11.GL_DEPTH_TEST);
        RenderHelper.func_74519_b();
        GL11.glColor4f(1f, 1f, 1f, 1f);
    }

    /** @return true if the panel consumed the press (vanilla must not see it). */
    public static boolean mouseClicked(GuiContainer gui, int mx, int my, int button) {
        RecipeBookPanel p = panelFor(gui);
        if (p == null) {
            return false;
        }
        boolean consumed = p.mouseClicked(mx, my, button);
        if (consumed) {
            // Only a consumed press sets the flag. The matching release in mouseReleased clears it
            // again.
            consumedPress = true;
        }
        return consumed;
    }

    /**
     * @return true if the panel owns this release. Only a release that pairs with a press
     *         the panel consumed is swallowed.
     */
    public static boolean mouseReleased(GuiContainer gui, int state) {
        // A state of -1 carries no button release and leaves the flag as it is. Any other state
        // ends the pairing.
        if (state == -1 || !consumedPress) {
            return false;
        }
        consumedPress = false;
        return true;
    }

    /** @return true if the panel consumed the key. */
    public static boolean keyTyped(GuiContainer gui, char c, int key) {
        RecipeBookPanel p = panelFor(gui);
        return p != null && p.keyTyped(c, key);
    }

    /**
     * Forwards the current wheel event to the panel at the event's GUI-space position.
     *
     * @return true if the panel consumed this wheel event
     */
    public static boolean mouseWheel(GuiContainer gui) {
        // This is the delta of the event being dispatched, not the accumulated wheel. Zero means
        // the event was not a wheel turn.
        int delta = Mouse.getEventDWheel();
        if (delta == 0) {
            return false;
        }
        RecipeBookPanel p = panelFor(gui);
        if (p == null) {
            return false;
        }
        Minecraft mc = Minecraft.func_71410_x();
        // Uses the event's coordinates rather than the live cursor, with the same scaling and y
        // flip as mouseX/mouseY.
        int mx = Mouse.getEventX() * gui.field_146294_l / mc.field_71443_c;
        int my = gui.field_146295_m - Mouse.getEventY() * gui.field_146295_m / mc.field_71440_d - 1;
        return p.mouseWheel(delta, mx, my);
    }

    /**
     * Unlike panelFor, this ignores the screen and the enabled flag.
     */
    static RecipeBookPanel currentPanel() {
        return panel;
    }
}
