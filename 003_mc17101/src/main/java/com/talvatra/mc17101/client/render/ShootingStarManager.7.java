package com.talvatra.mc17101.client.render;

import com.talvatra.mc17101.util.SkyVisibility;
import cpw.mods.fml.relauncher.Side;
import cpw.mods.fml.relauncher.SideOnly;
import java.util.Random;

import net.minecraft.client.Minecraft;
import org.lwjgl.opengl.GL11;

@SideOnly(Side.CLIENT)
public final class ShootingStarManager {

    // ── Circle vertex tables for soft disc rendering ──────────────────────
    private static final float[] FAN_COS  = new float[21];
    private static final float[] FAN_SIN  = new float[21];

    /**
     * Reused to avoid allocating every frame. Its contents are only valid until the next write.
     */
    private final float[] renderVecScratch = new float[3];
    private static double frameRenderTime;
    private static float frameSunElevation;
    private static boolean frameSunMoonEnabled;
    private static float frameMoonDirX;
    private static float frameMoonDirY;

    // ── Comet state ───────────────────────────────────────────────────────
    private long  cometSeed;
    private float cometPhase;
    /**
     * Long.MIN_VALUE differs from the default seed of 0, so the first render always builds the
     * parameters.
     */
    private long  builtCometSeed = Long.MIN_VALUE;
    private float cometBasePa;
    private float cometBaseDec;
    private float cometDriftPa;
    private float cometDriftDec;
    private float cometTrajPa;
    private float cometTrajDec;
    private float lastCometAz;
    private float lastCometEl;
    private boolean cometDrawnForTest;

    // Atmosphere lookup tables, indexed by the sine of the elevation.
    private static float[] atmoRefraction;
    private static float[] atmoYElevation;
    private static float[] atmoYSinApparent;
    private static float[] atmoYExtinction;

    private static final float[] POLE_VEC;
    private static final float[] POLE_E1;
    private static final float[] POLE_E2;

    private static float polarisAlpha(long worldTime) {
        // Twilight fade and magnitude-derived brightness, as for other stars.
        float mag = polarisMagnitude(worldTime);
        return SkyVisibility.stellarTwilight(frameSunElevation, mag)
                * magToAlpha(mag);
    }

    /**
     * Tail angle measured from local up toward decreasing azimuth, matching tiltRad in
     * cometTailPointInto. It is the tangent-plane projection of (frameMoonDirX, frameMoonDirY, 0)
     * at the comet's direction. If that vector is zero or parallel to the comet's direction,
     * atan2(0, 0) gives 0 and the tail points straight up.
     */
    private static float cometTailTilt(float az, float el) {
        double azR = Math.toRadians(az);
        double elR = Math.toRadians(el);
        float sinAz = (float) Math.sin(azR);
        float cosAz = (float) Math.cos(azR);
        float sinEl = (float) Math.sin(elR);
        float cosEl = (float) Math.cos(elR);

        float cx = -sinAz * cosEl;
        float cy = sinEl;
        float cz = cosAz * cosEl;

        float sx = -frameMoonDirX;
        float sy = -frameMoonDirY;

        float dotcs = cx * sx + cy * sy;
        float tx = -sx + dotcs * cx;
        float ty = -sy + dotcs * cy;
        float tz = dotcs * cz;

        float dirEl = tx * (sinAz * sinEl)
                + ty * cosEl
                + tz * (-cosAz * sinEl);
        float dirAz = tx * -cosAz + tz * -sinAz;
        return (float) Math.atan2(dirAz, dirEl);
    }

    /**
     * Phase is clamped to [-1, 1]. Brightness is 1 at 0, 0 at ±1, and about 0.707 at ±0.5.
     */
    private static float cometBrightness(float phase) {
        float p = Math.max(-1.0F, Math.min(1.0F, phase));
        return (float) Math.max(0.0, Math.cos(p * Math.PI / 2.0));
    }

