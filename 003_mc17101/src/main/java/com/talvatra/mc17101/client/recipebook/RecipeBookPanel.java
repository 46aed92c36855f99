/*
 * Draws and drives a recipe book for a Minecraft container screen, placed beside the container or
 * on top of it, for one GuiContainer and the CraftingHost that describes its crafting slots.
 * layout() picks a side and the open positions, animate() eases the container and the panel
 * between closed and open, and drawBackground and drawForeground paint in the container's two
 * render passes. mouseClicked, keyTyped and mouseWheel each return whether they consumed the
 * input. visible() filters recipes from RecipeIndex by the shared RecipeBookState (tab, search
 * text, focus, craftable-only, page) and folds them into slots by groupKey, using craftability
 * cached per recipe and refreshed when the host's signature changes. Clicking a recipe hands it to
 * RecipeFiller, and the result becomes feedback icons under the grid or ghost items in the host's
 * empty slots.
 */
package com.talvatra.mc17101.client.recipebook;

import com.talvatra.mc17101.OnePointSevenMod;
import com.talvatra.mc17101.access.GuiContainerAccess;

import cpw.mods.fml.relauncher.SideOnly;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.audio.PositionedSoundRecord;
import net.minecraft.client.gui.FontRenderer;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.gui.GuiTextField;
import net.minecraft.client.gui.ScaledResolution;
import net.minecraft.client.gui.inventory.GuiContainer;
import net.minecraft.client.gui.inventory.GuiInventory;
import net.minecraft.client.renderer.OpenGlHelper;
import net.minecraft.client.renderer.RenderHelper;
import net.minecraft.client.renderer.entity.RenderItem;
import net.minecraft.client.resources.I18n;
import net.minecraft.init.Blocks;
import net.minecraft.init.Items;
import net.minecraft.inventory.Slot;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.tileentity.TileEntityFurnace;
import net.minecraft.util.EnumChatFormatting;
import net.minecraft.util.ResourceLocation;

import org.lwjgl.input.Keyboard;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;

/**
 * Extends Gui for its static drawing helpers, which every draw method below calls directly. One
 * instance serves one container screen, and layout() must run before animate() or any drawing,
 * because it creates the search field that both of them dereference.
 */
@SideOnly(cpw.mods.fml.relauncher.Side.CLIENT)
final class RecipeBookPanel extends Gui {

    /**
     * Where the panel sits relative to the container. layout() chooses it, and it then decides the
     * slide direction in animate(), the scissor bounds, the side the tabs stick out on, and the
     * hit boxes for the panel and tabs.
     */
    enum Side {
        LEFT,
        RIGHT,
        /** No room beside the container. It is drawn on top of the container instead. */
        OVERLAY
    }

    private final Minecraft mc = Minecraft.func_71410_x();
    private final FontRenderer font = mc.field_71466_p;
    /**
     * A renderer owned by this panel, so the draw methods can raise its z level field_77023_b to
     * 100, 200 or 300 for layering and then put it back, mostly in finally blocks.
     */
    private final RenderItem items = new RenderItem();
    final GuiContainer gui;
    final CraftingHost host;

    /**
     * Stays LEFT until the first layout() call picks a side.
     */
    Side side = Side.LEFT;
    /**
     * Left edge of the panel body in screen coordinates. animate() moves it while the book slides,
     * and every grid, tab and widget position is derived from it.
     */
    int px;
    /**
     * Top edge of the panel body. layout() sets it once, centred on the container, and the slide
     * never changes it.
     */
    int py;
    /** Container left edge with the book closed and open, and the panel x when open. */
    private int closedLeft;
    private int openLeft;
    private int openPx;
    /** 0 closed .. 1 open. */
    private float shown = 1f;
    /** Horizontal scissor bounds while the panel slides. */
    private int clipLeft;
    private int clipRight;
    /**
     * The px value the search field and buttons were last moved for. animate() repositions them
     * only when px differs, and layout() resets this to MIN_VALUE so they always move after a
     * relayout.
     */
    private int placedPx = Integer.MIN_VALUE;

    /**
     * Ids 0 to 3 and the 20x20 size are fixed here, and every position starts at 0. layout() sets
     * the heights and animate() sets the x positions, so none of these buttons is placed correctly
     * before the first layout().
     */
    private final GuiButton bookButton = new GuiButton(0, 0, 0, 20, 20, "");
    private final GuiButton filterButton = new GuiButton(1, 0, 0, 20, 20, "");
    private final GuiButton prevButton = new GuiButton(2, 0, 0, 20, 20, "<");
    private final GuiButton nextButton = new GuiButton(3, 0, 0, 20, 20, ">");
    /**
     * Null until layout() runs. It is rebuilt on every layout(), and the old text and focus are
     * copied into the new field.
     */
    private GuiTextField search;

    /**
     * Output of the last refilter in visible(), in RecipeIndex order and not folded into groups.
     * Drawing and hit tests go through slots instead.
     */
    private List<RecipeEntry> filtered = new ArrayList<RecipeEntry>();
    /** The filtered recipes with those sharing a {@link RecipeEntry#groupKey} folded into one slot. */
    private List<RecipeEntry[]> slots = new ArrayList<RecipeEntry[]>();
    /**
     * Set by layout(), refreshHave(), invalidate() and a change of search text. visible() rebuilds
     * filtered and slots only while this is true and then clears it.
     */
    private boolean filterDirty = true;

    /** Recipe -> craftable, refreshed when the host's signature or the recipe list changes. */
    private final Map<RecipeEntry, Boolean> have = new IdentityHashMap<RecipeEntry, Boolean>();
    /**
     * The exact list object from RecipeIndex.entries() that have was built for. It is compared by
     * identity, so handing out a new list forces a full rebuild of the cache.
     */
    private List<RecipeEntry> haveFor;
    /**
     * The host signature at the last refresh. refreshHave() treats any difference as a change in
     * the inventory.
     */
    private long haveSignature = Long.MIN_VALUE;
    /**
     * Inventory snapshot from host.pool() at the last refresh. refreshHave() diffs it against the
     * next snapshot, and the tooltips and ghosts use it to tint ingredients they cannot find in
     * red.
     */
    private Craftability.Pool pool = new Craftability.Pool();
    /** The fuel slot holds something, or some item in {@link #pool} burns. */
    private boolean hasFuel;
    /** How many sets of a recipe the inventory holds, for shift-clicking; cached per recipe. */
    private final Map<RecipeEntry, Integer> maxSets = new IdentityHashMap<RecipeEntry, Integer>();

    /**
     * The icon stacks here and below start out null and are each built once, on first use, by the
     * accessor method of the same name. The same instance is then drawn every frame.
     */
    private ItemStack tableIcon;
    private ItemStack furnaceIcon;
    private ItemStack cauldronIcon;
    private ItemStack brewingIcon;
    /**
     * 4,000,000 ns, so only refreshes that take longer than 4 ms are logged.
     */
    private static final long REFRESH_LOG_NANOS = 4000000L;
    /**
     * Static, so every panel shares one throttle and the slow-refresh message appears at most once
     * per five seconds in total.
     */
    private static long lastRefreshLogNanos;
    private ItemStack netherWart;
    private ItemStack waterBottle;

    /**
     * The group whose variant menu is open, or null when no menu is open. While it is set,
     * slotAt() reports no grid hover, and the wheel and most keys act on the menu first.
     */
    private RecipeEntry[] popup;
    private int popupX;
    private int popupY;
    private int popupCols;
    /** Where the popup grows from: the centre of the slot that opened it. */
    private int popupAnchorX;
    private int popupAnchorY;
    /**
     * Millisecond time the menu opened. It drives the 90 ms grow animation, and member hover and
     * tooltips wait until that time has passed.
     */
    private long popupOpened;

    /**
     * Panel body size in GUI pixels. layout() uses these for placement and isOverPanel() for hit
     * tests.
     */
    static final int PANEL_W = 147;
    static final int PANEL_H = 166;
    static final int TAB_W = 26;
    static final int TAB_H = 20;
    static final int TAB_STEP = 20;
    /**
     * How far a tab slides under the panel edge, so a tab sticks out TAB_W - TAB_OVERLAP = 24
     * pixels.
     */
    static final int TAB_OVERLAP = 2;
    static final int GAP = 3;
    static final int COLS = 7;
    static final int ROWS = 6;
    /**
     * 7 x 6 = 42 slots per page.
     */
    static final int PER_PAGE = COLS * ROWS;
    static final int CELL = 18;
    /**
     * The grid starts at px + 10, py + 28 and spans 7 x 18 = 126 by 6 x 18 = 108 pixels, so it
     * ends at px + 136 and py + 136.
     */
    static final int GRID_X = 10;
    static final int GRID_Y = 28;
    /**
     * Vertical offset from the ingredient row to the base-potion row in the brewing graphic, which
     * puts the two slots 4 pixels apart.
     */
    private static final int BREW_ROW = 22;
    /**
     * Extra width taken by the nether-wart-over-water prefix that drawBrewingGraphic adds for
     * recipes based on the awkward potion.
     */
    private static final int BREW_PREFIX = 44;

    /**
     * ARGB colours with full alpha, used for the box and slot bevels. TEXT below has no alpha byte
     * and goes only to the font renderer.
     */
    private static final int BG = 0xFFC6C6C6;
    private static final int TAB_IDLE = 0xFFA4A4A4;
    private static final int LIGHT = 0xFFFFFFFF;
    private static final int SHADOW = 0xFF555555;
    private static final int BLACK = 0xFF000000;
    private static final int SLOT_BG = 0xFF8B8B8B;
    private static final int SLOT_DARK = 0xFF373737;
    private static final int TEXT = 0x404040;
    /**
     * Semi-transparent overlays drawn over a slot. tintFor() picks TINT_MISSING, TINT_STATION or
     * TINT_SPECIAL; activate() passes the FEEDBACK colours to RecipeBookState.feedback().
     */
    private static final int TINT_MISSING = 0x55801818;
    private static final int TINT_STATION = 0x55806818;
    private static final int TINT_SPECIAL = 0x60505050;
    private static final int FEEDBACK_MISSING = 0x90C01818;
    private static final int FEEDBACK_STATION = 0x90C08010;
    private static final int FEEDBACK_NEUTRAL = 0x70404040;
    private static final int TOOLTIP_MISSING = 0x60FF2020;
    private static final int ARROW_IDLE = 0xFFA0A0A0;
    private static final int ARROW_READY = 0xFF50C040;
    private static final int PLATE_STATION = 0xC0B07A10;

    /**
     * Texture sheet that drawSmeltingGraphic takes its 14x14 flame sprite from.
     */
    private static final ResourceLocation FURNACE_GUI = new ResourceLocation(
        "textures/gui/container/furnace.png");

    /**
     * Only stores its arguments. No placement or widget exists until layout() is called.
     */
    RecipeBookPanel(GuiContainer gui, CraftingHost host) {
        this.gui = gui;
        this.host = host;
    }

    /**
     * Casts the screen on every call, so the GuiContainer passed in must implement
     * GuiContainerAccess. Otherwise the first layout() fails with a ClassCastException.
     */
    private GuiContainerAccess access() {
        return (GuiContainerAccess) gui;
    }

    /**
     * Recomputes side, open positions, py, the search field and the button heights from the screen
     * width and the container size. It treats the container's current left edge as the closed
     * position closedLeft, and it ends by calling animate() so the container and panel take their
     * eased positions at once.
     */
    void layout() {
        // Popup coordinates are absolute, so any menu still open would be stale after the panel
        // moves.
        closePopup();
        GuiContainerAccess acc = access();
        int xSize = acc.btb$getXSize();
        int guiTop = acc.btb$getGuiTop();
        closedLeft = acc.btb$getGuiLeft();

        /*
         * With potion effects shown the inventory keeps its left side for them,
         * so the panel goes to the right or over the container instead.
         */
        boolean effectsShown = (Object) gui instanceof GuiInventory
            && !mc.field_71439_g.func_70651_bq()
                .isEmpty();
        // Width of everything when open: container, gap, panel and the protruding tabs. With xSize
        // 176 that is 176 + 3 + 147 + 26 - 2 = 350.
        int openW = xSize + GAP + PANEL_W + TAB_W - TAB_OVERLAP;

        // LEFT needs the whole assembly plus a 4-pixel margin, for example a width of at least 354
        // when xSize is 176. The inventory showing potion effects never takes this branch.
        if (!effectsShown && gui.field_146294_l >= openW + 4) {
            side = Side.LEFT;
            // Centres the assembly horizontally. With width 400 and openW 350, start is 25, openPx
            // is 25 + 24 = 49, and openLeft is 49 + 147 + 3 = 199, so the container shifts right
            // from its centred spot.
            int start = (gui.field_146294_l - openW) / 2;
            /* The tabs stick out to the left of the panel. */
            openPx = start + TAB_W - TAB_OVERLAP;
            openLeft = openPx + PANEL_W + GAP;
        } else if (closedLeft + xSize + GAP + PANEL_W + TAB_W - TAB_OVERLAP <= gui.field_146294_l) {
            side = Side.RIGHT;
            openLeft = closedLeft;
            openPx = closedLeft + xSize + GAP;
        } else {
            // OVERLAY centres the panel on the unmoved container but keeps it at least TAB_W from
            // the screen edge, so the tabs on its left stay visible. For closedLeft 20 and xSize
            // 176, openPx is max(26, 20 + 14) = 34.
            side = Side.OVERLAY;
            openLeft = closedLeft;
            openPx = Math.max(TAB_W, closedLeft + (xSize - PANEL_W) / 2);
        }

        // Centres the panel vertically on the container. With a container height of 166 this
        // equals guiTop.
        py = guiTop + (acc.btb$getYSize() - PANEL_H) / 2;

        /* The field is rebuilt, so its text and focus are carried over. */
        String prev = search == null ? RecipeBookState.search : search.func_146179_b();
        boolean focused = search != null && search.func_146206_l();
        // Created at x 0 because animate() sets its x position; the reset of placedPx below makes
        // sure that happens.
        search = new GuiTextField(font, 0, py + 11, 102, 12);
        search.func_146203_f(40);
        search.func_146180_a(prev);
        search.func_146195_b(focused);
        // Keyboard repeat follows the focus just copied over, so a focused field keeps repeating
        // keys after a resize.
        syncKeyRepeat();

        // Only the heights are fixed relative to py here. The x positions depend on px and are set
        // in animate().
        prevButton.field_146129_i = py + 140;
        nextButton.field_146129_i = py + 140;
        filterButton.field_146129_i = py + 7;

        /* Forces animate() to place the panel widgets again. */
        placedPx = Integer.MIN_VALUE;
        animate();
        // The old filter result may not match the new layout, so the next visible() call
        // refilters.
        filterDirty = true;
    }

