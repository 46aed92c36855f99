package com.talvatra.mc17101.client.render;
import com.talvatra.mc17101.util.SkyVisibility;
import cpw.mods.fml.relauncher.Side;
import cpw.mods.fml.relauncher.SideOnly;
import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.Tessellator;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.util.MathHelper;
import net.minecraft.util.ResourceLocation;
import org.lwjgl.opengl.GL11;

@SideOnly(Side.CLIENT)
public final class ShootingStarManager {

    private float frameRain; // rain strength sampled once per frame

    // Per-frame alt/az scratch, filled by bodyAltAzInto and reused by the star loop.
    private final float[] renderAltAzScratch = new float[3];

    /** Render time sampled once per frame; drives the twinkle. */
    private static double frameRenderTime;

    /** Sun elevation sampled once per frame — shared gate for every magnitude-based fade. */
    private static float frameSunElevation;

    // Star-field render timing counters.
    private static long starLoopNanosTotal, starDrawNanosTotal, starsDrawnTotal;
    private static int starFields;
    /** Background star catalogue, built lazily: {polarDist, pa, mag, sizeWorld, R, G, B,
     *  cos(dist), sin(dist), cos(pa), sin(pa), alpha, cos(glare outer), cos(glare inner)}. */
    private static float[][] bgStars;

    /** Cumulative star counts per 0.25-mag bin, starting at magnitude -1.5. */
    private static final int[] BG_MAG_CUMULATIVE;
    private static ResourceLocation starSprite;

    private static final float[] POLE_VEC;
    private static final float[] POLE_E1;
    private static final float[] POLE_E2;
    private static final float[] altAzScratch;

    private static ResourceLocation starSprite() {
        // Built once and then reused from the cached location.
        if (starSprite != null) return starSprite;
        DynamicTexture dt = new DynamicTexture(32, 32);
        int[] px = dt.func_110565_c();
        final int S = 32;
        for (int y = 0; y < S; y++) {
            for (int x = 0; x < S; x++) {
                double u = (x + 0.5) / S * 2 - 1;
                double v = (y + 0.5) / S * 2 - 1;
                double r = Math.sqrt(u * u + v * v);
                double a;
                if (r >= 1.0) {
                    a = 0;
                } else {
                    // Tiny bright core plus a soft clipped skirt.
                    double core = Math.exp(-(r * 2.1) * (r * 2.1));
                    double skirt = (1 - r) * (1 - r) * 0.45;
                    a = Math.min(1.0, core + skirt);
                }
                // Alpha goes in the top byte and RGB stays white, so the vertex colour sets the
                // tint.
                px[y * S + x] = ((int) Math.round(a * 255) << 24) | 0x00FFFFFF;
            }
        }
        dt.func_110564_a();
        starSprite = Minecraft.func_71410_x().func_110434_K().
                func_110578_a("btb_star", dt);
        return starSprite;
    }

    private static void buildBackgroundStars() {
        Random r = new Random(1541855109824239L);
        float[][] cat = new float[8149][12];
        for (int i = 0; i < cat.length; i++) {
            // Uniformly scatter over the sphere (area-preserving polar elevation).
            float polarDist = (float) Math.toDegrees(Math.acos(2 * r.nextDouble() - 1));
            float pa = r.nextFloat() * 360f;
            // Ranks are spread over the catalogue, starting after rank 47.
            float rank = 47f + ((float) i + r.nextFloat()) / cat.length * 8149f;
            float mag = backgroundMagnitudeForRank(rank);
            // Maps the starSize range [0.28, 0.84] onto [0, 1], giving 0.09°–0.17° sprites.
            // sizeWorld projects these to radius 300, where quads are drawn; 0.09° comes out ≈
            // 0.47.
            float pointSpread = (starSize(mag) - 0.28f) / 0.55999994f;
            float sizeDeg = 0.090f + 0.080f * pointSpread;
            float sizeWorld = 300f * (float) Math.tan(Math.toRadians(sizeDeg));
            float cr = 0.95f, cg = 0.97f, cb = 1.00f;
            float tint = r.nextFloat();
            if (tint < 0.10f) { cr = 0.78f; cg = 0.85f; cb = 1.00f; }
            else if (tint < 0.22f) { cr = 1.00f; cg = 0.91f; cb = 0.78f; }
            // Moves each channel 46% toward white; for example 0.78 becomes ≈ 0.881.
            cr += (1 - cr) * 0.46f; cg += (1 - cg) * 0.46f; cb += (1 - cb) * 0.46f;
            float saturation = colourSaturation(mag);
            cr = fadeToWhite(cr, saturation);
            cg = fadeToWhite(cg, saturation);
            cb = fadeToWhite(cb, saturation);
            double distRad = Math.toRadians(polarDist), paRad = Math.toRadians(pa);
            // Mag 0 gives 12°, and mag 6 or fainter gives 30°. Both the outer (cutoff + 4°) and
            // inner cosines are stored for backgroundHeliacal.
            float glareCutoff = Math.max(10f, Math.min(30f, 12f + 3f * mag));
            // Replaces the preallocated row with the 14-value layout documented on bgStars.
            cat[i] = new float[]{
                    polarDist, pa, mag, sizeWorld, cr, cg, cb,
                    (float) Math.cos(distRad), (float) Math.sin(distRad),
                    (float) Math.cos(paRad), (float) Math.sin(paRad),
                    magToAlpha(mag),
                    (float) Math.cos(Math.toRadians(glareCutoff + 4f)),
                    (float) Math.cos(Math.toRadians(glareCutoff))
            };
        }
        bgStars = cat;
    }