    private void renderComet(float partialTicks, float skyAlpha) {
        // Parameters are rebuilt only when the seed changes. The nextFloat calls must keep their
        // order, or every existing seed yields a different comet.
        if (builtCometSeed != cometSeed) {
            Random r = new Random(cometSeed);
            // Base position angle and declination of the comet.
            cometBasePa = r.nextFloat() * 360.0F;
            cometBaseDec = 20.0F + r.nextFloat() * 40.0F;
            // Small drift over the course of one night.
            cometDriftPa = (r.nextFloat() - 0.5F) * 5.0F;
            cometDriftDec = (r.nextFloat() - 0.5F) * 2.5F;
            // Path followed across the comet's whole phase.
            cometTrajPa = (r.nextFloat() - 0.5F) * 36.0F;
            cometTrajDec = (r.nextFloat() - 0.5F) * 18.0F;
            builtCometSeed = cometSeed;
        }

        long worldTime = Minecraft.func_71410_x().field_71441_e.func_72820_D();
        double renderTime = (double) worldTime + partialTicks;
        // Java's % keeps the sign, so a negative world time is folded back into 0..24000.
        double timeOfDay = renderTime % 24000.0;
        if (timeOfDay < 0.0) {
            timeOfDay += 24000.0;
        }

        // Fraction of the night elapsed, from dusk to dawn.
        float nf = Math.max(0.0F,
                Math.min(1.0F, (float) ((timeOfDay - 12_400.0) / 11_200.0)));
        float pa = cometBasePa
                + cometTrajPa * cometPhase
                + cometDriftPa * nf;
        // Clamped so the polar distance 90 - dec stays at least 5 degrees.
        float dec = Math.max(-85.0F, Math.min(
                85.0F,
                cometBaseDec
                        + cometTrajDec * cometPhase
                        + cometDriftDec * nf));
        // The shared scratch array is overwritten by the next user, so az and el are read out of
        // it immediately below.
        float[] comet = renderVecScratch;
        dipperVecInto(90.0F - dec, pa, siderealPhi(worldTime, partialTicks),
                POLE_VEC, POLE_E1, POLE_E2, comet);
        // Inverts the convention (x, y, z) = (-sin az cos el, sin el, cos az cos el). y is clamped
        // so rounding cannot push asin outside its domain.
        float az = (float) Math.toDegrees(Math.atan2(-comet[0], comet[2]));
        float el = (float) Math.toDegrees(Math.asin(
                Math.max(-1.0F, Math.min(1.0F, comet[1]))));
        // Recorded before the horizon and visibility exits, so these keep the computed position
        // even when nothing is drawn.
        lastCometAz = az;
        lastCometEl = el;
        cometDrawnForTest = true;
        if (el <= 0.0F) {
            return;
        }
        float tilt = cometTailTilt(az, el);
        // Only the coma is masked by the sun and moon discs. The early exit depends on the tails,
        // so the coma is also skipped whenever the tails are.
        float comaVis = skyAlpha
                * celestialOcclusion(az, el, true)
                * cometWeatherWeight(el);
        float tailVis = skyAlpha * cometWeatherWeight(el);
        if (tailVis <= 0.01F) {
            return;
        }
        // The second tail is rotated 16 degrees from the first.
        float secondTailOffset = (float) Math.toRadians(16.0);
        renderCometTail(az, el, tilt, 34.0F, 1.0F, 5.0F,
                0.55F, 0.75F, 1.0F, 0.40F * tailVis, 0.0F);
        renderCometTail(az, el, tilt + secondTailOffset, 28.0F,
                1.8F, 16.0F, 1.0F, 0.95F, 0.82F, 0.22F * tailVis, 7.0F);
        // Coma drawn over the tails, from a wide faint halo to a bright core.
        softGlow(az, el, 4.5F, 0.55F, 1.0F, 0.70F, 0.30F * comaVis);
        softGlow(az, el, 2.2F, 0.80F, 1.0F, 0.85F, 0.55F * comaVis);
        softGlow(az, el, 0.9F, 1.00F, 1.0F, 1.00F, 0.95F * comaVis);
    }

    /**
     * Linear from 0 at the horizon to 1 at 5 degrees. For example, 2.5 degrees gives 0.5.
     */
    private static float horizonVisibility(float elevationDeg) {
        return Math.max(0.0F, Math.min(1.0F, elevationDeg / 5.0F));
    }

