package com.talvatra.mc17101.client.render;
import com.talvatra.mc17101.core.config.ModConfig;
import com.talvatra.mc17101.util.SkyVisibility;
import cpw.mods.fml.relauncher.Side;
import cpw.mods.fml.relauncher.SideOnly;
import java.util.Locale;
import net.minecraft.client.renderer.Tessellator;
import org.lwjgl.opengl.GL11;

@SideOnly(Side.CLIENT)
public final class ShootingStarManager {

    // ---- constellation figure lines ------------------------------------

    private static final float[][][] FIGURE_SEGMENTS;

    private static boolean figureLinesEnabled;

    // Key prefixes per figure, same order as FIGURE_SEGMENTS.
    private static final String[][] FIGURE_KEY_PREFIXES;
    private float frameRain;
    private static double frameRenderTime;

    // Sun elevation for the current frame.
    private static float frameSunElevation;

    // partialTicks the current frame's geometry is sampled at.
    private static float frameGeometryPartialTicks;
    private int figureAimed = -1;
    /**
     * Far enough in the past that no aim counts as live at start.
     */
    private double figureAimTime = -1e9;

    private int figureShown = -1;
    // render time of the previous fade update
    private double figureFrameTime = Double.NaN;
    private float figureFade;
    // segments drawn in the current frame: test observable
    private int figureSegmentsDrawn;
    private final float[] figureVecA = new float[3];

    // per-frame scratch vectors
    private final float[] figureVecB = new float[3];
    public static final ShootingStarManager INSTANCE;

    /** Picks catalogue rows by index, in the given order. */
    private static float[][] figurePairs(float[][] catalogue, int... ends) {
        float[][] rows = new float[ends.length][];
        // Rows are shared with the catalogue, not copied.
        for (int i = 0; i < ends.length; i++) rows[i] = catalogue[ends[i]];
        return rows;
    }

    private static float[][] figureJoin(float[][] a, float[][] b) {
        float[][] rows = new float[a.length + b.length][];
        System.arraycopy(a, 0, rows, 0, a.length);
        System.arraycopy(b, 0, rows, a.length, b.length);
        return rows;
    }

    private static int figureForKey(String key) {
        if (key == null) return -1;
        int colon = key.indexOf(':');
        // Only the text before the first colon is matched; the first figure whose prefixes contain
        // it wins.
        String prefix = colon < 0 ? key : key.substring(0, colon);
        for (int f = 0; f < FIGURE_KEY_PREFIXES.length; f++)
            for (String p : FIGURE_KEY_PREFIXES[f])
                if (p.equals(prefix)) return f;
        return -1;
    }

    private void noteFigureAim(String attemptKey) {
        int figure = figureForKey(attemptKey);
        // A key for no figure leaves the current aim unchanged.
        if (figure < 0) return;
        figureAimed = figure;
        figureAimTime = frameRenderTime;
    }

    /** Test hook: enables or disables drawing of the figure lines. */
    public static void setFigureLinesForTest(boolean visible) {
        figureLinesEnabled = visible;
    }

    /** Test hook: one figure node's sky vector (FIGURE_SEGMENTS row order)
     *  at partialTicks 0. */
    public static float[] figureStarForTest(int figure, int row, long worldTime) {
        float[] v = new float[3];
        figureRowVecInto(FIGURE_SEGMENTS[figure][row], worldTime,
            siderealPhi(worldTime, 0F), v);
        return v;
    }

    /** Test hook: a planet arc's position from bodyAltAzInto, the second
     *  component shifted by the arc's scatter, at partialTicks 0. */
    public static float[] planetAltAzForTest(int arc, long worldTime) {
        // Sample the frame geometry at partialTicks 0 and restore the
        // caller's value afterwards.
        float savedPartial = frameGeometryPartialTicks;
        try {
            frameGeometryPartialTicks = 0F;
            INSTANCE.fillArcBodies(worldTime);
            float theta = INSTANCE.idArcTheta[arc];
            float[] out = new float[3];
            bodyAltAzInto(theta, planetCulm(worldTime, theta - sunTheta(worldTime)), out);
            return new float[]{out[0], out[1] + arcScatter(arc, worldTime)};
        } finally {
            // Restored even if the computation throws.
            frameGeometryPartialTicks = savedPartial;
        }
    }

    /** Test hook: row count per figure in FIGURE_SEGMENTS. */
    public static int[] figureRowCountsForTest() {
        int[] out = new int[FIGURE_SEGMENTS.length];
        for (int f = 0; f < out.length; f++) out[f] = FIGURE_SEGMENTS[f].length;
        return out;
    }

    /** Test hook: figure index for a key. */
    public static int figureForKeyForTest(String key) {
        return figureForKey(key);
    }

