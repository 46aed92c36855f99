package com.talvatra.mc17101.client.render;

import com.talvatra.mc17101.core.network.NetworkHandler;
import com.talvatra.mc17101.entity.passive.EntityCamera;
import com.talvatra.mc17101.network.MessageCameraAction;
import com.talvatra.mc17101.network.MessageCameraAim;

import cpw.mods.fml.common.eventhandler.SubscribeEvent;
import cpw.mods.fml.common.gameevent.TickEvent;
import cpw.mods.fml.relauncher.Side;
import cpw.mods.fml.relauncher.SideOnly;

import java.awt.image.BufferedImage;
import java.nio.ByteBuffer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.audio.PositionedSoundRecord;
import net.minecraft.client.entity.EntityClientPlayerMP;
import net.minecraft.client.gui.FontRenderer;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.ScaledResolution;
import net.minecraft.client.renderer.Tessellator;
import net.minecraft.client.resources.I18n;
import net.minecraft.client.settings.GameSettings;
import net.minecraft.client.settings.KeyBinding;
import net.minecraft.entity.Entity;
import net.minecraft.util.ResourceLocation;
import net.minecraftforge.client.event.MouseEvent;
import net.minecraftforge.client.event.RenderHandEvent;

import org.lwjgl.input.Keyboard;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;

/**
 * Handles the camera's viewfinder: zoom, photo-filter modes and the
 * capture flash.  Active while the player looks through a camera (freecam on
 * {@link CameraClient}).
 *
 * <ul>
 *   <li>Scroll wheel zooms instead of changing the hotbar slot.</li>
 *   <li>A fullscreen viewfinder overlay (rule-of-thirds grid, corner brackets,
 *       zoom readout, uses-left counter) is drawn over the game.</li>
 *   <li>{@link #FILTER_KEY} cycles the photo-filter preview shown on screen;
 *       the same mode is applied to the captured image by
 *       {@link #applyFilter}.</li>
 *   <li>Left/right clicks are sent to the server as camera actions.</li>
 * </ul>
 */
@SideOnly(Side.CLIENT)
public final class CameraController {

    public static final CameraController INSTANCE = new CameraController();

    /** Bindable key: cycle the photo-filter preview (default G). */
    public static final KeyBinding FILTER_KEY =
            new KeyBinding("key.mc17101.camera.filter", Keyboard.KEY_G, "key.categories.mc17101");
    /** Bindable key: toggle walk mode (default R). */
    public static final KeyBinding WALK_KEY =
            new KeyBinding("key.mc17101.camera.walk", Keyboard.KEY_R, "key.categories.mc17101");

    private static final float MIN_ZOOM      = 1.0F;
    private static final float MAX_ZOOM      = 8.0F;
    private static final float ZOOM_STEP     = 1.25F;
    private static final float ZOOM_SMOOTHING = 0.35F; // per render tick, exponential ease
    /**
     * Send the aim to the server at most once every this many client ticks
     * (3 ticks = ~6.7 Hz).
     */
    private static final int   AIM_SYNC_TICKS    = 3;
    private static final int   FLASH_DURATION_TICKS = 12;
    private static final long  FLASHBANG_DELAY_NANOS = 600_000_000L;
    private static final long  FLASHBANG_FULL_NANOS = 650_000_000L;
    private static final long  FLASHBANG_FADE_NANOS = 4_000_000_000L;
    private static final ResourceLocation FLASHBANG_SOUND =
            new ResourceLocation("mc17101:camera.flashbang");
    private static final int   STATUS_TICKS      = 60;

    public static final int FILTER_NONE   = 0;
    public static final int FILTER_BW     = 1;
    public static final int FILTER_SEPIA  = 2;
    public static final int FILTER_WARM   = 3;
    public static final int FILTER_COOL   = 4;
    public static final int FILTER_INVERT = 5;
    public static final int FILTER_SNAP   = 6;
    public static final int FILTER_FISHEYE = 7;
    public static final int FILTER_SWIRL   = 8;
    private static final int   FILTER_COUNT  = 9;

    // Tuning for the distortion filters.  Coordinates are normalised to the
    // square [-1, 1], so these coefficients are resolution-agnostic.
    /** Rotation (radians) at the swirl's centre; eased to zero at the rim. */
    private static final float SWIRL_STRENGTH = 2.5F;
    /** Exponent applied to the normalised radius by the fisheye warp. */
    private static final float FISHEYE_BULGE = 0.6F;

    // --- state ---------------------------------------------------------------

    // Camera aim driven by the player's mouse deltas; pushed to the camera
    // entity every frame and synced to the server via MessageCameraAim.
    private static float camYaw;
    private static float camPitch;

    // Snapshot of the local player's rotation.  Mouse movement still turns the
    // player; the delta is applied to the camera aim and the player is snapped
    // back to this snapshot.
    private static float frozenYaw, frozenPitch;
    private static float frozenPrevYaw, frozenPrevPitch;
    private static float frozenYawHead, frozenPrevYawHead;

    private static float zoomTarget = MIN_ZOOM;
    private static float zoomCurrent = MIN_ZOOM;

    // Last camYaw/camPitch sent to the server.  Only changed angles are sent
    // so nothing goes over the network while the aim stays still.
    private static float lastSentYaw   = Float.NaN;
    private static float lastSentPitch = Float.NaN;
    private static int   aimSyncCounter = 0;

    private static int flashTicks = 0;
    private static long flashbangVisualStartNanos = 0L;
    private static long flashbangFullEndNanos = 0L;
    private static long flashbangVisualEndNanos = 0L;

    private static int filterMode = FILTER_NONE;
    private static boolean filterKeyWasDown = false;

    // Walk-mode toggle.  When true the mouse keeps turning the player and the
    // camera aim stays where it was; when false (default) mouse movement aims
    // the camera and the player's rotation is held at the snapshot.
    private static boolean walkKeyWasDown = false;
    private static boolean walkMode = false;

