package com.talvatra.mc17101.client.render;
import com.talvatra.mc17101.util.BlazeStar;
import com.talvatra.mc17101.util.SkyVisibility;
import cpw.mods.fml.relauncher.Side;
import cpw.mods.fml.relauncher.SideOnly;
import java.util.Random;

@SideOnly(Side.CLIENT)
public final class ShootingStarManager {

    private float frameRain;

    private final float[] renderVecScratch = new float[3];
    private final float[] renderVecScratch2 = new float[3];

    /** Elevación solar del frame actual, usada para pesar el brillo de
     *  cada cuerpo por el crepúsculo. */
    private static float frameSunElevation;
    private static float frameGeometryPartialTicks;

    private static final float[] POLE_VEC;
    private static final float[] POLE_E1;
    private static final float[] POLE_E2;
    private static final float[][] ORION;
    private static final float[][] PLEIADES;
    private static final float[][] PLEIADES_HAZE_LOBES;
    private static final float[][] CANISMINOR;
    private static final float[][] TRIANGULUM;
    private static final float[][] ARIES;
    private static final float[][] LEO;
    private static final float[][] CORVUS;
    private static final float[][] HYADES;

    /**
     * Mira (Ceti): variable de periodo 331.96 días. La magnitud del
     * máximo y la del mínimo cambian en cada ciclo; tarda más en
     * apagarse que en volver a brillar.
     */
    private static float miraMagnitude(long worldTime) {
        double total = (worldTime + (double) frameGeometryPartialTicks) / 24000.0;
        long cycle = (long) Math.floor(total / 331.96);
        double p = total / 331.96 - cycle;
        // The salts keep the maximum and the minimum independent for the same cycle. The maximum
        // falls in [2.2, 4.8] and the minimum in [9.3, 10.1].
        float max = 2.2f + 2.6f * skyCycleUnit(cycle, 0x4D495241L);
        // The fading branch ends at this cycle's maximum and the rising branch ends at the next
        // cycle's. So p→1 gives maxNext, which equals the value at p=0 in the next cycle, and the
        // curve has no jump between cycles.
        float maxNext = 2.2f + 2.6f * skyCycleUnit(cycle + 1, 0x4D495241L);
        float min = 9.3f + 0.8f * skyCycleUnit(cycle, 0x43455449L);
        // Both branches give min at p = RISE_END, so the curve is continuous there. Over one
        // 331.96-day cycle, 0.61 × 331.96 ≈ 202.5 days are spent fading and about 129.5 rising.
        final double RISE_END = 0.61; // ~203 días apagándose, ~129 recuperándose
        if (p < RISE_END) {
            double t = p / RISE_END;
            // Smoothstep has zero slope at both ends of each phase. At p = 0.305, t = 0.5 and u =
            // 0.5, halfway between max and min.
            double u = t * t * (3.0 - 2.0 * t);
            return (float) (max + (min - max) * u);
        }
        double t = (p - RISE_END) / (1.0 - RISE_END);
        double u = 1.0 - t * t * (3.0 - 2.0 * t);
        return (float) (maxNext + (min - maxNext) * u);
    }

    /** Valor pseudoaleatorio en [0, 1] fijo para cada ciclo y sal (mezcla splitmix64). */
    private static float skyCycleUnit(long cycle, long salt) {
        long z = cycle + salt + 0x9E3779B97F4A7C15L;
        z = (z ^ (z >>> 30)) * 0xBF58476D1CE4E5B9L;
        z = (z ^ (z >>> 27)) * 0x94D049BB133111EBL;
        z ^= (z >>> 31);
        // Takes the top 24 bits and divides by 2^24 − 1, so both 0 and 1 are reachable. The same
        // cycle and salt always give the same value, so the numbers stay steady from frame to
        // frame.
        return ((z >>> 40) & 0xFFFFFFL) / 16777215f;
    }

