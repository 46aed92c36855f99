/*
 * Draws and drives a configuration screen: a sidebar with a search field and tab buttons beside
 * one scrolling list of rows built from BtbOptions and the music library. rebuildRows flattens the
 * selected tab, or the search query across every tab, into Row records with fixed y offsets.
 * Drawing, hit testing and tooltips all map those offsets to the screen through rowTop and the
 * eased scroll value. Input handlers change options and then call changed to save the config and
 * reapply client features. Closing saves again, and resources are reloaded only when an option
 * tagged reload differs from the snapshot taken at first init.
 */
package com.talvatra.mc17101.client.gui.options;

import com.talvatra.mc17101.client.ClientFeatures;
import com.talvatra.mc17101.client.music.MusicLibrary;
import com.talvatra.mc17101.client.music.MusicPlayer;
import com.talvatra.mc17101.client.music.MusicSong;
import com.talvatra.mc17101.client.music.SongAnalysis;
import com.talvatra.mc17101.core.config.ModConfig;

import cpw.mods.fml.relauncher.Side;
import cpw.mods.fml.relauncher.SideOnly;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.audio.PositionedSoundRecord;
import net.minecraft.client.audio.SoundCategory;
import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.gui.GuiTextField;
import net.minecraft.client.gui.ScaledResolution;
import net.minecraft.client.renderer.RenderHelper;
import net.minecraft.client.renderer.Tessellator;
import net.minecraft.client.resources.I18n;
import net.minecraft.init.Blocks;
import net.minecraft.init.Items;
import net.minecraft.item.ItemStack;
import net.minecraft.util.ChatAllowedCharacters;
import net.minecraft.util.EnumChatFormatting;
import net.minecraft.util.ResourceLocation;

import org.lwjgl.input.Keyboard;
import org.lwjgl.input.Mouse;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;

/**
 * The options screen: a sidebar of tabs, a search box, and one scrollable list of rows
 * (tab headings while searching, options, and music rows). A search filters across every
 * tab. Everything is driven by {@link BtbOptions}, so a new {@link BtbOptions.Tab} or
 * {@link BtbOption} shows up here with no changes to this class.
 */
@SideOnly(Side.CLIENT)
public final class GuiBtbOptions extends GuiScreen {

    /**
     * Bound by drawButton and by the slider knob; the texture rows are picked by v = 46 + state *
     * 20, and 66 for the knob.
     */
    private static final ResourceLocation WIDGETS =
        new ResourceLocation("textures/gui/widgets.png");

    // palette
    private static final int TEXT = 0xFFFFFF;
    private static final int SUBTEXT = 0x999999;
    private static final int DIM = 0x666666;
    private static final int DIM_SUB = 0x4C4C4C;
    private static final int BUTTON_TEXT = 0xE0E0E0;
    private static final int HOVER_TEXT = 0xFFFFA0;
    private static final int DISABLED_TEXT = 0xA0A0A0;
    /**
     * Colour for tab headings in search results and for music group headings.
     */
    private static final int HEADER = 0xFFAA00;
    /**
     * ON and OFF colour toggle labels; ON also marks the playing song's title and the now-playing
     * line.
     */
    private static final int ON = 0x55FF55;
    private static final int OFF = 0xFF5555;
    /**
     * Badge colours used by tag; on a greyed-out row every badge is drawn in DIM instead.
     */
    private static final int TAG_SERVER = 0xFF55FF;
    private static final int TAG_RESTART = 0xFFAA00;
    private static final int TAG_RELOAD = 0x55FFFF;
    private static final int TAG_WARNING = 0xFF5555;

    // layout
    private static final int ROW_H = 26;
    /**
     * Height of search tab headings and music group headings; every row height is added into
     * contentH, so changing one shifts every row below it.
     */
    private static final int HEADER_H = 18;
    /**
     * Vertical pitch of the sidebar tabs; the tab buttons are 20 high, so 2 px separate them, and
     * the same value is reused as the x offset of the tab name.
     */
    private static final int TAB_H = 22;
    /**
     * The list spans from TOP_H down to the height minus FOOT_H; the footer holds the two buttons
     * at y = height - FOOT_H + 5.
     */
    private static final int TOP_H = 32;
    private static final int FOOT_H = 32;
    private static final int SIDE_X = 8;
    /**
     * The scrollbar takes the rightmost SCROLLBAR_W pixels of the list; rowRight keeps row content
     * 6 px clear of it.
     */
    private static final int SCROLLBAR_W = 6;
    /**
     * A tooltip appears only once the cursor has stayed on the same hover target for this many
     * milliseconds.
     */
    private static final long TOOLTIP_DELAY_MS = 450L;

    // buttons
    private static final int ID_DONE = 0;
    private static final int ID_RESET = 1;

    // Remembered across opens, so the screen returns to where the player was working.
    private static int lastTab;

    /**
     * Screen shown again when Done is pressed or Escape is hit with an empty search.
     */
    private final GuiScreen parent;
    private final ItemStack titleIcon = new ItemStack(Items.field_151153_ao, 1, 1);
    /**
     * Index into BtbOptions.tabs(); it only chooses the list while the query is empty.
     */
    private int tab;

    /**
     * Recreated on every init; the old field's text and focus are copied over first.
     */
    private GuiTextField search;
    private GuiButton resetButton;

    // geometry, computed in initGui
    private int sideW;
    /**
     * Set to TOP_H + 30, which leaves room under the search field at TOP_H + 7 (16 high).
     */
    private int tabsY;      // where the tab list starts in the sidebar
    private int listX;
    private int listY;
    private int listW;
    private int listH;

    /**
     * Replaced wholesale by rebuildRows; rows are stored in increasing y order, which is also draw
     * order and the order rowAt scans.
     */
    private final List<Row> rows = new ArrayList<Row>();
    /**
     * Sum of all row heights; maxScroll adds the lock banner and an 8 px bottom margin to it.
     */
    private int contentH;
    /**
     * Eased toward scrollTarget every frame; clampScroll keeps both values inside 0..maxScroll.
     */
    private float scroll;       // smoothed scroll position, drawn at
    private float scrollTarget; // mouse wheel and ends-of-list jumps go here

    /** Slider being dragged, until the mouse button is released. */
    private BtbOption dragging;
    /** True while dragging the scrollbar. */
    private boolean draggingBar;

    // tooltip delay
    private Object hoverTarget;
    /**
     * Wall-clock milliseconds at which hoverTarget last changed, for the tooltip delay.
     */
    private long hoverSince;

    /**
     * Zero until the first frame, so the first frame's time step is 0 and the scroll does not
     * jump.
     */
    private long lastFrameNanos;

    /** > 0 if reset was clicked once and is waiting for a confirming second click. */
    private int resetArmedTicks;

    /** True on a multiplayer server; gates the rows the server decides, not the player. */
    private boolean remote;

    /** True when this screen was left to open another one from an action button; the
     * resource reload check on close is skipped then. */
    private boolean openingChild;

    /** Reloadable values when the screen opened, to know whether anything actually changed. */
    private final Map<BtbOption, Double> reloadSnapshot =
        new HashMap<BtbOption, Double>();

    // --- rows --------------------------------------------------------------

    private static final class Row {
        /** The option this row controls; null for headings and music rows. */
        final BtbOption option;
        /** The tab a search heading stands for; null for every other row. */
        final BtbOptions.Tab header;
        /** Top of the row, in list coordinates before scrolling. */
        final int y;
        /**
         * Row height: ROW_H for options and songs, HEADER_H for headings, PLAYER_H for the player
         * row.
         */
        final int h;
        /** Drawn one level in, under its parent option. */
        final boolean indent;
        /** The song of a song row. */
        MusicSong song;
        /** Music category heading index, or -1. */
        int group = -1;
        /**
         * Marks the one player row placed at the top of a songs tab when the query is empty.
         */
        boolean player;

        Row(BtbOption option, BtbOptions.Tab header, int y, int h, boolean indent) {
            this.option = option;
            this.header = header;
            this.y = y;
            this.h = h;
            this.indent = indent;
        }

        /**
         * True for the player row, group headings and song rows; those rows take clicks through
         * clickMusic and keep the music tab marked visible.
         */
        boolean music() {
            return song != null || group >= 0 || player;
        }
    }

    /** Library generation the rows were built from; a change rebuilds them. */
    private int libraryGeneration = -1;

    /**
     * The remembered tab is clamped to the last index, so a tab list shorter than before still
     * gives a valid tab.
     */
    public GuiBtbOptions(GuiScreen parent) {
        this.parent = parent;
        this.tab = Math.min(lastTab, BtbOptions.tabs().size() - 1);
    }

