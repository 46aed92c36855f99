package com.talvatra.mc17101.voice;

import com.talvatra.mc17101.core.config.ModConfig;

import cpw.mods.fml.common.eventhandler.SubscribeEvent;
import cpw.mods.fml.common.gameevent.TickEvent;
import cpw.mods.fml.relauncher.Side;
import cpw.mods.fml.relauncher.SideOnly;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.ScaledResolution;
import net.minecraft.client.renderer.Tessellator;
import net.minecraft.client.renderer.entity.RenderManager;
import net.minecraft.client.settings.GameSettings;
import net.minecraft.client.settings.KeyBinding;
import net.minecraft.entity.Entity;
import net.minecraft.util.ChatComponentTranslation;
import net.minecraft.util.ResourceLocation;
import net.minecraftforge.client.event.RenderWorldLastEvent;

import org.lwjgl.input.Keyboard;
import org.lwjgl.opengl.GL11;

/**
 * Client-side voice loop. Owns the push-to-talk key and the proximity playback source
 * positions, both driven on the client tick.
 */
@SideOnly(Side.CLIENT)
public final class VoiceClientController {
    public static final VoiceClientController INSTANCE = new VoiceClientController();

    /** Push-to-talk key. */
    public static final KeyBinding TALK_KEY = new KeyBinding("key.mc17101.voice_talk", Keyboard.KEY_V, "key.categories.mc17101");
    /** Open the in-game voice settings GUI. */
    public static final KeyBinding SETTINGS_KEY = new KeyBinding("key.mc17101.voice_settings", Keyboard.KEY_PERIOD, "key.categories.mc17101");
    /** Toggle the transmit mute without opening a settings screen. */
    public static final KeyBinding MUTE_KEY = new KeyBinding("key.mc17101.voice_mute", Keyboard.KEY_H, "key.categories.mc17101");
    /** Toggle deafen (playback off + transmit mute) without opening a settings screen. */
    public static final KeyBinding DEAFEN_KEY = new KeyBinding("key.mc17101.voice_deafen", Keyboard.KEY_N, "key.categories.mc17101");

    /** The mic-unavailable notice shows once per session. */
    private static volatile boolean micNoticeShown;

    // --- Client-local mute / deafen (persisted via ModConfig / Forge config) ----------
    // State lives in ModConfig.voiceMuted / ModConfig.voiceDeafened and is saved to the
    // Forge config so it persists across sessions. Changed through the MUTE_KEY /
    // DEAFEN_KEY keybinds.

    /**
     * Mutes or unmutes the microphone. Un-muting also clears deafen and re-arms the
     * muted hint. Persists to config.
     */
    public static void setMuted(boolean muted) {
        ModConfig.voiceMuted = muted;
        if (!muted) {
            // Unmuting while deafened also ends deafen, without restoring mutedBeforeDeafen or
            // resuming dropped playback.
            ModConfig.voiceDeafened = false;
            mutedHintShown = false;
        }
        persistMuteState();
    }

    /**
     * Deafens or undeafens. Deafening mutes the microphone and drops any current
     * playback; undeafening restores the mute state from before deafening.
     * Persists to config.
     */
    public static void setDeafened(boolean deafened) {
        ModConfig.voiceDeafened = deafened;
        if (deafened) {
            // This runs on every deafen call, and the key handler only toggles. Calling it again
            // while already deafened would record the forced mute, and undeafening would then
            // leave the mic muted.
            mutedBeforeDeafen = ModConfig.voiceMuted;
            ModConfig.voiceMuted = true;
            VoicePlayback.dropAll();
        } else {
            ModConfig.voiceMuted = mutedBeforeDeafen;
        }
        persistMuteState();
    }

    /** Mute level captured on deafen, restored on undeafen. */
    private static boolean mutedBeforeDeafen;

    /** Show the muted hint once until the next unmute or disconnect. */
    private static boolean mutedHintShown;