    /**
     * Eases the book open or closed: moves the container, the panel, its clip
     * bounds and the widgets to match the current openness.
     */
    void animate() {
        // Openness comes from the shared RecipeBookState, 0 closed and 1 open, and every position
        // below follows from it.
        shown = RecipeBookState.openness();
        // Linear step from the closed to the open left edge. With 100 and 199 at shown 0.5, 149.5
        // rounds to 150.
        int left = Math.round(closedLeft + (openLeft - closedLeft) * shown);
        access().btb$setGuiLeft(left);

        // How far the panel is pushed toward the container: 150 pixels when closed, 0 when open,
        // and 75 at half.
        int toward = Math.round((1f - shown) * 150f);
        int xSize = access().btb$getXSize();
        switch (side) {
            case LEFT:
                // LEFT slides the panel right behind the container. Clipping at the container's
                // current left edge hides the part still tucked behind it.
                px = openPx + toward;
                clipLeft = Integer.MIN_VALUE;
                clipRight = left;
                break;
            case RIGHT:
                // RIGHT mirrors LEFT: the panel slides left and is clipped at the container's
                // right edge.
                px = openPx - toward;
                clipLeft = left + xSize;
                clipRight = Integer.MAX_VALUE;
                break;
            default:
                // OVERLAY does not move the panel. Instead the clip window opens rightward from
                // the tab strip's left edge by a share of the 173-pixel width, for example 87
                // pixels at shown 0.5.
                px = openPx;
                clipLeft = px - TAB_W;
                clipRight = px - TAB_W + Math.round((PANEL_W + TAB_W) * shown);
                break;
        }

        int guiTop = access().btb$getGuiTop();
        // In overlay mode the panel covers the container, so the book button moves beside the
        // tabs, at px - 48 but never left of 0. Otherwise it sits at a fixed offset inside the
        // container for each host kind and follows the container while it slides.
        if (overlaying()) {
            /* Left of the tabs, outside the panel that covers the container. */
            bookButton.field_146128_h = Math.max(0, px - TAB_W - 22);
            bookButton.field_146129_i = py + 4;
        } else {
            switch (host.kind) {
                case INVENTORY:
                    bookButton.field_146128_h = left + 104;
                    bookButton.field_146129_i = guiTop + 61;
                    break;
                case WORKBENCH:
                    bookButton.field_146128_h = left + 5;
                    bookButton.field_146129_i = guiTop + 34;
                    break;
                default:
                    bookButton.field_146128_h = left + 20;
                    bookButton.field_146129_i = guiTop + 34;
                    break;
            }
        }

        // The search field, filter, prev and next buttons move only when px has changed, which
        // during a slide is about every frame.
        if (px != placedPx) {
            placedPx = px;
            search.field_146209_f = px + GRID_X;
            // With PANEL_W 147 the filter button sits at px + 118, and next sits at px + 117,
            // mirroring prev at px + 10.
            filterButton.field_146128_h = px + PANEL_W - 29;
            prevButton.field_146128_h = px + GRID_X;
            nextButton.field_146128_h = px + PANEL_W - 20 - GRID_X;
        }
    }

    /**
     * Fully open and not sliding. Hover, clicks on the panel and tooltips all wait for this, so
     * nothing reacts while the book moves.
     */
    private boolean settled() {
        return RecipeBookState.open && shown >= 1f;
    }

    /**
     * Must be paired with endClip(); the callers do this with try/finally. It does nothing at full
     * openness, so endClip() then only disables a test that was never enabled.
     */
    private void beginClip() {
        /* Only while sliding: the scissor hides the part that has not come out yet. */
        if (shown >= 1f) {
            return;
        }

        // Scissor works in framebuffer pixels, so the GUI bounds are multiplied by the GUI scale.
        // With scale 2 and bounds 50 to 200, the call is glScissor(100, 0, 300, height).
        ScaledResolution res = new ScaledResolution(mc, mc.field_71443_c, mc.field_71440_d);
        int scale = res.func_78325_e();
        // The MIN_VALUE and MAX_VALUE bounds set by animate() for an open side are clamped to the
        // screen here.
        int x0 = Math.max(0, clipLeft);
        int x1 = Math.min(gui.field_146294_l, clipRight);
        GL11.glEnable(GL11.GL_SCISSOR_TEST);
        // The vertical range is the full display height, so only the horizontal bounds clip. An
        // empty or inverted range gives width 0, which draws nothing.
        GL11.glScissor(x0 * scale, 0, Math.max(0, x1 - x0) * scale, mc.field_71440_d);
    }

    private void endClip() {
        GL11.glDisable(GL11.GL_SCISSOR_TEST);
    }

    /** The panel body plus its tab strip, once the book is fully open. */
    boolean isOverPanel(int mx, int my) {
        // Outside the settled state nothing counts as over the panel, so clicks and the wheel then
        // pass to the container.
        if (!settled()) {
            return false;
        }

        // The hit box includes the tab strip on whichever side it sticks out. On the LEFT side
        // with px 49, x runs from 25 to 195.
        int tabLeft = side == Side.RIGHT ? px : px - TAB_W + TAB_OVERLAP;
        int tabRight = side == Side.RIGHT ? px + PANEL_W + TAB_W - TAB_OVERLAP : px + PANEL_W;
        return mx >= tabLeft && mx < tabRight && my >= py && my < py + PANEL_H;
    }

    /**
     * The selected tab moves 1 pixel toward the panel, which is to the right on the left side and
     * to the left on the right side, so it overlaps the body edge.
     */
    private int tabX(int i, boolean selected) {
        if (side == Side.RIGHT) {
            return px + PANEL_W - TAB_OVERLAP - (selected ? 1 : 0);
        } else {
            return px - TAB_W + TAB_OVERLAP + (selected ? 1 : 0);
        }
    }

    /**
     * Tabs stack every 20 pixels from py + 4. TAB_H equals TAB_STEP, so neighbouring tabs touch:
     * tab 2 spans py + 44 to py + 64.
     */
    private int tabY(int i) {
        return py + 4 + i * TAB_STEP;
    }

    /**
     * Keeps have, pool, maxSets and hasFuel in step with the recipe list and the host inventory.
     * visible() and drawGhost() call it, so every drawBackground pass refreshes before anything is
     * tinted.
     */
    private void refreshHave() {
        List<RecipeEntry> now = RecipeIndex.entries();
        long sig = host.signature();

        /*
         * When only the inventory changed, only the recipes that use an item
         * whose count changed are re-tested.
         */
        if (now != haveFor || sig != haveSignature) {
            // The timer covers only the recompute, and the log below uses it.
            long t = System.nanoTime();
            Craftability.Pool newPool = host.pool();
            int retested;
            // The incremental path needs the same list object, an earlier pool and a complete
            // cache. If the list holds one entry object twice, the identity map has fewer keys
            // than the list, so the cache is rebuilt in full each time.
            if (now == haveFor && pool != null && have.size() == now.size()) {
                retested = 0;
                // Only recipes using an item whose count changed are tested again. Picking up
                // sticks, for example, re-tests only the recipes that list sticks.
                for (Item item : newPool.itemsChangedSince(pool)) {
                    for (int i : RecipeIndex.entriesUsing(item, now)) {
                        RecipeEntry e = now.get(i);
                        have.put(e, Craftability.canMake(e, newPool));
                        ++retested;
                    }
                }
            } else {
                // Full rebuild: a new list, the first call, or an incomplete cache.
                have.clear();
                for (RecipeEntry e : now) have.put(e, Craftability.canMake(e, newPool));
                retested = now.size();
            }

            haveFor = now;
            haveSignature = sig;
            pool = newPool;
            // Set counts depend on the old pool, so the cache is dropped rather than patched.
            maxSets.clear();

            /* Fuel is available if the fuel slot is filled or anything in the pool burns. */
            hasFuel = host.fuel != null && host.fuel.func_75216_d();
            // Scans the pooled samples and stops at the first one that burns; when the fuel slot
            // already holds something, it scans none.
            for (int i = 0; i < pool.samples.size() && !hasFuel; ++i) {
                hasFuel = TileEntityFurnace.func_145952_a(pool.samples.get(i)) > 0;
            }

            // The craftable-only filter reads have, so a new snapshot forces a refilter.
            filterDirty = true;

            long dt = System.nanoTime() - t;
            // Logs only refreshes over 4 ms, and at most one every 5,000,000,000 ns (five seconds)
            // across all panels.
            if (dt > REFRESH_LOG_NANOS && t - lastRefreshLogNanos > 5_000_000_000L) {
                lastRefreshLogNanos = t;
                OnePointSevenMod.LOG.info(
                    "Recipe book: craftability refresh took {} ms ({} of {} recipes re-tested)",
                    dt / 1_000_000L,
                    retested,
                    now.size());
            }
        }
    }

    /**
     * Number of sets a shift-click would make, shown in the tooltip output. It is cached until the
     * next refresh clears maxSets. Crafting asks Craftability.maxSets, smelting counts the input
     * capped at 64 (100 ore gives 64), other kinds give 1, and the result is never below 1.
     */
    private int shiftCount(RecipeEntry e) {
        Integer m = maxSets.get(e);
        if (m == null) {
            int v = 1;
            if (e.kind == RecipeEntry.Kind.CRAFTING) v = Math.max(1, Craftability.maxSets(e, pool));
            else if (e.kind == RecipeEntry.Kind.SMELTING) v = Math.max(
                1,
                Math.min(Craftability.available(e.cells[0], pool), 64));
            m = Integer.valueOf(v);
            maxSets.put(e, m);
        }
        return m.intValue();
    }

    /**
     * A recipe missing from the cache counts as not craftable, so no null unboxing happens before
     * the first refresh.
     */
    private boolean has(RecipeEntry e) {
        Boolean b = have.get(e);
        return b != null && b.booleanValue();
    }

    /** Current host can run the recipe. */
    private boolean atStation(RecipeEntry e) {
        // Crafting needs a host that crafts and a grid the recipe fits. Cauldron and special
        // recipes never count as at the station.
        switch (e.kind) {
            case CRAFTING:
                return host.crafts() && e.fitsGrid(host.gridSize);
            case SMELTING:
                return host.kind == CraftingHost.Kind.FURNACE;
            case BREWING:
                return host.kind == CraftingHost.Kind.BREWING;
            default:
                return false;
        }
    }

    /** Ingredients at hand and the current host can run the recipe. */
    private boolean makeableHere(RecipeEntry e) {
        return has(e) && atStation(e);
    }

    /** The station a recipe needs, or null for a 2x2 recipe in a crafting host. */
    private ItemStack stationFor(RecipeEntry e) {
        // A non-null result also makes graphicHeight() reserve a row under the arrow for the
        // station icon. Special recipes give null.
        switch (e.kind) {
            case CRAFTING:
                return e.fitsGrid(2) && host.crafts() ? null : tableIcon();
            case SMELTING:
                return furnaceIcon();
            case BREWING:
                return brewingIcon();
            case CAULDRON:
                return cauldronIcon();
            default:
                return null;
        }
    }

    private ItemStack tableIcon() {
        if (tableIcon == null) tableIcon = new ItemStack(Blocks.field_150462_ai);
        return tableIcon;
    }

    private ItemStack furnaceIcon() {
        if (furnaceIcon == null) furnaceIcon = new ItemStack(Blocks.field_150460_al);
        return furnaceIcon;
    }

    private ItemStack cauldronIcon() {
        if (cauldronIcon == null) cauldronIcon = new ItemStack(Items.field_151066_bu);
        return cauldronIcon;
    }

    private ItemStack brewingIcon() {
        if (brewingIcon == null) brewingIcon = new ItemStack(Items.field_151067_bt);
        return brewingIcon;
    }

    private ItemStack netherWart() {
        if (netherWart == null) netherWart = new ItemStack(Items.field_151075_bm);
        return netherWart;
    }

    private ItemStack waterBottle() {
        // Damage 0 selects the plain water bottle; brewsFromAwkward() uses the same item with
        // damage 16.
        if (waterBottle == null) waterBottle = new ItemStack(Items.field_151068_bn, 1, 0);
        return waterBottle;
    }

