package com.talvatra.mc17101.client.render;
import com.talvatra.mc17101.client.compat.NotFineCompat;
import com.talvatra.mc17101.client.weather.WeatherFx;
import com.talvatra.mc17101.core.config.ModConfig;
import com.talvatra.mc17101.util.SkyVisibility;
import com.talvatra.mc17101.util.VestaEphemeris;
import cpw.mods.fml.relauncher.Side;
import cpw.mods.fml.relauncher.SideOnly;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import org.lwjgl.opengl.GL11;

@SideOnly(Side.CLIENT)
public final class ShootingStarManager {
    private boolean distantHorizonsLateOverlaysPending;
    private final List<Star> stars = new ArrayList<>();
    private float auroraVisibility;
    private float frameRain;
    private final float[] renderVecScratch = new float[3];
    private static double frameRenderTime;
    private static float frameSunElevation;
    private static float frameGeometryPartialTicks;
    private static boolean frameSunMoonEnabled;
    private static float frameMoonDirX;
    private static float frameMoonDirY;
    private static float frameMoonPhase;
    private static float frameMoonLuminance;
    private static float frameMoonBrightOuterCos;
    private static float frameMoonFaintOuterCos;
    private float cometVisibility;
    private static long passNanosTotal;
    private static long passNanosMax;
    private static int passFrames;
    private static long lapStarted;
    private static final float[][] PERSEUS;
    private static final float[][] GEMINI;
    private static final float[][] ANDROMEDA;
    private static final float[][] GREAT_SQUARE;
    private static final float[][] CORONA_BOREALIS;
    private static final float[][] OPHIUCHUS;
    private static final float[][] BOOTES;
    private static final float[][] COMA_CLUSTER;
    private static final float[][] MELOTTE_20;
    private static final float[][] PART_THREE_STANDALONE_STARS;
    private static final float[][] AQUILA;
    private static final float[][] PART_FOUR_STANDALONE_STARS;
    private static final float[][] VIRGO;
    private static final float[][] LAMBDA_ORIONIS;
    private static final float[][] DRACO;
    private static final float[][] LYRA;
    private static final float[][] HERCULES;
    private static final float[][] CEPHEUS;
    private static final float[][] PART_FIVE_STANDALONE_STARS;
    private static final float[][] PART_TWO_STANDALONE_STARS;
    private static final float[][] URSA_MINOR;

    /**
     * Timing wrapper. The finally block counts a pass even when it throws or returns early. The
     * counters are static, so every instance adds to the same totals.
     */
    private void renderSkyPass(float partialTicks, boolean renderLateOverlays) {
        // Accumulates total pass time and frame count, and tracks the slowest single pass.
        long started = System.nanoTime();
        try {
            renderSkyPassNow(partialTicks, renderLateOverlays);
        } finally {
            long cost = System.nanoTime() - started;
            passNanosTotal += cost;
            passFrames++;
            if (cost > passNanosMax) passNanosMax = cost;
        }
    }

