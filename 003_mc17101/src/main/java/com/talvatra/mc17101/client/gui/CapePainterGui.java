package com.talvatra.mc17101.client.gui;

import com.talvatra.mc17101.OnePointSevenMod;
import com.talvatra.mc17101.client.ClientCapeManager;
import com.talvatra.mc17101.client.ClientTextureUtil;
import com.talvatra.mc17101.core.network.NetworkHandler;
import com.talvatra.mc17101.network.MessageUploadCape;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Locale;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.model.ModelBiped;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.resources.I18n;
import net.minecraft.util.ChatAllowedCharacters;
import net.minecraft.util.MathHelper;
import net.minecraft.util.ResourceLocation;

import org.lwjgl.input.Keyboard;
import org.lwjgl.input.Mouse;
import org.lwjgl.opengl.GL11;

/**
 * A pixel-grid painter for 64x32 cape textures. The back and inside panels
 * (10x16 cells each) and the four thickness strips around them are painted
 * cell by cell; empty cells take the lining colour. A palette, RGB sliders,
 * recently-used colours, save slots and a spinning 3D preview complete the
 * screen.
 */
public final class CapePainterGui extends GuiScreen {

    /**
     * Marks an empty cell, which is shown and saved in the lining colour. New arrays start full of
     * it. Every other cell value is fully opaque: painting uses activeColor, which only ever holds
     * opaque colours, and sampleCell returns either NONE or an opaque colour. So no painted cell
     * can be mistaken for empty.
     */
    public static final int NONE = 0x00000000;

    /** Baked colour palette. */
    public static final int[] PALETTE = {
            0xFF000000, 0xFFFFFFFF, 0xFF404040, 0xFFA0A0A0,
            0xFFD02020, 0xFFE07020, 0xFFF0E040, 0xFF80E020,
            0xFF208020, 0xFF20C0C0, 0xFF2040C0, 0xFF8020C0,
            0xFFE020A0, 0xFFF0A0C0, 0xFF804020, 0xFFD0A040
    };

    /** Painter grid size in cells. */
    public static final int GRID_W = 10;
    public static final int GRID_H = 16;
    private static final int CELL_PX = 8;
    private static final int GRID_PX_W = GRID_W * CELL_PX;   // 80
    private static final int GRID_PX_H = GRID_H * CELL_PX;   // 128
    private static final int SWATCH_PX = 16;
    private static final int PALETTE_COLS = 4;
    private static final int PALETTE_ROWS = 4;
    private static final int PALETTE_PX_W = PALETTE_COLS * SWATCH_PX;   // 64
    private static final int PALETTE_PX_H = PALETTE_ROWS * SWATCH_PX;   // 64

    // --- Palette screen sliders -------------------------------------------
    private static final int SLIDER_W = 64;
    private static final int SLIDER_H = 8;
    private static final int SLIDER_VSPACING = 14;

    // --- Default colours --------------------------------------------------
    /** Active (paint) colour — black by default. */
    private static final int DEFAULT_ACTIVE = 0xFF000000;
    /** Lining (cape trim) colour — a dark grey by default. */
    private static final int DEFAULT_LINING = 0xFF404040;

    // --- Buttons ----------------------------------------------------------
    private static final int BUTTON_SET_LINING_ID = 4;
    private static final int BUTTON_TOGGLE_CAPE_ID = 5;
    private static final int BUTTON_SWAP_ID = 6;
    private static final int BUTTON_UNDO_ID = 7;
    private static final int BUTTON_COPY_ID = 8;
    private static final int BUTTON_EXPORT_ID = 9;
    private static final int BUTTON_IMPORT_ID = 10;
    /** Exports land here (under mc17101/capes); the leaf name comes from the slot name. */
    private static final String EXPORT_DIR_NAME = "exports";
    /** Import drop-zone under mc17101/capes; the newest .png here is imported by the button. */
    private static final String IMPORT_DIR_NAME = "import";

    // --- Layout (relative origins; center-shifted in initGui) -------------
    private static final int GRID_GAP = 56;
    /** Tool button column between the two grids: Undo, Swap, Copy, Export, Import. */
    private static final int MID_BTN_W = 36;
    private static final int MID_BTN_H = 20;
    private static final int EDGE_GAP = 4;            // grid ↔ edge-painter spacing
    private static final int EDGE_CLEAR = CELL_PX + EDGE_GAP;  // edge strip cell plus its gap
    // 3D preview of the current cape (right of the palette).
    private static final int PREVIEW_W = 64;
    private static final int PREVIEW_H = 110;
    private static final int PREVIEW_GAP = 44;
    /**
     * At 20 ticks per second this is 40 degrees per second, one full turn every 9 s.
     */
    private static final float PREVIEW_SPIN_SPEED = 2.0F;       // degrees per tick
    private static final float PREVIEW_SCALE = 45.0F;           // GL scale applied to the cape model
    /** How long a status line stays before it clears (ticks). */
    private static final int STATUS_TICKS = 80;
    /** Minimum design (un-scaled) canvas; smaller windows scale the GUI down
     *  to fit. Mouse coords are inverse-mapped into it. */
    private static final int DESIGN_W = 440;
    private static final int DESIGN_H = 385;

    // --- Working pixel buffers (ARGB) -------------------------------------
    /** The back panel (texture x 1-10, rows 1-16). */
    private final int[] backPixels = new int[GRID_W * GRID_H];
    /** The inside panel (texture x 12-21, rows 1-16). */
    private final int[] insidePixels = new int[GRID_W * GRID_H];
    /** The top thickness strip (texture row 0, x 1-10). */
    private final int[] topEdge = new int[GRID_W];
    /** The bottom thickness strip (texture row 0, x 11-20). */
    private final int[] bottomEdge = new int[GRID_W];
    /** The left thickness strip (texture column 0, rows 1-16). */
    private final int[] leftEdge = new int[GRID_H];
    /** The right thickness strip (texture column 11, rows 1-16). */
    private final int[] rightEdge = new int[GRID_H];

    private int activeColor = DEFAULT_ACTIVE;
    private int liningColor = DEFAULT_LINING;

    /** Current cape-enabled state (loaded from ClientCapeManager on init). */
    private boolean capeEnabled = true;
    /** The "Cape On/Off" toggle button, kept so its label can be rebuilt on toggle. */
    private GuiButton capeToggleButton;

    /** Snapshot of every paintable cell before the last edit (for undo). */
    private int[][] undoState;
    /**
     * The lining at snapshot time; Undo swaps it with the current lining along with the pixels.
     */
    private int undoLining;
    /** Whether a left/right-drag stroke is in progress (one snapshot per stroke). */
    private boolean strokeActive;
    /** True once the player edits the loaded slot; cleared when a slot is loaded.
     *  Gates slot switching so an accidental slot click can't discard the work. */
    private boolean dirty;
    /** Slot armed by the unsaved-changes warning: clicking it again while the
     *  warning shows discards the edits and switches. */
    private int pendingSwitchSlot = -1;
    private String statusMessage;
    private int statusTicks;
    /** Y of the status/error line, below the button row. */
    private int statusRowY;

    /** Grid line overlay — shared across sessions, default hidden. */
    private static boolean gridOverlay;
    /** Position of the grid-overlay checkbox (design space). */
    private int gridChkX;
    private int gridChkY;
    private static final int CHECKBOX_SIZE = 10;

    /** Dynamic texture the twirling cape preview renders from (allocated in initGui). */
    private DynamicTexture previewTexture;
    private ResourceLocation previewLocation;
    /** The player model whose cape is drawn with the custom texture bound. */
    private ModelBiped previewModel;
    /** Elapsed ticks — drives the turntable spin. */
    private int spinTicks;
    /** Position of the 3D cape preview, to the right of the palette. */
    private int previewX;
    private int previewY;

    // --- Cape slot strip ---------------------------------------------------
    private static final int SLOT_COUNT = 8;
    private static final int SLOT_W = 24;
    private static final int SLOT_H = 38;
    private static final int SLOT_GAP = 4;
    private static final int SLOT_STRIP_TOP = 34; // y, top of the strip (title sits above)
    private static final int SLOT_CELL_W = 2;
    private static final int SLOT_CELL_H = 2;
    // Insets so the 10×16 thumb (20×32) is centered in the 24×38 well.
    private static final int SLOT_THUMB_INSET_X = 2;
    private static final int SLOT_THUMB_INSET_Y = 3;
    /** The slot currently being edited; mirrored to ClientCapeManager. */
    private int activeSlot;
    /** Top-left of the slot strip (computed in initGui). */
    private int slotsX;
    private int slotsY;

    // --- Recently-used colours --------------------------------------------
    /** Last-used colours, most recent first, 0 = empty. Shared across GUI
     *  sessions. */
    private static final int RECENT_COUNT = 8;
    private static final int RECENT_SWATCH = 8;
    /**
     * Static, so every painter instance shares the same row; a zero entry is an empty swatch.
     */
    private static final int[] recentColors = new int[RECENT_COUNT];
    /** Top-left of the recently-used row, under the RGB sliders. */
    private int recentColorsX;
    private int recentColorsY;

    // --- Editable cape-slot name ------------------------------------------
    /** True while the name field owns the keyboard (a left-click on it). */
    private boolean renaming;
    private String renameBuffer;
    private static final int MAX_SLOT_NAME = 20;
    /** The name field sits between the slot strip and the grids. */
    private int nameBoxX;
    private int nameBoxY;
    private int nameBoxW;
    private static final int NAME_BOX_H = 14;
    /** Line height of a two-line slot label under the well. */
    private static final int SLOT_NAME_LINE_H = 9;
    // 0=R, 1=G, 2=B, -1=none being dragged. Alpha is held fully on; the cape
    // has no use for transparency, so we don't expose a slider.
    private int activeSlider = -1;

