package com.talvatra.mc17101.client.recipebook;

import com.talvatra.mc17101.core.config.ModConfig;

import cpw.mods.fml.relauncher.Side;
import cpw.mods.fml.relauncher.SideOnly;

import java.util.ArrayDeque;
import java.util.Deque;

import net.minecraft.item.ItemStack;

/**
 * Client-side state of the recipe book panel.
 *
 * Everything here is static on purpose: the panel is rebuilt whenever a new host screen is
 * initialised, so it must not own state that has to survive that.
 */
@SideOnly(Side.CLIENT)
public final class RecipeBookState {

    /** What the browsing panel is focused on. */
    public enum Focus {
        /** Plain paged browsing over {@link #tab}. */
        NONE,
        /** "Recipes for this" — everything that produces the focus stack. */
        RECIPES,
        /** "Uses for this" — everything the focus stack is an input of. */
        USES
    }

    /** Is the book currently revealed? */
    static boolean open = ModConfig.recipeBookOpen;

    /** Milliseconds the open/close slide takes; see {@link #openness()}. */
    static final long SLIDE_MS = 190L;
    /**
     * 0 means no slide in flight. openness() and sliding() both rely on that sentinel.
     */
    private static long slideStart;
    private static float slideFrom;

    /** Active tab. */
    static RecipeBookTab tab = RecipeBookTab.ALL;

    /** Zero-based index of the visible page within the active list. */
    static int page;

    /** Current search query. */
    static String search = "";

    /** When on, only recipes fully satisfiable from the player's inventory are shown. */
    static boolean craftableOnly = ModConfig.recipeBookCraftableOnly;

    // --- recipe and usage views -------------------------------------------------------

    /** What the panel is focused on; {@link Focus#NONE} is the plain paged browse. */
    static Focus focus = Focus.NONE;

    /** A copy of the stack the focus is about. */
    static ItemStack focusStack;

    /** Back stack of earlier focuses, at most 20 deep — "←" pops. */
    static final Deque<Object[]> HISTORY = new ArrayDeque<Object[]>();

    /** "Show recipe" overlay. */
    static RecipeEntry ghost;

    static long ghostGridSignature;

    /** Transient feedback icons shown on the panel. */
    static ItemStack[] feedback;

    /** Border colour of {@link #feedback}. */
    static int feedbackTint;

    /** {@link System#currentTimeMillis()} deadline of {@link #feedback}. */
    static long feedbackUntil;

    /** Page memory per tab, so flipping tabs keeps the reader in place. */
    static final int[] TAB_PAGES = new int[RecipeBookTab.values().length];

    /**
     * The book switched to a station tab on its own, so it switches back to {@link #craftingTab}
     * once the screen is no longer a station.
     */
    static boolean autoFurnaceTab;

    /** The tab the player was on before station auto-follow moved them off it. */
    static RecipeBookTab craftingTab = RecipeBookTab.ALL;

    static boolean fuelHint;

    static int forcedHover = -1;

    static boolean forcedShift;

    private RecipeBookState() {
    }

    static void toggleOpen() {
        // Start the slide from wherever the sheet currently is, so a quick open-close never
        // jumps before it moves.
        slideFrom = openness();
        open = !open;
        slideStart = System.currentTimeMillis();
        ModConfig.recipeBookOpen = open;
        // The in-memory value is set before persisting, so a failed save still leaves the toggle
        // applied.
        remember("recipeBookOpen", open);
    }

    static void toggleCraftableOnly() {
        craftableOnly = !craftableOnly;
        ModConfig.recipeBookCraftableOnly = craftableOnly;
        remember("recipeBookCraftableOnly", craftableOnly);
    }

    /**
     * Persists a toggle immediately, so the view preference is still there after the next
     * launch.
     */
    private static void remember(String key, boolean value) {
        try {
            ModConfig.cfg.getCategory("client").get(key).set(value);
            // Writes the file only when the value actually differs from what the config held.
            if (ModConfig.cfg.hasChanged()) {
                ModConfig.cfg.save();
            }
        } catch (RuntimeException ignored) {
            // In-memory is stored; never let persistence break the toggle.
        }
    }

