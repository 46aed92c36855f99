/*
 * Queries and drives Angelica's Iris shader state by reflection, for shadow-pass checks, hand-pass
 * filtering and wrapping beacon beams in Iris's special condition. resolve runs lazily on the
 * first query and performs every lookup once, in three independent groups: the Iris API, the
 * beacon-beam condition and the hand renderer. A group whose lookup or later call fails has its
 * fields nulled, and its queries then return fixed fallback answers. A failure in the Iris API
 * group also clears the other two groups. endBeaconBeam never resolves on its own; it only tears
 * down what beginBeaconBeam could set up.
 */
package com.talvatra.mc17101.client.compat;

import com.talvatra.mc17101.OnePointSevenMod;

import cpw.mods.fml.common.Loader;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Optional bridge to Angelica's Iris shader state for first-person items, shadow passes and beacon beams.
 * Without Angelica, callers fall back to vanilla-compatible behaviour.
 */
public final class AngelicaShaderCompat {

    /**
     * Set before any lookup, so a failed lookup is never retried.
     */
    private static boolean resolved;
    private static Object irisApi;
    private static Method isShaderPackInUse;
    private static Method isRenderingShadowPass;
    private static Object handRenderer, mainHand;
    private static Method isHandTranslucent;
    private static Method isRenderingSolid;
    private static Object beaconBeamCondition;
    private static Method setupSpecialRenderCondition;
    private static Method teardownSpecialRenderCondition;

    private AngelicaShaderCompat() {
    }

    /** Whether the caller is executing inside Iris's shadow pass; false without optional Angelica's Iris present. */
    public static boolean isRenderingShadowPass() {
        resolve();
        if (irisApi == null || isRenderingShadowPass == null) return false;
        try {
            return (Boolean) isRenderingShadowPass.invoke(irisApi);
        } catch (Exception | LinkageError e) {
            disableIrisBridge("Could not read Angelica shadow-pass state", e);
            return false;
        }
    }

    /**
     * Whether the first-person item belongs to Angelica's current hand pass. Always true when no shader pack
     * is in use or the hand-pass state cannot be read.
     */
    public static boolean shouldRenderFirstPersonItem() {
        resolve();
        // Without the Iris API every item renders, matching vanilla behaviour.
        if (irisApi == null || isShaderPackInUse == null) return true;
        final boolean shaderPackInUse;
        try {
            shaderPackInUse = (Boolean) isShaderPackInUse.invoke(irisApi);
        } catch (Exception | LinkageError e) {
            disableIrisBridge("Could not read whether Angelica shaders are active", e);
            return true;
        }
        if (!shaderPackInUse) return true;
        // The hand group can be missing while the Iris API works; then the item renders in every
        // pass.
        if (handRenderer == null || mainHand == null || isHandTranslucent == null || isRenderingSolid == null) return true;
        try {
            final boolean translucentPass = (Boolean) isHandTranslucent.invoke(handRenderer, mainHand);
            final boolean solidPass = (Boolean) isRenderingSolid.invoke(handRenderer);
            // The item renders only in the pass that matches its translucency. For example, a
            // translucent item (true) in the solid pass (true) gives false and is skipped, while
            // in the other pass (false) it gives true.
            return solidPass != translucentPass;
        } catch (Exception | LinkageError e) {
            disableHandBridge("Could not read Angelica hand-pass state", e);
            return true;
        }
    }

    /** Enters Angelica-Iris's beacon-beam shader condition; false without optional Angelica's Iris. */
    public static boolean beginBeaconBeam() {
        resolve();
        if (setupSpecialRenderCondition == null || beaconBeamCondition == null) return false;
        try {
            setupSpecialRenderCondition.invoke(null, beaconBeamCondition);
            return true;
        } catch (Exception | LinkageError e) {
            disableBeaconBridge("Could not enter Angelica's beacon-beam shader condition", e);
            return false;
        }
    }