    private static float lowAltitudeExtinction(float apparentElevationDeg) {
        float excessAirmass = Math.max(0.0F,
                airmass(apparentElevationDeg) - 1.0F);
        // 1 at airmass 1. At airmass 2 it is 10^-0.056, about 0.88.
        return (float) Math.pow(10.0, (double) -0.056F * excessAirmass);
    }

    // Fade point-like sky details as atmosphere approaches the horizon.
    private static float pointVisibility(float geometricElevationDeg) {
        return pointVisibility(
                geometricElevationDeg,
                apparentElevation(geometricElevationDeg));
    }

    private static float pointVisibility(float geometricElevationDeg,
            float apparentElevationDeg) {
        return horizonVisibility(geometricElevationDeg)
                * lowAltitudeExtinction(apparentElevationDeg);
    }

    // Fill one diffuse-sky vertex at its refracted position and return its
    // visibility: a smooth fade up to fullHorizonDeg of geometric elevation,
    // times atmospheric extinction and sun/moon occlusion.
    private static float diffuseSkyVertexInto(float x, float y, float z,
            float fullHorizonDeg, float[] out) {
        // Below the horizon the vertex stays unrefracted and is invisible.
        if (y <= 0.0F) {
            out[0] = x * 300.0F;
            out[1] = y * 300.0F;
            out[2] = z * 300.0F;
            return 0.0F;
        }

        if (atmoRefraction == null) {
            buildAtmosphereTables();
        }
        // Tables are indexed by y in 4096 steps. For example, y = 0.5 gives index 2048 with
        // fraction 0. y = 1 would give index 4096, so it is clamped to 4095 with fraction 1.0.
        float atmoPos = Math.min(1.0F, y) * 4096.0F;
        int atmoIndex = (int) atmoPos;
        if (atmoIndex >= 4096) {
            atmoIndex = 4095;
        }
        float atmoFrac = atmoPos - atmoIndex;
        float geometricEl = atmoLookup(atmoYElevation, atmoIndex, atmoFrac);
        float apparentY = atmoLookup(atmoYSinApparent, atmoIndex, atmoFrac);
        float horizontal = (float) Math.sqrt(x * x + z * z);
        float apparentHorizontal = (float) Math.sqrt(
                Math.max(0.0F, 1.0F - apparentY * apparentY));
        // Rescales x and z so the refracted point stays unit length with its new y. Near the
        // zenith the horizontal part vanishes, so it becomes zero instead of dividing by almost
        // nothing.
        float scale = horizontal > 1.0e-4F ? apparentHorizontal / horizontal : 0.0F;
        float apparentX = horizontal > 1.0e-4F ? x * scale : 0.0F;
        float apparentZ = horizontal > 1.0e-4F ? z * scale : 0.0F;

        out[0] = apparentX * 300.0F;
        out[1] = apparentY * 300.0F;
        out[2] = apparentZ * 300.0F;

        float horizon = smoothStep(0.0F, fullHorizonDeg, geometricEl);
        return horizon
                * atmoLookup(atmoYExtinction, atmoIndex, atmoFrac)
                * celestialOcclusionFromApparentDirection(
                        apparentX, apparentY, false);
    }

    // Fast deterministic scintillation. Lower stars receive more atmospheric
    // path, so turbulence grows toward the horizon. The amplitude is capped.
    private static float starScintillation(float azimuthDeg,
            float apparentElevationDeg) {
        // Elevation is floored at 1 degree to keep airmass finite. Amplitude is 0.008 at airmass 1
        // and reaches the 0.22 cap near airmass 18.7. The churn weights sum to 1, so the factor
        // stays within 1 ± 0.22.
        float path = airmass(Math.max(1.0F, apparentElevationDeg));
        float amplitude = Math.min(
                0.22F, 0.008F + 0.012F * (path - 1.0F));
        double t = frameRenderTime;
        double az = Math.toRadians(azimuthDeg);
        float horizontal = (float) Math.cos(
                Math.toRadians(apparentElevationDeg));
        // The phase depends only on the sky direction, so each point twinkles out of step with its
        // neighbours while staying deterministic.
        float phase = horizontal * (11.0F * (float) Math.sin(az)
                + 7.0F * (float) Math.cos(az))
                + apparentElevationDeg * 0.17F;
        float churn = 0.50F * (float) Math.sin(t * 0.85F + phase)
                + 0.30F * (float) Math.sin(t * 1.73F + phase * 1.91F + 1.7F)
                + 0.20F * (float) Math.sin(t * 2.81F + phase * 0.73F + 4.1F);
        return Math.max(0.65F, 1.0F + amplitude * churn);
    }

