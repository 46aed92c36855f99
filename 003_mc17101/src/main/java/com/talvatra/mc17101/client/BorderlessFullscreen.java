package com.talvatra.mc17101.client;

import com.talvatra.mc17101.OnePointSevenMod;
import com.talvatra.mc17101.core.config.ModConfig;

import cpw.mods.fml.common.Loader;
import cpw.mods.fml.relauncher.Side;
import cpw.mods.fml.relauncher.SideOnly;

import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Rectangle;

import net.minecraft.client.Minecraft;

import org.lwjgl.LWJGLException;
import org.lwjgl.opengl.Display;
import org.lwjgl.opengl.DisplayMode;

/**
 * Fullscreen windowed ("borderless") mode on LWJGL2: instead of exclusive fullscreen, the window is made undecorated
 * through the {@code org.lwjgl.opengl.Window.undecorated} property and sized to cover a whole screen.
 */
@SideOnly(Side.CLIENT)
public final class BorderlessFullscreen {

    private static final String UNDECORATED_PROPERTY = "org.lwjgl.opengl.Window.undecorated";

    /**
     * Null until borderless is first entered from a window; restoring then falls back to the
     * screen bounds.
     */
    private static Rectangle savedWindowedBounds;
    private static boolean borderless;
    // Resolved once against the set of loaded mods: the config switch is read per call, this never changes.
    private static Boolean standaloneFwPresent;

    // Set by applyStartupState; toggle requests before that are swallowed.
    private static volatile boolean startupComplete;

    private BorderlessFullscreen() {}

    public static boolean isActive() {
        // Checked in this order: config switch, the client implementing IBorderlessMinecraft, then
        // the standalone mod.
        if (!ModConfig.fullscreenWindowedEnabled) {
            return false;
        }
        if (!(Minecraft.func_71410_x() instanceof IBorderlessMinecraft)) {
            return false;
        }
        // Defer to the standalone Fullscreen Windowed mod when it is installed.
        if (standaloneFwPresent == null) {
            standaloneFwPresent = Loader.isModLoaded("fw");
            if (standaloneFwPresent) {
                OnePointSevenMod.LOG
                    .info("Standalone Fullscreen Windowed mod detected - built-in borderless fullscreen stands down.");
            }
        }
        return !standaloneFwPresent;
    }

    // Returns true when the toggle is handled here, false when the vanilla toggle should run.
    public static boolean handleToggle() {
        if (!isActive()) {
            return false;
        }
        if (!startupComplete) {
            return true; // too early to toggle, see startupComplete
        }
        // Leave a borderless window alone while the game window is not focused.
        if (!Display.isActive() && borderless) {
            return true;
        }
        apply(!borderless);
        return true;
    }

    /**
     * @see ModConfig#fullscreenWindowedEnabled
     */
    public static void onConfigChanged() {
        // Only turns borderless off; turning it back on is left to the toggle key.
        if (!ModConfig.fullscreenWindowedEnabled && borderless && Minecraft.func_71410_x() instanceof IBorderlessMinecraft) {
            apply(false);
        }
    }

    public static void applyStartupState() {
        startupComplete = true;
        if (!isActive()) {
            return;
        }

        // A second call while already borderless does nothing.
        if (borderless && !Display.isFullscreen()) {
            return; // already borderless
        }

        // Goes borderless at startup when the display is exclusive fullscreen or the stored option
        // says fullscreen.
        if (Display.isFullscreen() || Minecraft.func_71410_x().field_71474_y.field_74353_u) {
            apply(true);
        }
    }

