package com.talvatra.mc17101.client.render;
import cpw.mods.fml.relauncher.Side;
import cpw.mods.fml.relauncher.SideOnly;
import java.util.Random;
import org.lwjgl.opengl.GL11;

/**
 * Random shooting stars streaking across the night sky.
 *
 * Each star gets its own random start point, heading, speed, trail
 * length and color. Rare kinds are fireballs with a persistent glowing
 * trail, and close-up bolides that end in a flash, explosion and smoke.
 */
@SideOnly(Side.CLIENT)
public final class ShootingStarManager {

    /** One active shooting star. */
    private static final class Star {
        final long seed;
        final int type;
        final int lifetime;
        final float startAz, startEl;
        final float dAz, dEl;          // per-tick motion in degrees
        final float trailDeg;          // nominal trail length in degrees
        final float width;             // line width in pixels
        final float red, green, blue;  // trail color
        final float brightness;        // 0..1

        // Fireball extras — inactive (zero) for normal meteors.
        final int afterglowTicks;      // >0 → persistent fading trail
        final int flashTicks;          // duration of the airburst flash
        final int fragmentCount;       // debris fragments after the burst; 0 = none
        final int smokeTicks;          // smoke dissipation duration after the burst
        final float windAz;            // °/tick azimuth drift of the smoke plume
        final float flashScale;        // initial brightness of the flash
        final float[] flashColor;      // afterglow/flash tint; null = default green
        final int boomAtTick;          // tick of the delayed boom; 0 = none

        // Great-circle flight path:
        //   p(t) = (gcP0*cos(a) + gcDir*sin(a)) * 300 + gcJitter,
        //   a = gcStartDeg + omegaDeg * t
        // null → fall back to the startAz/dAz path.
        final float[] gcP0;
        final float[] gcDir;
        final float omegaDeg;
        final float gcStartDeg;
        final float[] gcJitter;

        // Reused buffers to avoid allocating per frame.
        private final float[][] trailScratch = new float[17][3];
        private final float[] pointScratch = new float[3];
        private final float[] pointScratch2 = new float[3];
        /**
         * This is reseeded before every use, so sparks and bursts sharing it do not disturb each
         * other.
         */
        private final Random renderRand = new Random();

        final boolean endFlare;        // head brightens towards the end

        int age;