    // Chromatic scintillation: a cheap opposite-sign R/B modulation that
    // grows with airmass and is suppressed for faint points.
    private static float chromaticScintillation(float azimuthDeg,
            float apparentElevationDeg, float alpha) {
        float path = airmass(Math.max(1.0F, apparentElevationDeg));
        // Amplitude is 0 at airmass 1 and capped at 0.35 from airmass 8.
        float amplitude = Math.min(0.35F, 0.05F * (path - 1.0F));
        if (amplitude <= 0.0F) {
            return 0.0F;
        }
        // No colour flicker at alpha 0.05 or below. Full effect from 0.30 upward.
        amplitude *= Math.max(0.0F, Math.min(1.0F, (alpha - 0.05F) / 0.25F));
        if (amplitude <= 0.0F) {
            return 0.0F;
        }
        double t = frameRenderTime;
        double az = Math.toRadians(azimuthDeg);
        float horizontal = (float) Math.cos(
                Math.toRadians(apparentElevationDeg));
        float phase = horizontal * (11.0F * (float) Math.sin(az)
                + 7.0F * (float) Math.cos(az))
                + apparentElevationDeg * 0.17F;
        float churn = 0.60F * (float) Math.sin(t * 2.3F + phase * 1.31F + 0.9F)
                + 0.40F * (float) Math.sin(t * 4.1F + phase * 0.67F + 3.3F);
        return amplitude * churn;
    }

    private static void softGlow(float az, float el, float radiusDeg,
            float r, float g, float b, float alpha) {
        softGlow(az, el, radiusDeg, r, g, b, alpha, false);
    }

    // Atmospheric soft glow masked by the sun and moon discs; twinkleAsStar
    // adds star-like desaturation and scintillation.
    private static void softGlow(float az, float el, float radiusDeg,
            float r, float g, float b, float alpha,
            boolean twinkleAsStar) {
        softGlowAtmospheric(
                az, el, radiusDeg, r, g, b, alpha, twinkleAsStar, true);
    }

    private static void softGlowUnoccluded(float az, float el, float radiusDeg,
            float r, float g, float b, float alpha) {
        // Same as softGlow, without the sun/moon disc mask.
        softGlowAtmospheric(az, el, radiusDeg, r, g, b, alpha, false, false);
    }

    private static void softGlowAtmospheric(float az, float el, float radiusDeg,
            float r, float g, float b, float alpha, boolean twinkleAsStar,
            boolean occludeSolidDiscs) {
        softGlowAtmosphericPair(az, el, radiusDeg, alpha, 0.0F, 0.0F,
                r, g, b, twinkleAsStar, occludeSolidDiscs);
    }

