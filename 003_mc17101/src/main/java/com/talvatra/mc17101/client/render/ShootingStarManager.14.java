package com.talvatra.mc17101.client.render;
import com.talvatra.mc17101.client.weather.WeatherFx;
import com.talvatra.mc17101.util.BloodMoon;
import com.talvatra.mc17101.util.SkyVisibility;
import cpw.mods.fml.relauncher.Side;
import cpw.mods.fml.relauncher.SideOnly;
import java.util.Random;

import net.minecraft.world.World;

@SideOnly(Side.CLIENT)
public final class ShootingStarManager {

    /**
     * Procession bodies only: every star built here gets type 6, and its path comes from the
     * shared gcP0/gcDir rather than the startAz/startEl/dAz/dEl fields, which are zeroed.
     */
    private static final class Star {
        final long seed;
        final int type;
        final int lifetime;
        final float startAz;
        final float startEl;
        final float dAz;
        final float dEl;
        final float trailDeg;
        final float width;
        final float red, green, blue;
        final float brightness;
        final int afterglowTicks;
        final int flashTicks;
        final int fragmentCount;
        final int smokeTicks;
        final float windAz;
        final float flashScale;
        final float[] flashColor;
        final int boomAtTick;
        boolean boomed;

        final float[] gcP0;
        final float[] gcDir;
        final float omegaDeg;
        final float gcStartDeg;
        final float[] gcJitter;

        private final float[][] trailScratch = new float[17][3];
        private final float[] pointScratch = new float[3];
        private final float[] pointScratch2 = new float[3];
        private final java.util.Random renderRand = new java.util.Random();
        final boolean endFlare;
        int age;

        /** A negative index builds the procession's lead body; other indices build debris shed from it. */
        Star(Procession proc, int index) {
            // Each index gets its own seed, so debris is the same on every run for a given
            // procession. For example, index -1 adds 7919 and index 0 adds 15838.
            this.seed = proc.seed + (index + 2) * 7919L;

            this.type = 6;
            startAz = 0f;
            startEl = 0f;
            dAz = 0f;
            dEl = 0f;
            this.gcP0 = proc.p0;
            this.gcDir = proc.dir;
            this.afterglowTicks = 0;
            this.flashTicks = 0;
            this.fragmentCount = 0;
            this.smokeTicks = 0;
            this.windAz = 0f;
            this.flashScale = 0f;
            this.flashColor = null;
            if (index < 0) {
                lifetime = proc.leadLifetime;
                omegaDeg = proc.leadOmega;
                gcStartDeg = 0f;
                gcJitter = null;
                trailDeg = 26f;
                width = 6f;
                red = 1f; green = 0.55f; blue = 0.25f;
                brightness = 1f;
                this.endFlare = false;
                // The lead body's boom tick falls halfway through its life. Debris keeps 0.
                this.boomAtTick = lifetime / 2;
            } else {
                Random r = new Random(seed);
                float shed = proc.leadOmega * proc.shedTick(index);
                // Debris starts 1 to 4 degrees behind the point where it is shed, clamped so it
                // never starts before the arc's origin.
                gcStartDeg = Math.max(0f, shed - (1.0f + r.nextFloat() * 3.0f));
                omegaDeg = proc.leadOmega * (0.82f + r.nextFloat() * 0.13f);
                // Debris ages at 82% to 95% of the lead's angular speed over the rest of the arc.
                // For example, arcDeg 60, start 10 and omega 2 give 25 ticks.
                lifetime = (int) ((proc.arcDeg - gcStartDeg) / omegaDeg);
                // most debris stays close to the track, some scatters wider
                float sigN = r.nextFloat() < 0.7f
                        ? 1.0f + r.nextFloat() * 3.0f
                        : 5.0f + r.nextFloat() * 10.0f;
                // Converts sigN degrees to radians and scales by 300, the sky radius used
                // throughout. For example, sigN 2 gives about 10.47, so each axis offset stays
                // within ±5.24.
                float gSig = sigN * 0.017453292f * 300f;
                gcJitter = new float[]{ (r.nextFloat() - 0.5f) * gSig,
                                        (r.nextFloat() - 0.5f) * gSig,
                                        (r.nextFloat() - 0.5f) * gSig };
                trailDeg = 8f + r.nextFloat() * 6f;
                width = 1.2f + r.nextFloat() * 1.4f;
                red = 1f; green = 0.4f + r.nextFloat() * 0.2f; blue = 0.15f + r.nextFloat() * 0.15f;
                brightness = 0.45f + r.nextFloat() * 0.35f;
                this.endFlare = false;
                this.boomAtTick = 0;
            }
        }
    }