    private void renderMira(long worldTime, float partialTicks, float moonFull) {
        float mag = miraMagnitude(worldTime);
        // Fainter than 6.5 is not drawn. Mira's minimum is never brighter than 9.3, so it
        // disappears for part of every cycle.
        if (mag > 6.5f) return;
        float[] v = renderVecScratch;
        dipperVecInto(92.9776f, -131.095f, siderealPhi(worldTime, partialTicks), POLE_VEC, POLE_E1, POLE_E2, v);
        if (v[1] <= 0f) return;
        float el = vectorElevation(v);
        float az = vectorAzimuth(v);
        float visual = magToAlpha(mag);
        // Only stars brighter than magnitude 2.5 pass true to celestialOcclusion.
        float a = 0.95f * visual * starVisibility(az, el, mag, moonFull)
            * celestialOcclusion(az, el, mag < 2.5f);
        if (a <= 0.003f) return;
        float size = starSize(mag);
        float sat = colourSaturation(mag);
        // The wide, faint halo is drawn first and the small, bright core second.
        softGlow(az, el, size * 1.33f, fadeToWhite(1.00f, sat), fadeToWhite(0.38f, sat), fadeToWhite(0.22f, sat), a * 0.28f, true);
        softGlow(az, el, size * 0.45f, fadeToWhite(1.00f, sat), fadeToWhite(0.68f, sat), fadeToWhite(0.48f, sat), a * 0.95f, true);
    }

    /**
     * Magnitud aparente de la estrella variable de BlazeStar para el
     * instante actual.
     */
    private static float blazeStarMagnitude(long worldTime) {
        return BlazeStar.magnitude((worldTime + (double) frameGeometryPartialTicks) / 24000.0);
    }

    private void renderBlazeStar(long worldTime, float partialTicks, float moonFull) {
        float mag = blazeStarMagnitude(worldTime);
        if (mag > 6.5f) return;
        float[] v = renderVecScratch;
        dipperVecInto(64.0798f, 73.944f, siderealPhi(worldTime, partialTicks), POLE_VEC, POLE_E1, POLE_E2, v);
        if (v[1] <= 0f) return;
        float el = vectorElevation(v);
        float az = vectorAzimuth(v);
        float a = 0.95f * magToAlpha(mag) * starVisibility(az, el, mag, moonFull)
            * celestialOcclusion(az, el, mag < 2.5f);
        if (a <= 0.003f) return;
        // El declive la tiñe hacia tonos más cálidos.
        float fade = BlazeStar.decline(((double) worldTime + partialTicks) / 24000.0);
        float sat = colourSaturation(mag);
        float r = 1.0f;
        // Red stays at 1 while green and blue drop with decline. With fade = 1 the base values
        // become 0.82 and 0.64 before fadeToWhite.
        float g = fadeToWhite(0.97f - 0.15f * fade, sat);
        float b = fadeToWhite(0.92f - 0.28f * fade, sat);
        float size = starSize(mag);
        softGlow(az, el, size * 1.33f, r, g, b, a * 0.28f, true);
        softGlow(az, el, size * 0.45f, r, g, b, a * 0.95f, true);
    }

    private static float vectorElevation(float[] v) {
        // The clamp keeps float rounding from pushing v[1] past ±1, where asin returns NaN.
        return (float) Math.toDegrees(Math.asin(Math.max(-1f, Math.min(1f, v[1]))));
    }

    private static float vectorAzimuth(float[] v) {
        // 0° lies along +z. The result is in degrees, in the range (−180, 180].
        return (float) Math.toDegrees(Math.atan2(-v[0], v[2]));
    }

    /**
     * Punto del cielo a `sepDeg`° de `centre`, en el ángulo de posición
     * `posAngle`° medido desde la dirección del polo celeste.
     */
    private static void celestialOffsetInto(float[] centre, float posAngle, float sepDeg, float[] out) {
        // The pole is projected onto the tangent plane at centre to get the north direction n. The
        // centre must be a unit vector and not parallel to the pole; otherwise nn is 0 and the
        // result is NaN.
        float cd = centre[0] * POLE_VEC[0] + centre[1] * POLE_VEC[1] + centre[2] * POLE_VEC[2];
        float nx = POLE_VEC[0] - centre[0] * cd;
        float ny = POLE_VEC[1] - centre[1] * cd;
        float nz = POLE_VEC[2] - centre[2] * cd;
        float nn = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
        nx /= nn; ny /= nn; nz /= nn;
        // e1 = n × centre is perpendicular to both and has unit length, so t below is a unit
        // tangent. The output then stays a unit vector, because cs² + ss² = 1.
        float e1x = ny * centre[2] - nz * centre[1];
        float e1y = nz * centre[0] - nx * centre[2];
        float e1z = nx * centre[1] - ny * centre[0];
        double pa = Math.toRadians(posAngle);
        float tx = nx * (float) Math.cos(pa) + e1x * (float) Math.sin(pa);
        float ty = ny * (float) Math.cos(pa) + e1y * (float) Math.sin(pa);
        float tz = nz * (float) Math.cos(pa) + e1z * (float) Math.sin(pa);
        double sep = Math.toRadians(sepDeg);
        float cs = (float) Math.cos(sep), ss = (float) Math.sin(sep);
        out[0] = centre[0] * cs + tx * ss;
        out[1] = centre[1] * cs + ty * ss;
        out[2] = centre[2] * cs + tz * ss;
    }

