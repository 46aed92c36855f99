package com.talvatra.mc17101.client.render;
import com.talvatra.mc17101.util.SkyVisibility;
import com.talvatra.mc17101.util.VestaEphemeris;
import cpw.mods.fml.relauncher.Side;
import cpw.mods.fml.relauncher.SideOnly;
import org.lwjgl.opengl.GL11;

@SideOnly(Side.CLIENT)
public final class ShootingStarManager {

    /** Normalized cross-tail ribbon edge offsets. */
    private static final float[] COMET_TAIL_ROW_OFFSET;
    /** Alpha weight at each cross-tail ribbon edge. */
    private static final float[] COMET_TAIL_ROW_ALPHA;

    private final float[] renderVecScratch = new float[3];

    /**
     * Also written by the Vesta methods, so those must not run while a tail strip is being built.
     */
    private final float[] renderVecScratch2 = new float[3];

    private final float[] renderAltAzScratch = new float[3];

    /** Per-frame cache of the sun elevation, read by the twilight gates. */
    private static float frameSunElevation;

    /** Partial ticks of the current frame, added to world time for smooth sky motion. */
    private static float frameGeometryPartialTicks;

    private static float frameMoonDirX;
    private static float frameMoonDirY;

    private static final float HELIACAL_FAR_COS;

    private static final float[] altAzScratch;

    /**
     * Render a tapered cometary tail as three sky-space ribbons along its radial axis,
     * using additive blending.
     */
    private void renderCometTail(float headAz, float headAlt, float tiltRad, float lengthDeg,
                                 float headHalf, float tailHalf,
                                 float r, float g, float b, float alpha, float curveDeg) {
        int segments = 16;
        float[] rows = COMET_TAIL_ROW_OFFSET;
        float[] rowAlpha = COMET_TAIL_ROW_ALPHA;
        // 770 and 1 are GL_SRC_ALPHA and GL_ONE, giving additive blending, so overlapping ribbons
        // brighten rather than cover each other.
        GL11.glBlendFunc(770, 1);
        // Ribbon row spans edge row to edge row+1, so both offset arrays need at least four
        // entries. Adjacent ribbons share an edge with matching position and alpha.
        for (int row = 0; row < 3; row++) {
            // 8 is GL_QUAD_STRIP. Each step adds one vertex per edge, so 17 steps give 16 quads.
            GL11.glBegin(8);
            for (int i = 0; i <= segments; i++) {
                float t = (float) i / (float) segments;
                // Sway grows with t squared, bending the tail more towards its tip. Width goes
                // linearly from headHalf to tailHalf, and alpha falls as (1-t)^1.3, reaching 0 at
                // the tip.
                float curveWeight = t * t;
                float along = lengthDeg * t;
                float sway = curveDeg * curveWeight;
                float headDepth = headHalf + (tailHalf - headHalf) * t;
                float a = alpha * (float) Math.pow(1.0F - t, 1.3);
                float[] side0 = renderAltAzScratch;
                cometTailPointInto(headAz, headAlt, tiltRad, along,
                        sway + headDepth * rows[row], side0);
                float s0Az = side0[0];
                float s0Alt = side0[1];
                // This reuses side0, so the first edge's az and alt must be copied out before this
                // call.
                cometTailPointInto(headAz, headAlt, tiltRad, along,
                        sway + headDepth * rows[row + 1], side0);
                float s1Az = side0[0];
                float s1Alt = side0[1];
                float tailEdgeVisibility = pointVisibility(s0Alt) * celestialOcclusion(s0Az, s0Alt, false);
                float tailEdge1Visibility = pointVisibility(s1Alt) * celestialOcclusion(s1Az, s1Alt, false);
                float[] point = renderVecScratch;
                float[] point1 = renderVecScratch2;
                skyPointApparentInto(s0Az, s0Alt, point);
                skyPointApparentInto(s1Az, s1Alt, point1);
                float rowAlpha0 = a * rowAlpha[row];
                float rowAlpha1 = a * rowAlpha[row + 1];
                GL11.glColor4f(r, g, b, rowAlpha0 * tailEdgeVisibility);
                GL11.glVertex3f(point[0], point[1], point[2]);
                GL11.glColor4f(r, g, b, rowAlpha1 * tailEdge1Visibility);
                GL11.glVertex3f(point1[0], point1[1], point1[2]);
            }
            GL11.glEnd();
        }
    }