    private final GuiScreen parent;

    // --- Layout state (computed in initGui) -------------------------------
    private int backGridX;
    private int backGridY;
    private int insideGridX;
    private int insideGridY;
    private int paletteX;
    private int paletteY;
    private int liningSwatchX;
    private int liningSwatchY;
    private int activeSwatchX;
    private int activeSwatchY;
    private int slidersX;
    private int slidersY;

    // --- Center-shift (canvas fitted to the real window) ------------------
    /** How much to scale the design so it fits a window smaller than the
     *  fixed design canvas (1.0 on a large window). */
    private float uiScale = 1.0F;
    /** Pixel offset that centers the canvas on the actual screen. */
    private float uiOffsetX;
    private float uiOffsetY;
    /** The canvas size the absolute layout above was computed on. */
    private int layoutW;
    private int layoutH;
    /** True once initGui has loaded the active slot (runs once per session).
     *  initGui also re-runs on every resize, so it must not re-load then — a
     *  reload would discard unsaved edits. */
    private boolean dataLoaded;

    public CapePainterGui(GuiScreen parent) {
        this.parent = parent;
    }

    /**
     * Runs when the screen opens and again on every resize. It loads the slot only the first time
     * and refreshes the cape toggle state every time. It then lays out everything in design
     * coordinates on the layout canvas and rebuilds all buttons. Drawing and input map those
     * coordinates to the real window through uiScale and the offsets.
     */
    @Override
    public void func_73866_w_() {
        super.func_73866_w_();
        int listId = 0;

        // Everything is laid out in design space, then scaled down to fit
        // small windows below.
        if (!dataLoaded) {
            activeSlot = ClientCapeManager.INSTANCE.getActiveSlot();
            loadActiveSlot();
            dataLoaded = true;
        }
        capeEnabled = ClientCapeManager.INSTANCE.isOwnCapeEnabled();

        // The layout canvas is never smaller than DESIGN_W x DESIGN_H. A larger window widens it,
        // so the centered positions below follow the real window.
        layoutW = Math.max(field_146294_l, DESIGN_W);
        layoutH = Math.max(field_146295_m, DESIGN_H);
        // On a 320x240 window the layout stays 440x385, and uiScale = min(320/440, 240/385) ≈
        // min(0.727, 0.623) = 0.623. That gives uiOffsetX ≈ (320 - 274) / 2 ≈ 23 and uiOffsetY =
        // 0. On a window of at least 440x385 the scale is 1 and both offsets are 0.
        uiScale = Math.min((float) field_146294_l / layoutW, (float) field_146295_m / layoutH);
        uiOffsetX = (field_146294_l - layoutW * uiScale) / 2.0F;
        uiOffsetY = (field_146295_m - layoutH * uiScale) / 2.0F;

        // Cape slot strip just under the title. The name field comes next —
        // below the strip so its slot labels never overlap it — then the grids
        // sit a clear margin below.
        int slotsWidth = SLOT_COUNT * (SLOT_W + SLOT_GAP) - SLOT_GAP;
        // Eight 24 px wells with 4 px gaps are 220 px wide, so they start at x = 110 on the 440
        // canvas.
        slotsX = (layoutW - slotsWidth) / 2;
        slotsY = SLOT_STRIP_TOP;

        nameBoxW = 168;
        nameBoxX = (layoutW - nameBoxW) / 2;
        // Leaves room for two name lines (2 * 9 px) under the wells, plus 4 px.
        nameBoxY = slotsY + SLOT_H + SLOT_NAME_LINE_H * 2 + 4;

        // Center the block (two grids → palette → 3D preview) so it stays in
        // the middle of the window at any size.
        int rightColW = PALETTE_COLS * SWATCH_PX;
        // With these constants contentW is 80*2 + 56 + 24 + 64 + 44 + 64 = 412. That fits inside
        // the 440 design width with 14 px on each side.
        int contentW = GRID_PX_W * 2 + GRID_GAP + 24 + PALETTE_COLS * SWATCH_PX + 44 + PREVIEW_W;
        int contentH = Math.max(GRID_PX_H, 174) + 60;
        int left = (layoutW - contentW) / 2;
        int minTop = nameBoxY + NAME_BOX_H + 30;
        // At the design height nameBoxY is 34 + 38 + 18 + 4 = 94, and minTop is 94 + 14 + 30 =
        // 138. That beats the centered (385 - 234) / 2 + 12 = 87, so the grids start at 138.
        int top = Math.max(minTop, (layoutH - contentH) / 2 + 12);

        insideGridX = left;
        insideGridY = top;
        backGridX = left + GRID_PX_W + GRID_GAP;
        backGridY = top;
        // The right-hand panel (lining · palette · active swatch · sliders ·
        // recent colours) sits in the column beside the back grid.
        paletteX = backGridX + GRID_PX_W + 24;

        liningSwatchX = paletteX;
        liningSwatchY = top + 12;

        paletteY = top + 48;
        int afterPaletteY = paletteY + SWATCH_PX * PALETTE_ROWS + 14;

        activeSwatchX = paletteX;
        activeSwatchY = afterPaletteY;

        slidersX = paletteX;
        slidersY = afterPaletteY + SWATCH_PX + 6;

        previewX = paletteX + rightColW + PREVIEW_GAP;
        previewY = top + 12;

        // Grid-overlay toggle under the inside grid.
        gridChkX = insideGridX;
        // This is top + 158, below the bottom strip (top + 132 to top + 140) and the pick hint
        // drawn at top + 146.
        gridChkY = top + GRID_PX_H + 4 + 8 + 18;

        // Allocated only once per open screen, so a resize, which reruns this method, keeps the
        // same texture.
        if (previewTexture == null) {
            previewTexture = new DynamicTexture(64, 32);
            previewLocation = field_146297_k.func_110434_K().func_110578_a("btb_cape_preview", previewTexture);
            previewModel = new ModelBiped(0.0F);
        }

        // The bottom edge of the third slider (slidersY + 2 * 14 + 8), plus an 8 px margin.
        int slidersBottom = slidersY + 2 * SLIDER_VSPACING + SLIDER_H + 8;

        // Eight recent-colour swatches (8 px) under the RGB sliders.
        recentColorsX = slidersX;
        recentColorsY = slidersBottom + 8;

        // Buttons anchored below whichever is lower: the grids or the
        // recent-colour row.
        int gridBottom = top + GRID_PX_H;
        // The recent row ends at top + 208 (sliders at top + 148, recents at top + 200), which is
        // below the grid bottom at top + 128. So the buttons normally sit at top + 224.
        int buttonRowY = Math.max(gridBottom, recentColorsY + RECENT_SWATCH) + 16;

        int btnW = 56;
        int gap = 6;
        // Six 56 px buttons with 6 px gaps are 366 px wide; on the 440 design canvas they start at
        // x = 37.
        int totalBtnW = btnW * 6 + gap * 5;  // six buttons — all one row
        int btnLeft = (layoutW - totalBtnW) / 2;

        // Buttons are rebuilt from scratch on every call, and the cape toggle reference is
        // replaced along with them.
        field_146292_n.clear();
        // Clear and Fill take ids 0 and 1 from listId. The switch in func_146284_a relies on those
        // numbers and on Save and Cancel being 2 and 3.
        field_146292_n.add(new GuiButton(listId++, btnLeft, buttonRowY, btnW, 20,
                fitLabel(I18n.func_135052_a("btb.cape.clear", new Object[0]), btnW)));
        field_146292_n.add(new GuiButton(listId++, btnLeft + (btnW + gap), buttonRowY, btnW, 20,
                fitLabel(I18n.func_135052_a("btb.cape.fill", new Object[0]), btnW)));
        field_146292_n.add(new GuiButton(BUTTON_SET_LINING_ID, btnLeft + (btnW + gap) * 2, buttonRowY, btnW, 20,
                fitLabel(I18n.func_135052_a("btb.cape.set_lining", new Object[0]), btnW)));

        capeToggleButton = new GuiButton(BUTTON_TOGGLE_CAPE_ID, btnLeft + (btnW + gap) * 3, buttonRowY, btnW, 20, capeToggleLabel());
        field_146292_n.add(capeToggleButton);

        field_146292_n.add(new GuiButton(2, btnLeft + (btnW + gap) * 4, buttonRowY, btnW, 20,
                fitLabel(I18n.func_135052_a("btb.cape.save", new Object[0]), btnW)));
        field_146292_n.add(new GuiButton(3, btnLeft + (btnW + gap) * 5, buttonRowY, btnW, 20,
                fitLabel(I18n.func_135052_a("btb.cape.cancel", new Object[0]), btnW)));

        // Status line under the button row, or just above it when there is
        // no room below.
        statusRowY = buttonRowY + 26;
        // At the minimum design height the button row is at 138 + 224 = 362. The status line would
        // then land at 388, past 385 - 10, so it moves to 350 above the buttons instead.
        if (statusRowY > layoutH - 10) {
            statusRowY = buttonRowY - 12;
        }

        // Tool column between the two grids, vertically centered on them.
        int midX = insideGridX + GRID_PX_W + EDGE_GAP;
        // Five 20 px buttons with 3 px gaps take 112 px, so the column starts 8 px below the grid
        // top. Each button then steps down 23 px (20 + 3). The column spans insideGridX + 84 to +
        // 120, which leaves 4 px before the back grid's left strip at backGridX - 12 = insideGridX
        // + 124.
        int toolColumnHeight = 5 * MID_BTN_H + 4 * 3;          // five column buttons, 3 px apart
        int toolTop = top + (GRID_PX_H - toolColumnHeight) / 2;
        field_146292_n.add(new GuiButton(BUTTON_UNDO_ID, midX, toolTop, MID_BTN_W, MID_BTN_H,
                fitLabel(I18n.func_135052_a("btb.cape.undo", new Object[0]), MID_BTN_W)));
        field_146292_n.add(new GuiButton(BUTTON_SWAP_ID, midX, toolTop + 23, MID_BTN_W, MID_BTN_H,
                fitLabel(I18n.func_135052_a("btb.cape.swap", new Object[0]), MID_BTN_W)));
        field_146292_n.add(new GuiButton(BUTTON_COPY_ID, midX, toolTop + 2 * 23, MID_BTN_W, MID_BTN_H,
                fitLabel(I18n.func_135052_a("btb.cape.copy_to_inside", new Object[0]), MID_BTN_W)));
        field_146292_n.add(new GuiButton(BUTTON_EXPORT_ID, midX, toolTop + 3 * 23, MID_BTN_W, MID_BTN_H,
                fitLabel(I18n.func_135052_a("btb.cape.export", new Object[0]), MID_BTN_W)));
        field_146292_n.add(new GuiButton(BUTTON_IMPORT_ID, midX, toolTop + 4 * 23, MID_BTN_W, MID_BTN_H,
                fitLabel(I18n.func_135052_a("btb.cape.import", new Object[0]), MID_BTN_W)));
    }