    private static float backgroundMagnitudeForRank(float rank) {
        // Ranks beyond the last cumulative count, and the final bin, both return magnitude 6.5.
        float boundedRank = Math.max(0f, Math.min(8195.999f, rank));
        int previous = 0;
        for (int bin = 0; bin < BG_MAG_CUMULATIVE.length; bin++) {
            int cumulative = BG_MAG_CUMULATIVE[bin];
            if (boundedRank >= cumulative) {
                previous = cumulative;
                continue;
            }
            // Interpolate linearly inside the 0.25-mag bin.
            int count = cumulative - previous;
            if (bin == BG_MAG_CUMULATIVE.length - 1) return 6.5f;
            // A bin with zero or one star uses its midpoint. Example: rank 60 in bin 3 (counts
            // 50→70) gives -1.5 + 3.5·0.25 = -0.625.
            float within = count <= 1 ? 0.5f : (boundedRank - previous) / count;
            return -1.5f + (bin + within) * 0.25f;
        }
        return 6.5f;
    }

    /** Perceived relative brightness on the Pogson scale, mapped to an alpha in [0.04, 0.9]. */
    private static float magToAlpha(float mag) {
        // Flux is relative to mag 2.5. Mag 2.5 gives flux 1, mapped 0.625, alpha ≈ 0.578. Mag 7.5
        // gives flux 0.01 and alpha ≈ 0.054.
        float flux = (float) Math.pow(10.0, -0.4 * (mag - 2.5f));
        float mapped = flux / (flux + 0.6f);
        return Math.max(0.04f, Math.min(0.90f, 0.04f + 0.86f * mapped));
    }

    /** Relative display size by magnitude: faint stars stay tiny, only the
     *  brightest field stars grow. */
    private static float starSize(float magnitude) {
        // Mag 5 gives 0.30; mag -1.5 would give 0.85 and is capped at 0.84.
        return Math.max(0.28f, Math.min(0.84f, 0.30f + 0.085f * (5f - magnitude)));
    }

    private static float colourSaturation(float magnitude) {
        // catalogue colour is fully saturated through mag 1.5, whitens by 3.5
        // and stays white through the faint catalogue tail.
        return 1f - smoothStep(1.5f, 3.5f, magnitude);
    }

    /** Keep a weighted amount of a display colour while reducing saturation. */
    private static float fadeToWhite(float channel, float saturation) {
        return channel + (1f - channel) * (1f - saturation);
    }

    /** Positive photon-gain factor → adjusted magnitude. */
    private static float magnitudeFromFactor(float catalogueMagnitude, float fluxFactor) {
        // A factor of 2 brightens by ≈ 0.75 mag. The 0.01 floor limits dimming to +5 mag.
        return catalogueMagnitude - 2.5f * (float) Math.log10(Math.max(0.01f, fluxFactor));
    }