    /** Las estrellas de Corvus (tabla CORVUS). */
    private void renderCorvus(float alpha, long worldTime, float partialTicks, float moonFull) {
        float phi = siderealPhi(worldTime, partialTicks);
        float[] v = renderVecScratch;
        for (int i = 0; i < CORVUS.length; i++) {
            dipperVecInto(CORVUS[i][0], CORVUS[i][1], phi, POLE_VEC, POLE_E1, POLE_E2, v);
            if (v[1] <= 0f || !inViewCone(v[0], v[1], v[2])) continue;
            float el = vectorElevation(v);
            float az = vectorAzimuth(v);
            float mag = CORVUS[i][5];
            float a = alpha * starVisibility(az, el, mag, moonFull);
            a *= celestialOcclusion(az, el, false);
            magnitudeStar(az, el, mag, CORVUS[i][2], CORVUS[i][3], CORVUS[i][4], a);
        }
    }

    /** Las estrellas de las Hyades (tabla HYADES). */
    private void renderHyades(float alpha, long worldTime, float partialTicks, float moonFull) {
        float phi = siderealPhi(worldTime, partialTicks);
        float[] v = renderVecScratch;
        for (int i = 0; i < HYADES.length; i++) {
            dipperVecInto(HYADES[i][0], HYADES[i][1], phi, POLE_VEC, POLE_E1, POLE_E2, v);
            if (v[1] <= 0f || !inViewCone(v[0], v[1], v[2])) continue;
            float el = vectorElevation(v);
            float az = vectorAzimuth(v);
            float mag = HYADES[i][5];
            float a = alpha * starVisibility(az, el, mag, moonFull);
            a *= celestialOcclusion(az, el, mag < 1.5f);
            magnitudeStar(az, el, mag, HYADES[i][2], HYADES[i][3], HYADES[i][4], a);
        }
    }

    /**
     * Factor de brillo de Betelgeuse. Dos fuentes superpuestas: (1) un
     * paseo lento de dos cadenas de senos (±0.15/±0.1 alrededor de 1); y
     * (2) un oscurecimiento raro: en una de cada 51 ventanas de 180 días
     * (elegida con una semilla fija por ventana) el brillo baja hasta un
     * 55% y se recupera con forma de seno. El resultado queda acotado a
     * [0.3, 1.2].
     */
    private static long betelgeuseCachedWindow;
    private static boolean betelgeuseCachedDimming;

    private static float betelgeuseFactor(long worldTime) {
        double t = worldTime / 24000.0;
        // The two sine terms alone keep walk within [0.75, 1.25].
        float walk = 1f
            + 0.15f * (float) Math.sin(t / 63.7 + 0.7 + 0.6 * Math.sin(t / 777.0))
            + 0.10f * (float) Math.sin(t / 329.0 + 2.1 + 0.5 * Math.sin(t / 1850.0));

        // The chosen window and its outcome are cached in static fields. They are recomputed only
        // when the window changes, so Random is not built on every frame.
        long window = Math.floorDiv((long) t, 180L); // ventanas de 180 días
        if (window != betelgeuseCachedWindow) {
            Random r = new Random(window * 0x9E3779B97F4A7C15L ^ 0xBE7E16E05EL);
            // Each window has a 1-in-51 chance of dimming. The seed depends only on the window, so
            // the outcome is the same on every run.
            betelgeuseCachedDimming = r.nextInt(51) == 0;
            betelgeuseCachedWindow = window;
        }
        if (betelgeuseCachedDimming) {
            float frac = (float) (t - window * 180L) / 180f;    // 0..1 through the window
            // At the middle of the window (frac 0.5), walk is multiplied by 0.45. At either edge
            // the multiplier is 1.
            walk *= 1f - 0.55f * (float) Math.sin(frac * Math.PI); // deep dip, rises off
        }
        // The clamp to [0.3, 1.2] is applied after the dip.
        return Math.max(0.30f, Math.min(1.2f, walk));
    }

