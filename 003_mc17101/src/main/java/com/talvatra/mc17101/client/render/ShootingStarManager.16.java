package com.talvatra.mc17101.client.render;
import cpw.mods.fml.relauncher.Side;
import cpw.mods.fml.relauncher.SideOnly;
import java.util.Random;
import static org.lwjgl.opengl.GL11.*;

@SideOnly(Side.CLIENT)
public final class ShootingStarManager {

    private static final class Star {
        final long seed;
        /** Star class; 5 gets the flickering flash. */
        final int type;
        final int lifetime;        // ticks until burned out
        /** Start point (azimuth / elevation, degrees). */
        final float startAz, startEl;
        /** Per-tick motion (degrees). */
        final float dAz, dEl;
        final float trailDeg;      // trail length (deg)
        final float width;         // base streak width
        final int flashTicks;      // flash duration at burn-out
        final int fragmentCount;   // particle fan at burn-out
        final int smokeTicks;      // smoke trail lifetime
        final float windAz;        // sideways smoke drift (deg/tick)
        final float flashScale;
        final float[] flashColor;

        // --- Render scratch (client-thread only) ---
        private final float[] pointScratch = new float[3];
        private final float[] pointScratch2 = new float[3];
        // Re-seeded and reused by the fragment loop instead of allocating a new Random each frame.
        private final Random renderRand = new Random();