    private static float lunarEclipseFactor(long time) {
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.func_71410_x();
        World w = mc.field_71441_e;
        if (w == null) {
            return 0f;
        }
        return BloodMoon.eclipseFactor(time, w.func_130001_d());
    }

    private void renderBloodMoon(float eclipse) {
        World world = net.minecraft.client.Minecraft.func_71410_x().field_71441_e;
        float pt = frameGeometryPartialTicks;
        float moonShows = world == null ? 1f
                : (1f - Math.max(world.func_72867_j(pt), WeatherFx.sunCover(pt)));
        // The square root makes the tint rise early: an eclipse of 0.25 already gives k = 0.5
        // under a clear sky.
        float k = (float) Math.sqrt(eclipse) * Math.max(0f, moonShows);
        if (k <= 0.01f) {
            return;
        }
        float[] u = moonDir();
        // No tint while the moon is at or below the horizon.
        if (u[1] <= 0f) {
            return;
        }
        float[] e1;
        // Near the zenith the horizontal perpendicular shrinks to zero length, so a fixed axis
        // avoids dividing by zero.
        if (Math.abs(u[1]) > 0.999f) {
            e1 = new float[]{1f, 0f, 0f};
        } else {
            // (u.z, 0, -u.x) is horizontal and perpendicular to u. Its dot product with u cancels
            // to 0.
            float cx = u[2];
            float cz = -u[0];
            float len = (float) Math.sqrt(cx * cx + cz * cz);
            e1 = new float[]{cx / len, 0f, cz / len};
        }
        // e2 = u × e1 completes an orthonormal frame for placing the ring around the moon.
        float[] e2 = { u[1] * e1[2] - u[2] * e1[1],
                       u[2] * e1[0] - u[0] * e1[2],
                       u[0] * e1[1] - u[1] * e1[0] };
        // At k = 1 the centre multiplies by (0.78, 0.22, 0.09) and the limb by (0.95, 0.42, 0.18).
        // At k = 0 both are white, which leaves the sky unchanged.
        float cR = 1f - k * 0.22000003f, cG = 1f - k * 0.78f, cB = 1f - k * 0.90999997f;
        float lR = 1f - k * 0.050000012f, lG = 1f - k * 0.58000004f, lB = 1f - k * 0.82f;
        final float rIn = (float) Math.toRadians(7.8476f);
        final float rOut = (float) Math.toRadians(8.48735f);
        float ciIn = (float) Math.cos(rIn), siIn = (float) Math.sin(rIn);
        float coOut = (float) Math.cos(rOut), soOut = (float) Math.sin(rOut);
        final int SEG = 48;
        // multiplicative blend tints the moon disc; the outer ring fades back to white
        org.lwjgl.opengl.GL11.glBlendFunc(org.lwjgl.opengl.GL11.GL_DST_COLOR, org.lwjgl.opengl.GL11.GL_ZERO);
        org.lwjgl.opengl.GL11.glBegin(org.lwjgl.opengl.GL11.GL_TRIANGLE_FAN);
        org.lwjgl.opengl.GL11.glColor4f(cR, cG, cB, 1f);
        org.lwjgl.opengl.GL11.glVertex3f(u[0] * 300f, u[1] * 300f, u[2] * 300f);
        org.lwjgl.opengl.GL11.glColor4f(lR, lG, lB, 1f);
        // The loop runs to SEG inclusive, so the last vertex repeats the first and closes the fan.
        for (int seg = 0; seg <= SEG; seg++) {
            double ang = Math.PI * 2.0 * seg / SEG;
            float ca = (float) Math.cos(ang), sa = (float) Math.sin(ang);
            float dx = (e1[0] * ca + e2[0] * sa) * siIn;
            float dy = (e1[1] * ca + e2[1] * sa) * siIn;
            float dz = (e1[2] * ca + e2[2] * sa) * siIn;
            org.lwjgl.opengl.GL11.glVertex3f((u[0] * ciIn + dx) * 300f, (u[1] * ciIn + dy) * 300f, (u[2] * ciIn + dz) * 300f);
        }
        org.lwjgl.opengl.GL11.glEnd();
        org.lwjgl.opengl.GL11.glBegin(org.lwjgl.opengl.GL11.GL_QUAD_STRIP);
        for (int seg = 0; seg <= SEG; seg++) {
            double ang = Math.PI * 2.0 * seg / SEG;
            float ca = (float) Math.cos(ang), sa = (float) Math.sin(ang);
            float ix = e1[0] * ca + e2[0] * sa;
            float iy = e1[1] * ca + e2[1] * sa;
            float iz = e1[2] * ca + e2[2] * sa;
            org.lwjgl.opengl.GL11.glColor4f(lR, lG, lB, 1f);
            org.lwjgl.opengl.GL11.glVertex3f((u[0] * ciIn + ix * siIn) * 300f, (u[1] * ciIn + iy * siIn) * 300f, (u[2] * ciIn + iz * siIn) * 300f);
            // Outer edge is white, so under the multiplicative blend the tint fades out with no
            // hard rim.
            org.lwjgl.opengl.GL11.glColor4f(1f, 1f, 1f, 1f);
            org.lwjgl.opengl.GL11.glVertex3f((u[0] * coOut + ix * soOut) * 300f, (u[1] * coOut + iy * soOut) * 300f, (u[2] * coOut + iz * soOut) * 300f);
        }
        org.lwjgl.opengl.GL11.glEnd();
        // Leaves additive blending, the mode renderPolaris also sets before drawing.
        org.lwjgl.opengl.GL11.glBlendFunc(org.lwjgl.opengl.GL11.GL_SRC_ALPHA, org.lwjgl.opengl.GL11.GL_ONE);
    }