    @Override
    public void func_73866_w_() {
        Keyboard.enableRepeatEvents(true);

        // The sidebar is a quarter of the screen width, held to 90..124; for example, width 427
        // gives 106 and width 300 gives 90.
        sideW = Math.max(90, Math.min(124, this.field_146294_l / 4));
        // The list starts past the sidebar with an 8 px margin on each side: 8 + 106 + 8 = 122 for
        // the example above.
        listX = SIDE_X + sideW + SIDE_X;
        listY = TOP_H;
        listW = this.field_146294_l - listX;
        listH = this.field_146295_m - TOP_H - FOOT_H;
        tabsY = TOP_H + 30;

        // Keep the search text and focus when the screen is initialised again.
        String keep = search == null ? "" : search.func_146179_b();
        // Focus is read before the field is replaced, so typing continues across a re-init.
        boolean focused = search != null && search.func_146206_l();
        search = new GuiTextField(this.field_146289_q, SIDE_X + 1, TOP_H + 7,
            sideW - 2, 16);
        search.func_146203_f(40);
        search.func_146180_a(keep);
        search.func_146195_b(focused);

        // remote is true when a world is loaded and func_71356_B is false; it hides server options
        // and enables the lock banner.
        remote = this.field_146297_k.field_71441_e != null && !this.field_146297_k.func_71356_B();

        // Filled only once per screen instance, because init can run again; a later init must not
        // overwrite the baseline with values changed since opening.
        if (reloadSnapshot.isEmpty()) {
            for (BtbOptions.Tab t : BtbOptions.tabs()) {
                for (BtbOption o : t.options) {
                    if (o.reload) reloadSnapshot.put(o, o.get());
                }
            }
        }

        // The button list is cleared first so a repeated init does not add the buttons twice.
        this.field_146292_n.clear();
        int by = this.field_146295_m - FOOT_H + 5;
        // The two 150-wide buttons sit on either side of the centre with an 8 px gap: reset from
        // width/2 - 154, Done from width/2 + 4.
        resetButton = new GuiButton(ID_RESET, this.field_146294_l / 2 - 154, by, 150, 20, resetLabel());
        this.field_146292_n.add(resetButton);
        this.field_146292_n.add(new GuiButton(ID_DONE, this.field_146294_l / 2 + 4, by, 150, 20,
            I18n.func_135052_a("btb.options.done", new Object[0])));

        // Runs last because it reads the search field and relabels resetButton, both created
        // above.
        rebuildRows();
    }

    // --- model -------------------------------------------------------------

    private String query() {
        // Trimmed and lower-cased, so a query of only spaces counts as no search.
        return search.func_146179_b().trim().toLowerCase(Locale.ROOT);
    }

    private boolean searching() {
        return !query().isEmpty();
    }

    /**
     * Hidden options never match; the newline joins stop a query matching across the end of one
     * field and the start of the next.
     */
    private boolean matches(BtbOption o, String q) {
        return shown(o)
            && (o.name() + "\n" + o.desc() + "\n" + o.more())
                .toLowerCase(Locale.ROOT).contains(q);
    }

    /** Server-side options are hidden while connected to a remote server. */
    private boolean shown(BtbOption o) {
        return !remote || !o.isServer();
    }

    /**
     * Row y offsets are assigned cumulatively, so every row's position depends on all the rows
     * before it.
     */
    private void rebuildRows() {
        rows.clear();
        // Stored so the update method can rebuild when the library's generation moves on.
        libraryGeneration = MusicLibrary.INSTANCE.generation();
        int y = 0;
        String q = query();
        if (q.isEmpty()) {
            BtbOptions.Tab t = BtbOptions.tabs().get(tab);
            if (t.songs) {
                // The player row comes first on a songs tab, ahead of that tab's options and its
                // grouped songs.
                Row player = new Row(null, null, y, PLAYER_H, false);
                player.player = true;
                rows.add(player);
                y += PLAYER_H;
            }
            for (BtbOption o : t.options) {
                if (!shown(o)) continue;
                // Options with a parent id are indented under it; search results are never
                // indented.
                rows.add(new Row(o, null, y, ROW_H, o.parent != null));
                y += ROW_H;
            }
            if (t.songs) y = addSongRows(y, null);
        } else {
            for (BtbOptions.Tab t : BtbOptions.tabs()) {
                boolean headed = false;
                for (BtbOption o : t.options) {
                    if (!matches(o, q)) continue;
                    if (!headed) {
                        rows.add(new Row(null, t, y, HEADER_H, false));
                        y += HEADER_H;
                        headed = true;
                    }
                    rows.add(new Row(o, null, y, ROW_H, false));
                    y += ROW_H;
                }
                // Songs can match even when no option in the tab did, so the heading is added here
                // when still missing.
                if (t.songs && songMatches(q) > 0) {
                    if (!headed) {
                        rows.add(new Row(null, t, y, HEADER_H, false));
                        y += HEADER_H;
                    }
                    // A query is passed, so song rows are added without group headings.
                    y = addSongRows(y, q);
                }
            }
        }
        contentH = y;
        // The new list may be shorter than the old one, so the scroll is pulled back into range.
        clampScroll();
        // The reset label depends on whether a query is active, so it is refreshed with every
        // rebuild.
        if (resetButton != null) {
            resetButton.field_146126_j = resetLabel();
        }
    }

    /** Song rows for the given query; null shows the whole library, grouped. */
    private int addSongRows(int y, String q) {
        // Starting at -1 gives the first song a heading whenever its group is 0 or more; a heading
        // is added each time s.group differs from the previous song's, so a group forms one block
        // only if songs() lists it together.
        int group = -1;
        for (MusicSong s : MusicLibrary.INSTANCE.songs()) {
            if (q != null && !songMatches(s, q)) continue;
            if (q == null && s.group != group) {
                group = s.group;
                Row heading = new Row(null, null, y, HEADER_H, false);
                heading.group = group;
                rows.add(heading);
                y += HEADER_H;
            }
            Row row = new Row(null, null, y, ROW_H, false);
            row.song = s;
            rows.add(row);
            y += ROW_H;
        }
        return y;
    }

    /**
     * Matches on title, source or id, joined with newlines like matches.
     */
    private static boolean songMatches(MusicSong s, String q) {
        return (s.title + "\n" + s.source + "\n" + s.id)
            .toLowerCase(Locale.ROOT).contains(q);
    }

    /**
     * Counts every song in the library; called for each songs tab on each rebuild and on each
     * sidebar draw while searching.
     */
    private static int songMatches(String q) {
        int n = 0;
        for (MusicSong s : MusicLibrary.INSTANCE.songs()) {
            if (songMatches(s, q)) n++;
        }
        return n;
    }

    /** Pixels reserved above the rows for the "everything here is locked" banner. */
    private int lockBannerH() {
        if (remote && !searching() && rows.isEmpty()) {
            for (BtbOption o : BtbOptions.tabs().get(tab).options) {
                if (o.isServer()) return 16;
            }
        }
        return 0;
    }

    /**
     * The extra 8 px leaves a margin below the last row; for example, contentH 300, no banner and
     * listH 200 give 108.
     */
    private int maxScroll() {
        return Math.max(0, contentH + lockBannerH() - listH + 8);
    }

    private void clampScroll() {
        scrollTarget = Math.max(0, Math.min(maxScroll(), scrollTarget));
        // Both values are clamped; clamping only the target would let the eased value briefly draw
        // past the end.
        scroll = Math.max(0, Math.min(maxScroll(), scroll));
    }

    private void selectTab(int index) {
        int n = BtbOptions.tabs().size();
        // The double modulo wraps negatives, so Shift+Tab from tab 0 with 5 tabs gives ((-1 % 5) +
        // 5) % 5 = 4.
        tab = ((index % n) + n) % n;
        lastTab = tab;
        // The query is cleared before rebuildRows, so the tab view is built and not the search
        // view.
        search.func_146180_a("");
        scrollTarget = 0;
        scroll = 0;
        // Changing tab disarms a pending reset, so a confirming click cannot reset a different
        // list.
        resetArmedTicks = 0;
        resetButton.field_146126_j = resetLabel();
        rebuildRows();
    }

    // --- helpers used by the rows ------------------------------------------

    /** True when the option is actually in effect (its parent switch is on, if it has one). */
    private boolean enabled(BtbOption o) {
        // An unknown parent id counts as enabled; only a found parent that is off greys out the
        // row.
        if (o.parent != null) {
            BtbOption p = BtbOptions.byId(o.parent);
            if (p != null && !p.on()) return false;
        }
        return true;
    }

    private void changed(boolean save) {
        // Slider drags pass false and save only on release; the client features are reapplied
        // either way.
        if (save && ModConfig.cfg != null && ModConfig.cfg.hasChanged()) ModConfig.cfg.save();
        ClientFeatures.applyFromConfig();
    }

    private void click() {
        this.field_146297_k.func_147118_V().func_147682_a(
            PositionedSoundRecord.func_147674_a(
                new ResourceLocation("gui.button.press"), 1.0F));
    }

    /** Options differing from their default, for the header counter. */
    private int changedCount() {
        // Counted over every tab, not only the listed rows; remote-hidden options and options
        // covering others are skipped.
        int n = 0;
        for (BtbOptions.Tab t : BtbOptions.tabs()) {
            for (BtbOption o : t.options) {
                if (shown(o) && !coversOthers(o) && !o.isDefault()) n++;
            }
        }
        // Any disabled songs count as one changed setting.
        if (MusicPlayer.INSTANCE.disabledCount() > 0) n++;
        return n;
    }