        /**
         * @param fromRadiant when true, the start point is scattered 8-40°
         *     around the radiant and the heading points away from it.
         */
        Star(long seed, boolean fromRadiant, float radiantAz, float radiantEl) {
            this.seed = seed;
            // Every random choice is drawn from this seed in a fixed order, so the same seed
            // always rebuilds the same star; inserting or reordering a draw changes every later
            // field.
            Random r = new Random(seed);
            // kind is uniform over 0..99_999, so each threshold below is a share out of 100_000:
            // 84.99% meteor, 12% colored, 2.5% fireball, 0.4% extended streak, 0.1% airburst, and
            // 10 in 100_000 (0.01%) bolide.
            final int kind = r.nextInt(100_000);

            final float az;
            float el;
            final float heading;

            if (fromRadiant) {
                // Scatter the start around the radiant, clamped to 12..78° altitude.
                float ang = r.nextFloat() * (float)(Math.PI * 2);
                float d = 8.0f + r.nextFloat() * 32.0f;
                az = radiantAz + (float)Math.cos(ang) * d;
                el = Math.max(12.0f, Math.min(78.0f,
                    radiantEl + (float)Math.sin(ang) * d));
                heading = ang;
            } else {
                // Uniform ambient sky: azimuth 0..360, altitude 25..70,
                // fully random heading.
                az = r.nextFloat() * 360.0f;
                el = 25.0f + r.nextFloat() * 45.0f;
                heading = r.nextFloat() * (float)(Math.PI * 2);
            }

            if (kind < 84_990) {
                // ── Meteor (≈85%) ────────────────────────────────────────
                type = 0;
                // Meteor flights last 6..20 ticks.
                lifetime = 6 + r.nextInt(15);
                float speedRoll = r.nextFloat();
                float speed;
                if (speedRoll < 0.25f) {
                    speed = 1.8f;                      // 25% orange, slow
                    red = 1.0f; green = 0.82f; blue = 0.65f;
                } else if (speedRoll < 0.75f) {
                    speed = 3.0f;                      // 50% yellow-white, medium
                    red = 1.0f; green = 0.97f; blue = 0.92f;
                } else {
                    speed = 4.5f;                      // 25% blue, fast
                    red = 0.84f; green = 0.89f; blue = 1.0f;
                }
                float steepRoll = r.nextFloat();
                if (steepRoll < 0.04f) {
                    // Short, nearly stationary streak.
                    dAz = (float) Math.cos(heading) * 0.2f;
                    dEl = (float) Math.sin(heading) * 0.1f;
                    trailDeg = 1.5f;
                    width = 2.0f;
                    brightness = 0.8f;
                } else if (steepRoll < 0.2f) {
                    // Steep descent.
                    dAz = (float) Math.cos(heading) * speed * 0.3f;
                    // The -abs makes a steep streak always descend, whatever its heading.
                    dEl = limitDescent(el, -Math.abs((float) Math.sin(heading)) * speed * 1.4f, lifetime);
                    trailDeg = 8.0f;
                    width = 1.5f;
                    brightness = 0.55f;
                } else if (steepRoll < 0.4f) {
                    // Shallow, nearly horizontal pass.
                    dAz = (float) Math.cos(heading) * speed;
                    dEl = limitDescent(el, (float) Math.sin(heading) * speed * 0.15f, lifetime);
                    trailDeg = 10.0f;
                    width = 1.5f;
                    brightness = 0.55f;
                } else {
                    dAz = (float) Math.cos(heading) * speed;
                    dEl = limitDescent(el, (float) Math.sin(heading) * speed * 0.6f, lifetime);
                    trailDeg = 8.0f;
                    width = 1.5f;
                    brightness = 0.55f;
                }
                endFlare = r.nextFloat() < 0.30f;
                afterglowTicks = 0;
                flashTicks = 0;
                fragmentCount = 0;
                smokeTicks = 0;
                windAz = 0.0f;
                flashScale = 0.0f;
                boomAtTick = 0;
                flashColor = null;
            } else if (kind < 96_990) {
                // ── Colored meteor (12%) ─────────────────────────────────
                type = 1;
                lifetime = 10 + r.nextInt(21);
                float comp = r.nextFloat();
                if (comp < 0.28f) { red = 1.0f; green = 0.59f; blue = 0.24f; }
                else if (comp < 0.52f) { red = 1.0f; green = 0.84f; blue = 0.31f; }
                else if (comp < 0.74f) { red = 0.47f; green = 0.92f; blue = 0.84f; }
                else if (comp < 0.93f) { red = 0.43f; green = 1.0f; blue = 0.47f; }
                else { red = 0.75f; green = 0.47f; blue = 1.0f; }
                float speed = 2.2f;
                float elFactor = 0.15f + r.nextFloat() * 0.85f;
                dAz = (float) Math.cos(heading) * speed;
                dEl = limitDescent(el, (float) Math.sin(heading) * speed * elFactor, lifetime);
                trailDeg = 11.0f;
                width = 2.5f;
                brightness = 0.85f;
                endFlare = r.nextFloat() < 0.30f;

                afterglowTicks = 0;
                flashTicks = 0;
                fragmentCount = 0;
                smokeTicks = 0;
                windAz = 0.0f;
                flashScale = 0.0f;
                boomAtTick = 0;
                flashColor = null;
            } else if (kind < 99_490) {
                // ── Fireball (2.5%) ──────────────────────────────────────
                type = 2;
                lifetime = 40 + r.nextInt(41);
                float speed = 1.1f;
                dAz = (float) Math.cos(heading) * speed;
                dEl = limitDescent(el, (float) Math.sin(heading) * speed * 0.5f, lifetime);
                trailDeg = 18.0f;
                width = 5.0f;
                red = 1.0f; green = 0.86f; blue = 0.55f;  // warm white-gold
                brightness = 1.0f;
                afterglowTicks = 20 + r.nextInt(41);   // persistent trail after the streak
                endFlare = true;

                flashTicks = 0;
                fragmentCount = 0;
                smokeTicks = 0;
                windAz = 0.0f;
                flashScale = 0.0f;
                boomAtTick = 0;
                flashColor = null;
            } else if (kind < 99_890) {
                // ── Extended streak (0.4%) ───────────────────────────────
                type = 3;
                lifetime = 200 + r.nextInt(401);       // slow crossing
                // Type 3 replaces the altitude picked above, even for radiant stars, which is why
                // el is not final. Its heading is ignored.
                el = 18.0f + r.nextFloat() * 18.0f;    // low horizon band
                float speed = 0.25f;
                // Moves almost purely in azimuth, ±0.25°/tick. Over 200..600 ticks that sweeps
                // 50..150°, with dEl within ±0.01.
                dAz = r.nextBoolean() ? speed : -speed;
                dEl = (r.nextFloat() - 0.5f) * 0.02f;
                trailDeg = 28.0f;
                width = 2.0f;
                red = 1.0f; green = 0.63f; blue = 0.35f;  // warm amber
                brightness = 0.85f;
                endFlare = false;
                afterglowTicks = 0; flashTicks = 0; fragmentCount = 0;
                smokeTicks = 0; windAz = 0.0f; flashScale = 0.0f;
                boomAtTick = 0;
                flashColor = null;
            } else if (kind < 99_990) {
                // ── Close-up fireball with airburst (0.1%) ───────────────
                type = 4;
                lifetime = 60 + r.nextInt(61);
                float speed = 1.0f;
                dAz = (float) Math.cos(heading) * speed;
                dEl = limitDescent(el, (float) Math.sin(heading) * speed * 0.5f, lifetime);
                trailDeg = 18.0f;
                width = 5.5f;
                red = 0.92f; green = 0.95f; blue = 1.0f;
                brightness = 1.0f;
                afterglowTicks = 0;
                flashTicks = 12;
                fragmentCount = 5 + r.nextInt(4);
                smokeTicks = 800 + r.nextInt(801);
                // Smoke drifts 0.004..0.010°/tick in azimuth, in a random direction.
                windAz = (r.nextBoolean() ? 1 : -1) * (0.004f + r.nextFloat() * 0.006f);
                flashScale = 1.0f;
                boomAtTick = 0;
                flashColor = new float[]{0.7f, 1.0f, 0.8f};
                endFlare = false;
            } else {
                // ── Bolide (0.01%) — flash, fragments, smoke and a delayed boom ──
                type = 5;
                lifetime = 80 + r.nextInt(81);
                float speed = 0.9f;
                dAz = (float) Math.cos(heading) * speed;
                dEl = limitDescent(el, (float) Math.sin(heading) * speed * 0.5f, lifetime);
                trailDeg = 24.0f;
                width = 8.0f;
                red = 0.95f; green = 0.97f; blue = 1.0f;
                brightness = 1.0f;
                afterglowTicks = 60 + r.nextInt(61);
                flashTicks = 18;
                fragmentCount = 12;
                smokeTicks = 2400 + r.nextInt(2401);
                windAz = (r.nextBoolean() ? 1 : -1) * (0.004f + r.nextFloat() * 0.006f);
                flashScale = 3.2f;
                // Boom tick example: lifetime 100 plus the 18 flash ticks plus 800..1800 gives
                // 918..1918.
                boomAtTick = lifetime + flashTicks + 800 + r.nextInt(1001);
                float tint = r.nextFloat();
                if (tint < 0.5f) {
                    flashColor = new float[]{0.75f, 0.85f, 1.0f};
                } else if (tint < 0.85f) {
                    flashColor = new float[]{0.55f, 1.0f, 0.65f};
                } else {
                    flashColor = new float[]{1.0f, 0.75f, 0.5f};
                }
                endFlare = false;
            }
            startAz = az;
            startEl = el;
            // This constructor never sets a great-circle path, so pathPointInto and degPerTick
            // always take the startAz/dAz branch for these stars.
            gcP0 = null;
            gcDir = null;
            omegaDeg = 0.0f;
            gcStartDeg = 0.0f;
            gcJitter = null;
        }