    private void renderEarthshine() {
        float moonFull = net.minecraft.client.Minecraft.func_71410_x().field_71441_e.func_130001_d();
        // Peaks at moonFull 0.25 and is zero at 0 and from 0.5 upward. For example, 0.125 gives
        // 0.5.
        float crescent = Math.max(0f, 1f - Math.abs(moonFull - 0.25f) / 0.25f);
        if (crescent <= 0f) {
            return;
        }
        if (com.talvatra.mc17101.util.SkyVisibility.stellarTwilight(frameSunElevation, 4.5f) <= 0f) {
            return;
        }
        float[] aa = moonAltAz();
        if (aa[1] < 0f) {
            return;
        }
        float glowAlpha = 0.035f * crescent * moonWeight(4.5f, frameMoonLuminance) * auroraWeatherWeight();
        if (glowAlpha <= 0.005f) {
            return;
        }
        float geometricDrawEl = geometricElevationForApparent(aa[1]);
        softGlowUnoccluded(aa[0], geometricDrawEl, 4.265f, 0.70f, 0.74f, 0.82f, glowAlpha);
    }

    private static float mercuryTheta(long worldTime) {
        // Partial ticks are included so the planet moves smoothly between ticks.
        double day = ((double) worldTime + frameGeometryPartialTicks) / 24000.0;
        long epoch = (long) Math.floor(day / 58.0);
        // The 18 to 28 degree elongation is reseeded from the epoch only when the 58-day epoch
        // changes. The result depends on the epoch alone, not on draw order.
        if (epoch != mercuryCachedEpoch) {
            mercuryCachedElong = 18f + new java.util.Random(epoch * 5417L + 31L).nextFloat() * 10f;
            mercuryCachedEpoch = epoch;
        }
        float phase = (float) ((day - epoch * 58L) / 58.0);
        // The sine reaches zero at both epoch edges, so switching sides between epochs never makes
        // the planet jump. For example, day 87 is epoch 1, phase 0.5, full elongation.
        float elong = mercuryCachedElong * (float) Math.sin(phase * Math.PI);
        // Even epochs put the planet on one side of the sun, odd epochs on the other. A negative
        // odd epoch gives -1 and counts as odd.
        boolean eve = (epoch % 2L) == 0L;
        float t = sunTheta(worldTime);
        return eve ? t - elong : t + elong;
    }

    private static float innerPlanetBrilliancy01(long worldTime, int synodicDays) {
        double day = ((double) worldTime + frameGeometryPartialTicks) / 24000.0;
        long epoch = (long) Math.floor(day / synodicDays);
        float phase = (float) ((day - epoch * (long) synodicDays) / (double) synodicDays);
        // 0 at the start and end of each synodic epoch, 1 at its middle.
        return (float) Math.sin(phase * Math.PI);
    }

    private static float venusMagnitude(long worldTime) {
        // Ranges from -4.9 at peak brilliancy to -3.7 at the epoch edges.
        return -4.9f + (1f - innerPlanetBrilliancy01(worldTime, 292)) * 1.2f;
    }

    private static float mercuryMagnitude(long worldTime) {
        // Ranges from 0.0 at peak brilliancy to 2.0 at the epoch edges.
        return 0.0f + (1f - innerPlanetBrilliancy01(worldTime, 58)) * 2.0f;
    }