        /** Flash, ring and fragment fan at the burn-out point. */
        private void renderExplosion(float t) {
            float boomAge = t - lifetime;
            if (boomAge > flashTicks + 8) {
                return;
            }
            float[] end = skyPoint(startAz + dAz * lifetime, startEl + dEl * lifetime);
            // hottest core first, fading as it cools
            if (boomAge <= flashTicks) {
                // p runs 0 to 1 over the flash. For flashTicks 10 and boomAge 5: p 0.5, size (30 +
                // 110) * flashScale, alpha 0.425.
                float p = boomAge / flashTicks;
                float size = (30f + p * 220f) * flashScale;
                float a = 0.85f * (1f - p);
                if (type == 5) {
                    // Two full cosine cycles over the flash, so type 5 alpha swings between 50%
                    // and 100% of the base fade.
                    a *= 0.75f + 0.25f * (float) Math.cos(p * Math.PI * 4);
                }
                // Horizontal distance of the burn-out point. Below 1 the point sits almost
                // straight up or down and the tangent basis would divide by near zero, so world X
                // and Z are used instead.
                float relXZ = (float) Math.sqrt(end[0] * end[0] + end[2] * end[2]);
                float[] su, sv;
                if (relXZ < 1f) {
                    su = new float[]{ 1f, 0f, 0f };
                    sv = new float[]{ 0f, 0f, 1f };
                } else {
                    // su is the horizontal unit tangent, perpendicular to the point's horizontal
                    // direction. sv points up along the sky.
                    su = new float[]{ -end[2] / relXZ, 0f, end[0] / relXZ };
                    sv = new float[]{ -end[0] * end[1] / (relXZ * 300f),
                                      relXZ / 300f,
                                      -end[2] * end[1] / (relXZ * 300f) };
                }
                // Additive blending, so overlapping flash, ring and fragments only brighten.
                glBlendFunc(GL_SRC_ALPHA, GL_ONE);
                glBegin(GL_QUADS);
                // The colour moves up to 40% of the way toward white as the flash ends.
                glColor4f(flashColor[0] + (1f - flashColor[0]) * (p * 0.4f),
                          flashColor[1] + (1f - flashColor[1]) * (p * 0.4f),
                          flashColor[2] + (1f - flashColor[2]) * (p * 0.4f),
                          a);
                glVertex3f(end[0] - (su[0] + sv[0]) * size, end[1] - (su[1] + sv[1]) * size, end[2] - (su[2] + sv[2]) * size);
                glVertex3f(end[0] + (su[0] - sv[0]) * size, end[1] + (su[1] - sv[1]) * size, end[2] + (su[2] - sv[2]) * size);
                glVertex3f(end[0] + (su[0] + sv[0]) * size, end[1] + (su[1] + sv[1]) * size, end[2] + (su[2] + sv[2]) * size);
                glVertex3f(end[0] - (su[0] - sv[0]) * size, end[1] - (su[1] - sv[1]) * size, end[2] - (su[2] - sv[2]) * size);
                glEnd();
            }

            // expanding ring + fragment fan
            if (boomAge <= flashTicks) {
                float p = boomAge / flashTicks;
                float ringDeg = p * 120f * flashScale;
                float ringA = 0.5f * (1f - p);
                float relXZ = (float) Math.sqrt(end[0] * end[0] + end[2] * end[2]);
                // The ring has no fallback basis, so it is skipped near straight up or down.
                if (relXZ >= 1f) {
                    float[] su = new float[]{ -end[2] / relXZ, 0f, end[0] / relXZ };
                    float[] sv = new float[]{ -end[0] * end[1] / (relXZ * 300f),
                                              relXZ / 300f,
                                              -end[2] * end[1] / (relXZ * 300f) };
                    glBlendFunc(GL_SRC_ALPHA, GL_ONE);
                    glLineWidth(2f);
                    glBegin(GL_LINE_LOOP);
                    glColor4f(flashColor[0], flashColor[1], flashColor[2], ringA);
                    for (int s = 0; s < 32; s++) {
                        double ang = (2 * Math.PI * s) / 32;
                        float ca = (float) Math.cos(ang) * ringDeg;
                        float cb = (float) Math.sin(ang) * ringDeg;
                        glVertex3f(end[0] + su[0] * ca + sv[0] * cb,
                                   end[1] + su[1] * ca + sv[1] * cb,
                                   end[2] + su[2] * ca + sv[2] * cb);
                    }
                    glEnd();
                }
            }
            // Fragments outlive the flash by 8 ticks. That is the same limit as the early return
            // above.
            float fragWindow = flashTicks + 8;
            if (boomAge <= fragWindow) {
                Random fr = renderRand;
                // Each fragment takes exactly two nextFloat calls. Adding or reordering draws
                // changes every later fragment's heading and speed.
                fr.setSeed(seed * 31L); // reruns consume it identically - same fan
                glBlendFunc(GL_SRC_ALPHA, GL_ONE);
                glLineWidth(2f);
                glBegin(GL_LINES);
                for (int f = 0; f < fragmentCount; f++) {
                    float h = fr.nextFloat() * (float) Math.PI * 2f;
                    // Speed is 0.5 to 1.3 degrees per tick away from the burn-out point.
                    float spd = 0.5f + fr.nextFloat() * 0.8f;
                    float az1 = startAz + dAz * lifetime + (float) Math.cos(h) * spd * boomAge;
                    float el1 = startEl + dEl * lifetime + (float) Math.sin(h) * spd * boomAge;
                    float a = 0.8f * (1f - boomAge / fragWindow);
                    // Shared scratch that each skyPointInto call overwrites. Read it before the
                    // next call and never keep it.
                    float[] p1 = pointScratch;
                    float[] p2 = pointScratch2;
                    skyPointInto(az1, el1, p1);
                    // Tail sits 1.5 degrees behind the head along the fragment's heading.
                    skyPointInto(az1 - (float) Math.cos(h) * 1.5f, el1 - (float) Math.sin(h) * 1.5f, p2);
                    glColor4f(0.6f, 1f, 0.7f, a);
                    glVertex3f(p1[0], p1[1], p1[2]);
                    glVertex3f(p2[0], p2[1], p2[2]);
                }
                glEnd();
            }
        }