    /** True mientras Betelgeuse está muy oscurecida. */
    private static boolean betelgeuseDimming(long worldTime) {
        // Outside a dimming window walk is at least 0.75, so this can be true only inside one.
        return betelgeuseFactor(worldTime) < 0.62f;
    }

    private void renderOrion(float alpha, long worldTime, float partialTicks, float moonFull) {
        float phi = siderealPhi(worldTime, partialTicks);
        // La nebulosa se pinta antes que las estrellas.
        renderOrionNebula(alpha, worldTime, partialTicks, moonFull);
        float[] v = renderVecScratch;
        for (int i = 0; i < ORION.length; i++) {
            dipperVecInto(ORION[i][0], ORION[i][1], phi, POLE_VEC, POLE_E1, POLE_E2, v);
            if (v[1] <= 0f || !inViewCone(v[0], v[1], v[2])) continue;
            float el = vectorElevation(v);
            float az = vectorAzimuth(v);
            float mag = ORION[i][5];
            // Table entry 0 is the variable star. A factor of 0.5 adds about 0.75 magnitudes; 1.2
            // subtracts about 0.2. The 0.01 floor keeps log10 away from 0.
            if (i == 0) mag -= 2.5f * (float) Math.log10(Math.max(0.01f, betelgeuseFactor(worldTime)));
            float a = alpha;
            a *= starVisibility(az, el, mag, moonFull);
            a *= celestialOcclusion(az, el, mag < 1.5f);
            magnitudeStar(az, el, mag, ORION[i][2], ORION[i][3], ORION[i][4], a);
        }
    }

    /** Nebulosa de Orión: un parche difuso de tres capas más un núcleo
     *  brillante. */
    private void renderOrionNebula(float alpha, long worldTime, float partialTicks, float moonFull) {
        dipperVecInto(95.3876f, -82.1116f, siderealPhi(worldTime, partialTicks),
            POLE_VEC, POLE_E1, POLE_E2, renderVecScratch);
        float v1y = renderVecScratch[1];
        if (v1y <= 0f) return;
        float el = vectorElevation(renderVecScratch);
        float az = vectorAzimuth(renderVecScratch);
        float occ = celestialOcclusion(az, el, false);
        // El parche se pesa como luz difusa (crepúsculo difuso, tiempo);
        // el núcleo como una estrella de magnitud 4.
        float patch = alpha * heliacalVisibility(az, el, 5.3f) * occ
            * SkyVisibility.diffuseTwilight(frameSunElevation) * moonWeight(5.3f, moonFull)
            * diffuseSkyWeatherWeight(frameRain);
        float star = alpha * heliacalVisibility(az, el, 4.0f) * occ
            * magToAlpha(4.0f) * SkyVisibility.stellarTwilight(frameSunElevation, 4.0f)
            * moonWeight(4.0f, moonFull) * weatherWeight(4.0f, el);
        // Nothing is drawn when both the patch and the core are negligible.
        if (Math.max(patch, star) <= 0.003f) return;

        // Capa A — parche difuso; los desplazamientos en azimut se
        // estiran con la elevación.
        softGlow(az,        el,        0.52f, 0.54f, 0.62f, 0.66f, 0.13f * patch);
        // Azimuth offsets are scaled by 1/cos(el) so their on-sky spacing stays about the same at
        // any elevation. The 0.20 floor caps the stretch at 5×, which applies above about 78.5°.
        float ste = 1f / Math.max(0.20f, (float) Math.cos(Math.toRadians(el)));
        softGlow(az - 0.10f * ste, el + 0.07f, 0.27f, 0.66f, 0.75f, 0.78f, 0.27f * patch);
        softGlow(az + 0.07f * ste, el - 0.04f, 0.16f, 0.82f, 0.88f, 0.88f, 0.44f * patch);
        // Capa B — núcleo brillante.
        softGlow(az, el, 0.075f, 0.96f, 0.98f, 0.96f, 0.78f * star);
    }

