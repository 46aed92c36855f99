package com.talvatra.mc17101.client.render;

import com.talvatra.mc17101.OnePointSevenMod;

import cpw.mods.fml.relauncher.Side;
import cpw.mods.fml.relauncher.SideOnly;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

import net.minecraft.client.renderer.GLAllocation;

import org.lwjgl.opengl.GL11;

/**
 * Display-list primitives that route through Angelica when it is present.
 *
 * Under Angelica the list calls go to its own GL state manager instead of plain GL11, and the
 * recording discards matrix transforms before it ends. The methods are found by reflection
 * because Angelica is optional; without it, plain GL lists are used.
 */
@SideOnly(Side.CLIENT)
public final class DisplayLists {

    private static final String GLSM = "com.gtnewhorizons.angelica.glsm.GLStateManager";
    private static final String GLSM_DRAWS = "com.gtnewhorizons.angelica.glsm.GLSMDraws";
    private static final String LIST_MANAGER = "com.gtnewhorizons.angelica.glsm.DisplayListManager";

    /**
     * True as soon as the GLStateManager class exists, even when its list methods could not be
     * bound. In that case no lists are used.
     */
    private static final boolean ANGELICA;
    private static final MethodHandle GLSM_GEN, GLSM_NEW, GLSM_END, GLSM_CALL, GLSM_DELETE, GLSM_DISCARD;

    static {
        // Classes are looked up without initialising them, and any failure to reach Angelica's
        // list methods degrades to running without lists instead of crashing the client.
        //
        // Each list method is looked up on GLStateManager first and on GLSMDraws when
        // GLStateManager lacks it; discardMatrixTransforms comes from DisplayListManager.
        boolean found = false;
        MethodHandle gen = null, nw = null, end = null, call = null, del = null, discard = null;
        // GLStateManager is required. GLSMDraws may be absent, and then only GLStateManager is
        // searched.
        Class<?> glsm = find(GLSM);
        found = glsm != null;
        if (found) {
            try {
                Class<?> draws = find(GLSM_DRAWS);
                // Unlike find(), a missing DisplayListManager throws here and takes the degrade
                // path.
                Class<?> lm = Class.forName(LIST_MANAGER, false, DisplayLists.class.getClassLoader());
                MethodHandles.Lookup lk = MethodHandles.publicLookup();
                gen = listCall(lk, "glGenLists", MethodType.methodType(int.class, int.class), glsm, draws);
                nw = listCall(lk, "glNewList", MethodType.methodType(void.class, int.class, int.class), glsm, draws);
                end = listCall(lk, "glEndList", MethodType.methodType(void.class), glsm, draws);
                call = listCall(lk, "glCallList", MethodType.methodType(void.class, int.class), glsm, draws);
                del = listCall(lk, "glDeleteLists", MethodType.methodType(void.class, int.class, int.class), glsm, draws);
                discard = lk.findStatic(lm, "discardMatrixTransforms", MethodType.methodType(void.class));
            } catch (ReflectiveOperationException | RuntimeException | LinkageError changed) {
                OnePointSevenMod.LOG.warn("Angelica is present but its display lists could not be"
                        + " reached; BTB draws without lists: {}", changed.toString());
                // Nulling one handle is enough: the check below requires all six.
                gen = null;
            }
        }
        // The list calls are used as a unit: only when every one of them resolved.
        boolean whole = gen != null && nw != null && end != null && call != null && del != null && discard != null;
        GLSM_GEN = whole ? gen : null;
        GLSM_NEW = whole ? nw : null;
        GLSM_END = whole ? end : null;
        GLSM_CALL = whole ? call : null;
        GLSM_DELETE = whole ? del : null;
        GLSM_DISCARD = whole ? discard : null;
        ANGELICA = found;
    }

    private DisplayLists() {
    }