    private void renderBackgroundStars(long worldTime, float moonFull, float partialTicks) {
        float vis = SkyVisibility.stellarTwilight(frameSunElevation, -1.5f);
        if (vis <= 0f) return;

        if (bgStars == null) buildBackgroundStars();

        // Rotate in sidereal time — the background is in the inertial frame,
        // the sun is not.
        float phi = siderealPhi(worldTime, partialTicks);
        double phiRad = Math.toRadians(phi);
        float cp = (float) Math.cos(phiRad), sp = (float) Math.sin(phiRad);

        // This scratch is shared with renderBodyAltAz. The star loop overwrites it, so a result
        // from renderBodyAltAz must not be kept across this call.
        float[] v = renderAltAzScratch;   // scratch reused by every star

        // Atmosphere lookup tables, shared by every star this frame.
        if (atmoRefraction == null) buildAtmosphereTables();

        // Twinkle is driven by render time at three unrelated rates so the
        // pattern does not visibly repeat; mod 2π keeps the sin() argument small.
        final double TWO_PI = 2 * Math.PI;
        final float twA = (float) ((frameRenderTime * 0.85f)  % TWO_PI);
        final float twB = (float) ((frameRenderTime * 1.73f)  % TWO_PI);
        final float twC = (float) ((frameRenderTime * 2.81f)  % TWO_PI);

        // Additive blend for the star sprites.
        GL11.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE);
        GL11.glEnable(GL11.GL_TEXTURE_2D);
        Minecraft.func_71410_x().func_110434_K().func_110577_a(starSprite());