    /**
     * 0 = fully closed ... 1 = fully open, eased with an ease-out cubic while a slide is in
     * flight, exact otherwise.
     */
    static float openness() {
        float target = open ? 1f : 0f;
        if (slideStart == 0L) {
            return target;
        }
        // Example: 95 ms into a 190 ms slide gives t = 0.5 and eased = 1 - 0.5³ = 0.875. An
        // opening from 0 is then 0.875 open.
        float t = (System.currentTimeMillis() - slideStart) / (float) SLIDE_MS;
        if (t >= 1f) {
            // Reaching the end clears the slide here, so sliding() turns false only after
            // openness() has been read past SLIDE_MS.
            slideStart = 0L;
            return target;
        }
        // Guards against the clock stepping backwards, which would otherwise give a negative t.
        t = Math.max(0f, t);
        float eased = 1f - (1f - t) * (1f - t) * (1f - t);
        return slideFrom + (target - slideFrom) * eased;
    }

    /** True while the open/close animation is in flight. */
    static boolean sliding() {
        return slideStart != 0L;
    }

    /** Cancels an in-flight slide (used when the panel is rebuilt, so it cannot stall mid-way). */
    static void settle() {
        slideStart = 0L;
    }

    static void switchTab(RecipeBookTab next) {
        // The outgoing tab's page is stored and the incoming tab resumes where it was left.
        TAB_PAGES[tab.ordinal()] = page;
        tab = next;
        page = TAB_PAGES[next.ordinal()];
    }

    /** Enters a recipe/usage view: pushes on the back stack, page starts fresh. */
    static void setFocus(Focus mode, ItemStack stack) {
        if (focus != Focus.NONE) {
            // The stack pushed is the copy already taken when that focus was set.
            HISTORY.push(new Object[]{focus, focusStack});
            // push adds at the front, so removeLast drops the oldest view once more than 20 are
            // stacked.
            while (HISTORY.size() > 20) {
                HISTORY.removeLast();
            }
        } else {
            // Entering a view from plain browsing remembers the browse page, so clearFocus can
            // restore it.
            TAB_PAGES[tab.ordinal()] = page;
        }
        focus = mode;
        focusStack = stack == null ? null : stack.func_77946_l();
        page = 0;
    }

    /** Steps back one view ("←"): the previous view, else plain browse; false when already browsing. */
    static boolean back() {
        if (HISTORY.isEmpty()) {
            if (focus == Focus.NONE) {
                return false;
            }
            clearFocus();
            return true;
        }
        Object[] prev = HISTORY.pop();
        focus = (Focus) prev[0];
        focusStack = (ItemStack) prev[1];
        // Returning to an earlier view always starts at its first page. Pages inside focused views
        // are not remembered.
        page = 0;
        return true;
    }

    /** Drops the focus and the whole back stack, back to paged browsing. */
    static void clearFocus() {
        if (focus != Focus.NONE) {
            // The page is restored only when leaving a focused view. A clear while already
            // browsing keeps the current page.
            page = TAB_PAGES[tab.ordinal()];
        }
        focus = Focus.NONE;
        focusStack = null;
        HISTORY.clear();
    }

    /** Shows feedback icons with the given border colour for 3 seconds. */
    static void feedback(int tint, ItemStack... items) {
        // No icons means nothing to show.
        feedback = items.length == 0 ? null : items;
        feedbackTint = tint;
        // Every call restarts the 3000 ms window, even when it repeats the same icons.
        feedbackUntil = System.currentTimeMillis() + 3_000L;
    }

    /** The feedback icons while they are still shown, else null. */
    static ItemStack[] activeFeedback() {
        // Expired feedback is hidden here but not nulled.
        return feedback != null && System.currentTimeMillis() < feedbackUntil ? feedback : null;
    }
}