    // Sets up per-frame sun and moon state, decides which bodies are visible
    // (moon and weather dimming included) and draws them in order.
    private void renderSkyPassNow(float partialTicks, boolean renderLateOverlays) {
        // Set before any early return, so a pass that exits here still has a lap start.
        lapStarted = System.nanoTime();
        Minecraft mc = Minecraft.func_71410_x();
        // A null world ends the pass before any GL state is touched.
        if (mc.field_71441_e == null) return;
        // Whole-pass master gate.
        if (!ModConfig.customSkyEnabled) return;
        NotFineCompat.refresh();
        boolean nfSky = NotFineCompat.skyEnabled();
        boolean nfStars = NotFineCompat.starsEnabled();
        boolean nfSunMoon = NotFineCompat.sunMoonEnabled();
        frameSunMoonEnabled = nfSunMoon;

        long worldTime = mc.field_71441_e.func_72820_D();
        // The star and planet blocks are overworld-only.
        boolean overworld = mc.field_71441_e.field_73011_w.field_76574_g == 0;
        frameGeometryPartialTicks = partialTicks;
        computeViewCone(mc, partialTicks);
        // Outside the overworld the sun elevation is fixed at 90 degrees, and every later twilight
        // check reads that value.
        frameSunElevation = overworld ? SkyVisibility.sunElevation(mc.field_71441_e, partialTicks) : 90f;

        float polarisAlpha = overworld ? polarisAlpha(worldTime) : 0f;
        float partTwoCatalogueAlpha = 0f;
        float circumpolarAlpha = 0f;
        if (overworld) {
            circumpolarAlpha = 1f;
            // Binary gate: the whole catalogue is either fully on or off, never faded.
            partTwoCatalogueAlpha = SkyVisibility.stellarTwilight(frameSunElevation, 1.14f) > 0f ? 1f : 0f;
        }
        // Cloud cover: the stronger of vanilla rain and the weather effects' sky cover.
        frameRain = 0f;
        if (overworld) frameRain = Math.max(mc.field_71441_e.func_72867_j(partialTicks),
                WeatherFx.skyCover(partialTicks));

        // Moon state, kept for dimming stars near the moon.
        frameRenderTime = (double) mc.field_71441_e.func_82737_E() + partialTicks;
        // The celestial angle is a fraction of a day, scaled to radians. At 0.5 the angle is pi,
        // so the moon direction Y is +1 (overhead). At 0 it is -1 (below the horizon).
        float moonAngle = mc.field_71441_e.func_72826_c(partialTicks) * (float) (Math.PI * 2);
        frameMoonDirX = (float) Math.sin(moonAngle);
        frameMoonDirY = -(float) Math.cos(moonAngle);
        frameMoonPhase = mc.field_71441_e.func_130001_d();
        float eclipse = overworld ? lunarEclipseFactor(worldTime) : 0f;
        // The moon's light fades out as it sinks below the horizon.
        float moonAltitude = (float) Math.toDegrees(Math.asin(Math.max(-1f, Math.min(1f, frameMoonDirY))));
        float moonAltitudeFactor = smoothStep(-8.53f, 12f, moonAltitude);
        // For example, phase 1, full eclipse (1) and altitude factor 1 give 1 * 0.15 * 1 = 0.15
        // luminance. The result is 0 outside the overworld.
        frameMoonLuminance = overworld ? frameMoonPhase * (1f - 0.85f * eclipse) * moonAltitudeFactor : 0f;
        // A brighter moon masks a wider area around itself.
        frameMoonBrightOuterCos = (float) Math.cos(Math.toRadians(8.53f + 3f * frameMoonLuminance));
        frameMoonFaintOuterCos  = (float) Math.cos(Math.toRadians(8.53f + 6f * frameMoonLuminance));
        float moonFull = frameMoonLuminance;

        // Null unless overworld and stars are on. The same condition guards vestaA, and
        // renderVesta runs only when vestaA > 0, so it never receives null.
        VestaEphemeris.State vestaState = (overworld && nfStars) ? VestaEphemeris.calculate(worldTime, partialTicks) : null;

        float sunThetaDeg = sunTheta(worldTime);
        float venusAlpha = overworld ? venusAlpha(worldTime) : 0f;
        // These per-planet constants (period, offset) are repeated in the weather block and in
        // renderPlanet. All three places must change together or position and dimming disagree.
        float jupiterAlpha = overworld ? planetAlpha(worldTime, 399, 200.0f, 1.0f) * 0.9f : 0f;
        float marsAlpha = overworld ? planetAlpha(worldTime, 780, 60.0f, 3.0f) * 0.85f : 0f;
        float saturnAlpha = overworld ? planetAlpha(worldTime, 378, 310.0f, 1.0f) * saturnBrightness(worldTime) : 0f;
        float uranusAlpha = overworld ? planetAlpha(worldTime, 370, 141.0f, 1.0f) * 0.35f : 0f;
        float siriusA = overworld ? siriusAlpha(worldTime) : 0f;
        float arcturusA = overworld ? arcturusAlpha(worldTime) : 0f;
        float vegaA = overworld ? vegaAlpha(worldTime) : 0f;
        float mercuryA = overworld ? mercuryAlpha(worldTime) : 0f;
        float orionA = overworld ? 1f : 0f;
        float pleiadesA = overworld ? 1f : 0f;
        float canisMinorA = overworld ? 1f : 0f;
        float triangulumA = overworld ? 1f : 0f;
        float ariesA = overworld ? 1f : 0f;
        float leoA = overworld ? 1f : 0f;
        float corvusA = overworld ? 1f : 0f;
        float hyadesA = overworld ? 1f : 0f;
        float altairA = overworld ? altairAlpha(worldTime) : 0f;
        float spicaA = overworld ? spicaAlpha(worldTime) : 0f;
        float antaresA = overworld ? antaresAlpha(worldTime) : 0f;

        // Stars toggled off: every body group is hidden.
        if (!nfStars) {
            polarisAlpha = 0f;
            circumpolarAlpha = 0f;
            partTwoCatalogueAlpha = 0f;
            venusAlpha = jupiterAlpha = marsAlpha = saturnAlpha = uranusAlpha = 0f;
            siriusA = arcturusA = vegaA = mercuryA = 0f;
            orionA = pleiadesA = canisMinorA = triangulumA =
                    ariesA = leoA = corvusA = hyadesA = 0f;
            altairA = spicaA = antaresA = 0f;
        }

        float dipperAlpha = 0f;
        // Also binary: once twilight allows it, the dipper group draws at full alpha.
        if (circumpolarAlpha > 0f) {
            float dipperVisibility = SkyVisibility.stellarTwilight(frameSunElevation, 0.08f);
            if (dipperVisibility > 0f) dipperAlpha = 1f;
        }

        // Moonlight dimming per body by magnitude, then weather dimming by magnitude and elevation.
        polarisAlpha *= moonWeight(polarisMagnitude(worldTime), moonFull);
        siriusA *= moonWeight(-1.46f, moonFull);
        arcturusA *= moonWeight(-0.05f, moonFull);
        vegaA *= moonWeight(0.03f, moonFull);
        altairA *= moonWeight(0.77f, moonFull);
        spicaA *= moonWeight(spicaMagnitude(worldTime), moonFull);
        antaresA *= moonWeight(antaresMagnitude(worldTime), moonFull);
        venusAlpha *= moonWeight(venusMagnitude(worldTime), moonFull);
        jupiterAlpha *= moonWeight(jupiterMagnitude(worldTime), moonFull);
        marsAlpha *= moonWeight(marsMagnitude(worldTime), moonFull);
        saturnAlpha *= moonWeight(saturnMagnitude(worldTime), moonFull);
        uranusAlpha *= moonWeight(uranusMagnitude(worldTime), moonFull);
        mercuryA *= moonWeight(mercuryMagnitude(worldTime), moonFull);
        // Weather dimming is skipped entirely on a clear frame. Polaris uses a fixed 60-degree
        // elevation. The fixed stars use a 365-day offset from the sun's angle, plus their own
        // culmination elevation.
        if (frameRain > 0f) {
            float sunTheta = sunThetaDeg;
            polarisAlpha *= weatherWeight(polarisMagnitude(worldTime), 60.0f);
            siriusA *= weatherWeight(-1.46f, bodyAltAzElevation(sunTheta + planetDelta(worldTime, 365, 178.7128f), 13.2839f));
            arcturusA *= weatherWeight(-0.05f, bodyAltAzElevation(sunTheta + planetDelta(worldTime, 365, 66.0847f), 49.1824f));
            vegaA *= weatherWeight(0.03f, bodyAltAzElevation(sunTheta + planetDelta(worldTime, 365, 0.7653f), 68.7837f));
            altairA *= weatherWeight(0.77f, bodyAltAzElevation(sunTheta + planetDelta(worldTime, 365, 342.3042f), 38.8683f));
            spicaA *= weatherWeight(spicaMagnitude(worldTime), bodyAltAzElevation(sunTheta + planetDelta(worldTime, 365, 78.7018f), 18.8387f));
            antaresA *= weatherWeight(antaresMagnitude(worldTime), bodyAltAzElevation(sunTheta + planetDelta(worldTime, 365, 32.6481f), 3.568f));
            // Venus and Mercury have their own angle functions. Their culmination takes the offset
            // from the sun, not the absolute angle.
            venusAlpha *= weatherWeight(venusMagnitude(worldTime), bodyAltAzElevation(venusTheta(worldTime), planetCulm(worldTime, venusTheta(worldTime) - sunTheta)));
            jupiterAlpha *= weatherWeight(jupiterMagnitude(worldTime), bodyAltAzElevation(sunTheta + planetDelta(worldTime, 399, 200.0f), planetCulm(worldTime, planetDelta(worldTime, 399, 200.0f))));
            marsAlpha *= weatherWeight(marsMagnitude(worldTime), bodyAltAzElevation(sunTheta + planetDelta(worldTime, 780, 60.0f), planetCulm(worldTime, planetDelta(worldTime, 780, 60.0f))));
            saturnAlpha *= weatherWeight(saturnMagnitude(worldTime), bodyAltAzElevation(sunTheta + planetDelta(worldTime, 378, 310.0f), planetCulm(worldTime, planetDelta(worldTime, 378, 310.0f))));
            uranusAlpha *= weatherWeight(uranusMagnitude(worldTime), bodyAltAzElevation(sunTheta + planetDelta(worldTime, 370, 141.0f), planetCulm(worldTime, planetDelta(worldTime, 370, 141.0f))));
            mercuryA *= weatherWeight(mercuryMagnitude(worldTime), bodyAltAzElevation(mercuryTheta(worldTime), planetCulm(worldTime, mercuryTheta(worldTime) - sunTheta)));
        }
        // Computed after the moon and weather block, so any dimming of Vesta happens inside
        // vestaVisibility, not in the multiplications above.
        float vestaA = (overworld && nfStars) ? vestaVisibility(vestaState, worldTime, partialTicks, moonFull) : 0f;

        // Aurora and comet follow the sky toggle, not the stars toggle. They are not gated on the
        // overworld here.
        float auroraAlpha = nfSky ? auroraVisibility * auroraTwilight(frameSunElevation) : 0f;
        float cometAlpha = nfSky ? cometVisibility * SkyVisibility.stellarTwilight(frameSunElevation, -4f) : 0f;

        // Each figure is gated by the magnitude of its brightest member.
        float orionGate = brightestMemberGate(orionA, 0.13f);
        float pleiadesGate = brightestMemberGate(pleiadesA, 2.87f);
        float canisMinorGate = brightestMemberGate(canisMinorA, 0.37f);
        float triangulumGate = brightestMemberGate(triangulumA, 3.00f);
        float ariesGate = brightestMemberGate(ariesA, 2.00f);
        float leoGate = brightestMemberGate(leoA, 1.40f);
        float corvusGate = brightestMemberGate(corvusA, 2.59f);
        float hyadesGate = brightestMemberGate(hyadesA, 0.85f);

        // The meteor list counts too: live meteors keep the pass running even when every other
        // body is hidden.
        boolean bodiesIdle = stars.isEmpty()
                && polarisAlpha <= 0f && auroraAlpha <= 0f && cometAlpha <= 0f
                && venusAlpha <= 0f && jupiterAlpha <= 0f && marsAlpha <= 0f && saturnAlpha <= 0f
                && siriusA <= 0f && arcturusA <= 0f && vegaA <= 0f && vestaA <= 0f
                && mercuryA <= 0f
                && dipperAlpha <= 0f && partTwoCatalogueAlpha <= 0f
                && orionGate <= 0f && pleiadesGate <= 0f
                && canisMinorGate <= 0f && triangulumGate <= 0f && ariesGate <= 0f
                && leoGate <= 0f && corvusGate <= 0f && hyadesGate <= 0f
                && altairA <= 0f && spicaA <= 0f && antaresA <= 0f;
        // With stars off in the overworld, the sky and sun/moon layers may still need to draw.
        if (bodiesIdle && (nfStars || !overworld
                || (!nfSky && !nfSunMoon))) return;

        lap(0);
        // The bits cover everything changed below. The depth mask is in the depth-buffer bit, the
        // shade model in the lighting bit, and blend in the enable and colour bits. The finally
        // pop restores them even if a renderer throws.
        GL11.glPushAttrib(GL11.GL_CURRENT_BIT | GL11.GL_POINT_BIT | GL11.GL_LINE_BIT | GL11.GL_LIGHTING_BIT
                | GL11.GL_DEPTH_BUFFER_BIT | GL11.GL_ENABLE_BIT | GL11.GL_COLOR_BUFFER_BIT | GL11.GL_TEXTURE_BIT);
        try {
            GL11.glDisable(GL11.GL_TEXTURE_2D);
            GL11.glDisable(GL11.GL_LIGHTING);
            GL11.glDisable(GL11.GL_FOG);
            GL11.glDisable(GL11.GL_CULL_FACE);
            GL11.glDisable(GL11.GL_ALPHA_TEST);
            GL11.glEnable(GL11.GL_BLEND);
            // Sky layers write no depth, so later layers and world geometry are not hidden behind
            // them.
            GL11.glDepthMask(false);
            GL11.glShadeModel(GL11.GL_SMOOTH);

            // Draw order matters with blending on. Diffuse backgrounds go first, then stars, then
            // sun and moon extras, then discrete bodies, then meteors on top.
            if (auroraAlpha > 0f) {
                renderAurora(partialTicks, auroraAlpha);
            }
            if (overworld) {
                if (nfSky) {
                    renderNightAirglow(moonFull);
                    renderMilkyWay(partialTicks, moonFull);
                    renderZodiacalLight(moonFull);
                }

                lap(1);
                if (nfStars) {
                    renderBackgroundStars(worldTime, moonFull, partialTicks);
                    if (partTwoCatalogueAlpha > 0f) {
                        renderAndromedaGalaxy(worldTime, partialTicks, moonFull);
                        renderDoubleCluster(worldTime, partialTicks, moonFull);
                        renderBeehiveCluster(worldTime, partialTicks, moonFull);
                        renderHerculesCluster(worldTime, partialTicks, moonFull);
                    }
                }
                if (nfStars) renderFigureLines(worldTime, partialTicks);

                lap(2);
                if (nfSunMoon) {
                    // The blood-moon tint draws only during an eclipse. Earthshine draws whenever
                    // sun and moon are enabled.
                    if (eclipse > 0f) {
                        renderBloodMoon(eclipse);
                    }
                    renderEarthshine();
                }
            }

            if (cometAlpha > 0f) renderComet(partialTicks, cometAlpha);

            if (polarisAlpha > 0f) renderPolaris(polarisAlpha, partialTicks);
            lap(3);
            if (dipperAlpha > 0f) {
                renderDipper(dipperAlpha, worldTime, partialTicks, moonFull);
                renderCassiopeia(dipperAlpha, worldTime, partialTicks, moonFull);
                renderCygnus(dipperAlpha, worldTime, partialTicks, moonFull);
                renderAuriga(dipperAlpha, worldTime, partialTicks, moonFull);
            }
            // Fixed figures; where given, the index marks a variable member and its live magnitude.
            if (partTwoCatalogueAlpha > 0f) {
                float liveAlgolMagnitude = algolMagnitude(worldTime);
                renderFixedFigure(PERSEUS, worldTime, partialTicks, moonFull, 3, liveAlgolMagnitude);
                renderFixedFigure(GEMINI, worldTime, partialTicks, moonFull, -1, 0f);
                renderFixedFigure(URSA_MINOR, worldTime, partialTicks, moonFull, -1, 0f);
                renderFixedFigure(ANDROMEDA, worldTime, partialTicks, moonFull, -1, 0f);
                renderFixedFigure(GREAT_SQUARE, worldTime, partialTicks, moonFull, -1, 0f);
                renderFixedFigure(CORONA_BOREALIS, worldTime, partialTicks, moonFull, -1, 0f);
                renderFixedFigure(OPHIUCHUS, worldTime, partialTicks, moonFull, -1, 0f);
                renderFixedFigure(BOOTES, worldTime, partialTicks, moonFull, -1, 0f);
                renderFixedFigure(COMA_CLUSTER, worldTime, partialTicks, moonFull, -1, 0f);
                renderFixedFigure(MELOTTE_20, worldTime, partialTicks, moonFull, -1, 0f);
                renderFixedFigure(AQUILA, worldTime, partialTicks, moonFull, 5, etaAquilaeMagnitude(worldTime));
                renderFixedFigure(PART_FOUR_STANDALONE_STARS, worldTime, partialTicks, moonFull, -1, 0f);
                renderFixedFigure(VIRGO, worldTime, partialTicks, moonFull, -1, 0f);
                renderFixedFigure(LAMBDA_ORIONIS, worldTime, partialTicks, moonFull, -1, 0f);
                renderFixedFigure(DRACO, worldTime, partialTicks, moonFull, -1, 0f);
                renderFixedFigure(LYRA, worldTime, partialTicks, moonFull, 2, sheliakMagnitude(worldTime));
                renderFixedFigure(HERCULES, worldTime, partialTicks, moonFull, 4, rasalgethiMagnitude(worldTime));
                renderFixedFigure(CEPHEUS, worldTime, partialTicks, moonFull, -1, 0f,
                        cepheusLiveMagnitudes(worldTime));
                renderFixedFigure(PART_FIVE_STANDALONE_STARS, worldTime, partialTicks, moonFull, -1, 0f);
                renderFixedFigure(PART_THREE_STANDALONE_STARS, worldTime, partialTicks, moonFull, -1, 0f);
                renderFixedFigure(PART_TWO_STANDALONE_STARS, worldTime, partialTicks, moonFull, -1, 0f);
                renderMira(worldTime, partialTicks, moonFull);
                renderBlazeStar(worldTime, partialTicks, moonFull);
            }
            if (vestaA > 0f) renderVesta(vestaState, worldTime, partialTicks, vestaA);
            if (orionGate > 0f) renderOrion(orionA, worldTime, partialTicks, moonFull);
            if (pleiadesGate > 0f) renderPleiades(pleiadesA, worldTime, partialTicks, moonFull);
            if (canisMinorGate > 0f) renderCanisMinor(canisMinorA, worldTime, partialTicks, moonFull);
            if (triangulumGate > 0f) renderTriangulum(triangulumA, worldTime, partialTicks, moonFull);
            if (ariesGate > 0f) renderAries(ariesA, worldTime, partialTicks, moonFull);
            if (leoGate > 0f) renderLeo(leoA, worldTime, partialTicks, moonFull);
            if (corvusGate > 0f) renderCorvus(corvusA, worldTime, partialTicks, moonFull);
            if (hyadesGate > 0f) renderHyades(hyadesA, worldTime, partialTicks, moonFull);
            if (venusAlpha > 0f) renderVenus(venusAlpha, worldTime);
            if (jupiterAlpha > 0f) renderPlanet(worldTime, 399, 200.0f, jupiterAlpha, 0.95f, 0.42f, 1.0f, 0.96f, 0.82f);
            if (marsAlpha > 0f) renderPlanet(worldTime, 780, 60.0f, marsAlpha, 0.80f, 0.36f, 1.0f, 0.45f, 0.28f);
            if (saturnAlpha > 0f) renderPlanet(worldTime, 378, 310.0f, saturnAlpha, 0.78f, 0.34f, 1.0f, 0.93f, 0.72f);
            if (uranusAlpha > 0f) renderPlanet(worldTime, 370, 141.0f, uranusAlpha, 0.520f, 0.200f, 0.680f, 0.870f, 0.900f);
            if (siriusA > 0f) renderSirius(siriusA, worldTime, partialTicks);
            if (arcturusA > 0f) renderArcturus(arcturusA, worldTime);
            if (vegaA > 0f) renderVega(vegaA, worldTime, moonFull);
            if (altairA > 0f) renderAltair(altairA, worldTime);
            if (spicaA > 0f) renderSpica(spicaA, worldTime);
            if (antaresA > 0f) renderAntares(antaresA, worldTime);
            if (mercuryA > 0f) renderMercury(mercuryA, worldTime);

            lap(4);
            for (Star star : stars) {
                // The scratch array is shared across all meteors and overwritten on each call. The
                // vector must be used before the next star is processed.
                star.pathPointInto(star.age + partialTicks, renderVecScratch);
                // Weather dimming uses the meteor's current elevation on its path.
                float hlen = (float) Math.sqrt(renderVecScratch[0] * renderVecScratch[0]
                        + renderVecScratch[1] * renderVecScratch[1] + renderVecScratch[2] * renderVecScratch[2]);
                // Near-zero length would make the division unstable, so 45 degrees is used
                // instead. Otherwise the ratio stays within [-1, 1] for asin.
                float starEl = hlen > 0.01f ? (float) Math.toDegrees(Math.asin(renderVecScratch[1] / hlen)) : 45f;
                star.render(partialTicks, weatherWeight(meteorMagnitude(star.type), starEl));
            }
            // Late overlays are either drawn now or deferred to a later pass.
            if (renderLateOverlays) {
                renderSuperbolideTint();
                renderStargazingLabel(worldTime);
            } else {
                // Only set here. Whatever consumes the deferred overlays is responsible for
                // clearing it.
                distantHorizonsLateOverlaysPending = true;
            }
        } finally {
            GL11.glPopAttrib();
            // Runs after the pop, so the final lap is recorded on both normal and exceptional
            // exits.
            lap(5);
        }
    }

}
