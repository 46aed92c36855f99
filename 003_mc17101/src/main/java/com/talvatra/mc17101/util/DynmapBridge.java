package com.talvatra.mc17101.util;

import com.talvatra.mc17101.OnePointSevenMod;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Reflective access to Dynmap's player-visibility API, so Dynmap is not a compile-time dependency.
 *
 * <p>Every entry point reports "absent" instead of throwing, so a Dynmap that is missing or stops
 * offering the API degrades by omission.
 */
public final class DynmapBridge {
    /**
     * Cached on first reach of a live API; synchronized api() guards their setup.
     */
    private static Method setVisible;
    private static Method getVisible;
    private static boolean warned;

    private DynmapBridge() {
    }

    /** The live API, or {@code null} when Dynmap is not running or its API cannot be reached. */
    private static synchronized Object api() {
        // Looked up on every call, because the API field stays null until Dynmap has started.
        try {
            Class<?> listener = Class.forName("org.dynmap.DynmapCommonAPIListener");
            Field field = listener.getDeclaredField("dynmapapi");
            field.setAccessible(true);
            Object api = field.get(null);
            if (api == null) return null;
            if (setVisible == null) {
                Class<?> apiClass = Class.forName("org.dynmap.DynmapCommonAPI");
                // These method names match the API's spelling exactly; changing them breaks the
                // lookup.
                setVisible = apiClass.getMethod("setPlayerVisiblity", String.class, boolean.class);
                getVisible = apiClass.getMethod("getPlayerVisbility", String.class);
            }
            return api;
        } catch (ClassNotFoundException absent) {
            // Absence is expected and stays silent.
            return null; // Dynmap is not installed
        } catch (ReflectiveOperationException | RuntimeException changed) {
            // Dynmap IS installed but no longer offers what we need: report it once, not silently forever
            if (!warned) {
                warned = true;
                OnePointSevenMod.LOG.warn("Dynmap is present but its API could not be reached: {}",
                        changed.toString());
            }
            return null;
        }
    }

    /**
     * True only when Dynmap is running and its visibility methods could be resolved.
     */
    public static boolean isAvailable() {
        return api() != null;
    }

    /** This player's current map visibility, or {@code null} when Dynmap cannot say. */
    public static Boolean isVisible(String playerName) {
        Object api = api();
        if (api == null) return null;
        try {
            // Null on failure keeps "unknown" apart from "not visible".
            return (Boolean) getVisible.invoke(api, playerName);
        } catch (ReflectiveOperationException | RuntimeException failure) {
            return null;
        }
    }

    /** Sets the player's map visibility. False means no change for this request. */
    public static boolean setVisible(String playerName, boolean visible) {
        Object api = api();
        if (api == null) return false;
        try {
            setVisible.invoke(api, playerName, visible);
            return true;
        } catch (ReflectiveOperationException | RuntimeException failure) {
            // Unlike API lookup failures, refusals are logged on every call.
            OnePointSevenMod.LOG.warn("Dynmap refused to change {}'s visibility: {}",
                    playerName, failure.toString());
            return false;
        }
    }
}