    /** Azimut y elevación de la nebulosa de Orión, con la misma
     *  matemática que renderOrionNebula. out[0]=azimut, out[1]=elev. */
    private static void orionNebulaAltAzInto(long worldTime, float[] out) {
        // This uses the frame's stored partial ticks rather than a caller's value.
        dipperVecInto(95.3876f, -82.1116f, siderealPhi(worldTime, frameGeometryPartialTicks),
            POLE_VEC, POLE_E1, POLE_E2, out);
        // Both values are read before either is written, because they are derived from the same
        // out array.
        float a = vectorAzimuth(out), e = vectorElevation(out);
        out[0] = a; out[1] = e;
    }

    /** Las Pleyades: bruma difusa alrededor del cúmulo (lóbulos de
     *  PLEIADES_HAZE_LOBES) y sus estrellas (tabla PLEIADES). */
    private void renderPleiades(float alpha, long worldTime, float partialTicks, float moonFull) {
        float phi = siderealPhi(worldTime, partialTicks);
        float[] v = renderVecScratch;
        // La bruma se centra en la primera estrella de la tabla y se pesa
        // como luz difusa: crepúsculo, luna y tiempo.
        dipperVecInto(PLEIADES[0][0], PLEIADES[0][1], phi, POLE_VEC, POLE_E1, POLE_E2, v);
        // The haze is drawn only once the first table star is more than 0.5° above the horizon.
        if (vectorElevation(v) > 0.5f) {
            float az = vectorAzimuth(v), el = vectorElevation(v);
            float neb = alpha * heliacalVisibility(az, el, 5.6f)
                * SkyVisibility.diffuseTwilight(frameSunElevation) * moonWeight(5.6f, moonFull)
                * diffuseSkyWeatherWeight(frameRain);
            if (neb > 0.01f) {
                // Cada lóbulo: ángulo de posición, distancia, radio y peso.
                float[] hz = renderVecScratch2;
                for (float[] lobe : PLEIADES_HAZE_LOBES) {
                    celestialOffsetInto(v, lobe[0], lobe[1], hz);
                    // Lobes below the horizon are skipped, but the other lobes are still drawn.
                    if (hz[1] <= 0f) continue;
                    float hEl = vectorElevation(hz), hAz = vectorAzimuth(hz);
                    float occ = celestialOcclusion(hAz, hEl, false);
                    softGlow(hAz, hEl, lobe[2], 0.70f, 0.76f, 0.84f, 0.024f * lobe[3] * neb * occ);
                }
            }
        }
        for (int i = 0; i < PLEIADES.length; i++) {
            dipperVecInto(PLEIADES[i][0], PLEIADES[i][1], phi, POLE_VEC, POLE_E1, POLE_E2, v);
            if (v[1] <= 0f || !inViewCone(v[0], v[1], v[2])) continue;
            float el = vectorElevation(v);
            float az = vectorAzimuth(v);
            float mag = PLEIADES[i][5];
            float a = alpha * starVisibility(az, el, mag, moonFull);
            a *= celestialOcclusion(az, el, false);
            magnitudeStar(az, el, mag, PLEIADES[i][2], PLEIADES[i][3], PLEIADES[i][4], a);
        }
    }

    /** Can Minor (tabla CANISMINOR). */
    private void renderCanisMinor(float alpha, long worldTime, float partialTicks, float moonFull) {
        float phi = siderealPhi(worldTime, partialTicks);
        float[] v = renderVecScratch;
        for (int i = 0; i < CANISMINOR.length; i++) {
            dipperVecInto(CANISMINOR[i][0], CANISMINOR[i][1], phi, POLE_VEC, POLE_E1, POLE_E2, v);
            if (v[1] <= 0f || !inViewCone(v[0], v[1], v[2])) continue;
            float el = vectorElevation(v);
            float az = vectorAzimuth(v);
            float mag = CANISMINOR[i][5];
            float a = alpha * starVisibility(az, el, mag, moonFull);
            a *= celestialOcclusion(az, el, mag < 1.5f);
            magnitudeStar(az, el, mag, CANISMINOR[i][2], CANISMINOR[i][3], CANISMINOR[i][4], a);
        }
    }

