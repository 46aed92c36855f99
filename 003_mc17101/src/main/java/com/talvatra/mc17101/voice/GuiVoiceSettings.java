/*
 * Client screen for voice chat settings: toggle buttons and sliders write straight into the static
 * ModConfig fields, and a right-hand column, shown only on wide screens, lists the other players
 * with a volume slider and a mute button each. func_73866_w_ rebuilds every widget from the
 * current config and per-player volumes, so func_146284_a either relabels a single button in place
 * or calls it again when several widgets must change. The tick method rebuilds once a calibration
 * started here has finished, or when the player count changes. The render method draws the panel,
 * the player names and a level meter, and the close hook writes the config and the per-player
 * volumes to disk.
 */
package com.talvatra.mc17101.voice;

import com.talvatra.mc17101.client.gui.TextFit;
import com.talvatra.mc17101.core.config.ModConfig;

import cpw.mods.fml.relauncher.Side;
import cpw.mods.fml.relauncher.SideOnly;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.gui.FontRenderer;
import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.resources.I18n;
import net.minecraft.entity.player.EntityPlayer;

/**
 * The voice settings panel. Buttons and sliders apply live and are persisted to
 * the client config; "Calibrate" starts a calibration run that sets the
 * voice-activation threshold.
 */
@SideOnly(Side.CLIENT)
public final class GuiVoiceSettings extends GuiScreen {

    /**
     * Fixed widget ids dispatched by the switch in func_146284_a; all of them stay below
     * ID_ROW_BASE, so they cannot be mistaken for per-player row ids.
     */
    private static final int ID_MUTE = 0;
    private static final int ID_DEAFEN = 1;
    private static final int ID_TOGGLE = 2;
    private static final int ID_MODE = 3;
    private static final int ID_DEVICE = 4;
    private static final int ID_NOISE = 5;
    private static final int ID_HUDPOS = 6;
    private static final int ID_CALIBRATE = 7;
    private static final int ID_TEST = 8;
    private static final int ID_DONE = 9;
    private static final int ID_PLAYERS_FALLBACK = 10;
    private static final int ID_PAGE_PREV = 11;
    private static final int ID_PAGE_NEXT = 12;
    /** Base id of the per-player controls; row r owns [ID_ROW_BASE + 2r, +2r+1]. */
    private static final int ID_ROW_BASE = 100;

    /**
     * Layout arithmetic: the left column spans 8 to 224, the player box spans 236 to 360, and that
     * leaves an 8-pixel margin inside 368; the narrow panel of 232 is 8 + 216 + 8.
     */
    private static final int PANEL_W = 368; // wide: controls + player column
    private static final int PANEL_H = 228;
    // Controls sit left of the player column.
    private static final int LEFT_X = 8;
    private static final int LEFT_W = 216;
    private static final int BOX_X = 236;
    private static final int BOX_W = 124;
    /**
     * Five rows 34 pixels apart start at panelY + 30, so the last row's widgets end at 30 + 4*34 +
     * 10 + 20 = 196, just above the paging buttons at PANEL_H - 24 = 204.
     */
    private static final int PLAYER_ROWS = 5;
    private static final int ROW_PITCH = 34;

    /**
     * Kept as fields so func_146284_a can change a label in place without rebuilding the screen.
     */
    private GuiButton muteButton;
    private GuiButton deafenButton;
    private GuiButton toggleButton;
    private GuiButton modeButton;
    private GuiButton deviceButton;
    private GuiButton noiseButton;
    private GuiButton hudPosButton;
    private GuiButton testButton;
    @SuppressWarnings("unused")
    private VoiceSlider thresholdSlider; // voice-activation threshold slider

    /**
     * Other players in the world, in the world's list order; a row's slot plus playerPage *
     * PLAYER_ROWS indexes back into this list.
     */
    private final List<EntityPlayer> players = new ArrayList<>();
    /**
     * Survives rebuilds, so page changes and refreshes keep the current page; initPlayerRows
     * clamps it.
     */
    private int playerPage;
    /** Player names fitted to the column width, drawn by this screen. */
    private final List<String> rowNames = new ArrayList<>();
    