    // Project a compound point once: one view-cone test, one vertical
    // fade, one apparent-elevation colour extinction and one scintillation
    // amplitude, so both components stay centred over each other.
    private static void softGlowAtmosphericPair(float az, float el,
            float radiusA, float alphaA, float radiusB, float alphaB,
            float r, float g, float b, boolean twinkleAsStar,
            boolean occludeSolidDiscs) {
        // The single-glow callers pass alphaB = 0, so only component A is drawn.
        if (alphaA <= 0.0F && alphaB <= 0.0F) {
            return;
        }
        // Horizon fade and view-cone test use the geometric elevation. After the reassignment
        // below, reddening, scintillation and drawing all use the apparent one, so this order
        // matters.
        float alpha = horizonVisibility(el);
        if (alpha <= 0.0F) {
            return;
        }
        double azR = Math.toRadians(az);
        double elR = Math.toRadians(el);
        float cosEl = (float) Math.cos(elR);
        // Cheap rejection of points outside the view.
        if (!inViewCone((float) (-Math.sin(azR)) * cosEl,
                (float) Math.sin(elR),
                (float) Math.cos(azR) * cosEl)) {
            return;
        }
        el = apparentElevation(el);
        alpha *= lowAltitudeExtinction(el);
        if (alpha <= 0.0F) {
            return;
        }
        if (twinkleAsStar) {
            // Pull the colour partway towards pure white.
            float desaturate = 0.46F;
            r += (1.0F - r) * desaturate;
            g += (1.0F - g) * desaturate;
            b += (1.0F - b) * desaturate;
        }

        // Applies below 15 degrees apparent. low goes from 0 at 15 degrees to 1 at 0 degrees or
        // below. At 7.5 degrees, redden ≈ 0.22, so green is scaled by 0.89 and blue by 0.78. Red
        // is pushed toward 1.
        if (el < 15.0F) {
            float low = (15.0F - Math.max(0.0F, el)) / 15.0F;
            float redden = (float) Math.pow(low, 2.2);
            r = r + (1.0F - r) * redden;
            g *= 1.0F - 0.50F * redden;
            b *= 1.0F - redden;
        }
        if (twinkleAsStar) {
            alpha *= starScintillation(az, el);
        }
        if (alphaA > 0.0F) {
            atmosphericFan(az, el, radiusA, r, g, b, alphaA * alpha,
                    twinkleAsStar, occludeSolidDiscs);
        }
        if (alphaB > 0.0F) {
            atmosphericFan(az, el, radiusB, r, g, b, alphaB * alpha,
                    twinkleAsStar, occludeSolidDiscs);
        }
    }

    // Apply chromatic scintillation to twinkling points, then draw the glow.
    private static void atmosphericFan(float az, float apparentEl,
            float radiusDeg, float r, float g, float b, float alpha,
            boolean twinkleAsStar, boolean occludeSolidDiscs) {
        if (twinkleAsStar) {
            float chroma = chromaticScintillation(az, apparentEl, alpha);
            if (chroma != 0.0F) {
                // Positive chroma boosts red and cuts blue, and negative does the reverse. Both
                // are capped at 1.
                r = Math.min(1.0F, r * (1.0F + chroma));
                b = Math.min(1.0F, b * (1.0F - chroma));
            }
        }
        drawSoftGlow(az, apparentEl, radiusDeg, r, g, b, alpha,
                occludeSolidDiscs);
    }

    /**
     * No horizon fade, view-cone test, refraction, extinction or reddening. The position is drawn
     * exactly as given.
     */
    private static void softGlowUnrefracted(float az, float el, float radiusDeg,
            float r, float g, float b, float alpha) {
        if (alpha <= 0.0F) {
            return;
        }
        drawSoftGlow(az, el, radiusDeg, r, g, b, alpha, false);
    }