    /** Variación elipsoidal de alfa Trianguli, como factor de luz:
     *  alpha(t) = 10^(-0.4 f), f = -0.0045(1-cos 2φ) - 0.0005(1-cos φ),
     *  φ = 2π d / 1.736315. */
    private static float triAlphaEllipsoidal(long worldTime) {
        double t = (worldTime + (double) frameGeometryPartialTicks) / 24000.0;
        double phi = 2.0 * Math.PI * t / 1.736315;
        // df is never positive, so the factor is always at least 1. Its largest value is 10^0.004
        // ≈ 1.0093, when both cosines are −1.
        double df = -0.0045 * (1.0 - Math.cos(2.0 * phi))
                  - 0.0005 * (1.0 - Math.cos(phi));
        return (float) Math.pow(10.0, -0.4 * df);
    }

    private void renderTriangulum(float alpha, long worldTime, float partialTicks, float moonFull) {
        float phi = siderealPhi(worldTime, partialTicks);
        float[] v = renderVecScratch;
        for (int i = 0; i < TRIANGULUM.length; i++) {
            dipperVecInto(TRIANGULUM[i][0], TRIANGULUM[i][1], phi, POLE_VEC, POLE_E1, POLE_E2, v);
            if (v[1] <= 0f || !inViewCone(v[0], v[1], v[2])) continue;
            float el = vectorElevation(v);
            float az = vectorAzimuth(v);
            float mag = TRIANGULUM[i][5];
            // Only table entry 1 varies.
            if (i == 1) mag = magnitudeFromFactor(mag, triAlphaEllipsoidal(worldTime));
            float a = alpha * starVisibility(az, el, mag, moonFull);
            a *= celestialOcclusion(az, el, false);
            magnitudeStar(az, el, mag, TRIANGULUM[i][2], TRIANGULUM[i][3], TRIANGULUM[i][4], a);
        }
    }

    /** Aries (tabla ARIES). */
    private void renderAries(float alpha, long worldTime, float partialTicks, float moonFull) {
        float phi = siderealPhi(worldTime, partialTicks);
        float[] v = renderVecScratch;
        for (int i = 0; i < ARIES.length; i++) {
            dipperVecInto(ARIES[i][0], ARIES[i][1], phi, POLE_VEC, POLE_E1, POLE_E2, v);
            if (v[1] <= 0f || !inViewCone(v[0], v[1], v[2])) continue;
            float el = vectorElevation(v);
            float az = vectorAzimuth(v);
            float mag = ARIES[i][5];
            float a = alpha * starVisibility(az, el, mag, moonFull);
            a *= celestialOcclusion(az, el, false);
            magnitudeStar(az, el, mag, ARIES[i][2], ARIES[i][3], ARIES[i][4], a);
        }
    }

    /** Leo (tabla LEO); la estrella 5 es variable (leoEpsilonFactor). */
    private void renderLeo(float alpha, long worldTime, float partialTicks, float moonFull) {
        float phi = siderealPhi(worldTime, partialTicks);
        float[] v = renderVecScratch;
        for (int i = 0; i < LEO.length; i++) {
            dipperVecInto(LEO[i][0], LEO[i][1], phi, POLE_VEC, POLE_E1, POLE_E2, v);
            if (v[1] <= 0f || !inViewCone(v[0], v[1], v[2])) continue;
            float el = vectorElevation(v);
            float az = vectorAzimuth(v);
            float mag = LEO[i][5];
            // Only table entry 5 varies.
            if (i == 5) mag = magnitudeFromFactor(mag, leoEpsilonFactor(worldTime));
            float a = alpha * starVisibility(az, el, mag, moonFull);
            a *= celestialOcclusion(az, el, mag < 1.5f);
            magnitudeStar(az, el, mag, LEO[i][2], LEO[i][3], LEO[i][4], a);
        }
    }