        /** Caps the descent so the streak ends no lower than 8° altitude. */
        private static float limitDescent(float startEl, float dEl, int lifetime) {
            float minEndEl = 8.0f;
            if (startEl + dEl * lifetime >= minEndEl) {
                return dEl;
            }
            // Spreads the allowed drop evenly so the end lands exactly on 8°. Example: startEl 20,
            // dEl -2, lifetime 10 would end at 0°, so this returns (8 - 20) / 10 = -1.2. Upward
            // motion passes unchanged, and lifetime is always at least 6, so there is no division
            // by zero.
            return (minEndEl - startEl) / lifetime;
        }

        void pathPointInto(float pt, float[] out) {
            if (gcP0 != null) {
                double a = Math.toRadians(gcStartDeg + omegaDeg * pt);
                float c = (float) Math.cos(a);
                float s = (float) Math.sin(a);
                float jx = gcJitter != null ? gcJitter[0] : 0.0f;
                float jy = gcJitter != null ? gcJitter[1] : 0.0f;
                float jz = gcJitter != null ? gcJitter[2] : 0.0f;
                out[0] = (gcP0[0] * c + gcDir[0] * s) * 300.0f + jx;
                out[1] = (gcP0[1] * c + gcDir[1] * s) * 300.0f + jy;
                out[2] = (gcP0[2] * c + gcDir[2] * s) * 300.0f + jz;
            } else {
                ShootingStarManager.skyPointInto(startAz + dAz * pt, startEl + dEl * pt, out);
            }
        }