    private static float saturnRing(long time) {
        double days = time / 24000.0;
        // The absolute value gives a 0..1 ring term that repeats every 5384 days.
        return (float) Math.abs(Math.sin(days * Math.PI / 5384.0));
    }

    private static float uranusMagnitude(long time) {
        float opp = (float) Math.sin(Math.toRadians(planetDelta(time, 370, 141.0f) * 0.5));
        // Ranges from 5.88 at conjunction to 5.33 at delta 180.
        return 5.88f - 0.55f * opp;
    }

    private static float saturnMagnitude(long time) {
        float opp = (float) Math.sin(Math.toRadians(planetDelta(time, 378, 310.0f) * 0.5));
        // Ranges from 1.5 with a zero ring term at conjunction to -0.5 with a full ring term at
        // delta 180.
        return 1.5f - 1.2f * saturnRing(time) - 0.8f * opp;
    }

    private static float saturnBrightness(long time) {
        return 0.45f + 0.4f * saturnRing(time);
    }

    private static float sunEclipticLon(long time) {
        double days = time / 24000.0;
        double sunLon = 280.0 + days * 360.0 / 365.0;
        // The double modulo keeps the result in [0, 360) for negative time. Example: day 365 gives
        // 280 + 360 = 640, returned as 280.
        return (float) (((sunLon % 360.0) + 360.0) % 360.0);
    }

    private static float planetCulm(long time, float delta) {
        // culm = 30 + asin(sin e * sin(L_sun + delta)) (deterministic)
        double trueLon = Math.toRadians(sunEclipticLon(time) + delta);
        double e = Math.toRadians(23.44f);
        double dec = Math.toDegrees(Math.asin(Math.sin(e) * Math.sin(trueLon)));
        // Declination stays within plus or minus 23.44, so the culmination ranges from 6.56 to
        // 53.44 degrees.
        return 30.0f + (float) dec;
    }

    private static float planetDelta(long time, int period, float off) {
        // Angle from the sun, advancing by 360 degrees per synodic period.
        double days = ((double) time + frameGeometryPartialTicks) / 24000.0;
        double delta = (off + days * 360.0 / period) % 360.0;
        if (period == 780) {
            // Near delta 180 the slope of delta - 12*tanh((delta-180)/7) is 1 - 12/7, which is
            // negative, so delta runs backward for a stretch around opposition. Far from 180 the
            // shift settles towards plus or minus 12 degrees. Example: delta 187 gives 187 -
            // 12*tanh(1), about 177.9.
            double signed = ((delta - 180.0) % 360.0 + 540.0) % 360.0 - 180.0; // [-180,180)
            double x = signed / 7.0;
            delta -= 12.0 * Math.tanh(x); // 0 at the centre: continuous, no snap
        }
        return (float) (((delta % 360.0) + 360.0) % 360.0);
    }

    private static float planetAlpha(long time, int period, float off, float widthPow) {
        float delta = planetDelta(time, period, off);
        float opp = (float) Math.pow(Math.sin(Math.toRadians(delta * 0.5)), widthPow);
        // opp is sin(delta/2)^widthPow, which is 0 at conjunction and 1 at delta 180. At or below
        // 0.06 the planet is dropped before any altitude work.
        if (opp <= 0.06f) return 0.0f;
        float theta = sunTheta(time) + delta;
        float alt = bodyAltAzElevation(theta, planetCulm(time, delta))
                + planetScatter(time, period, off);
        if (alt < 0.0f) return 0.0f;
        float mag;
        if (period == 780) mag = marsMagnitude(time);
        else if (period == 378) mag = saturnMagnitude(time);
        else if (period == 370) mag = uranusMagnitude(time);
        else mag = jupiterMagnitude(time);
        return opp * SkyVisibility.stellarTwilight(frameSunElevation, mag);
    }