    private static String statusMessage = null;
    private static int statusTicks = 0;

    // Camera-control guards: maximum reach for clicks, and how often the
    // "timer started" hint may be repeated.
    private static final double MAX_CONTROL_DISTANCE_SQ = 16.0 * 16.0;
    private static final long TIMER_STATUS_REPEAT_NANOS = 3_000_000_000L;
    /**
     * Starting at Long.MIN_VALUE / 2 rather than Long.MIN_VALUE keeps now - lastTimerStatusNanos
     * from overflowing for any realistic nanoTime, so the first right-click always shows the hint.
     */
    private static long lastTimerStatusNanos = Long.MIN_VALUE / 2;

    /** Returns true iff {@link #MAX_CONTROL_DISTANCE_SQ} is violated. */
    private static boolean tooFar(Minecraft mc) {
        EntityCamera camera = activeCamera(mc);
        return camera != null
                && mc.field_71439_g != null
                && mc.field_71439_g.func_70068_e(camera) > MAX_CONTROL_DISTANCE_SQ;
    }

    private static String walkKey() {
        return GameSettings.func_74298_c(WALK_KEY.func_151463_i());
    }

    // -------------------------------------------------------------------------

    private CameraController() {}

    /** Reset per-session state the moment the player starts controlling a camera. */
    public static void onEnterFreecam(EntityCamera camera) {
        Minecraft mc = Minecraft.func_71410_x();
        // Seed camYaw/camPitch from the entity's current facing so control
        // starts from where the camera was already looking.
        camYaw   = camera.field_70177_z;
        camPitch = camera.field_70125_A;
        // Snapshot the local player so its rotation can be snapped back and
        // its deltas drive the camera's yaw/pitch.
        EntityClientPlayerMP p = mc.field_71439_g;
        // With no player, the snapshot from the previous session is kept.
        if (p != null) {
            frozenYaw      = p.field_70177_z;
            frozenPitch    = p.field_70125_A;
            frozenPrevYaw  = p.field_70126_B;
            frozenPrevPitch = p.field_70127_C;
            frozenYawHead  = p.field_70759_as;
            frozenPrevYawHead = p.field_70758_at;
        }
        // filterMode is not reset, so the chosen filter carries over to the next camera.
        zoomTarget  = MIN_ZOOM;
        zoomCurrent = MIN_ZOOM;
        lastSentYaw   = Float.NaN;
        lastSentPitch = Float.NaN;
        aimSyncCounter = 0;
        walkMode      = false;
        statusMessage = null;
    }

    public static void onExitFreecam() {
        zoomTarget = MIN_ZOOM;
        zoomCurrent = MIN_ZOOM;
        statusMessage = null;
    }

    // --- accessors -----------------------------------------------------------

    /** The zoom level currently applied to the viewfinder (1 = wide). */
    public static float viewfinderZoom() {
        // Returns 1 outside control so a stale zoomCurrent never reaches the view.
        return isControlling() ? zoomCurrent : 1.0F;
    }

    /** Flash the screen the moment a photo is captured. */
    public static void triggerFlash() {
        // Restarts at full length; a second capture during a flash does not stack.
        flashTicks = FLASH_DURATION_TICKS;
    }

    /**
     * Flashbang effect: plays the sound, then after a short delay the screen
     * goes full white and fades out with a square-root ease.  Timed by the
     * wall clock rather than by ticks.
     */
    public static void triggerFlashbang() {
        Minecraft mc = Minecraft.func_71410_x();
        // Returns before playing anything when there is no player or world, leaving any running
        // timeline as it is.
        if (mc == null || mc.field_71439_g == null || mc.field_71441_e == null) return;
        mc.func_147118_V().func_147682_a(PositionedSoundRecord.func_147673_a(FLASHBANG_SOUND));
        final long now = System.nanoTime();
        // Timeline from the call: the sound plays now, the screen turns white after 0.6 s, stays
        // full for 0.65 s, then fades over 4 s, ending 5.25 s after the call. A second call
        // restarts the whole timeline.
        flashbangVisualStartNanos = now + FLASHBANG_DELAY_NANOS;
        flashbangFullEndNanos = flashbangVisualStartNanos + FLASHBANG_FULL_NANOS;
        flashbangVisualEndNanos = flashbangFullEndNanos + FLASHBANG_FADE_NANOS;
    }

    /** Clears transient one-shot camera effects. */
    public static void resetTransientEffects() {
        flashTicks = 0;
        flashbangVisualStartNanos = 0L;
        flashbangFullEndNanos = 0L;
        flashbangVisualEndNanos = 0L;
    }

    // --- helpers -------------------------------------------------------------

    private static boolean isControlling() {
        return CameraClient.isFreecamActive();
    }

    private static EntityCamera activeCamera(Minecraft mc) {
        // Null when there is no world, when not controlling, or when the id resolves to something
        // other than an EntityCamera.
        if (mc.field_71441_e == null || !CameraClient.isFreecamActive()) return null;
        Entity e = mc.field_71441_e.func_73045_a(CameraClient.freecamEntityId());
        return (e instanceof EntityCamera) ? (EntityCamera) e : null;
    }

    // --- event handlers ------------------------------------------------------

    @SubscribeEvent
    public void onRenderHand(RenderHandEvent event) {
        // No hand while looking through the camera or while a snapshot is
        // being captured.
        if (isControlling() || CameraClient.isSnapCapturePending()) {
            event.setCanceled(true);
            CameraInBlock.coverWithoutHandPass(Minecraft.func_71410_x(), event.partialTicks);
        }
    }