        float degPerTick() {
            if (gcP0 != null) {
                return omegaDeg;
            }
            // Plain Euclidean speed in az/el degrees. Example: dAz 3 and dEl 1.8 give about
            // 3.5°/tick.
            return (float) Math.sqrt(dAz * dAz + dEl * dEl);
        }

        int totalTicks() {
            // A fireball stays alive through its afterglow, which render draws only once t passes
            // lifetime.
            if (type == 2) {
                return lifetime + afterglowTicks;
            }
            if (type != 4 && type != 5) {
                return lifetime;
            }
            // Type 4 example: lifetime 60, smokeTicks 800 gives 60 + max(32, 800) = 860. For type
            // 5, boomAtTick + 5 is at most lifetime + 1823, while the smoke tail is at least
            // lifetime + 2400, so with these ranges the tail always wins.
            int tail = lifetime + Math.max(flashTicks + 20, smokeTicks);
            return Math.max(tail, boomAtTick + 5);
        }

        void render(float partialTicks, float weatherW) {
            // age counts whole ticks; partialTicks interpolates between them for smooth motion.
            float t = age + partialTicks;
            if (t <= lifetime) {
                renderStreak(t, weatherW);
            } else if (type == 2) {
                renderAfterglow(t);
            } else if (type == 4 || type == 5) {
                renderExplosion(t);
                renderSmoke(t, weatherW);
                if (type == 5 && afterglowTicks > 0 && t <= lifetime + afterglowTicks) {
                    renderAfterglow(t);
                }
            }
        }