    private void renderPlanet(long time, int period, float off, float alpha, float haloSize, float size,
                              float r, float g, float b) {
        float delta = planetDelta(time, period, off);
        float theta = sunTheta(time);
        float[] aa = renderBodyAltAz(theta + delta, planetCulm(time, delta));
        float az = aa[0];
        float alt = aa[1] + planetScatter(time, period, off);
        if (alt < 0.0f) return;
        alpha *= celestialOcclusion(az, alt, true);
        if (alpha <= 0.01f) return;
        // Faint halo plus a brighter, slightly whitened core.
        softGlow(az, alt, haloSize, r, g, b, 0.30f * alpha);
        // The core is whitened by 0.15 per channel, clamped to 1.
        softGlow(az, alt, size, Math.min(1.0f, r + 0.15f),
            Math.min(1.0f, g + 0.15f), Math.min(1.0f, b + 0.15f), 0.9f * alpha);
    }

    private static void vestaAltAzInto(VestaEphemeris.State state, long time, float partialTicks, float[] out) {
        double lambda = Math.toRadians(state.getEclipticLongitudeDegrees());
        double beta = Math.toRadians(state.getEclipticLatitudeDegrees());
        double epsilon = Math.toRadians(23.44f);
        double cosBeta = Math.cos(beta);
        double x = cosBeta * Math.cos(lambda);
        // Rotates ecliptic coordinates into equatorial ones about the x axis by the 23.44-degree
        // obliquity.
        double y = cosBeta * Math.sin(lambda) * Math.cos(epsilon) - Math.sin(beta) * Math.sin(epsilon);
        double z = cosBeta * Math.sin(lambda) * Math.sin(epsilon) + Math.sin(beta) * Math.cos(epsilon);
        double rightAscension = Math.toDegrees(Math.atan2(y, x));
        if (rightAscension < 0.0) {
            rightAscension += 360.0;
        }
        // Clamped because float rounding can push z slightly outside [-1, 1], where asin returns
        // NaN.
        double declination = Math.toDegrees(Math.asin(Math.max(-1.0, Math.min(1.0, z))));
        // Polar distance: declination 90 maps to 0 degrees from POLE_VEC.
        float dist = (float) (90.0 - declination);
        float pa = (float) (rightAscension - 165.93166);
        dipperVecInto(dist, pa, siderealPhi(time, partialTicks), POLE_VEC, POLE_E1, POLE_E2, out);
        float wx = out[0];
        float wy = out[1];
        float wz = out[2];
        // Copied to locals first because out is both the world-vector input and the az/alt output.
        // Azimuth is atan2(-x, z) and altitude asin(y), the convention heliacalVisibility inverts.
        out[0] = (float) Math.toDegrees(Math.atan2(-wx, wz));
        out[1] = (float) Math.toDegrees(Math.asin(Math.max(-1.0f, Math.min(1.0f, wy))));
    }

    private float vestaVisibility(VestaEphemeris.State state, long time, float partialTicks, float skyBrightness) {
        if (state == null || !state.isPotentiallyVisible()) {
            return 0.0f;
        }
        float[] altAz = renderVecScratch2;
        vestaAltAzInto(state, time, partialTicks, altAz);
        float az = altAz[0];
        float alt = altAz[1];
        if (alt < 0.0f) {
            return 0.0f;
        }
        float magnitude = (float) state.getMagnitude();
        return starVisibility(az, alt, magnitude, skyBrightness)
                * celestialOcclusion(az, alt, false);
    }

    /**
     * state must be non-null; only vestaVisibility checks it.
     */
    private void renderVesta(VestaEphemeris.State state, long time, float partialTicks, float alpha) {
        vestaAltAzInto(state, time, partialTicks, renderVecScratch2);
        magnitudeStar(renderVecScratch2[0], renderVecScratch2[1], (float) state.getMagnitude(),
                1.0f, 0.94f, 0.84f, alpha);
    }