    /** Label fitted into {@code buttonWidth}, so text wider than a button
     *  (a long translation, say) is shortened instead of spilling past the
     *  button edge. */
    private String fitLabel(String text, int buttonWidth) {
        return TextFit.fit(this.field_146289_q, text, buttonWidth);
    }

    /** Toggle button label, fitted into the 56 px button. */
    private String capeToggleLabel() {
        return fitLabel(I18n.func_135052_a(
                capeEnabled ? "btb.cape.toggle_on" : "btb.cape.toggle_off", new Object[0]), 56);
    }

    @Override
    protected void func_146284_a(GuiButton button) {
        // Ids 0 to 3 are Clear, Fill, Save and Cancel; the named constants start at 4, so none
        // collide.
        switch (button.field_146127_k) {
            case 0: // Clear
                // Every edit takes its snapshot before changing anything, so one Undo restores the
                // state from just before this button.
                snapshot();
                for (int[] surface : paintSurfaces()) {
                    Arrays.fill(surface, NONE);
                }
                break;
            case 1: // Fill
                snapshot();
                for (int[] surface : paintSurfaces()) {
                    Arrays.fill(surface, activeColor);
                }
                break;
            case 2: // Save
                trySave();
                break;
            case 3: // Cancel
                field_146297_k.func_147108_a(parent);
                break;
            case BUTTON_SET_LINING_ID:
                // After this, empty cells on every surface show the new lining.
                snapshot();
                // The snapshot also records the old lining in undoLining, so Undo brings it back.
                liningColor = activeColor;
                break;
            case BUTTON_TOGGLE_CAPE_ID:
                toggleCapeEnabled();
                break;
            case BUTTON_SWAP_ID: { // back ↔ inside
                snapshot();
                // Only the two main grids swap; the four thickness strips stay as they are.
                int[] tmp = backPixels.clone();
                System.arraycopy(insidePixels, 0, backPixels, 0, backPixels.length);
                System.arraycopy(tmp, 0, insidePixels, 0, tmp.length);
                break;
            }
            case BUTTON_UNDO_ID:
                undoSwap();
                break;
            case BUTTON_COPY_ID: // back → inside
                snapshot();
                System.arraycopy(backPixels, 0, insidePixels, 0, insidePixels.length);
                break;
            case BUTTON_EXPORT_ID:
                doExport();
                break;
            case BUTTON_IMPORT_ID:
                doImport();
                break;
        }
    }

    /** Shows a transient message on the status line. */
    private void status(String message) {
        this.statusMessage = message;
        this.statusTicks = STATUS_TICKS;
    }

    /**
     * Writes the current cape PNG into the export directory (mc17101/capes/exports),
     * named after the active slot.
     */
    private void doExport() {
        byte[] png = buildPng();
        if (png == null) {
            status(I18n.func_135052_a("btb.cape.export_failed", new Object[0]));
            return;
        }
        File dir = new File(new File(field_146297_k.field_71412_D, "mc17101/capes"), EXPORT_DIR_NAME);
        if (!dir.exists() && !dir.mkdirs()) {
            status(I18n.func_135052_a("btb.cape.export_failed", new Object[0]));
            return;
        }
        // Base the filename on the slot name if it has one, else the slot number;
        // an existing file gets a numbered suffix instead of being overwritten.
        String slotName = ClientCapeManager.INSTANCE.getSlotName(activeSlot);
        // Every character outside A-Z, a-z, 0-9, _ and - becomes _, so a slot named My Cape!
        // exports as My_Cape_.png. If that file exists, My_Cape__2.png, My_Cape__3.png and so on
        // are tried. An unnamed first slot exports as cape_1.png.
        String base = (slotName != null && !slotName.trim().isEmpty())
                ? slotName.trim().replaceAll("[^A-Za-z0-9_-]", "_")
                : "cape_" + (activeSlot + 1);
        File out = new File(dir, base + ".png");
        for (int n = 2; out.exists(); n++) out = new File(dir, base + "_" + n + ".png");
        try {
            Files.write(out.toPath(), png);
            status(I18n.func_135052_a("btb.cape.exported", new Object[]{out.getName()}));
        } catch (IOException e) {
            OnePointSevenMod.LOG.warn("Cape export failed: {}", e.getMessage());
            status(I18n.func_135052_a("btb.cape.export_failed", new Object[0]));
        }
    }

    /**
     * Imports the NEWEST .png from the drop-zone (mc17101/capes/import) into the
     * painter, replacing the current pixels. The file must be 64x32 — a standard
     * cape texture. Put a cape PNG in that folder, then press Import.
     */
    private void doImport() {
        File dir = new File(new File(field_146297_k.field_71412_D, "mc17101/capes"), IMPORT_DIR_NAME);
        // Creating the folder on first use gives the player a place to drop files. An empty folder
        // then reports import_empty.
        if (!dir.exists()) dir.mkdirs();
        File[] files = dir.listFiles((d, name) -> name.toLowerCase(Locale.ROOT).endsWith(".png"));
        if (files == null || files.length == 0) {
            status(I18n.func_135052_a("btb.cape.import_empty", new Object[0]));
            return;
        }
        File newest = files[0];
        // When modification times are equal, the file listed first is kept.
        for (File f : files) if (f.lastModified() > newest.lastModified()) newest = f;

        BufferedImage img;
        try {
            img = ImageIO.read(newest);
        } catch (IOException e) {
            img = null;
        }
        if (img == null || img.getWidth() != 64 || img.getHeight() != 32) {
            status(I18n.func_135052_a("btb.cape.import_bad", new Object[]{newest.getName()}));
            return;
        }

        // The snapshot is taken only after the size check passed, so a rejected file leaves both
        // the painter and the undo history untouched.
        snapshot();   // undoable — Import is reversible with one Undo click
        applyImage(img);
        status(I18n.func_135052_a("btb.cape.imported", new Object[]{newest.getName()}));
    }


    /** Confirmed Save (also the Ctrl+S shortcut — still commits the name). */
    private void trySave() {
        // The pending name is committed first, so it is stored even if the save itself fails.
        commitRename();
        if (doSave()) {
            field_146297_k.func_147108_a(parent);
        } else {
            // The message is needed because the screen stays open when the save fails.
            this.statusMessage = I18n.func_135052_a("btb.cape.save_failed", new Object[0]);
            this.statusTicks = STATUS_TICKS;
        }
    }

    /** The six paintable surfaces, for the snapshot/undo swapper. */
    private int[][] paintSurfaces() {
        return new int[][]{backPixels, insidePixels, topEdge, bottomEdge, leftEdge, rightEdge};
    }

    /** Copies the painter's state so the NEXT edit can be undone — call before every edit. */
    private void snapshot() {
        // This also marks the painter dirty. Every edit path calls it, so dirty means changed
        // since the slot was loaded, even if a later edit restores the old pixels.
        int[][] live = paintSurfaces();
        int[][] snap = new int[live.length][];
        for (int i = 0; i < live.length; i++) snap[i] = live[i].clone();
        undoState = snap;
        undoLining = liningColor;
        dirty = true;
    }

    /** Restores the last {@link #snapshot} — and re-snapshots, ping-pong style. */
    private void undoSwap() {
        // Restoring swaps the live and saved copies, so a second Undo redoes the undone edit. With
        // no snapshot since the slot was loaded there is nothing to restore.
        if (undoState == null) return;
        int[][] live = paintSurfaces();
        for (int i = 0; i < live.length; i++) {
            int[] current = live[i].clone();
            System.arraycopy(undoState[i], 0, live[i], 0, live[i].length);
            undoState[i] = current;
        }
        int lining = liningColor;
        liningColor = undoLining;
        undoLining = lining;
    }