    // Draw an additive soft disc of the given angular radius on the sky
    // sphere, fading from alpha at the centre to zero at the rim.
    private static void drawSoftGlow(float az, float el, float radiusDeg,
            float r, float g, float b, float alpha, boolean occludeSolidDiscs) {
        // The disc mask applies only when the sun and moon are enabled this frame.
        occludeSolidDiscs = occludeSolidDiscs && frameSunMoonEnabled;
        double azR = Math.toRadians(az);
        double elR = Math.toRadians(el);
        float cosEl = (float) Math.cos(elR);
        // Unit look direction (world coord, before final view transform)
        float ux = (float) (-Math.sin(azR) * cosEl);
        float uy = (float) (Math.sin(elR));
        float uz = (float) (Math.cos(azR) * cosEl);

        // Tangent frame: e1 along azimuth direction, e2 up
        float cx = uz, cz = -ux;
        float cMag = (float) Math.sqrt(cx * cx + cz * cz);
        float e1x = cMag > 1e-6F ? cx / cMag : 1.0F;
        float e1z = cMag > 1e-6F ? cz / cMag : 0.0F;
        float e2x = uy * e1z;
        float e2y = uz * e1x - ux * e1z;
        float e2z = -uy * e1x;

        // Alpha falls linearly with radius fraction: 0.75 at the core rim, then 0.5, 0.25 and 0 at
        // the outer edge, matching the simple fan. The extra vertices only exist to sample the
        // disc mask.
        if (occludeSolidDiscs && glowTouchesSolidDisc(ux, uy, radiusDeg)) {
            // Draw a core fan plus rings so the disc mask is sampled at
            // every vertex across the glow.
            int segments = 20;
            int rings = 4;
            float radiusRad = (float) Math.toRadians(radiusDeg);
            float fullCoreFraction = 0.25F;
            // Leaves the blend function additive for whatever is drawn afterwards.
            GL11.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE);
            {
                // Centre core (fractions 0→0.25) as a triangle fan.
                float coreRad = radiusRad * fullCoreFraction;
                float cCr = (float) Math.cos(coreRad);
                float cSr = (float) Math.sin(coreRad);
                GL11.glBegin(GL11.GL_TRIANGLE_FAN);
                float centreAlpha = occludeSolidDiscs
                        ? solidDiscVisibilityFromApparentDirection(ux, uy)
                        : 1.0F;
                GL11.glColor4f(r, g, b, alpha * centreAlpha);
                GL11.glVertex3f(ux * 300.0F, uy * 300.0F, uz * 300.0F);
                for (int s = 0; s <= segments; s++) {
                    float cosB = FAN_COS[s], sinB = FAN_SIN[s];
                    float vx = e1x * cosB + e2x * sinB;
                    float vy = e2y * sinB;
                    float vz = e1z * cosB + e2z * sinB;
                    // Rotates u by the angular radius toward v, so the point stays on the unit
                    // sphere before scaling to the sky radius of 300.
                    float px = ux * cCr + vx * cSr;
                    float py = uy * cCr + vy * cSr;
                    float pz = uz * cCr + vz * cSr;
                    float edgeAlpha = occludeSolidDiscs
                            ? solidDiscVisibilityFromApparentDirection(px, py)
                            : 1.0F;
                    GL11.glColor4f(r, g, b,
                            alpha * (1f - fullCoreFraction) * edgeAlpha);
                    GL11.glVertex3f(px * 300.0F, py * 300.0F, pz * 300.0F);
                }
                GL11.glEnd();
            }
            for (int ring = 1; ring < rings; ring++) {
                float fi = ring       / (float) rings;
                float fo = (ring + 1) / (float) rings;
                float ri = radiusRad * fi;
                float ro = radiusRad * fo;
                float cInner = (float) Math.cos(ri);
                float sInner = (float) Math.sin(ri);
                float cOuter = (float) Math.cos(ro);
                float sOuter = (float) Math.sin(ro);
                GL11.glBegin(GL11.GL_QUAD_STRIP);
                for (int s = 0; s <= segments; s++) {
                    float cosB = FAN_COS[s], sinB = FAN_SIN[s];
                    // Tangent direction for this azimuthal sample
                    float vx = e1x * cosB + e2x * sinB;
                    float vy          = e2y * sinB;
                    float vz = e1z * cosB + e2z * sinB;
                    float innerX = ux * cInner + vx * sInner;
                    float innerY = uy * cInner + vy * sInner;
                    float innerZ = uz * cInner + vz * sInner;
                    float innerAlpha = occludeSolidDiscs
                            ? solidDiscVisibilityFromApparentDirection(
                                    innerX, innerY)
                            : 1.0F;
                    GL11.glColor4f(r, g, b,
                            alpha * (1f - fi) * innerAlpha);
                    GL11.glVertex3f(innerX * 300.0F, innerY * 300.0F, innerZ * 300.0F);
                    float outerX = ux * cOuter + vx * sOuter;
                    float outerY = uy * cOuter + vy * sOuter;
                    float outerZ = uz * cOuter + vz * sOuter;
                    float outerAlpha = occludeSolidDiscs
                            ? solidDiscVisibilityFromApparentDirection(
                                    outerX, outerY)
                            : 1.0F;
                    GL11.glColor4f(r, g, b,
                            alpha * (1f - fo) * outerAlpha);
                    GL11.glVertex3f(outerX * 300.0F, outerY * 300.0F, outerZ * 300.0F);
                }
                GL11.glEnd();
            }
            return;
        }