    private static float seasonalGeometryMask(long t, float off, float culm, float slackDeg) {
        float delta = planetDelta(t, 365, off);
        float alt = bodyAltAzElevation(sunTheta(t) + delta, culm);
        // This is a hard 0/1 cut at slackDeg with no fade.
        return alt < slackDeg ? 0.0f : 1.0f;
    }

    /**
     * Heliacal-rise gate: fades a body out as it nears the sun, using its apparent
     * (refraction-lifted) direction and a magnitude-dependent separation cutoff.
     */
    private static float heliacalVisibility(float az, float alt, float mag) {
        double a = Math.toRadians(az), e = Math.toRadians(apparentElevation(alt));
        float ce = (float) Math.cos(e);
        float x = (float) -Math.sin(a) * ce;
        float y = (float) Math.sin(e);
        return heliacalVisibilityFromApparentDirection(x, y, mag);
    }

    private static float heliacalVisibilityFromApparentDirection(float x, float y, float mag) {
        // Only x and y enter the dot product. The sun direction is taken as the negation of the
        // cached moon direction.
        float dotSun = -(x * frameMoonDirX + y * frameMoonDirY);
        if (dotSun <= HELIACAL_FAR_COS) return 1.0f;
        // Separation cutoff in degrees, clamped to [10, 30], with a 4 degree fade.
        float far = Math.max(10.0f, Math.min(30.0f, 12.0f + 3.0f * mag));
        float sep = (float) Math.toDegrees(Math.acos(Math.max(-1.0f, Math.min(1.0f, dotSun))));
        return smoothStep(far, far + 4.0f, sep);
    }

    private static float backgroundHeliacal(float x, float y, float mag, float hotFar, float hotNear) {
        float dotSun = -(x * frameMoonDirX + y * frameMoonDirY);
        // hotFar and hotNear are cosine thresholds. At or below hotFar the body is fully visible,
        // at or above hotNear it is hidden, and only the band between uses the magnitude cutoff.
        if (dotSun <= HELIACAL_FAR_COS || dotSun <= hotFar) return 1.0f;
        if (dotSun >= hotNear) return 0.0f;
        return heliacalVisibilityFromApparentDirection(x, y, mag);
    }

    private static float seasonalBodyAlpha(long t, float off, float culm, float slackDeg, float mag) {
        // Period 365 moves a fixed star once around relative to the sun per year.
        float delta = planetDelta(t, 365, off);
        // Writes the static altAzScratch, so calls must not interleave.
        bodyAltAzInto(sunTheta(t) + delta, culm, altAzScratch);
        float alt = altAzScratch[1];
        if (alt < slackDeg) {
            return 0.0f;
        }
        float heliacal = heliacalVisibility(altAzScratch[0], alt, mag);
        return heliacal * SkyVisibility.stellarTwilight(frameSunElevation, mag) * magToAlpha(mag);
    }

    private static float brightestMemberGate(float geometryAlpha, float mag) {
        return geometryAlpha * SkyVisibility.stellarTwilight(frameSunElevation, mag);
    }

    private static float siriusAlpha(long t) {
        return seasonalBodyAlpha(t, 178.7128f, 13.2839f, 0.0f, -1.46f);
    }

    private void renderSirius(float alpha, long time, float partialTicks) {
        float delta = planetDelta(time, 365, 178.7128f);
        float theta = sunTheta(time);
        float[] aa = renderBodyAltAz(theta + delta, 13.2839f);
        float az = aa[0];
        float alt = aa[1];
        if (alt < 0.0f) return;
        alpha *= celestialOcclusion(az, alt, true);
        if (alpha <= 0.01f) return;
        float r = 0.90f, g = 0.93f, b = 0.93f;
        float glow = alpha;
        float mag = -1.46f;
        float sz = starSize(mag);
        // The halo is 1.33 times and the core 0.45 times the magnitude-based size. The offset and
        // culmination must stay equal to those in siriusAlpha, as with each star's render and
        // alpha pair.
        softGlow(az, alt, sz * 1.33f, r, g, b, 0.32f * glow, true);
        softGlow(az, alt, sz * 0.45f,
                Math.min(1.0f, r + 0.10f),
                1.0f,
                Math.min(1.0f, b + 0.10f), 0.95f * glow, true);
    }