    /**
     * Flips whether the player's own cape is enabled and, when connected,
     * pushes the choice to the server: ON re-uploads the saved cape, OFF sends
     * an empty upload.
     */
    private void toggleCapeEnabled() {
        capeEnabled = !capeEnabled;
        ClientCapeManager.INSTANCE.setOwnCapeEnabled(capeEnabled);
        if (capeToggleButton != null) {
            capeToggleButton.field_146126_j = capeToggleLabel();
        }
        // The enabled flag is stored locally before the connection check, so it persists offline
        // too. Telling the server happens only while connected.
        Minecraft mc = Minecraft.func_71410_x();
        if (mc.func_147114_u() == null) return; // not connected — nothing to send
        if (capeEnabled) {
            byte[] existing = ClientCapeManager.INSTANCE.readOwnCapeBytes();
            if (existing != null && existing.length > 0) {
                NetworkHandler.sendToServer(new MessageUploadCape(existing));
            }
        } else {
            // An empty payload stands for no cape. Turning the cape back on resends the saved
            // bytes; if nothing was saved yet, nothing is sent.
            NetworkHandler.sendToServer(new MessageUploadCape(new byte[0]));
        }
    }

    @Override
    protected void func_73864_a(int mouseX, int mouseY, int mouseButton) {
        // All input below works in design coordinates, the same space the layout was computed in.
        mouseX = designMouseX(mouseX); mouseY = designMouseY(mouseY);
        boolean wasFocused = renaming;
        // The rename is committed before anything else because commitRename writes under
        // activeSlot. A slot click handled below would otherwise change activeSlot first and file
        // the new name under the wrong slot.
        if (renaming) commitRename();   // any click commits a pending rename
        // Buttons were laid out in design space, so the base class must hit-test them with the
        // already converted coordinates.
        super.func_73864_a(mouseX, mouseY, mouseButton);
        // Clicks on the name box, slots, recent colours and sliders each return before painting.
        // Every other click falls through to handleMouse.
        if (mouseButton == 0) {
            // Name box: left-click enters rename mode, unless this click just
            // committed a rename.
            if (!wasFocused && mouseX >= nameBoxX && mouseX < nameBoxX + nameBoxW
                    && mouseY >= nameBoxY && mouseY < nameBoxY + NAME_BOX_H) {
                startRename();
                return;
            }
            // Cape slot strip — click a well to switch to that cape slot.
            int slot = slotAtCursor(mouseX, mouseY);
            if (slot >= 0) {
                switchToSlot(slot);
                return;
            }
            // Recently-used colours — click to pick one up as the active colour.
            int rc = recentColorAtCursor(mouseX, mouseY);
            if (rc != RECENT_NONE) {
                activeColor = rc;
                return;
            }
            int slider = sliderAtCursor(mouseX, mouseY);
            if (slider >= 0) {
                activeSlider = slider;
                // The first update happens on the press itself, so a click without dragging
                // already sets the channel.
                updateSliderValue(slider, mouseX);
                return;
            }
        }
        handleMouse(mouseX, mouseY, mouseButton);
    }

    /** Which slot well is under the cursor, or -1. */
    private int slotAtCursor(int mouseX, int mouseY) {
        // Only the well itself is a target; the name lines drawn under it are not.
        if (mouseY < slotsY || mouseY >= slotsY + SLOT_H) return -1;
        for (int i = 0; i < SLOT_COUNT; i++) {
            int sx = slotsX + i * (SLOT_W + SLOT_GAP);
            if (mouseX >= sx && mouseX < sx + SLOT_W) return i;
        }
        return -1;
    }

    /**
     * Switches the editor to another cape slot. A dirty (unsaved) painter
     * warns first; clicking the same slot again while the warning shows
     * discards the edits and switches. Clean switches happen at once.
     */
    private void switchToSlot(int slot) {
        // Clicking the active slot does nothing, even while a warning is armed.
        if (slot == activeSlot) return;
        // The warning arms only the slot just clicked and lasts as long as the status line (80
        // ticks, about 4 s at 20 ticks per second). Clicking that same slot again while the line
        // shows falls through and discards the edits. Clicking a different slot, or the same one
        // after the line has cleared, re-arms the warning instead.
        if (dirty && (slot != pendingSwitchSlot || statusTicks <= 0)) {
            pendingSwitchSlot = slot;
            status(I18n.func_135052_a("btb.cape.unsaved_switch", new Object[0]));
            return;
        }
        activeSlot = slot;
        ClientCapeManager.INSTANCE.setActiveSlot(slot);
        // loadActiveSlot clears dirty, the undo history and the armed slot.
        loadActiveSlot();
    }

    /** Enters the name field; the current name becomes the editable buffer. */
    private void startRename() {
        renaming = true;
        renameBuffer = ClientCapeManager.INSTANCE.getSlotName(activeSlot);
        if (renameBuffer == null) renameBuffer = "";
    }

    /** Leaves the name field, writing the buffer back to the manager. */
    private void commitRename() {
        if (!renaming) return;
        ClientCapeManager.INSTANCE.setSlotName(activeSlot, renameBuffer == null ? "" : renameBuffer);
        renaming = false;
        renameBuffer = null;
    }

    /**
     * Adds {@code color} to the recently-used row: most recent first,
     * deduplicated, capped to 8. Fully-transparent colours are ignored.
     */
    private static void pushRecent(int color) {
        // Zero alpha is the empty marker of recentColors, so such a colour cannot be stored.
        if((color >>> 24 & 0xFF) == 0) return;
        // If the colour is already somewhere in the list, start shifting from
        // its old slot; otherwise push everything back and claim slot 0.
        int existing = -1;
        for(int i = 0; i < RECENT_COUNT; i++) {
            if(recentColors[i] == color) { existing = i; break; }
        }
        // Say the row is A, B, C followed by empties. Pushing B finds it at 1, shifts A into slot
        // 1 and puts B at 0, giving B, A, C. Pushing a new colour shifts from slot 7, dropping the
        // oldest entry.
        int shiftFrom = existing >= 0 ? existing : RECENT_COUNT - 1;
        for(int i = shiftFrom; i > 0; i--) recentColors[i] = recentColors[i - 1];
        recentColors[0] = color;
    }

    /** Sentinel for "no recent swatch under the cursor". */
    private static final int RECENT_NONE = 0;

    /** Which recently-used swatch is under the cursor, or RECENT_NONE. */
    private int recentColorAtCursor(int mouseX, int mouseY) {
        if(mouseY < recentColorsY || mouseY >= recentColorsY + RECENT_SWATCH) return RECENT_NONE;
        for(int i = 0; i < RECENT_COUNT; i++) {
            int x = recentColorsX + i * RECENT_SWATCH;
            if(mouseX >= x && mouseX < x + RECENT_SWATCH) {
                // Returning 0 for nothing here is unambiguous because pushRecent never stores a
                // colour with zero alpha. An empty swatch also reads as nothing.
                return (recentColors[i] >>> 24 & 0xFF) != 0 ? recentColors[i] : RECENT_NONE;
            }
        }
        return RECENT_NONE;
    }

    /** The "Cape name" field: a label above it and a bordered box. */
    private void drawNameBox() {
        int x = nameBoxX, y = nameBoxY, w = nameBoxW;
        this.func_73731_b(this.field_146289_q, I18n.func_135052_a("btb.cape.renaming", new Object[0]), x, y - 10, 0xFFCCCCCC);
        func_73734_a(x, y, x + w, y + NAME_BOX_H, 0xFF202020);
        // accent border while editing, plain black otherwise
        int border = renaming ? 0xFFFFFF55 : 0xFF000000;
        func_73734_a(x - 1, y - 1, x + w + 1, y, border);
        func_73734_a(x - 1, y + NAME_BOX_H, x + w + 1, y + NAME_BOX_H + 1, border);
        func_73734_a(x - 1, y, x, y + NAME_BOX_H, border);
        func_73734_a(x + w, y, x + w + 1, y + NAME_BOX_H, border);
        String text;
        int col;
        if (renaming) {
            text = (renameBuffer == null ? "" : renameBuffer) + "_";
            col = 0xFFFFFFFF;
        } else {
            String name = ClientCapeManager.INSTANCE.getSlotName(activeSlot);
            if (name == null || name.isEmpty()) {
                text = I18n.func_135052_a("btb.cape.name_hint", new Object[0]);
                col = 0xFF777777;
            } else {
                text = name;
                col = 0xFFFFFFFF;
            }
        }
        this.func_73731_b(this.field_146289_q, this.field_146289_q.func_78269_a(text, w - 6), x + 3, y + 3, col);
    }

    /** One label line centered under a slot well. */
    private void drawSlotNameLine(String text, int sx, int y, int col) {
        int x = sx + (SLOT_W - field_146289_q.func_78256_a(text)) / 2;
        this.func_73731_b(this.field_146289_q, text, x, y, col);
    }

    /** Recently-used swatches row under the sliders — click picks one up. */
    private void drawRecentColors() {
        for(int i = 0; i < RECENT_COUNT; i++) {
            int x = recentColorsX + i * RECENT_SWATCH;
            int y = recentColorsY;
            int c = recentColors[i];
            boolean empty = (c >>> 24 & 0xFF) == 0;
            func_73734_a(x, y, x + RECENT_SWATCH, y + RECENT_SWATCH, empty ? 0xFF202020 : c);
            // tiny black border so every colour reads on any background
            func_73734_a(x, y, x + RECENT_SWATCH, y + 1, 0xFF000000);
            func_73734_a(x, y + RECENT_SWATCH - 1, x + RECENT_SWATCH, y + RECENT_SWATCH, 0xFF000000);
            func_73734_a(x, y, x + 1, y + RECENT_SWATCH, 0xFF000000);
            func_73734_a(x + RECENT_SWATCH - 1, y, x + RECENT_SWATCH, y + RECENT_SWATCH, 0xFF000000);
        }
    }