    /** Leaves the condition entered by a matching {@link #beginBeaconBeam()} call. */
    public static void endBeaconBeam() {
        // A no-op when resolve never ran or the beacon group was cleared, so an unmatched call
        // does nothing.
        if (teardownSpecialRenderCondition == null) return;
        try {
            teardownSpecialRenderCondition.invoke(null);
        } catch (Exception | LinkageError e) {
            // Clearing the beacon group here also makes later beginBeaconBeam calls return false.
            disableBeaconBridge("Could not leave Angelica's beacon-beam shader condition", e);
        }
    }

    private static void resolve() {
        if (resolved) return;
        resolved = true;
        // Without the angelica mod every field stays null and each query takes its fallback.
        if (!Loader.isModLoaded("angelica")) return;
        try {
            final Class<?> api = Class.forName("net.irisshaders.iris.api.v0.IrisApi");
            irisApi = api.getMethod("getInstance").invoke(null);
            isShaderPackInUse = api.getMethod("isShaderPackInUse");
            isRenderingShadowPass = api.getMethod("isRenderingShadowPass");
        } catch (Exception | LinkageError e) {
            disableIrisBridge("Could not resolve Angelica's Iris API", e);
            // Returning here leaves the beacon and hand groups unresolved, which matches what
            // disableIrisBridge clears.
            return;
        }

        try {
            final Class<?> programs = Class.forName("net.coderbot.iris.layer.GbufferPrograms");
            final Class<? extends Enum> condition = Class.forName(
                            "net.coderbot.iris.gbuffer_overrides.matching.SpecialCondition")
                    .asSubclass(Enum.class);
            // Enum.valueOf throws when the constant is absent; the Exception catch below turns
            // that into a disabled group.
            beaconBeamCondition = Enum.valueOf(condition, "BEACON_BEAM");
            setupSpecialRenderCondition = programs.getMethod("setupSpecialRenderCondition", condition);
            teardownSpecialRenderCondition = programs.getMethod("teardownSpecialRenderCondition");
        } catch (Exception | LinkageError e) {
            disableBeaconBridge("Could not resolve Angelica's beacon-beam shader bridge", e);
        }

        try {
            final Class<?> renderer = Class.forName("net.coderbot.iris.pipeline.HandRenderer");
            final Field instance = renderer.getField("INSTANCE");
            handRenderer = instance.get(null);
            final Class<? extends Enum> hand = Class.forName(
                            "com.gtnewhorizons.angelica.compat.mojang.InteractionHand")
                    .asSubclass(Enum.class);
            mainHand = Enum.valueOf(hand, "MAIN_HAND");
            isHandTranslucent = renderer.getMethod("isHandTranslucent", hand);
            isRenderingSolid = renderer.getMethod("isRenderingSolid");
        } catch (Exception | LinkageError e) {
            disableHandBridge("Could not resolve Angelica's hand renderer", e);
        }
    }

    private static void disableIrisBridge(final String message, final Throwable error) {
        irisApi = null;
        isShaderPackInUse = null;
        isRenderingShadowPass = null;
        // Passing a null message suppresses the per-group warnings, so one Iris failure logs a
        // single line.
        disableHandBridge(null, null);
        disableBeaconBridge(null, null);
        OnePointSevenMod.LOG.warn(message + "; BTB will use vanilla-compatible rendering", error);
    }

    private static void disableHandBridge(final String message, final Throwable error) {
        handRenderer = null;
        mainHand = null;
        isHandTranslucent = null;
        isRenderingSolid = null;
        if (message != null) {
            OnePointSevenMod.LOG.warn(message + "; BTB may render a photo in both shader hand passes", error);
        }
    }

    private static void disableBeaconBridge(final String message, final Throwable error) {
        beaconBeamCondition = null;
        setupSpecialRenderCondition = null;
        teardownSpecialRenderCondition = null;
        if (message != null) {
            OnePointSevenMod.LOG.warn(message + "; colored beacons will use vanilla-compatible rendering", error);
        }
    }
}
