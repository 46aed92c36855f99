package com.talvatra.mc17101.client.render;

import com.talvatra.mc17101.util.SkyVisibility;
import com.talvatra.mc17101.util.VestaEphemeris;
import cpw.mods.fml.relauncher.Side;
import cpw.mods.fml.relauncher.SideOnly;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.resources.I18n;

@SideOnly(Side.CLIENT)
public final class ShootingStarManager {
    private final List<Star> stars = new ArrayList<Star>();
    /** Rain strength for the current frame. */
    private float frameRain;
    private final float[] renderVecScratch2 = new float[3];
    /**
     * Per-frame values are static, so every instance shares them. They must be set before any
     * identify or occlusion call in that frame.
     */
    private static float frameSunElevation;
    private static float frameGeometryPartialTicks;

    /** Whether sun/moon disc occlusion is applied this frame. */
    private static boolean frameSunMoonEnabled;
    private static float frameMoonDirX;
    private static float frameMoonDirY;
    /** Moon illumination (0 new … 1 full), scaling the glare. */
    private static float frameMoonLuminance;
    /**
     * These are the outer cosines of the moon glare for bright and faint objects. Beyond them
     * moonOcclude returns 1.
     */
    private static float frameMoonBrightOuterCos;
    private static float frameMoonFaintOuterCos;

    private static final float[] POLE_VEC;
    private static final float[] POLE_E1;
    private static final float[] POLE_E2;

    private static final float[] idScratch;
    private static final float[] idVecScratch;
    private static final float[][] M44_MEMBER_STARS;

    /**
     * This holds the best dot so far, seeded by resetPartTwoCandidate and raised only by
     * considerPartTwoTarget.
     */
    private float partTwoCandidateDot;
    private String partTwoCandidateName;
    private String partTwoCandidateKey;
    private static final float LOOKUP_PRECHECK_COS;

    private static final float SUN_VIS_COS;
    private static final float SUN_OUTER_COS;
    private static final float MOON_VIS_COS;
    private static final float SUN_SOLID_INNER_COS;
    private static final float SUN_SOLID_OUTER_COS;
    private static final float MOON_SOLID_INNER_COS;
    private static final float MOON_SOLID_OUTER_COS;

    private void identifyPartTwoFixedFigure(float[] look, float[][] figure, String[] names, String[] chartKeys,
            String figureLangKey, long worldTime, float moonFull, float currentBestDot, int variableIndex,
            float variableMagnitude) {
        // This overload passes no variable lang key and no live magnitudes.
        identifyPartTwoFixedFigure(look, figure, names, chartKeys, figureLangKey, worldTime, moonFull,
                currentBestDot, variableIndex, variableMagnitude, null);
    }

    private void identifyPartTwoFixedFigure(float[] look, float[][] figure, String[] names, String[] chartKeys,
            String figureLangKey, long worldTime, float moonFull, float currentBestDot, int variableIndex,
            float variableMagnitude, String variableLangKey) {
        // This overload passes no live magnitudes.
        identifyPartTwoFixedFigure(look, figure, names, chartKeys, figureLangKey, worldTime, moonFull,
                currentBestDot, variableIndex, variableMagnitude, variableLangKey, null);
    }