    private String resetLabel() {
        if (resetArmedTicks > 0) {
            return I18n.func_135052_a("btb.options.reset_confirm", new Object[0]);
        }
        return I18n.func_135052_a(
            searching() ? "btb.options.reset_shown" : "btb.options.reset_tab", new Object[0]);
    }

    /** Options on the listed rows that the reset button resets. */
    private List<BtbOption> resettable() {
        // Built from the current rows, so while searching it spans the matching options of every
        // tab; actions and covering options are left out.
        List<BtbOption> out = new ArrayList<BtbOption>();
        for (Row r : rows) {
            if (r.option != null && r.option.kind != BtbOption.Kind.ACTION
                    && !coversOthers(r.option)) {
                out.add(r.option);
            }
        }
        return out;
    }

    /** An option whose virtual value stands for other rows; it is left out of counting,
     * resetting and the default hint. */
    private static boolean coversOthers(BtbOption o) {
        // Null virtual means an ordinary option, which is never treated as covering others.
        return o.virtual != null && o.virtual.coversOtherRows();
    }

    // --- geometry of the rows, in screen coordinates -----------------------

    private int rowTop(Row r) {
        // Maps list coordinates to the screen; for example, listY 32, no banner, r.y 52 and scroll
        // 10.4 give 32 + 4 + 0 + 52 - 10 = 78.
        return listY + 4 + lockBannerH() + r.y - Math.round(scroll);
    }

    /** Right edge of the content area (the scrollbar lives beyond it). */
    private int rowRight() {
        return listX + listW - SCROLLBAR_W - 6;
    }

    /** Width of a row's control; the title takes whatever is left. */
    private int controlWidth(BtbOption o) {
        // Sliders and cycles scale with the list width inside fixed bounds; for listW 300 a slider
        // is 102, a cycle 114 and an action 75.
        switch (o.kind) {
            case TOGGLE:
                return 40;
            case SLIDER:
                return Math.max(80, Math.min(120, listW * 34 / 100));
            case CYCLE:
                return Math.max(90, Math.min(130, listW * 38 / 100));
            default:
                return Math.max(60, Math.min(90, listW / 4));
        }
    }

    private int controlX(BtbOption o) {
        return rowRight() - controlWidth(o);
    }

    /** Track width of a slider, i.e. the part thumb-x can travel over. */
    private int sliderTrackWidth(BtbOption o) {
        // The knob is 8 px wide, so its left edge travels controlWidth - 8 and its right edge ends
        // flush with the control.
        return controlWidth(o) - 8;
    }

    private boolean inList(int mx, int my) {
        return mx >= listX && mx < listX + listW && my >= listY && my < listY + listH;
    }

    private Row rowAt(int mx, int my) {
        // Points outside the list or on the top padding and banner strip hit no row, so rows
        // scrolled above the list cannot be clicked.
        if (!inList(mx, my) || my < listY + 4 + lockBannerH()) return null;
        for (Row r : rows) {
            int top = rowTop(r);
            if (my >= top && my < top + r.h) return r;
        }
        return null;
    }

    /**
     * Half-open test: x is inside for x .. x + w - 1, and the same holds for y.
     */
    private static boolean in(int mx, int my, int x, int y, int w, int h) {
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }

    private int tabY(int i) {
        return tabsY + i * TAB_H;
    }

    // --- drawing -------------------------------------------------------------

    @Override
    public void func_73863_a(int mx, int my, float partialTicks) {
        // A test mouse position of 0 or more replaces the real cursor for the whole frame.
        if (testMouseX >= 0) { mx = testMouseX; my = testMouseY; }
        RenderHelper.func_74518_a();
        GL11.glDisable(GL11.GL_LIGHTING);
        GL11.glDisable(GL11.GL_DEPTH_TEST);
        GL11.glDisable(GL11.GL_FOG);

        long now = System.nanoTime();
        // The time step is capped at 0.1 s so a stalled frame does not skip the scroll straight to
        // its target.
        float dt = lastFrameNanos == 0 ? 0F : Math.min(0.1F, (now - lastFrameNanos) / 1_000_000_000F);
        lastFrameNanos = now;
        // Moves a share of the remaining distance each frame; at 60 fps dt * 14 is about 0.23, and
        // from dt of about 0.071 s upward it snaps straight to the target.
        scroll += (scrollTarget - scroll) * Math.min(1F, dt * 14F);

        // Backdrop: the same dirt everything else uses.
        drawDirt(0, 0, this.field_146294_l, this.field_146295_m, 0x404040, 0);
        // Panel: darker dirt, scrolling with the list.
        drawDirt(listX, listY, this.field_146294_l, listY + listH, 0x202020, Math.round(scroll));

        // The list is drawn before the edge fades and divider so they lie over it, and the tooltip
        // is drawn after the superclass so it is painted last.
        drawHeader();
        drawSidebar(mx, my);
        drawList(mx, my);

        // fade the panel edges so it does not stop abruptly
        func_73733_a(listX, listY, this.field_146294_l, listY + 4, 0xFF000000, 0x00000000);
        // The bottom fade runs from transparent to black, the reverse of the top one.
        func_73733_a(listX, listY + listH - 4, this.field_146294_l, listY + listH, 0x00000000, 0xFF000000);
        // divider between the sidebar and the list
        func_73734_a(listX - 1, listY, listX, listY + listH, 0x80000000);

        super.func_73863_a(mx, my, partialTicks);
        drawTooltip(mx, my);
    }

    private void drawHeader() {
        String title = I18n.func_135052_a("btb.options.title", new Object[0]);
        int tw = this.field_146289_q.func_78256_a(title);
        // The title is shifted 10 px right so the 16 px icon at tx - 20 and the text sit centred
        // together.
        int tx = (this.field_146294_l - tw) / 2 + 10;
        renderItem(titleIcon, tx - 20, 4);
        func_73731_b(this.field_146289_q, title, tx, 8, TEXT);

        // Recomputed every frame, so the counter follows changes immediately.
        int n = changedCount();
        String sub = I18n.func_135052_a("btb.options.subtitle", new Object[0]) + " \u00b7 BTB " + "1.0.13B"
            + " \u00b7 " + (n == 0
                ? I18n.func_135052_a("btb.options.none_changed", new Object[0])
                : I18n.func_135052_a("btb.options.changed", new Object[]{n}));
        func_73732_a(this.field_146289_q, sub, this.field_146294_l / 2, 20, SUBTEXT);
    }

    private void drawSidebar(int mx, int my) {
        // search box
        search.func_146194_f();
        // The placeholder shows only while the field is empty and unfocused, trimmed 8 px short of
        // the field width.
        if (search.func_146179_b().isEmpty() && !search.func_146206_l()) {
            this.field_146289_q.func_78276_b(
                trim(I18n.func_135052_a("btb.options.search", new Object[0]), search.field_146218_h - 8),
                search.field_146209_f + 4, search.field_146210_g + 4, 0x707070);
        }

        List<BtbOptions.Tab> tabs = BtbOptions.tabs();
        String q = query();
        for (int i = 0; i < tabs.size(); i++) {
            BtbOptions.Tab t = tabs.get(i);
            int y = tabY(i);
            // No tab is shown as selected while searching, since the list then spans every tab.
            boolean selected = !searching() && i == tab;
            boolean hover = !selected && in(mx, my, SIDE_X, y, sideW, 20);
            // State 0, the disabled look, marks the selected tab; 2 is hover and 1 is normal.
            drawButton(SIDE_X, y, sideW, selected ? 0 : hover ? 2 : 1);

            renderItem(t.icon, SIDE_X + 3, y + 2);

            // Matches per tab are recomputed for every tab on every frame while a query is active.
            int matchCount = 0;
            if (!q.isEmpty()) {
                for (BtbOption o : t.options) {
                    if (matches(o, q)) matchCount++;
                }
                if (t.songs) matchCount += songMatches(q);
            }
            String count = matchCount > 0 ? " (" + matchCount + ")" : "";
            int countW = this.field_146289_q.func_78256_a(count);

            // Tabs with no match while searching are drawn in the disabled colour.
            int color = selected ? 0xFFFFFF
                : hover ? HOVER_TEXT : searching() && matchCount == 0 ? DISABLED_TEXT : BUTTON_TEXT;
            // 26 px are kept for the icon and margins, plus the width of the match count.
            String name = trim(t.name(), sideW - 26 - countW);
            func_73731_b(this.field_146289_q, name, SIDE_X + TAB_H, y + 6, color);
            if (!count.isEmpty()) {
                func_73731_b(this.field_146289_q, count, SIDE_X + TAB_H
                    + this.field_146289_q.func_78256_a(name), y + 6, 0xFFFF55);
            }
        }
    }