    /**
     * Main filter. It refreshes craftability, notices search text changes, and when dirty rebuilds
     * filtered and slots and keeps the page in range. It returns filtered, while the drawing and
     * hit-test code reads slots, which this call keeps current.
     */
    private List<RecipeEntry> visible() {
        refreshHave();

        String q = search == null ? "" : search.func_146179_b();
        // New text resets to the first page and is saved in RecipeBookState, so it survives
        // relayouts and new panels.
        if (!q.equals(RecipeBookState.search)) {
            RecipeBookState.search = q;
            RecipeBookState.page = 0;
            filterDirty = true;
        }

        if (!filterDirty) return filtered;
        filterDirty = false;

        // An empty query splits to one empty word, which matchesWords() skips, so everything in
        // the tab matches.
        String[] words = q.trim()
            .toLowerCase(Locale.ROOT)
            .split("\\s+");
        boolean searching = !q.trim()
            .isEmpty();

        List<RecipeEntry> r = new ArrayList<RecipeEntry>();
        // The secret test works like this: with no focus, a secret recipe shows only for a
        // non-empty query; with a focus, only for a RECIPES lookup, so a uses lookup never lists
        // it.
        for (RecipeEntry e : RecipeIndex.entries()) {
            /* Secret recipes show only while searching or looking up an item's recipes. */
            if (e.secret
                && (RecipeBookState.focus == RecipeBookState.Focus.NONE
                    ? !searching
                    : RecipeBookState.focus != RecipeBookState.Focus.RECIPES)) continue;
            // Three exclusive modes: a RECIPES focus keeps recipes that output the focused stack,
            // a USES focus keeps recipes that take it, and otherwise tab and search words both
            // apply. The tab and the search are therefore ignored while an item is focused.
            if (RecipeBookState.focus == RecipeBookState.Focus.RECIPES
                ? e.outputIndexOf(RecipeBookState.focusStack) < 0
                : RecipeBookState.focus == RecipeBookState.Focus.USES
                    ? !usesItem(e, RecipeBookState.focusStack)
                    : !inTab(e, RecipeBookState.tab) || !matchesWords(e, words)) continue;
            // Uses makeableHere(), so a recipe whose ingredients are all at hand but which this
            // host cannot run is still hidden.
            if (RecipeBookState.craftableOnly && !makeableHere(e)) continue;
            r.add(e);
        }
        filtered = r;
        slots = group(r);

        // pageCount() is at least 1, so the page ends up between 0 and pages - 1. With 43 slots
        // there are 2 pages, and page 5 becomes 1.
        int pages = pageCount();
        if (RecipeBookState.page >= pages) RecipeBookState.page = pages - 1;
        if (RecipeBookState.page < 0) RecipeBookState.page = 0;
        return filtered;
    }

    /** Makes the next {@link #visible()} filter again. */
    void invalidate() {
        filterDirty = true;
    }

    /**
     * Folds recipes that share a {@link RecipeEntry#groupKey} into one slot, in
     * the order the first of each group appears. Everything else is a group of one.
     */
    private static List<RecipeEntry[]> group(List<RecipeEntry> r) {
        // groups keeps first-seen order, and byKey finds the group for a key that was already
        // seen. An entry with a null key always starts its own group.
        List<List<RecipeEntry>> groups = new ArrayList<List<RecipeEntry>>();
        Map<String, List<RecipeEntry>> byKey = new HashMap<String, List<RecipeEntry>>();
        for (RecipeEntry e : r) {
            List<RecipeEntry> g = e.groupKey == null ? null : byKey.get(e.groupKey);
            if (g == null) {
                g = new ArrayList<RecipeEntry>(1);
                groups.add(g);
                if (e.groupKey != null) byKey.put(e.groupKey, g);
            }
            g.add(e);
        }
        // The order of the groups is the filter order of their first members, so folding never
        // reorders the book.
        List<RecipeEntry[]> r2 = new ArrayList<RecipeEntry[]>(groups.size());
        for (List<RecipeEntry> g : groups) {
            RecipeEntry[] a = g.toArray(new RecipeEntry[g.size()]);
            /* Variants with the same output are ordered by their first ingredient. */
            if (a.length > 1 && sameOutputs(a)) Arrays.sort(a, BY_FIRST_INGREDIENT);
            r2.add(a);
        }
        return r2;
    }

    /**
     * Sorts variants with no usable ingredient last, then by numeric item id, then by damage
     * value, so the order of a folded slot does not depend on the order of registration.
     */
    private static final Comparator<RecipeEntry> BY_FIRST_INGREDIENT = new Comparator<RecipeEntry>() {

        @Override
        public int compare(RecipeEntry a, RecipeEntry b) {
            ItemStack x = firstIngredient(a);
            ItemStack y = firstIngredient(b);
            // Both null gives 0, only x null gives 1 (x after y), and only y null gives -1.
            if (x == null || y == null) return x == null ? y == null ? 0 : 1 : -1;
            int byId = Integer.compare(Item.func_150891_b(x.func_77973_b()), Item.func_150891_b(y.func_77973_b()));
            return byId != 0 ? byId : Integer.compare(x.func_77960_j(), y.func_77960_j());
        }
    };

    /**
     * Skips null or empty cells and cells whose first option has no item, and returns the first
     * option of the first cell left.
     */
    private static ItemStack firstIngredient(RecipeEntry e) {
        for (ItemStack[] c : e.cells) if (c != null && c.length > 0 && c[0] != null && c[0].func_77973_b() != null)
            return c[0];
        return null;
    }

    /**
     * Every variant makes the same item and damage, and none carries a badge,
     * so the variants differ only in their ingredients.
     */
    private static boolean sameOutputs(RecipeEntry[] group) {
        // Expects at least one member. A badge on any member makes the result false, and then a
        // click opens the variant menu instead of filling the shown member right away.
        ItemStack first = group[0].output;
        for (RecipeEntry e : group) {
            if (e.badge != null) return false;
            if (e.output.func_77973_b() != first.func_77973_b() || e.output.func_77960_j() != first.func_77960_j())
                return false;
        }
        return true;
    }

    /** The variant's output, or its first ingredient when all variants share the output. */
    private static ItemStack variantIcon(RecipeEntry e, boolean byIngredient) {
        // When all variants share an output, the strip shows each one's first non-empty cell,
        // cycled, so they can be told apart; a recipe with no such cell falls back to its output.
        if (!byIngredient) return e.shownOutput(displayIndex(e));
        for (ItemStack[] cell : e.cells) if (cell != null && cell.length > 0) return RecipeIndex.cycled(cell);
        return e.output;
    }

    /** Makeable here beats craftable beats out of reach. */
    private int stateOf(RecipeEntry e) {
        // 0 can be made here, 1 has ingredients but needs another station, 2 lacks ingredients.
        return makeableHere(e) ? 0 : has(e) ? 1 : 2;
    }

    /**
     * What a slot shows for a group: one of the members in the best state,
     * rotating among them once a second.
     */
    private RecipeEntry shownMember(RecipeEntry[] group) {
        // Among members tied for the best state, picks by seconds since the epoch modulo their
        // count. With two members at state 0, even seconds show the first and odd seconds the
        // second. n is at least 1 because some member holds the minimum.
        if (group.length == 1) return group[0];
        int best = 2;
        for (RecipeEntry e : group) best = Math.min(best, stateOf(e));
        int n = 0;
        for (RecipeEntry e : group) if (stateOf(e) == best) ++n;
        int pick = (int) ((System.currentTimeMillis() / 1000L) % n);
        // The post-decrement makes pick count down over the qualifying members only, and the
        // member reached at zero is returned.
        for (RecipeEntry e : group) if (stateOf(e) == best && pick-- == 0) return e;
        return group[0];
    }

    /**
     * ALL and the item tabs leave out smelting and brewing, which have their own tabs, but include
     * cauldron and special recipes. BTB selects by the btb flag across every kind, smelting
     * included.
     */
    private static boolean inTab(RecipeEntry e, RecipeBookTab tab) {
        switch (tab) {
            case ALL:
                return e.kind != RecipeEntry.Kind.SMELTING && e.kind != RecipeEntry.Kind.BREWING;
            case FURNACE:
                return e.kind == RecipeEntry.Kind.SMELTING;
            case BREWING:
                return e.kind == RecipeEntry.Kind.BREWING;
            case BTB:
                return e.btb;
            default:
                return e.kind != RecipeEntry.Kind.SMELTING && e.kind != RecipeEntry.Kind.BREWING && e.tab == tab;
        }
    }

    /**
     * Every non-empty word must occur in searchName. The words are lowercased in visible(), and
     * searchName is compared as stored.
     */
    private static boolean matchesWords(RecipeEntry e, String[] words) {
        for (String w : words) if (!w.isEmpty() && !e.searchName.contains(w)) return false;
        return true;
    }

    /** Does the recipe take this item. */
    private static boolean usesItem(RecipeEntry e, ItemStack stack) {
        // A null focus stack matches nothing.
        if (stack == null) return false;
        /* Every cauldron recipe uses the cauldron. */
        if (e.kind == RecipeEntry.Kind.CAULDRON && stack.func_77973_b() == Items.field_151066_bu) return true;
        // Null cells are empty grid positions and are skipped.
        for (ItemStack[] c : e.cells) {
            if (c == null) continue;
            if (RecipeIndex.matchesCell(c, stack)) return true;
            /* Items without subtypes also match on the item alone. */
            for (ItemStack opt : c) if (opt.func_77973_b() == stack.func_77973_b() && !stack.func_77981_g())
                return true;
        }
        return false;
    }

    /**
     * Ceiling division with a minimum of 1: 0 slots give 1 page, 42 give 1, and 43 give 2.
     */
    private int pageCount() {
        return Math.max(1, (slots.size() + PER_PAGE - 1) / PER_PAGE);
    }

    /**
     * Returns an absolute slot index counting all pages, or -1. A forced hover is returned without
     * a range check, so callers compare the result against slots.size().
     */
    private int slotAt(int mx, int my) {
        /* A forced hover overrides the pointer. */
        if (RecipeBookState.forcedHover >= 0) return RecipeBookState.page * PER_PAGE + RecipeBookState.forcedHover;
        // An open variant menu hides hover on the grid beneath it.
        if (popup != null) return -1;
        int gx = mx - px - GRID_X;
        int gy = my - py - GRID_Y;
        // For example, a pointer 40 pixels right of and 20 below the grid origin gives column 2
        // and row 1, slot 9 on the page, plus page * 42.
        if (gx < 0 || gy < 0 || gx >= COLS * CELL || gy >= ROWS * CELL) return -1;
        int cx = gx / CELL;
        int cy = gy / CELL;
        int i = RecipeBookState.page * PER_PAGE + cy * COLS + cx;
        return i < slots.size() ? i : -1;
    }

    /**
     * Splits members into ceil(n/7) rows and spreads them evenly across the columns. With 9
     * members that is 2 rows of 5, so the menu is 5 * 18 + 8 = 98 wide and 44 tall, 4 pixels of
     * padding on each side.
     */
    private void openPopup(RecipeEntry[] group, int slotX, int slotY) {
        popup = group;
        int rows = (group.length + COLS - 1) / COLS;
        popupCols = (group.length + rows - 1) / rows;
        int w = popupCols * CELL + 8;
        int h = rows * CELL + 8;

        // Centred on the slot but clamped to 4 pixels inside the panel edges.
        popupX = Math.max(px + 4, Math.min(px + PANEL_W - 4 - w, slotX + CELL / 2 - w / 2));
        popupY = slotY + CELL + 1;
        // Opens below the slot unless it would come within 4 pixels of the panel bottom; then it
        // opens above.
        if (popupY + h > py + PANEL_H - 4) popupY = slotY - h - 1;
        popupAnchorX = slotX + CELL / 2;
        popupAnchorY = slotY + CELL / 2;
        // Restarts the grow animation and the hover delay.
        popupOpened = System.currentTimeMillis();
    }

    void closePopup() {
        popup = null;
    }

    void syncKeyRepeat() {
        /* Key repeat only while the search field has focus. */
        Keyboard.enableRepeatEvents(search != null && search.func_146206_l());
    }

    private int popupWidth() {
        return popupCols * CELL + 8;
    }

    /**
     * Rows are recomputed from popupCols; for 9 members and 5 columns that is 2 rows, so a height
     * of 44.
     */
    private int popupHeight() {
        return ((popup.length + popupCols - 1) / popupCols) * CELL + 8;
    }

    /** Which variant of the open group is under the pointer, or -1. */
    private int popupMemberAt(int mx, int my) {
        // There is no bottom-edge test: a row past the last one yields an index of at least
        // popup.length, which the last line rejects.
        if (popup == null) return -1;
        int gx = mx - popupX - 4;
        int gy = my - popupY - 4;
        if (gx < 0 || gy < 0 || gx >= popupCols * CELL) return -1;
        int i = (gy / CELL) * popupCols + gx / CELL;
        return i < popup.length ? i : -1;
    }

    private boolean isOverPopup(int mx, int my) {
        return popup != null && mx >= popupX
            && mx < popupX + popupWidth()
            && my >= popupY
            && my < popupY + popupHeight();
    }

    /** The menu of the variants folded into one slot. */
    private void drawPopup(int mx, int my) {
        /* Dims the grid behind the menu. */
        func_73734_a(px + 4, py + GRID_Y - 2, px + PANEL_W - 4, py + GRID_Y + ROWS * CELL + 2, 0x60000000);

        /* Grows out of the slot that opened it. */
        float t = Math.min(1f, (System.currentTimeMillis() - popupOpened) / 90f);
        // Quadratic ease-out, mapped to a scale from 0.6 to 1. At 45 ms, t is 0.5, the ease is
        // 0.75, and the menu is drawn at 0.9 size.
        float ease = 1f - (1f - t) * (1f - t);
        ease = 0.6f + 0.4f * ease;

        // Translate, scale and translate back, so the scaling is centred on the opening slot and
        // not on the screen origin.
        GL11.glPushMatrix();
        GL11.glTranslatef(popupAnchorX, popupAnchorY, 0f);
        GL11.glScalef(ease, ease, 1f);
        GL11.glTranslatef(-popupAnchorX, -popupAnchorY, 0f);

        float savedZ = items.field_77023_b;
        // Z 200 lifts the menu items above the grid items drawn at 100; the finally block restores
        // the old value.
        items.field_77023_b = 200f;
        try {
            drawBox(popupX, popupY, popupWidth(), popupHeight(), BG);
            /* No hover until the menu has finished growing. */
            int hovered = t >= 1f ? popupMemberAt(mx, my) : -1;
            // Three passes, as in drawBook: slot frames and tints, then items, then markers. No
            // frame then paints over a neighbour's item.
            for (int i = 0; i < popup.length; ++i) {
                int cx = popupX + 4 + (i % popupCols) * CELL;
                int cy = popupY + 4 + (i / popupCols) * CELL;
                drawSlot(cx, cy);
                int tint = tintFor(popup[i]);
                if (tint != 0) func_73734_a(cx + 1, cy + 1, cx + CELL - 1, cy + CELL - 1, tint);
            }
            for (int i = 0; i < popup.length; ++i) {
                int cx = popupX + 4 + (i % popupCols) * CELL;
                int cy = popupY + 4 + (i / popupCols) * CELL;
                drawItem(popup[i].shownOutput(displayIndex(popup[i])), cx + 1, cy + 1, null);
            }
            for (int i = 0; i < popup.length; ++i) {
                int cx = popupX + 4 + (i % popupCols) * CELL;
                int cy = popupY + 4 + (i / popupCols) * CELL;
                if (popup[i].btb) {
                    // The two-square marker for a btb recipe, in the top-right corner of the slot.
                    func_73734_a(cx + CELL - 5, cy + 1, cx + CELL - 1, cy + 5, 0xFF6A4400);
                    func_73734_a(cx + CELL - 4, cy + 2, cx + CELL - 2, cy + 4, 0xFFFFC020);
                }
                drawBadge(popup[i].badge, cx + 1, cy + 1);
                if (i == hovered) func_73734_a(cx + 1, cy + 1, cx + CELL - 1, cy + CELL - 1, 0x80FFFFFF);
            }
        } finally {
            items.field_77023_b = savedZ;
            GL11.glPopMatrix();
        }
    }