    /** Figure stars; a live magnitude (if not NaN) or the variable star's magnitude overrides the catalogue one. */
    private void identifyPartTwoFixedFigure(float[] look, float[][] figure, String[] names, String[] chartKeys,
            String figureLangKey, long worldTime, float moonFull, float currentBestDot, int variableIndex,
            float variableMagnitude, String variableLangKey, float[] live) {
        resetPartTwoCandidate(currentBestDot);
        float phi = siderealPhi(worldTime, frameGeometryPartialTicks);
        // idVecScratch is shared by every identify method and overwritten on each dipperVecInto
        // call. Do not keep it across calls.
        float[] v = idVecScratch;
        for (int i = 0; i < figure.length; i++) {
            dipperVecInto(figure[i][0], figure[i][1], phi, POLE_VEC, POLE_E1, POLE_E2, v);
            // Objects on or below the horizon are skipped, as are those far from the aim.
            if (v[1] <= 0.0f || farFromAim(look, v)) {
                continue;
            }
            float el = vectorElevation(v);
            float az = vectorAzimuth(v);
            float catalogueMagnitude = figure[i][5];
            // Precedence is a non-NaN live value, then the variable star's magnitude, then the
            // catalogue value. When live is non-null it must have at least figure.length entries.
            float magnitude = live != null && !Float.isNaN(live[i]) ? live[i]
                    : i == variableIndex ? variableMagnitude : catalogueMagnitude;
            float visible = magToAlpha(magnitude)
                    * starVisibility(az, el, magnitude, moonFull)
                    * pointVisibility(el)
                    * celestialOcclusion(az, el, magnitude < 1.5f);
            if (visible < 0.05f) {
                continue;
            }
            float d = dot(look, v);
            if (isBetterPartTwoTarget(d, 3.0f, visible)) {
                // The variable star is labelled "variable (figure)". Other stars are labelled
                // "figure (name)".
                String label = i == variableIndex && variableLangKey != null
                        ? I18n.func_135052_a(variableLangKey, new Object[0]) + " ("
                                + I18n.func_135052_a(figureLangKey, new Object[0]) + ")"
                        : I18n.func_135052_a(figureLangKey, new Object[0]) + " (" + names[i] + ")";
                considerPartTwoTarget(d, 3.0f, visible, label, chartKeys[i]);
            }
        }
    }

    private void identifyStandaloneStars(float[] look, float[][] stars, String[] langKeys, String[] chartKeys,
            long worldTime, float moonFull, float currentBestDot) {
        resetPartTwoCandidate(currentBestDot);
        float phi = siderealPhi(worldTime, frameGeometryPartialTicks);
        float[] v = idVecScratch;
        for (int i = 0; i < stars.length; i++) {
            float[] star = stars[i];
            dipperVecInto(star[0], star[1], phi, POLE_VEC, POLE_E1, POLE_E2, v);
            if (v[1] <= 0.0f || farFromAim(look, v)) {
                continue;
            }
            float el = vectorElevation(v);
            float az = vectorAzimuth(v);
            float magnitude = star[5];
            float visible = magToAlpha(magnitude)
                    * starVisibility(az, el, magnitude, moonFull)
                    * pointVisibility(el)
                    * celestialOcclusion(az, el, magnitude < 1.5f);
            if (visible < 0.05f) {
                continue;
            }
            float d = dot(look, v);
            if (isBetterPartTwoTarget(d, 3.0f, visible)) {
                considerPartTwoTarget(d, 3.0f, visible,
                        I18n.func_135052_a(langKeys[i], new Object[0]), chartKeys[i]);
            }
        }
    }

    private void identifyVesta(float[] look, long worldTime, float moonFull, float currentBestDot) {
        resetPartTwoCandidate(currentBestDot);
        VestaEphemeris.State state = VestaEphemeris.calculate(worldTime, frameGeometryPartialTicks);
        // When Vesta is not potentially visible the candidate stays reset, with a null name.
        if (!state.isPotentiallyVisible()) return;
        // This writes az and el into idVecScratch[0] and [1], not a direction vector, so dotAltAz
        // is used instead of dot().
        vestaAltAzInto(state, worldTime, frameGeometryPartialTicks, idVecScratch);
        float az = idVecScratch[0];
        float el = idVecScratch[1];
        if (el < 0.0f) return;
        float magnitude = (float) state.getMagnitude();
        float visible = magToAlpha(magnitude)
                * starVisibility(az, el, magnitude, moonFull)
                * pointVisibility(el)
                * celestialOcclusion(az, el, false);
        if (visible < 0.05f) return;
        float d = dotAltAz(look, az, el);
        if (isBetterPartTwoTarget(d, 3.0f, visible)) {
            considerPartTwoTarget(d, 3.0f, visible,
                    I18n.func_135052_a("btb.sky.vesta", new Object[0]), "vesta");
        }
    }

