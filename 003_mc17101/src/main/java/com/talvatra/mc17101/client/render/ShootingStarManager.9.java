package com.talvatra.mc17101.client.render;

import com.talvatra.mc17101.util.SkyVisibility;
import cpw.mods.fml.relauncher.Side;
import cpw.mods.fml.relauncher.SideOnly;
import java.util.Arrays;

@SideOnly(Side.CLIENT)
public final class ShootingStarManager {

    private float frameRain;
    /**
     * Two scratch vectors exist because the offset helpers read a centre held in the first array
     * while writing the offset point into the second. The methods using them share these buffers,
     * so they must not run concurrently on one instance.
     */
    private final float[] renderVecScratch = new float[3];
    private final float[] renderVecScratch2 = new float[3];


    /**
     * Static, so one value is shared by every instance and read by every visibility calculation in
     * the frame.
     */
    private static float frameSunElevation;


    /**
     * Added to dayTime by every light-curve helper so that variable stars change smoothly between
     * ticks instead of stepping once per tick.
     */
    private static float frameGeometryPartialTicks;

    private static final float[] POLE_VEC;
    private static final float[] POLE_E1;
    private static final float[] POLE_E2;

    private static final float[][] DIPPER;
    private static final float[][] CASSIOPEIA;
    private static final float[][] CYGNUS;
    private static final float[][] AURIGA;
    private static final float[][] CEPHEUS;
    private static final float[][] M44_MEMBER_STARS;
    private static final float[][] M44_HAZE_LOBES;
    private static final float[] ALCOR;

    /**
     * The four factors multiply, so a star is invisible as soon as any single factor reaches zero.
     */
    private float starVisibility(float az, float el, float mag, float moonFullness) {
        return heliacalVisibility(az, el, mag)
            * SkyVisibility.stellarTwilight(frameSunElevation, mag)
            * moonWeight(mag, moonFullness)
            * weatherWeight(mag, el);
    }

    private void renderDipper(float baseAlpha, long dayTime, float xPartial, float moonFullness) {
        float phi = siderealPhi(dayTime, xPartial);
        float[] pole = POLE_VEC, e1 = POLE_E1, e2 = POLE_E2;
        float[] v = renderVecScratch;

        for (int i = 0; i < DIPPER.length; i++) {
            // Row layout: [0] and [1] are passed to dipperVecInto, [2..4] are the RGB colour and
            // [5] is the magnitude.
            dipperVecInto(DIPPER[i][0], DIPPER[i][1], phi, pole, e1, e2, v);
            float rx = v[0];
            float ry = v[1];
            float rz = v[2];
            if (ry <= 0.0f) continue;
            if (!inViewCone(rx, ry, rz)) continue;

            // Clamping keeps asin from returning NaN if float rounding pushes ry just past 1.
            float el = (float)Math.toDegrees(Math.asin(Math.max(-1.0f, Math.min(1.0f, ry))));
            float az = (float)Math.toDegrees(Math.atan2(-rx, rz));
            // The first two stars in DIPPER are drawn 12% brighter than the rest.
            float pointer = (i < 2) ? 1.12f : 1.00f;
            float mag = DIPPER[i][5];
            float vis = starVisibility(az, el, mag, moonFullness);
            float alpha = baseAlpha * pointer * vis;
            alpha *= celestialOcclusion(az, el, false);
            magnitudeStar(az, el, mag,
                    DIPPER[i][2], DIPPER[i][3], DIPPER[i][4],
                    alpha);
        }

        // Reusing the loop's scratch vector is only valid because the loop has finished with it.
        float[] av = renderVecScratch;
        dipperVecInto(ALCOR[0], ALCOR[1], phi, pole, e1, e2, av);
        if (av[1] > 0.0f) {
            float ael = (float)Math.toDegrees(Math.asin(Math.max(-1.0f, Math.min(1.0f, av[1]))));
            float aaz = (float)Math.toDegrees(Math.atan2(-av[0], av[2]));
            float avis = starVisibility(aaz, ael, 3.99f, moonFullness);
            float a = 0.55f * baseAlpha * avis * celestialOcclusion(aaz, ael, false);
            magnitudeStar(aaz, ael, 3.99f, 0.95f, 0.97f, 1.00f, a);
        }
    }