    @Override
    protected void func_146273_a(int mouseX, int mouseY, int mouseButton, long timeSinceLastClick) {
        mouseX = designMouseX(mouseX); mouseY = designMouseY(mouseY);
        // A slider drag captured on press keeps control of left-button moves even after the cursor
        // leaves the slider; all other moves paint.
        if(activeSlider >= 0 && mouseButton == 0) {
            updateSliderValue(activeSlider, mouseX);
            return;
        }
        paintAllIfHit(mouseX, mouseY, mouseButton);
    }

    @Override
    protected void func_146286_b(int mouseX, int mouseY, int state) {
        super.func_146286_b(designMouseX(mouseX), designMouseY(mouseY), state);
        // Only a state of 0 or more ends the stroke or the slider drag; a negative state leaves
        // both running.
        if (state >= 0) {
            // A finished paint stroke or slider drag is a deliberate colour
            // choice — it earns a recently-used slot. Hovering never does.
            if (strokeActive || activeSlider >= 0) pushRecent(activeColor);
            activeSlider = -1;
            strokeActive = false;
        }
    }

    @Override
    public void func_73876_c() {
        super.func_73876_c();
        spinTicks++;
        // Counts down once per tick. The message clears only on the tick the count reaches zero.
        if (statusTicks > 0 && --statusTicks == 0) statusMessage = null;
    }

    /**
     * Handles mouse clicks on the canvas: paint, erase, eyedrop, grid toggle,
     * lining swatch and palette (select / set lining).
     */
    private void handleMouse(int mouseX, int mouseY, int mouseButton) {
        if (mouseButton == 2) { // Middle = eyedropper
            pickAllIfHit(mouseX, mouseY);
            pushRecent(activeColor);
            return;
        }
        // Painting runs first for every button. The checks below cover areas outside the grids in
        // this layout, so a click that paints does not also hit a swatch.
        paintAllIfHit(mouseX, mouseY, mouseButton);

        // Grid-overlay toggle.
        if (mouseButton == 0 && mouseY >= gridChkY && mouseY < gridChkY + CHECKBOX_SIZE
                && mouseX >= gridChkX && mouseX < gridChkX + CHECKBOX_SIZE + 4 + field_146289_q.func_78256_a(I18n.func_135052_a("btb.cape.grid", new Object[0]))) {
            gridOverlay = !gridOverlay;
            return;
        }

        // Click the lining swatch to pick up the lining colour.
        if (mouseButton == 0 && mouseX >= liningSwatchX && mouseX < liningSwatchX + SWATCH_PX
                && mouseY >= liningSwatchY && mouseY < liningSwatchY + SWATCH_PX) {
            activeColor = liningColor;
            pushRecent(activeColor);
            return;
        }

        // Palette: left-click selects, right-click sets the lining colour.
        for (int row = 0; row < PALETTE_ROWS; ++row) {
            for (int col = 0; col < PALETTE_COLS; ++col) {
                int sx = paletteX + col * SWATCH_PX;
                int sy = paletteY + row * SWATCH_PX;
                if (mouseX >= sx && mouseX < sx + SWATCH_PX && mouseY >= sy && mouseY < sy + SWATCH_PX) {
                    int color = PALETTE[row * PALETTE_COLS + col];
                    if (mouseButton == 0) {
                        activeColor = color;
                        pushRecent(activeColor);
                    } else if (mouseButton == 1) {
                        // Changing the lining recolours every empty cell, so it is undoable like a
                        // paint edit.
                        snapshot();
                        liningColor = color;
                    }
                    return;
                }
            }
        }
    }

    /** Paints the cell under the cursor on whichever surface it hits. */
    private void paintAllIfHit(int mouseX, int mouseY, int mouseButton) {
        paintCellsIfHit(backPixels, backGridX, backGridY, GRID_W, GRID_H, mouseX, mouseY, mouseButton);
        paintCellsIfHit(insidePixels, insideGridX, insideGridY, GRID_W, GRID_H, mouseX, mouseY, mouseButton);
        paintCellsIfHit(topEdge, topStripX(), topStripY(), GRID_W, 1, mouseX, mouseY, mouseButton);
        paintCellsIfHit(bottomEdge, bottomStripX(), bottomStripY(), GRID_W, 1, mouseX, mouseY, mouseButton);
        paintCellsIfHit(leftEdge, leftStripX(), leftStripY(), 1, GRID_H, mouseX, mouseY, mouseButton);
        paintCellsIfHit(rightEdge, rightStripX(), rightStripY(), 1, GRID_H, mouseX, mouseY, mouseButton);
    }

    private void pickAllIfHit(int mouseX, int mouseY) {
        pickCellsIfHit(backPixels, backGridX, backGridY, GRID_W, GRID_H, mouseX, mouseY);
        pickCellsIfHit(insidePixels, insideGridX, insideGridY, GRID_W, GRID_H, mouseX, mouseY);
        pickCellsIfHit(topEdge, topStripX(), topStripY(), GRID_W, 1, mouseX, mouseY);
        pickCellsIfHit(bottomEdge, bottomStripX(), bottomStripY(), GRID_W, 1, mouseX, mouseY);
        pickCellsIfHit(leftEdge, leftStripX(), leftStripY(), 1, GRID_H, mouseX, mouseY);
        pickCellsIfHit(rightEdge, rightStripX(), rightStripY(), 1, GRID_H, mouseX, mouseY);
    }

    // --- Thickness strip layout: extra painter grids around the back grid ---
    private int topStripX() { return backGridX; }
    private int topStripY() { return backGridY - CELL_PX - 4; }
    private int bottomStripX() { return backGridX; }
    private int bottomStripY() { return backGridY + GRID_PX_H + 4; }
    private int leftStripX() { return backGridX - CELL_PX - 4; }
    private int leftStripY() { return backGridY; }
    private int rightStripX() { return backGridX + GRID_PX_W + 4; }
    private int rightStripY() { return backGridY; }

    /**
     * Given the origin of a painter grid ({@code gx, gy} in design coords and
     * the given cell dimensions), paints the cell under the cursor in the
     * supplied buffer.
     */
    private void paintCellsIfHit(int[] pixels, int gx, int gy, int cellsX, int cellsY,
                                 int mouseX, int mouseY, int mouseButton) {
        // Only left (0, paint) and right (1, erase) act here. The middle button is the eyedropper
        // and goes to pickCellsIfHit instead.
        if (mouseButton != 0 && mouseButton != 1) return;
        if (mouseX < gx || mouseX >= gx + cellsX * CELL_PX) return;
        if (mouseY < gy || mouseY >= gy + cellsY * CELL_PX) return;
        // On the 10x16 back grid, a cursor 37 px right and 20 px down gives cell (4, 2), index 2 *
        // 10 + 4 = 24. Strips use the same formula with one row or one column, so the index is the
        // cell's position along the strip.
        int cellX = MathHelper.func_76125_a((mouseX - gx) / CELL_PX, 0, cellsX - 1);
        int cellY = MathHelper.func_76125_a((mouseY - gy) / CELL_PX, 0, cellsY - 1);
        // One snapshot per stroke — a whole drag undoes as a single action.
        if (!strokeActive) { snapshot(); strokeActive = true; }
        // Left paints the active colour; right erases back to transparent.
        pixels[cellY * cellsX + cellX] = mouseButton == 0 ? activeColor : NONE;
    }

    /**
     * Eyedropper for one painter grid. An empty cell picks the lining colour, because that is what
     * the cell shows and saves as.
     */
    private void pickCellsIfHit(int[] pixels, int gx, int gy, int cellsX, int cellsY,
                                int mouseX, int mouseY) {
        if (mouseX < gx || mouseX >= gx + cellsX * CELL_PX) return;
        if (mouseY < gy || mouseY >= gy + cellsY * CELL_PX) return;
        int cellX = MathHelper.func_76125_a((mouseX - gx) / CELL_PX, 0, cellsX - 1);
        int cellY = MathHelper.func_76125_a((mouseY - gy) / CELL_PX, 0, cellsY - 1);
        int cell = pixels[cellY * cellsX + cellX];
        // Transparency takes on the lining colour.
        activeColor = cell == NONE ? liningColor : cell;
    }

    /**
     * Hit-tests which RGB slider (if any) is under the given point. Returns
     * 0..2 for R/G/B, or -1 when the point is not on a slider.
     */
    private int sliderAtCursor(int mouseX, int mouseY) {
        for (int channel = 0; channel < 3; ++channel) {
            int sy = slidersY + channel * SLIDER_VSPACING;
            if (mouseY >= sy && mouseY < sy + SLIDER_H && mouseX >= slidersX && mouseX < slidersX + SLIDER_W) {
                return channel;
            }
        }
        return -1;
    }

    /**
     * Translates a slider drag X into a new value (0..255) for the active colour.
     * The alpha byte is forced fully opaque — see the field doc above.
     */
    private void updateSliderValue(int channel, int mouseX) {
        int sx = slidersX;
        // Clamping to sx..sx+64 maps the full track onto 0..255. For example, 32 px in gives
        // round(255 * 32 / 64) = round(127.5) = 128. Dragging past either end pins the value at 0
        // or 255.
        int clampedX = MathHelper.func_76125_a(mouseX, sx, sx + SLIDER_W);
        int value = Math.round(255.0F * (clampedX - sx) / SLIDER_W);
        activeColor = setChannel(activeColor, channel, value);
    }