    private void identifyAndromedaGalaxy(float[] look, long worldTime, float moonFull, float currentBestDot) {
        resetPartTwoCandidate(currentBestDot);
        float[] center = idVecScratch;
        dipperVecInto(
                48.7307f,
                -155.2471f,
                siderealPhi(worldTime, frameGeometryPartialTicks),
                POLE_VEC, POLE_E1, POLE_E2, center);
        if (center[1] < 0.0f) {
            return;
        }

        float el = vectorElevation(center);
        float az = vectorAzimuth(center);
        float pointVis = pointVisibility(el);
        float occlusion = celestialOcclusion(az, el, false);
        // Faint diffuse halo, or the brighter core seen as a point, whichever shows more.
        float candidate =
                0.14f
                        * heliacalVisibility(az, el, 5.1f)
                        * SkyVisibility.diffuseTwilight(frameSunElevation)
                        * moonWeight(5.1f, moonFull)
                        * diffuseSkyWeatherWeight(frameRain)
                        * pointVis
                        * occlusion;
        final float core =
                0.30f
                        * starVisibility(az, el, 3.4f, moonFull)
                        * pointVis
                        * occlusion;

        float dot = dot(look, center);
        candidate = Math.max(candidate, core);
        if (isBetterPartTwoTarget(dot, 1.4f, candidate)) {
            considerPartTwoTarget(dot, 1.4f, candidate,
                    I18n.func_135052_a("btb.sky.andromeda_galaxy", new Object[0]),
                    "andromeda_galaxy");
        }
    }

    /** M42: the haze at three elevations or the brighter core, whichever shows more. */
    private void identifyOrionNebula(float[] look, long worldTime, float moonFull, float currentBestDot) {
        resetPartTwoCandidate(currentBestDot);
        float[] aa = idScratch;
        // M42 uses idScratch, not idVecScratch, for its az/el pair.
        orionNebulaAltAzInto(worldTime, aa);
        float az = aa[0];
        float el = aa[1];
        if (el < 0.0f) {
            return;
        }

        final float figureAlpha = 1.0f;
        final float pointVis = pointVisibility(el);
        final float occlusion = celestialOcclusion(az, el, false);
        final float common =
                figureAlpha
                        * heliacalVisibility(az, el, 5.3f)
                        * SkyVisibility.diffuseTwilight(frameSunElevation)
                        * moonWeight(5.3f, moonFull)
                        * diffuseSkyWeatherWeight(frameRain)
                        * occlusion;
        float candidate = 0.13f * common * pointVis;
        // The haze is sampled at elevation +0.07 and -0.04 as well as at the center, and the
        // strongest of the three counts.
        final float wisps =
                0.27f
                        * common
                        * pointVisibility(el + 0.07f);
        final float extendedWing =
                0.44f
                        * common
                        * pointVisibility(el - 0.04f);
        candidate = Math.max(candidate, Math.max(wisps, extendedWing));
        float core = 0.78f * figureAlpha
                * magToAlpha(4.0f)
                * starVisibility(az, el, 4.0f, moonFull)
                * pointVis * occlusion;

        float dot = dotAltAz(look, az, el);
        candidate = Math.max(candidate, core);
        if (isBetterPartTwoTarget(dot, 1.1f, candidate)) {
            considerPartTwoTarget(dot, 1.1f, candidate,
                    I18n.func_135052_a("btb.sky.orion_nebula", new Object[0]),
                    "orion_nebula");
        }
    }