    private void drawList(int mx, int my) {
        // Rows outside the list rectangle are clipped; scissoring is switched off again after the
        // rows.
        scissor(listX, listY, listW, listH);

        int banner = lockBannerH();
        if (banner > 0) {
            drawIcon(LOCK, listX + 8, listY + 7, 0xFFFF5555);
            func_73731_b(this.field_146289_q,
                trim(I18n.func_135052_a("btb.options.locked", new Object[0]), listW - 40),
                listX + 19, listY + 7, TAG_WARNING);
        }

        // Shown only while searching, since an empty tab without a query simply shows nothing.
        if (rows.isEmpty() && searching()) {
            String none = trim(
                I18n.func_135052_a("btb.options.no_results", new Object[]{search.func_146179_b()}),
                listW - 20);
            func_73732_a(this.field_146289_q, none, listX + listW / 2, listY + 30, SUBTEXT);
        }

        boolean music = false;
        for (Row r : rows) {
            if (r.music()) music = true;
            int top = rowTop(r);
            // Rows wholly above or below the list are skipped without drawing.
            if (top + r.h < listY || top > listY + listH) continue;
            if (r.header != null) {
                drawHeaderRow(r, top);
            } else if (r.player) {
                drawPlayerRow(top, mx, my);
            } else if (r.group >= 0) {
                drawGroupRow(r, top);
            } else if (r.song != null) {
                drawSongRow(r, top, mx, my);
            } else {
                drawOptionRow(r, top, mx, my);
            }
        }
        GL11.glDisable(GL11.GL_SCISSOR_TEST);
        // Signalled only when at least one music row exists in the list, even if none is on
        // screen.
        if (music) MusicPlayer.INSTANCE.markTabVisible();

        if (maxScroll() > 0) {
            // classic scrollbar: dark track, lighter draggable thumb
            int sx = listX + listW - SCROLLBAR_W;
            func_73734_a(sx, listY, sx + SCROLLBAR_W, listY + listH, 0xFF000000);
            // Example: listH 200 and contentH 400 give total 408 and thumbH 200 * 200 / 408 = 98,
            // so the thumb travels 102 px as scroll goes from 0 to maxScroll.
            int total = contentH + banner + 8;
            int thumbH = Math.max(32, listH * listH / Math.max(1, total));
            // The thumb is at least 32 px and at most listH - 8, so it never fills the whole
            // track.
            thumbH = Math.min(listH - 8, thumbH);
            int thumbY = listY + Math.round((listH - thumbH) * (scroll / maxScroll()));
            func_73734_a(sx, thumbY, sx + SCROLLBAR_W, thumbY + thumbH, 0xFF808080);
            func_73734_a(sx, thumbY, sx + SCROLLBAR_W - 1, thumbY + thumbH - 1, 0xFFC0C0C0);
        }
    }

    private void drawHeaderRow(Row r, int top) {
        renderItem(r.header.icon, listX + 8, top + 1);
        func_73731_b(this.field_146289_q, r.header.name(), listX + 28, top + 5, HEADER);
    }

    // Icons for the player row and for each music group heading.
    private final ItemStack jukebox = new ItemStack(Blocks.field_150421_aI);
    /**
     * Indexed by group number; groups past the end reuse the last icon, and group headings only
     * exist for group 0 or more.
     */
    private final ItemStack[] groupIcons = {
        new ItemStack(Items.field_151159_an),
        new ItemStack(Blocks.field_150349_c),
        new ItemStack(Blocks.field_150462_ai),
        new ItemStack(Blocks.field_150424_aL),
        new ItemStack(Blocks.field_150377_bs),
        new ItemStack(Blocks.field_150380_bt),
        new ItemStack(Items.field_151099_bA),
        new ItemStack(Blocks.field_150323_B),
    };

    // --- music player row --------------------------------------------------

    private static final int PLAYER_H = 36;

    /**
     * The song on/off button is 40 wide, flush with the row's right edge.
     */
    private int songToggleX() {
        return rowRight() - 40;
    }

    /**
     * The play button is 20 wide with a 4 px gap before the toggle.
     */
    private int songPlayX() {
        return songToggleX() - 24;
    }

    /** Stop sits flush with the row's right edge; skip goes to its left. */
    private int playerStopX() {
        return rowRight() - 20;
    }

    private int playerNextX() {
        return playerStopX() - 24;
    }

    /**
     * Negative values print as 0:00 and minutes are not wrapped into hours; for example, 75.9
     * seconds gives "1:15".
     */
    private static String time(float seconds) {
        int s = Math.max(0, (int) seconds);
        return (s / 60) + ":" + (s % 60 < 10 ? "0" : "") + (s % 60);
    }

    /**
     * The first line is chosen in order: empty library, a current song, stopped by the user, then
     * idle with a countdown to the next song.
     */
    private void drawPlayerRow(int top, int mx, int my) {
        MusicPlayer player = MusicPlayer.INSTANCE;
        MusicSong song = player.currentSong();
        boolean empty = MusicLibrary.INSTANCE.songs().isEmpty();

        int x = listX;
        func_73734_a(x + 3, top + 1, rowRight() + 3, top + PLAYER_H - 3, 0x50000000);
        renderItem(jukebox, x + 8, top + 9);

        int tx = x + 29;
        int nextX = playerNextX();
        int stopX = playerStopX();
        // The text stops 8 px before the skip button; the progress bar uses the same width.
        int textMax = nextX - 8 - tx;

        float progress = -1;
        String line1;
        String line2;
        if (empty) {
            line1 = I18n.func_135052_a("btb.music.no_songs", new Object[0]);
            line2 = "";
        } else if (song != null) {
            line1 = I18n.func_135052_a("btb.music.now", new Object[]{song.title});
            float pos = player.currentPosition();
            float length = song.duration();
            line2 = song.source + " \u00b7 " + time(pos)
                + (length > 0 ? " / " + time(length) : "");
            // progress stays -1 when the length is unknown, which hides the bar; positions past
            // the end clamp it to full.
            if (length > 0) progress = Math.min(1F, pos / length);
        } else if (player.isStoppedByUser()) {
            line1 = I18n.func_135052_a("btb.music.stopped", new Object[0]);
            line2 = I18n.func_135052_a("btb.music.stopped_hint", new Object[0]);
        } else {
            line1 = I18n.func_135052_a("btb.music.none", new Object[0]);
            float next = player.secondsToNext();
            line2 = next >= 0
                ? I18n.func_135052_a("btb.music.next_in", new Object[]{time(next)}) : "";
        }
        // Music muted from the Minecraft sound options - say so, or playback looks broken.
        if (!empty && this.field_146297_k.field_71474_y.func_151438_a(SoundCategory.MUSIC) <= 0F) {
            line2 = I18n.func_135052_a("btb.music.muted", new Object[0]);
        }

        func_73731_b(this.field_146289_q, trim(line1, textMax), tx, top + 5,
            song != null ? ON : TEXT);
        func_73731_b(this.field_146289_q, trim(line2, textMax), tx, top + 16, SUBTEXT);
        if (progress >= 0) {
            func_73734_a(tx, top + PLAYER_H - 9, tx + textMax, top + PLAYER_H - 7, 0xFF303030);
            func_73734_a(tx, top + PLAYER_H - 9, tx + Math.round(textMax * progress),
                top + PLAYER_H - 7, 0xFF55FF55);
        }

        // With an empty library both buttons are drawn disabled and never show hover.
        boolean hotNext = !empty && in(mx, my, nextX, top + 8, 20, 20);
        drawButton(nextX, top + 8, 20, empty ? 0 : hotNext ? 2 : 1);
        drawIcon(NEXT, nextX + 7, top + 14, empty ? 0xFF808080 : hotNext ? 0xFFFFFFA0 : 0xFFE0E0E0);

        boolean hotStop = !empty && in(mx, my, stopX, top + 8, 20, 20);
        drawButton(stopX, top + 8, 20, empty ? 0 : hotStop ? 2 : 1);
        // The same button shows PLAY once the user has stopped playback, matching what
        // playerButtonAt reports.
        drawIcon(player.isStoppedByUser() ? PLAY : STOP, stopX + 7, top + 14,
            empty ? 0xFF808080 : hotStop ? 0xFFFFFFA0 : 0xFFE0E0E0);
    }

    private void drawGroupRow(Row r, int top) {
        // Drawn only for rows whose group is 0 or more, so the index is never negative.
        renderItem(groupIcons[Math.min(groupIcons.length - 1, r.group)], listX + 8, top + 1);
        func_73731_b(this.field_146289_q, MusicLibrary.groupName(r.group), listX + 28, top + 5, HEADER);
    }