    private void renderCassiopeia(float baseAlpha, long dayTime, float xPartial, float moonFullness) {
        float phi = siderealPhi(dayTime, xPartial);
        float[] pole = POLE_VEC, e1 = POLE_E1, e2 = POLE_E2;
        float[] v = renderVecScratch;

        for (int i = 0; i < CASSIOPEIA.length; i++) {
            dipperVecInto(CASSIOPEIA[i][0], CASSIOPEIA[i][1], phi, pole, e1, e2, v);
            float rx = v[0];
            float ry = v[1];
            float rz = v[2];
            if (ry <= 0.0f) continue;
            if (!inViewCone(rx, ry, rz)) continue;

            float el = (float)Math.toDegrees(Math.asin(Math.max(-1.0f, Math.min(1.0f, ry))));
            float az = (float)Math.toDegrees(Math.atan2(-rx, rz));
            float mag = CASSIOPEIA[i][5];
            if (i == 2) mag = magnitudeFromFactor(mag, gammaCasFactor(dayTime));
            float alpha = baseAlpha * starVisibility(az, el, mag, moonFullness);
            alpha *= celestialOcclusion(az, el, false);
            magnitudeStar(az, el, mag,
                    CASSIOPEIA[i][2], CASSIOPEIA[i][3], CASSIOPEIA[i][4],
                    alpha);
        }
    }

    private void renderCygnus(float baseAlpha, long dayTime, float xPartial, float moonFullness) {
        float phi = siderealPhi(dayTime, xPartial);
        float[] pole = POLE_VEC, e1 = POLE_E1, e2 = POLE_E2;
        float[] v = renderVecScratch;

        for (int i = 0; i < CYGNUS.length; i++) {
            dipperVecInto(CYGNUS[i][0], CYGNUS[i][1], phi, pole, e1, e2, v);
            float rx = v[0];
            float ry = v[1];
            float rz = v[2];
            if (ry <= 0.0f) continue;
            if (!inViewCone(rx, ry, rz)) continue;

            float el = (float)Math.toDegrees(Math.asin(Math.max(-1.0f, Math.min(1.0f, ry))));
            float az = (float)Math.toDegrees(Math.atan2(-rx, rz));
            float mag = CYGNUS[i][5];
            if (i == 0) mag = magnitudeFromFactor(mag, denebFactor(dayTime));
            float alpha = baseAlpha * starVisibility(az, el, mag, moonFullness);
            // The occlusion flag is set only for stars brighter than magnitude 1.5.
            alpha *= celestialOcclusion(az, el, mag < 1.5f);
            magnitudeStar(az, el, mag,
                    CYGNUS[i][2], CYGNUS[i][3], CYGNUS[i][4],
                    alpha);
        }
    }

    private void renderAuriga(float baseAlpha, long dayTime, float xPartial, float moonFullness) {
        float phi = siderealPhi(dayTime, xPartial);
        float[] pole = POLE_VEC, e1 = POLE_E1, e2 = POLE_E2;
        float[] v = renderVecScratch;

        for (int i = 0; i < AURIGA.length; i++) {
            dipperVecInto(AURIGA[i][0], AURIGA[i][1], phi, pole, e1, e2, v);
            float rx = v[0];
            float ry = v[1];
            float rz = v[2];
            if (ry <= 0.0f) continue;
            if (!inViewCone(rx, ry, rz)) continue;

            float el = (float)Math.toDegrees(Math.asin(Math.max(-1.0f, Math.min(1.0f, ry))));
            float az = (float)Math.toDegrees(Math.atan2(-rx, rz));
            float mag = AURIGA[i][5];
            // The factor is floored at 0.01 so log10 never sees zero or a negative value. A factor
            // of 1 leaves the magnitude unchanged, 0.5 adds 0.75 and 0.01 adds 5.
            if (i == 5) mag -= 2.5f * (float)Math.log10(Math.max(0.01f, almaazFactor(dayTime)));
            float alpha = baseAlpha * starVisibility(az, el, mag, moonFullness);
            alpha *= celestialOcclusion(az, el, mag < 1.5f);
            magnitudeStar(az, el, mag,
                    AURIGA[i][2], AURIGA[i][3], AURIGA[i][4],
                    alpha);
        }
    }