    /**
     * Replaces one 8-bit channel (0 = R, 1 = G, anything else = B) and forces alpha to 0xFF. For
     * example, 0x00123456 with channel 0 set to 0xFF gives 0xFFFF3456. The value must already be
     * 0..255, or it spills into the neighbouring channel.
     */
    private static int setChannel(int argb, int channel, int value) {
        int a = argb >>> 24 & 0xFF;
        int r = (argb >> 16) & 0xFF;
        int g = (argb >> 8) & 0xFF;
        int b = argb & 0xFF;
        if(a < 0xFF) a = 0xFF; // refuse to drag the cape transparent
        if(channel == 0) r = value; else if(channel == 1) g = value; else b = value;
        return a << 24 | r << 16 | g << 8 | b;
    }

    /** Screen coordinate → canvas coordinate, undoing the center-shift scale. */
    private int designMouseX(int screenX) { return (int) ((screenX - uiOffsetX) / uiScale); }
    /**
     * Both mappings truncate toward zero. With offset 23 and scale 0.623, screen x 100 maps to
     * (100 - 23) / 0.623 ≈ 123.6, which becomes 123.
     */
    private int designMouseY(int screenY) { return (int) ((screenY - uiOffsetY) / uiScale); }

    /**
     * Everything is drawn inside one translate-and-scale transform, so every coordinate here is in
     * design space. The cursor is converted once into mx, my, which serve both the hover outlines
     * and the base class.
     */
    @Override
    public void func_73863_a(int mouseX, int mouseY, float partialTicks) {
        this.func_146276_q_();

        int mx = designMouseX(mouseX), my = designMouseY(mouseY);

        // The whole canvas is translated and scaled as one block (the fit is
        // computed in initGui).
        GL11.glPushMatrix();
        GL11.glTranslatef(uiOffsetX, uiOffsetY, 0.0F);
        GL11.glScalef(uiScale, uiScale, 1.0F);

        this.func_73732_a(this.field_146289_q, I18n.func_135052_a("btb.cape.title", new Object[0]), layoutW / 2, 18, 0xFFFFFFFF);

        // Section labels.
        this.func_73731_b(this.field_146289_q, I18n.func_135052_a("btb.cape.back", new Object[0]), backGridX, topStripY() - 12, 0xFFCCCCCC);
        this.func_73731_b(this.field_146289_q, I18n.func_135052_a("btb.cape.inside", new Object[0]), insideGridX, topStripY() - 12, 0xFFCCCCCC);
        this.func_73731_b(this.field_146289_q, I18n.func_135052_a("btb.cape.lining", new Object[0]), liningSwatchX, liningSwatchY - 12, 0xFFCCCCCC);
        this.func_73731_b(this.field_146289_q, I18n.func_135052_a("btb.cape.palette", new Object[0]), paletteX, paletteY - 12, 0xFFCCCCCC);
        this.func_73731_b(this.field_146289_q, I18n.func_135052_a("btb.cape.active", new Object[0]), activeSwatchX, activeSwatchY - 12, 0xFFCCCCCC);

        // Cape slot wells + the editable slot-name field.
        drawSlots();
        drawNameBox();

        // Grids — main painters first, then the thickness strips around them.
        drawCells(backPixels, backGridX, backGridY, GRID_W, GRID_H);
        drawCells(insidePixels, insideGridX, insideGridY, GRID_W, GRID_H);
        drawCells(topEdge, topStripX(), topStripY(), GRID_W, 1);
        drawCells(bottomEdge, bottomStripX(), bottomStripY(), GRID_W, 1);
        drawCells(leftEdge, leftStripX(), leftStripY(), 1, GRID_H);
        drawCells(rightEdge, rightStripX(), rightStripY(), 1, GRID_H);

        // Lining swatch, palette, active swatch with its hex code.
        drawSwatch(liningSwatchX, liningSwatchY, liningColor);
        drawPalette();
        drawSwatch(activeSwatchX, activeSwatchY, activeColor);
        // Only the RGB part is shown, because the active colour's alpha is always 0xFF.
        this.func_73731_b(this.field_146289_q, String.format("#%06X", activeColor & 0xFFFFFF),
                activeSwatchX + SWATCH_PX + 6, activeSwatchY + 4, 0xFF888888);

        drawSliders();
        drawRecentColors();

        // Hover outlines on all painter cells.
        drawCellHover(insideGridX, insideGridY, GRID_W, GRID_H, mx, my);
        drawCellHover(backGridX, backGridY, GRID_W, GRID_H, mx, my);
        drawCellHover(topStripX(), topStripY(), GRID_W, 1, mx, my);
        drawCellHover(bottomStripX(), bottomStripY(), GRID_W, 1, mx, my);
        drawCellHover(leftStripX(), leftStripY(), 1, GRID_H, mx, my);
        drawCellHover(rightStripX(), rightStripY(), 1, GRID_H, mx, my);

        this.func_73731_b(this.field_146289_q, I18n.func_135052_a("btb.cape.preview", new Object[0]), previewX, previewY - 12, 0xFFCCCCCC);
        drawCapePreview(partialTicks);

        int gridsCenterX = insideGridX + (backGridX + GRID_PX_W - insideGridX) / 2;
        // 6 px clear under the strips' thin edge cells.
        this.func_73732_a(this.field_146289_q, I18n.func_135052_a("btb.cape.pick_hint", new Object[0]), gridsCenterX,
                bottomStripY() + CELL_PX + 6, 0xFF888888);

        // Checkbox + label (grid overlay toggle).
        func_73734_a(gridChkX, gridChkY, gridChkX + CHECKBOX_SIZE, gridChkY + CHECKBOX_SIZE, 0xFF202020);
        func_73734_a(gridChkX, gridChkY, gridChkX + CHECKBOX_SIZE, gridChkY + 1, 0xFFFFFFFF);
        func_73734_a(gridChkX, gridChkY + CHECKBOX_SIZE - 1, gridChkX + CHECKBOX_SIZE, gridChkY + CHECKBOX_SIZE, 0xFFFFFFFF);
        func_73734_a(gridChkX, gridChkY, gridChkX + 1, gridChkY + CHECKBOX_SIZE, 0xFFFFFFFF);
        func_73734_a(gridChkX + CHECKBOX_SIZE - 1, gridChkY, gridChkX + CHECKBOX_SIZE, gridChkY + CHECKBOX_SIZE, 0xFFFFFFFF);
        if (gridOverlay) {
            func_73734_a(gridChkX + 2, gridChkY + 2, gridChkX + CHECKBOX_SIZE - 2, gridChkY + CHECKBOX_SIZE - 2, 0xFF50E050);
        }
        this.func_73731_b(this.field_146289_q, I18n.func_135052_a("btb.cape.grid", new Object[0]), gridChkX + CHECKBOX_SIZE + 4, gridChkY + 1, 0xFFCCCCCC);

        if (statusMessage != null) {
            this.func_73732_a(this.field_146289_q, statusMessage, layoutW / 2, statusRowY, 0xFFFF5555);
        }

        // Passing the design-space cursor keeps button hover aligned with the buttons, which are
        // drawn scaled inside this transform.
        super.func_73863_a(mx, my, partialTicks);

        // Poll the physical buttons so slider drags and paint strokes keep
        // tracking every frame; a released button ends the slider drag.
        if (activeSlider >= 0) {
            if (Mouse.isButtonDown(0)) updateSliderValue(activeSlider, mx);
            else activeSlider = -1;
        } else if (Mouse.isButtonDown(0) || Mouse.isButtonDown(1)) {
            // With both buttons down, left (paint) wins over right (erase). Calling this every
            // frame adds no extra snapshots, because strokeActive stays set until the release.
            int btn = Mouse.isButtonDown(0) ? 0 : 1;
            paintAllIfHit(mx, my, btn);
        }

        GL11.glPopMatrix();
    }

    /**
     * Cape slot strip: each well renders its stored cape thumbnail (10×16 at
     * 2 px/texel) or a centered dot for an empty slot; the active slot gets a
     * white border; a custom name renders under its well, split over up to
     * two lines.
     */
    private void drawSlots() {
        for (int i = 0; i < SLOT_COUNT; i++) {
            int sx = slotsX + i * (SLOT_W + SLOT_GAP);
            int sy = slotsY;
            func_73734_a(sx, sy, sx + SLOT_W, sy + SLOT_H, 0xFF202020);
            int[] preview = ClientCapeManager.INSTANCE.getSlotPreview(i);
            if (preview != null) {
                int tx = sx + SLOT_THUMB_INSET_X;
                int ty = sy + SLOT_THUMB_INSET_Y;
                for (int y = 0; y < GRID_H; y++) {
                    for (int x = 0; x < GRID_W; x++) {
                        // Alpha below 8 counts as empty, as in sampleCell.
                        int color = preview[y * GRID_W + x];
                        if((color >>> 24 & 0xFF) >= 8)
                            func_73734_a(tx + x * SLOT_CELL_W, ty + y * SLOT_CELL_H,
                                    tx + (x + 1) * SLOT_CELL_W, ty + (y + 1) * SLOT_CELL_H,
                                    0xFF000000 | color & 0x00FFFFFF);
                    }
                }
            } else {
                // Empty slot: a faint centered dot.
                int cx = sx + SLOT_W / 2, cy = sy + SLOT_H / 2;
                func_73734_a(cx - 1, cy - 1, cx + 1, cy + 1, 0xFF505050);
            }
            // Border: black for inactive, white for the active slot.
            int border = i == activeSlot ? 0xFFFFFFFF : 0xFF000000;
            func_73734_a(sx - 1, sy - 1, sx + SLOT_W + 1, sy, border);
            func_73734_a(sx - 1, sy + SLOT_H, sx + SLOT_W + 1, sy + SLOT_H + 1, border);
            func_73734_a(sx - 1, sy, sx, sy + SLOT_H, border);
            func_73734_a(sx + SLOT_W, sy, sx + SLOT_W + 1, sy + SLOT_H, border);
            // Custom name: two centered lines, clipped to the well width, grey
            // for inactive slots and yellow for the active one.
            String label = ClientCapeManager.INSTANCE.getSlotName(i);
            if (label != null && !label.isEmpty()) {
                int col = i == activeSlot ? 0xFFFFFF55 : 0xFF999999;
                String line1 = this.field_146289_q.func_78269_a(label, SLOT_W);
                // The second line continues where the first was cut; text beyond the second line
                // is not drawn.
                String line2 = this.field_146289_q.func_78269_a(label.substring(line1.length()), SLOT_W);
                drawSlotNameLine(line1, sx, sy + SLOT_H + 2, col);
                if (!line2.isEmpty())
                    drawSlotNameLine(line2, sx, sy + SLOT_H + 2 + SLOT_NAME_LINE_H, col);
            }
        }
    }