    /** The two clusters of the Double Cluster: a diffuse halo plus a few point grains around each center. */
    private void identifyDoubleCluster(float[] look, long worldTime, float moonFull, float currentBestDot) {
        resetPartTwoCandidate(currentBestDot);
        float phi = siderealPhi(worldTime, frameGeometryPartialTicks);
        float[] center = idVecScratch;

        for (int i = 0; i < 2; i++) {
            // The two centers are considered one after another. The second replaces the first only
            // if it is strictly closer to the aim, so at most one "double_cluster" result
            // survives.
            float dist = i == 0 ? 32.85f : 32.8503f;
            float pa = i == 0 ? -131.1817f : -130.3662f;
            float magnitude = i == 0 ? 5.3f : 6.1f;
            dipperVecInto(
                    dist,
                    pa,
                    phi,
                    POLE_VEC,
                    POLE_E1,
                    POLE_E2,
                    center);
            if (center[1] < 0.0f) {
                continue;
            }

            float el = vectorElevation(center);
            float az = vectorAzimuth(center);
            float pointVis = pointVisibility(el);
            float occlusion = celestialOcclusion(az, el, false);
            float heliacal = heliacalVisibility(az, el, magnitude);

            float diffuse =
                    0.085f
                            * heliacal
                            * SkyVisibility.diffuseTwilight(frameSunElevation)
                            * moonWeight(magnitude, moonFull)
                            * diffuseSkyWeatherWeight(frameRain)
                            * pointVis
                            * occlusion;
            float pointCommon = heliacal
                    * magToAlpha(magnitude)
                    * SkyVisibility.stellarTwilight(frameSunElevation, magnitude)
                    * moonWeight(magnitude, moonFull)
                    * weatherWeight(magnitude, el);
            float core = pointCommon * occlusion;
            float candidate = diffuse;
            // Below 0.003 the point core is ignored and the diffuse halo alone sets the candidate.
            if (core > 0.003f) {
                candidate =
                        Math.max(
                                diffuse,
                                0.34f * core
                                        * pointVis);
            }

            if (pointCommon > 0.003f) {
                // Grains go into renderVecScratch2 so the center in idVecScratch survives for the
                // dot below.
                float[] grainPos = renderVecScratch2;
                for (int grainIndex = 0; grainIndex < 3; grainIndex++) {
                    // The offset angles are i·71 + grainIndex·121, for example 0, 121, 242 for the
                    // first cluster and 71, 192, 313 for the second. The distances are 0.055,
                    // 0.073 and 0.091.
                    celestialOffsetInto(center, i * 71.0f + grainIndex * 121.0f,
                            0.055f + grainIndex * 0.018f, grainPos);
                    float grainEl = vectorElevation(grainPos);
                    float grainAz = vectorAzimuth(grainPos);
                    float grainVisible =
                            0.52f
                                    * pointCommon
                                    * pointVisibility(grainEl)
                                    * celestialOcclusion(grainAz, grainEl, false);
                    candidate = Math.max(candidate, grainVisible);
                }
            }

            float dot = dot(look, center);
            if (isBetterPartTwoTarget(dot, 0.55f, candidate)) {
                considerPartTwoTarget(dot, 0.55f, candidate,
                        I18n.func_135052_a("btb.sky.double_cluster", new Object[0]),
                        "double_cluster");
            }
        }
    }

    /** M13: a diffuse halo or the core seen as a point, whichever shows more. */
    private void identifyHerculesCluster(float[] look, long worldTime, float moonFull, float currentBestDot) {
        resetPartTwoCandidate(currentBestDot);
        float[] center = idVecScratch;
        dipperVecInto(
                53.5397f,
                84.4913f,
                siderealPhi(worldTime, frameGeometryPartialTicks),
                POLE_VEC, POLE_E1, POLE_E2, center);
        if (center[1] < 0.0f) {
            return;
        }

        float el = vectorElevation(center);
        float az = vectorAzimuth(center);
        float pointVis = pointVisibility(el);
        float occlusion = celestialOcclusion(az, el, false);
        float heliacal = heliacalVisibility(az, el, 5.78f);
        float diffuse =
                0.085f
                        * heliacal
                        * SkyVisibility.diffuseTwilight(frameSunElevation)
                        * moonWeight(5.78f, moonFull)
                        * diffuseSkyWeatherWeight(frameRain)
                        * pointVis * occlusion;
        // The core's 0.34 weight matches the Double Cluster point core.
        float core = 0.34f
                * heliacal
                * magToAlpha(5.78f)
                * SkyVisibility.stellarTwilight(frameSunElevation, 5.78f)
                * moonWeight(5.78f, moonFull)
                * weatherWeight(5.78f, el)
                * pointVis * occlusion;

        float dot = dot(look, center);
        float candidate = Math.max(diffuse, core);
        if (isBetterPartTwoTarget(dot, 0.55f, candidate)) {
            considerPartTwoTarget(dot, 0.55f, candidate,
                    I18n.func_135052_a("btb.sky.hercules_cluster", new Object[0]),
                    "hercules_cluster");
        }
    }