    private void renderFixedFigure(float[][] star, long dayTime, float xPartial,
                                   float moonFullness, int variableIndex, float variableMagnitude) {
        renderFixedFigure(star, dayTime, xPartial, moonFullness, variableIndex, variableMagnitude, null);
    }

    private void renderFixedFigure(float[][] star, long dayTime, float xPartial, float moonFullness,
                                   int variableIndex, float variableMagnitude,
                                   float[] magnitudeOverrides) {
        float phi = siderealPhi(dayTime, xPartial);
        float[] v = renderVecScratch;

        for (int i = 0; i < star.length; i++) {
            dipperVecInto(star[i][0], star[i][1], phi, POLE_VEC, POLE_E1, POLE_E2, v);
            float rx = v[0];
            float ry = v[1];
            float rz = v[2];
            if (ry <= 0.0f) continue;
            if (!inViewCone(rx, ry, rz)) continue;

            float el = (float)Math.toDegrees(Math.asin(Math.max(-1.0f, Math.min(1.0f, ry))));
            float az = (float)Math.toDegrees(Math.atan2(-rx, rz));

            float magnitude = star[i][5];
            // A non-NaN override takes precedence over variableIndex. The overrides array must be
            // at least star.length long. Unlike the named figures, no baseAlpha factor is applied
            // here.
            if (magnitudeOverrides != null && !Float.isNaN(magnitudeOverrides[i]))
                magnitude = magnitudeOverrides[i];
            else if (i == variableIndex) magnitude = variableMagnitude;

            float alpha = starVisibility(az, el, magnitude, moonFullness)
                * celestialOcclusion(az, el, magnitude < 1.5f);

            magnitudeStar(az, el, magnitude,
                    star[i][2], star[i][3], star[i][4],
                    alpha);
        }
    }

    private static float algolMagnitude(long dayTime) {
        // Phase is in days (24000 ticks per day), wrapped to one 2.867328-day period. Adding the
        // period back keeps the phase non-negative when dayTime is negative.
        double phase = (((double) dayTime + frameGeometryPartialTicks) / 24000.0) % 2.867328;
        if (phase < 0.0) phase += 2.867328;
        // This is the distance to the nearer eclipse minimum, which sits at phase 0 and again at
        // the full period.
        double dist = Math.min(phase, 2.867328 - phase);
        double halfWidth = 5.0 / 24.0;
        // Outside a 5-hour half-window (0.2083 days) the star stays at 2.12. Inside it, a
        // smoothstep dims it to 3.39 at dist 0. For example, dist 0.104 gives t 0.5, smooth 0.5
        // and magnitude 2.755.
        if (dist >= halfWidth) return 2.12f;
        double t = dist / halfWidth;
        double smooth = t * t * (3.0 - 2.0 * t);
        return (float) (3.39 - (3.39 - 2.12f) * smooth);
    }

    private static float etaAquilaeMagnitude(long dayTime) {
        return cepheidMagnitude(dayTime, 7.176641, 3.664, 0.32, 3.48f, 4.39f);
    }