    /**
     * Which output of a multi-output recipe to show: the focused item where it
     * applies, otherwise the cycling index.
     */
    private static int displayIndex(RecipeEntry e) {
        // Recipes with a single output always show index 0.
        if (e.outputs == null) return 0;
        ItemStack focus = RecipeBookState.focusStack;
        // In a RECIPES lookup the slot shows the output that was looked up, when this recipe makes
        // it.
        if (RecipeBookState.focus == RecipeBookState.Focus.RECIPES) {
            int i = e.outputIndexOf(focus);
            if (i >= 0) return i;
        } else if (RecipeBookState.focus == RecipeBookState.Focus.USES && e.syncCell >= 0) {
            /* The ingredient being looked up shows as itself. */
            ItemStack[] cell = e.cells[e.syncCell];
            // Pairs option i of the synced cell with output i, bounded by both lengths, so the
            // output shown is the one made from the looked-up ingredient.
            for (int i = 0; i < cell.length && i < e.outputs.length; ++i)
                if (RecipeIndex.matches(cell[i], focus)) return i;
        }
        // Without a focus match, the recipe's own cycle picks the output.
        return e.cycleIndex();
    }

    /**
     * The ingredient a cell shows: synced cells follow the output index,
     * the rest cycle on their own.
     */
    private static ItemStack shownCell(RecipeEntry e, int c, int displayIndex) {
        ItemStack[] cell = e.cells[c];
        // A synced cell shows the option with the same index as the output shown, so the
        // ingredient and result change together; an index past the cell's end falls back to
        // cycling.
        if ((c == e.syncCell || c == e.alsoSyncCell) && displayIndex < cell.length) return cell[displayIndex];
        /* A cauldron cell never shows the item the recipe produces. */
        if (e.kind == RecipeEntry.Kind.CAULDRON)
            return RecipeIndex.cycledExcept(cell, e.shownOutput(displayIndex));
        return RecipeIndex.cycled(cell);
    }

    /**
     * Background pass. In overlay mode only the ghosts are drawn here, because the book has to be
     * painted over the container later, in drawForeground.
     */
    void drawBackground(int mx, int my) {
        GL11.glColor4f(1f, 1f, 1f, 1f);
        // The finally block restores z 0 and white colour, even when something inside throws.
        items.field_77023_b = 100f;
        try {
            /* In overlay mode the panel itself is drawn in the foreground pass. */
            if (overlaying()) {
                drawGhost();
            } else {
                drawBackgroundInner(mx, my);
            }
        } finally {
            items.field_77023_b = 0f;
            GL11.glColor4f(1f, 1f, 1f, 1f);
        }
    }

    /** Overlay mode: covers the container with a blank box and draws the book over it. */
    private void drawOverlay(int mx, int my) {
        // Clears depth so nothing the container drew earlier can hide the cover box or the book.
        GL11.glClear(GL11.GL_DEPTH_BUFFER_BIT);
        GL11.glEnable(GL11.GL_DEPTH_TEST);
        GL11.glDisable(GL11.GL_LIGHTING);
        RenderHelper.func_74518_a();
        GL11.glColor4f(1f, 1f, 1f, 1f);
        items.field_77023_b = 100f;
        try {
            // MIN_VALUE coordinates match no hit box, so nothing lights up while the book is
            // sliding.
            boolean live = settled();
            beginClip();
            try {
                GuiContainerAccess acc = access();
                // Blanks the whole container rectangle before the book is drawn over it.
                drawBox(acc.btb$getGuiLeft(), acc.btb$getGuiTop(), acc.btb$getXSize(), acc.btb$getYSize(), BG);
                drawBook(live ? mx : Integer.MIN_VALUE, live ? my : Integer.MIN_VALUE);
            } finally {
                endClip();
            }
            // Drawn after the clip ends, so the button stays fully visible while the book slides.
            drawBookButton(mx, my);
        } finally {
            items.field_77023_b = 0f;
            GL11.glColor4f(1f, 1f, 1f, 1f);
        }
    }

    /**
     * Once the book is fully closed an overlay-side panel stops covering the container, and
     * drawing goes back to the background pass.
     */
    private boolean overlaying() {
        return side == Side.OVERLAY && shown > 0f;
    }

    /**
     * Whether the book lies where the inventory draws its potion effects: open on the left, with
     * the container moved aside. Effects gained after the layout would then be drawn across the
     * book, so the inventory leaves them out while it is open.
     */
    boolean drawsEffects() {
        return side == Side.LEFT && shown > 0f;
    }

    /**
     * Builds a new book stack every call and draws it over the blank button.
     */
    private void drawBookButton(int mx, int my) {
        bookButton.func_146112_a(mc, mx, my);
        drawItem(new ItemStack(Items.field_151122_aG), bookButton.field_146128_h + 2, bookButton.field_146129_i + 2, null);
        /* Marks the button while the book is open. */
        if (RecipeBookState.open) {
            drawBookMark(bookButton.field_146128_h, bookButton.field_146129_i);
        }
    }

    /** For tests: the coordinates a click on the book button would arrive with. */
    int[] bookButtonForTest() {
        return new int[] { bookButton.field_146128_h, bookButton.field_146129_i };
    }

    /** For tests: the container rectangle. */
    int[] containerForTest() {
        GuiContainerAccess acc = access();
        return new int[] { acc.btb$getGuiLeft(), acc.btb$getGuiTop(), acc.btb$getXSize(), acc.btb$getYSize() };
    }

    /**
     * Used only in overlay mode, where clicks on the covered container are swallowed.
     */
    private boolean isOverContainer(int mx, int my) {
        GuiContainerAccess acc = access();
        int left = acc.btb$getGuiLeft();
        int top = acc.btb$getGuiTop();
        return mx >= left && mx < left + acc.btb$getXSize()
            && my >= top
            && my < top + acc.btb$getYSize();
    }

    /**
     * Order: book button, then the clipped book, then ghosts last, so ghosts over the container's
     * slots are never hidden by the panel.
     */
    private void drawBackgroundInner(int mx, int my) {
        drawBookButton(mx, my);

        // Fully closed: only the ghosts still need drawing.
        if (shown <= 0f) {
            drawGhost();
            return;
        }

        /* No hover while the book is still moving. */
        int hx = settled() ? mx : Integer.MIN_VALUE;
        int hy = settled() ? my : Integer.MIN_VALUE;

        beginClip();
        try {
            drawBook(hx, hy);
        } finally {
            endClip();
        }

        drawGhost();
    }

    private void drawBook(int mx, int my) {
        // Refreshes craftability and the slots before anything is drawn.
        visible();
        List<RecipeEntry[]> groups = slots;

        RecipeBookTab[] tabs = RecipeBookTab.values();

        /* While an item is focused no tab is drawn as selected. */
        boolean focusing = RecipeBookState.focus != RecipeBookState.Focus.NONE;
        // Unselected tabs are drawn before the panel body so the body covers their inner edges;
        // the selected tab is drawn after it, on top.
        for (int i = 0; i < tabs.length; ++i) {
            if (focusing || tabs[i] != RecipeBookState.tab) drawBox(tabX(i, false), tabY(i), TAB_W, TAB_H, TAB_IDLE);
        }

        drawBox(px, py, PANEL_W, PANEL_H, BG);

        if (!focusing) {
            int ti = RecipeBookState.tab.ordinal();
            int ax = tabX(ti, true);
            // One pixel wider than the others, matching its 1-pixel shift toward the panel.
            drawBox(ax, tabY(ti), TAB_W + 1, TAB_H, BG);
            /* Merge the active tab's inner edge into the panel so it looks
             * attached. */
            if (side == Side.RIGHT) func_73734_a(px + PANEL_W - TAB_OVERLAP - 1, tabY(ti) + 2, px + PANEL_W, tabY(ti) + TAB_H - 2, BG);
            else func_73734_a(px, tabY(ti) + 2, px + TAB_OVERLAP + 2, tabY(ti) + TAB_H - 2, BG);
        }

        /* The focused item replaces the search field in the top strip. */
        if (focusing) drawFocusHeader(mx, my);
        else {
            // The text turns red only when a non-empty query left no slots.
            boolean noMatch = groups.isEmpty() && !search.func_146179_b()
                .isEmpty();
            search.func_146193_g(noMatch ? 0xFF6060 : 0xE0E0E0);
            search.func_146194_f();
            if (search.func_146179_b()
                .isEmpty() && !search.func_146206_l()) drawMagnifier(px + GRID_X + 4, py + 13);
        }

        filterButton.func_146112_a(mc, mx, my);
        drawItem(tableIcon(), filterButton.field_146128_h + 2, filterButton.field_146129_i + 2, null);
        // The check mark sits on the lower right of the table icon while craftable-only is on.
        if (RecipeBookState.craftableOnly) drawCheck(filterButton.field_146128_h + 12, filterButton.field_146129_i + 12);

        // Absolute index of the page's first slot; hovered is compared against first + i below.
        int first = RecipeBookState.page * PER_PAGE;
        int hovered = slotAt(mx, my);

        /* Picked once per frame so every pass below shows the same member. */
        RecipeEntry[] onPage = new RecipeEntry[PER_PAGE];
        // Picked once per frame so every pass below shows the same member.
        for (int i = 0; i < PER_PAGE && first + i < groups.size(); ++i)
            onPage[i] = shownMember(groups.get(first + i));

        /* Slots first, then icons, so that no slot frame paints over another
         * slot's item. */
        for (int i = 0; i < PER_PAGE; ++i) {
            // Draws all 42 frames even on a short last page; only filled slots get a tint.
            int cx = px + GRID_X + (i % COLS) * CELL;
            int cy = py + GRID_Y + (i / COLS) * CELL;
            drawSlot(cx, cy);

            if (onPage[i] != null) {
                int tint = tintFor(onPage[i]);
                if (tint != 0)
                    func_73734_a(cx + 1, cy + 1, cx + CELL - 1, cy + CELL - 1, tint);
            }
        }

        // Page slots fill in order, so the first empty entry ends the item and marker passes.
        for (int i = 0; i < PER_PAGE && onPage[i] != null; ++i) {
            RecipeEntry e = onPage[i];
            ItemStack output = e.shownOutput(displayIndex(e));
            drawItem(output, px + GRID_X + (i % COLS) * CELL + 1, py + GRID_Y + (i / COLS) * CELL + 1, null);
        }

        for (int i = 0; i < PER_PAGE && onPage[i] != null; ++i) {
            RecipeEntry e = onPage[i];
            int cx = px + GRID_X + (i % COLS) * CELL;
            int cy = py + GRID_Y + (i / COLS) * CELL;

            /* Cauldron recipes always, and smelting recipes while an item is
             * focused, carry a small station icon. */
            if (e.kind == RecipeEntry.Kind.CAULDRON || e.kind == RecipeEntry.Kind.SMELTING && focusing)
                drawSmallItem(stationFor(e), cx + 1, cy + 1);
            // Badges and markers are drawn after all items so they lie on top of them.
            drawBadge(e.badge, cx + 1, cy + 1);
            // The btb marker shows if any member of the fold has the flag, not only the member
            // shown.
            if (anyBtb(groups.get(first + i))) {
                func_73734_a(cx + CELL - 5, cy + 1, cx + CELL - 1, cy + 5, 0xFF6A4400);
                func_73734_a(cx + CELL - 4, cy + 2, cx + CELL - 2, cy + 4, 0xFFFFC020);
            }
            // Marks a slot that folds several recipes.
            if (groups.get(first + i).length > 1) drawStackMark(cx, cy);

            if (first + i == hovered) func_73734_a(cx + 1, cy + 1, cx + CELL - 1, cy + CELL - 1, 0x80FFFFFF);
        }

        // The enabled flags are set from the current page range every frame, before the buttons
        // draw.
        prevButton.field_146124_l = RecipeBookState.page > 0;
        nextButton.field_146124_l = RecipeBookState.page < pageCount() - 1;
        prevButton.func_146112_a(mc, mx, my);
        nextButton.func_146112_a(mc, mx, my);
        /* Feedback takes the place of the page number. */
        ItemStack[] feedback = RecipeBookState.activeFeedback();
        // The feedback row replaces the page number while RecipeBookState reports active feedback.
        if (feedback != null) drawFeedback(feedback);
        else {
            // Reads as page/pages, 1-based: "2/3" on the middle of three pages, centred under the
            // grid.
            String pageText = (RecipeBookState.page + 1) + "/" + pageCount();
            font.func_78276_b(pageText, px + PANEL_W / 2 - font.func_78256_a(pageText) / 2, py + 146, TEXT);
        }

        for (int i = 0; i < tabs.length; ++i) {
            boolean sel = !focusing && tabs[i] == RecipeBookState.tab;
            int ax = tabX(i, sel);
            // (26 - 16) / 2 centres the 16-pixel icon, then it moves 1 pixel toward the panel on
            // either side.
            int ix = ax + (TAB_W - 16) / 2 + (side == Side.RIGHT ? -1 : 1);

            drawItem(tabs[i].icon(), ix, tabY(i) + (TAB_H - 16) / 2, null);
        }

        // Drawn last, over the grid and tab icons.
        if (popup != null) drawPopup(mx, my);
    }