    /**
     * These arrays are sized by ARC_BODY_KEYS.length. fillArcBodies writes indices 0 to 11, so at
     * least 12 keys are needed.
     */
    private final float[] idArcTheta = new float[ShootingStarManager.ARC_BODY_KEYS.length];
    private final float[] idArcAlpha = new float[ShootingStarManager.ARC_BODY_KEYS.length];
    private final float[] idArcAz = new float[ShootingStarManager.ARC_BODY_KEYS.length];
    private final float[] idArcEl = new float[ShootingStarManager.ARC_BODY_KEYS.length];
    private final boolean[] idArcShown = new boolean[ShootingStarManager.ARC_BODY_KEYS.length];
    private static final float CONJUNCTION_MAX_DEG = 1.0f;
    private String lastBodyKey;
    private float partTwoCandidateDot;
    private String partTwoCandidateName;
    private String partTwoCandidateKey;
    private static final double DISCOVERY_RETRY_TICKS = 240.0;

    /** Ángulo en el arco y brillo de cada cuerpo del arco, por índice de
     *  ARC_BODY_KEYS. */
    private void fillArcBodies(long worldTime) {
        float sunAngle = sunTheta(worldTime);
        idArcTheta[0] = venusTheta(worldTime);
        idArcAlpha[0] = venusAlpha(worldTime);
        idArcTheta[1] = mercuryTheta(worldTime);
        idArcAlpha[1] = mercuryAlpha(worldTime);
        // Each index must hold the body named at that index in ARC_BODY_KEYS. arcScatter finds a
        // body by key and repeats the same period and phase arguments, for example 399 and 200.0f
        // here.
        idArcTheta[2] = sunAngle + planetDelta(worldTime, 399, 200.0f);
        idArcAlpha[2] = planetAlpha(worldTime, 399, 200.0f, 1.0f) * 0.9f;
        idArcTheta[3] = sunAngle + planetDelta(worldTime, 780, 60.0f);
        idArcAlpha[3] = planetAlpha(worldTime, 780, 60.0f, 3.0f) * 0.85f;
        idArcTheta[4] = sunAngle + planetDelta(worldTime, 378, 310.0f);
        idArcAlpha[4] = planetAlpha(worldTime, 378, 310.0f, 1.0f) * saturnBrightness(worldTime);
        idArcTheta[5] = sunAngle + planetDelta(worldTime, 365, 178.7128f);
        idArcAlpha[5] = siriusAlpha(worldTime);
        // Indices 5 to 10 share the 365 argument and differ only in their phase.
        idArcTheta[6] = sunAngle + planetDelta(worldTime, 365, 66.0847f);
        idArcAlpha[6] = arcturusAlpha(worldTime);
        idArcTheta[7] = sunAngle + planetDelta(worldTime, 365, 0.7653f);
        idArcAlpha[7] = vegaAlpha(worldTime);
        idArcTheta[8] = sunAngle + planetDelta(worldTime, 365, 342.3042f);
        idArcAlpha[8] = altairAlpha(worldTime);
        idArcTheta[9] = sunAngle + planetDelta(worldTime, 365, 78.7018f);
        idArcAlpha[9] = spicaAlpha(worldTime);
        idArcTheta[10] = sunAngle + planetDelta(worldTime, 365, 32.6481f);
        idArcAlpha[10] = antaresAlpha(worldTime);
        idArcTheta[11] = sunAngle + planetDelta(worldTime, 370, 141.0f);
        idArcAlpha[11] = planetAlpha(worldTime, 370, 141.0f, 1.0f) * 0.35f;
    }

    /** Desvío fuera de la eclíptica de un cuerpo del arco; 0 para los
     *  cuerpos que no son planetas. */
    private static float arcScatter(int arc, long worldTime) {
        String k = ARC_BODY_KEYS[arc];
        if ("venus".equals(k)) {
            return eclipticScatter(worldTime / 24000.0 * 2.0 * Math.PI / 220.0 + 1.0);
        }
        if ("mercury".equals(k)) {
            return eclipticScatter(worldTime / 24000.0 * 2.0 * Math.PI / 130.0 + 2.0);
        }
        if ("jupiter".equals(k)) {
            return planetScatter(worldTime, 399, 200.0f);
        }
        if ("mars".equals(k)) {
            return planetScatter(worldTime, 780, 60.0f);
        }
        if ("saturn".equals(k)) {
            return planetScatter(worldTime, 378, 310.0f);
        }
        if ("uranus".equals(k)) {
            return planetScatter(worldTime, 370, 141.0f);
        }
        // Keys not listed above get no ecliptic offset.
        return 0.0f;
    }

    private static final String[] ARC_BODY_KEYS;
}