    private static float arcturusAlpha(long t) {
        return seasonalBodyAlpha(t, 66.0847f, 49.1824f, 0.0f, -0.05f);
    }

    private void renderArcturus(float alpha, long time) {
        float delta = planetDelta(time, 365, 66.0847f);
        float theta = sunTheta(time);
        float[] aa = renderBodyAltAz(theta + delta, 49.1824f);
        float az = aa[0];
        float alt = aa[1];
        if (alt < 0.0f) return;
        alpha *= celestialOcclusion(az, alt, true);
        if (alpha <= 0.01f) return;
        float glow = alpha;
        float mag = -0.05f;
        float sz = starSize(mag);
        softGlow(az, alt, sz * 1.33f, 1.00f, 0.71f, 0.40f, 0.30f * glow, true);
        softGlow(az, alt, sz * 0.45f, 1.00f, 0.82f, 0.56f, 0.93f * glow, true);
    }

    private static float vegaAlpha(long t) {
        return seasonalBodyAlpha(t, 0.7653f, 68.7837f, 0.0f, 0.03f);
    }

    private void renderVega(float alpha, long time, float skyBrightness) {
        float delta = planetDelta(time, 365, 0.7653f);
        float theta = sunTheta(time);
        float[] aa = renderBodyAltAz(theta + delta, 68.7837f);
        float az = aa[0];
        float alt = aa[1];
        if (alt < 0.0f) return;
        alpha *= celestialOcclusion(az, alt, true);
        if (alpha <= 0.01f) return;
        float glow = alpha;
        float mag = 0.03f;
        float sz = starSize(mag);
        softGlow(az, alt, sz * 1.33f, 0.80f, 0.88f, 1.00f, 0.30f * glow, true);
        softGlow(az, alt, sz * 0.45f, 0.92f, 0.95f, 1.00f, 0.93f * glow, true);
    }

    private static float altairAlpha(long t) {
        return seasonalBodyAlpha(t, 342.3042f, 38.8683f, 0.0f, 0.77f);
    }

    private void renderAltair(float alpha, long time) {
        float delta = planetDelta(time, 365, 342.3042f);
        float theta = sunTheta(time);
        float[] aa = renderBodyAltAz(theta + delta, 38.8683f);
        float az = aa[0];
        float alt = aa[1];
        if (alt < 0.0f) return;
        alpha *= celestialOcclusion(az, alt, true);
        if (alpha <= 0.01f) return;
        float glow = alpha;
        float mag = 0.77f;
        float sz = starSize(mag);
        softGlow(az, alt, sz * 1.33f, 0.97f, 0.96f, 0.92f, 0.30f * glow, true);
        softGlow(az, alt, sz * 0.45f, 1.00f, 0.99f, 0.96f, 0.93f * glow, true);
    }

    private static float spicaFactor(long time) {
        double days = ((double) time + frameGeometryPartialTicks) / 24000.0;
        double dMag = 0.98 - 0.02 * Math.cos(4.0 * Math.PI * days / 4.0145);
        // dMag runs from 0.96 to 1.00 with two cycles per 4.0145 days. The factor is the flux
        // ratio against the 0.97 base; dMag 1.00 gives 10^-0.012, about 0.973.
        return (float) Math.pow(10.0, -0.4 * (dMag - 0.97f));
    }

    private static float spicaMagnitude(long time) {
        return magnitudeFromFactor(0.97f, spicaFactor(time));
    }

    private static float spicaAlpha(long t) {
        return seasonalBodyAlpha(t, 78.7018f, 18.8387f, 0.0f, spicaMagnitude(t));
    }