    /** Test hook: "shownIndex fade(2dp)". */
    public static String figureStateForTest() {
        return INSTANCE.figureShown + " " + String.format(Locale.ROOT, "%.2f",
            INSTANCE.figureFade);
    }

    /** Test hook: segments of the current figure that were drawn this
     *  frame (0 when nothing is shown). */
    public static int figureSegmentsDrawnForTest() {
        return INSTANCE.figureSegmentsDrawn;
    }

    private void renderFigureLines(long worldTime, float partialTicks) {
        // Frame delta, clamped to 5 s (fade: 6 s in / 10 s out).
        double renderNow = frameRenderTime;
        // The first update after NaN steps nothing. A negative delta counts as 0. The 5 s cap
        // limits one step to 5/6 when fading in and 0.5 when fading out.
        double dt = Double.isNaN(figureFrameTime) ? 0D
            : Math.max(0D, Math.min(5D, (renderNow - figureFrameTime)));
        figureFrameTime = renderNow;
        figureSegmentsDrawn = 0;

        // An aim counts for 4 s. Fade in while the aimed figure is shown;
        // otherwise fade out, and once the fade is empty switch to the
        // aimed figure (or none).
        boolean aimingLive = figureAimed >= 0
            && renderNow >= figureAimTime
            && renderNow - figureAimTime < 4D;
        if (aimingLive && figureAimed == figureShown) {
            figureFade = Math.min(1F, figureFade + (float) (dt / 6D));
        } else {
            figureFade = Math.max(0F, figureFade - (float) (dt / 10D));
            if (figureFade <= 0F) {
                // Another figure is switched in only once the fade reaches zero, so one figure
                // never replaces another while it is still visible.
                figureShown = aimingLive ? figureAimed : -1;
            }
        }

        // The fade state advances, and the drawn count is reset, even when drawing is disabled.
        if (!figureLinesEnabled || !ModConfig.constellationLinesEnabled
            || figureShown < 0 || figureFade <= 0F) return;
        // Dimmed by twilight and rain.
        float figureWeather = 1.0F - frameRain;
        // With full fade, full twilight and no rain the alpha is 0.30; rain 0.5 squares to 0.25,
        // giving 0.075.
        float fade = 0.30F * smoothStep(0.0F, 1.0F, figureFade)
                * SkyVisibility.stellarTwilight(frameSunElevation, 1.0F)
                * figureWeather * figureWeather;
        if (fade <= 0.002F) return;

        float phi = siderealPhi(worldTime, partialTicks);
        float[][] rows = FIGURE_SEGMENTS[figureShown];
        float[] a = figureVecA;
        float[] b = figureVecB;

        GL11.glBlendFunc(770, 1);
        Tessellator t = Tessellator.field_78398_a;
        t.func_78382_b();
        // Rows are read in pairs (0–1, 2–3, …), and a trailing odd row is ignored. Each endpoint's
        // gap is 0.75 × starSize of its sixth column, in degrees.
        for (int s = 0; s + 1 < rows.length; s += 2) {
            // figureSegment clips and trims a and b in place, so both are recomputed for every
            // pair.
            figureRowVecInto(rows[s], worldTime, phi, a);
            figureRowVecInto(rows[s + 1], worldTime, phi, b);
            float wa = (float) Math.toRadians(0.75F * starSize(rows[s][5]));
            float wb = (float) Math.toRadians(0.75F * starSize(rows[s + 1][5]));
            if (figureSegment(t, a, b, wa, wb, fade)) figureSegmentsDrawn++;
        }
        t.func_78381_a();
        // The additive blend is left set.
    }