        private void renderStreak(float t, float weatherW) {
            float alpha = streakAlpha(t, weatherW);
            if (alpha <= 0.0f) {
                return;
            }
            float er = red;
            float eg = green;
            float eb = blue;
            if (type == 5) {
                // Bolide color shifts from bluish white to orange along its flight.
                float frac = Math.min(1.0f, t / lifetime);
                if (frac < 0.5f) {
                    float k = frac / 0.5f;
                    er = 0.85f + 0.15f * k;
                    eg = 0.92f + 0.06f * k;
                    eb = 1.0f - 0.25f * k;
                } else {
                    float k = (frac - 0.5f) / 0.5f;
                    er = 1.0f;
                    eg = 0.98f - 0.3f * k;
                    eb = 0.75f - 0.35f * k;
                }
            }
            // GL_SRC_ALPHA, GL_ONE blending is additive, so overlapping trails and glows brighten
            // rather than hide each other.
            GL11.glBlendFunc(770, 1);
            float pathLen = degPerTick();
            // Converts the trail length in degrees into ticks of past path. Example: trailDeg 8 at
            // 3°/tick gives about 2.67 ticks. The guard keeps a near-stationary path from dividing
            // by zero, which collapses all samples onto the head.
            float trailTicks = pathLen > 0.001f ? trailDeg / pathLen : 0.0f;
            float[][] samples = trailScratch;
            for (int k = 0; k <= 16; k++) {
                // Clamping to 0 keeps the trail from reaching before the start point, so early in
                // the flight the rear samples pile up on the origin.
                pathPointInto(Math.max(0.0f, t - trailTicks * k / 16.0f), samples[k]);
            }
            // Fading trail, drawn from the tail to the head.
            GL11.glLineWidth(width);
            // GL_LINE_STRIP, drawn from sample 16 (tail) to sample 0 (head).
            GL11.glBegin(3);
            for (int k = 16; k >= 0; k--) {
                // Alpha is 0 at the tail and 1 at the head. For example, k = 8 gives 0.5^1.5 ≈
                // 0.35.
                float trailFade = (float) Math.pow(1.0f - k / 16.0f, 1.5);
                GL11.glColor4f(er, eg, eb, alpha * trailFade);
                GL11.glVertex3f(samples[k][0], samples[k][1], samples[k][2]);
            }
            GL11.glEnd();
            // Brighter, thinner core over the front half of the trail.
            float coreR = (er + 2.0f) / 3.0f;
            float coreG = (eg + 2.0f) / 3.0f;
            float coreB = (eb + 2.0f) / 3.0f;
            GL11.glLineWidth(Math.max(1.0f, width * 0.4f));
            GL11.glBegin(3);
            float coreHalf = 8.0f;
            // Uses only samples 0..8, the front half, with alpha falling from 1 at the head to 0
            // at k = 8.
            for (int k = 0; k <= 8; k++) {
                float coreFade = 1.0f - k / coreHalf;
                GL11.glColor4f(coreR, coreG, coreB, alpha * coreFade);
                GL11.glVertex3f(samples[k][0], samples[k][1], samples[k][2]);
            }
            GL11.glEnd();
            if (type == 2 || type == 4 || type == 5 || type == 6) {
                // Glow around the head.
                float[] head = pointScratch;
                // The head is read from pointScratch before the spark loop reuses the same buffer,
                // so this glow must be drawn first.
                pathPointInto(t, head);
                float hlen = (float) Math.sqrt(head[0] * head[0] + head[1] * head[1] + head[2] * head[2]);
                // The guard avoids dividing by zero when the head sits at the origin.
                if (hlen > 0.01f) {
                    float headEl = (float) Math.toDegrees(Math.asin(head[1] / hlen));
                    float headAz = (float) Math.toDegrees(Math.atan2(-head[0], head[2]));
                    ShootingStarManager.softGlowUnrefracted(headAz, headEl, width * 0.1f, er, eg, eb, alpha * 0.8f);
                }
                if (type == 5) {
                    renderMidBurst(t, 0.38f, 0.55f, 13L);
                    renderMidBurst(t, 0.52f, 0.7f, 31L);
                    renderMidBurst(t, 0.66f, 0.85f, 47L);
                    renderMidBurst(t, 0.78f, 1.0f, 73L);
                    renderMidBurst(t, 0.88f, 1.25f, 91L);
                }
                if (type == 2 || type == 5 || type == 6) {
                    // Sparks shed just behind the head.
                    Random sparkRand = renderRand;
                    // Reseeding from t * 0.5 keeps the spark pattern fixed for two ticks, so it
                    // does not reshuffle on every frame.
                    sparkRand.setSeed(seed + (long) (t * 0.5f));
                    GL11.glLineWidth(1.5f);
                    GL11.glBegin(1);
                    for (int s = 0; s < 3; s++) {
                        float backOff = 1.0f + sparkRand.nextFloat() * 4.0f;
                        float jx = (sparkRand.nextFloat() - 0.5f) * 9.0f;
                        float jy = (sparkRand.nextFloat() - 0.5f) * 9.0f;
                        float jz = (sparkRand.nextFloat() - 0.5f) * 9.0f;
                        // Each spark starts 1..5 ticks behind the head and is a 0.8-tick segment,
                        // offset by up to ±4.5 units per axis.
                        float st = Math.max(0.0f, t - backOff);
                        float[] a = pointScratch;
                        float[] b = pointScratch2;
                        pathPointInto(st, a);
                        pathPointInto(Math.max(0.0f, st - 0.8f), b);
                        GL11.glColor4f(1.0f, 0.78f, 0.4f, alpha * 0.6f * sparkRand.nextFloat());
                        GL11.glVertex3f(a[0] + jx, a[1] + jy, a[2] + jz);
                        GL11.glVertex3f(b[0] + jx, b[1] + jy, b[2] + jz);
                    }
                    GL11.glEnd();
                }
            }
        }

        private float streakAlpha(float t, float weatherW) {
            if (weatherW <= 0.0f || t < 0.0f || t > lifetime) {
                return 0.0f;
            }
            float fadeOutTicks = Math.max(8.0f, lifetime * 0.1f);
            // Fades in over the first 4 ticks and out over the last max(8, 10% of lifetime) ticks.
            // A lifetime of 6 never reaches full strength: at t = 3 the fade is 0.75 * 3/8 ≈ 0.28.
            float fade = Math.min(1.0f, t / 4.0f) * Math.min(1.0f, (lifetime - t) / fadeOutTicks);
            if (fade <= 0.0f) {
                return 0.0f;
            }
            float pulse = 1.0f;
            if (type == 3) {
                pulse = 0.7f + 0.3f * (float) Math.sin(t * 0.35);
            } else if (type == 6) {
                pulse = 0.85f + 0.15f * (float) Math.sin(t * 0.2);
            }
            float flare = 1.0f;
            if (endFlare) {
                // Brighten up to double over the last 20% of the flight.
                float frac = t / lifetime;
                if (frac > 0.8f) {
                    // Example: at 90% of the flight the flare is 1.5, and it reaches 2.0 at the
                    // end.
                    flare = 1.0f + (frac - 0.8f) / 0.2f;
                }
            }
            return brightness * fade * pulse * flare * weatherW;
        }