    private void drawSongRow(Row r, int top, int mx, int my) {
        MusicSong s = r.song;
        MusicPlayer player = MusicPlayer.INSTANCE;
        // Compared by reference against the current song instance.
        boolean playing = s == player.currentSong();
        boolean on = player.isEnabled(s);
        int x = listX;
        int right = rowRight();

        // Hover is suppressed while a slider is being dragged, as on option rows.
        if (inList(mx, my) && in(mx, my, x, top, listW - SCROLLBAR_W, ROW_H) && dragging == null) {
            func_73734_a(x + 3, top, right + 3, top + ROW_H, 0xFF808080);
            func_73734_a(x + 4, top + 1, right + 2, top + ROW_H - 1, 0xFF000000);
        }

        int ix = x + 8;
        // Note icon tinted by state: playing, enabled or disabled.
        drawIcon(NOTE, ix + 4, top + 8, playing ? 0xFF55FF55 : on ? 0xFFC8C8C8 : 0xFF505050);

        int tx = ix + 21;
        int playX = songPlayX();
        // The text ends 6 px before the play button.
        int textMax = playX - 6 - tx;
        func_73731_b(this.field_146289_q, trim(s.title, textMax), tx, top + 3,
            playing ? ON : on ? TEXT : DIM);
        // An unknown duration shows as -:--, and the places list is added only for songs with more
        // than one event.
        String desc = s.source + " \u00b7 " + (s.duration() > 0 ? time(s.duration()) : "-:--");
        if (s.events().size() > 1) desc += " \u00b7 " + places(s);
        func_73731_b(this.field_146289_q, trim(desc, textMax), tx, top + 14,
            on ? SUBTEXT : DIM_SUB);

        boolean hotPlay = in(mx, my, playX, top + 3, 20, 20);
        drawButton(playX, top + 3, 20, hotPlay ? 2 : 1);
        // A playing song shows moving bars in place of the play icon, though a click there still
        // calls playNow.
        if (playing) {
            // equalizer bars instead of a second stop button
            drawBars(playX + 5, top + 17);
        } else {
            drawIcon(PLAY, playX + 7, top + 9, hotPlay ? 0xFFFFFFA0 : 0xFFE0E0E0);
        }

        int toggleX = songToggleX();
        boolean hotToggle = in(mx, my, toggleX, top + 3, 40, 20);
        drawButton(toggleX, top + 3, 40, hotToggle ? 2 : 1);
        func_73732_a(this.field_146289_q, I18n.func_135052_a(on ? "btb.options.on" : "btb.options.off", new Object[0]),
            toggleX + 20, top + 9, on ? ON : OFF);

        // A 1 px progress line along the bottom of the row, across the same width as the text.
        if (playing && s.duration() > 0) {
            float progress = Math.min(1F, player.currentPosition() / s.duration());
            func_73734_a(tx, top + ROW_H - 2, tx + Math.round(textMax * progress), top + ROW_H - 1, 0xFF55FF55);
        }
    }

    /**
     * Each bar is 2 to 8 px high, following a sine with its own frequency (5, 6.7 and 8.4 rad/s)
     * and phase; it uses only the wall clock, so no state is kept.
     */
    private static void drawBars(int x, int bottom) {
        double seconds = System.currentTimeMillis() / 1000.0;
        for (int i = 0; i < 3; i++) {
            int h = 2 + (int) Math.round(6 * (0.5 + 0.5 * Math.sin(seconds * (5 + i * 1.7) + i * 2.1)));
            func_73734_a(x + i * 4, bottom - h, x + i * 4 + 2, bottom, 0xFF55FF55);
        }
    }

    /**
     * Place names are joined with ", " in the order events() returns them.
     */
    private static String places(MusicSong s) {
        StringBuilder out = new StringBuilder();
        for (ResourceLocation event : s.events()) {
            if (out.length() > 0) out.append(", ");
            out.append(MusicLibrary.placeName(event));
        }
        return out.toString();
    }

    /** Tooltip for one song row. */
    private List<String> songTooltip(MusicSong s) {
        // Analysis lines are added only when an analysis exists and is marked measured; the soft
        // or hard wording depends on thresholds of 2 for the fade-in and 4 for the fade-out.
        List<String> lines = new ArrayList<String>();
        lines.add(EnumChatFormatting.YELLOW + s.title);
        lines.add(EnumChatFormatting.GRAY + s.source
            + (s.duration() > 0 ? " \u00b7 " + time(s.duration()) : ""));
        lines.add(EnumChatFormatting.GRAY + I18n.func_135052_a("btb.music.tip.places",
            new Object[]{places(s)}));
        SongAnalysis analysis = s.analysis();
        if (analysis != null && analysis.measured) {
            lines.add(EnumChatFormatting.DARK_AQUA + (analysis.naturalFadeIn() >= 2
                ? I18n.func_135052_a("btb.music.tip.intro_soft",
                    new Object[]{Integer.valueOf(Math.round(analysis.naturalFadeIn()))})
                : I18n.func_135052_a("btb.music.tip.intro_hard", new Object[0])));
            lines.add(EnumChatFormatting.DARK_AQUA + (analysis.naturalFadeOut() >= 4
                ? I18n.func_135052_a("btb.music.tip.ending_soft",
                    new Object[]{Integer.valueOf(Math.round(analysis.naturalFadeOut()))})
                : I18n.func_135052_a("btb.music.tip.ending_hard", new Object[0])));
        }
        lines.add(EnumChatFormatting.DARK_GRAY + s.file.toString());
        lines.add(EnumChatFormatting.DARK_GRAY + I18n.func_135052_a("btb.music.tip.play", new Object[0]));
        lines.add(EnumChatFormatting.DARK_GRAY + I18n.func_135052_a("btb.music.tip.toggle", new Object[0]));
        return lines;
    }

    /** Which of the player row's buttons the point is on; null elsewhere. */
    private String playerButtonAt(int mx, int my, int top) {
        // The returned strings are reused as the tooltip key suffix and as the action in
        // clickMusic.
        if (in(mx, my, playerNextX(), top + 8, 20, 20)) return "next";
        if (in(mx, my, playerStopX(), top + 8, 20, 20)) {
            // the one button does both jobs: stops a song, or lifts the user's stop
            return MusicPlayer.INSTANCE.isStoppedByUser() ? "play" : "stop";
        }
        return null;
    }

    /** Clicks on the player row and song rows. */
    private void clickMusic(Row r, int mx, int my) {
        int top = rowTop(r);
        MusicPlayer player = MusicPlayer.INSTANCE;
        // Player row clicks do nothing on an empty library or outside its two buttons, and in
        // those cases no sound plays.
        if (r.player) {
            if (MusicLibrary.INSTANCE.songs().isEmpty()) return;
            String button = playerButtonAt(mx, my, top);
            if (button == null) return;
            click();
            if ("next".equals(button)) {
                player.skip();
            } else if ("stop".equals(button)) {
                player.stop();
            } else {
                player.resume();
            }
        } else if (r.song != null) {
            click();
            // On a song row the toggle area flips the song's enabled state; a click anywhere else
            // on the row, including the play button, starts that song.
            if (in(mx, my, songToggleX(), top + 3, 40, 20)) {
                player.setEnabled(r.song, !player.isEnabled(r.song));
            } else {
                player.playNow(r.song);
            }
        }
    }

    /** True when the open tab or search shows any music row. */
    private boolean showsSongs() {
        // Decides whether the confirmed reset also re-enables every song.
        for (Row r : rows) {
            if (r.music()) return true;
        }
        return false;
    }

    private void drawOptionRow(Row r, int top, int mx, int my) {
        BtbOption o = r.option;
        // Rows whose parent switch is off are greyed out and ignore hover and clicks.
        boolean on = enabled(o);
        int x = listX;
        int right = rowRight();

        // hover + drag highlight
        boolean hover = on && inList(mx, my) && in(mx, my, x, top, listW - SCROLLBAR_W, ROW_H)
            && dragging == null;
        // A dragged slider's row stays highlighted even after the cursor leaves it.
        if (hover || dragging == o) {
            func_73734_a(x + 3, top, right + 3, top + ROW_H, 0xFF808080);
            func_73734_a(x + 4, top + 1, right + 2, top + ROW_H - 1, 0xFF000000);
        }

        int ix = x + 8;
        // Indented rows get a faint vertical line and a 12 px shift of icon and text.
        if (r.indent) {
            func_73734_a(x + 15, top, x + 16, top + ROW_H, 0x60FFFFFF);
            ix += 12;
        }
        renderItem(o.icon, ix, top + 5);
        if (!on) {
            // dim the icon of greyed-out rows
            func_73734_a(ix, top + 5, ix + 16, top + 21, 0xB0101010);
        }

        int tx = ix + 21;
        int cx = controlX(o);
        // For example, controlX 250 and tx 150 leave 76 px, with the 20 px reset arrow and a 4 px
        // gap kept clear.
        int textMax = cx - 24 - tx; // room for the text, leaving space for the reset arrow

        String name = trim(o.name(), textMax);
        func_73731_b(this.field_146289_q, name, tx, top + 3, on ? TEXT : DIM);

        // inline badges after the name: keeps the right-hand control column clear
        int bx = tx + this.field_146289_q.func_78256_a(name) + 4;
        int limit = tx + textMax;
        // Badges go in order server, restart, reload, warning; one that does not fit is dropped
        // while a later, shorter one may still be drawn.
        if (o.isServer()) bx = tag(bx, top + 3, "btb.options.badge.server", TAG_SERVER, limit, on);
        if (o.restart) bx = tag(bx, top + 3, "btb.options.badge.restart", TAG_RESTART, limit, on);
        if (o.reload) {
            bx = tag(bx, top + 3,
                o.reloadSounds ? "btb.options.badge.reloadSounds" : "btb.options.badge.reload",
                TAG_RELOAD, limit, on);
        }
        // The return value is dropped because nothing follows the last badge.
        if (o.warning) tag(bx, top + 3, "btb.options.badge.warning", TAG_WARNING, limit, on);

        func_73731_b(this.field_146289_q, trim(o.desc(), textMax), tx, top + 14, on ? SUBTEXT : DIM_SUB);

        // inline reset arrow, shown only while the option differs from its default
        if (!o.isDefault() && on && o.kind != BtbOption.Kind.ACTION) {
            boolean hotReset = in(mx, my, cx - 24, top + 3, 20, 20);
            drawButton(cx - 24, top + 3, 20, hotReset ? 2 : 1);
            drawIcon(RESET, cx - 18, top + 9, hotReset ? 0xFFFFFFA0 : 0xFFE0E0E0);
        }

        switch (o.kind) {
            case TOGGLE:
                drawToggle(o, cx, top, on, mx, my);
                break;
            case SLIDER:
                drawSlider(o, cx, top, on, mx, my);
                break;
            case CYCLE:
                drawCycle(o, cx, top, on, mx, my);
                break;
            default:
                drawAction(o, cx, top, on, mx, my);
                break;
        }
    }

