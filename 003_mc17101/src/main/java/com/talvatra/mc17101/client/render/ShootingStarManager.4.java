package com.talvatra.mc17101.client.render;
import com.talvatra.mc17101.core.config.ModConfig;
import com.talvatra.mc17101.core.network.NetworkHandler;
import com.talvatra.mc17101.network.MessageDiscoverBody;
import cpw.mods.fml.relauncher.Side;
import cpw.mods.fml.relauncher.SideOnly;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.entity.RenderManager;
import net.minecraft.util.Vec3;
import org.lwjgl.opengl.GL11;

@SideOnly(Side.CLIENT)
public final class ShootingStarManager {
    private boolean distantHorizonsLateOverlaysPending;
    private final List<Star> stars = new ArrayList<>();
    private long auroraSeed;
    private long builtCurtainSeed;
    private AuroraCurtain[] curtains;
    private static double frameRenderTime;
    private static float frameGeometryPartialTicks;
    private static float frameLookX;
    private static float frameLookY;
    private static float frameLookZ;
    // identifyBody cost instrumentation
    private static long identifyNanosTotal;
    private static long identifyNanosMax;
    private static int identifyCalls;
    private String lastBodyKey;

    private final Map<String, Double> discoveryReportTimes = new HashMap<>();
    private final Set<String> flashedDiscoveries = new HashSet<>();
    private String freshFlashKey;
    private double freshFlashTime;
    private String lastIdentifiedName;

    /**
     * The pending flag is cleared before the world and config checks, so one request draws at most
     * once, even when it is dropped.
     */
    private void renderDistantHorizonsLateOverlays() {
        if (!distantHorizonsLateOverlaysPending) {
            return;
        }
        distantHorizonsLateOverlaysPending = false;
        Minecraft mc = Minecraft.func_71410_x();
        if (mc.field_71441_e == null || !ModConfig.customSkyEnabled) {
            return;
        }
        // Every state changed below, including the blend and depth settings that the helpers
        // change, falls under these attribute bits and is restored by the pop in finally.
        GL11.glPushAttrib(GL11.GL_CURRENT_BIT | GL11.GL_POINT_BIT | GL11.GL_LINE_BIT
                | GL11.GL_LIGHTING_BIT | GL11.GL_DEPTH_BUFFER_BIT | GL11.GL_ENABLE_BIT
                | GL11.GL_COLOR_BUFFER_BIT | GL11.GL_TEXTURE_BIT);
        try {
            GL11.glDisable(GL11.GL_TEXTURE_2D);
            GL11.glDisable(GL11.GL_LIGHTING);
            GL11.glDisable(GL11.GL_FOG);
            GL11.glDisable(GL11.GL_CULL_FACE);
            GL11.glDisable(GL11.GL_ALPHA_TEST);
            GL11.glEnable(GL11.GL_BLEND);
            GL11.glDepthMask(false);
            GL11.glShadeModel(GL11.GL_SMOOTH);
            renderSuperbolideTint();
            renderStargazingLabel(mc.field_71441_e.func_72820_D());
        } finally {
            GL11.glPopAttrib();
        }
    }

    /** True only if a clear column leads up from the player's eye (real sky, not indoors/cave). */
    private boolean eyeCanSeeSky() {
        Minecraft mc = Minecraft.func_71410_x();
        if (mc.field_71439_g == null || mc.field_71441_e == null) return false;
        // Math.floor rather than a plain cast, so negative coordinates land in the right block:
        // -0.5 must give -1, not 0.
        int x = (int) Math.floor(mc.field_71439_g.field_70165_t);
        int y = (int) Math.floor(mc.field_71439_g.field_70163_u + mc.field_71439_g.func_70047_e());
        int z = (int) Math.floor(mc.field_71439_g.field_70161_v);
        return mc.field_71441_e.func_72937_j(x, y, z);
    }