    /**
     * Null when the no-argument constructor is used; then key code 1 goes to the superclass and
     * Done passes null to func_147108_a.
     */
    private final GuiScreen parent;
    /**
     * Set only when a calibration is started here; the tick method watches it to detect the end of
     * that run.
     */
    private boolean wasCalibrating;
    /**
     * Counts ticks up to 40 between player-count checks; it only advances in the wide layout.
     */
    private int refreshTicks;
    /**
     * Computed in func_73866_w_ and reused by initPlayerRows and the render method, so both depend
     * on that method running first.
     */
    private int panelX;
    private int panelY;
    // Wide layout = player column present; false on screens too narrow for it.
    private boolean wideLayout;

    public GuiVoiceSettings() {
    		this(null);
    }
    
    public GuiVoiceSettings(GuiScreen parent) {
    		this.parent = parent;
    }
    
    // Package-private accessor for tests.
	GuiScreen parentForTest() { return parent; }
    
    @Override
    protected void func_73869_a(char typedChar, int key) {
        // Key code 1 goes back to the parent screen when there is one; every other key, and any
        // key when there is no parent, is handled by the superclass.
        if (key == 1 && parent != null) {
            this.field_146297_k.func_147108_a(parent);
        } else {
            super.func_73869_a(typedChar, key);
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public void func_73866_w_() {
        // This method runs again on every refresh (page change, row mute, end of calibration,
        // player-count change), so both lists are cleared first to avoid stacking duplicate
        // widgets and names.
        field_146292_n.clear();
        rowNames.clear();
        // Example: a width of 376 gives the wide layout, and 375 gives the narrow one.
        wideLayout = field_146294_l >= PANEL_W + 8;
        // Two fixed widths: the wide panel with the player column, or a 232
        // panel holding only the main column.
        final int panelW = wideLayout ? PANEL_W : 232;
        // Centers the panel: at width 400 the wide panel gets panelX = (400 - 368) / 2 = 16; the
        // vertical position uses half of PANEL_H, which is 114.
        panelX = (field_146294_l - panelW) / 2;
        panelY = field_146295_m / 2 - PANEL_H / 2;
        final int x = panelX + LEFT_X;
        final int y = panelY + 16;

        // Two 106-wide buttons with a 4-pixel gap, at x and x + 110, fill LEFT_W exactly (106 + 4
        // + 106 = 216); the rows are 22 pixels apart.
        muteButton = new GuiButton(ID_MUTE, x, y, 106, 20, muteLabel());
        deafenButton = new GuiButton(ID_DEAFEN, x + 110, y, 106, 20, deafenLabel());
        toggleButton = new GuiButton(ID_TOGGLE, x, y + 22, 106, 20, toggleLabel());
        modeButton = new GuiButton(ID_MODE, x + 110, y + 22, 106, 20, modeLabel());
        deviceButton = new GuiButton(ID_DEVICE, x, y + 44, 106, 20, deviceLabel());
        noiseButton = new GuiButton(ID_NOISE, x + 110, y + 44, 106, 20, noiseLabel());

        field_146292_n.add(muteButton);
        field_146292_n.add(deafenButton);
        field_146292_n.add(toggleButton);
        field_146292_n.add(modeButton);
        field_146292_n.add(deviceButton);
        field_146292_n.add(noiseButton);

        // Each anonymous slider supplies its own label and writes its value into ModConfig live;
        // values reach disk only through persist. Example: a volume of 1.25 shows as 125%.
        field_146292_n.add(new VoiceSlider(x, y + 68, LEFT_W, 0f, 2f, ModConfig.voiceVolume) {
            @Override String label(float v) { return fitStatic(I18n.func_135052_a("btb.voice.gui.volume", Math.round(v * 100f) + "%"), LEFT_W); }
            @Override void apply(float v) { ModConfig.voiceVolume = v; }
        });
        field_146292_n.add(new VoiceSlider(x, y + 90, LEFT_W, 0.1f, 4f, ModConfig.voiceInputGain) {
            @Override String label(float v) { return fitStatic(I18n.func_135052_a("btb.voice.gui.gain", Math.round(v * 100f) + "%"), LEFT_W); }
            @Override void apply(float v) { ModConfig.voiceInputGain = v; }
        });
        // 164 + 4 + 48 = 216, so the threshold slider and the Calibrate button share one row;
        // apply rounds to whole numbers because the stored threshold is an int.
        thresholdSlider = new VoiceSlider(x, y + 112, 164, 50f, 4000f, ModConfig.voiceActivationThreshold) {
            @Override String label(float v) { return fitStatic(I18n.func_135052_a("btb.voice.gui.threshold", Integer.toString(Math.round(v))), 164); }
            @Override void apply(float v) { ModConfig.voiceActivationThreshold = Math.round(v); }
        };
        field_146292_n.add(thresholdSlider);
        field_146292_n.add(new GuiButton(ID_CALIBRATE, x + 168, y + 112, 48, 20, fit(I18n.func_135052_a("btb.voice.gui.calibrate"), 48)));

        // Full width in the wide layout; half width in the narrow one, so the players button fits
        // beside it.
        testButton = new GuiButton(ID_TEST, x, y + 134, wideLayout ? LEFT_W : 106, 20, testLabel());
        field_146292_n.add(testButton);
        if (!wideLayout) {
        		// Narrow layout has no player column — offer the separate players screen.
        		field_146292_n.add(new GuiButton(ID_PLAYERS_FALLBACK, x + 110, y + 134, 106, 20, fit(I18n.func_135052_a("btb.voice.gui.players"), 106)));
        }
        // The HUD row sits at y + 156 and Done at y + 190; the 178 offset between them holds the
        // level meter drawn during the loopback test.
        hudPosButton = new GuiButton(ID_HUDPOS, x, y + 156, LEFT_W, 20, hudPosLabel());
        field_146292_n.add(hudPosButton);

        field_146292_n.add(new GuiButton(ID_DONE, x, y + 190, LEFT_W, 20, I18n.func_135052_a("gui.done")));

        // Player rows exist only in the wide layout; the narrow one reaches them through
        // ID_PLAYERS_FALLBACK.
        if (wideLayout) initPlayerRows();
    }

    /** Rebuild the player column for the current page (clamped to the page count). */
    private void initPlayerRows() {
        // Rebuilt from the world's entity list each time, skipping the entry identical to
        // field_71439_g; with no world the list stays empty.
        players.clear();
        if (field_146297_k.field_71441_e != null) {
            for (Object o : field_146297_k.field_71441_e.field_73010_i) {
                if (o instanceof EntityPlayer && o != field_146297_k.field_71439_g) players.add((EntityPlayer) o);
            }
        }
        // Ceiling division with at least one page: 0 or 5 players give 1 page, 6 give 2, and 11
        // give 3. The clamp below is what bounds the unchecked increment from ID_PAGE_NEXT.
        final int pages = Math.max(1, (players.size() + PLAYER_ROWS - 1) / PLAYER_ROWS);
        if (playerPage >= pages) playerPage = pages - 1;

        final int boxX = panelX + BOX_X;
        final int rowsY0 = panelY + 30; // first row below the header
        // Example: page 1 covers indices 5 to 9, cut short by the list size.
        final int start = playerPage * PLAYER_ROWS;
        for (int i = start; i < Math.min(players.size(), start + PLAYER_ROWS); i++) {
            final EntityPlayer target = players.get(i);
            final UUID pu = target.func_110124_au();
            final int row = i - start;
            final int ry = rowsY0 + row * ROW_PITCH;
            // Names are drawn by the screen itself, fitted to the column.
            rowNames.add(fit(target.func_70005_c_(), BOX_W - 8));
            // The slider is 90 wide, from boxX + 4 to boxX + 94, and the 22-wide mute button sits
            // at boxX + 98; the captured UUID ties apply to that one player.
            final VoiceSlider slider = new VoiceSlider(boxX + 4, ry + 10, BOX_W - 34, 0f, 2f, VoicePlayerVolumes.get(pu)) {
                // Values below 0.005 count as muted, the same cutoff used by rowMuteLabel and the
                // row mute handler.
                @Override String label(float v) { return v < 0.005f ? fitStatic(I18n.func_135052_a("btb.voice.gui.row.muted"), BOX_W - 34) : Math.round(v * 100f) + "%"; }
                @Override void apply(float v) { VoicePlayerVolumes.set(pu, v); }
            };
            // Row r gets the even id 100 + 2r for its slider and the odd id 100 + 2r + 1 for its
            // mute button; func_146284_a relies on this parity. Example: row 2 uses 104 and 105.
            slider.field_146127_k = ID_ROW_BASE + row * 2;
            field_146292_n.add(slider);
            field_146292_n.add(new GuiButton(ID_ROW_BASE + row * 2 + 1, boxX + BOX_W - 26, ry + 10, 22, 20, rowMuteLabel(pu)));
        }
        // Paging buttons are added only when there is more than one page, at panelY + 204.
        if (pages > 1) {
            final int py = panelY + PANEL_H - 24;
            field_146292_n.add(new GuiButton(ID_PAGE_PREV, boxX + 4, py, 20, 16, "<"));
            field_146292_n.add(new GuiButton(ID_PAGE_NEXT, boxX + BOX_W - 24, py, 20, 16, ">"));
        }
    }

    private String rowMuteLabel(UUID uuid) {
        // Red cross when the player is muted, check mark otherwise.
        return VoicePlayerVolumes.get(uuid) < 0.005f ? "\u00a7c\u2716" : "\u2714";
    }

    // Mute and deafen labels turn red while active; the color code is prepended
    // after fitting the text.
    private String muteLabel() { return (ModConfig.voiceMuted ? "\u00a7c" : "") + fit(I18n.func_135052_a("btb.voice.gui.mute", onOff(ModConfig.voiceMuted)), 106); }
    private String deafenLabel() { return (ModConfig.voiceDeafened ? "\u00a7c" : "") + fit(I18n.func_135052_a("btb.voice.gui.deafen", onOff(ModConfig.voiceDeafened)), 106); }
    /**
     * A null or empty device name shows the localized default entry instead.
     */
    private String deviceLabel() {
        final String name = ModConfig.voiceMicDevice == null || ModConfig.voiceMicDevice.isEmpty()
                ? I18n.func_135052_a("btb.voice.gui.device.default") : ModConfig.voiceMicDevice;
        return fit(I18n.func_135052_a("btb.voice.gui.device", name), 106);
    }
    private String toggleLabel() { return fit(I18n.func_135052_a("btb.voice.gui.enabled", onOff(ModConfig.voiceChatClientEnabled)), 106); }
    private String modeLabel() {
        // 2 selects the activation label and 1 the toggle label; every other value, including
        // out-of-range ones, falls back to the push-to-talk label.
        final String key = ModConfig.voiceMode == 2 ? "btb.voice.gui.mode.vad"
                : ModConfig.voiceMode == 1 ? "btb.voice.gui.mode.toggle" : "btb.voice.gui.mode.ptt";
        return fit(I18n.func_135052_a("btb.voice.gui.mode", I18n.func_135052_a(key)), 106);
    }
    /**
     * The fit width matches the test button's width in each layout.
     */
    private String testLabel() { return fit(I18n.func_135052_a("btb.voice.gui.test", onOff(VoiceCapture.isLoopbackTest())), wideLayout ? LEFT_W : 106); }
    private String noiseLabel() { return fit(I18n.func_135052_a("btb.voice.gui.noise", onOff(ModConfig.voiceNoiseSuppression)), 106); }
    private String hudPosLabel() {
        final String[] keys = {"btb.voice.gui.hud.tl", "btb.voice.gui.hud.tr", "btb.voice.gui.hud.bl", "btb.voice.gui.hud.br"};
        // The index is clamped to 0 to 3, so a stored value of 7 shows the last label and -1 shows
        // the first.
        return fit(I18n.func_135052_a("btb.voice.gui.hud", I18n.func_135052_a(keys[Math.max(0, Math.min(3, ModConfig.voiceHudPosition))])), LEFT_W);
    }
    private static String onOff(boolean on) { return I18n.func_135052_a(on ? "options.on" : "options.off"); }

    // Fits a label to the given widget width with this screen's font.
    private String fit(String text, int widgetWidth) { return fitWith(field_146289_q, text, widgetWidth); }

    /** Same as {@link #fit}; used by the slider labels. */
    private String fitStatic(String text, int widgetWidth) { return fitWith(field_146289_q, text, widgetWidth); }

    /** Fits {@code text} to {@code widgetWidth} via {@link TextFit}. */
    static String fitWith(FontRenderer font, String text, int widgetWidth) { return TextFit.fit(font, text, widgetWidth); }

    @Override
    protected void func_146284_a(GuiButton button) {
        // A row mute button has an id of at least 100 with an odd offset. Example: id 105 gives
        // offset 5, slot 2 and index playerPage*5 + 2. Even row ids, the sliders, fall to the
        // switch and match no case.
        if (button.field_146127_k >= ID_ROW_BASE && (button.field_146127_k - ID_ROW_BASE) % 2 == 1) {
            // Row mute button: toggles the player between volume 0 and 1.
            final int slot = (button.field_146127_k - ID_ROW_BASE) / 2;
            final int idx = playerPage * PLAYER_ROWS + slot;
            if (idx < players.size()) {
                final UUID pu = players.get(idx).func_110124_au();
                final boolean muted = VoicePlayerVolumes.get(pu) < 0.005f;
                // Toggles between exactly 0 and 1, so unmuting discards any earlier slider level.
                VoicePlayerVolumes.set(pu, muted ? 1f : 0f);
                func_73866_w_(); // refresh slider value + button glyph
            }
            return;
        }
        switch (button.field_146127_k) {
            case ID_MUTE:
                // Both labels are refreshed after either change, since both read ModConfig.
                VoiceClientController.setMuted(!ModConfig.voiceMuted);
                muteButton.field_146126_j = muteLabel();
                deafenButton.field_146126_j = deafenLabel();
                break;
            case ID_DEAFEN:
                VoiceClientController.setDeafened(!ModConfig.voiceDeafened);
                muteButton.field_146126_j = muteLabel();
                deafenButton.field_146126_j = deafenLabel();
                break;
            case ID_TOGGLE:
                // Turning voice chat off also ends the loopback test.
                ModConfig.voiceChatClientEnabled = !ModConfig.voiceChatClientEnabled;
                // Leaving the test running while disabled is prevented here, which keeps
                // testButton's label in step.
                if (!ModConfig.voiceChatClientEnabled) VoiceCapture.setLoopbackTest(false);
                toggleButton.field_146126_j = toggleLabel();
                testButton.field_146126_j = testLabel();
                break;
            case ID_MODE:
                // Cycles 0, 1, 2, 0, matching the three labels in modeLabel.
                ModConfig.voiceMode = (ModConfig.voiceMode + 1) % 3;
                modeButton.field_146126_j = modeLabel();
                break;
            case ID_DEVICE:
                // Save the current settings before opening the device list.
                persist();
                // This screen is passed as parent, so that screen can return here.
                field_146297_k.func_147108_a(new GuiVoiceDevices(this));
                break;
            case ID_NOISE:
                ModConfig.voiceNoiseSuppression = !ModConfig.voiceNoiseSuppression;
                noiseButton.field_146126_j = noiseLabel();
                break;
            case ID_HUDPOS:
                // Cycles 0 to 3, matching the four keys in hudPosLabel.
                ModConfig.voiceHudPosition = (ModConfig.voiceHudPosition + 1) % 4;
                hudPosButton.field_146126_j = hudPosLabel();
                break;
            case ID_CALIBRATE:
                // Does nothing while voice chat is disabled, so wasCalibrating stays false.
                if (ModConfig.voiceChatClientEnabled) {
                    VoiceCapture.setLoopbackTest(true); // so the meter shows while calibrating
                    testButton.field_146126_j = testLabel();
                    VoiceCapture.startCalibration();
                    wasCalibrating = true;
                }
                break;
            case ID_TEST:
            		// Loopback test toggle; only switches on while voice chat is enabled.
                VoiceCapture.setLoopbackTest(!VoiceCapture.isLoopbackTest() && ModConfig.voiceChatClientEnabled);
                testButton.field_146126_j = testLabel();
                break;       
            case ID_PAGE_PREV:
                // Floors at page 0; no clamp in initPlayerRows is needed in this direction.
                playerPage = Math.max(0, playerPage - 1);
                func_73866_w_();
                break;
            case ID_PAGE_NEXT:
                playerPage++;  // clamped at init
                func_73866_w_();
                break;
            case ID_PLAYERS_FALLBACK:
                // Narrow-screen path to the per-player volume screen; save the
                // current settings first.
                persist();
                field_146297_k.func_147108_a(new GuiVoicePlayers(this));
                break;
            case ID_DONE:
                // Passes the parent, which may be null.
                field_146297_k.func_147108_a(parent);
                break;
            default:
        }
    }

    @Override
    public void func_73876_c() {
        // When a calibration finishes, refresh the threshold slider to the new value.
        if (wasCalibrating && !VoiceCapture.isCalibrating()) {
            wasCalibrating = false;
            // The rebuild recreates the threshold slider from the newly calibrated ModConfig
            // value.
            func_73866_w_();
        }
        // Every 40 ticks: rebuild the player column if the player count changed.
        if (wideLayout && ++refreshTicks >= 40) {
            refreshTicks = 0;
            // Counts the world's player list minus one for the local player, then compares that
            // with the filtered list; any difference triggers a rebuild.
            final int online = field_146297_k.field_71441_e == null ? 0
                    : field_146297_k.field_71441_e.field_73010_i.size() - (field_146297_k.field_71439_g != null ? 1 : 0);
            if (online != players.size()) func_73866_w_();
        }
    }

    @Override
    public void func_73863_a(int mouseX, int mouseY, float partialTicks) {
        // Draw order matters: background, grey 1-pixel border, dark fill, title and player box
        // first, then super draws the widgets over them, and the meter is drawn last on top.
        func_146276_q_();
        final int panelW = wideLayout ? PANEL_W : 232;
        func_73734_a(panelX - 1, panelY - 1, panelX + panelW + 1, panelY + PANEL_H + 1, 0xFF8B8B8B);
        func_73734_a(panelX, panelY, panelX + panelW, panelY + PANEL_H, 0xE0101014);
        // The title is centered over the left column, at panelX + 8 + 108.
        func_73732_a(field_146289_q, I18n.func_135052_a("btb.voice.gui.title"), panelX + LEFT_X + LEFT_W / 2, panelY + 5, 0xFFFFFF);

        if (wideLayout) {
            // Player column: framed box with header and one row per player.
            final int boxX = panelX + BOX_X;
            // The box spans panelY + 14 with a height of PANEL_H - 20 = 208, and has a 2-pixel
            // green frame.
            final int boxY = panelY + 14;
            final int boxH = PANEL_H - 20;
            func_73734_a(boxX - 2, boxY - 2, boxX + BOX_W + 2, boxY + boxH + 2, 0xFF3FBF3F);
            func_73734_a(boxX, boxY, boxX + BOX_W, boxY + boxH, 0xF0101014);
            func_73732_a(field_146289_q, I18n.func_135052_a("btb.voice.gui.players.header"), boxX + BOX_W / 2, boxY + 4, 0x7FFF7F);
            // An empty name list, for example when no other players are present, shows a
            // placeholder instead of rows.
            if (rowNames.isEmpty()) {
                func_73732_a(field_146289_q, I18n.func_135052_a("btb.voice.gui.players.empty"), boxX + BOX_W / 2, boxY + 40, 0xA0A0A0);
            } else {
                final int rowsY0 = panelY + 30;
                for (int slot = 0; slot < rowNames.size(); slot++) {
                    // Names are drawn at each row's top, 10 pixels above that row's slider.
                    field_146289_q.func_78261_a(rowNames.get(slot), boxX + 4, rowsY0 + slot * ROW_PITCH, 0xFFFFFF);
                }
            }
        }
        super.func_73863_a(mouseX, mouseY, partialTicks);

        // Level meter + voice-activation threshold marker (loopback test only).
        if (VoiceCapture.isLoopbackTest()) {
            final int barX = panelX + LEFT_X;
            final int barY = panelY + 16 + 178;
            final int barW = LEFT_W;
            final int barH = 8;
            func_73734_a(barX, barY, barX + barW, barY + barH, 0xFF202020);
            // The RMS is scaled against 8000 and capped at 1. Example: an RMS of 2000 gives 0.25,
            // which lights 54 of 216 pixels.
            final float level = Math.min(1f, VoiceCapture.getLastRms() / 8000f);
            final int lit = (int) (barW * level);
            // Green while transmitting and grey otherwise, so the user can see whether the level
            // passes the threshold.
            final int meterColor = VoiceCapture.isTransmitting() ? 0xFF3FBF3F : 0xFF808080;
            if (lit > 0) {
                func_73734_a(barX, barY, barX + lit, barY + barH, meterColor);
            }
            // Uses the same 8000 scale; the slider range of 50 to 4000 places the marker between
            // pixel 1 and pixel 108 of the bar.
            final int thresholdX = barX + (int) (barW * Math.min(1f, ModConfig.voiceActivationThreshold / 8000f));
            func_73734_a(thresholdX, barY - 2, thresholdX + 1, barY + barH + 2, 0xFFFFFFFF);
            if (VoiceCapture.isCalibrating()) {
                func_73732_a(field_146289_q, I18n.func_135052_a("btb.voice.gui.calibrating"), barX + barW / 2, barY, 0xFFE080);
            }
        }
    }

    @Override
    public void func_146281_b() {
    		// Runs whenever this screen closes, so the loopback test is switched off, and both
    		// config sets saved, even on the way to the device or players screen.
    		VoiceCapture.setLoopbackTest(false); // never leave the test mic open
        persist();
        VoicePlayerVolumes.persist();
    }
    
    @Override
    public boolean func_73868_f() {
        // Delegates to the parent; without a parent it returns false.
        return parent != null && parent.func_73868_f();
    }

    /** Writes the live values into the loaded {@link ModConfig} configuration and saves it. */
    private static void persist() {
        // Copies each live ModConfig field into the "client" category; a null device is stored as
        // an empty string.
        ModConfig.cfg.getCategory("client").get("voiceChatClientEnabled").set(ModConfig.voiceChatClientEnabled);
        ModConfig.cfg.getCategory("client").get("voiceMode").set(ModConfig.voiceMode);
        ModConfig.cfg.getCategory("client").get("voiceVolume").set(ModConfig.voiceVolume);
        ModConfig.cfg.getCategory("client").get("voiceInputGain").set(ModConfig.voiceInputGain);
        ModConfig.cfg.getCategory("client").get("voiceActivationThreshold").set(ModConfig.voiceActivationThreshold);
        ModConfig.cfg.getCategory("client").get("voiceMicDevice").set(ModConfig.voiceMicDevice == null ? "" : ModConfig.voiceMicDevice);
        ModConfig.cfg.getCategory("client").get("voiceNoiseSuppression").set(ModConfig.voiceNoiseSuppression);
        ModConfig.cfg.getCategory("client").get("voiceHudPosition").set(ModConfig.voiceHudPosition);
        // Writes to disk only when the configuration reports a change.
        if (ModConfig.cfg.hasChanged()) {
            ModConfig.cfg.save();
        }
    }
}