    private static boolean anyBtb(RecipeEntry[] group) {
        for (RecipeEntry e : group) if (e.btb) return true;
        return false;
    }

    /** Two small squares in the corner of a slot that holds several recipes. */
    private static void drawStackMark(int cx, int cy) {
        func_73734_a(cx + 4, cy + 10, cx + 9, cy + 15, 0xFF373737);
        func_73734_a(cx + 5, cy + 11, cx + 8, cy + 14, 0xFFD8D8D8);
        func_73734_a(cx + 2, cy + 12, cx + 7, cy + 17, 0xFF373737);
        func_73734_a(cx + 3, cy + 13, cx + 6, cy + 16, 0xFFFFFFFF);
    }

    /**
     * The focused item with an arrow to or from the table, plus the back and
     * close controls, where the search box sits otherwise.
     */
    private void drawFocusHeader(int mx, int my) {
        // A RECIPES lookup reads table, arrow, item at px + 10, 27 and 46; a USES lookup reads
        // item, arrow, table at px + 10, 30 and 50.
        boolean brings = RecipeBookState.focus == RecipeBookState.Focus.RECIPES;
        int y = py + 7;
        int slotX = focusSlotX();
        int tableX = brings ? px + GRID_X : px + 50;
        drawSlot(slotX, y);
        drawArrow(brings ? px + 27 : px + 30, y, ARROW_IDLE);
        drawItem(RecipeBookState.focusStack, slotX + 1, y + 1, null);
        drawItem(tableIcon(), tableX, y + 1, null);

        // The back arrow appears only while history holds an earlier lookup.
        if (!RecipeBookState.HISTORY.isEmpty()) drawBackArrow(px + 88, py + 9, mx, my);
        // px + 106. The click boxes for this cross and the back arrow are written out separately
        // in mouseClicked, so moving either drawing means changing those numbers too.
        drawCloseCross(px + PANEL_W - 41, py + 9, mx, my);
    }

    /** Shared between the header and its hitbox. */
    private int focusSlotX() {
        return RecipeBookState.focus == RecipeBookState.Focus.RECIPES ? px + 46 : px + GRID_X;
    }

    /** Feedback icons, centred under the grid. */
    private void drawFeedback(ItemStack[] stacks) {
        /* At most four icons. */
        int n = Math.min(4, stacks.length);
        // Centred under the grid: 3 icons start at px + 73 - 27 = px + 46. The row at py + 141
        // must match the hover test in drawForeground.
        int x0 = px + PANEL_W / 2 - n * CELL / 2;
        int y = py + 141;
        for (int i = 0; i < n; ++i) {
            drawSlot(x0 + i * CELL, y);
            func_73734_a(x0 + i * CELL + 1, y + 1, x0 + i * CELL + CELL - 1, y + CELL - 1, RecipeBookState.feedbackTint);
        }
        for (int i = 0; i < n; ++i) drawItem(stacks[i], x0 + i * CELL + 1, y + 1, null);
    }

    /** Slot tint: special recipe, missing ingredients, or wrong station. */
    private int tintFor(RecipeEntry e) {
        // The checks run in order: special, then missing ingredients, then wrong station. A recipe
        // with missing ingredients at the wrong station shows the missing tint.
        if (e.kind == RecipeEntry.Kind.SPECIAL) return TINT_SPECIAL;
        if (!has(e)) return TINT_MISSING;
        if (!atStation(e)) return TINT_STATION;
        return 0;
    }

    /**
     * Ghost items in the host's empty slots for the last recipe that could not
     * be filled; dropped once the grid changes.
     */
    private void drawGhost() {
        // Refreshes pool so the red marks on missing ghost ingredients use current counts.
        refreshHave();
        if (host.kind == CraftingHost.Kind.FURNACE) {
            drawFurnaceGhost();
            return;
        }
        if (host.kind == CraftingHost.Kind.BREWING) {
            drawBrewingGhost();
            return;
        }
        RecipeEntry ghost = RecipeBookState.ghost;
        if (ghost == null || !host.crafts()) return;
        // Any change to the grid since the failed fill drops the ghost, and nothing is drawn this
        // frame.
        if (host.gridSignature() != RecipeBookState.ghostGridSignature) {
            RecipeBookState.ghost = null;
            return;
        }

        int left = access().btb$getGuiLeft();
        int top = access().btb$getGuiTop();

        /* Shapeless recipes fill the grid in order, shaped ones keep their layout. */
        int j = 0;
        // Shapeless cells go to slot 0, 1, 2 in the order of their non-empty cells. Shaped cells
        // keep row and column: with width 2 in a 3-wide grid, cell 3 (row 1, column 1) goes to
        // slot 1 * 3 + 1 = 4.
        for (int i = 0; i < ghost.cells.length; ++i) {
            if (ghost.cells[i] == null || ghost.cells[i].length == 0) continue;
            int idx = ghost.shapeless ? j++ : i / ghost.width * host.gridSize + i % ghost.width;
            // Cells that map past the host's grid are skipped.
            if (idx >= host.grid.size()) continue;
            Slot s = host.grid.get(idx);
            // Filled slots are left alone, so real items never get a ghost over them.
            if (s.func_75216_d()) continue;

            int x = left + s.field_75223_e;
            int y = top + s.field_75221_f;
            drawItem(RecipeIndex.cycled(ghost.cells[i]), x, y, null);
            // The grey overlay fades the ghost so it reads differently from a real item.
            func_73734_a(x, y, x + 16, y + 16, 0x908B8B8B);

            /* Red where the inventory lacks the ingredient. */
            if (!pool.contains(ghost.cells[i]))
                func_73734_a(x, y, x + 16, y + 16, 0x50FF0000);
        }

        // The output ghost appears only while the result slot is empty.
        if (host.result != null && !host.result.func_75216_d()) {
            int x = left + host.result.field_75223_e;
            int y = top + host.result.field_75221_f;
            drawItem(ghost.output, x, y, null);
            func_73734_a(x, y, x + 16, y + 16, 0x908B8B8B);
        }
    }

    private void drawFurnaceGhost() {
        int left = access().btb$getGuiLeft();
        int top = access().btb$getGuiTop();

        RecipeEntry ghost = RecipeBookState.ghost;
        // The smelting ghost is dropped on a grid change, but the fuel hint below still runs this
        // frame.
        if (ghost != null && host.gridSignature() != RecipeBookState.ghostGridSignature) {
            RecipeBookState.ghost = null;
            ghost = null;
        }
        if (ghost != null && ghost.kind == RecipeEntry.Kind.SMELTING) {
            if (!(host.input.func_75216_d())) {
                int x = left + host.input.field_75223_e;
                int y = top + host.input.field_75221_f;
                drawItem(RecipeIndex.cycled(ghost.cells[0]), x, y, null);
                func_73734_a(x, y, x + 16, y + 16, 0x908B8B8B);
                if (!pool.contains(ghost.cells[0])) func_73734_a(x, y, x + 16, y + 16, 0x50FF0000);
            }

            if (host.result != null && !host.result.func_75216_d()) {
                int x = left + host.result.field_75223_e;
                int y = top + host.result.field_75221_f;
                drawItem(ghost.output, x, y, null);
                func_73734_a(x, y, x + 16, y + 16, 0x908B8B8B);
            }
        }

        /* After a smelting recipe was filled, hint at the empty fuel slot. */
        if (RecipeBookState.fuelHint && host.fuel != null) {
            // Placing any fuel ends the hint for good, until the next smelting activate() sets it
            // again.
            if (host.fuel.func_75216_d()) {
                RecipeBookState.fuelHint = false;
                return;
            }
            // A furnace that is already burning needs no fuel hint this frame.
            if (host.burning()) return;
            // The hint needs something to smelt: a real input or the input ghost.
            if (!(host.input.func_75216_d() || ghost != null)) return;

            int x = left + host.fuel.field_75223_e;
            int y = top + host.fuel.field_75221_f;
            drawItem(cycledFuel(), x, y, null);
            func_73734_a(x, y, x + 16, y + 16, 0x908B8B8B);
            // Red when neither the fuel slot nor anything in the pool can burn.
            if (!hasFuel) func_73734_a(x, y, x + 16, y + 16, 0x50FF0000);
        }
    }

    private void drawBrewingGhost() {
        RecipeEntry ghost = RecipeBookState.ghost;
        if (ghost == null || ghost.kind != RecipeEntry.Kind.BREWING) return;
        if (host.gridSignature() != RecipeBookState.ghostGridSignature) {
            RecipeBookState.ghost = null;
            return;
        }
        int left = access().btb$getGuiLeft();
        int top = access().btb$getGuiTop();

        // cells[0] is the ingredient slot, and cells[1] the base is ghosted into every empty
        // bottle slot.
        drawGhostSlot(host.input, ghost.cells[0], left, top);
        for (Slot bottle : host.bottles) drawGhostSlot(bottle, ghost.cells[1], left, top);
    }

    /**
     * Same look as the crafting ghost: the cycled item, a grey fade, and red when the pool lacks
     * the cell.
     */
    private void drawGhostSlot(Slot slot, ItemStack[] cell, int left, int top) {
        if (slot.func_75216_d()) return;
        int x = left + slot.field_75223_e;
        int y = top + slot.field_75221_f;
        drawItem(RecipeIndex.cycled(cell), x, y, null);
        func_73734_a(x, y, x + 16, y + 16, 0x908B8B8B);
        if (!pool.contains(cell)) func_73734_a(x, y, x + 16, y + 16, 0x50FF0000);
    }

    /** Cycles through the known fuels once a second. */
    private static ItemStack cycledFuel() {
        ItemStack[] fuels = RecipeIndex.fuels();
        if (fuels.length == 0) return null;
        return fuels[(int) ((System.currentTimeMillis() / 1000L) % fuels.length)];
    }

    /**
     * Foreground pass. In overlay mode it paints the whole book first, then shows at most one
     * tooltip; the first match in this order wins: book button, menu member, grid slot, focused
     * item, feedback icon, filter button, tab.
     */
    void drawForeground(int mx, int my) {
        if (overlaying()) {
            drawOverlay(mx, my);
        }
        if (bookButton.func_146116_c(mc, mx, my)) {
            List<String> lines = new ArrayList<String>();
            lines.add(I18n.func_135052_a("btb.recipebook.title"));
            lines.add(
                EnumChatFormatting.GRAY + I18n.func_135052_a("btb.recipebook.button.hint"));
            drawTextTooltip(lines, mx, my);
            return;
        }

        // Apart from the book button, no tooltip appears while the book slides.
        if (!settled()) return;

        if (popup != null) {
            int mi = popupMemberAt(mx, my);
            // Member tooltips wait for the same 90 ms as the grow animation. While the menu is
            // open, nothing below it gets a tooltip.
            if (mi >= 0 && System.currentTimeMillis() - popupOpened >= 90L) drawRecipeTooltip(popup[mi], mx, my, null);
            return;
        }

        int hovered = slotAt(mx, my);
        if (hovered >= 0 && hovered < slots.size()) {
            RecipeEntry[] group = slots.get(hovered);
            // Folded slots pass their members, so the tooltip adds the variant strip.
            drawRecipeTooltip(shownMember(group), mx, my, group.length > 1 ? group : null);
            return;
        }

        /* The focused item in the header. */
        if (RecipeBookState.focus != RecipeBookState.Focus.NONE && RecipeBookState.focusStack != null) {
            int fx = focusSlotX();
            int fy = py + 7;
            if (mx >= fx && mx < fx + CELL && my >= fy && my < fy + CELL) {
                drawTextTooltip(itemLines(RecipeBookState.focusStack), mx, my);
                return;
            }
        }

        /* The feedback icons. */
        ItemStack[] feedback = RecipeBookState.activeFeedback();
        // Same row and centring as drawFeedback; (mx - rx) / 18 picks the icon under the pointer.
        if (feedback != null && my >= py + 141 && my < py + 141 + CELL) {
            int n = Math.min(4, feedback.length);
            int rx = px + PANEL_W / 2 - n * CELL / 2;
            if (mx >= rx && mx < rx + n * CELL) {
                drawTextTooltip(itemLines(feedback[(mx - rx) / CELL]), mx, my);
                return;
            }
        }

        if (filterButton.func_146116_c(mc, mx, my)) {
            List<String> lines = new ArrayList<String>();
            lines.add(
                I18n.func_135052_a(
                    RecipeBookState.craftableOnly ? "btb.recipebook.filter.on" : "btb.recipebook.filter.off"));
            drawTextTooltip(lines, mx, my);
            return;
        }

        RecipeBookTab[] tabs = RecipeBookTab.values();
        for (int i = 0; i < tabs.length; ++i) {
            int ax = tabX(i, false);
            // Tabs answer only where they stick out past the panel body.
            if (mx >= ax && mx < ax + TAB_W && my >= tabY(i) && my < tabY(i) + TAB_H && !isInsidePanelBody(mx)) {

                List<String> lines = new ArrayList<String>();
                lines.add(
                    I18n.func_135052_a("btb.recipebook.tab." + tabs[i].key));
                drawTextTooltip(lines, mx, my);
                return;
            }
        }
    }

    /**
     * Prefixes the display name with the formatting from func_77953_t(), as the title of
     * drawRecipeTooltip does.
     */
    private static List<String> itemLines(ItemStack stack) {
        List<String> lines = new ArrayList<String>();
        lines.add(stack.func_77953_t().field_77937_e + RecipeIndex.safeName(stack));
        return lines;
    }

    /** Tabs only answer where they stick out of the panel body. */
    private boolean isInsidePanelBody(int mx) {
        return mx >= px && mx < px + PANEL_W;
    }