    private static void apply(boolean goFullscreen) {
        Minecraft mc = Minecraft.func_71410_x();

        if (Display.isFullscreen()) {
            borderless = true;
        }

        Rectangle current = new Rectangle(Display.getX(), Display.getY(), Display.getWidth(), Display.getHeight());
        if (goFullscreen && !Display.isFullscreen()) {
            // remember the windowed bounds to restore them when leaving borderless
            savedWindowedBounds = current;
        }

        // Set before the display is reconfigured below, where the undecorated state is meant to
        // take effect.
        System.setProperty(UNDECORATED_PROPERTY, String.valueOf(goFullscreen));
        Rectangle screenBounds = appropriateScreenBounds(current, ModConfig.fullscreenWindowedMonitor);
        Rectangle newBounds = goFullscreen ? screenBounds : savedWindowedBounds;
        // Leaving borderless falls back to the chosen screen when no bounds were saved or the
        // saved ones touch no current screen.
        if (newBounds == null || (!goFullscreen && !intersectsAnyScreen(newBounds))) {
            newBounds = screenBounds;
        }

        try {

            // The flags and the stored option are updated before the Display calls, so a failure
            // below leaves them showing the new mode.
            borderless = goFullscreen;
            ((IBorderlessMinecraft) mc).btb$setFullscreenFlag(goFullscreen);
            if (mc.field_71474_y.field_74353_u != goFullscreen) {
                mc.field_71474_y.field_74353_u = goFullscreen;
                mc.field_71474_y.func_74303_b();
            }
            // Exclusive fullscreen is always left; the fullscreen look comes from the undecorated
            // window sized to the screen.
            Display.setFullscreen(false);
            Display.setResizable(!goFullscreen);
            Display.setDisplayMode(new DisplayMode(newBounds.width, newBounds.height));
            Display.setLocation(newBounds.x, newBounds.y);
            mc.func_71370_a(newBounds.width, newBounds.height);
            Display.setVSyncEnabled(mc.field_71474_y.field_74352_v);
            mc.func_147120_f();
        } catch (LWJGLException e) {
            OnePointSevenMod.LOG.error("Failed to toggle borderless fullscreen", e);
        }
    }

    /**
     * A monitor number above 0 picks that screen, counted from 1; otherwise, or if it doesn't
     * exist, the screen under the window centre is used. Window at (100, 50) sized 800x600: centre
     * (500, 350).
     */
    private static Rectangle appropriateScreenBounds(Rectangle currentCoordinates, int desiredMonitor) {
        if (desiredMonitor > 0) {
            Rectangle byId = screenBoundsById(desiredMonitor);
            if (byId != null) {
                return byId;
            }
        }
        Point center = new Point(
            (int) (currentCoordinates.getMinX() + currentCoordinates.getWidth() / 2.0),
            (int) (currentCoordinates.getMinY() + currentCoordinates.getHeight() / 2.0));
        return screenBoundsContaining(center.x, center.y);
    }

    private static boolean intersectsAnyScreen(Rectangle bounds) {
        for (GraphicsDevice device : GraphicsEnvironment.getLocalGraphicsEnvironment()
            .getScreenDevices()) {
            if (device.getDefaultConfiguration()
                .getBounds()
                .intersects(bounds)) {
                return true;
            }
        }
        return false;
    }

    private static Rectangle screenBoundsContaining(int x, int y) {
        GraphicsEnvironment env = GraphicsEnvironment.getLocalGraphicsEnvironment();
        for (GraphicsDevice device : env.getScreenDevices()) {
            Rectangle bounds = device.getDefaultConfiguration()
                .getBounds();
            if (bounds.contains(x, y)) {
                return bounds;
            }
        }
        // no screen contains the point: fall back to the desktop size
        return new Rectangle(
            0,
            0,
            Display.getDesktopDisplayMode()
                .getWidth(),
            Display.getDesktopDisplayMode()
                .getHeight());
    }

    /**
     * Bounds of the 1-based monitor, or null if there is no such monitor.
     */
    private static Rectangle screenBoundsById(int monitorId) {
        GraphicsDevice[] screens = GraphicsEnvironment.getLocalGraphicsEnvironment()
            .getScreenDevices();
        // Monitor 3 with two screens returns null.
        if (screens == null || screens.length < monitorId) {
            return null;
        }
        return screens[monitorId - 1].getDefaultConfiguration()
            .getBounds();
    }
}