    @SubscribeEvent
    public void onMouse(MouseEvent event) {
        Minecraft mc = Minecraft.func_71410_x();
        if (!isControlling() || mc.field_71462_r != null) return;

        if (event.dwheel != 0) {
            // Each notch multiplies or divides by 1.25 within 1–8: 1, 1.25, 1.5625 and so on. The
            // tenth notch up from 1 would reach 9.31 and clamps to 8. Cancelling keeps the hotbar
            // slot from changing.
            zoomTarget = clamp(zoomTarget * (event.dwheel > 0 ? ZOOM_STEP : 1F / ZOOM_STEP),
                    MIN_ZOOM, MAX_ZOOM);
            event.setCanceled(true);
            return;
        }
        // While controlling a camera, remap the mouse buttons to camera actions
        // (never place/break blocks in freecam); cancel the click events so the
        // usual world-interaction code never sees them.
        if ((event.button == 0 || event.button == 1) && event.buttonstate) {
            // Refuse LMB / RMB while the camera is too far from the player and
            // show a warning instead.
            if (tooFar(mc)) {
                setStatus(I18n.func_135052_a("btb.camera.too_far"));
                event.setCanceled(true);
                return;
            }
        }
        // Only presses are remapped; releases pass through uncancelled. A too-far press has
        // already returned above, so nothing is sent for it.
        if (event.button == 0 && event.buttonstate) {
            NetworkHandler.sendToServer(new MessageCameraAction(
                    CameraClient.freecamEntityId(), (byte) 0));
            event.setCanceled(true);
        } else if (event.button == 1 && event.buttonstate) {
            NetworkHandler.sendToServer(new MessageCameraAction(
                    CameraClient.freecamEntityId(), (byte) 1));
            final long now = System.nanoTime();
            // Throttles only the hint; the action message above goes out on every press.
            if (now - lastTimerStatusNanos > TIMER_STATUS_REPEAT_NANOS) {
                setStatus(I18n.func_135052_a("btb.camera.timer_started"));
                lastTimerStatusNanos = now;
            }
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;

        if (flashTicks > 0) flashTicks--;
        // The pre-decrement clears the message once, on the tick the count reaches zero. At 20
        // client ticks per second, STATUS_TICKS is three seconds and FLASH_DURATION_TICKS 0.6 s.
        if (statusTicks > 0 && --statusTicks == 0) {
            statusMessage = null;
        }

        Minecraft mc = Minecraft.func_71410_x();
        if (!isControlling() || mc.field_71441_e == null || mc.field_71462_r != null) {
            // Clearing this means a filter key already held when control resumes counts as a fresh
            // press.
            filterKeyWasDown = false;
            return;
        }

        // Edge-triggered filter cycling.
        boolean filterDown = GameSettings.func_100015_a(FILTER_KEY);
        if (filterDown && !filterKeyWasDown) {
            // The modulo wraps FILTER_SWIRL (8) back to FILTER_NONE (0). A new filter constant
            // must stay below FILTER_COUNT and be handled in applyFilter, previewTint and
            // filterLabel.
            filterMode = (filterMode + 1) % FILTER_COUNT;
            setStatus(filterLabel());
        }
        filterKeyWasDown = filterDown;

        // Edge-triggered walk-mode toggle.
        boolean walkDown = GameSettings.func_100015_a(WALK_KEY);
        if (walkDown && !walkKeyWasDown) {
            walkMode = !walkMode;
            if (!walkMode && mc.field_71439_g != null) {
                // Re-snapshot the player's rotation so leaving walk mode does
                // not turn the player's own looking around into a camera jump.
                EntityClientPlayerMP p = mc.field_71439_g;
                frozenYaw      = p.field_70177_z;
                frozenPitch    = p.field_70125_A;
                frozenPrevYaw  = p.field_70126_B;
                frozenPrevPitch = p.field_70127_C;
                frozenYawHead  = p.field_70759_as;
                frozenPrevYawHead = p.field_70758_at;
            }
            setStatus(walkMode
                    ? I18n.func_135052_a("btb.camera.mode_walk", walkKey())
                    : I18n.func_135052_a("btb.camera.mode_aim"));
        }
        walkKeyWasDown = walkDown;

        // Send the current camera angles to the server, throttled to
        // AIM_SYNC_TICKS and only when they changed and the camera is in reach.
        if (++aimSyncCounter >= AIM_SYNC_TICKS) {
            aimSyncCounter = 0;
            // lastSentYaw and lastSentPitch start as NaN, and NaN compares unequal to every float,
            // so the first window after entering control always sends. When tooFar blocks the
            // send, the last-sent values stay as they were, so the send is retried every
            // AIM_SYNC_TICKS until the camera is back in reach.
            if (camYaw != lastSentYaw || camPitch != lastSentPitch) {
                if (!tooFar(mc)) {
                    NetworkHandler.sendToServer(new MessageCameraAim(
                            CameraClient.freecamEntityId(), camYaw, camPitch));
                    lastSentYaw   = camYaw;
                    lastSentPitch = camPitch;
                }
            }
        }
    }

    @SubscribeEvent
    public void onRenderTick(TickEvent.RenderTickEvent event) {
        Minecraft mc = Minecraft.func_71410_x();
        // START runs before the world renders, so the aim and zoom set here apply to this frame.
        // END draws the overlay over the finished frame.
        if (event.phase == TickEvent.Phase.START) {
            if (!isControlling() || mc.field_71441_e == null || mc.field_71439_g == null) return;
            Entity entity = activeCamera(mc);
            if (!(entity instanceof EntityCamera)) return;

            // Outside walk mode the player's mouse-driven rotation is turned
            // into camera aim and the player is snapped back to the snapshot.
            if (!walkMode) {
                EntityClientPlayerMP p = mc.field_71439_g;
                float dy = p.field_70177_z          - frozenYaw;
                float dp = p.field_70125_A          - frozenPitch;

                // This runs only when the player actually turned. The prev and head fields are
                // restored along with the current ones so partial-tick interpolation does not draw
                // the player mid-turn.
                if (dy != 0F || dp != 0F) {
                    camYaw   += dy;
                    // Yaw accumulates without wrapping; pitch is held within ±60 degrees.
                    camPitch  = clamp(camPitch + dp, -60F, 60F);

                    // Snap the player's rotation back so it stays stationary.
                    p.field_70177_z   = frozenYaw;
                    p.field_70125_A   = frozenPitch;
                    p.field_70126_B   = frozenPrevYaw;
                    p.field_70127_C   = frozenPrevPitch;
                    p.field_70759_as  = frozenYawHead;
                    p.field_70758_at  = frozenPrevYawHead;
                }
            }

            ((EntityCamera) entity).setControlledAim(camYaw, camPitch);
            // Ease the zoom toward the scroll-wheel target.
            zoomCurrent += (zoomTarget - zoomCurrent) * ZOOM_SMOOTHING;
            // With a 0.35 smoothing factor, a gap of 0.25 shrinks to 0.1625, then 0.106, and so
            // on. This snap ends the otherwise endless approach once the gap is under 0.01.
            if (Math.abs(zoomTarget - zoomCurrent) < 0.01F) zoomCurrent = zoomTarget;
        } else {
            drawOverlay(mc);
        }
    }

    // --- overlay rendering ---------------------------------------------------

    private static void drawOverlay(Minecraft mc) {
        boolean viewfinder = isControlling() && mc.field_71441_e != null && mc.field_71462_r == null;
        long now = System.nanoTime();
        boolean flashbangPending = flashbangVisualEndNanos > now;
        // Flashes still draw after control ends or while mc.field_71462_r is set, as long as they
        // are fading.
        if (!viewfinder && flashTicks <= 0 && !flashbangPending) return;
        if (mc.field_71441_e == null) return;
        // Nothing is drawn while a snapshot capture is pending, the same condition under which
        // onRenderHand hides the hand.
        if (CameraClient.isSnapCapturePending()) return;

        ScaledResolution sr = new ScaledResolution(mc, mc.field_71443_c, mc.field_71440_d);
        final int w = sr.func_78326_a();
        final int h = sr.func_78328_b();

        // Switch to the 2D overlay projection.
        mc.field_71460_t.func_78478_c();

        if (viewfinder) {
            FontRenderer fr = mc.field_71466_p;
            // The viewfinder is a square; the longer axis of the window is
            // covered by a dark curtain.
            final int side = Math.min(w, h);
            // Example: a 480 × 270 scaled window gives side 270, fx 105 and fy 0, so only the left
            // and right curtains are drawn.
            final int fx = (w - side) / 2;
            final int fy = (h - side) / 2;
            final int fx2 = fx + side;
            final int fy2 = fy + side;

            // Photo-filter preview across the square viewfinder, approximating
            // the transform applyFilter() applies to the captured image.
            // (BW/Sepia/Warm/Cool/Snap are previewed with a flat tint.)
            if (filterMode != FILTER_NONE) {
                // The filter preview is drawn before the curtain, frame, grid and text. The invert
                // blend and the screen copy both act on what is already in the framebuffer, so
                // anything drawn earlier would be inverted or warped too.
                if (filterMode == FILTER_INVERT) {
                    // Invert the framebuffer in place with a
                    // GL_ONE_MINUS_DST_COLOR blend.
                    drawInvertPreview(fx, fy, fx2, fy2);
                } else if (filterMode == FILTER_FISHEYE || filterMode == FILTER_SWIRL) {
                    // Distorted previews: copy the live screen to a GL texture
                    // and redraw it on a grid whose UVs are warped by the
                    // same mapping applyDistortion() bakes into the capture.
                    drawDistortionPreview(mc, fx, fy, fx2, fy2, w, h);
                } else {
                    Gui.func_73734_a(fx, fy, fx2, fy2, previewTint());
                }
                // Soft darkening bands along the top and bottom edges of the
                // square.
                int edge = (int) (side * 0.28F);
                // edge is 28% of the side, 75 at side 270. The bands fade from alpha 0x66 (40%) at
                // the outer edge to 0 inside.
                drawVerticalGradient(fx, fy, fx2, fy + edge,
                        0x66000000, 0x00000000);
                drawVerticalGradient(fx, fy2 - edge, fx2, fy2,
                        0x00000000, 0x66000000);
            }

            // Dark curtain around the square viewfinder.
            int curtain = 0x90000000;
            if (fx > 0) {
                Gui.func_73734_a(0, 0, fx, h, curtain);
                Gui.func_73734_a(fx2, 0, w, h, curtain);
            }
            if (fy > 0) {
                Gui.func_73734_a(fx, 0, fx2, fy, curtain);
                Gui.func_73734_a(fx, fy2, fx2, h, curtain);
            }

            // Square frame outline.
            int frameCol = 0x90FFFFFF;
            Gui.func_73734_a(fx, fy, fx2, fy + 1, frameCol);
            Gui.func_73734_a(fx, fy2 - 1, fx2, fy2, frameCol);
            Gui.func_73734_a(fx, fy, fx + 1, fy2, frameCol);
            Gui.func_73734_a(fx2 - 1, fy, fx2, fy2, frameCol);

            // Rule-of-thirds grid inside the square viewfinder.
            int grid = 0x28FFFFFF;
            // The thirds are integer divisions; at side 270 the lines sit 90 and 180 from the
            // square's edge.
            Gui.func_73734_a(fx + side / 3, fy, fx + side / 3 + 1, fy2, grid);
            Gui.func_73734_a(fx + 2 * side / 3, fy, fx + 2 * side / 3 + 1, fy2, grid);
            Gui.func_73734_a(fx, fy + side / 3, fx2, fy + side / 3 + 1, grid);
            Gui.func_73734_a(fx, fy + 2 * side / 3, fx2, fy + 2 * side / 3 + 1, grid);

            // Corner brackets (camera-app style) that frame the crop area.
            int m = 6, len = 14, th = 2;
            // m is the inset from the square, len the arm length and th the thickness. m + 5 = 11
            // also positions the text readouts.
            int col = 0xB0FFFFFF;
            // top-left
            Gui.func_73734_a(fx + m, fy + m, fx + m + len, fy + m + th, col);
            Gui.func_73734_a(fx + m, fy + m, fx + m + th, fy + m + len, col);
            // top-right
            Gui.func_73734_a(fx2 - m - len, fy + m, fx2 - m, fy + m + th, col);
            Gui.func_73734_a(fx2 - m - th, fy + m, fx2 - m, fy + m + len, col);
            // bottom-left
            Gui.func_73734_a(fx + m, fy2 - m - th, fx + m + len, fy2 - m, col);
            Gui.func_73734_a(fx + m, fy2 - m - len, fx + m + th, fy2 - m, col);
            // bottom-right
            Gui.func_73734_a(fx2 - m - len, fy2 - m - th, fx2 - m, fy2 - m, col);
            Gui.func_73734_a(fx2 - m - th, fy2 - m - len, fx2 - m, fy2 - m, col);

            // Zoom readout (top-left of the screen).
            fr.func_78261_a(String.format("%.1fx", zoomCurrent), m + 5, m + 5, 0xFFFFFF);

            // Uses-left readout (top-right of the screen).
            EntityCamera camera = activeCamera(mc);
            if (camera != null) {
                String uses = I18n.func_135052_a("btb.camera.uses", camera.getUsesLeftClient(), 10);
                fr.func_78261_a(uses, w - m - 5 - fr.func_78256_a(uses), m + 5, 0xFFFFFF);
            }

            // Walk-mode banner, top-centre.
            if (walkMode) {
                String banner = I18n.func_135052_a("btb.camera.walk_banner", walkKey());
                fr.func_78261_a(banner, (w - fr.func_78256_a(banner)) / 2, m + 5, 0x55FF55);
            }

            // Too-far warning, in the same yellow as the status message.
            if (tooFar(mc)) {
                String far = I18n.func_135052_a("btb.camera.too_far");
                fr.func_78261_a(far, (w - fr.func_78256_a(far)) / 2, m + 16, 0xFFFF55);
            }

            // Filter label (bottom-left of the screen).
            fr.func_78261_a(filterLabel(), m + 5, h - m - 14, 0xFFFFFF);

            // Hint lines (bottom-centre of the screen).
            String hint1 = I18n.func_135052_a("btb.camera.hint1");
            String hint2 = I18n.func_135052_a("btb.camera.hint2",
                    GameSettings.func_74298_c(FILTER_KEY.func_151463_i()),
                    GameSettings.func_74298_c(WALK_KEY.func_151463_i()));
            fr.func_78261_a(hint1, (w - fr.func_78256_a(hint1)) / 2, h - 24, 0xB0B0B0);
            fr.func_78261_a(hint2, (w - fr.func_78256_a(hint2)) / 2, h - 13, 0xB0B0B0);

            // Status message, just below the centre.
            if (statusMessage != null) {
                fr.func_78261_a(statusMessage, (w - fr.func_78256_a(statusMessage)) / 2,
                        h / 2 + 20, 0xFFFF55);
            }
        }

        if (flashTicks > 0) {
            // Alpha falls linearly from 220 at 12 ticks to 18 at the last tick. Both flashes are
            // drawn last so they cover the viewfinder.
            int alpha = (int) (220 * flashTicks / (float) FLASH_DURATION_TICKS);
            Gui.func_73734_a(0, 0, w, h, (alpha << 24) | 0xFFFFFF);
        }

        if (now >= flashbangVisualStartNanos && now < flashbangVisualEndNanos) {
            int alpha = 255;
            if (now >= flashbangFullEndNanos) {
                double remaining = (double) (flashbangVisualEndNanos - now)
                        / (double) FLASHBANG_FADE_NANOS;
                // remaining falls from 1 to 0 across the fade; the square root keeps the screen
                // bright longer. Halfway through, remaining 0.5 gives ceil(255 · 0.707) = 181.
                alpha = (int) Math.ceil(255.0 * Math.sqrt(Math.max(0.0, remaining)));
            }
            Gui.func_73734_a(0, 0, w, h, (alpha << 24) | 0xFFFFFF);
        } else if (flashbangVisualEndNanos != 0L && now >= flashbangVisualEndNanos) {
            flashbangVisualStartNanos = 0L;
            flashbangFullEndNanos = 0L;
            flashbangVisualEndNanos = 0L;
        }
    }

    /**
     * Applies the active photo filter to a captured frame, in place.  The
     * preview overlay drawn on screen ({@link #drawOverlay}) approximates
     * each of these transforms.
     */
    public static void applyFilter(BufferedImage img) {
        // FILTER_NONE returns untouched, so it gets no vignette either.
        if (filterMode == FILTER_NONE || img == null) return;
        int w = img.getWidth();
        int h = img.getHeight();
        // The shifts below read each value as packed 0xAARRGGBB; the whole array is written back
        // by setRGB at the end.
        int[] px = img.getRGB(0, 0, w, h, null, 0, w);

        // Geometric distortions are a two-pass operation: first warp the source
        // into a new buffer (so each output pixel samples the original colour),
        // then run the per-pixel pass below on the warped pixels.
        if (filterMode == FILTER_FISHEYE || filterMode == FILTER_SWIRL) {
            px = applyDistortion(px, w, h);
        }

        // Scale factors mapping pixel coordinates to [-1, 1] for the vignette.
        float invW = 2f / w;
        float invH = 2f / h;

        for (int y = 0; y < h; y++) {
            float ny = y * invH - 1f;
            for (int x = 0; x < w; x++) {
                int i = y * w + x;
                int c  = px[i];
                int r  = (c >> 16) & 0xFF;
                int g  = (c >> 8)  & 0xFF;
                int b  = c & 0xFF;
                switch (filterMode) {
                    case FILTER_BW: {
                        // Integer luma using the BT.601 weights scaled by 1000. Example: pure red
                        // 255 gives 76.
                        int l = (r * 299 + g * 587 + b * 114) / 1000;
                        // Bump contrast via a pivot at 128 so flat midtones
                        // spread towards black and white.
                        l = clampChannel((int) ((l - 128) * 1.22f + 134));
                        r = g = b = l;
                        break;
                    }
                    case FILTER_SEPIA: {
                        // Bright input pushes these past 255; white gives 344, 306 and 238. The
                        // caps plus the 60/40 blend with the original keep each channel within
                        // 0–255.
                        int sr = Math.min(255, (r * 393 + g * 769 + b * 189) / 1000);
                        int sg = Math.min(255, (r * 349 + g * 686 + b * 168) / 1000);
                        int sb = Math.min(255, (r * 272 + g * 534 + b * 131) / 1000);
                        r = (sr * 60 + r * 40) / 100;
                        g = (sg * 60 + g * 40) / 100;
                        b = (sb * 60 + b * 40) / 100;
                        break;
                    }
                    case FILTER_WARM:
                        // Example: r 200 becomes 238 and b 200 becomes 172.
                        r = clampChannel((int) (r * 1.14f + 10));
                        g = clampChannel((int) (g * 1.03f + 2));
                        b = clampChannel((int) (b * 0.86f));
                        break;
                    case FILTER_COOL:
                        r = clampChannel((int) (r * 0.86f));
                        g = clampChannel((int) (g * 1.02f + 2));
                        b = clampChannel((int) (b * 1.14f + 10));
                        break;
                    case FILTER_INVERT:
                        // Straight linear inverse; pairs with the
                        // GL_ONE_MINUS_DST_COLOR preview pass in drawOverlay.
                        r = 255 - r;
                        g = 255 - g;
                        b = 255 - b;
                        break;
                    case FILTER_FISHEYE:
                    case FILTER_SWIRL:
                        // Geometric only — the warp was applied above,
                        // colours stay untouched.
                        break;
                    case FILTER_SNAP:
                    default:
                        // Punchy colour (boosted saturation, slight lift).
                        int l = (r * 299 + g * 587 + b * 114) / 1000;
                        r = clampChannel((int) (l + (r - l) * 1.35f + 12));
                        g = clampChannel((int) (l + (g - l) * 1.35f + 12));
                        b = clampChannel((int) (l + (b - l) * 1.35f + 12));
                        break;
                }
                // Vignette: darken towards the corners.
                float nx = x * invW - 1f;
                // v = 1 - 0.14 · (nx² + ny²): 1 at the centre, 0.86 at an edge midpoint, 0.72 at
                // the corners. Every branch above leaves channels within 0–255 and v ≤ 1, so no
                // clamp is needed here. The vignette runs for every mode except NONE, including
                // invert and the distortions.
                float v = 1f - 0.28f * (nx * nx + ny * ny) * 0.5f;
                r = (int) (r * v);
                g = (int) (g * v);
                b = (int) (b * v);
                // Alpha is forced to 0xFF, so any alpha in the source image is dropped.
                px[i] = 0xFF000000 | (r << 16) | (g << 8) | b;
            }
        }
        img.setRGB(0, 0, w, h, px, 0, w);
    }

    /**
     * Flat ARGB tint used by the on-screen viewfinder preview for the colour
     * filters; a rough stand-in for the transform {@link #applyFilter}
     * applies to the captured image.
     */
    private static int previewTint() {
        switch (filterMode) {
            case FILTER_BW:       return 0x30909090;
            case FILTER_SEPIA:    return 0x30D2A470;
            case FILTER_WARM:     return 0x30FFB050;
            case FILTER_COOL:     return 0x3060A8FF;
            case FILTER_SNAP:     return 0x30FF88C8;
            /* INVERT / FISHEYE / SWIRL get their own previews in
             * drawInvertPreview / drawDistortionPreview, so no tint. */
            case FILTER_INVERT:   return 0;
            case FILTER_FISHEYE:  return 0;
            case FILTER_SWIRL:    return 0;
            case FILTER_NONE:
            default:              return 0;
        }
    }

    // --- distorted-filter helpers -------------------------------------------

    /**
     * Returns a warped copy of {@code src}.  For each output pixel the source
     * coordinate is looked up via {@link #distortX}/{@link #distortY} and that
     * source pixel is copied verbatim (no interpolation).  Mapping backwards
     * from output to source fills every output pixel exactly once.
     */
    private static int[] applyDistortion(int[] src, int w, int h) {
        int[] out = new int[src.length];
        float invW = 2f / w;
        float invH = 2f / h;
        for (int y = 0; y < h; y++) {
            float ny = y * invH - 1f;
            for (int x = 0; x < w; x++) {
                float nx = x * invW - 1f;
                // Warp in normalised [-1, 1] space, then project back to the
                // [0, w) × [0, h) image grid.
                float sxn = distortX(nx, ny);
                float syn = distortY(nx, ny);
                // Maps [-1, 1] onto [0, w - 1] and rounds with +0.5; clampIndex keeps float error
                // from producing -1 or w. Example: sxn 0 on w 640 gives 319.5 + 0.5 = 320. Each
                // axis is normalised on its own, so on a non-square image the warp stretches with
                // the aspect.
                int sx = clampIndex((int) (((sxn + 1f) * 0.5f) * (w - 1) + 0.5f), w);
                int sy = clampIndex((int) (((syn + 1f) * 0.5f) * (h - 1) + 0.5f), h);
                out[y * w + x] = src[sy * w + sx];
            }
        }
        return out;
    }

    /**
     * Source X coordinate (in [-1, 1] normalised space) for output {@code (nx, ny)}.
     * Fisheye scales the position by the normalised radius raised to
     * {@link #FISHEYE_BULGE}; swirl rotates it by {@link #swirlAngle}.
     */
    private static float distortX(float nx, float ny) {
        float r = normalizedRadius(nx, ny);
        // Inside the square r^0.6 < 1, so each output pixel samples nearer the centre, magnifying
        // the middle. Example: an edge midpoint (r 0.707) samples from about 0.81 of the way out,
        // while the centre and the corners map to themselves.
        if (filterMode == FILTER_FISHEYE) {
            // Scale the position by radius^bulge to get the source coordinate.
            return nx * (float) Math.pow(r, FISHEYE_BULGE);
        }
        float a = swirlAngle(r);
        // Rotation keeps the radius, so a rotated point can land beyond ±1 on one axis; the clamp
        // keeps the source inside the square.
        return clamp(nx * (float) Math.cos(a) - ny * (float) Math.sin(a), -1f, 1f);
    }

    private static float distortY(float nx, float ny) {
        float r = normalizedRadius(nx, ny);
        if (filterMode == FILTER_FISHEYE) {
            return ny * (float) Math.pow(r, FISHEYE_BULGE);
        }
        float a = swirlAngle(r);
        return clamp(nx * (float) Math.sin(a) + ny * (float) Math.cos(a), -1f, 1f);
    }

    /** Distance from origin, scaled so the unit square's diagonal reads as 1. */
    private static float normalizedRadius(float nx, float ny) {
        // 0.70710678 is 1/√2, so corner (1, 1) gives 1 and edge midpoint (1, 0) gives 0.707.
        return (float) Math.sqrt(nx * nx + ny * ny) * 0.70710678f;
    }

    /** Swirl rotation angle (radians) at normalised radius {@code r}. */
    private static float swirlAngle(float r) {
        // Example: r 0 gives 2.5 rad, r 0.5 gives 2.5 · 0.25 = 0.625 rad, r 1 gives 0. Math.min
        // keeps e from going negative past r 1.
        float e = 1f - Math.min(1f, r);
        return SWIRL_STRENGTH * e * e;
    }

    private static int clampIndex(int v, int size) {
        return v < 0 ? 0 : (v >= size ? size - 1 : v);
    }

    private static int clampChannel(int v) {
        return v < 0 ? 0 : (v > 255 ? 255 : v);
    }

    // --- distorted-filter preview (FISHEYE / SWIRL) --------------------------

    /**
     * Texture holding a copy of the screen for the distortion preview, and
     * the size it was allocated at.
     */
    private static int previewCopyTexture = -1;
    private static int previewCopyWidth  = -1;
    private static int previewCopyHeight = -1;

    /**
     * Invert preview: draws an untextured white quad over the square with
     * glBlendFunc(GL_ONE_MINUS_DST_COLOR, GL_ZERO), which inverts each
     * channel of what is already on screen.
     */
    private static void drawInvertPreview(int fx, int fy, int fx2, int fy2) {
        // Texturing is off so the quad is the plain white the inverting blend needs.
        GL11.glDisable(GL11.GL_TEXTURE_2D);
        GL11.glEnable(GL11.GL_BLEND);
        GL11.glBlendFunc(GL11.GL_ONE_MINUS_DST_COLOR, GL11.GL_ZERO);
        GL11.glColor4f(1f, 1f, 1f, 1f);

        Tessellator tess = Tessellator.field_78398_a; tess.func_78382_b();
        tess.func_78377_a(fx2, fy,  0.0D);
        tess.func_78377_a(fx,  fy,  0.0D);
        tess.func_78377_a(fx,  fy2, 0.0D);
        tess.func_78377_a(fx2, fy2, 0.0D);
        tess.func_78381_a();

        // Restore the standard alpha blend the surrounding overlay expects.
        GL11.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA);
        GL11.glDisable(GL11.GL_BLEND);
        GL11.glEnable(GL11.GL_TEXTURE_2D);
    }