    /**
     * Name, item info, the recipe graphic, a note, the variant strip and any
     * cauldron routes to the same item.
     */
    private void drawRecipeTooltip(RecipeEntry e, int mx, int my, RecipeEntry[] variants) {
        // Measures every part first (name, item info, graphic, note, variant strip, cauldron
        // routes), then places the box, then draws the parts in the same order, so the two passes
        // must add the same heights.
        int index = displayIndex(e);
        ItemStack out = e.shownOutput(index);
        String name = out.func_77953_t().field_77937_e + RecipeIndex.safeName(out);
        String note = e.noteKey == null ? null
            : EnumChatFormatting.DARK_AQUA + I18n.func_135052_a(e.noteKey);
        // A cauldron recipe lists no other cauldron routes; any other recipe lists the cauldron
        // recipes that also make its shown output.
        List<RecipeEntry> others = e.kind == RecipeEntry.Kind.CAULDRON ? Collections.<RecipeEntry>emptyList()
            : RecipeIndex.cauldronRoutesTo(out);
        // Special recipes and recipes with no cells show no graphic, only text.
        boolean graphic = e.kind != RecipeEntry.Kind.SPECIAL && e.cells.length > 0;

        // Seven pixels are reserved for the btb dot drawn after the name.
        int width = font.func_78256_a(name) + (e.btb ? 7 : 0);
        int height = 10;
        List<String> info = new ArrayList<String>();
        if (e.showItemInfo) {
            for (String line : RecipeIndex.itemLines(out))
                info.add(line.startsWith("\u00a7") ? line : EnumChatFormatting.GRAY + line);
        }
        for (String line : info) width = Math.max(width, font.func_78256_a(line));
        height += info.size() * 10;
        if (graphic) {
            width = Math.max(width, graphicWidth(e));
            height += 2 + graphicHeight(e);
        }
        if (note != null) {
            width = Math.max(width, font.func_78256_a(note));
            height += 12;
        }
        // The strip wraps at 8 columns: 10 variants give 8 columns and 2 rows.
        int stripCols = variants == null ? 0 : Math.min(8, variants.length);
        int stripRows = variants == null ? 0 : (variants.length + stripCols - 1) / stripCols;
        if (variants != null) {
            width = Math.max(width, stripCols * CELL);
            height += 5 + stripRows * CELL;
        }
        for (RecipeEntry other : others) {
            width = Math.max(width, graphicWidth(other));
            height += 7 + graphicHeight(other);
        }

        // Opens right of the pointer and flips left if it would pass the screen edge, then is
        // pushed up from the bottom and clamped 6 pixels from the top and left.
        int x = mx + 12;
        int y = my - 12;
        if (x + width + 6 > gui.field_146294_l) x = mx - 16 - width;
        if (y + height + 6 > gui.field_146295_m) y = gui.field_146295_m - height - 6;
        if (y < 6) y = 6;
        if (x < 6) x = 6;

        // Flat 2D state for the box and text, with depth testing off so the tooltip covers
        // everything.
        GL11.glDisable(GL12.GL_RESCALE_NORMAL);
        RenderHelper.func_74518_a();
        GL11.glDisable(GL11.GL_LIGHTING);
        GL11.glDisable(GL11.GL_DEPTH_TEST);
        drawTooltipBox(x, y, width, height);
        font.func_78261_a(name, x, y, 0xFFFFFF);
        if (e.btb) {
            int dot = x + font.func_78256_a(name) + 3;
            func_73734_a(dot, y + 1, dot + 4, y + 5, 0xFF6A4400);
            func_73734_a(dot + 1, y + 2, dot + 3, y + 4, 0xFFFFC020);
        }
        int ty = y + 10;
        for (String line : info) {
            font.func_78261_a(line, x, ty, 0xFFFFFF);
            ty += 10;
        }
        if (graphic) {
            /* With shift held, show the count a shift-click would make. */
            boolean shift = GuiScreen.func_146272_n() || RecipeBookState.forcedShift;
            // The multiplied output appears only when the recipe can be made here, matching what a
            // shift-click would fill.
            int sets = shift && makeableHere(e) ? shiftCount(e) : 1;
            drawGraphic(e, x, ty + 2, index, sets);
            ty += 2 + graphicHeight(e);
        }
        if (note != null) {
            font.func_78261_a(note, x, ty + 2, 0xFFFFFF);
            ty += 12;
        }
        if (variants != null) {
            int sy = ty + 5;
            for (int i = 0; i < variants.length; ++i) {
                int sx = x + (i % stripCols) * CELL;
                int cy = sy + (i / stripCols) * CELL;
                drawSlot(sx, cy);
                int tint = tintFor(variants[i]);
                if (tint != 0) func_73734_a(sx + 1, cy + 1, sx + CELL - 1, cy + CELL - 1, tint);
            }
            // Clears depth so the strip items draw over the tooltip box at z 300.
            GL11.glClear(GL11.GL_DEPTH_BUFFER_BIT);
            items.field_77023_b = 300f;
            // Decided once for the whole strip, so either every variant shows its output or every
            // variant shows its first ingredient.
            boolean byIngredient = sameOutputs(variants);
            for (int i = 0; i < variants.length; ++i) {
                ItemStack icon = variantIcon(variants[i], byIngredient);
                int sx = x + (i % stripCols) * CELL;
                int cy = sy + (i / stripCols) * CELL;
                drawItem(icon, sx + 1, cy + 1, "");
                drawBadge(variants[i].badge, sx + 1, cy + 1);
            }
            items.field_77023_b = 0f;
            GL11.glDisable(GL11.GL_DEPTH_TEST);
            /* Outline the variant the tooltip describes. */
            for (int i = 0; i < variants.length; ++i) {
                // Outlines only the member the tooltip describes, matched by identity.
                if (variants[i] != e) continue;
                int sx = x + (i % stripCols) * CELL;
                int cy = sy + (i / stripCols) * CELL;
                func_73734_a(sx, cy, sx + CELL, cy + 1, LIGHT);
                func_73734_a(sx, cy + CELL - 1, sx + CELL, cy + CELL, LIGHT);
                func_73734_a(sx, cy, sx + 1, cy + CELL, LIGHT);
                func_73734_a(sx + CELL - 1, cy, sx + CELL, cy + CELL, LIGHT);
            }
            ty = sy + stripRows * CELL;
        }
        for (RecipeEntry other : others) {
            func_73734_a(x, ty + 3, x + width, ty + 4, 0x60FFFFFF);
            // Pins the route to the output the tooltip is about, or to index 0 when that route
            // lacks it.
            int pinned = Math.max(0, other.outputIndexOf(out));
            drawGraphic(other, x, ty + 7, pinned, 1);
            ty += 7 + graphicHeight(other);
        }
        GL11.glEnable(GL11.GL_DEPTH_TEST);
    }

    /**
     * Grid, 26 pixels for the arrow gap, then the output slot. A 3-wide recipe gives 54 + 26 + 18
     * = 98, plus 44 with the awkward prefix.
     */
    private static int graphicWidth(RecipeEntry e) {
        int width = Math.max(1, e.width) * CELL + 26 + CELL;
        if (brewsFromAwkward(e)) width += BREW_PREFIX;
        return width;
    }

    /** A brewing recipe whose base is the awkward potion (water bottle damage 16). */
    private static boolean brewsFromAwkward(RecipeEntry e) {
        // Matches when any option in the base cell is the water-bottle item with damage 16.
        if (e.kind != RecipeEntry.Kind.BREWING || e.cells.length < 2 || e.cells[1] == null) return false;
        for (ItemStack base : e.cells[1])
            if (base != null && base.func_77973_b() == Items.field_151068_bn && base.func_77960_j() == 16) return true;
        return false;
    }

    private static int gridHeight(RecipeEntry e) {
        // Smelting always takes three rows: input, flame, fuel.
        return e.kind == RecipeEntry.Kind.SMELTING ? 3 * CELL : Math.max(1, e.height) * CELL;
    }

    private int graphicHeight(RecipeEntry e) {
        // Fixed at 56 for brewing: the 22-pixel row offset plus a slot, plus the station icon row.
        if (e.kind == RecipeEntry.Kind.BREWING) return 56;
        int gridH = gridHeight(e);
        if (stationFor(e) == null) return gridH;
        /* Room for the station icon under the arrow. */
        int arrowY = (gridH - CELL) / 2;
        // A 1-high recipe needing a table gives max(18, 0 + 16 + 18) = 34; a 3-high one gives
        // max(54, 18 + 34) = 54, since the icon already fits beside the grid.
        return Math.max(gridH, arrowY + 16 + CELL);
    }

    private void drawGraphic(RecipeEntry e, int x, int y, int index, int sets) {
        // Smelting and brewing have their own layouts; crafting, cauldron and special recipes use
        // the grid layout below.
        if (e.kind == RecipeEntry.Kind.SMELTING) {
            drawSmeltingGraphic(e, x, y, sets);
            return;
        }
        if (e.kind == RecipeEntry.Kind.BREWING) {
            drawBrewingGraphic(e, x, y);
            return;
        }
        int gridW = Math.max(1, e.width) * CELL;
        int gridH = Math.max(1, e.height) * CELL;
        // The arrow and output are centred on the grid's height; the station icon sits 16 pixels
        // under the arrow.
        int ay = y + (gridH - CELL) / 2;
        int ax = x + gridW + 4;
        int ox = x + gridW + 26;
        ItemStack station = stationFor(e);
        boolean here = atStation(e);
        // Cells are laid out row by row, e.width per row, with empty cells still framed.
        for (int c = 0; c < e.cells.length; ++c) drawSlot(x + c % e.width * CELL, y + c / e.width * CELL);
        drawArrow(ax, ay, here && has(e) ? ARROW_READY : ARROW_IDLE);
        drawSlot(ox, ay);
        // The plate behind the station icon appears only when this host cannot run the recipe.
        if (station != null && !here) func_73734_a(ax, ay + 16, ax + 18, ay + 34, PLATE_STATION);

        // Clears depth so the items draw over the tooltip frames at z 300.
        GL11.glClear(GL11.GL_DEPTH_BUFFER_BIT);
        items.field_77023_b = 300f;
        for (int c = 0; c < e.cells.length; ++c) {
            ItemStack[] wanted = e.cells[c];
            if (wanted == null || wanted.length == 0) continue;
            int cx = x + c % e.width * CELL;
            int cy = y + c / e.width * CELL;
            drawItem(shownCell(e, c, index), cx + 1, cy + 1, null);
            // Red when the pool cannot cover this cell on its own; the check is per cell, not for
            // the whole recipe.
            if (!pool.contains(wanted)) func_73734_a(cx + 1, cy + 1, cx + CELL - 1, cy + CELL - 1, TOOLTIP_MISSING);
        }
        // With sets above 1 the output shows the multiplied count, for example 4 planks times 16
        // sets shows 64.
        drawItem(times(e.shownOutput(index), sets), ox + 1, ay + 1, null);
        if (station != null) drawItem(station, ax + 1, ay + 17, null);
        items.field_77023_b = 0f;
        GL11.glDisable(GL11.GL_DEPTH_TEST);
    }

    /** Input above a flame, fuel below, arrow to the output. */
    private void drawSmeltingGraphic(RecipeEntry e, int x, int y, int sets) {
        // The output and arrow line up with the middle row, between the input and fuel slots.
        int ay = y + CELL;
        int ax = x + CELL + 4;
        int ox = x + CELL + 26;
        boolean here = atStation(e);
        drawSlot(x, y);
        drawSlot(x, y + 2 * CELL);

        GL11.glColor4f(1f, 1f, 1f, 1f);
        GL11.glEnable(GL11.GL_BLEND);
        // Standard alpha blending (770 and 771 are GL_SRC_ALPHA and GL_ONE_MINUS_SRC_ALPHA) for
        // the flame sprite.
        OpenGlHelper.func_148821_a(770, 771, 1, 0);
        mc.func_110434_K().func_110577_a(FURNACE_GUI);
        func_73729_b(x + 2, y + CELL + 2, 176, 0, 14, 14);
        GL11.glDisable(GL11.GL_BLEND);

        drawArrow(ax, ay, here && has(e) ? ARROW_READY : ARROW_IDLE);
        drawSlot(ox, ay);
        if (!here) func_73734_a(ax, ay + 16, ax + 18, ay + 34, PLATE_STATION);

        GL11.glClear(GL11.GL_DEPTH_BUFFER_BIT);
        items.field_77023_b = 300f;
        drawItem(RecipeIndex.cycled(e.cells[0]), x + 1, y + 1, null);
        if (!pool.contains(e.cells[0])) func_73734_a(x + 1, y + 1, x + 17, y + 17, TOOLTIP_MISSING);
        // The fuel slot cycles through known fuels and is tinted red when none is at hand.
        drawItem(cycledFuel(), x + 1, y + 2 * CELL + 1, null);
        if (!hasFuel) func_73734_a(x + 1, y + 2 * CELL + 1, x + 17, y + 2 * CELL + 17, TOOLTIP_MISSING);
        drawItem(times(e.output, sets), ox + 1, ay + 1, null);
        drawItem(furnaceIcon(), ax + 1, ay + 17, null);
        items.field_77023_b = 0f;
        GL11.glDisable(GL11.GL_DEPTH_TEST);
    }