        float cr = (float) Math.cos(Math.toRadians(radiusDeg));
        float sr = (float) Math.sin(Math.toRadians(radiusDeg));

        GL11.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE);

        GL11.glBegin(GL11.GL_TRIANGLE_FAN);
        GL11.glColor4f(r, g, b, alpha);
        GL11.glVertex3f(ux * 300.0F, uy * 300.0F, uz * 300.0F);
        GL11.glColor4f(r, g, b, 0.0F);
        for (int s = 0; s <= 20; s++) {
            float cosB = FAN_COS[s], sinB = FAN_SIN[s];
            float vx = e1x * cosB + e2x * sinB;
            float vy          = e2y * sinB;
            float vz = e1z * cosB + e2z * sinB;
            float px = ux * cr + vx * sr;
            float py = uy * cr + vy * sr;
            float pz = uz * cr + vz * sr;
            GL11.glVertex3f(px * 300.0F, py * 300.0F, pz * 300.0F);
        }
        GL11.glEnd();
    }

    private static void magnitudeStar(float az, float el, float mag,
            float r, float g, float b, float peakAlpha) {
        float magAlpha = magToAlpha(mag);
        float alpha = peakAlpha * magAlpha;
        // Points whose combined alpha is at most 0.003 are skipped.
        if (alpha <= 0.003F) return;

        // Blend towards white depending on magnitude
        float s = colourSaturation(mag);
        if (s < 1.0F) {
            r = fadeToWhite(r, s);
            g = fadeToWhite(g, s);
            b = fadeToWhite(b, s);
        }

        // Wide dim halo at 28% alpha, small core at 95%.
        // The spread ramps with magnitude so bright stars read as
        // bigger than faint ones.
        float core = starSize(mag);
        // Halo radius is 1.33 × core at 0.28 alpha. Core radius is 0.45 × core at 0.95 alpha. Both
        // share one projection.
        softGlowAtmosphericPair(az, el, core * 1.33F, 0.28F * alpha,
                core * 0.45F, 0.95F * alpha, r, g, b, true, true);
    }

    // Navigate to (dist, lateral) in the comet's tail frame starting from
    // (az, el). dist = degrees along tail axis (0 = head, increasing = tip);
    // lateral = degrees perpendicular to tail axis.
    // tiltRad: rotation of the tail axis away from straight up.
    private static void cometTailPointInto(float az, float el, float tiltRad,
            float dist, float lateral, float[] out) {
        double azR = Math.toRadians(az), elR = Math.toRadians(el);
        double sinAz = Math.sin(azR), cosAz = Math.cos(azR);
        double sinEl = Math.sin(elR), cosEl = Math.cos(elR);
        double hx = -sinAz * cosEl, hy = sinEl, hz = cosAz * cosEl;
        double ux = sinAz * sinEl,  uy = cosEl,  uz = -cosAz * sinEl;
        double negCosAz = -cosAz, negSinAz = -sinAz;
        double st = Math.sin(tiltRad), ct = Math.cos(tiltRad);
        double dx = st * negCosAz + ct * ux, dy = ct * uy, dz = st * negSinAz + ct * uz;
        double nx = ct * negCosAz - st * ux, ny = -st * uy, nz = ct * negSinAz - st * uz;
        double d = Math.toRadians(dist),     l = Math.toRadians(lateral);
        double cd = Math.cos(d), sd = Math.sin(d), cl = Math.cos(l), sl = Math.sin(l);
        double px = (hx * cd + dx * sd) * cl + nx * sl;
        double py = (hy * cd + dy * sd) * cl + ny * sl;
        double pz = (hz * cd + dz * sd) * cl + nz * sl;
        out[0] = (float) Math.toDegrees(Math.atan2(-px, pz));
        out[1] = (float) Math.toDegrees(Math.asin(Math.max(-1.0, Math.min(1.0, py))));
    }

}