    /** Draws a "[tag]" after a title; returns the x for the next one, unchanged if it would
     * cross {@code limit} - badges drop off rather than overwriting the name. */
    private int tag(int x, int y, String key, int color, int limit, boolean on) {
        String text = "[" + I18n.func_135052_a(key, new Object[0]) + "]";
        int w = this.field_146289_q.func_78256_a(text);
        // The badge is skipped entirely, never trimmed, when its right edge would pass limit.
        if (x + w > limit) return x;
        func_73731_b(this.field_146289_q, text, x, y, on ? color : DIM);
        return x + w + 3;
    }

    private void drawToggle(BtbOption o, int x, int top, boolean on, int mx, int my) {
        int w = controlWidth(o);
        boolean hover = on && in(mx, my, x, top + 3, w, 20);
        drawButton(x, top + 3, w, !on ? 0 : hover ? 2 : 1);
        String text = I18n.func_135052_a(o.on() ? "btb.options.on" : "btb.options.off", new Object[0]);
        int color = !on ? DISABLED_TEXT : o.on() ? ON : OFF;
        func_73732_a(this.field_146289_q, text, x + w / 2, top + 9, color);
    }

    private void drawSlider(BtbOption o, int x, int top, boolean on, int mx, int my) {
        int w = controlWidth(o);
        boolean hot = on && (dragging == o || in(mx, my, x, top + 3, w, 20));
        drawButton(x, top + 3, w, 0);
        if (on) {
            // The knob's left edge is the clamped fraction times the track; for example, a 94 px
            // track at 0.5 puts it at x + 47.
            int kx = x + (int) Math.round(Math.max(0, Math.min(1, o.fraction())) * sliderTrackWidth(o));
            this.field_146297_k.func_110434_K().func_110577_a(WIDGETS);
            GL11.glColor4f(1F, 1F, 1F, 1F);
            // knob: the left and right edges of the button texture
            func_73729_b(kx, top + 3, 0, 66, 4, 20);
            func_73729_b(kx + 4, top + 3, 196, 66, 4, 20);
        }
        func_73732_a(this.field_146289_q, o.display(), x + w / 2, top + 9,
            !on ? DISABLED_TEXT : hot ? HOVER_TEXT : BUTTON_TEXT);
    }

    private void drawCycle(BtbOption o, int x, int top, boolean on, int mx, int my) {
        int w = controlWidth(o);
        boolean hover = on && in(mx, my, x, top + 3, w, 20);
        drawButton(x, top + 3, w, !on ? 0 : hover ? 2 : 1);
        // The left half highlights "<", matching the click handler, which steps down for a click
        // in the left half.
        boolean leftHot = hover && mx < x + w / 2;
        int arrow = !on ? 0x666666 : 0xA0A0A0;
        func_73731_b(this.field_146289_q, "<", x + 4, top + 9, leftHot ? 0xFFFFA0 : arrow);
        func_73731_b(this.field_146289_q, ">", x + w - 9, top + 9, hover && !leftHot ? 0xFFFFA0 : arrow);

        int inner = w - 26;
        int textX = x + 13;

        // the HUD position also gets a small screen with a dot in the chosen corner
        if ("voiceHudPosition".equals(o.id)) {
            int c = (int) Math.round(o.get());
            func_73734_a(textX, top + 8, textX + 14, top + 18, on ? 0xFF808080 : 0xFF505050);
            func_73734_a(textX + 1, top + 9, textX + 13, top + 17, 0xFF000000);
            int dx = (c == 0 || c == 2) ? textX + 2 : textX + 10;
            int dy = (c == 0 || c == 1) ? top + 10 : top + 14;
            func_73734_a(dx, dy, dx + 2, dy + 2, on ? 0xFFFFFF55 : 0xFF808080);
            // The mini screen takes 17 px, so the value text is moved over and narrowed by the
            // same amount.
            textX += 17;
            inner -= 17;
        }

        String value = trim(o.display(), inner);
        func_73732_a(this.field_146289_q, value, textX + inner / 2, top + 9,
            !on ? DISABLED_TEXT : hover ? HOVER_TEXT : BUTTON_TEXT);
    }

    private void drawAction(BtbOption o, int x, int top, boolean on, int mx, int my) {
        int w = controlWidth(o);
        boolean hover = on && in(mx, my, x, top + 3, w, 20);
        drawButton(x, top + 3, w, !on ? 0 : hover ? 2 : 1);
        // The label's translation key is built from the option id, so every action needs its own
        // button key.
        String label = trim(I18n.func_135052_a("btb.options." + o.id + ".button", new Object[0]), w - 8);
        func_73732_a(this.field_146289_q, label, x + w / 2, top + 9,
            !on ? DISABLED_TEXT : hover ? HOVER_TEXT : BUTTON_TEXT);
    }

    // --- tooltip with delay -------------------------------------------------

    private void drawTooltip(int mx, int my) {
        Row r = rowAt(mx, my);
        // The hover target is the option, song or player button under the cursor.
        Object target = null;
        if (r != null) {
            if (r.option != null) target = r.option;
            else if (r.song != null) target = r.song;
            else if (r.player) target = playerButtonAt(mx, my, rowTop(r));
        }
        if (target == null) {
            hoverTarget = null;
            return;
        }
        // A new target restarts the delay and draws nothing this frame; equals on the target
        // decides what counts as the same hover.
        if (!target.equals(hoverTarget)) {
            hoverTarget = target;
            hoverSince = System.currentTimeMillis();
            return;
        }
        // No tooltip shows while a slider is being dragged, even after the delay.
        if (dragging != null || System.currentTimeMillis() - hoverSince < TOOLTIP_DELAY_MS) return;

        if (r.song != null) {
            drawHoveringText(songTooltip(r.song), mx, my, this.field_146289_q);
            return;
        }
        if (r.player) {
            List<String> button = new ArrayList<String>();
            // The target here is "next", "stop" or "play", which picks the translation key.
            button.add(I18n.func_135052_a("btb.music.button." + target, new Object[0]));
            drawHoveringText(button, mx, my, this.field_146289_q);
            return;
        }
        BtbOption o = (BtbOption) target;
        List<String> lines = new ArrayList<String>();
        lines.add(EnumChatFormatting.YELLOW + o.name());
        String more = o.more();
        // Options without extended help fall back to their one-line description.
        if (more.isEmpty()) more = o.desc();
        @SuppressWarnings("unchecked")
        List<String> wrapped = this.field_146289_q.func_78271_c(more, 210);
        for (Object line : wrapped) {
            lines.add(EnumChatFormatting.GRAY + (String) line);
        }
        // Actions and covering options get no default line, the same exclusions used for counting
        // and resetting.
        if (o.kind != BtbOption.Kind.ACTION && !coversOthers(o)) {
            lines.add(EnumChatFormatting.DARK_GRAY + I18n.func_135052_a("btb.options.default",
                new Object[]{o.display(o.defaultValue())}));
        }
        // Say why a greyed-out row cannot be used.
        if (o.parent != null && !enabled(o)) {
            BtbOption p = BtbOptions.byId(o.parent);
            lines.add(EnumChatFormatting.GOLD + I18n.func_135052_a("btb.options.hint.parent",
                new Object[]{p == null ? o.parent : p.name()}));
        }
        if (o.reload) {
            lines.add(EnumChatFormatting.AQUA + I18n.func_135052_a(
                o.reloadSounds ? "btb.options.hint.reloadSounds" : "btb.options.hint.reload",
                new Object[0]));
        }
        if (o.restart) {
            lines.add(EnumChatFormatting.GOLD + I18n.func_135052_a("btb.options.hint.restart", new Object[0]));
        }
        if (o.isServer()) {
            for (Object line : this.field_146289_q.func_78271_c(
                    I18n.func_135052_a("btb.options.hint.server", new Object[0]), 210)) {
                lines.add(EnumChatFormatting.LIGHT_PURPLE + (String) line);
            }
        }
        // The cycle and reset hints show only on usable rows, since a greyed-out row cannot take
        // the click.
        if (o.kind == BtbOption.Kind.CYCLE && enabled(o)) {
            lines.add(EnumChatFormatting.DARK_GRAY + I18n.func_135052_a("btb.options.hint.cycle", new Object[0]));
        }
        if (!o.isDefault() && enabled(o)) {
            lines.add(EnumChatFormatting.DARK_GRAY + I18n.func_135052_a("btb.options.hint.reset", new Object[0]));
        }
        drawHoveringText(lines, mx, my, this.field_146289_q);
    }