    private static float cepheidMagnitude(long dayTime, double period, double maxOffset,
                                          double riseFraction, float maxMag, float minMag) {
        // maxOffset shifts the phase in days. After the floor, frac lies in [0,1), including for
        // negative dayTime.
        double frac = (((double) dayTime + frameGeometryPartialTicks) / 24000.0 + maxOffset) / period;
        frac -= Math.floor(frac);
        double flux;
        double fall = 1.0 - riseFraction;
        // Flux falls from 1 to 0 over the first (1 - riseFraction) of the cycle, then rises back
        // over riseFraction. With riseFraction 0.32, the fall lasts 0.68 of the period.
        if (frac < fall) {
            double t = frac / fall;
            flux = 1.0 - t * t * (3.0 - 2.0 * t);
        } else {
            double t = (frac - fall) / riseFraction;
            flux = t * t * (3.0 - 2.0 * t);
        }
        // A flux of 1 gives maxMag (the brighter, smaller number) and a flux of 0 gives minMag.
        // Each cycle therefore starts at maximum light.
        return (float) (minMag - (minMag - maxMag) * flux);
    }

    private static float sheliakMagnitude(long dayTime) {
        double period = 12.9454;
        double phase = (((double) dayTime + frameGeometryPartialTicks) / 24000.0 + 2.037) / period;
        phase -= Math.floor(phase);
        // The amplitude swings between 0.6 and 1.11 over one period. The curve peaks twice per
        // period, so phase 0 reaches 4.36 and phase 0.5 reaches 3.85. Maximum light is 3.25, at
        // phases 0.25 and 0.75.
        double amplitude = 0.855 + 0.255 * Math.cos(2.0 * Math.PI * phase);
        double curve = 0.5 * (1.0 + Math.cos(2.0 * Math.PI * 2.0 * phase));
        return (float) (3.25 + amplitude * curve);
    }

    private static float deltaCepheiMagnitude(long dayTime) {
        return cepheidMagnitude(dayTime, 5.366208, 2.204, 0.25, 3.48f, 4.37f);
    }

    private static float muCepheiMagnitude(long dayTime) {
        double d = ((double) dayTime + frameGeometryPartialTicks) / 24000.0;
        double mod = 2.0 * Math.PI * (d / 730.0 + 0.10 * Math.sin(d / 911.0 + 0.4));
        double mag = 4.15 + 0.48 * Math.sin(mod + 1.1) + 0.30 * Math.sin(2.0 * Math.PI * d / 4400.0 + 2.0);
        // The sum of the two sines can fall outside 3.2..5.4, so the result is clamped to that
        // range.
        return (float) Math.max(3.2, Math.min(5.4, mag));
    }

    private static float rasalgethiMagnitude(long dayTime) {
        double d = ((double) dayTime + frameGeometryPartialTicks) / 24000.0;
        double mod = 2.0 * Math.PI * (d / 128.0 + 0.08 * Math.sin(d / 173.0 + 1.3));
        double alphaMag = 3.22 + 0.30 * Math.sin(mod + 0.6) + 0.12 * Math.sin(2.0 * Math.PI * d / 1300.0 + 0.9);
        // The primary is clamped before being combined, so the combined value can never exceed the
        // clamp plus the constant light.
        alphaMag = Math.max(2.74, Math.min(4.00, alphaMag));
        // Combined light of the variable primary and a constant second component.
        return (float)(-2.5 * Math.log10(Math.pow(10.0, -0.4 * alphaMag) + Math.pow(10.0, -2.1559999465942385)));
    }

    /**
     * Returns the shared cepheusLive array, overwritten on each call. NaN entries mean "use the
     * catalogue magnitude"; only indices 1 and 3 are live.
     */
    private float[] cepheusLiveMagnitudes(long dayTime) {
        float[] mags = cepheusLive;
        Arrays.fill(mags, Float.NaN);
        mags[1] = muCepheiMagnitude(dayTime);
        mags[3] = deltaCepheiMagnitude(dayTime);
        return mags;
    }

    /**
     * Its length must equal CEPHEUS.length because renderFixedFigure indexes the overrides by star
     * index.
     */
    private final float[] cepheusLive = new float[CEPHEUS.length];

    private static final float M31_SEMI_MAJOR_DEG = 0.90f;
    private static final float M31_AXIS_RATIO = 3.17f;
    private static final int M31_DISC_STEPS = 4;
    private static final float M31_DISC_FALLOFF = 2.2f;
    private static final float M31_BULGE_SEMI_MAJOR_DEG = 0.30f;
    private static final float M31_BULGE_AXIS_RATIO = 1.6f;
    private static final float M31_DUST_EDGE_SHIFT_DEG = 0.035f;