    /** M44: a faint haze, or any of its member stars that shows more. */
    private void identifyBeehiveCluster(
            float[] look, long worldTime, float moonFull, float currentBestDot) {
        resetPartTwoCandidate(currentBestDot);
        float[] center = idVecScratch;
        dipperVecInto(
                70.3789f,
                -35.8775f,
                siderealPhi(worldTime, frameGeometryPartialTicks),
                POLE_VEC, POLE_E1, POLE_E2, center);
        // Unlike the other deep-sky centers, a center exactly on the horizon is rejected here.
        if (center[1] <= 0.0f) {
            return;
        }
        float el = vectorElevation(center);
        float az = vectorAzimuth(center);
        float pointVis = pointVisibility(el);
        float occlusion = celestialOcclusion(az, el, false);
        float visible =
                0.05f
                        * heliacalVisibility(az, el, 4.7f)
                        * SkyVisibility.diffuseTwilight(frameSunElevation)
                        * moonWeight(4.7f, moonFull)
                        * diffuseSkyWeatherWeight(frameRain)
                        * pointVis * occlusion;
        // Member positions use renderVecScratch2 so the center vector is kept for the final dot.
        float[] memberPos = renderVecScratch2;
        for (float[] member : M44_MEMBER_STARS) {
            celestialOffsetInto(center, member[0], member[1], memberPos);
            if (memberPos[1] <= 0.0f) {
                continue;
            }
            float memberEl = vectorElevation(memberPos);
            float memberAz = vectorAzimuth(memberPos);
            float magnitude = member[2];
            float memberVisible =
                    0.78f
                            * magToAlpha(magnitude)
                            * starVisibility(memberAz, memberEl, magnitude, moonFull)
                            * pointVisibility(memberEl)
                            * celestialOcclusion(memberAz, memberEl, false);
            // The cluster counts as visible if either the haze or its most visible member above
            // the horizon shows.
            visible = Math.max(visible, memberVisible);
        }

        float dot = dot(look, center);
        if (isBetterPartTwoTarget(dot, 1.1f, visible)) {
            considerPartTwoTarget(dot, 1.1f, visible,
                    I18n.func_135052_a("btb.sky.beehive_cluster", new Object[0]),
                    "beehive_cluster");
        }
    }

    /** Mira is a target only while its magnitude is 6.5 or brighter. */
    private void identifyMira(
            float[] look, long worldTime, float moonFull, float currentBestDot) {
        resetPartTwoCandidate(currentBestDot);
        float magnitude = miraMagnitude(worldTime);
        // Mira is skipped before any geometry while fainter than 6.5, leaving the candidate reset.
        if (magnitude > 6.5f) return;
        float[] v = idVecScratch;
        dipperVecInto(
                92.9776f, -131.095f,
                siderealPhi(worldTime, frameGeometryPartialTicks),
                POLE_VEC, POLE_E1, POLE_E2, v);
        if (v[1] <= 0.0f) return;
        float el = vectorElevation(v);
        float az = vectorAzimuth(v);
        float rise = 0.95f * magToAlpha(magnitude)
                * starVisibility(az, el, magnitude, moonFull)
                * pointVisibility(el)
                * celestialOcclusion(az, el, magnitude < 2.5f);
        float dot = dot(look, v);
        if (isBetterPartTwoTarget(dot, 3.0f, rise)) {
            considerPartTwoTarget(dot, 3.0f, rise,
                    I18n.func_135052_a("btb.sky.mira", new Object[0]), "mira");
        }
    }

    /** T Coronae Borealis, a target only while its magnitude is 6.5 or brighter. */
    private void identifyBlazeStar(
            float[] look, long worldTime, float moonFull, float currentBestDot) {
        resetPartTwoCandidate(currentBestDot);
        float magnitude = blazeStarMagnitude(worldTime);
        if (magnitude > 6.5f) return;
        float[] v = idVecScratch;
        dipperVecInto(
                64.0798f,
                73.944f,
                siderealPhi(worldTime, frameGeometryPartialTicks),
                POLE_VEC, POLE_E1, POLE_E2, v);
        if (v[1] <= 0.0f) return;
        float el = vectorElevation(v);
        float az = vectorAzimuth(v);
        float rise = 0.95f * magToAlpha(magnitude)
                * starVisibility(az, el, magnitude, moonFull)
                * pointVisibility(el)
                * celestialOcclusion(az, el, magnitude < 2.5f);
        float dot = dot(look, v);
        // considerPartTwoTarget does the full check itself. The chart key is null.
        considerPartTwoTarget(dot, 3.0f, rise,
                I18n.func_135052_a("btb.sky.t_coronae_borealis", new Object[0]), null);
    }