    /**
     * Writes the mute/deafen flags back to the Forge configuration so they survive
     * across sessions, saving only when something changed.
     */
    static void persistMuteState() {
        // Both properties must already exist in the "client" category; the lookups are not
        // null-checked.
        ModConfig.cfg.getCategory("client").get("voiceMuted").set(ModConfig.voiceMuted);
        ModConfig.cfg.getCategory("client").get("voiceDeafened").set(ModConfig.voiceDeafened);
        if (ModConfig.cfg.hasChanged()) ModConfig.cfg.save();
    }
    private VoiceClientController() { }

    /**
     * Shows the "microphone unavailable" chat notice once per session.
     */
    static void notifyMicUnavailable() {
        if (micNoticeShown) return;
        // The flag is set before scheduling, so later calls return early even if the message never
        // reaches a player.
        micNoticeShown = true;
        // The chat message is posted on the client thread.
        Minecraft.func_71410_x().func_152344_a(() -> {
            // The player can be gone by the time the scheduled task runs, so the check sits inside
            // the task.
            if (Minecraft.func_71410_x().field_71439_g != null) {
                Minecraft.func_71410_x().field_71439_g.func_145747_a(new ChatComponentTranslation("btb.voice.mic_unavailable"));
            }
        });
    }

    /** Per-session: show the mic-silent hint once. */
    private static volatile boolean silentMicNoticeShown;

    /**
     * Shows the "microphone silent" chat hint, naming the settings key, once per
     * session. The chat message is posted on the client thread.
     */
    static void notifyMicSilent() {
        if (silentMicNoticeShown) return;
        silentMicNoticeShown = true;
        Minecraft.func_71410_x().func_152344_a(() -> {
            if (Minecraft.func_71410_x().field_71439_g != null)
                Minecraft.func_71410_x().field_71439_g.func_145747_a(new ChatComponentTranslation(
                        "btb.voice.mic_silent",
                        GameSettings.func_74298_c(SETTINGS_KEY.func_151463_i())));
        });
    }

    /** Stops capture and playback and resets all per-session state. */
    public static void onDisconnect() {
        // Mute and deafen are left as they are, since they persist through the config.
        VoiceCapture.shutdown();
        VoicePlayback.reset();
        micNoticeShown = false;
        silentMicNoticeShown = false;
        talkToggled = false;
        voiceOffHintShown = false;
        mutedHintShown = false;
        // Back to the defaults, so a server that sends no config is treated as relaying.
        serverRelays = true;
        serverRadius = -1;
        serverOffHintShown = false;
    }

    /**
     * Server-side voice settings: whether the server relays voice, and its radius.
     * Defaults (relaying, radius -1) apply until onServerConfig is called and again
     * after a disconnect. Volatile because they may be set from another thread.
     */
    private static volatile boolean serverRelays = true;
    private static volatile int serverRadius = -1;

    public static void onServerConfig(boolean enabled, int radius) {
        // A non-relaying server makes canTransmit false on the next tick. That clears the toggle
        // latch and disarms voice activation.
        serverRelays = enabled;
        serverRadius = radius;
    }

    /** Last radius received from the server; -1 when none has arrived. */
    static int serverRadius() { return serverRadius; }

    /** Per-session: whether the hint for the Voice Chat Off state already fired. */
    private static boolean voiceOffHintShown;

    /** Per-session: the one-shot "server doesn't relay voice" hint. */
    private static boolean serverOffHintShown;

    /** Toggle-mode transmit latch. PTT-mode ignores it. */
    private static boolean talkToggled;