    private static final int BETELGEUSE_INDEX = 0;
    private static long betelgeuseCachedWindow;
    private static boolean betelgeuseCachedDimming;

    private static final double TRI_ALPHA_PERIOD_DAYS = 1.736315;


    private static final float LOOKUP_CONE_DEG = 3.0f;
    private static final float LOOKUP_CONE_METEOR_DEG = 4.0f;
    private static final float LOOKUP_CONE_ALCOR_DEG = 0.15f;
    private static final float LOOKUP_CONE_M31_DEG = 1.4f;
    private static final float LOOKUP_CONE_NEBULA_DEG = 1.1f;
    private static final float LOOKUP_CONE_CLUSTER_DEG = 0.55f;
    private static final float LOOKUP_CONE_M44_DEG = 1.1f;
    private static final float LOOKUP_MIN_ALPHA = 0.05f;
    private static final float LOOKUP_VENUS_MIN_ALPHA = 0.20f;

    private static final String[] ARC_BODY_KEYS;
    private static final String[] ARC_BODY_LANG_KEYS;
    private static final float[] ARC_BODY_CULMINATIONS;
    private static final boolean[] ARC_BODY_IS_PLANET;

    private void renderHerculesCluster(long dayTime, float xPartial, float moonFullness) {
        float[] center = renderVecScratch;
        dipperVecInto(53.5397f, 84.4913f,
            siderealPhi(dayTime, xPartial), POLE_VEC, POLE_E1, POLE_E2, center);
        if (center[1] < 0.0f) return;
        float el = vectorElevation(center);
        float az = vectorAzimuth(center);
        float heliacal = heliacalVisibility(az, el, 5.78f);
        float occlusion = celestialOcclusion(az, el, false);

        // The haze uses diffuse twilight and the rain weight, while the core uses per-magnitude
        // stellar twilight. As a result, the two fade at different times.
        float haze = heliacal
            * SkyVisibility.diffuseTwilight(frameSunElevation)
            * moonWeight(5.78f, moonFullness)
            * diffuseSkyWeatherWeight(frameRain)
            * occlusion;
        if (haze > 0.0f) {
            softGlow(az, el, 0.22f, 0.95f, 0.92f, 0.84f, 0.075f * haze);
        }
        float core = heliacal
            * magToAlpha(5.78f)
            * SkyVisibility.stellarTwilight(frameSunElevation, 5.78f)
            * moonWeight(5.78f, moonFullness)
            * weatherWeight(5.78f, el)
            * occlusion;
        if (core > 0.003f) {
            softGlow(az, el, 0.10f, 0.97f, 0.95f, 0.88f, 0.30f * core);
        }
    }

    private void renderAndromedaGalaxy(long dayTime, float xPartial, float moonFullness) {
        float[] center = renderVecScratch;
        dipperVecInto(48.7307f, -155.2471f,
            siderealPhi(dayTime, xPartial), POLE_VEC, POLE_E1, POLE_E2, center);
        if (center[1] < 0.0f) return;

        float centerEl = vectorElevation(center);
        float centerAz = vectorAzimuth(center);
        float haze = heliacalVisibility(centerAz, centerEl, 5.1f)
            * SkyVisibility.diffuseTwilight(frameSunElevation)
            * moonWeight(5.1f, moonFullness)
            * diffuseSkyWeatherWeight(frameRain);
        float core = starVisibility(centerAz, centerEl, 3.4f, moonFullness);
        // The early return happens only when both the haze and the core are zero; either one alone
        // still draws.
        if (haze <= 0.0f && core <= 0.0f) return;

        renderGalaxyComponent(center, M31_SEMI_MAJOR_DEG, M31_AXIS_RATIO, M31_DISC_STEPS,
            M31_DISC_FALLOFF, M31_DUST_EDGE_SHIFT_DEG,
            0.10f * haze, 0.62f, 0.68f, 0.75f);
        renderGalaxyComponent(center, M31_BULGE_SEMI_MAJOR_DEG, M31_BULGE_AXIS_RATIO, 2,
            1.4f, 0.0f, 0.15f * haze, 0.76f, 0.80f, 0.84f);

        float coreAlpha = 0.30f * core * celestialOcclusion(centerAz, centerEl, false);
        if (coreAlpha > 0.002f) {
            softGlow(centerAz, centerEl, 0.10f, 0.92f, 0.93f, 0.92f, coreAlpha);
        }
    }