        /** Sideways-drifting, kinked fading smoke trail left after burn-out. */
        private void renderSmoke(float t, float trailOpacity) {
            if (trailOpacity <= 0f) {
                return;
            }
            float smokeAge = t - lifetime;
            // 1 at burn-out, reaching 0 at smokeTicks. Alpha uses its square, so the smoke thins
            // early.
            float fade = 1f - smokeAge / smokeTicks;
            if (fade <= 0f) {
                return;
            }
            float drift = windAz * smokeAge;
            // Kinks grow 0.004 degrees per tick and cap at 4 degrees after 1000 ticks.
            float kinkAmp = Math.min(4f, smokeAge * 0.004f);
            glBlendFunc(GL_SRC_ALPHA, GL_ONE_MINUS_SRC_ALPHA);
            float segLen = (float) Math.sqrt(dAz * dAz + dEl * dEl);
            // Ticks of travel that cover trailDeg. For trailDeg 10 and 0.5 degrees per tick that
            // is 20. A motionless star gives 0 and the smoke collapses to one point.
            float smokeLen = segLen > 0.001f ? trailDeg / segLen : 0f; // t-span of the trail
            // Two strands wandering past each other.
            for (int strand = 0; strand < 2; strand++) {
                glLineWidth(width * (strand == 0 ? 1.4f : 1.0f));
                float a = (strand == 0 ? 0.30f : 0.16f) * (fade * fade) * trailOpacity;
                float phase = strand * 1.7f;
                glBegin(GL_LINE_STRIP);
                int samples = 16;
                for (int s = 0; s <= samples; s++) {
                    float param = smokeLen * (float) s / samples;
                    // Clamped so the smoke never reaches back past the start point.
                    float srcT = Math.max(0f, lifetime - param);
                    // Drift grows 30% toward the old end of the trail, so the strand leans.
                    float wander = drift * (1f + 0.3f * (float) s / samples)
                            + kinkAmp * (float) Math.sin(s * 1.3f + smokeAge * 0.01f + phase);
                    glColor4f(0.55f, 0.55f, 0.6f, a);
                    float[] p1 = pointScratch;
                    skyPointInto(startAz + dAz * srcT + wander, startEl + dEl * srcT, p1);
                    glVertex3f(p1[0], p1[1], p1[2]);
                }
                glEnd();
            }
        }

    }

    /** Figure row for a moving body: marker -1, its index in ARC_BODY_KEYS, then the magnitude. */
    private static float[] beaconRow(String key, float magnitude) {
        for (int arc = 0; arc < ARC_BODY_KEYS.length; arc++) {
            if (ARC_BODY_KEYS[arc].equals(key)) {
                return new float[]{ -1f, arc, 0f, 0f, 0f, magnitude };
            }
        }
        throw new IllegalArgumentException(key);
    }

    /** Fixed rows hang off the pole basis; body rows follow their own arc through the year. */
    private static void figureRowVecInto(float[] row, long worldTime, float phi, float[] out) {
        if (row[0] >= 0f) {
            dipperVecInto(row[0], row[1], phi, POLE_VEC, POLE_E1, POLE_E2, out);
            return;
        }
        int arc = (int) row[1];
        float theta = sunTheta(worldTime) + planetDelta(worldTime, 365, beaconPhase(ARC_BODY_KEYS[arc]));
        float dec = ARC_BODY_CULMINATIONS[arc] - 30f;
        // 90 - dec turns declination into angle from the pole. Phi is fixed at 0.
        dipperVecInto(90f - dec, 90f - theta, 0f, POLE_VEC, POLE_E1, POLE_E2, out);
    }

    private static float beaconPhase(String key) {
        if ("sirius".equals(key)) {
            return 178.7128f;
        }
        if ("arcturus".equals(key)) {
            return 66.0847f;
        }
        if ("vega".equals(key)) {
            return 0.7653f;
        }
        if ("altair".equals(key)) {
            return 342.3042f;
        }
        if ("spica".equals(key)) {
            return 78.7018f;
        }
        // Any other key falls back to this phase.
        return 32.6481f;
    }

    private static final float[] POLE_VEC;
    private static final float[] POLE_E1;
    private static final float[] POLE_E2;
    private static final String[] ARC_BODY_KEYS;
    private static final float[] ARC_BODY_CULMINATIONS;

    /**
     * -1 means no figure.
     */
    private int figureShown = -1;
    private int figureAimed = -1;
    private double figureAimTime = -1e9;
    private double figureFrameTime = Double.NaN;
    private float figureFade;
    private int figureSegmentsDrawn;
    private final float[] figureVecA = new float[3];
    private final float[] figureVecB = new float[3];
    public static final ShootingStarManager INSTANCE;

}