    /** Each tick: handles the voice keybinds and their chat hints, runs the
     *  push-to-talk/toggle logic, drives VoiceCapture and refreshes the playback
     *  source positions. */
    @SubscribeEvent
    public void onClientTick(TickEvent.ClientTickEvent event) {
        // Only END is handled, so the body runs once per tick.
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.func_71410_x();
        final boolean inWorld = mc.field_71439_g != null && mc.field_71441_e != null;
        final boolean inGameplay = inWorld && mc.field_71462_r == null;

        // The settings GUI opens from its keybind, only in gameplay.
        if (inGameplay && SETTINGS_KEY.func_151468_f())
            mc.func_147108_a(new GuiVoiceSettings());

        // One-shot hint: the talk key is pressed while voice chat is switched off in the
        // client config. Shown once per session.
        if (inGameplay && !ModConfig.voiceChatClientEnabled && TALK_KEY.func_151468_f() && !voiceOffHintShown) {
            voiceOffHintShown = true;
            mc.field_71439_g.func_145747_a(new ChatComponentTranslation(
                    "btb.voice.disabled_hint",
                    GameSettings.func_74298_c(SETTINGS_KEY.func_151463_i())));
        }

        // Mute/deafen toggle keys, handled in gameplay only; feedback goes to chat.
        if (inGameplay && MUTE_KEY.func_151468_f()) {
            // The feedback reads the flag after the setter. While deafened the mic is muted, so
            // this press unmutes and also ends deafen.
            setMuted(!ModConfig.voiceMuted);
            mc.field_71439_g.func_145747_a(new ChatComponentTranslation(
                    ModConfig.voiceMuted ? "btb.voice.muted" : "btb.voice.unmuted"));
        }
        if (inGameplay && DEAFEN_KEY.func_151468_f()) {
            // Undeafening restores the mute captured at deafen time, so the mic may stay muted
            // after this message.
            setDeafened(!ModConfig.voiceDeafened);
            mc.field_71439_g.func_145747_a(new ChatComponentTranslation(
                    ModConfig.voiceDeafened ? "btb.voice.deafened" : "btb.voice.undeafened"));
        }

        // Transmit gate, evaluated once per tick: client enable, not muted, and a server
        // that actually relays. When the server doesn't relay, the next talk-key press
        // shows why nothing is going out, once per session.
        boolean canTransmit = ModConfig.voiceChatClientEnabled && !ModConfig.voiceMuted && serverRelays;
        // Every TALK_KEY.func_151468_f() read in this method sits behind conditions that exclude
        // the others (client off, server not relaying, muted, toggle or push-to-talk with transmit
        // allowed). Each
        // read comes after those conditions, so short-circuiting skips it and at most one branch
        // reads the key per tick. Keep it that way when adding checks.
        if (inGameplay && ModConfig.voiceChatClientEnabled && !ModConfig.voiceMuted
                && !serverRelays && (TALK_KEY.func_151468_f()) && !serverOffHintShown) {
            serverOffHintShown = true;
            mc.field_71439_g.func_145747_a(new ChatComponentTranslation("btb.voice.server_off"));
        }
        // One-shot hint: transmit is switched off by mute. Same one-shot gate as the
        // server-off hint so repeated presses do not spam chat.
        if (inGameplay && ModConfig.voiceChatClientEnabled && ModConfig.voiceMuted
                && (TALK_KEY.func_151468_f()) && !mutedHintShown) {
            mutedHintShown = true;
            mc.field_71439_g.func_145747_a(new ChatComponentTranslation(
                    "btb.voice.muted_hint",
                    GameSettings.func_74298_c(MUTE_KEY.func_151463_i())));
        }

        // Toggle mode: each press flips the latch while transmitting is allowed. The
        // latch drops when disconnected, outside toggle mode, or when transmitting is
        // not allowed, so a rejoin never finds the mic held open.
        boolean toggleMode = ModConfig.voiceMode == 1;
        if (inGameplay && toggleMode && canTransmit && TALK_KEY.func_151468_f())
            talkToggled = !talkToggled;
        // Push-to-talk reads the held state only, so its queued presses are drained here.
        if (!toggleMode && canTransmit)
            while (TALK_KEY.func_151468_f()) { }
        if (!inWorld || !toggleMode || !canTransmit) talkToggled = false;

        // Held only while transmitting is allowed: toggle mode uses the latch,
        // push-to-talk needs the key held in gameplay.
        boolean ptt = canTransmit && (toggleMode
                ? talkToggled
                : (inGameplay && GameSettings.func_100015_a(TALK_KEY)));
        // Any voiceMode other than 1, including 2, takes the push-to-talk branch above, so holding
        // the talk key still reports PTT held in voice-activation mode. The flag is sent every
        // tick, false included, so a release is never missed.
        VoiceCapture.setPttHeld(ptt);
        // Voice-activation mode (2) arms capture while connected and transmitting is
        // allowed; muting therefore disarms it.
        VoiceCapture.setVoiceActivationArmed(inWorld && canTransmit && ModConfig.voiceMode == 2);
        VoicePlayback.updateSourcePositions(1.0f);
    }