    private static float mercuryAlpha(long worldTime) {
        if (bodyAltAzElevation(mercuryTheta(worldTime), planetCulm(worldTime, mercuryTheta(worldTime) - sunTheta(worldTime))) < 0f) {
            return 0f;
        }
        float dark = SkyVisibility.stellarTwilight(frameSunElevation, mercuryMagnitude(worldTime));
        return dark * (0.35f + 0.65f * innerPlanetBrilliancy01(worldTime, 58));
    }

    private void renderMercury(float alpha, long worldTime) {
        float[] aa = renderBodyAltAz(mercuryTheta(worldTime), planetCulm(worldTime, mercuryTheta(worldTime) - sunTheta(worldTime)));
        float az = aa[0];
        // The scatter shifts elevation after placement, so the horizon test below uses the shifted
        // value.
        float el = aa[1] + eclipticScatter((worldTime / 24000.0) * 2.0 * Math.PI / 130.0 + 2.0);
        if (el < 0f) {
            return;
        }
        alpha *= celestialOcclusion(az, el, true);
        if (alpha <= 0.01f) {
            return;
        }
        // A wide dim halo is drawn first, then a small bright core.
        softGlow(az, el, 0.70f, 1.0f, 0.82f, 0.70f, 0.30f * alpha);
        softGlow(az, el, 0.32f, 1.0f, 0.94f, 0.86f, 0.92f * alpha);
    }

    private static float venusTheta(long worldTime) {
        double day = ((double) worldTime + frameGeometryPartialTicks) / 24000.0;
        long epoch = (long) Math.floor(day / 292.0);
        if (epoch != venusCachedEpoch) {
            // Same scheme as Mercury over 292-day epochs, with elongation 45.4 to 47.1 degrees.
            venusCachedElong = 45.4f + new java.util.Random(epoch * 9176L + 77L).nextFloat() * 1.7f;
            venusCachedEpoch = epoch;
        }
        float phase = (float) ((day - epoch * 292L) / 292.0);
        float elong = venusCachedElong * (float) Math.sin(phase * Math.PI);
        boolean eve = (epoch % 2L) == 0L;
        float t = sunTheta(worldTime);
        return eve ? t - elong : t + elong;
    }

    private static final float[] POLE_VEC, POLE_E1, POLE_E2;
    private static float frameSunElevation;
    private static float frameGeometryPartialTicks;

    private static float frameMoonLuminance;
    private final float[] renderVecScratch = new float[3];
    private final float[] renderAltAzScratch = new float[3];
    private static long mercuryCachedEpoch;
    private static float mercuryCachedElong;
    private static long venusCachedEpoch;
    private static float venusCachedElong;

    private static float venusAlpha(long worldTime) {
        if (bodyAltAzElevation(venusTheta(worldTime), planetCulm(worldTime, venusTheta(worldTime) - sunTheta(worldTime))) < 0f) {
            return 0f;
        }
        float dark = SkyVisibility.venusTwilight(frameSunElevation);
        // Venus never drops below 60% of the twilight factor. Mercury can drop to 35%.
        return dark * (0.60f + 0.40f * innerPlanetBrilliancy01(worldTime, 292));
    }

    private void renderVenus(float alpha, long worldTime) {
        float[] aa = renderBodyAltAz(venusTheta(worldTime), planetCulm(worldTime, venusTheta(worldTime) - sunTheta(worldTime)));
        float az = aa[0];
        float el = aa[1] + eclipticScatter((worldTime / 24000.0) * 2.0 * Math.PI / 220.0 + 1.0);
        if (el < 0f) {
            return;
        }
        alpha *= celestialOcclusion(az, el, true);
        if (alpha <= 0.01f) {
            return;
        }
        softGlow(az, el, 1.10f, 0.95f, 0.97f, 1.0f, 0.35f * alpha);
        softGlow(az, el, 0.45f, 1.0f, 1.0f, 1.0f, 0.95f * alpha);
    }

    private static void polarisAltAzInto(long worldTime, float partialTicks, float[] out) {
        dipperVecInto(0.74f, -127.9771f, siderealPhi(worldTime, partialTicks), POLE_VEC, POLE_E1, POLE_E2, out);
        float x = out[0],
              y = out[1],
              z = out[2];
        // Inverts skyPoint's convention (x = -sin az·cos el, z = cos az·cos el), so atan2(-x, z)
        // gives back the azimuth.
        out[0] = (float) Math.toDegrees(Math.atan2(-x, z));
        // Float rounding can push y just past ±1, where asin would return NaN.
        out[1] = (float) Math.toDegrees(Math.asin(Math.max(-1f, Math.min(1f, y))));
    }