    // --- input ----------------------------------------------------------------

    @Override
    protected void func_73864_a(int mx, int my, int button) {
        // The superclass runs first; if that opened another screen, this handler does nothing
        // more.
        super.func_73864_a(mx, my, button);
        if (this.field_146297_k.field_71462_r != this) return; // a button opened another screen
        search.func_146192_a(mx, my, button);
        if (in(mx, my, search.field_146209_f, search.field_146210_g, search.field_146218_h, search.field_146219_i)) {
            // A right click inside the field clears a non-empty query; any click inside the field
            // stops here.
            if (button == 1 && !search.func_146179_b().isEmpty()) {
                search.func_146180_a("");
                rebuildRows();
            }
            return;
        }

        List<BtbOptions.Tab> tabs = BtbOptions.tabs();
        for (int i = 0; i < tabs.size(); i++) {
            if (in(mx, my, SIDE_X, tabY(i), sideW, 20)) {
                // The sound plays only if the click changes something, but selectTab always runs
                // and so always clears the query.
                if (searching() || i != tab) click();
                selectTab(i);
                return;
            }
        }

        // Pressing on the track jumps the scroll to the cursor and starts a drag held until
        // release.
        if (maxScroll() > 0 && in(mx, my, listX + listW - SCROLLBAR_W, listY, SCROLLBAR_W, listH)) {
            draggingBar = true;
            dragBar(my);
            return;
        }

        Row r = rowAt(mx, my);
        if (r != null && r.music()) {
            clickMusic(r, mx, my);
            return;
        }
        if (r == null || r.option == null) return;
        BtbOption o = r.option;
        // A greyed-out option ignores the click.
        if (!enabled(o)) return;
        int top = rowTop(r);
        int cx = controlX(o);

        // Checked before the control itself, since the reset arrow sits left of it.
        if (!o.isDefault() && o.kind != BtbOption.Kind.ACTION && in(mx, my, cx - 24, top + 3, 20, 20)) {
            o.reset();
            changed(true);
            click();
            return;
        }

        switch (o.kind) {
            case TOGGLE:
                o.set(o.on() ? 0 : 1);
                changed(true);
                click();
                break;
            case SLIDER:
                // A drag starts only from 2 px left of the control, so a click on the title or
                // description does not move the slider.
                if (mx >= cx - 2) {
                    dragging = o;
                    dragSlider(o, mx);
                }
                break;
            case CYCLE: {
                int w = controlWidth(o);
                // The left half of the control steps down and the right half steps up; a right
                // click swaps them, and the step is plus or minus one on get().
                int dir = in(mx, my, cx, top, w / 2, ROW_H) ? -1 : 1;
                if (button == 1) dir = -dir;
                o.set(o.get() + dir);
                changed(true);
                click();
                break;
            }
            default:
                // An action fires only on its button; the config is saved before the action runs.
                if (in(mx, my, cx, top + 3, controlWidth(o), 20)) {
                    click();
                    changed(true);
                    // The flag is held during run, so a screen the action opens closes this one
                    // without the resource reload check; it is cleared afterwards.
                    openingChild = true;
                    o.action.run();
                    openingChild = false;
                }
                break;
        }
    }

    private void dragSlider(BtbOption o, int mx) {
        // The 4 px offset centres the cursor on the knob; for example, mx at controlX + 51 with a
        // 94 px track gives (51 - 4) / 94 = 0.5.
        double fraction = (mx - controlX(o) - 4) / (double) sliderTrackWidth(o);
        o.setFraction(fraction);
        changed(false); // a drag fires many ticks a second - leave the save to release
    }

    private void dragBar(int my) {
        // The cursor's share of the list height maps straight to the scroll; both values are set
        // so the drag has no easing lag.
        float fraction = (my - (float) listY) / listH;
        scrollTarget = scroll = Math.max(0, Math.min(maxScroll(), fraction * maxScroll()));
    }

    @Override
    protected void func_146273_a(int mx, int my, int button, long held) {
        super.func_146273_a(mx, my, button, held);
        // Slider and scrollbar drags each follow the cursor while their own flag is set.
        if (dragging != null) dragSlider(dragging, mx);
        if (draggingBar) dragBar(my);
    }

    @Override
    protected void func_146286_b(int mx, int my, int which) {
        super.func_146286_b(mx, my, which);
        // The save is made once here, on release, after the unsaved updates of the drag.
        if (which == 0 || which == 1) {
            if (dragging != null) {
                changed(true);
                dragging = null;
            }
            draggingBar = false;
        }
    }

    @Override
    public void func_146274_d() {
        super.func_146274_d();
        int wheel = Mouse.getEventDWheel();
        if (wheel != 0) {
            // Each wheel event moves 1.5 rows (39 px) whatever its size, since only its sign is
            // used.
            scrollTarget -= Integer.signum(wheel) * ROW_H * 1.5F;
            clampScroll();
        }
    }

    @Override
    protected void func_73869_a(char c, int key) {
        // Escape first clears a non-empty query and unfocuses the field; only with an empty query
        // does it go back to the parent.
        if (key == Keyboard.KEY_ESCAPE) {
            if (!search.func_146179_b().isEmpty()) {
                search.func_146180_a("");
                search.func_146195_b(false);
                rebuildRows();
            } else {
                this.field_146297_k.func_147108_a(parent);
            }
            return;
        }
        // With func_146271_m true, F focuses the search field without typing the letter.
        if (this.func_146271_m() && key == Keyboard.KEY_F) {
            search.func_146195_b(true);
            return;
        }
        // Tab steps through tabs only while not searching; with func_146272_n true it steps
        // backwards.
        if (key == Keyboard.KEY_TAB && !searching()) {
            selectTab(tab + (this.func_146272_n() ? -1 : 1));
            return;
        }
        if (key == Keyboard.KEY_PRIOR || key == Keyboard.KEY_NEXT) {
            // Paging moves by one row less than the list height, so one row stays in view across
            // the jump.
            scrollTarget += (key == Keyboard.KEY_NEXT ? 1 : -1) * (listH - ROW_H);
            clampScroll();
            return;
        }
        if (key == Keyboard.KEY_HOME || key == Keyboard.KEY_END) {
            // Only the target is set, so the list eases to the end; End uses maxScroll as it
            // stands now.
            scrollTarget = key == Keyboard.KEY_HOME ? 0 : maxScroll();
            return;
        }
        // Typing a character focuses the search box.
        if (!search.func_146206_l() && ChatAllowedCharacters.func_71566_a(c) && c != ' ') {
            search.func_146195_b(true);
        }
        if (search.func_146206_l()) {
            String before = search.func_146179_b();
            search.func_146201_a(c, key);
            // Rows are rebuilt and scrolled to the top only when the text actually changed, not on
            // cursor keys.
            if (!before.equals(search.func_146179_b())) {
                scrollTarget = 0;
                scroll = 0;
                rebuildRows();
            }
        }
    }

    @Override
    protected void func_146284_a(GuiButton button) {
        if (button.field_146127_k == ID_DONE) {
            this.field_146297_k.func_147108_a(parent);
        } else if (button.field_146127_k == ID_RESET) {
            // Reset takes two presses; the first arms the countdown and changes the label to ask
            // for confirmation.
            if (resetArmedTicks > 0) {
                // Second click: reset every listed option.
                for (BtbOption o : resettable()) o.reset();
                if (showsSongs()) {
                    // Music rows are listed too: enable every song again.
                    MusicPlayer.INSTANCE.enableAll();
                }
                changed(true);
                resetArmedTicks = 0;
            } else {
                // The update method counts this down by one per call and disarms the reset at 0.
                resetArmedTicks = 60; // three seconds to confirm
            }
            button.field_146126_j = resetLabel();
        }
    }

    @Override
    public void func_73876_c() {
        // Rows are rebuilt whenever the library's generation differs from the one they were built
        // from.
        search.func_146178_a();
        if (MusicLibrary.INSTANCE.generation() != libraryGeneration) rebuildRows();
        // The countdown is decremented first and the label restored on the call that reaches 0.
        if (resetArmedTicks > 0 && --resetArmedTicks == 0) {
            resetButton.field_146126_j = resetLabel();
        }
    }