    private static Class<?> find(String name) {
        try {
            // initialize=false keeps Angelica's static initialisers from running just because of
            // this probe.
            return Class.forName(name, false, DisplayLists.class.getClassLoader());
        } catch (ClassNotFoundException | LinkageError absent) {
            return null;
        }
    }

    /**
     * Binds one list method: on {@code glsm} first, on {@code draws} only when {@code glsm} lacks
     * the method. Any other failure propagates to the degrade path.
     */
    private static MethodHandle listCall(MethodHandles.Lookup lookup, String name, MethodType type,
                                         Class<?> glsm, Class<?> draws) throws ReflectiveOperationException {
        try {
            return lookup.findStatic(glsm, name, type);
        } catch (NoSuchMethodException missing) {
            // Without GLSMDraws there is nowhere else to look, so the missing method becomes a
            // lookup failure.
            if (draws == null) {
                throw missing;
            }
            return lookup.findStatic(draws, name, type);
        }
    }

    // --- Capability -------------------------------------------------------------------

    /** True when Angelica is installed. */
    public static boolean underAngelica() {
        return ANGELICA;
    }

    /**
     * What display-list mode this client runs, for tests.
     */
    public static String describeForTest() {
        if (!ANGELICA) {
            return "no Angelica, plain GL lists";
        }
        if (GLSM_CALL == null) {
            return "Angelica, its list calls not found (no lists used)";
        }
        try {
            // revealDirect can refuse some handles. The fallback below still reports that the
            // calls were found.
            Class<?> owner = MethodHandles.publicLookup().revealDirect(GLSM_CALL).getDeclaringClass();
            return "Angelica, list calls in " + owner.getSimpleName();
        } catch (RuntimeException unrevealed) {
            return "Angelica, list calls found";
        }
    }

    // --- Angelica-safe list recording ------------------------------------------------

    /**
     * Allocates a list and opens it for recording; pair with {@link #end}.
     */
    public static int begin() {
        try {
            // One list name is allocated. GL_COMPILE records the list without executing the
            // commands.
            int list = GLSM_GEN != null ? (int) GLSM_GEN.invoke(1) : GLAllocation.func_74526_a(1);
            if (GLSM_NEW != null) {
                GLSM_NEW.invoke(list, GL11.GL_COMPILE);
            } else {
                GL11.glNewList(list, GL11.GL_COMPILE);
            }
            return list;
        } catch (Throwable t) {
            // Any failure, including errors thrown from the handles, surfaces as an unchecked
            // IllegalStateException carrying the cause.
            throw new IllegalStateException(t);
        }
    }

    /**
     * Closes the recording; under Angelica the recorded matrix transforms are discarded first.
     */
    public static void end() {
        try {
            if (GLSM_END != null) {
                // Order matters: the transforms are discarded while the recording is still open.
                // GLSM_DISCARD is non-null whenever GLSM_END is, since they are set together.
                GLSM_DISCARD.invoke();
                GLSM_END.invoke();
            } else {
                GL11.glEndList();
            }
        } catch (Throwable t) {
            throw new IllegalStateException(t);
        }
    }

    /** Plays a list. */
    public static void call(int list) {
        try {
            if (GLSM_CALL != null) {
                GLSM_CALL.invoke(list);
            } else {
                GL11.glCallList(list);
            }
        } catch (Throwable t) {
            throw new IllegalStateException(t);
        }
    }

    /** Deletes a list; 0 is ignored and failures are swallowed. */
    public static void delete(int list) {
        // 0 is never a GL list name. Callers use it to mean "no list", so deleting it is a no-op.
        if (list == 0) {
            return;
        }
        try {
            if (GLSM_DELETE != null) {
                // Deletes a range of exactly one list, starting at this name.
                GLSM_DELETE.invoke(list, 1);
            } else {
                GLAllocation.func_74523_b(list);
            }
        } catch (Throwable t) {
            // A failed delete must not take down the caller — the id simply stays unreclaimed.
        }
    }
}