    /** Highlights the cell under the cursor with a thin outline. */
    private void drawCellHover(int gx, int gy, int cellsX, int cellsY, int mouseX, int mouseY) {
        if (mouseX < gx || mouseX >= gx + cellsX * CELL_PX) return;
        if (mouseY < gy || mouseY >= gy + cellsY * CELL_PX) return;
        int x0 = gx + ((mouseX - gx) / CELL_PX) * CELL_PX;
        int y0 = gy + ((mouseY - gy) / CELL_PX) * CELL_PX;
        int s = CELL_PX, border = 0xFFFFFFFF;
        func_73734_a(x0, y0, x0 + s, y0 + 1, border);
        func_73734_a(x0, y0 + s - 1, x0 + s, y0 + s, border);
        func_73734_a(x0, y0, x0 + 1, y0 + s, border);
        func_73734_a(x0 + s - 1, y0, x0 + s, y0 + s, border);
    }

    /** Renders one painter grid. {@code 10 × 16}, {@code 10 × 1}, or {@code 1 × 16}. */
    private void drawCells(int[] pixels, int gx, int gy, int cellsX, int cellsY) {
        for (int y = 0; y < cellsY; ++y) {
            for (int x = 0; x < cellsX; ++x) {
                int cell = pixels[y * cellsX + x];
                int color = cell == NONE ? liningColor : cell;
                func_73734_a(gx + x * CELL_PX, gy + y * CELL_PX, gx + (x + 1) * CELL_PX, gy + (y + 1) * CELL_PX, color);
            }
        }
        int pxW = cellsX * CELL_PX, pxH = cellsY * CELL_PX;
        if (gridOverlay) {
            int line = 0x40000000;
            for (int x = 1; x < cellsX; ++x) func_73734_a(gx + x * CELL_PX, gy, gx + x * CELL_PX + 1, gy + pxH, line);
            for (int y = 1; y < cellsY; ++y) func_73734_a(gx, gy + y * CELL_PX, gx + pxW, gy + y * CELL_PX + 1, line);
        }
        int border = 0xFF000000;
        func_73734_a(gx - 1, gy - 1, gx + pxW + 1, gy, border);
        func_73734_a(gx - 1, gy + pxH, gx + pxW + 1, gy + pxH + 1, border);
        func_73734_a(gx - 1, gy, gx, gy + pxH, border);
        func_73734_a(gx + pxW, gy, gx + pxW + 1, gy + pxH, border);
    }

    private void drawSwatch(int x, int y, int color) {
        func_73734_a(x, y, x + SWATCH_PX, y + SWATCH_PX, color);
        int border = 0xFF000000;
        func_73734_a(x - 1, y - 1, x + SWATCH_PX + 1, y, border);
        func_73734_a(x - 1, y + SWATCH_PX, x + SWATCH_PX + 1, y + SWATCH_PX + 1, border);
        func_73734_a(x - 1, y, x, y + SWATCH_PX, border);
        func_73734_a(x + SWATCH_PX, y, x + SWATCH_PX + 1, y + SWATCH_PX, border);
    }

    private void drawPalette() {
        for (int row = 0; row < PALETTE_ROWS; ++row) {
            for (int col = 0; col < PALETTE_COLS; ++col) {
                int color = PALETTE[row * PALETTE_COLS + col];
                int sx = paletteX + col * SWATCH_PX;
                int sy = paletteY + row * SWATCH_PX;
                func_73734_a(sx, sy, sx + SWATCH_PX, sy + SWATCH_PX, color);
                int border = color == activeColor ? 0xFFFFFFFF : 0xFF000000;
                func_73734_a(sx, sy, sx + SWATCH_PX, sy + 1, border);
                func_73734_a(sx, sy + SWATCH_PX - 1, sx + SWATCH_PX, sy + SWATCH_PX, border);
                func_73734_a(sx, sy, sx + 1, sy + SWATCH_PX, border);
                func_73734_a(sx + SWATCH_PX - 1, sy, sx + SWATCH_PX, sy + SWATCH_PX, border);
            }
        }
    }

    private void drawSliders() {
        int r = activeColor >> 16 & 0xFF;
        int g = activeColor >> 8 & 0xFF;
        int b = activeColor & 0xFF;
        // The alpha slider would be always-255-only; no reason to show it.
        drawSlider(0, "R", r, 0xFFFF6060);
        drawSlider(1, "G", g, 0xFF60FF60);
        drawSlider(2, "B", b, 0xFF6060FF);
    }

    private void drawSlider(int channel, String label, int value, int channelColor) {
        int sx = slidersX;
        int sy = slidersY + channel * SLIDER_VSPACING;
        func_73734_a(sx, sy, sx + SLIDER_W, sy + SLIDER_H, 0xFF202020);
        // The value is scaled back to track pixels; for example, 128 fills round(64 * 128 / 255) =
        // 32 px.
        int filled = Math.round(SLIDER_W * (value / 255.0F));
        if (filled > 0) func_73734_a(sx, sy, sx + filled, sy + SLIDER_H, channelColor);
        int border = 0xFF000000;
        func_73734_a(sx - 1, sy - 1, sx + SLIDER_W + 1, sy, border);
        func_73734_a(sx - 1, sy + SLIDER_H, sx + SLIDER_W + 1, sy + SLIDER_H + 1, border);
        func_73734_a(sx - 1, sy, sx, sy + SLIDER_H, border);
        func_73734_a(sx + SLIDER_W, sy, sx + SLIDER_W + 1, sy + SLIDER_H, border);
        String text = label + " " + value;
        this.func_73731_b(this.field_146289_q, text, sx + SLIDER_W + 4, sy, 0xFFCCCCCC);
    }

    @Override
    public boolean func_73868_f() {
        return false;
    }

    /**
     * While renaming, every key is consumed here, so Escape cancels the rename instead of closing
     * the screen. Outside rename mode Escape returns to the parent screen without saving the
     * painting.
     */
    @Override
    protected void func_73869_a(char typedChar, int keyCode) {
        // Rename mode owns the keyboard: Enter commits, Esc cancels,
        // Backspace deletes, allowed characters are appended.
        if (renaming) {
            if (keyCode == Keyboard.KEY_RETURN || keyCode == Keyboard.KEY_NUMPADENTER) {
                commitRename();
            } else if (keyCode == Keyboard.KEY_ESCAPE) {
                // Cancelling drops the buffer without writing it, so the stored name stays.
                renaming = false;
                renameBuffer = null;
            } else if (keyCode == Keyboard.KEY_BACK) {
                if (renameBuffer != null && renameBuffer.length() > 0)
                    renameBuffer = renameBuffer.substring(0, renameBuffer.length() - 1);
            } else if (ChatAllowedCharacters.func_71566_a(typedChar)
                    && renameBuffer != null && renameBuffer.length() < MAX_SLOT_NAME) {
                // Only characters the chat allows are accepted, up to MAX_SLOT_NAME (20); further
                // typing is ignored.
                renameBuffer = renameBuffer + typedChar;
            }
            return;
        }
        if (keyCode == Keyboard.KEY_ESCAPE) {
            this.field_146297_k.func_147108_a(parent);
            return;
        }
        // Ctrl+Z undoes, Ctrl+S saves; plain Z and S do nothing here.
        if (keyCode == Keyboard.KEY_Z && func_146271_m()) {
            undoSwap();
            return;
        }
        if (keyCode == Keyboard.KEY_S && func_146271_m()) {
            trySave();
            return;
        }
        super.func_73869_a(typedChar, keyCode);
    }

    /**
     * Releases the preview texture and clears its fields, so a later func_73866_w_ on this same
     * instance allocates a new one.
     */
    @Override
    public void func_146281_b() {
        super.func_146281_b();
        commitRename();   // a rename still in progress is kept on close
        if (previewLocation != null) {
            ClientTextureUtil.deleteAndForget(field_146297_k.func_110434_K(), previewLocation);
            previewLocation = null;
            previewTexture = null;
        }
    }