    private void renderGalaxyComponent(float[] center, float semiMajorDeg, float axisRatio,
                                       int steps, float falloff, float minorShiftDeg,
                                       float peakAlpha, float red, float green, float blue) {
        if (peakAlpha <= 0.0f) return;
        float[] node = renderVecScratch2;
        float semiMinor = semiMajorDeg / axisRatio;
        // Dividing by steps + 1 keeps the outermost node inside the ellipse. With 0.90 degrees and
        // 4 steps, nodes fall every 0.18 degrees up to 0.72 degrees. At 0.72 degrees, majorFactor
        // is 0.8, the width is 0.284 x 0.6 = 0.17 and the falloff is exp(-1.76) = 0.17.
        float step = semiMajorDeg / (steps + 1);
        for (int i = -steps; i <= steps; i++) {
            float majorOffset = i * step;
            float majorFactor = majorOffset / semiMajorDeg;
            float width = semiMinor * (float)Math.sqrt(
                Math.max(0.0f, 1.0f - majorFactor * majorFactor));
            if (width <= 0.0f) continue;
            // The major axis lies at position angle 35 and the dust-lane shift at 125, which is
            // perpendicular to it.
            celestialOffsetInto(center, 35.0f, majorOffset, node);
            if (minorShiftDeg != 0.0f) {
                celestialOffsetInto(node, 125.0f, minorShiftDeg, node);
            }
            float el = vectorElevation(node);
            float az = vectorAzimuth(node);
            float alpha = peakAlpha * (float)Math.exp(-falloff * Math.abs(majorFactor))
                * celestialOcclusion(az, el, false);
            if (alpha > 0.002f) {
                softGlow(az, el, width, red, green, blue, alpha);
            }
        }
    }

    private void renderDoubleCluster(long dayTime, float xPartial, float moonFullness) {
        renderDoubleClusterKnot(32.85f, -131.1817f, 5.3f, 0,
            dayTime, xPartial, moonFullness);
        renderDoubleClusterKnot(32.8503f, -130.3662f, 6.1f, 1,
            dayTime, xPartial, moonFullness);
    }

    private void renderDoubleClusterKnot(float distance, float positionAngle, float mag,
                                         int salt, long dayTime, float xPartial,
                                         float moonFullness) {
        float[] center = renderVecScratch;
        dipperVecInto(distance, positionAngle, siderealPhi(dayTime, xPartial),
            POLE_VEC, POLE_E1, POLE_E2, center);
        if (center[1] < 0.0f) return;
        float el = vectorElevation(center);
        float az = vectorAzimuth(center);

        float heliacal = heliacalVisibility(az, el, mag);
        float centerOcclusion = celestialOcclusion(az, el, false);
        float clusterGlow = heliacal
            * SkyVisibility.diffuseTwilight(frameSunElevation)
            * moonWeight(mag, moonFullness)
            * diffuseSkyWeatherWeight(frameRain)
            * centerOcclusion;
        float pointAlpha = heliacal
            * magToAlpha(mag)
            * SkyVisibility.stellarTwilight(frameSunElevation, mag)
            * moonWeight(mag, moonFullness)
            * weatherWeight(mag, el);

        if (clusterGlow > 0.0f) {
            softGlow(az, el, 0.43f, 0.68f, 0.74f, 0.82f, 0.085f * clusterGlow);
        }
        // Returning here also skips the grains, which scale with pointAlpha.
        if (pointAlpha <= 0.003f) return;

        float alpha = pointAlpha
            * centerOcclusion;
        if (alpha > 0.003f) {
            softGlow(az, el, 0.17f, 0.82f, 0.87f, 0.94f, 0.34f * alpha);
        }

        // A few small grains around the centre give the knot a resolved look.
        float[] outer = renderVecScratch2;
        for (int i = 0; i < 3; i++) {
            // salt rotates the grain pattern per knot so the two knots do not share a layout. The
            // grains sit at 0.055, 0.073 and 0.091 degrees from the centre.
            celestialOffsetInto(center, salt * 71f + i * 121f, 0.055f + i * 0.018f, outer);
            float outerEl = vectorElevation(outer);
            float outerAz = vectorAzimuth(outer);
            // Each grain uses its own occlusion, not the centre's, so grains can still show when
            // the centre is occluded.
            float outerOcclusion = celestialOcclusion(outerAz, outerEl, false);
            softGlow(outerAz, outerEl, 0.045f, 0.94f, 0.96f, 1.00f,
                0.52f * pointAlpha * outerOcclusion, true);
        }
    }