    /** Draws one figure line between two sky vectors: clips it to the
     *  horizon, applies refraction, leaves a gap around each star endpoint
     *  and emits a thin ribbon with zero-alpha edges. Returns whether
     *  anything was drawn. */
    private static boolean figureSegment(Tessellator t, float[] a, float[] b,
            float wa, float wb, float fade) {
        boolean aUp = a[1] > 0F;
        boolean bUp = b[1] > 0F;
        if (!aUp && !bUp) return false;
        // An endpoint below the horizon is moved onto it and gets no gap.
        boolean trimA = true;
        boolean trimB = true;
        if (!aUp || !bUp) {
            // Fraction of the way from a to b where the vertical component reaches zero. Exactly
            // one endpoint is above the horizon here, so the divisor is never zero; e.g. a[1]=0.2
            // and b[1]=-0.1 give 0.2/0.3 ≈ 0.67.
            float t1 = a[1] / (a[1] - b[1]);
            float hx = a[0] + (b[0] - a[0]) * t1;
            float hz = a[2] + (b[2] - a[2]) * t1;
            float hl = 1F / (float) Math.sqrt(hx * hx + hz * hz);
            if (aUp) {
                b[0] = hx * hl;
                b[1] = 0F;
                b[2] = hz * hl;
                trimB = false;
            } else {
                a[0] = hx * hl;
                a[1] = 0F;
                a[2] = hz * hl;
                trimA = false;
            }
        }
        refractVectorInto(a);
        refractVectorInto(b);
        float along = a[0] * b[0] + a[1] * b[1] + a[2] * b[2];
        float widthSum = (trimA ? wa : 0F) + (trimB ? wb : 0F);
        // Clamped because float rounding can push the dot product just past ±1, where acos gives
        // NaN. A segment no longer than its two gaps plus a small margin has nothing left to draw.
        if (Math.acos(Math.max(-1F, Math.min(1F, along))) <= widthSum + 0.002F)
            return false;
        // Saves a before it is trimmed, so b is moved toward a's untrimmed position.
        float px = a[0];
        float py = a[1];
        float pz = a[2];
        if (trimA) moveToward(a, b[0], b[1], b[2], wa);
        if (trimB) moveToward(b, px, py, pz, wb);
        float nx = a[1] * b[2] - a[2] * b[1];
        float ny = a[2] * b[0] - a[0] * b[2];
        float nz = a[0] * b[1] - a[1] * b[0];
        float nl = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
        if (nl < 1e-6F) return false;
        // The cross product's length is the sine of the angle between the endpoints. Dividing by
        // it gives a half-width of 0.08°, which is about 0.0014 rad, whatever the segment length.
        float w = (float) Math.toRadians(0.08F) / nl;
        nx *= w;
        ny *= w;
        nz *= w;
        float d = 300F;
        float cr = 0.6F;
        float cg = 0.72F;
        float cb = 1.0F;
        // Two four-vertex quads share the centre line a–b at alpha `fade`. Their outer edges are
        // offset by -n and +n at alpha 0, so the ribbon fades out toward both sides.
        t.func_78369_a(cr, cg, cb, 0F);
        t.func_78377_a((a[0] - nx) * d, (a[1] - ny) * d, (a[2] - nz) * d);
        t.func_78369_a(cr, cg, cb, fade);
        t.func_78377_a(a[0] * d, a[1] * d, a[2] * d);
        t.func_78377_a(b[0] * d, b[1] * d, b[2] * d);
        t.func_78369_a(cr, cg, cb, 0F);
        t.func_78377_a((b[0] - nx) * d, (b[1] - ny) * d, (b[2] - nz) * d);
        t.func_78369_a(cr, cg, cb, fade);
        t.func_78377_a(a[0] * d, a[1] * d, a[2] * d);
        t.func_78369_a(cr, cg, cb, 0F);
        t.func_78377_a((a[0] + nx) * d, (a[1] + ny) * d, (a[2] + nz) * d);
        t.func_78377_a((b[0] + nx) * d, (b[1] + ny) * d, (b[2] + nz) * d);
        t.func_78369_a(cr, cg, cb, fade);
        t.func_78377_a(b[0] * d, b[1] * d, b[2] * d);
        return true;
    }

    /** Applies apparentElevation in place: the unit vector keeps its azimuth,
     *  only the elevation changes. */
    private static void refractVectorInto(float[] v) {
        float horiz = (float) Math.sqrt(v[0] * v[0] + v[2] * v[2]);
        // Straight up or down has no azimuth, so the vector is left as it is.
        if (horiz < 1e-6F) return;
        float el = (float) Math.toDegrees(Math.atan2(v[1], horiz));
        double refracted = Math.toRadians(apparentElevation(el));
        // Keeps the azimuth and unit length: the horizontal part becomes cos of the refracted
        // elevation.
        float scale = (float) Math.cos(refracted) / horiz;
        v[0] *= scale;
        v[2] *= scale;
        v[1] = (float) Math.sin(refracted);
    }

    /** Rotates p by `angle` toward t along the great circle through them. */
    private static void moveToward(
        float[] p, float tx, float ty, float tz, float angle) {
        float dot = p[0] * tx + p[1] * ty + p[2] * tz;
        float gx = tx - p[0] * dot;
        float gy = ty - p[1] * dot;
        float gz = tz - p[2] * dot;
        float glen = (float) Math.sqrt(gx * gx + gy * gy + gz * gz);
        // Assumes p is a unit vector; g is the part of t perpendicular to p.
        if (glen < 1e-6F) return; // parallel or antiparallel: no defined plane
        float ct = (float) Math.cos(angle);
        float st = (float) Math.sin(angle) / glen;
        p[0] = p[0] * ct + gx * st;
        p[1] = p[1] * ct + gy * st;
        p[2] = p[2] * ct + gz * st;
    }
}
