/*
 * Reads NotFine sky toggles and reads or writes the Dropped Items graphics option by reflection
 * when the angelica mod is loaded. The two features resolve lazily and independently: refresh
 * fills the cached sky, stars and sunMoon flags that the getters return. The dropped-items methods
 * resolve their handles on first use and act on the live option each time. Any failure disables
 * only its own feature and logs a warning, leaving the sky flags true and dropped items not flat.
 */
package com.talvatra.mc17101.client.compat;

import com.talvatra.mc17101.OnePointSevenMod;

import cpw.mods.fml.common.Loader;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/** Optional NotFine/Angelica bridge for the sky toggles and the Dropped Items setting. */
public final class NotFineCompat {

    private static boolean resolved;
    private static Object skyOption;
    private static Object starsOption;
    private static Object sunMoonOption;
    private static Method getStore;
    /**
     * Default true so the sky getters report everything enabled until a refresh reads real values,
     * or when NotFine is absent.
     */
    private static boolean sky = true;
    private static boolean stars = true;
    private static boolean sunMoon = true;

    private static boolean droppedResolved;
    private static Object droppedOption;
    private static Method droppedGetStore;
    private static Method droppedSetValue;
    private static Method droppedApply;
    private static Object qualityFast;
    private static Object qualityDefault;
    private static Object videoSettings;
    private static Method saveSettings;

    private NotFineCompat() {
    }

    /**
     * The getters only change here, so they return the values from the last refresh call.
     */
    public static void refresh() {
        if (!resolved) resolve();
        if (getStore == null) return;
        try {
            sky = (Boolean) getStore.invoke(skyOption);
            stars = (Boolean) getStore.invoke(starsOption);
            sunMoon = (Boolean) getStore.invoke(sunMoonOption);
        } catch (Exception | LinkageError e) {
            getStore = null;
            // Nulling getStore makes later refreshes return early, so the toggles stay true for
            // the rest of the session.
            sky = stars = sunMoon = true;
            OnePointSevenMod.LOG.warn("NotFine sky-toggle read failed; custom sky ignores the toggles", e);
        }
    }

    public static boolean skyEnabled() {
        return sky;
    }

    public static boolean starsEnabled() {
        return stars;
    }

    public static boolean sunMoonEnabled() {
        return sunMoon;
    }

    /** Resolves the Dropped Items setting once and reports whether it is reachable. */
    public static boolean droppedItemsAvailable() {
        if (!droppedResolved) resolveDroppedItems();
        return droppedOption != null;
    }

    public static boolean droppedItemsFlat() {
        if (!droppedItemsAvailable()) return false;
        try {
            // The option is compared by identity with the FAST enum constant; DEFAULT or any other
            // value counts as not flat.
            return droppedGetStore.invoke(droppedOption) == qualityFast;
        } catch (Exception | LinkageError e) {
            droppedFailed(e);
            return false;
        }
    }

    public static void setDroppedItemsFlat(final boolean flat) {
        if (!droppedItemsAvailable()) return;
        try {
            // Sets the value, applies it, then saves the settings file so the change outlasts the
            // session.
            droppedSetValue.invoke(droppedOption, flat ? qualityFast : qualityDefault);
            droppedApply.invoke(droppedOption);
            saveSettings.invoke(videoSettings);
        } catch (Exception | LinkageError e) {
            droppedFailed(e);
        }
    }

    private static void resolveDroppedItems() {
        // Marked resolved first, so neither a missing mod nor a failed lookup is retried.
        droppedResolved = true;
        if (!Loader.isModLoaded("angelica")) return;
        try {
            final Class<?> settings = Class.forName("jss.notfine.core.Settings");
            final Object option = settings.getField("option")
                    .get(Enum.valueOf(settings.asSubclass(Enum.class), "MODE_DROPPED_ITEMS"));
            final Class<?> quality = Class.forName(
                    "me.jellysquid.mods.sodium.client.gui.options.named.GraphicsQuality");
            final Object fast = Enum.valueOf(quality.asSubclass(Enum.class), "FAST");
            final Object standard = Enum.valueOf(quality.asSubclass(Enum.class), "DEFAULT");
            final Object file = Class.forName("jss.notfine.core.SettingsManager")
                    .getField("settingsFile").get(null);
            droppedGetStore = option.getClass().getMethod("getStore");
            droppedSetValue = option.getClass().getMethod("setValue", Object.class);
            droppedApply = option.getClass().getMethod("applyChanges");
            saveSettings = file.getClass().getMethod("saveSettings");
            qualityFast = fast;
            qualityDefault = standard;
            videoSettings = file;
            // Assigned last so droppedItemsAvailable reports true only when every handle above was
            // found.
            droppedOption = option;
        } catch (Exception | LinkageError e) {
            droppedFailed(e);
        }
    }

    private static void droppedFailed(final Throwable e) {
        // droppedResolved stays true, so once this runs every dropped-items method returns its
        // fallback without retrying, and the warning is logged once.
        droppedOption = null;
        OnePointSevenMod.LOG.warn("Could not reach Angelica's Dropped Items setting; flat Beta items follow it no longer", e);
    }

    private static void resolve() {
        resolved = true;
        if (!Loader.isModLoaded("angelica")) return;
        try {
            final Class<?> settings = Class.forName("jss.notfine.core.Settings");
            final Field optionField = settings.getField("option");
            // All three options are read through the same static option field, and the single
            // getStore Method below is invoked on each of them.
            skyOption = optionField.get(Enum.valueOf(settings.asSubclass(Enum.class), "MODE_SKY"));
            starsOption = optionField.get(Enum.valueOf(settings.asSubclass(Enum.class), "MODE_STARS"));
            sunMoonOption = optionField.get(Enum.valueOf(settings.asSubclass(Enum.class), "MODE_SUN_MOON"));
            getStore = skyOption.getClass().getMethod("getStore");
        } catch (Exception | LinkageError e) {
            // Clearing getStore makes refresh return early, leaving the three toggles at their
            // default of true.
            skyOption = starsOption = sunMoonOption = null;
            getStore = null;
            OnePointSevenMod.LOG.warn("Could not resolve NotFine sky toggles; custom sky ignores them", e);
        }
    }
}