    private void renderSpica(float alpha, long time) {
        float delta = planetDelta(time, 365, 78.7018f);
        float theta = sunTheta(time);
        float[] aa = renderBodyAltAz(theta + delta, 18.8387f);
        float az = aa[0];
        float alt = aa[1];
        if (alt < 0.0f) return;
        alpha *= celestialOcclusion(az, alt, true);
        if (alpha <= 0.01f) return;
        float glow = alpha;
        float mag = spicaMagnitude(time);
        float sz = starSize(mag);
        softGlow(az, alt, sz * 1.33f, 0.68f, 0.80f, 1.00f, 0.30f * glow, true);
        softGlow(az, alt, sz * 0.45f, 0.83f, 0.90f, 1.00f, 0.93f * glow, true);
    }

    private static float antaresFactor(long time) {
        double days = ((double) time + frameGeometryPartialTicks) / 24000.0;
        double dMag = 1.00
                + 0.075 * Math.sin(2.0 * Math.PI * days / 2180.0 + 0.6)
                + 0.025 * Math.sin(2.0 * Math.PI * days / 417.0 + 2.0);
        // The clamp bounds the flux ratio against the 0.91 base; dMag 1.10 gives about 0.84.
        dMag = Math.max(0.90, Math.min(1.10, dMag));
        return (float) Math.pow(10.0, -0.4 * (dMag - 0.91f));
    }

    private static float antaresMagnitude(long time) {
        return magnitudeFromFactor(0.91f, antaresFactor(time));
    }

    private static float antaresAlpha(long t) {
        return seasonalBodyAlpha(t, 32.6481f, 3.5680f, 0.0f, antaresMagnitude(t));
    }

    private void renderAntares(float alpha, long time) {
        float delta = planetDelta(time, 365, 32.6481f);
        float theta = sunTheta(time);
        float[] aa = renderBodyAltAz(theta + delta, 3.5680f);
        float az = aa[0];
        float alt = aa[1];
        if (alt < 0.0f) return;
        alpha *= celestialOcclusion(az, alt, true);
        if (alpha <= 0.01f) return;
        float glow = alpha;
        float mag = antaresMagnitude(time);
        float sz = starSize(mag);
        softGlow(az, alt, sz * 1.33f, 1.00f, 0.50f, 0.30f, 0.30f * glow, true);
        softGlow(az, alt, sz * 0.45f, 1.00f, 0.68f, 0.42f, 0.93f * glow, true);
    }

    private static float leoEpsilonFactor(long time) {
        double days = ((double) time + frameGeometryPartialTicks) / 24000.0;
        double dMag = 0.006 * Math.sin(2.0 * Math.PI * days / 53.0)
                + 0.004 * Math.sin(2.0 * Math.PI * days / 127.0 + 1.3);
        // Limits the factor to about 0.991 to 1.009.
        dMag = Math.max(-0.010, Math.min(0.010, dMag));
        return (float) Math.pow(10.0, -0.4 * dMag);
    }

    private static float gammaCasFactor(long time) {
        double days = ((double) time + frameGeometryPartialTicks) / 24000.0;
        double dMag = 0.010 * Math.sin(2.0 * Math.PI * days / 63.0 + 0.5)
                + 0.005 * Math.sin(2.0 * Math.PI * days / 83.0 + 2.0);
        // Unclamped, but the two terms can total at most 0.015 magnitudes.
        return (float) Math.pow(10.0, -0.4 * dMag);
    }