    private static float polarisMagnitude(long worldTime) {
        // Varies between 1.96 and 2.03 with a period of 3.97204 days.
        return 1.995f + 0.035f * (float) Math.sin(2.0 * Math.PI * (worldTime / 24000.0) / 3.97204);
    }

    private void renderPolaris(float alpha, float partialTicks) {
        long worldTime = net.minecraft.client.Minecraft.func_71410_x().field_71441_e.func_72820_D();
        float magnitude = polarisMagnitude(worldTime);

        float a = alpha;

        // Both scratch arrays are instance fields, so this method must not run again while a call
        // is still using them.
        float[] pa = renderAltAzScratch;
        polarisAltAzInto(worldTime, partialTicks, pa);
        float pAz = pa[0],
             pEl = pa[1];
        a *= celestialOcclusion(pAz, pEl, true);
        if (a <= 0.003f) {
            return;
        }
        float[] p = renderVecScratch;
        skyPointInto(pAz, pEl, p);
        org.lwjgl.opengl.GL11.glBlendFunc(org.lwjgl.opengl.GL11.GL_SRC_ALPHA, org.lwjgl.opengl.GL11.GL_ONE);
        float size = starSize(magnitude) * 1.05f;
        softGlow(pAz, pEl, size * 1.33f, 1.0f, 0.96f, 0.86f, 0.30f * a, true);
        softGlow(pAz, pEl, size * 0.45f, 1.0f, 0.98f, 0.90f, 0.95f * a, true);
        org.lwjgl.opengl.GL11.glLineWidth(2.0f);
        org.lwjgl.opengl.GL11.glBegin(org.lwjgl.opengl.GL11.GL_LINES);
        float sparkleA = a * starScintillation(pAz, apparentElevation(pEl));
        org.lwjgl.opengl.GL11.glColor4f(1.0f, 0.96f, 0.86f, sparkleA * 0.45f);
        // The spikes are offset along the fixed x and y axes, not along the view direction.
        org.lwjgl.opengl.GL11.glVertex3f(p[0] - 3.5f, p[1], p[2]);
        org.lwjgl.opengl.GL11.glVertex3f(p[0] + 3.5f, p[1], p[2]);
        org.lwjgl.opengl.GL11.glVertex3f(p[0], p[1] - 3.5f, p[2]);
        org.lwjgl.opengl.GL11.glVertex3f(p[0], p[1] + 3.5f, p[2]);
        // Diagonal spike half-length, 3.5 × 0.55.
        final float d = 1.9250001f;
        org.lwjgl.opengl.GL11.glColor4f(1.0f, 0.96f, 0.86f, sparkleA * 0.30f);
        org.lwjgl.opengl.GL11.glVertex3f(p[0] - d, p[1] - d, p[2]);
        org.lwjgl.opengl.GL11.glVertex3f(p[0] + d, p[1] + d, p[2]);
        org.lwjgl.opengl.GL11.glVertex3f(p[0] - d, p[1] + d, p[2]);
        org.lwjgl.opengl.GL11.glVertex3f(p[0] + d, p[1] - d, p[2]);
        org.lwjgl.opengl.GL11.glEnd();
    }

    /**
     * Points sit on a sphere of radius 300. Azimuth 0 lies along +z and 90 along -x. For example,
     * az 90, el 0 gives (-300, 0, 0).
     */
    private static float[] skyPoint(float az, float el) {
        double azR = Math.toRadians(az), elR = Math.toRadians(el);
        float x = (float) (-Math.sin(azR) * Math.cos(elR)) * 300f;
        float y = (float) Math.sin(elR) * 300f;
        float z = (float) (Math.cos(azR) * Math.cos(elR)) * 300f;
        return new float[]{x, y, z};
    }

    private static void skyPointInto(float az, float el, float[] out) {
        double azR = Math.toRadians(az), elR = Math.toRadians(el);
        out[0] = (float) (-Math.sin(azR) * Math.cos(elR)) * 300f;
        out[1] = (float) Math.sin(elR) * 300f;
        out[2] = (float) (Math.cos(azR) * Math.cos(elR)) * 300f;
    }

    private static void skyPointApparentInto(float az, float el, float[] out) {
        skyPointInto(az, apparentElevation(el), out);
    }
}