        Tessellator tess = Tessellator.field_78398_a;
        // All stars go into one batch, so GL state must not change until the draw call.
        tess.func_78382_b();
        int drawn = 0;
        long tLoop = System.nanoTime();
        for (float[] s : bgStars) {
            // vector rotated about the pole — the star's trig terms are
            // precomputed, so only the sidereal rotation is applied here
            float cd = s[7], sd = s[8];
            // Angle addition gives cos/sin of (pa + phi) from the stored pa terms, with no trig
            // call per star.
            float ca = s[9] * cp - s[10] * sp, sa = s[10] * cp + s[9] * sp;
            // Direction = pole·cos(dist) + (E1·cos a + E2·sin a)·sin(dist), built on the
            // POLE_VEC/POLE_E1/POLE_E2 basis.
            float w = POLE_E1[0] * ca + POLE_E2[0] * sa;
            v[0] = POLE_VEC[0] * cd + w * sd;
            v[1] = POLE_VEC[1] * cd + (POLE_E1[1] * ca + POLE_E2[1] * sa) * sd;
            v[2] = POLE_VEC[2] * cd + (POLE_E1[2] * ca + POLE_E2[2] * sa) * sd;
            // fast reject below the horizon, then outside the view cone
            if (v[1] < 0) continue;
            if (!inViewCone(v[0], v[1], v[2])) continue;

            float mag = s[2];
            float aEarly = s[11] * SkyVisibility.stellarTwilight(frameSunElevation, mag)
                    * backgroundMoonWeight(mag, moonFull);
            // Stars are ordered from bright to faint, so once one is too faint
            // every following one is as well.
            if (aEarly * 1.25f <= 0.008f) break;

            // v[1] is already non-negative; the min(1) keeps float rounding from making sqrt(1 -
            // x) NaN inside fastAsinDegrees.
            float el = fastAsinDegrees(Math.min(1f, v[1]));
            // Tables hold 20 buckets per degree. Elevation 90° gives index 1800, which is pulled
            // back to 1799 with frac 1.0 so that atmoLookup's index + 1 stays inside the 1801
            // entries.
            float atmoPos = el * 20f;
            int atmoIndex = (int) atmoPos;
            if (atmoIndex >= 1800) atmoIndex = 1799;
            float atmoFrac = atmoPos - atmoIndex;

            // Lift the star to its refracted altitude, keeping a unit direction.
            float refraction = atmoLookup(atmoRefraction, atmoIndex, atmoFrac);
            float apparentEl = el + refraction;
            // When the star is lifted, the horizontal part is rescaled so v stays a unit vector
            // with y = sin(apparent altitude). Refraction is zero above 35°, so the near-zenith
            // zero-length case only takes the guarded branch.
            if (refraction > 0f) {
                float apparentSine = atmoLookup(atmoSinApparent, atmoIndex, atmoFrac);
                float horizontalLength = (float) Math.sqrt(v[0] * v[0] + v[2] * v[2]);
                float scale = horizontalLength > 1e-6f
                        ? (float) Math.sqrt(Math.max(0f, 1f - apparentSine * apparentSine)) / horizontalLength
                        : 0f;
                v[0] *= scale;
                v[1] = apparentSine;
                v[2] *= scale;
            }
            float apparentExtinction = atmoLookup(atmoExtinctionApparent, atmoIndex, atmoFrac);
            // Rejects before the heliacal, weather and occlusion factors are computed.
            if (aEarly * horizonVisibility(el) * apparentExtinction * 1.25f <= 0.007992f) continue;
            float a = aEarly * backgroundHeliacal(v[0], v[1], mag, s[12], s[13]);
            if (frameRain > 0f) a *= weatherWeightWithAirmass(mag, atmoLookup(atmoAirmass, atmoIndex, atmoFrac));
            a *= celestialOcclusionFromApparentDirection(v[0], v[1], false);

            // Atmospheric extinction and fast turbulent scintillation are both
            // driven by the refracted direction.
            a *= horizonVisibility(el) * apparentExtinction;
            a *= backgroundScintillation(atmoLookup(atmoAirmassApparent, atmoIndex, atmoFrac),
                    v[0] * -11f + v[2] * 7f + apparentEl * 0.17f, twA, twB, twC);

            if (a <= 0.008f) continue;
            float cr = s[4], cg = s[5], cb = s[6];
            if (apparentEl < 15f) {
                // reddening near the horizon — scattering kills the blue
                float u = (15f - Math.max(0, apparentEl)) / 15f;
                float red = (float) Math.pow(u, 2.2);
                cr += (1 - cr) * red; cg *= 1 - 0.5f * red; cb *= 1 - red;
            }
            // Quad tangent basis (e1, e2) perpendicular to v
            float upx = 0, upy = 1, upz = 0;
            // Close to the zenith, world up is nearly parallel to v and the cross product would
            // collapse, so the x axis is used as up instead.
            if (v[1] > 0.95f) { upx = 1; upy = 0; }
            float e1x = upy * v[2] - upz * v[1], e1y = upz * v[0] - upx * v[2], e1z = upx * v[1] - upy * v[0];
            float len = 1.0f / (float) Math.sqrt(e1x * e1x + e1y * e1y + e1z * e1z);
            e1x *= len; e1y *= len; e1z *= len;
            float e2x = v[1] * e1z - v[2] * e1y, e2y = v[2] * e1x - v[0] * e1z, e2z = v[0] * e1y - v[1] * e1x;

            float sz = s[3] * 1.6f;
            // Corners lie at centre ± e1 ± e2 scaled by sz, with texture coordinates spanning the
            // whole sprite.
            float cx = v[0] * 300f, cy = v[1] * 300f, cz = v[2] * 300f;
            tess.func_78369_a(cr, cg, cb, a);
            tess.func_78374_a(cx + (-e1x - e2x) * sz, cy + (-e1y - e2y) * sz, cz + (-e1z - e2z) * sz, 0, 0);
            tess.func_78374_a(cx + ( e1x - e2x) * sz, cy + ( e1y - e2y) * sz, cz + ( e1z - e2z) * sz, 1, 0);
            tess.func_78374_a(cx + ( e1x + e2x) * sz, cy + ( e1y + e2y) * sz, cz + ( e1z + e2z) * sz, 1, 1);
            tess.func_78374_a(cx + (-e1x + e2x) * sz, cy + (-e1y + e2y) * sz, cz + (-e1z + e2z) * sz, 0, 1);
            drawn++;
        }
        // Loop and draw times are accumulated separately across frames.
        long tDraw = System.nanoTime();
        tess.func_78381_a();
        long tEnd = System.nanoTime();
        starLoopNanosTotal += tDraw - tLoop;
        starDrawNanosTotal += tEnd - tDraw;
        starsDrawnTotal += drawn;
        starFields++;