    /**
     * Renders the current cape (live pixel data, same layout as save) on the
     * player model's cape with a slow turntable spin.
     */
    private void drawCapePreview(float partialTicks) {
        if (previewTexture == null) return;
        // The texture is refilled from the live grids every frame, using the same routine as
        // buildPng, so edits show in the preview at once.
        fillCapeArgb(previewTexture.func_110565_c());
        previewTexture.func_110564_a();
        float centerX = previewX + 32.0F;
        float topY = previewY + 32.5F - 4.5F;
        float angle = (spinTicks + partialTicks) * PREVIEW_SPIN_SPEED;
        GL11.glPushMatrix();
        GL11.glEnable(GL11.GL_DEPTH_TEST);
        GL11.glDisable(GL11.GL_LIGHTING);
        GL11.glColor4f(1.0F, 1.0F, 1.0F, 1.0F);
        // z = 100 lifts the model in front of the flat GUI drawn so far. Depth testing is on only
        // while the model draws and is switched off again before the pop.
        GL11.glTranslatef(centerX, topY, 100.0F);
        GL11.glScalef(PREVIEW_SCALE, PREVIEW_SCALE, PREVIEW_SCALE);
        GL11.glRotatef(angle, 0.0F, 1.0F, 0.0F);
        field_146297_k.func_110434_K().func_110577_a(previewLocation);
        // 0.0625 is 1/16, one model unit per texel.
        previewModel.func_78111_c(0.0625F);
        GL11.glDisable(GL11.GL_DEPTH_TEST);
        GL11.glPopMatrix();
    }

    /**
     * Loads the active slot's saved cape into the painter grids. A slot with
     * no saved cape starts blank with the default lining; an image that can't
     * be read or isn't 64×32 also starts blank and shows a status message.
     */
    private void loadActiveSlot() {
        undoState = null;    // a loaded slot opens with a clean history
        dirty = false;       // its contents are on disk, nothing to lose
        pendingSwitchSlot = -1;
        // null means the slot was never saved.
        byte[] bytes = ClientCapeManager.INSTANCE.readSlotBytes(activeSlot);
        if(bytes == null) {
            // Never been saved — start with a blank canvas + default lining.
            for (int[] surface : paintSurfaces()) Arrays.fill(surface, NONE);
            liningColor = DEFAULT_LINING;
            return;
        }
        BufferedImage img;
        try {
            img = ImageIO.read(new ByteArrayInputStream(bytes));
        } catch (IOException e) {
            img = null;
        }
        if(img == null || img.getWidth() != 64 || img.getHeight() != 32) {
            // Unreadable or not 64×32: start blank and say why.
            for (int[] surface : paintSurfaces()) Arrays.fill(surface, NONE);
            liningColor = DEFAULT_LINING;
            // An oversized file reports too_large and any other failure reports custom_slot; both
            // keys receive the 8192 byte limit as their argument.
            status(I18n.func_135052_a(tooLarge(bytes) ? "btb.cape.too_large" : "btb.cape.custom_slot",
                    new Object[]{maxCapeBytes()}));
            return;
        }
        applyImage(img);
        if(tooLarge(bytes)) // 64×32 but over the byte limit
            status(I18n.func_135052_a("btb.cape.too_large", new Object[]{maxCapeBytes()}));
    }

    /** Cape size limit in bytes, for the "too large" message. */
    private static int maxCapeBytes() {
        return 8192;
    }

    private static boolean tooLarge(byte[] bytes) {
        // Exactly 8192 bytes still counts as within the limit.
        return bytes.length > maxCapeBytes();
    }

    /** Fills the painter grids from a 64×32 image (the fillCapeArgb layout). */
    private void applyImage(BufferedImage img) {
        // The lining is read back from texel (0,1), the first left-strip texel,
        // when it is opaque enough.
        int liningSample = img.getRGB(0, 1);
        // This runs before the strip loops below on purpose. edgeCell compares each texel against
        // liningColor, so the lining must already hold the value read from this image. Otherwise
        // lining-coloured strip texels would be kept as painted cells.
        if ((liningSample >>> 24 & 0xFF) >= 8) {
            liningColor = 0xFF000000 | liningSample & 0x00FFFFFF;
        }
        for (int y = 0; y < GRID_H; ++y) {
            for (int x = 0; x < GRID_W; ++x) {
                // The main grids use sampleCell, not edgeCell. A lining-coloured texel here
                // therefore comes back as an explicitly painted cell, and it no longer follows a
                // later lining change.
                backPixels[y * GRID_W + x] = sampleCell(img.getRGB(1 + x, 1 + y));
                insidePixels[y * GRID_W + x] = sampleCell(img.getRGB(12 + x, 1 + y));
            }
        }
        // Thickness strips mirror the fillCapeArgb() layout.
        for (int y = 0; y < GRID_H; ++y) {
            // The right strip is texel column 11, the column between the back grid (x 1-10) and
            // the inside grid (x 12-21).
            leftEdge[y]  = edgeCell(img.getRGB(0, 1 + y));
            rightEdge[y] = edgeCell(img.getRGB(11, 1 + y));
        }
        for (int x = 0; x < GRID_W; ++x) {
            topEdge[x]    = edgeCell(img.getRGB(1 + x, 0));
            // The bottom strip shares texture row 0 with the top strip, at x 11-20.
            bottomEdge[x] = edgeCell(img.getRGB(11 + x, 0));
        }
    }

    /**
     * Samples an edge-painter cell: a texel equal to the lining colour reads
     * back as empty, so it keeps following the lining as {@link #fillCapeArgb}
     * fills empty cells with it.
     */
    private int edgeCell(int argb) {
        int cell = sampleCell(argb);
        return cell == liningColor ? NONE : cell;
    }

    /** Alpha < 8 reads back as transparent; anything else as opaque. */
    private static int sampleCell(int argb) {
        // Alpha from 1 to 7 also reads as empty. Anything from 8 up keeps its colour bits, with
        // alpha forced to 0xFF.
        if ((argb >>> 24 & 0xFF) < 8) return NONE;
        return 0xFF000000 | argb & 0x00FFFFFF;
    }

    /**
     * Saves locally first and uploads only after that succeeds, so nothing is sent for a cape the
     * client failed to store. Returns false on an encoding or save failure, and true when offline
     * too.
     */
    private boolean doSave() {
        byte[] pngBytes = buildPng();
        if(pngBytes == null) return false;
        // Persist the painted cape as the player's own cape.
        if(!ClientCapeManager.INSTANCE.saveOwnCape(pngBytes)) return false;
        // Only upload when connected to a server.
        Minecraft mc = Minecraft.func_71410_x();
        if(mc.func_147114_u() != null) {
            NetworkHandler.sendToServer(new MessageUploadCape(pngBytes));
        }
        return true;
    }

    /**
     * Fills a 64×32 ARGB int array {@code data} (row-major, index = y*64 + x)
     * from the painter grids, with empty cells taking the lining colour:
     * <ul>
     *   <li>top strip at row 0, x 1-10; bottom strip at row 0, x 11-20</li>
     *   <li>left strip at column 0, right strip at column 11, rows 1-16</li>
     *   <li>back grid at x 1-10, inside grid at x 12-21, rows 1-16</li>
     * </ul>
     * Used by both {@link #buildPng()} (the PNG to persist) and the live cape
     * preview, so the preview never drifts from what gets saved.
     */
    private void fillCapeArgb(int[] data) {
        // Texels outside the regions below are never written. buildPng passes a freshly allocated
        // array, so those texels end up fully transparent in the PNG.
        int lining = liningColor;

        // Thickness strips: an empty cell takes the lining colour.
        for (int y = 0; y < GRID_H; ++y) {
            int l = leftEdge[y];
            int r = rightEdge[y];
            // The array is row-major and 64 wide. For y = 0 the left strip texel is index (1 + 0)
            // * 64 + 0 = 64, and the right strip texel is 64 + 11 = 75.
            data[(1 + y) * 64 + 0]      = l == NONE ? lining : l;
            data[(1 + y) * 64 + 11]     = r == NONE ? lining : r;
        }
        for (int x = 0; x < GRID_W; ++x) {
            int t = topEdge[x];
            int b = bottomEdge[x];
            data[1 + x]          = t == NONE ? lining : t;
            data[11 + x]         = b == NONE ? lining : b;
        }

        // Two main grids.
        for (int y = 0; y < GRID_H; ++y) {
            for (int x = 0; x < GRID_W; ++x) {
                int b = backPixels[y * GRID_W + x];
                int i = insidePixels[y * GRID_W + x];
                data[(1 + y) * 64 + 1 + x]       = b == NONE ? lining : b;
                // Back cell (0, 0) lands at index 65 (x 1, y 1); inside cell (0, 0) lands at 76 (x
                // 12, y 1).
                data[(1 + y) * 64 + (1 + 11) + x] = i == NONE ? lining : i;
            }
        }
    }

    /**
     * Encodes the current cape (see {@link #fillCapeArgb}) as a 64×32 PNG,
     * or returns null when encoding fails.
     */
    private byte[] buildPng() {
        BufferedImage img = new BufferedImage(64, 32, BufferedImage.TYPE_INT_ARGB);
        int[] argb = new int[64 * 32];
        fillCapeArgb(argb);
        // A row-major copy with a scan width of 64, matching fillCapeArgb's indexing.
        img.setRGB(0, 0, 64, 32, argb, 0, 64);

        // 64 * 32 is only the starting buffer size; the stream grows if the PNG is larger.
        ByteArrayOutputStream out = new ByteArrayOutputStream(64 * 32);
        try {
            ImageIO.write(img, "PNG", out);
        } catch (IOException e) {
            OnePointSevenMod.LOG.warn("Failed to encode cape PNG: {}", e.getMessage());
            return null;
        }
        return out.toByteArray();
    }
}