    /** Additive flash in front of the camera after a superbolide bursts, fading over its flash window. */
    private void renderSuperbolideTint() {
        if (!eyeCanSeeSky()) return;
        float bestAlpha = 0f;
        float bestWhite = 0f;
        float[] bestColor = null;
        for (Star star : stars) {
            if (star.type != 5) continue;
            // Ticks since the star reached its lifetime, with partial ticks added so the fade is
            // smooth between ticks. Below zero the burst has not happened yet.
            float boomAge = star.age + frameGeometryPartialTicks - star.lifetime;
            float window = star.flashTicks + 80;
            if (boomAge < 0 || boomAge > window) continue;
            float remaining = 1f - boomAge / window;
            // At boomAge 0 the wash is 0.4 and the spike is 0.55, so alpha reaches the 0.95 cap
            // and bestWhite is 0.88. By boomAge 5 the spike is gone and only the slow wash is
            // left.
            float wash = 0.4f * remaining * remaining;
            float spikeT = Math.max(0f, 1f - boomAge / 5f);
            float spike = 0.55f * spikeT * spikeT;
            float alpha = Math.min(0.95f, wash + spike);
            // When several superbolides overlap, only the brightest one tints the frame. Their
            // flashes are not summed.
            if (alpha > bestAlpha) {
                bestAlpha = alpha;
                bestColor = star.flashColor;
                bestWhite = Math.min(1f, spike * 1.6f);
            }
        }
        if (bestColor == null || bestAlpha <= 0.01f) return;

        // bestWhite moves the flash color toward white, so the first few ticks look white-hot.
        float tintR = bestColor[0] + (1f - bestColor[0]) * bestWhite;
        float tintG = bestColor[1] + (1f - bestColor[1]) * bestWhite;
        float tintB = bestColor[2] + (1f - bestColor[2]) * bestWhite;

        float dx = frameLookX, dy = frameLookY, dz = frameLookZ;
        float flat = (float) Math.sqrt(dx * dx + dz * dz);
        // u is the horizontal right vector of the view and v is look crossed with u. When looking
        // straight up or down there is no horizontal part, so u falls back to +X.
        float ux = flat > 0.0001f ? dz / flat : 1f, uz = flat > 0.0001f ? -dx / flat : 0f;
        float vx = dy * uz, vy = dz * ux - dx * uz, vz = -dy * ux;
        // The quad is 2 units ahead with half-size 12, wide enough to cover the whole view. Depth
        // testing is off, so it draws over everything.
        float d = 2.0f, sz = 12.0f;
        float cx = dx * d, cy = dy * d, cz = dz * d;

        GL11.glDisable(GL11.GL_DEPTH_TEST);
        // Additive blending means the flash can only brighten the scene, never darken it.
        GL11.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE);
        GL11.glBegin(GL11.GL_QUADS);
        GL11.glColor4f(tintR, tintG, tintB, bestAlpha);
        GL11.glVertex3f(cx - (ux + vx) * sz, cy - vy * sz, cz - (uz + vz) * sz);
        GL11.glVertex3f(cx + (ux - vx) * sz, cy - vy * sz, cz + (uz - vz) * sz);
        GL11.glVertex3f(cx + (ux + vx) * sz, cy + vy * sz, cz + (uz + vz) * sz);
        GL11.glVertex3f(cx - (ux - vx) * sz, cy + vy * sz, cz - (uz - vz) * sz);
        GL11.glEnd();
        GL11.glEnable(GL11.GL_DEPTH_TEST);
    }

    /**
     * While sneaking, shows the name of the sky body the player is aiming at, unless a block
     * is in the way, and reports newly aimed bodies to the server for discovery.
     */
    private void renderStargazingLabel(long worldTime) {
        Minecraft mc = Minecraft.func_71410_x();
        if (mc.field_71439_g == null || !mc.field_71439_g.func_70093_af()) {
            return;
        }
        if (!eyeCanSeeSky()) return;
        Vec3 lookVec = mc.field_71439_g.func_70676_i(frameGeometryPartialTicks);
        if (lookVec == null) return;
        float[] look = { (float) lookVec.field_72450_a, (float) lookVec.field_72448_b, (float) lookVec.field_72449_c };

        // time identifyBody for diagnostics
        long identifyStarted = System.nanoTime();
        // Total, call count and max of the time spent in identifyBody, kept for diagnostics.
        String name = identifyBody(look, worldTime);
        long identifyCost = System.nanoTime() - identifyStarted;
        identifyNanosTotal += identifyCost;
        identifyCalls++;
        if (identifyCost > identifyNanosMax) identifyNanosMax = identifyCost;
        lastIdentifiedName = name;
        if (name == null) return;

        // No label if any block blocks the line of sight along the look ray.
        Vec3 eye = Vec3.func_72443_a(mc.field_71439_g.field_70165_t,
                mc.field_71439_g.field_70163_u + mc.field_71439_g.func_70047_e(), mc.field_71439_g.field_70161_v);
        double reach = 128.0;
        Vec3 losEnd = Vec3.func_72443_a(eye.field_72450_a + look[0] * reach,
                eye.field_72448_b + look[1] * reach, eye.field_72449_c + look[2] * reach);
        if (mc.field_71441_e.func_72933_a(eye, losEnd) != null) return;

        // note the figure aim, then report the body for discovery (rate-limited per key)
        noteFigureAim(lastBodyKey);
        if (lastBodyKey != null) {
            if (isBodyReportConfirmed(lastBodyKey)) {
                // Once the server has confirmed a key, its timestamp is dropped, so the map only
                // holds keys that are still unconfirmed.
                discoveryReportTimes.remove(lastBodyKey);
            } else {
                Double lastReport = discoveryReportTimes.get(lastBodyKey);
                // A key is sent again only after 240 units of frameRenderTime, so holding aim on
                // one body does not send a message every frame.
                if (lastReport == null || frameRenderTime - lastReport >= 240.0) {
                    NetworkHandler.sendToServer(new MessageDiscoverBody(lastBodyKey));
                    discoveryReportTimes.put(lastBodyKey, frameRenderTime);
                    // one-time fresh-discovery flash, only for bodies the player didn't know yet
                    if (flashedDiscoveries.add(lastBodyKey) && !isIndividualBodyKnown(lastBodyKey)) {
                        freshFlashKey = lastBodyKey;
                        freshFlashTime = frameRenderTime;
                    }
                }
            }
        }

        // Place the label 120 blocks out along the look ray, slightly below it.
        float dist = 120.0f;
        float tx = look[0] * dist;
        // The label sits 6 units below the ray so that it does not cover the aimed body.
        float ty = look[1] * dist - 6f;
        float tz = look[2] * dist;

        RenderManager rm = RenderManager.field_78727_a;
        GL11.glPushMatrix();
        try {
            GL11.glTranslatef(tx, ty, tz);
            // Billboard: face the camera, flipped on X so the glyphs read left-to-right.
            GL11.glRotatef(-rm.field_78735_i, 0f, 1f, 0f);
            GL11.glRotatef(rm.field_78732_j, 1f, 0f, 0f);
            float scale = 0.45f;           // smaller, readable text
            // The negative X and Y scale flips the font's y-down, screen-style axes into world
            // space.
            GL11.glScalef(-scale, -scale, scale);

            GL11.glDisable(GL11.GL_DEPTH_TEST);
            GL11.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA);

            // a soft dark plate behind the text so it reads against the bright sky
            int half = mc.field_71466_p.func_78256_a(name) / 2;
            GL11.glDisable(GL11.GL_TEXTURE_2D);
            GL11.glColor4f(0f, 0f, 0f, 0.45f);
            GL11.glBegin(GL11.GL_QUADS);
            // The plate reaches 2 units past the text on each side, and from 2 above to 9 below
            // the baseline.
            GL11.glVertex3f(-half - 2, -2f, 0f);
            GL11.glVertex3f(-half - 2, 9f, 0f);
            GL11.glVertex3f(half + 2, 9f, 0f);
            GL11.glVertex3f(half + 2, -2f, 0f);
            GL11.glEnd();
            GL11.glEnable(GL11.GL_TEXTURE_2D);

            GL11.glColor4f(1f, 1f, 1f, 1f);
            mc.field_71466_p.func_78261_a(name, -half, 0, freshDiscoveryColor());
            GL11.glEnable(GL11.GL_DEPTH_TEST);
            // Texturing is turned off again so that this method leaves the untextured state the
            // caller set up.
            GL11.glDisable(GL11.GL_TEXTURE_2D);
        } finally {
            GL11.glPopMatrix();
        }
    }

    // ---- Aurora ----
    // A few rippling curtains spread horizontally across the sky in green/violet tones.

    /** Per-column edge fade, built once. */
    private static float[] auroraEdgeFade;

    /** Shared aurora column buffers (121 columns), allocated once. */
    private float[] auroraAzs, auroraEls, auroraHs, auroraAlphas;
    /** Aurora palette, baked once per seed. */
    private float auroraBotR, auroraBotG, auroraBotB;
    private float auroraTopR, auroraTopG, auroraTopB;
    private float auroraBorderR, auroraBorderG, auroraBorderB;
    /** Scratch sky points (bc, tc, bl, tl, br, tr), reused every frame. */
    private final float[][] auroraScratch = new float[6][3];

    /** One rippling curtain, extending horizontally in azimuth. */
    private static final class AuroraCurtain {
        final float centerAz, spanDeg;   // horizontal placement/extent (degrees)
        final float baseEl, height;      // where the curtain sits and how tall it hangs
        // baseEl + height never exceeds MAX_TOP_ELEVATION, leaving a 14-degree margin from the zenith.
        private static final float MAX_TOP_ELEVATION = 76.0f;
        private static final float MIN_CURTAIN_HEIGHT = 14.0f;
        final float wave1Amp, wave1Freq, wave1Spd;  // big lazy vertical sway
        final float wave2Amp, wave2Freq, wave2Spd;  // smaller second mode for a more organic motion
        final float rippleFreq, rippleSpd;          // fast shimmer along the curtain
        final float alphaBase;

        AuroraCurtain(Random r, int index, boolean storm) {
            float az;
            float span;
            float base;
            float tall;
            if (storm) {
                // Storm curtains: wider, higher and taller.
                az = 180f + (r.nextFloat() - 0.5f) * 200f;
                span = 90f + r.nextFloat() * 70f;
                base = 25f + index * 11f + r.nextFloat() * 14f;
                tall = 32f + r.nextFloat() * 18f;
            } else {
                az = 180f + (r.nextFloat() - 0.5f) * 50f;
                span = 60f + r.nextFloat() * 45f;
                base = 8f + index * 5f + r.nextFloat() * 6f;
                tall = 22f + r.nextFloat() * 12f;
            }
            // Clamp so the curtain top never passes MAX_TOP_ELEVATION.
            base = Math.min(base, MAX_TOP_ELEVATION - MIN_CURTAIN_HEIGHT);
            tall = Math.min(tall, MAX_TOP_ELEVATION - base);
            centerAz = az;
            spanDeg = span;
            baseEl = base;
            height = tall;

            wave1Amp = 2.5f + r.nextFloat() * 3.0f;
            wave1Freq = 1.5f + r.nextFloat() * 1.8f;
            wave1Spd = 0.006f + r.nextFloat() * 0.008f;
            wave2Amp = 0.9f + r.nextFloat() * 1.4f;
            wave2Freq = 4.0f + r.nextFloat() * 4.0f;
            // The negative speed makes the second mode travel against the first, which breaks up
            // the regular sway.
            wave2Spd = -(0.01f + r.nextFloat() * 0.012f);
            rippleFreq = 7f + r.nextFloat() * 8f;
            rippleSpd = 0.018f + r.nextFloat() * 0.016f;
            // Later curtains are fainter. The most curtains there can be is 6 (storm), so index is
            // at most 5, which gives a factor of 0.25 and never reaches zero.
            alphaBase = (0.4f + r.nextFloat() * 0.14f) * (1f - index * 0.15f);
        }
    }

    private void renderAurora(float partialTicks, float skyAlpha) {
        // The order in which values are drawn from r is storm, then count, then each curtain in
        // turn. Changing that order changes the sky every seed produces.
        if (builtCurtainSeed != auroraSeed || curtains == null) {
            Random r = new Random(auroraSeed);

            // About 12% of seeds give a storm: more, taller, wider curtains.
            boolean storm = r.nextFloat() < 0.12f;
            int count = storm ? 4 + r.nextInt(3) : 3 + r.nextInt(2);
            AuroraCurtain[] built = new AuroraCurtain[count];
            for (int i = 0; i < built.length; i++) built[i] = new AuroraCurtain(r, i, storm);
            curtains = built;

            // Palette variant, baked once per seed.
            float variant = new Random(auroraSeed * 31L).nextFloat();
            auroraBotR = 0.22f;  auroraBotG = 1.0f;  auroraBotB = 0.45f;    // base: cool green
            auroraTopR = 0.5f;   auroraTopG = 0.3f;  auroraTopB = 0.95f;    // crown: violet
            auroraBorderR = 0.55f; auroraBorderG = 1.0f; auroraBorderB = 0.62f; // mint border
            if (variant >= 0.7f && variant < 0.9f) {                          // ~20%: rose border
                auroraBorderR = 1.0f; auroraBorderG = 0.55f; auroraBorderB = 0.7f;
            } else if (variant >= 0.9f) {                                     // ~10%: red crown
                auroraTopR = 0.95f;  auroraTopG = 0.22f; auroraTopB = 0.3f;
            }

            if (auroraAzs == null) {
                // 121 columns means 120 segments plus the closing endpoint, which is why the loops
                // run to i <= 120.
                auroraAzs = new float[121];
                auroraEls = new float[121];
                auroraHs = new float[121];
                auroraAlphas = new float[121];
            }
            builtCurtainSeed = auroraSeed;
        }
        float botR = auroraBotR, botG = auroraBotG, botB = auroraBotB;
        float topR = auroraTopR, topG = auroraTopG, topB = auroraTopB;
        float borderR = auroraBorderR, borderG = auroraBorderG, borderB = auroraBorderB;
        double time = (double) Minecraft.func_71410_x().field_71441_e.func_82737_E() + partialTicks;

        // Fade with the weather.
        float vis = skyAlpha * auroraWeatherWeight();
        if (vis <= 0.001f) return;

        // Edge fade (built once): pow(0.7) brightens the shoulders so the long sides stay lit.
        if (auroraEdgeFade == null) {
            auroraEdgeFade = new float[121];
            for (int i = 0; i <= 120; i++) {
                // Column 12 gives sin(0.1π)^0.7, about 0.44, and column 60 gives 1. The end
                // columns give 0, so their alpha is 0 and the quad loop skips them.
                auroraEdgeFade[i] = (float) Math.pow(Math.sin(i / 120.0 * Math.PI), 0.7);
            }
        }

        // breathe ranges from 0.6 to 1.0.
        float breathe = 0.8f + 0.2f * (float) Math.sin(time * 0.004f);  // slow overall brighten/dim

        GL11.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE);  // additive

        float[] azs = auroraAzs, els = auroraEls, hs = auroraHs, alphas = auroraAlphas;
        float[] bc = auroraScratch[0], tc = auroraScratch[1];
        float[] bl = auroraScratch[2], tl = auroraScratch[3];
        float[] br = auroraScratch[4], tr = auroraScratch[5];

        for (AuroraCurtain c : curtains) {
            // Per-column azimuth, elevation (two sway modes), height and alpha.
            for (int i = 0; i <= 120; i++) {
                float f = i / 120f;
                azs[i] = c.centerAz - c.spanDeg / 2f + f * c.spanDeg;
                els[i] = c.baseEl
                        + c.wave1Amp * (float) Math.sin(f * c.wave1Freq * Math.PI * 2.0 + time * c.wave1Spd)
                        + c.wave2Amp * (float) Math.sin(f * c.wave2Freq * Math.PI * 2.0 + time * c.wave2Spd);

                // Height noise: the ray band breathes tall/short along the curtain.
                float hNoise = 0.62f
                        + 0.28f * (float) Math.sin(f * 5.3f * Math.PI + time * 0.006f)
                        + 0.07f * (float) Math.sin(f * 9.1f * Math.PI - time * 0.009f);
                // hNoise ranges from 0.27 to 0.97. The clamp raises the low end to 0.4, so a
                // curtain never shrinks below 40% of its height.
                hs[i] = c.height * Math.max(0.4f, hNoise);

                float edgeFade = auroraEdgeFade[i];
                float shimmer = 0.88f + 0.12f
                        * (float) Math.sin(f * c.rippleFreq * Math.PI * 2.0 + time * c.rippleSpd);
                alphas[i] = c.alphaBase * edgeFade * shimmer * breathe * vis;
            }

            float colSpacing = c.spanDeg / 120f;
            // For a 90-degree span, the spacing is 0.75 and barHalf is about 0.86. Each bar is
            // about 1.73 degrees wide, so neighboring bars overlap.
            float barHalf = colSpacing * 1.15f;  // ~15% overlap - no azimuth gaps

            // Tapered quads: bright only at the bottom center, transparent at the sides and top.
            GL11.glBegin(GL11.GL_QUADS);
            for (int i = 0; i <= 120; i++) {
                float alpha = alphas[i];
                if (alpha <= 0.002f) continue;

                skyPointInto(azs[i], els[i], bc);            // center bottom
                skyPointInto(azs[i], els[i] + hs[i], tc);    // center top
                skyPointInto(azs[i] - barHalf, els[i], bl);  // bottom-left
                skyPointInto(azs[i] - barHalf, els[i] + hs[i], tl); // top-left
                skyPointInto(azs[i] + barHalf, els[i], br);  // bottom-right
                skyPointInto(azs[i] + barHalf, els[i] + hs[i], tr); // top-right

                // Left half.
                GL11.glColor4f(botR, botG, botB, 0f);
                GL11.glVertex3f(bl[0], bl[1], bl[2]);
                GL11.glColor4f(botR, botG, botB, alpha);
                GL11.glVertex3f(bc[0], bc[1], bc[2]);
                GL11.glColor4f(topR, topG, topB, 0f);
                GL11.glVertex3f(tc[0], tc[1], tc[2]);
                GL11.glVertex3f(tl[0], tl[1], tl[2]);

                // Right half.
                GL11.glColor4f(botR, botG, botB, alpha);
                GL11.glVertex3f(bc[0], bc[1], bc[2]);
                GL11.glColor4f(botR, botG, botB, 0f);
                GL11.glVertex3f(br[0], br[1], br[2]);
                GL11.glColor4f(topR, topG, topB, 0f);
                GL11.glVertex3f(tr[0], tr[1], tr[2]);
                GL11.glVertex3f(tc[0], tc[1], tc[2]);
            }
            GL11.glEnd();

            // Bright lower-edge border line.
            GL11.glLineWidth(2.0f);
            GL11.glBegin(GL11.GL_LINE_STRIP);
            for (int i = 0; i <= 120; i++) {
                // bc is reused here as the target for the border point. The endpoint columns are
                // included, but at alpha 0.
                skyPointInto(azs[i], els[i], bc);
                GL11.glColor4f(borderR, borderG, borderB, alphas[i] * 0.85f);
                GL11.glVertex3f(bc[0], bc[1], bc[2]);
            }
            GL11.glEnd();
        }
    }

}