    /**
     * Ingredient above the base potion, arrow to the result. Recipes on the
     * awkward potion are prefixed by nether wart over a water bottle.
     */
    private void drawBrewingGraphic(RecipeEntry e, int x, int y) {
        // The base-potion row is 22 pixels below the ingredient row.
        int ay = y + BREW_ROW;
        boolean here = atStation(e);
        if (brewsFromAwkward(e)) {
            ItemStack[] wart = { netherWart() };
            ItemStack[] water = { waterBottle() };
            // The prefix arrow turns green only when both wart and water are in the pool and this
            // host can brew.
            boolean canBase = pool.contains(wart) && pool.contains(water);
            drawSlot(x, y);
            drawSlot(x, ay);
            // A short vertical bar links the ingredient slot to the base slot below it.
            func_73734_a(x + 8, y + CELL, x + 10, ay, 0xFFB0C8E8);
            drawArrow(x + CELL + 4, ay, here && canBase ? ARROW_READY : ARROW_IDLE);

            GL11.glClear(GL11.GL_DEPTH_BUFFER_BIT);
            items.field_77023_b = 300f;
            drawItem(wart[0], x + 1, y + 1, null);
            if (!pool.contains(wart)) func_73734_a(x + 1, y + 1, x + 17, y + 17, TOOLTIP_MISSING);
            drawItem(water[0], x + 1, ay + 1, null);
            if (!pool.contains(water)) func_73734_a(x + 1, ay + 1, x + 17, ay + 17, TOOLTIP_MISSING);
            items.field_77023_b = 0f;
            GL11.glDisable(GL11.GL_DEPTH_TEST);
            // The regular graphic is drawn 44 pixels further right, after the prefix.
            x += BREW_PREFIX;
        }
        int ax = x + CELL + 4;
        int ox = x + CELL + 26;
        drawSlot(x, y);
        drawSlot(x, ay);
        func_73734_a(x + 8, y + CELL, x + 10, ay, 0xFFB0C8E8);
        drawArrow(ax, ay, here && has(e) ? ARROW_READY : ARROW_IDLE);
        drawSlot(ox, ay);
        if (!here) func_73734_a(ax, ay + 16, ax + 18, ay + 34, PLATE_STATION);

        GL11.glClear(GL11.GL_DEPTH_BUFFER_BIT);
        items.field_77023_b = 300f;
        drawItem(RecipeIndex.cycled(e.cells[0]), x + 1, y + 1, null);
        if (!pool.contains(e.cells[0])) func_73734_a(x + 1, y + 1, x + 17, y + 17, TOOLTIP_MISSING);
        drawItem(RecipeIndex.cycled(e.cells[1]), x + 1, ay + 1, null);
        if (!pool.contains(e.cells[1])) func_73734_a(x + 1, ay + 1, x + 17, ay + 17, TOOLTIP_MISSING);
        drawItem(e.output, ox + 1, ay + 1, null);
        drawItem(brewingIcon(), ax + 1, ay + 17, null);
        items.field_77023_b = 0f;
        GL11.glDisable(GL11.GL_DEPTH_TEST);
    }

    /** A copy with the stack size multiplied, or the stack itself for one set. */
    private static ItemStack times(ItemStack stack, int sets) {
        // The copy keeps the original shared stack unchanged; one set, or a null stack, is
        // returned as it is.
        if (sets > 1 && stack != null) {
            ItemStack more = stack.func_77946_l();
            more.field_77994_a = stack.field_77994_a * sets;
            return more;
        }
        return stack;
    }

    /**
     * Same placement as the recipe tooltip for width and top edge; lines are 10 pixels apart, and
     * the last line's 2-pixel spacing is dropped from the height.
     */
    private void drawTextTooltip(List<String> lines, int mx, int my) {
        int width = 0;
        for (String line : lines) width = Math.max(width, font.func_78256_a(line));
        int height = lines.size() * 10 - 2;
        int x = mx + 12;
        int y = my - 12;
        if (x + width + 6 > gui.field_146294_l) x = mx - 16 - width;
        if (y < 6) y = 6;
        GL11.glDisable(GL11.GL_LIGHTING);
        GL11.glDisable(GL11.GL_DEPTH_TEST);
        drawTooltipBox(x, y, width, height);
        for (String line : lines) {
            font.func_78261_a(line, x, y, 0xFFFFFF);
            y += 10;
        }
        GL11.glEnable(GL11.GL_DEPTH_TEST);
    }

    /** The vanilla tooltip frame. */
    private void drawTooltipBox(int x, int y, int w, int h) {
        // Dark body first, then gradient side lines and top and bottom lines for the frame.
        int body = 0xF0100010;
        func_73734_a(x - 3, y - 4, x + w + 3, y - 3, body);
        func_73734_a(x - 3, y + h + 3, x + w + 3, y + h + 4, body);
        func_73734_a(x - 3, y - 3, x + w + 3, y + h + 3, body);
        func_73734_a(x - 4, y - 3, x - 3, y + h + 3, body);
        func_73734_a(x + w + 3, y - 3, x + w + 4, y + h + 3, body);
        int top = 0x505000FF;
        int bottom = 0x5028007F;
        func_73733_a(x - 3, y - 3 + 1, x - 3 + 1, y + h + 3 - 1, top, bottom);
        func_73733_a(x + w + 2, y - 3 + 1, x + w + 3, y + h + 3 - 1, top, bottom);
        func_73733_a(x - 3, y - 3, x + w + 3, y - 3 + 1, top, top);
        func_73733_a(x - 3, y + h + 2, x + w + 3, y + h + 3, bottom, bottom);
    }

    /** A bevelled box with rounded corners, like the vanilla container frame. */
    private static void drawBox(int x, int y, int w, int h, int fill) {
        func_73734_a(x + 1, y + 1, x + w - 1, y + h - 1, fill);
        func_73734_a(x + 2, y, x + w - 2, y + 1, BLACK);
        func_73734_a(x + 2, y + h - 1, x + w - 2, y + h, BLACK);
        func_73734_a(x, y + 2, x + 1, y + h - 2, BLACK);
        func_73734_a(x + w - 1, y + 2, x + w, y + h - 2, BLACK);
        func_73734_a(x + 1, y + 1, x + 2, y + 2, BLACK);
        func_73734_a(x + w - 2, y + 1, x + w - 1, y + 2, BLACK);
        func_73734_a(x + 1, y + h - 2, x + 2, y + h - 1, BLACK);
        func_73734_a(x + w - 2, y + h - 2, x + w - 1, y + h - 1, BLACK);
        func_73734_a(x + 2, y + 1, x + w - 3, y + 3, LIGHT);
        func_73734_a(x + 1, y + 2, x + 3, y + h - 3, LIGHT);
        func_73734_a(x + 3, y + h - 3, x + w - 2, y + h - 1, SHADOW);
        func_73734_a(x + w - 3, y + 3, x + w - 1, y + h - 2, SHADOW);
    }

    /**
     * An 18x18 slot with dark top and left edges and light bottom and right edges, so it looks
     * sunken.
     */
    private static void drawSlot(int x, int y) {
        func_73734_a(x, y, x + CELL, y + CELL, SLOT_BG);
        func_73734_a(x, y, x + CELL - 1, y + 1, SLOT_DARK);
        func_73734_a(x, y, x + 1, y + CELL - 1, SLOT_DARK);
        func_73734_a(x + 1, y + CELL - 1, x + CELL, y + CELL, LIGHT);
        func_73734_a(x + CELL - 1, y + 1, x + CELL, y + CELL, LIGHT);
    }

    /** A small ribbon on the book button while the book is open. */
    private static void drawBookMark(int x, int y) {
        int c = 0xFFB02020;
        func_73734_a(x + 15, y + 2, x + 18, y + 7, c);
        func_73734_a(x + 16, y + 7, x + 17, y + 8, c);
    }

    private static void drawCheck(int x, int y) {
        int green = 0xFF30C030;
        int dark = 0xFF0A400A;
        func_73734_a(x - 1, y + 2, x + 3, y + 6, dark);
        func_73734_a(x + 2, y - 1, x + 7, y + 6, dark);
        func_73734_a(x, y + 3, x + 2, y + 5, green);
        func_73734_a(x + 2, y + 3, x + 4, y + 5, green);
        func_73734_a(x + 3, y, x + 6, y + 4, green);
    }

    /** Search hint shown in the empty, unfocused field. */
    private static void drawMagnifier(int x, int y) {
        int c = 0xFF909090;
        // ring: a 6x6 square with its centre gone
        func_73734_a(x + 1, y, x + 5, y + 1, c);
        func_73734_a(x + 1, y + 5, x + 5, y + 6, c);
        func_73734_a(x, y + 1, x + 1, y + 5, c);
        func_73734_a(x + 5, y + 1, x + 6, y + 5, c);
        // handle, down-right from the ring
        for (int i = 0; i < 3; ++i) func_73734_a(x + 5 + i, y + 5 + i, x + 7 + i, y + 6 + i, c);
    }

    /** A right-pointing arrow: a shaft and a triangular head. */
    private static void drawArrow(int x, int y, int c) {
        // Shaft 12 pixels wide and 4 tall, then six columns shrinking by 2 pixels each to form the
        // head, 18 pixels overall.
        func_73734_a(x, y + 7, x + 12, y + 11, c);
        for (int i = 0; i < 6; ++i) func_73734_a(x + 12 + i, y + 3 + i, x + 13 + i, y + 15 - i, c);
    }

    private void drawBackArrow(int x, int y, int mx, int my) {
        // The hot area is 1 pixel larger than the drawing on the top and left edges.
        boolean hot = mx >= x - 1 && mx < x + 11 && my >= y - 1 && my < y + 10;
        int c = hot ? 0xFFFFFFA0 : 0xFF404040;
        func_73734_a(x + 4, y + 3, x + 10, y + 6, c);
        for (int i = 0; i < 5; ++i)
            func_73734_a(x + i, y + 4 - i, x + i + 1, y + 5 + i, c);
    }

    private void drawCloseCross(int x, int y, int mx, int my) {
        boolean hot = mx >= x - 1 && mx < x + 10 && my >= y - 1 && my < y + 10;
        int c = hot ? 0xFFFFFFA0 : 0xFF404040;
        for (int i = 0; i < 8; ++i) {
            func_73734_a(x + i, y + i, x + i + 2, y + i + 1, c);
            func_73734_a(x + 7 - i, y + i, x + 9 - i, y + i + 1, c);
        }
    }

    private void drawItem(ItemStack stack, int x, int y, String text) {
        // Null stacks, and stacks without an item, draw nothing, so the callers may pass cycled or
        // optional stacks straight in.
        if (stack == null || stack.func_77973_b() == null) return;
        RenderHelper.func_74520_c();
        GL11.glEnable(GL12.GL_RESCALE_NORMAL);
        GL11.glEnable(GL11.GL_DEPTH_TEST);
        GL11.glColor4f(1f, 1f, 1f, 1f);
        try {
            items.func_82406_b(font, mc.func_110434_K(), stack, x, y);
            items.func_94148_a(font, mc.func_110434_K(), stack, x, y, text);
        } catch (RuntimeException ignored) {
            /* A failing item render skips this icon instead of breaking the panel. */
        }
        // Lighting, rescale, depth and colour are reset after every item, so the flat draws that
        // follow are unaffected.
        RenderHelper.func_74518_a();
        GL11.glDisable(GL12.GL_RESCALE_NORMAL);
        GL11.glDisable(GL11.GL_LIGHTING);
        GL11.glDisable(GL11.GL_DEPTH_TEST);
        GL11.glColor4f(1f, 1f, 1f, 1f);
    }

    /** A half-size badge item in the slot's corner, with its count when above one. */
    private void drawBadge(ItemStack badge, int x, int y) {
        if (badge == null) return;
        // A size-1 copy, so the small item shows no count of its own; a count above one is drawn
        // separately at x + 8.
        ItemStack one = badge.func_77946_l();
        one.field_77994_a = 1;
        drawSmallItem(one, x, y);
        if (badge.field_77994_a > 1) {
            GL11.glDisable(GL11.GL_DEPTH_TEST);
            font.func_78261_a(String.valueOf(badge.field_77994_a), x + 8, y, 0xFFFFFF);
        }
    }

    /** Half size, raised above the item drawn under it. */
    private void drawSmallItem(ItemStack stack, int x, int y) {
        if (stack == null) return;
        float z = items.field_77023_b;
        // Scaled by half around the slot corner and lifted 100 above the current z, so the icon
        // lies over the full-size item.
        GL11.glPushMatrix();
        GL11.glTranslatef(x, y, 0f);
        GL11.glScalef(0.5f, 0.5f, 1f);
        items.field_77023_b = z + 100f;
        try {
            drawItem(stack, 0, 0, null);
        } finally {
            items.field_77023_b = z;
            GL11.glPopMatrix();
        }
    }