    // --- In-world speaking indicator ---------------------------------------------------

    /** Draws the own-mic HUD, then a small white wave glyph over every other entity
     *  that VoicePlayback reports as speaking. */
    @SubscribeEvent
    public void onRenderWorldLast(RenderWorldLastEvent event) {
        if (!ModConfig.voiceChatClientEnabled) return;
        Minecraft mc = Minecraft.func_71410_x();
        if ((mc.field_71441_e == null) || mc.field_71451_h == null) return;
        if (mc.field_71474_y.field_74319_N) return;
        drawSelfIndicator(mc); // before the empty-map early-out so the own-mic HUD still shows
        // The own HUD is already drawn; with no recorded callers there are no in-world glyphs.
        if (VoicePlayback.LAST_FRAME_AT.isEmpty()) return;
        float pt = event.partialTicks;
        Entity view = mc.field_71451_h;
        // Positions are interpolated by the partial tick so glyphs track smoothly between ticks.
        // Speaker offsets are taken relative to this interpolated camera.
        double camX = view.field_70142_S + (view.field_70165_t - view.field_70142_S) * pt;
        double camY = view.field_70137_T + (view.field_70163_u - view.field_70137_T) * pt;
        double camZ = view.field_70136_U + (view.field_70161_v - view.field_70136_U) * pt;
        for (int callerId : VoicePlayback.LAST_FRAME_AT.keySet()) {
            if (!VoicePlayback.isSpeaking(callerId)) continue;
            Entity spk = mc.field_71441_e.func_73045_a(callerId);
            // No glyph over the viewing entity itself.
            if (spk == null || spk == view) continue;
            double ex = spk.field_70169_q + (spk.field_70165_t - spk.field_70169_q) * pt - camX;
            double ey = spk.field_70167_r + (spk.field_70163_u - spk.field_70167_r) * pt - camY
                    + spk.field_70131_O + 0.75D; // just above the head
            double ez = spk.field_70166_s + (spk.field_70161_v - spk.field_70166_s) * pt - camZ;
            drawSpeakingIcon(ex, ey, ez);
        }
    }