    private void renderBeehiveCluster(long dayTime, float xPartial, float moonFullness) {
        float[] center = renderVecScratch;
        dipperVecInto(70.3789f, -35.8775f,
            siderealPhi(dayTime, xPartial), POLE_VEC, POLE_E1, POLE_E2, center);
        if (center[1] <= 0.0f) return;

        float centerEl = vectorElevation(center);
        float centerAz = vectorAzimuth(center);
        float haze = heliacalVisibility(centerAz, centerEl, 4.7f)
            * SkyVisibility.diffuseTwilight(frameSunElevation)
            * moonWeight(4.7f, moonFullness)
            * diffuseSkyWeatherWeight(frameRain);
        // Zero haze returns before the lobes and member stars are drawn, so the members never
        // appear without the haze.
        if (haze <= 0.0f) return;

        float clipAlpha = celestialOcclusion(centerAz, centerEl, false);
        if (clipAlpha > 0.0f) {
            softGlow(centerAz, centerEl, 1.00f, 0.76f, 0.80f, 0.84f, 0.035f * haze * clipAlpha);
        }

        float[] off = renderVecScratch2;
        // Lobe layout: [0] position angle, [1] offset in degrees, [2] glow radius and [3] relative
        // weight.
        for (float[] lobe : M44_HAZE_LOBES) {
            celestialOffsetInto(center, lobe[0], lobe[1], off);
            if (off[1] <= 0.0f) continue;
            float lobeEl = vectorElevation(off);
            float lobeAz = vectorAzimuth(off);
            float lobeAlpha = celestialOcclusion(lobeAz, lobeEl, false);
            if (lobeAlpha <= 0.0f) continue;
            softGlow(lobeAz, lobeEl, lobe[2], 0.82f, 0.86f, 0.90f,
                0.050f * lobe[3] * haze * lobeAlpha);
        }

        // Member layout: [0] position angle, [1] offset, [2] magnitude, [3..5] RGB and [6] radius.
        for (float[] sv : M44_MEMBER_STARS) {
            celestialOffsetInto(center, sv[0], sv[1], off);
            if (off[1] <= 0.0f) continue;
            float el = vectorElevation(off);
            float az = vectorAzimuth(off);
            float mag = sv[2];
            float visibility = starVisibility(az, el, mag, moonFullness);
            float alpha = magToAlpha(mag)
                * visibility
                * celestialOcclusion(az, el, false);
            if (alpha <= 0.003f) continue;
            // A wider, fainter halo (radius + 0.055, weight 0.24) is drawn under the core point
            // (weight 0.78).
            softGlow(az, el, sv[6] + 0.055f, sv[3], sv[4], sv[5], 0.24f * alpha, true);
            softGlow(az, el, sv[6], sv[3], sv[4], sv[5], 0.78f * alpha, true);
        }
    }

}