    @Override
    public void func_146281_b() {
        Keyboard.enableRepeatEvents(false);
        if (ModConfig.cfg != null && ModConfig.cfg.hasChanged()) ModConfig.cfg.save();
        ClientFeatures.applyFromConfig();
        // Left for a child screen: the resource reload waits until this screen really closes.
        if (openingChild) {
            openingChild = false;
            return;
        }

        boolean reload = false;
        for (Map.Entry<BtbOption, Double> entry : reloadSnapshot.entrySet()) {
            // Values are compared with a 1e-6 tolerance; any changed reload option triggers a
            // single reload.
            if (Math.abs(entry.getKey().get() - entry.getValue()) > 1e-6) reload = true;
        }
        if (reload) this.field_146297_k.func_110436_a();
    }

    // --- drawing primitives ----------------------------------------------------

    /** The vanilla button look from widgets.png, state 0=disabled 1=normal 2=hover. */
    private void drawButton(int x, int y, int w, int state) {
        this.field_146297_k.func_110434_K().func_110577_a(WIDGETS);
        GL11.glColor4f(1F, 1F, 1F, 1F);
        GL11.glEnable(GL11.GL_BLEND);
        GL11.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA);
        int v = 46 + state * 20;
        int half = w / 2;
        func_73729_b(x, y, 0, v, half, 20);
        func_73729_b(x + half, y, 200 - (w - half), v, w - half, 20);
    }

    /**
     * Texture coordinates are pixels divided by 32, so one tile covers 32 px; vOffset moves the
     * tiles with the scroll.
     */
    private void drawDirt(int x1, int y1, int x2, int y2, int tint, int vOffset) {
        this.field_146297_k.func_110434_K().func_110577_a(field_110325_k);
        GL11.glColor4f(1F, 1F, 1F, 1F);
        Tessellator tess = Tessellator.field_78398_a;
        // one dirt tile per 32 pixels
        float scale = 32F;
        tess.func_78382_b();
        tess.func_78378_d(tint);
        tess.func_78374_a(x1, y2, 0D, x1 / scale, (y2 + vOffset) / scale);
        tess.func_78374_a(x2, y2, 0D, x2 / scale, (y2 + vOffset) / scale);
        tess.func_78374_a(x2, y1, 0D, x2 / scale, (y1 + vOffset) / scale);
        tess.func_78374_a(x1, y1, 0D, x1 / scale, (y1 + vOffset) / scale);
        tess.func_78381_a();
    }

    /**
     * A width of 0 or less gives an empty string; otherwise the text is cut to leave room for
     * "..." and the dots are appended.
     */
    private String trim(String s, int width) {
        if (width <= 0) return "";
        if (this.field_146289_q.func_78256_a(s) <= width) return s;
        return this.field_146289_q.func_78269_a(s, Math.max(0, width - this.field_146289_q.func_78256_a("...")))
            + "...";
    }

    /** Draws an item icon with GUI item lighting, restoring the 2D state afterwards. */
    private void renderItem(ItemStack stack, int x, int y) {
        GL11.glPushMatrix();
        GL11.glEnable(GL12.GL_RESCALE_NORMAL);
        GL11.glEnable(GL11.GL_DEPTH_TEST);
        RenderHelper.func_74520_c();
        this.field_146296_j.func_82406_b(this.field_146289_q, this.field_146297_k.func_110434_K(), stack, x, y);
        RenderHelper.func_74518_a();
        GL11.glDisable(GL12.GL_RESCALE_NORMAL);
        GL11.glDisable(GL11.GL_LIGHTING);
        GL11.glDisable(GL11.GL_DEPTH_TEST);
        GL11.glEnable(GL11.GL_BLEND);
        GL11.glPopMatrix();
    }

    /**
     * Scissor coordinates count from the window's bottom left in real pixels; for example, factor
     * 2, display height 480, y 32 and h 200 give 480 - 464 = 16.
     */
    private void scissor(int x, int y, int w, int h) {
        ScaledResolution sr = new ScaledResolution(this.field_146297_k,
            this.field_146297_k.field_71443_c, this.field_146297_k.field_71440_d);
        int factor = sr.func_78325_e();
        GL11.glEnable(GL11.GL_SCISSOR_TEST);
        GL11.glScissor(x * factor, this.field_146297_k.field_71440_d - (y + h) * factor,
            w * factor, h * factor);
    }

    // --- icons: 1-pixel matrices, '#' filled --------------------------------

    private static final String[] RESET = {
        "  ### #",
        " #   ##",
        "#   ###",
        "#      ",
        "#     #",
        " #   # ",
        "  ###  ",
    };

    private static final String[] LOCK = {
        "  ###  ",
        " #   # ",
        " #   # ",
        "#######",
        "### ###",
        "### ###",
        "#######",
    };

    private static final String[] PLAY = {
        "##     ",
        "####   ",
        "###### ",
        "#######",
        "###### ",
        "####   ",
        "##     ",
    };

    private static final String[] NEXT = {
        "       ",
        "#  #  #",
        "## ## #",
        "#######",
        "## ## #",
        "#  #  #",
        "       ",
    };

    private static final String[] NOTE = {
        "    ## ",
        "    # ##",
        "    #  #",
        "    #   ",
        "    #   ",
        " ####   ",
        "#####   ",
        "#####   ",
        " ###    ",
    };

    private static final String[] STOP = {
        "       ",
        "###### ",
        "###### ",
        "###### ",
        "###### ",
        "###### ",
        "###### ",
    };

    /**
     * Each '#' fills one pixel at (x + col, y + row); any other character is left transparent, and
     * lines may differ in length.
     */
    private static void drawIcon(String[] icon, int x, int y, int color) {
        for (int row = 0; row < icon.length; row++) {
            String line = icon[row];
            for (int col = 0; col < line.length(); col++) {
                if (line.charAt(col) == '#') {
                    func_73734_a(x + col, y + row, x + col + 1, y + row + 1, color);
                }
            }
        }
    }

    @Override
    public boolean func_73868_f() {
        return true;
    }

    // --- visual test hooks -------------------------------------------------

    /** When set by tests, replaces the mouse position used for drawing. */
    int testMouseX = -1;
    /**
     * A value below 0 in testMouseX turns the override off.
     */
    int testMouseY = -1;

    /**
     * Rows are rebuilt so hidden server rows and the lock banner follow the forced value.
     */
    void forceRemoteForTest(boolean value) {
        remote = value;
        rebuildRows();
    }

    int rowCountForTest() {
        return rows.size();
    }

    int tabForTest() {
        return tab;
    }

    /** {controlX, top, controlWidth, sliderTrackWidth} for the first row of the given option. */
    int[] rowForTest(String id) {
        // Returns values for the current scroll, so rowTop changes as the list scrolls.
        for (Row r : rows) {
            if (r.option != null && r.option.id.equals(id)) {
                return new int[]{controlX(r.option), rowTop(r), controlWidth(r.option),
                    sliderTrackWidth(r.option)};
            }
        }
        return null;
    }

    GuiButton resetButtonForTest() {
        return resetButton;
    }

    /** Selects a tab by id, through the same code the sidebar uses. */
    public void selectTabForTest(String id) {
        // The loop does not stop at a match, so if an id appears twice the later tab is selected.
        for (int i = 0; i < BtbOptions.tabs().size(); i++) {
            if (BtbOptions.tabs().get(i).id.equals(id)) selectTab(i);
        }
    }

    /** {rowTop, playButtonX, toggleButtonX} for a song row, scrolled into view. */
    public int[] songRowForTest(String songId) {
        for (Row r : rows) {
            if (r.song == null || !r.song.id.equals(songId)) continue;
            // The row is placed near the list's middle where the scroll range allows it, setting
            // both scroll values so no easing follows.
            scroll = scrollTarget = Math.max(0, Math.min(maxScroll(), r.y - listH / 2));
            return new int[]{rowTop(r), songPlayX(), songToggleX()};
        }
        return null;
    }

    /** {rowTop, nextButtonX, stopButtonX} for the player row. */
    public int[] playerRowForTest() {
        for (Row r : rows) {
            if (!r.player) continue;
            // Scrolls to the top, where the player row always sits.
            scrollTarget = scroll = 0;
            return new int[]{rowTop(r), playerNextX(), playerStopX()};
        }
        return null;
    }

    public int songRowCountForTest() {
        int n = 0;
        for (Row r : rows) {
            if (r.song != null) n++;
        }
        return n;
    }

    /** Clicks at a point through the real handler, the same path a mouse click takes. */
    public void clickForTest(int mx, int my) {
        // Always a left click, through the same handler as a real mouse press.
        func_73864_a(mx, my, 0);
    }

    /** Presses the reset button once, as a click on it would. */
    public void armResetForTest() {
        // One call arms the reset; a second call while still armed resets the listed options.
        func_146284_a(resetButton);
    }
}