    private static final int PREVIEW_GRID = 32;

    private static void drawDistortionPreview(Minecraft mc, int fx, int fy,
                                              int fx2, int fy2, int scaledW, int scaledH) {
        int sw = mc.field_71443_c;
        int sh = mc.field_71440_d;
        // A zero-sized display skips the preview rather than allocating an empty texture.
        if (sw <= 0 || sh <= 0) return;

        // Allocate / reallocate the screen-copy texture lazily, sized to the
        // full display.
        if (previewCopyTexture == -1) previewCopyTexture = GL11.glGenTextures();
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, previewCopyTexture);
        if (previewCopyWidth != sw || previewCopyHeight != sh) {
            // Passing null data only allocates storage at the display size. This happens only when
            // the display size changes; the contents come from the copy below.
            GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGB,
                    sw, sh, 0, GL11.GL_RGB, GL11.GL_UNSIGNED_BYTE, (ByteBuffer) null);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_LINEAR);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_LINEAR);
            // CLAMP_TO_EDGE makes warped samples outside the copy repeat the border pixel instead
            // of wrapping to the far side.
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL12.GL_CLAMP_TO_EDGE);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE);
            previewCopyWidth = sw;
            previewCopyHeight = sh;
        }
        // Copies the current framebuffer every frame. The viewfinder's own frame, grid and text
        // are drawn after this preview, so they are not in the copy.
        GL11.glCopyTexSubImage2D(GL11.GL_TEXTURE_2D, 0, 0, 0, 0, 0, sw, sh);

        // halfSide maps normalised [-1, 1] onto the square: nx -1 lands on fx and nx 1 on fx +
        // side.
        float side = (float) (fx2 - fx);
        float halfSide = side * 0.5f;

        GL11.glEnable(GL11.GL_TEXTURE_2D);
        // Blending is off so the copied frame replaces the square instead of mixing with it.
        GL11.glDisable(GL11.GL_BLEND);
        GL11.glColor4f(1f, 1f, 1f, 1f);

        Tessellator tess = Tessellator.field_78398_a;
        tess.func_78382_b();

        // Walk the square as PREVIEW_GRID × PREVIEW_GRID quads.  Each vertex
        // is drawn at its own screen position but samples the screen copy at
        // the warped source position; off-screen samples clamp to the edge.
        float step = 2f / PREVIEW_GRID;
        // 32 × 32 quads is 1024 quads and 4096 vertices per frame. The warp is exact only at the
        // vertices and interpolated between them, so the preview approximates the per-pixel
        // capture.
        for (int gy = 0; gy < PREVIEW_GRID; gy++) {
            float ny0 = -1f + gy * step;
            float ny1 = ny0 + step;
            for (int gx = 0; gx < PREVIEW_GRID; gx++) {
                float nx0 = -1f + gx * step;
                float nx1 = nx0 + step;
                addWarpedVertex(tess, fx, fy, halfSide, scaledW, scaledH, nx1, ny0);
                addWarpedVertex(tess, fx, fy, halfSide, scaledW, scaledH, nx0, ny0);
                addWarpedVertex(tess, fx, fy, halfSide, scaledW, scaledH, nx0, ny1);
                addWarpedVertex(tess, fx, fy, halfSide, scaledW, scaledH, nx1, ny1);
            }
        }
        tess.func_78381_a();
    }

    /** Emits one vertex of the warped preview grid (screen + texture). */
    private static void addWarpedVertex(Tessellator tess, int fx, int fy, float halfSide,
                                        int scaledW, int scaledH, float nx, float ny) {
        // Screen position: HUD-space pixel where this grid corner draws.
        double vx = fx + (nx + 1f) * halfSide;
        double vy = fy + (ny + 1f) * halfSide;
        // Source position in the same square, converted to a UV on the screen
        // copy (V flipped because GL rows go up while screen rows go down).
        float sxn = distortX(nx, ny);
        float syn = distortY(nx, ny);
        double sampleX = fx + (sxn + 1f) * halfSide;
        double sampleY = fy + (syn + 1f) * halfSide;
        // The copy is in display pixels while these coordinates are in scaled GUI units. Dividing
        // by the scaled size gives a 0–1 fraction valid for both, because the scaled resolution
        // spans the whole display. Example: sampleX 240 of scaledW 480 gives u 0.5.
        double u = sampleX / scaledW;
        double v = 1.0 - sampleY / scaledH;
        tess.func_78374_a(vx, vy, 0.0D, u, v);
    }

    /** Vertical 2-stop linear gradient via Tessellator. */
    private static void drawVerticalGradient(int x1, int y1, int x2, int y2, int colorTop, int colorBottom) {
        // >>> keeps an alpha byte of 0x80 or more from sign-extending; 0x90000000 >>> 24 is 144,
        // where >> would give -112.
        float a1 = (colorTop >>> 24) / 255.0F;
        float r1 = ((colorTop >> 16) & 0xFF) / 255.0F;
        float g1 = ((colorTop >> 8) & 0xFF) / 255.0F;
        float b1 = (colorTop & 0xFF) / 255.0F;
        float a2 = (colorBottom >>> 24) / 255.0F;
        float r2 = ((colorBottom >> 16) & 0xFF) / 255.0F;
        float g2 = ((colorBottom >> 8) & 0xFF) / 255.0F;
        float b2 = (colorBottom & 0xFF) / 255.0F;

        GL11.glDisable(GL11.GL_TEXTURE_2D);
        GL11.glEnable(GL11.GL_BLEND);
        GL11.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA);
        // Smooth shading blends the top and bottom colours across the quad; flat shading is
        // restored afterwards.
        GL11.glShadeModel(GL11.GL_SMOOTH);

        Tessellator tess = Tessellator.field_78398_a;
        tess.func_78382_b();
        tess.func_78369_a(r1, g1, b1, a1);
        tess.func_78377_a(x2, y1, 0.0D);
        tess.func_78377_a(x1, y1, 0.0D);
        tess.func_78369_a(r2, g2, b2, a2);
        tess.func_78377_a(x1, y2, 0.0D);
        tess.func_78377_a(x2, y2, 0.0D);
        tess.func_78381_a();

        GL11.glShadeModel(GL11.GL_FLAT);
        GL11.glDisable(GL11.GL_BLEND);
        GL11.glEnable(GL11.GL_TEXTURE_2D);
    }

    private static String filterLabel() {
        switch (filterMode) {
            case FILTER_BW:       return I18n.func_135052_a("btb.camera.filter.bw");
            case FILTER_SEPIA:    return I18n.func_135052_a("btb.camera.filter.sepia");
            case FILTER_WARM:     return I18n.func_135052_a("btb.camera.filter.warm");
            case FILTER_COOL:     return I18n.func_135052_a("btb.camera.filter.cool");
            case FILTER_INVERT:   return I18n.func_135052_a("btb.camera.filter.invert");
            case FILTER_SNAP:     return I18n.func_135052_a("btb.camera.filter.snap");
            case FILTER_FISHEYE:  return I18n.func_135052_a("btb.camera.filter.fisheye");
            case FILTER_SWIRL:    return I18n.func_135052_a("btb.camera.filter.swirl");
            case FILTER_NONE:
            default:              return I18n.func_135052_a("btb.camera.filter.none");
        }
    }

    private static void setStatus(String message) {
        statusMessage = message;
        statusTicks = STATUS_TICKS;
    }

    private static float clamp(float v, float min, float max) {
        return v < min ? min : (v > max ? max : v);
    }
}