    /**
     * The caller's best dot seeds the comparison, so a name is recorded only when it beats the
     * caller's best. A null name after the call means nothing did.
     */
    private void resetPartTwoCandidate(float currentBestDot) {
        partTwoCandidateDot = currentBestDot;
        partTwoCandidateName = null;
        partTwoCandidateKey = null;
    }

    private void considerPartTwoTarget(
            float dot, float coneDegrees, float visible, String name, String key) {
        // The test is repeated here because identifyBlazeStar calls this without checking first.
        if (!isBetterPartTwoTarget(dot, coneDegrees, visible)) return;
        partTwoCandidateDot = dot;
        partTwoCandidateName = name;
        partTwoCandidateKey = key;
    }

    /** True when a geometric direction lies outside the widest lookup cone. */
    private static boolean farFromAim(float[] look, float[] geometricDirection) {
        return look[0] * geometricDirection[0] + look[1] * geometricDirection[1]
                + look[2] * geometricDirection[2] < LOOKUP_PRECHECK_COS;
    }

    /**
     * A candidate must be visible (≥ 0.05), strictly closer to the aim than the best so far, and
     * inside its cone. A 3° cone needs dot > cos 3° ≈ 0.99863. On equal dots the earlier candidate
     * wins.
     */
    private boolean isBetterPartTwoTarget(float dot, float coneDegrees, float visible) {
        return visible >= 0.05f && dot > partTwoCandidateDot
                && dot > (float) Math.cos(Math.toRadians(coneDegrees));
    }

    /** Cosine between the look ray and a geometric sky direction, taken through its azimuth and elevation. */
    private static float dot(float[] look, float[] geometricDirection) {
        float el = (float) Math.toDegrees(Math.asin(
                Math.max(-1.0f, Math.min(1.0f, geometricDirection[1]))));
        // atan2(-x, z) inverts dotAltAz's x = -sin(az)·cosEl, z = cos(az)·cosEl, so the az/el
        // round-trip keeps the direction.
        float az = (float) Math.toDegrees(Math.atan2(
                -geometricDirection[0], geometricDirection[2]));
        return dotAltAz(look, az, el);
    }

    /**
     * Cosine between the look ray and the unit vector at (azimuth, elevation),
     * using the apparent elevation.
     */
    private static float dotAltAz(float[] look, float azimuthDeg, float elevationDeg) {
        double az = Math.toRadians(azimuthDeg);
        double el = Math.toRadians(apparentElevation(elevationDeg));
        float cosEl = (float) Math.cos(el);
        float x = (float) -Math.sin(az) * cosEl;
        float y = (float) Math.sin(el);
        float z = (float) Math.cos(az) * cosEl;
        return look[0] * x + look[1] * y + look[2] * z;
    }

    /** Sun and moon occlusion of an object at (azimuth, geometric elevation). */
    private static float celestialOcclusion(float az, float el, boolean brightBody) {
        double azRad = Math.toRadians(az);
        double elRad = Math.toRadians(apparentElevation(el));
        float cosEl = (float) Math.cos(elRad);
        float objX = (float) -Math.sin(azRad) * cosEl;
        float objY = (float) Math.sin(elRad);
        return celestialOcclusionFromApparentDirection(objX, objY, brightBody);
    }

    // The sun is taken as the direction opposite the moon.
    private static float celestialOcclusionFromApparentDirection(
            float objX, float objY, boolean brightBody) {
        final float dotMoon = objX * frameMoonDirX + objY * frameMoonDirY;
        return discFade(-dotMoon) * moonOcclude(dotMoon, brightBody, frameMoonLuminance);
    }