    /**
     * @return whether the click belongs to the panel and must not reach the
     *     container.
     */
    boolean mouseClicked(int mx, int my, int button) {
        // The book button works even while sliding, so a toggle can reverse a slide in progress.
        if (button == 0 && bookButton.func_146116_c(mc, mx, my)) {
            playClick();
            RecipeBookController.toggle(gui);
            return true;
        }

        // While sliding, every other click goes to the container.
        if (!settled()) return false;

        /* Any click closes the popup; a click on a member also acts on it. */
        if (popup != null) {
            // The members are read before closePopup() clears popup.
            int mi = popupMemberAt(mx, my);
            RecipeEntry[] members = popup;
            boolean inside = isOverPopup(mx, my);
            closePopup();
            if (mi >= 0) {
                if (button == 1) {
                    playClick();
                    RecipeBookState.setFocus(RecipeBookState.Focus.USES, members[mi].shownOutput(displayIndex(members[mi])));
                    invalidate();
                } else activate(members[mi], GuiScreen.func_146272_n());
            }
            // Clicks inside the menu or over the panel are consumed; a click elsewhere only closes
            // the menu and goes on to the container.
            return inside || isOverPanel(mx, my);
        }

        // Every settled click reaches the field so it can take or lose focus, and key repeat
        // follows right after.
        if (search != null) {
            search.func_146192_a(mx, my, button);
        }
        syncKeyRepeat();

        // In overlay mode the container is covered, so clicks on it are swallowed.
        if (!isOverPanel(mx, my)) return side == Side.OVERLAY && isOverContainer(mx, my);

        boolean focusing = RecipeBookState.focus != RecipeBookState.Focus.NONE;

        /* Right click on the search field clears it. */
        if (!focusing && button == 1 && mx >= px + GRID_X - 1 && mx < px + 113
            && my >= py + 10
            && my < py + 24) {
            // Right click over the field, about px + 9 to 113 and py + 10 to 24, empties it and
            // keeps it focused.
            search.func_146180_a("");
            search.func_146195_b(true);
            syncKeyRepeat();
            return true;
        }

        /* Close cross in the focus header. */
        if (focusing && mx >= px + 104 && mx < px + 116 && my >= py + 7 && my < py + 20) {
            // The close-cross box px + 104 to 116 and py + 7 to 20 surrounds the cross drawn at px
            // + 106 in drawFocusHeader.
            playClick();
            RecipeBookState.clearFocus();
            invalidate();
            return true;
        }

        /* Back arrow in the focus header. */
        if (focusing && !RecipeBookState.HISTORY.isEmpty()
            && mx >= px + 86
            && mx < px + 100
            && my >= py + 7
            && my < py + 20) {
            // The back-arrow box px + 86 to 100 surrounds the arrow drawn at px + 88.
            playClick();
            RecipeBookState.back();
            invalidate();
            return true;
        }

        if (button == 0 && filterButton.func_146116_c(mc, mx, my)) {
            playClick();
            // Toggling the filter returns to page 0, since the page count changes.
            RecipeBookState.craftableOnly = !RecipeBookState.craftableOnly;
            RecipeBookState.page = 0;
            invalidate();
            return true;
        }

        if (button == 0 && prevButton.func_146116_c(mc, mx, my)) {
            playClick();
            // The buttons' enabled flags come from drawBook, which sets them from the page range
            // each frame.
            --RecipeBookState.page;
            return true;
        }
        if (button == 0 && nextButton.func_146116_c(mc, mx, my)) {
            playClick();
            ++RecipeBookState.page;
            return true;
        }

        RecipeBookTab[] tabs = RecipeBookTab.values();
        for (int i = 0; i < tabs.length; ++i) {
            int ax = tabX(i, false);
            if (mx >= ax && mx < ax + TAB_W && my >= tabY(i) && my < tabY(i) + TAB_H && !isInsidePanelBody(mx)) {
                playClick();
                // A tab click leaves any item lookup and turns off the automatic furnace tab.
                RecipeBookState.clearFocus();
                RecipeBookState.autoFurnaceTab = false;
                RecipeBookState.switchTab(tabs[i]);
                invalidate();
                return true;
            }
        }

        int hovered = slotAt(mx, my);
        if (hovered >= 0 && hovered < slots.size()) {
            RecipeEntry[] group = slots.get(hovered);
            RecipeEntry e = shownMember(group);

            if (button == 1) {
                /* Right click looks up the uses of the shown output. */
                playClick();
                // Right click on a slot looks up the uses of the output it shows.
                RecipeBookState
                    .setFocus(RecipeBookState.Focus.USES, e.shownOutput(displayIndex(e)));
                invalidate();
            } else if (button == 0 && group.length > 1 && !sameOutputs(group)) {
                // A fold with different outputs opens the variant menu; a fold whose variants
                // share one output fills the member shown instead.
                playClick();
                int onPage = hovered - RecipeBookState.page * PER_PAGE;
                openPopup(group, px + GRID_X + (onPage % COLS) * CELL, py + GRID_Y + (onPage / COLS) * CELL);
            } else if (button == 0) {
                activate(e, GuiScreen.func_146272_n());
            }
        }
        // Every other click inside the panel is consumed, even on an empty area.
        return true;
    }

    /** Fills the recipe into the host and shows feedback for the result. */
    RecipeFiller.Result activate(RecipeEntry recipe, boolean shift) {
        // Fills through RecipeFiller and turns the result into feedback. A caller must invalidate
        // nothing further: the method ends with invalidate().
        RecipeFiller.Result r = RecipeFiller.fill(host, recipe, shift);
        switch (r) {
            case FILLED:
                // A successful fill clears both the ghost and the feedback.
                RecipeBookState.ghost = null;
                RecipeBookState.feedback = null;
                playClick();
                break;
            case MISSING:
                /* Leave a ghost where the host can run the recipe. */
                boolean smeltingHere = host.kind == CraftingHost.Kind.FURNACE && recipe.kind == RecipeEntry.Kind.SMELTING;
                boolean brewingHere = host.kind == CraftingHost.Kind.BREWING && recipe.kind == RecipeEntry.Kind.BREWING;
                // A ghost is left only when this host can run the recipe, so it never appears in
                // the wrong kind of screen.
                if (host.crafts() && recipe.kind == RecipeEntry.Kind.CRAFTING || smeltingHere || brewingHere) {
                    RecipeBookState.ghost = recipe;
                    // The grid signature recorded here lets drawGhost() drop the ghost once the
                    // grid changes.
                    RecipeBookState.ghostGridSignature = host.gridSignature();
                }
                RecipeBookState.feedback(FEEDBACK_MISSING, missingFor(recipe));
                break;
            case TOO_BIG:
            case WRONG_STATION:
                // Too big and wrong station both show the station needed, falling back to the
                // table icon.
                RecipeBookState.feedback(FEEDBACK_STATION, stationFor(recipe) != null ? stationFor(recipe) : tableIcon());
                break;
            case CURSOR_BUSY: {
                /* The item held on the cursor. */
                ItemStack held = mc.field_71439_g.field_71071_by.func_70445_o();
                // The item on the cursor is copied; an empty cursor gives an empty feedback row.
                RecipeBookState.feedback(FEEDBACK_MISSING, held == null ? new ItemStack[0] : new ItemStack[] { held.func_77946_l() });
                break;
            }
            case INVENTORY_FULL:
                RecipeBookState.feedback(FEEDBACK_MISSING, inTheWay());
                break;
            default:
                RecipeBookState.feedback(FEEDBACK_NEUTRAL, recipe.output);
                break;
        }
        // Both a fill and a partial miss in a furnace turn on the fuel hint.
        if (host.kind == CraftingHost.Kind.FURNACE && recipe.kind == RecipeEntry.Kind.SMELTING
            && (r == RecipeFiller.Result.FILLED || r == RecipeFiller.Result.MISSING)) RecipeBookState.fuelHint = true;
        invalidate();
        return r;
    }

    /** One icon per ingredient the pool cannot cover, counts of equal items merged. */
    private ItemStack[] missingFor(RecipeEntry recipe) {
        // A fresh pool from the host, with its counts copied into an int array so they can be used
        // up without changing the pool.
        Craftability.Pool left = host.pool();
        int[] avail = new int[left.counts.size()];
        for (int i = 0; i < avail.length; ++i) avail[i] = left.counts.get(i)
            .intValue();

        List<ItemStack> missing = new ArrayList<ItemStack>();
        for (ItemStack[] opts : recipe.cells) {
            if (opts == null || opts.length == 0) continue;
            boolean met = false;
            /* Each cell uses up one unit of a matching kind. */
            for (int i = 0; i < avail.length && !met; ++i) {
                // Greedy: the first sample kind that still has units and matches takes the cell.
                // With 2 planks, a 3-plank recipe leaves its third cell unmet.
                if (avail[i] > 0 && RecipeIndex.matchesCell(opts, left.samples.get(i))) {
                    --avail[i];
                    met = true;
                }
            }
            if (met) continue;

            // An unmet cell is shown as its first variant; equal item and damage merge, so two
            // unmet stick cells give one stick icon of size 2.
            ItemStack shown = RecipeIndex.variantsOf(opts)
                .get(0);
            boolean seen = false;
            for (ItemStack m : missing)
                if (m.func_77973_b() == shown.func_77973_b() && m.func_77960_j() == shown.func_77960_j()) {
                    ++m.field_77994_a;
                    seen = true;
                    break;
                }
            if (!seen) {
                ItemStack copy = shown.func_77946_l();
                copy.field_77994_a = 1;
                missing.add(copy);
            }
        }
        return missing.toArray(new ItemStack[missing.size()]);
    }

    /** Copies of what occupies the host's grid, input and bottle slots. */
    private ItemStack[] inTheWay() {
        // Copies, so the feedback never holds the live stacks in the slots.
        List<ItemStack> stuck = new ArrayList<ItemStack>();
        for (Slot s : host.grid) if (s.func_75216_d()) stuck.add(s.func_75211_c().func_77946_l());
        if (host.input != null && host.input.func_75216_d()) stuck.add(host.input.func_75211_c().func_77946_l());
        for (Slot s : host.bottles) if (s.func_75216_d()) stuck.add(s.func_75211_c().func_77946_l());
        return stuck.toArray(new ItemStack[stuck.size()]);
    }

    /** @return whether the key was used up here and must not reach the container. */
    boolean keyTyped(char ch, int code) {
        // Escape closes only the menu and goes no further; any other key closes it too, except R
        // and U.
        if (popup != null) {
            if (code == org.lwjgl.input.Keyboard.KEY_ESCAPE) {
                closePopup();
                return true;
            }
            /* R and U keep the popup open for the lookup below. */
            if (code != org.lwjgl.input.Keyboard.KEY_R && code != org.lwjgl.input.Keyboard.KEY_U) closePopup();
        }
        // While the search field has focus and no item is focused, every key except Escape is
        // consumed by the field.
        if (RecipeBookState.open && search != null
            && search.func_146206_l()
            && RecipeBookState.focus == RecipeBookState.Focus.NONE) {
            /* Escape is left to the container. */
            if (code == org.lwjgl.input.Keyboard.KEY_ESCAPE) return false;
            // Enter only leaves the field; the text stays and the filter keeps using it.
            if (code == org.lwjgl.input.Keyboard.KEY_RETURN) {
                search.func_146195_b(false);
                syncKeyRepeat();
                return true;
            }
            search.func_146201_a(ch, code);
            return true;
        }
        /* R shows the recipes for the hovered item, U its uses. */
        if (code != org.lwjgl.input.Keyboard.KEY_R && code != org.lwjgl.input.Keyboard.KEY_U) {
            // Backspace steps back through the lookup history, but only when back() reports a step
            // taken.
            if (code == org.lwjgl.input.Keyboard.KEY_BACK && RecipeBookState.open
                && RecipeBookState.back()) {
                invalidate();
                return true;
            }
            if (RecipeBookState.open
                && (code == org.lwjgl.input.Keyboard.KEY_LEFT || code == org.lwjgl.input.Keyboard.KEY_PRIOR)) {
                // At the first page the key is still consumed, with no click sound.
                if (RecipeBookState.page > 0) {
                    --RecipeBookState.page;
                    playClick();
                }
                return true;
            }
            if (RecipeBookState.open
                && (code == org.lwjgl.input.Keyboard.KEY_RIGHT || code == org.lwjgl.input.Keyboard.KEY_NEXT)) {
                /* Refilter first so the page count is current. */
                visible();
                // The bound check uses the fresh page count from the refilter just above.
                if (RecipeBookState.page < pageCount() - 1) {
                    ++RecipeBookState.page;
                    playClick();
                }
                return true;
            }
            return false;
        }
        // R or U with nothing hovered passes the key on to the container.
        ItemStack target = hoveredStack();
        if (target == null) return false;
        closePopup();
        RecipeBookState.setFocus(
            code == org.lwjgl.input.Keyboard.KEY_R ? RecipeBookState.Focus.RECIPES
                : RecipeBookState.Focus.USES,
            target);
        // A lookup from the container opens the book if it is closed.
        if (!RecipeBookState.open) RecipeBookController.toggle(gui);
        invalidate();
        return true;
    }

    /**
     * The stack under the pointer: a popup member, a book slot, or the
     * container's hovered slot.
     */
    private ItemStack hoveredStack() {
        // Keys carry no pointer position, so the position comes from RecipeBookController.
        int mx = RecipeBookController.mouseX(gui);
        int my = RecipeBookController.mouseY(gui);
        // Book slots and menu members count only when settled; otherwise, or when none is hovered,
        // the container's hovered slot is used.
        if (settled()) {
            int mi = popupMemberAt(mx, my);
            if (mi >= 0) return popup[mi].shownOutput(displayIndex(popup[mi]));
            int hovered = slotAt(mx, my);
            if (hovered >= 0 && hovered < slots.size()) {
                RecipeEntry e = shownMember(slots.get(hovered));
                return e.shownOutput(displayIndex(e));
            }
        }
        Slot slot = access().btb$getHoveredSlot();
        return slot != null && slot.func_75216_d() ? slot.func_75211_c() : null;
    }

    /** @return whether the panel takes the wheel. */
    boolean mouseWheel(int delta, int mx, int my) {
        // The wheel works only over the settled panel; an open menu swallows it without turning
        // the page.
        if (!isOverPanel(mx, my)) return false;
        if (popup != null) return true;
        // Refilters first so the page bound below is current; a positive delta goes back a page
        // and a negative one goes forward.
        visible();
        if (delta > 0 && RecipeBookState.page > 0) --RecipeBookState.page;
        else if (delta < 0 && RecipeBookState.page < pageCount() - 1) ++RecipeBookState.page;
        return true;
    }

    private void playClick() {
        // Plays the standard button sound at pitch 1, the same sound every control here uses.
        mc.func_147118_V()
            .func_147682_a(PositionedSoundRecord.func_147674_a(new ResourceLocation("gui.button.press"), 1f));
    }

    /** For tests: the filtered recipes. */
    List<RecipeEntry> visibleForTest() {
        // Runs the full filter, including the craftability refresh, like a drawn frame does.
        return visible();
    }

    /** The book's slots. One slot may be a fold of several recipes. */
    List<RecipeEntry[]> slotsForTest() {
        visible();
        return slots;
    }

    /** For tests: which slot a recipe lands in, -1 if filtered out. */
    int slotIndexForTest(RecipeEntry entry) {
        // Identity search over every member of every fold.
        visible();
        for (int i = 0; i < slots.size(); ++i)
            for (RecipeEntry e : slots.get(i)) if (e == entry) return i;
        return -1;
    }

    /** Opens the variant menu for the given slot. */
    void openPopupForTest(int slotIndex) {
        visible();
        // Uses the page that is current now, so the index should be on the current page for the
        // menu to land over its slot.
        RecipeEntry[] group = slots.get(slotIndex);
        int onPage = slotIndex - RecipeBookState.page * PER_PAGE;
        openPopup(group, px + GRID_X + (onPage % COLS) * CELL, py + GRID_Y + (onPage / COLS) * CELL);
    }

    boolean popupOpenForTest() {
        return popup != null;
    }

    /** The current openness. */
    float shownForTest() {
        return shown;
    }

    void setSearchForTest(String q) {
        if (search != null) search.func_146180_a(q);
        // Marks the filter dirty; the new text itself is also noticed by the next visible() call.
        invalidate();
    }

    boolean hasForTest(RecipeEntry e) {
        // Refreshes through visible() first, so the answer reflects the current inventory.
        visible();
        return has(e);
    }
}