        /** Small fragmenting burst at a fixed fraction of the path, lasting 12 ticks. */
        private void renderMidBurst(float t, float pathFraction, float intensity, long seedMix) {
            float burstTick = lifetime * pathFraction;
            float burstAge = t - burstTick;
            if (burstAge < 0.0f || burstAge > 12.0f) {
                return;
            }
            float originAz = startAz + dAz * burstTick;
            float originEl = startEl + dEl * burstTick;
            float decay = 1.0f - burstAge / 12.0f;
            // Capped at 1. Example: intensity 1.25 gives min(1, 1.125) = 1, then the value decays
            // linearly to 0 over the 12 ticks.
            float alpha = Math.min(1.0f, 0.9f * intensity) * decay;
            float flareA = Math.min(0.9f, 0.6f * intensity) * decay;
            if (flareA > 0.02f) {
                ShootingStarManager.softGlowUnrefracted(originAz, originEl, 0.5f + 0.6f * intensity, 1.0f, 0.92f,
                        0.7f, flareA);
            }
            Random burstRand = renderRand;
            // A fixed seed per burst gives the same fragment headings on every frame. Only
            // burstAge moves the fragments outward.
            burstRand.setSeed(seed * seedMix);
            // Examples: intensity 0.55 gives 3 + 1 = 4 fragments, and intensity 1.25 gives 3 + 3 =
            // 6.
            int frags = 3 + (int) (intensity * 3.0f);
            GL11.glLineWidth(2.0f);
            GL11.glBegin(1);
            for (int f = 0; f < frags; f++) {
                float fh = burstRand.nextFloat() * (float)(Math.PI * 2);
                float fs = (0.3f + burstRand.nextFloat() * 0.5f) * intensity;
                float fAz = originAz + (float) Math.cos(fh) * fs * burstAge;
                float fEl = originEl + (float) Math.sin(fh) * fs * burstAge;
                float[] a = pointScratch;
                float[] b = pointScratch2;
                ShootingStarManager.skyPointInto(fAz, fEl, a);
                ShootingStarManager.skyPointInto(fAz - (float) Math.cos(fh) * 1.2f,
                        fEl - (float) Math.sin(fh) * 1.2f, b);
                GL11.glColor4f(1.0f, 0.9f, 0.7f, alpha);
                GL11.glVertex3f(a[0], a[1], a[2]);
                GL11.glVertex3f(b[0], b[1], b[2]);
            }
            GL11.glEnd();
        }

        /** Persistent trail left at the final path position, fading over afterglowTicks. */
        private void renderAfterglow(float t) {
            float glowAge = t - lifetime;
            // afterglowTicks must be positive here. Type 2 always has at least 20, and the type 5
            // call is gated on afterglowTicks > 0.
            float fade = 1.0f - glowAge / afterglowTicks;
            if (fade <= 0.0f) {
                return;
            }
            float gr = 0.22f;
            float gg = 1.0f;
            float gb = 0.45f;
            // flashColor is null for type 2, so fireball afterglow uses the default green. Bolides
            // use their chosen tint.
            if (flashColor != null) {
                gr = flashColor[0];
                gg = flashColor[1];
                gb = flashColor[2];
            }
            GL11.glBlendFunc(770, 1);
            GL11.glLineWidth(width * 0.7f);
            GL11.glBegin(3);
            float pathLen = degPerTick();
            float trailTicks = pathLen > 0.001f ? trailDeg / pathLen : 0.0f;
            for (int k = 0; k <= 16; k++) {
                float back = trailTicks * k / 16.0f;
                // The afterglow is frozen on the trail as it stood at the end of the flight, not
                // on the current t.
                float pt = Math.max(0.0f, lifetime - back);
                float tailFade = (float) Math.pow(1.0f - k / 16.0f, 1.5);
                GL11.glColor4f(gr, gg, gb, 0.45f * fade * tailFade);
                float[] p = pointScratch;
                pathPointInto(pt, p);
                GL11.glVertex3f(p[0], p[1], p[2]);
            }
            GL11.glEnd();
        }
    }
}