    private static float solidDiscVisibilityFromApparentDirection(float objX, float objY) {
        float dotMoon = objX * frameMoonDirX + objY * frameMoonDirY;
        return solidDiscEdge(-dotMoon, 13.7f, SUN_SOLID_INNER_COS, SUN_SOLID_OUTER_COS)
                * solidDiscEdge(dotMoon, 8.53f, MOON_SOLID_INNER_COS, MOON_SOLID_OUTER_COS);
    }

    private static boolean glowTouchesSolidDisc(float objX, float objY, float radiusDeg) {
        float dotMoon = objX * frameMoonDirX + objY * frameMoonDirY;
        // The extents are the solid-disc edge plus the glow radius. Here 8.71 = 8.53 + 0.18 and
        // 13.88 = 13.7 + 0.18, the outer ends of the smoothStep in solidDiscEdge.
        float moonExtent = 8.71f + radiusDeg;
        if (dotMoon > (float) Math.cos(Math.toRadians(moonExtent))) return true;
        float sunExtent = 13.88f + radiusDeg;
        return -dotMoon > (float) Math.cos(Math.toRadians(sunExtent));
    }

    private static float solidDiscEdge(
            float dotToBody, float radiusDeg, float innerCos, float outerCos) {
        if (dotToBody <= outerCos) return 1.0f;
        if (dotToBody >= innerCos) return 0.0f;
        float separation = (float) Math.toDegrees(Math.acos(
                Math.max(-1.0f, Math.min(1.0f, dotToBody))));
        // The edge softens over ±0.18° around the disc radius. For the moon that runs from 8.35°
        // to 8.71°.
        return smoothStep(radiusDeg - 0.18f, radiusDeg + 0.18f, separation);
    }

    private static float[] moonDir() {
        return new float[] { frameMoonDirX, frameMoonDirY, 0.0f };
    }

    /** The moon direction as {@code [az, el]}, the same direction that occludes the stars. */
    private static float[] moonAltAz() {
        // The moon direction's z is always 0, so this azimuth is only ever -90°, 90° or 0°.
        final float[] m = moonDir();
        float el = (float) Math.toDegrees(Math.asin(Math.max(-1.0f, Math.min(1.0f, m[1]))));
        float az = (float) Math.toDegrees(Math.atan2(-m[0], m[2]));
        return new float[] { az, el };
    }

    /**
     * Visibility near the sun disc: 0 inside it, rising linearly across the
     * glow to 1 = unfaded.
     */
    private static float discFade(float dotToBody) {
        // Sun factor rises linearly from 13.7° of separation across a 4.3° span. For example, a
        // separation of 15.85° gives (15.85 - 13.7) / 4.3 = 0.5.
        if (!frameSunMoonEnabled) return 1.0f;
        if (dotToBody <= SUN_OUTER_COS) return 1.0f;
        if (dotToBody >= SUN_VIS_COS) return 0.0f;
        float sep = (float) Math.toDegrees(Math.acos(
                Math.max(-1.0f, Math.min(1.0f, dotToBody))));
        return (sep - 13.7f) / 4.3f;
    }

    private static float moonOcclude(float dotToBody, boolean brightBody, float moonFull) {
        // Moon factor: 0 inside the moon disc, then a linear rise over a glare width of 3°
        // (bright) or 6° (faint) times moonFull, measured from the 8.53° disc edge. For example, a
        // faint object with moonFull 0.5 gets glare 3 and reaches 0.5 at 10.03°.
        if (!frameSunMoonEnabled) return 1.0f;
        final float glare = (brightBody ? 3.0f : 6.0f) * moonFull;
        final float outerCos = brightBody
                ? frameMoonBrightOuterCos : frameMoonFaintOuterCos;
        if (dotToBody >= MOON_VIS_COS) return 0.0f;
        if (dotToBody <= outerCos) return 1.0f;
        // This check runs before the division so a new moon (glare 0) cannot divide by zero. The
        // disc test above still blanks objects at new moon.
        if (moonFull <= 0.0f) return 1.0f;
        float sep = (float) Math.toDegrees(Math.acos(
                Math.max(-1.0f, Math.min(1.0f, dotToBody))));
        return (sep - 8.53f) / glare;
    }
}