        GL11.glDisable(GL11.GL_TEXTURE_2D);
    }

    /** Polynomial asin approximation in degrees for the star loop, for y in [0, 1]. */
    private static float fastAsinDegrees(float y) {
        double x = y;
        double p = -0.0012624911;
        p = p * x + 0.0066700901;
        p = p * x - 0.0170881256;
        p = p * x + 0.0308918810;
        p = p * x - 0.0501743046;
        p = p * x + 0.0889789874;
        p = p * x - 0.2145988016;
        p = p * x + 1.5707963050;
        // asin(x) = π/2 − sqrt(1−x)·p(x). x = 1 gives 90°, and x = 0 gives about 0°.
        return (float) Math.toDegrees(Math.PI / 2.0 - Math.sqrt(1.0 - x) * p);
    }

    private static float[] atmoRefraction;   // Δel indexed by 0.05° buckets, el in [0..90]
    private static float[] atmoSinApparent;  // sine of refracted altitude in the same buckets
    private static float[] atmoAirmass;
    private static float[] atmoAirmassApparent;
    private static float[] atmoExtinctionApparent;   // low-altitude extinction, same buckets
    private static float[] atmoYElevation;             // el(y) for y bins, y∈[0..1]
    private static float[] atmoYSinApparent;           // sine of refracted elevation in the same y bins
    private static float[] atmoYExtinction;            // extinction(y) in the same bins

    private static void buildAtmosphereTables() {
        final int N = 1801;   // 0.05° steps from 0° through 90°
        float[] rf = new float[N];
        float[] sinAp = new float[N];
        float[] am = new float[N];
        float[] amAp = new float[N];
        float[] app = new float[N];
        for (int i = 0; i < N; i++) {
            float e = i / 20f;
            float ap = apparentElevation(e);
            rf[i] = ap - e;
            sinAp[i] = (float) Math.sin(Math.toRadians(ap));
            am[i] = airmass(e);
            // Apparent altitude is floored at 1° for this airmass.
            amAp[i] = airmass(Math.max(1f, ap));
            app[i] = lowAltitudeExtinction(ap);
        }
        // Same outputs indexed by y = sin(el), with y bins uniform in [0..1].
        final int NY = 4097;
        float[] yEl = new float[NY];
        float[] ySinAp = new float[NY];
        float[] yExt = new float[NY];
        for (int i = 0; i < NY; i++) {
            float yc = (float) i / (NY - 1);
            float e = (float) Math.toDegrees(Math.asin(yc));
            float ap = apparentElevation(e);
            yEl[i] = e;
            ySinAp[i] = (float) Math.sin(Math.toRadians(ap));
            yExt[i] = lowAltitudeExtinction(ap);
        }
        atmoYElevation = yEl;
        atmoYSinApparent = ySinAp;
        atmoYExtinction = yExt;
        atmoSinApparent = sinAp;
        atmoAirmass = am;
        atmoAirmassApparent = amAp;
        atmoExtinctionApparent = app;
        // The null check that triggers the build tests only atmoRefraction, so it is assigned
        // last; once it is non-null, every other table is already set.
        atmoRefraction = rf;
    }

    private static float atmoLookup(float[] table, int index, float frac) {
        float v0 = table[index];
        return v0 + (table[index + 1] - v0) * frac;
    }

    /** Fast irregular brightness modulation whose amplitude grows with airmass,
     *  capped at ±22%. */
    private static float backgroundScintillation(float airmass, float apparentScreenCoordinate,
                                                 float renderPhaseA, float renderPhaseB, float renderPhaseC) {
        float atmosphericDepth = (airmass - 1f);
        // Airmass 1 gives ±0.8%; airmass 12, the table maximum, gives ±14%. The flicker weights
        // sum to 1, so flicker stays within [-1, 1].
        float turbulenceAmplitude = Math.min(0.220f, 0.008f + 0.012f * atmosphericDepth);
        float flicker = 0.50f * MathHelper.func_76126_a(renderPhaseA + apparentScreenCoordinate)
                + 0.30f * MathHelper.func_76126_a(renderPhaseB + 1.91f * apparentScreenCoordinate + 1.7f)
                + 0.20f * MathHelper.func_76126_a(renderPhaseC + 0.73f * apparentScreenCoordinate + 4.1f);
        return Math.max(0.65f, 1f + turbulenceAmplitude * flicker);
    }

    /** Moonlight limit for background stars: a full moon raises the limit by
     *  4 mag, with a sharp 0.1-mag ramp. */
    private static float backgroundMoonWeight(float mag, float moonApparentArea) {
        if (moonApparentArea <= 0f) return 1f;
        // A full moon drops the cutoff to 2.5. A star at the cutoff gets 0.5, and one 0.05 mag
        // brighter gets 1.
        float catalogueCutoff = 6.5f - 4f * moonApparentArea * moonApparentArea;
        float topVisibility = (catalogueCutoff - mag) / 0.1f + 0.5f;
        return topVisibility < 0f ? 0f : (topVisibility > 1f ? 1f : topVisibility);
    }

    /** Rain dimming for a point source at the given elevation. */
    private float weatherWeight(float mag, float el) {
        if (frameRain <= 0f) return 1f;
        return weatherWeightWithAirmass(mag, airmass(el));
    }

    /** Same rain gate, with the column density supplied by a LUT. */
    private float weatherWeightWithAirmass(float mag, float airmassAtElevation) {
        float rain = frameRain;
        if (rain <= 0f) return 1f;
        // Rain 0.5 at airmass 1 dims by 6, to a limit of 0.5. A mag 0.5 star then gets weight 0.5.
        float dimming = 12f * rain * airmassAtElevation;
        float effectiveMag = 6.5f - dimming;
        float w = (effectiveMag - mag) / 1.5f + 0.5f;
        return w < 0f ? 0f : (w > 1f ? 1f : w);
    }

    /** Kasten-Young airmass, optical column relative to the zenith — 1 at the
     *  zenith, clamped to at most 12 toward the horizon. */
    private static float airmass(float elDeg) {
        // The clamp at -4.9 keeps e + 6.07995 ≥ 1.18, so pow stays finite. At the zenith denom ≈
        // 1.0003, and the result is clamped to 1.
        float e = Math.max(-4.9f, Math.min(90f, elDeg));
        double sinH = Math.sin(Math.toRadians(e));
        double denom = sinH + 0.50572 * Math.pow(e + 6.07995, -1.6364);
        float am = denom > 0 ? (float) (1.0 / denom) : 12f;
        return Math.max(1f, Math.min(12f, am));
    }

    /** 0 at edge0 → 1 at edge1, smooth hermite. */
    private static float smoothStep(float edge0, float edge1, float value) {
        // Equal or reversed edges act as a hard step at edge1.
        if (edge1 <= edge0) return value >= edge1 ? 1f : 0f;
        float t = Math.max(0f, Math.min(1f, (value - edge0) / (edge1 - edge0)));
        return t * t * (3f - 2f * t);
    }

    /** Moon gate: a full moon lifts the limiting magnitude by ~4 mag, with a
     *  1.5-mag wide ramp. */
    private float moonWeight(float mag, float moonFull) {
        if (moonFull <= 0f) return 1f;
        float limit = 6.5f - 4f * moonFull * moonFull;
        float w = (limit - mag) / 1.5f + 0.5f;
        return w < 0f ? 0f : (w > 1f ? 1f : w);
    }

    /** Refraction lift (degrees) from the geometric altitude: ~34' at the
     *  horizon, faded out between 25° and 35°. */
    private static float refraction(float elDeg) {
        if (elDeg >= 35f) return 0f;
        float h = Math.max(-1f, elDeg);
        // h is clamped at -1 so that h + 4.4 stays at least 3.4, away from the pole. At 0°:
        // tan(1.661°) ≈ 0.029, cot ≈ 34.5′, and dividing by 60 gives ≈ 0.575°.
        double cot = 1.0 / Math.tan(Math.toRadians(h + 7.31 / (h + 4.4)));
        float r = (float) (cot / 60.0);
        if (elDeg > 25f) r *= (1f - smoothStep(25f, 35f, elDeg));
        return r;
    }

    /** Apparent altitude shown by the refracting sky layer. */
    private static float apparentElevation(float geometricElevation) {
        return geometricElevation + refraction(geometricElevation);
    }

    /** Geometric altitude whose apparent altitude is `targetApparent`. */
    private static float geometricElevationForApparent(float targetApparent) {
        float geometric = targetApparent;
        // Fixed-point iteration on a = g + refraction(g). Three passes are used because refraction
        // changes slowly with altitude.
        for (int i = 0; i < 3; i++) geometric = targetApparent - refraction(geometric);
        return geometric;
    }

    /** Ecliptic-latitude offset for a node phase in radians, ±1.5°. */
    private static float eclipticScatter(double nodeAngleRad) {
        return 1.5f * (float) Math.sin(nodeAngleRad);
    }

    private static float planetScatter(long worldTime, int periodDays, float phaseOffsetDeg) {
        // worldTime / 24000 counts days; the orbit takes periodDays·1.6 of them.
        double orbitAngle = (worldTime / 24000.0) * (2 * Math.PI) / (periodDays * 1.6);
        return eclipticScatter(orbitAngle + Math.toRadians(phaseOffsetDeg));
    }

    /** Writes azimuth into out[0] and elevation into out[1] (degrees) for a body
     *  at angle theta with the given culmination altitude. */
    private static void bodyAltAzInto(float theta, float alt, float[] out) {
        float dec = alt - 30f;
        dipperVecInto(90 - dec, 90 - theta, 0, POLE_VEC, POLE_E1, POLE_E2, out);
        float el = (float) Math.toDegrees(Math.asin(Math.max(-1f, Math.min(1f, out[1]))));
        float az = (float) Math.toDegrees(Math.atan2(-out[0], out[2]));
        out[0] = az;
        out[1] = el;
    }

    private static float bodyAltAzElevation(float theta, float alt) {
        float dec = alt - 30f;
        // Writes into the static altAzScratch, so the value is read out before any other call
        // reuses it.
        dipperVecInto(90 - dec, 90 - theta, 0, POLE_VEC, POLE_E1, POLE_E2, altAzScratch);
        return (float) Math.toDegrees(Math.asin(Math.max(-1f, Math.min(1f, altAzScratch[1]))));
    }

    private float[] renderBodyAltAz(float theta, float alt) {
        // Returns the shared scratch array; callers copy what they need before the next call or
        // the star pass.
        bodyAltAzInto(theta, alt, renderAltAzScratch);
        return renderAltAzScratch;
    }

    /** Cloud weight for the aurora: a sqrt falloff rather than a hard cut. */
    private float auroraWeatherWeight()         { return frameRain <= 0 ? 1f : (float) Math.sqrt(Math.max(0f, 1f - frameRain)); }

    /** Cloud attenuation for light scattered by the whole sky, not line of sight. */
    private static float diffuseSkyWeatherWeight(float rain) {
        // Rain 0.5 gives 0.25.
        float clear = Math.max(0f, 1f - rain);
        return clear * clear;
    }

    /** Aurora fades in as the sun sinks from -6° to -12°; full weight below -12°. */
    private static float auroraTwilight(float sunEl) {
        // At -9° the ramp is 0.5 and the smoothstep result is 0.5.
        float aurora = Math.max(0f, Math.min(1f, (-6f - sunEl) / 6f));
        return aurora * aurora * (3f - 2f * aurora);
    }

    /** Comets take the larger of the point-source and aurora weather weights. */
    private float cometWeatherWeight(float el) {
        return Math.max(weatherWeight(-4f, el), 0.5f * auroraWeatherWeight());
    }

    private static float marsMagnitude(long worldTime) {
        float delta = planetDelta(worldTime, 780, 60f);
        float phase = (float) Math.sin(Math.toRadians(delta / 2.0));
        // sin(delta/2) = 0 gives 1.8; sin(delta/2) = 1 gives -2.9.
        return 1.8f - 4.7f * phase;
    }

    private static float jupiterMagnitude(long worldTime) {
        float delta = planetDelta(worldTime, 399, 200f);
        float phase = (float) Math.sin(Math.toRadians(delta / 2.0));
        // Phase 1 gives -2.9; phase 0 gives -1.6.
        return -2.9f + (1 - phase) * 1.3f;
    }

    /** Fixed magnitude for each meteor type. */
    private static float meteorMagnitude(int type) {
        switch (type) {
            case 2:  return -4.0f;
            case 3:  return 1.0f;
            case 4:  return -6.0f;
            case 5:  return -8.0f;
            case 6:  return -4.0f;
            default: return 2.0f;
        }
    }

    /** Magnitude of a named sky object; 2.0 for unknown keys. */
    private static float magnitudeForKey(String key, long worldTime) {
        if ("venus".equals(key))   return venusMagnitude(worldTime);
        if ("jupiter".equals(key)) return jupiterMagnitude(worldTime);
        if ("mars".equals(key))    return marsMagnitude(worldTime);
        if ("saturn".equals(key))  return saturnMagnitude(worldTime);
        if ("sirius".equals(key))  return -1.46f;
        if ("arcturus".equals(key))return -0.05f;
        if ("vega".equals(key))    return 0.03f;
        if ("altair".equals(key))  return 0.77f;
        if ("spica".equals(key))   return spicaMagnitude(worldTime);
        if ("antares".equals(key)) return antaresMagnitude(worldTime);
        if ("uranus".equals(key))  return uranusMagnitude(worldTime);
        if ("mercury".equals(key)) return mercuryMagnitude(worldTime);
        return 2.0f;
    }

}