    private static float denebFactor(long time) {
        double days = ((double) time + frameGeometryPartialTicks) / 24000.0;
        // floor keeps the slot correct for negative days. Neighbouring slots are checked too
        // because the jitter can move a pulse start across a slot boundary: slot+1 can begin as
        // early as slot*110 + 105, inside the current slot. The first slot whose 48-day window
        // contains the day wins.
        long slot = (long) Math.floor(days / 110.0);
        long base = 0;
        double age = -1.0;
        // Pulses start roughly every 110 days (jittered by +-5 days) and last 48 days.
        for (int i = -1; i <= 1; i++) {
            long candidate = slot + i;
            long candidateHash = denebPulseHash(candidate);
            // Sixteen hash bits are mapped to [-5, 5] days. The phase below uses a different bit
            // range, so jitter and phase vary independently.
            double offset = ((candidateHash >>> 11) & 0xFFFFL) * (10.0 / 65535.0) - 5.0;
            double candidateAge = days - (candidate * 110.0 + offset);
            if (candidateAge >= 0.0 && candidateAge < 48.0) {
                base = candidateHash;
                age = candidateAge;
                break;
            }
        }
        if (age < 0.0) return 1.0f;
        // Smoothstep attack over the first 2 days of a pulse. Example: age 1 gives t 0.5 and
        // attack 0.5.
        double t = Math.min(1.0, age / 2.0);
        double attack = t * t * (3.0 - 2.0 * t);
        double settle = 1.0;
        // Over the last 12 days the settle term fades to 0 at age 48, so the pulse ends without a
        // jump back to factor 1.
        if (age > 36.0) {
            t = Math.max(0.0, (48.0 - age) / 12.0);
            settle = t * t * (3.0 - 2.0 * t);
        }
        double decay = attack * Math.exp(-age / 26.0) * settle;
        double phase = ((base >>> 29) & 0xFFFFL) * (2.0 * Math.PI / 65535.0);
        // The peak swing is 0.04 magnitudes, oscillating with an 11.7-day period under a 26-day
        // exponential decay.
        double signedFactor = 0.04 * decay * Math.sin(2.0 * Math.PI * age / 11.7 + phase);
        return (float) Math.pow(10.0, -0.4 * signedFactor);
    }

    /**
     * Mixes the slot index so neighbouring slots get unrelated jitter and phase bits. The same
     * slot always yields the same value, so pulses depend only on world time.
     */
    private static long denebPulseHash(long x) {
        x += 0x9E3779B97F4A7C15L;
        x = (x ^ (x >>> 30)) * 0xBF58476D1CE4E5B9L;
        x = (x ^ (x >>> 27)) * 0x94D049BB133111EBL;
        return x ^ (x >>> 31);
    }

    private static float almaazFactor(long time) {
        double period = 9892.0;
        double days = time / 24000.0;
        double ph = days + 5641.0;
        ph = ((ph % period) + period) % period;
        // edge is the distance in days to the nearest eclipse centre at phase 0. Depth is the full
        // 0.83 within 175 days and ramps linearly to 0 at 355. Example: edge 265 gives depth
        // 0.415, and full depth dims to about 0.47.
        double edge = Math.min(ph, period - ph);
        double depth;
        if (edge >= 355.0) depth = 0.0;
        else if (edge <= 175.0) depth = 0.83;
        else depth = 0.83 * (355.0 - edge) / 180.0;
        return (float) Math.pow(10.0, -0.4 * depth);
    }

    private static final float[] POLE_VEC;
    private static final float[] POLE_E1;
    private static final float[] POLE_E2;

    private static float[] dipperVec(float distDeg, float pa, float phi,
                                     float[] w, float[] e1, float[] e2) {
        // Allocates on every call; dipperVecInto avoids this.
        float[] out = new float[3];
        dipperVecInto(distDeg, pa, phi, w, e1, e2, out);
        return out;
    }

    /** {@link #dipperVec} writing into a caller-owned 3-float buffer (no
     * allocation): the point distDeg degrees from the pole {@code w}, at
     * angle pa + phi in the frame spanned by e1 and e2. */
    private static void dipperVecInto(float distDeg, float pa, float phi,
                                      float[] w, float[] e1, float[] e2, float[] out) {
        double d = Math.toRadians(distDeg);
        double ang = Math.toRadians(pa + phi);
        float cd = (float) Math.cos(d), sd = (float) Math.sin(d);
        float ca = (float) Math.cos(ang), sa = (float) Math.sin(ang);
        // The result has unit length only when w, e1 and e2 are orthonormal.
        out[0] = cd * w[0] + sd * (ca * e1[0] + sa * e2[0]);
        out[1] = cd * w[1] + sd * (ca * e1[1] + sa * e2[1]);
        out[2] = cd * w[2] + sd * (ca * e1[2] + sa * e2[2]);
    }

}