    /** Draws the 3-bar white wave facing the camera, with a pulsing height. */
    private static void drawSpeakingIcon(double x, double y, double z) {
        GL11.glPushMatrix();
        GL11.glTranslated(x, y, z);
        GL11.glRotatef(-RenderManager.field_78727_a.field_78735_i, 0.0F, 1.0F, 0.0F);
        GL11.glRotatef(RenderManager.field_78727_a.field_78732_j, 1.0F, 0.0F, 0.0F);
        float s = 0.03F;
        // At 0.03 world units per unit, the tallest bar (half-height 5) spans at most 0.3 blocks.
        GL11.glScalef(-s, -s, s);
        GL11.glDisable(GL11.GL_TEXTURE_2D);
        GL11.glDisable(GL11.GL_LIGHTING);
        GL11.glEnable(GL11.GL_BLEND);
        GL11.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA);
        // The pulse swings between 0.6 and 1.0; |sin| repeats every π·0.2 s, about 0.63 s.
        float pulse = (float) (0.6D + 0.4D * Math.abs(Math.sin(System.nanoTime() / 2.0e8)));
        Tessellator t = Tessellator.field_78398_a;
        drawBar(t, -3.0F, 3.0F * pulse, 0.9F);  // left short
        drawBar(t,  0.0F, 5.0F * pulse, 1.0F);  // centre tall
        drawBar(t,  3.0F, 3.5F * pulse, 0.9F);  // right medium
        GL11.glDisable(GL11.GL_BLEND);
        // Texture and lighting are re-enabled unconditionally rather than restored from saved
        // state.
        GL11.glEnable(GL11.GL_LIGHTING);
        GL11.glEnable(GL11.GL_TEXTURE_2D);
        GL11.glPopMatrix();
    }

    // --- Always-visible HUD (self mic, muted/deafened, speakers) ------------------------

    /** Tile sheet: 512x1024, scales stacked vertically; the scale N band is 16N high,
     *  muted sprite at u0=0, deafened at u0=16N. */
    private static final ResourceLocation STATUS_TILES =
            new ResourceLocation("mc17101", "textures/gui/voice_status.png");
    private static final int MUTED_W = 16;
    private static final int DEAFENED_W = 30;
    private static final int TILE_H = 16;
    /**
     * Nine bands of 16, 32 … 144 px take 720 px of the 1024-high sheet.
     */
    private static final int TILE_SCALES = 9;

    /** Smoothed mic level 0..1 for the HUD bars; faster attack than decay. */
    private static float hudLevel;

    /** Chip geometry of the live mic chip. */
    private static final int CHIP_W = 46;
    private static final int CHIP_MARGIN = 6;

    /**
     * Horizontal space taken by the top-right voice HUD chip, margin included:
     *   - deafened tile (DEAFENED_W wide) when deafened
     *   - muted tile (MUTED_W wide) when muted and not deafened
     *   - mic chip (CHIP_W wide) while capture is armed
     *   - 0 when voice chat is off, the HUD is not top-right, or nothing is drawn there.
     */
    public static int topRightChipSpan() {
        if (!ModConfig.voiceChatClientEnabled || ModConfig.voiceHudPosition != 1) return 0;
        // Deafened is tested before muted because deafening also sets voiceMuted; swapped checks
        // would report the narrower muted tile. These widths must match chipW in
        // drawSelfIndicator.
        if (ModConfig.voiceDeafened) return DEAFENED_W + CHIP_MARGIN;
        if (ModConfig.voiceMuted) return MUTED_W + CHIP_MARGIN;
        return VoiceCapture.isArmed() ? CHIP_W + CHIP_MARGIN : 0;
    }

    /**
     * The always-visible voice HUD in the player's chosen corner: a mic icon with
     * level bars while capture is armed, the muted or deafened tile when muted or
     * deafened, and the names of up to six speakers. Draws in a scaled-resolution
     * ortho projection with blend on and depth, lighting and texture off.
     */
    private static void drawSelfIndicator(Minecraft mc) {
        boolean armed = VoiceCapture.isArmed();
        // The smoothed level drops while disarmed, so re-arming starts the bars from zero.
        if (!armed) hudLevel = 0.0F;
        boolean mutedOrDeaf = ModConfig.voiceMuted || ModConfig.voiceDeafened;
        // Remote speakers render even while the mic is closed.
        List<String> names = collectSpeakingNames(mc);
        // Nothing to draw, so return before any GL state is touched.
        if (!armed && !mutedOrDeaf && names.isEmpty()) return;

        ScaledResolution res = new ScaledResolution(mc, mc.field_71443_c, mc.field_71440_d);
        int h = res.func_78328_b();
        // Every path after this point reaches the matching pops at the end, in reverse order.
        GL11.glPushAttrib(GL11.GL_COLOR_BUFFER_BIT | GL11.GL_ENABLE_BIT | GL11.GL_DEPTH_BUFFER_BIT);
        GL11.glMatrixMode(GL11.GL_PROJECTION);
        GL11.glPushMatrix();
        GL11.glLoadIdentity();
        // Top-left origin with y growing downward, in scaled GUI units.
        GL11.glOrtho(0.0D, res.func_78327_c(), res.func_78324_d(), 0.0D, -1.0D, 1.0D);
        GL11.glMatrixMode(GL11.GL_MODELVIEW);
        GL11.glPushMatrix();
        GL11.glLoadIdentity();
        GL11.glDisable(GL11.GL_TEXTURE_2D);
        GL11.glDisable(GL11.GL_LIGHTING);
        GL11.glDisable(GL11.GL_DEPTH_TEST);
        GL11.glEnable(GL11.GL_BLEND);
        GL11.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA);

        // Chip geometry tracks the player's HUD corner (both axes); positions 0 and 1
        // are the top edge, anything else the bottom.
        int chipW = mutedOrDeaf ? (ModConfig.voiceDeafened ? DEAFENED_W : MUTED_W) : CHIP_W;
        int chipH = mutedOrDeaf ? TILE_H : 28;
        int margin = CHIP_MARGIN;
        int pos = ModConfig.voiceHudPosition;
        boolean right = pos == 1 || pos == 3;
        boolean bottom = !(pos == 0 || pos == 1);
        // Example: scaled width 427, top-right mic chip, gives x = 427 − 46 − 6 = 375.
        int widgetX = right ? res.func_78326_a() - chipW - margin : margin;
        int widgetY = bottom ? h - chipH - margin : margin;

        if (mutedOrDeaf) {
            hudLevel = 0.0F; // no bars while muted
            drawStatusTile(mc, res.func_78325_e(), widgetX, widgetY, ModConfig.voiceDeafened);
        } else if (armed) {
            // Live status: a coloured mic icon + animated level bars.
            boolean transmitting = VoiceCapture.isTransmitting();
            float cR;
            float cG;
            float cB;
            if (!transmitting) { cR = 0.66F; cG = 0.66F; cB = 0.66F; } // armed, idle: grey
            else if (VoiceCapture.isLoopbackTest()) { cR = 0.3F; cG = 0.85F; cB = 1.0F; } // loopback test: cyan
            else { cR = 0.3F; cG = 0.95F; cB = 0.35F; } // transmit: green
            // An RMS of 7000 or more fills the bars; 3500 gives 0.5.
            float target = transmitting ? Math.min(1.0F, VoiceCapture.getLastRms() / 7000.0F) : 0.0F;
            // The level rises instantly, then decays by 0.86 per rendered frame. From 1.0 it falls
            // under the 0.02 bar threshold after about 26 frames.
            hudLevel = target > hudLevel ? target : hudLevel * 0.86F;
            Tessellator t = Tessellator.field_78398_a;
            // The background is a centre rectangle plus one-pixel side strips inset by a row top
            // and bottom, which clips the four corners.
            fillRect(t, widgetX + 1, widgetY, chipW - 2, chipH, 0.0F, 0.0F, 0.0F, 0.35F);
            fillRect(t, widgetX, widgetY + 1, 1, chipH - 2, 0.0F, 0.0F, 0.0F, 0.35F);
            fillRect(t, widgetX + chipW - 1, widgetY + 1, 1, chipH - 2, 0.0F, 0.0F, 0.0F, 0.35F);
            // Mic capsule + stand, drawn from tinted quads.
            int mx = widgetX + 6;
            // The mic is anchored to the chip bottom. With chipH 28, the rounded top at my-21
            // lands 2 px below the chip top.
            int my = widgetY + chipH - 5;
            fillRect(t, mx + 2, my - 20, 6, 12, cR, cG, cB, 0.95F); // capsule
            fillRect(t, mx + 3, my - 21, 4, 1, cR, cG, cB, 0.95F);  // rounded top
            fillRect(t, mx + 3, my - 8, 4, 1, cR, cG, cB, 0.95F);   // rounded bottom
            fillRect(t, mx, my - 12, 1, 5, cR, cG, cB, 0.8F);       // left arc
            fillRect(t, mx + 9, my - 12, 1, 5, cR, cG, cB, 0.8F);   // right arc
            fillRect(t, mx, my - 7, 10, 1, cR, cG, cB, 0.8F);       // arc bottom
            fillRect(t, mx + 4, my - 6, 2, 4, cR, cG, cB, 0.95F);   // stand
            fillRect(t, mx + 2, my - 2, 6, 2, cR, cG, cB, 0.95F);   // base
            // Four animated level bars.
            if (transmitting || hudLevel > 0.02F) {
                // The bars start 6 px right of the mic's right arc; the last one ends at
                // widgetX+36, inside the 46 px chip.
                int bx = mx + 9 + 6;
                drawLevelBar(t, bx, my, 8, 0.55F, cR, cG, cB);
                drawLevelBar(t, bx + 4, my, 14, 0.8F, cR, cG, cB);
                drawLevelBar(t, bx + 8, my, 18, 1.0F, cR, cG, cB);
                drawLevelBar(t, bx + 12, my, 11, 0.7F, cR, cG, cB);
            }
        }

        // Speakers, light green with shadow, stacked beneath the chip — or above it
        // when the chip sits at the bottom edge.
        if (!names.isEmpty()) {
            // Text needs texturing. The glPopAttrib at the end turns it back off, so it is not
            // disabled here.
            GL11.glEnable(GL11.GL_TEXTURE_2D);
            for (int i = 0; i < names.size(); i++) {
                String name = names.get(i);
                int tw = mc.field_71466_p.func_78256_a(name);
                int tx = right ? res.func_78326_a() - margin - tw : margin;
                // At the top edge, the first name sits 2 px under the chip, then every 10 px down.
                // At the bottom edge, the first name sits 12 px above the chip, then every 10 px
                // up.
                int ty = bottom ? widgetY - 12 - i * 10 : widgetY + chipH + 2 + i * 10;
                mc.field_71466_p.func_78261_a(name, tx, ty, 0x7FFF7F);
            }
        }

        GL11.glMatrixMode(GL11.GL_PROJECTION);
        GL11.glPopMatrix();
        GL11.glMatrixMode(GL11.GL_MODELVIEW);
        GL11.glPopMatrix();
        GL11.glPopAttrib();
    }

    /** Names of up to six loaded entities currently speaking; id -1 is skipped. */
    private static List<String> collectSpeakingNames(Minecraft mc) {
        List<String> names = new ArrayList<String>();
        if ((mc.field_71441_e == null) || VoicePlayback.LAST_FRAME_AT.isEmpty()) return names;
        for (int callerId : VoicePlayback.LAST_FRAME_AT.keySet()) {
            // Id -1 is left out of the names list, though not out of the in-world glyph loop.
            if (callerId == -1) continue;
            if (!VoicePlayback.isSpeaking(callerId)) continue;
            Entity spk = mc.field_71441_e.func_73045_a(callerId);
            // Capped at six names; further speakers are skipped.
            if (spk == null || names.size() >= 6) continue;
            String name = spk.func_70005_c_();
            if (name != null && !name.isEmpty()) names.add(name);
        }
        return names;
    }

    /** Draws the muted or deafened sprite from the band matching the GUI scale
     *  (clamped to 1..9), untinted. */
    private static void drawStatusTile(Minecraft mc, int scale, int x, int y, boolean deaf) {
        int s = Math.max(1, Math.min(TILE_SCALES, scale));
        int tileW = deaf ? DEAFENED_W : MUTED_W;
        double u0 = deaf ? MUTED_W * s : 0;
        // The band for scale s starts after bands 1..s-1, at 16·s(s−1)/2. For s=3 that gives v0=48
        // (16+32) and v1=96. s(s−1) is always even, so the integer division is exact. At s=9 the
        // deafened sprite ends at u1=144+270=414 and v1=720, inside the 512x1024 sheet.
        double v0 = TILE_H * s * (s - 1) / 2;
        double u1 = u0 + tileW * s;
        double v1 = v0 + TILE_H * s;
        GL11.glEnable(GL11.GL_TEXTURE_2D);
        // Alpha test is switched off and not switched back here; the glPushAttrib(GL_ENABLE_BIT)
        // in drawSelfIndicator restores it.
        GL11.glDisable(GL11.GL_ALPHA_TEST);
        GL11.glColor4f(1.0F, 1.0F, 1.0F, 1.0F);
        mc.func_110434_K().func_110577_a(STATUS_TILES);
        Tessellator t = Tessellator.field_78398_a;
        t.func_78382_b();
        // The quad is always tileW by TILE_H GUI units; only the sampled band grows with the
        // scale.
        t.func_78374_a((double) x, (double) (y + TILE_H), 0.0D, u0 / 512.0D, v1 / 1024.0D);
        t.func_78374_a((double) (x + tileW), (double) (y + TILE_H), 0.0D, u1 / 512.0D, v1 / 1024.0D);
        t.func_78374_a((double) (x + tileW), (double) y, 0.0D, u1 / 512.0D, v0 / 1024.0D);
        t.func_78374_a((double) x, (double) y, 0.0D, u0 / 512.0D, v0 / 1024.0D);
        t.func_78381_a();
        GL11.glDisable(GL11.GL_TEXTURE_2D);
    }

    /** One HUD level bar: a faint track in the bar colour with a solid fill at its
     *  height. The weight shapes the curve so bars move organically instead of in lockstep. */
    private static void drawLevelBar(Tessellator t, int x, int bottom, int maxH, float weight, float r, float g, float b) {
        fillRect(t, x, bottom - maxH, 3, maxH, r, g, b, 0.18F);
        // The +0.08 floor keeps a stub at silence: maxH 18 at level 0 gives (int)1.44 = 1. Level
        // 0.5 with weight 1 gives (int)10.44 = 10.
        int h = Math.max(1, (int) (maxH * Math.min(1.0F, hudLevel * weight + 0.08F)));
        fillRect(t, x, bottom - h, 3, h, r, g, b, 0.95F);
    }

    private static void fillRect(Tessellator t, int x, int y, int w, int h, float r, float g, float b, float a) {
        // Colour only, no texture coordinates, so callers keep GL_TEXTURE_2D disabled.
        t.func_78382_b();
        t.func_78369_a(r, g, b, a);
        t.func_78377_a((double) x, (double) (y + h), 0.0D);
        t.func_78377_a((double) (x + w), (double) (y + h), 0.0D);
        t.func_78377_a((double) (x + w), (double) y, 0.0D);
        t.func_78377_a((double) x, (double) y, 0.0D);
        t.func_78381_a();
    }

    private static void drawBar(Tessellator t, float xOffset, float halfHeight, float alpha) {
        float half = 1.0F;
        t.func_78382_b();
        t.func_78369_a(1.0F, 1.0F, 1.0F, 0.85F * alpha);
        // Each bar is 2 units wide; offsets 3 apart leave a 1-unit gap.
        t.func_78377_a((double) (xOffset - half), (double) (-halfHeight), 0.0D);
        t.func_78377_a((double) (xOffset - half), (double) halfHeight, 0.0D);
        t.func_78377_a((double) (xOffset + half), (double) halfHeight, 0.0D);
        t.func_78377_a((double) (xOffset + half), (double) (-halfHeight), 0.0D);
        t.func_78381_a();
    }
}
