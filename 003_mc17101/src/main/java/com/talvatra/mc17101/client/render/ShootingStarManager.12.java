package com.talvatra.mc17101.client.render;
import com.talvatra.mc17101.client.compat.NotFineCompat;
import com.talvatra.mc17101.util.SkyVisibility;
import cpw.mods.fml.relauncher.Side;
import cpw.mods.fml.relauncher.SideOnly;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.resources.I18n;

/**
 * Client-only sky state: holds the live meteor streaks and names the sky body the player is aiming
 * at. The static frame fields and scratch arrays are shared by every instance, so identification
 * calls must not overlap.
 */
@SideOnly(Side.CLIENT)
public final class ShootingStarManager {
    /**
     * Live streaks. identifyBody checks these before any fixed body and returns on the first one
     * inside its cone.
     */
    private final List<Star> stars = new ArrayList<>();

    /** Sun elevation for the current frame. */
    private static float frameSunElevation;

    /** Partial ticks of the current frame, used to place streaks for identification. */
    private static float frameGeometryPartialTicks;

    /** Lunar luminance this frame: 0 new moon, 1 full. */
    private static float frameMoonLuminance;

    // the pole and the two basis vectors of the equatorial frame
    private static final float[] POLE_VEC;
    private static final float[] POLE_E1;
    private static final float[] POLE_E2;
    /**
     * Receives [azimuth, elevation] in degrees from polarisAltAzInto and bodyAltAzInto, and is
     * overwritten by each call.
     */
    private static final float[] idScratch;
    /**
     * Receives x, y, z direction vectors with y as up, so elevation is asin of the y component.
     */
    private static final float[] idVecScratch;

    // rows are [ra, dec, ..., ..., ..., mag]
    private static final float[][] DIPPER;
    private static final float[][] ORION;
    private static final float[][] PLEIADES;
    private static final float[][] CANISMINOR;
    /**
     * Each _NAMES array is read with the same index as its table row, so both must keep the same
     * length and order.
     */
    private static final String[] CANISMINOR_NAMES;
    private static final float[][] TRIANGULUM;
    private static final String[] TRIANGULUM_NAMES;
    private static final float[][] ARIES;
    private static final String[] ARIES_NAMES;
    private static final float[][] LEO;
    private static final String[] LEO_NAMES;
    private static final float[][] CASSIOPEIA;
    private static final String[] CASSIOPEIA_NAMES;
    private static final float[][] CYGNUS;
    private static final String[] CYGNUS_NAMES;
    private static final float[][] AURIGA;
    private static final String[] AURIGA_NAMES;
    private static final float[][] PERSEUS;
    private static final String[] PERSEUS_NAMES;
    private static final String[] PERSEUS_PART_TWO_STAR_KEYS;
    private static final float[][] GEMINI;
    private static final String[] GEMINI_NAMES;
    private static final String[] GEMINI_PART_TWO_STAR_KEYS;
    private static final float[][] ANDROMEDA;
    private static final String[] ANDROMEDA_NAMES;
    private static final String[] ANDROMEDA_PART_TWO_STAR_KEYS;
    private static final float[][] GREAT_SQUARE;
    private static final String[] GREAT_SQUARE_NAMES;
    private static final String[] GREAT_SQUARE_PART_TWO_STAR_KEYS;
    private static final float[][] CORONA_BOREALIS;
    private static final String[] CORONA_BOREALIS_NAMES;
    private static final String[] CORONA_BOREALIS_PART_TWO_STAR_KEYS;
    private static final float[][] OPHIUCHUS;
    private static final String[] OPHIUCHUS_NAMES;
    private static final String[] OPHIUCHUS_PART_THREE_STAR_KEYS;
    private static final float[][] BOOTES;
    private static final String[] BOOTES_NAMES;
    private static final String[] BOOTES_PART_THREE_STAR_KEYS;
    private static final float[][] COMA_CLUSTER;
    private static final String[] COMA_CLUSTER_NAMES;
    private static final String[] COMA_CLUSTER_PART_THREE_STAR_KEYS;
    private static final float[][] MELOTTE_20;
    private static final String[] MELOTTE_20_NAMES;
    private static final String[] MELOTTE_20_PART_THREE_STAR_KEYS;
    private static final float[][] PART_THREE_STANDALONE_STARS;
    private static final String[] PART_THREE_STANDALONE_LANG_KEYS;
    private static final String[] PART_THREE_STANDALONE_STAR_KEYS;
    private static final float[][] AQUILA;
    private static final String[] AQUILA_NAMES;
    private static final String[] AQUILA_PART_FOUR_STAR_KEYS;
    private static final float[][] PART_FOUR_STANDALONE_STARS;
    private static final String[] PART_FOUR_STANDALONE_LANG_KEYS;
    private static final String[] PART_FOUR_STANDALONE_STAR_KEYS;
    private static final float[][] VIRGO;
    private static final String[] VIRGO_NAMES;
    private static final String[] VIRGO_PART_FOUR_STAR_KEYS;
    private static final float[][] LAMBDA_ORIONIS;
    private static final String[] LAMBDA_ORIONIS_NAMES;
    private static final float[][] DRACO;
    private static final String[] DRACO_NAMES;
    private static final String[] DRACO_PART_FOUR_STAR_KEYS;
    private static final String[] LAMBDA_ORIONIS_PART_FOUR_STAR_KEYS;
    private static final float[][] LYRA;
    private static final String[] LYRA_NAMES;
    private static final String[] LYRA_PART_FIVE_STAR_KEYS;
    private static final float[][] HERCULES;
    private static final String[] HERCULES_NAMES;
    private static final String[] HERCULES_PART_FIVE_STAR_KEYS;
    private static final float[][] CEPHEUS;
    private static final String[] CEPHEUS_NAMES;
    private static final String[] CEPHEUS_PART_FIVE_STAR_KEYS;
    private static final float[][] PART_FIVE_STANDALONE_STARS;
    private static final String[] PART_FIVE_STANDALONE_LANG_KEYS;
    private static final String[] PART_FIVE_STANDALONE_STAR_KEYS;
    private static final float[][] PART_TWO_STANDALONE_STARS;
    private static final String[] PART_TWO_STANDALONE_LANG_KEYS;
    private static final String[] PART_TWO_STANDALONE_STAR_KEYS;
    private static final float[][] URSA_MINOR;
    private static final String[] URSA_MINOR_NAMES;
    private static final float[][] CORVUS;

    /**
     * Names the sky body closest to the look direction, or returns null when nothing visible is near it.
     * Each section only considers bodies that pass the same visibility test the renderer applies.
     */
    private String identifyBody(float[] look, long worldTime) {
        // Candidates must lie within 3° of the aim (cos 3° ≈ 0.99863). A larger cosine means a
        // smaller angle, so each later match must beat this value to replace the current pick.
        // Ties keep the earlier body because every test is a strict greater-than.
        float notBest = (float) Math.cos(Math.toRadians(3.0));
        String notBody = null; String notKey = null;
        lastBodyKey = null;                 // the key belongs to this look only
        if (look[1] < 0) return null;       // nothing to name below the horizon
        float notMoon = frameMoonLuminance;
        for (Star s : stars) {
            // Age is advanced by the frame's partial ticks so the tested point matches where the
            // streak sits this frame. A streak past its lifetime is skipped.
            float age = s.age + frameGeometryPartialTicks;
            if (age > s.lifetime) continue;
            // idVecScratch is shared by every loop in this method, so a vector held here is only
            // valid until the next loop writes into it.
            float[] p = idVecScratch; s.pathPointInto(age, p);
            // Despite its name this is the distance of the path point, not an angle. Points closer
            // than 1 are skipped, which also keeps the division below away from zero.
            float el = (float) Math.sqrt(p[0] * p[0] + p[1] * p[1] + p[2] * p[2]);
            if (el < 1.0f) continue;
            // Elevation in degrees from the normalised y component. It feeds the weather weight
            // used in the fade test.
            float notEl = (float) Math.toDegrees(Math.asin(p[1] / el));
            float notWW = weatherWeight(meteorMagnitude(s.type), notEl);
            if (s.streakAlpha(age, notWW) < 0.05f) continue;                            // a faded streak doesn't get named
            float cos = (look[0] * p[0] + look[1] * p[1] + look[2] * p[2]) / el;
            // Meteors use a wider 4° cone (cos ≈ 0.99756) and return at once. The first streak in
            // list order inside the cone wins over a closer star or a closer streak later in the
            // list. Types 2 to 6 have their own labels, and any other type is a plain meteor.
            if (cos > Math.cos(Math.toRadians(4.0))) {
                switch (s.type) {
                    case 2: return I18n.func_135052_a("btb.sky.fireball", new Object[0]);
                    case 3: return I18n.func_135052_a("btb.sky.earthgrazer", new Object[0]);
                    case 4: return I18n.func_135052_a("btb.sky.bolide", new Object[0]);
                    case 5: return I18n.func_135052_a("btb.sky.superbolide", new Object[0]);
                    case 6: return I18n.func_135052_a("btb.sky.procession", new Object[0]);
                    default: return I18n.func_135052_a("btb.sky.meteor", new Object[0]);
                }
            }
        }

        // Turning stars off through NotFineCompat hides everything after the meteors, planets and
        // deep-sky objects included.
        if (!NotFineCompat.starsEnabled()) { lastBodyKey = null; return null; }
        float[] notPaa = idScratch; polarisAltAzInto(worldTime, frameGeometryPartialTicks, notPaa);
        // Polaris weighs weather at a fixed 60° elevation rather than its computed altitude, and
        // tests occlusion in the mode passed as true.
        float notPolarisAlpha = polarisAlpha(worldTime) * moonWeight(polarisMagnitude(worldTime), notMoon) * weatherWeight(polarisMagnitude(worldTime), 60.0f) * pointVisibility(notPaa[1]) * celestialOcclusion(notPaa[0], notPaa[1], true);
        if (notPolarisAlpha >= 0.05f) {
            float cos = dotAltAz(look, notPaa[0], notPaa[1]);
            if (cos > notBest) { notBest = cos; notBody = I18n.func_135052_a("btb.sky.polaris", new Object[0]); notKey = "polaris"; }
        }
        // This gate gets a fixed value in the place where the later per-star loops pass a star's
        // magnitude. When twilight returns zero for it, the whole figure is skipped without
        // testing single stars.
        if (SkyVisibility.stellarTwilight(frameSunElevation, 1.76f) > 0) {
            float notPhi = siderealPhi(worldTime, frameGeometryPartialTicks);
            float[] P = POLE_VEC, E1 = POLE_E1, E2 = POLE_E2;
            float notDipAmt = 1.0f;
            float[] notV = idVecScratch;
            for (int i = 0; i < DIPPER.length; i++) {
                dipperVecInto(DIPPER[i][0], DIPPER[i][1], notPhi, P, E1, E2, notV);
                if (notV[1] <= 0) continue;                                          // below the horizon
                // farFromAim rejects stars before the trig and visibility work, so only stars that
                // pass it are weighed.
                if (farFromAim(look, notV)) continue;
                // Clamped because float rounding can push the y component just past ±1, where asin
                // returns NaN and the alpha test would fail without notice.
                float notEl = (float) Math.toDegrees(Math.asin(Math.max(-1.0f, Math.min(1.0f, notV[1]))));
                float notMag = DIPPER[i][5];
                float notPointerGlow = (i < 2) ? 1.12f : 1.0f;                       // the two pointer stars are boosted
                // Azimuth in degrees, zero along +z and positive toward -x, in the range -180 to
                // 180.
                float notAz = (float) Math.toDegrees(Math.atan2(-notV[0], notV[2]));
                float notA = notPointerGlow * notDipAmt * magToAlpha(notMag) * starVisibility(notAz, notEl, notMag, notMoon) * pointVisibility(notEl) * celestialOcclusion(notAz, notEl, false);
                if (notA < 0.05f) continue;

                float cos = dot(look, notV);
                // The key stores the row index, so reordering DIPPER rows changes which key a star
                // reports.
                if (cos > notBest) { notBest = cos; notBody = I18n.func_135052_a("btb.sky.dipper", new Object[0]) + " (" + DIPPER_NAMES[i] + ")"; notKey = "dipper:" + i; }
            }
            // Alcor: only named within a very narrow cone, and then it takes precedence
            float[] notAlcorV = idVecScratch; dipperVecInto(ALCOR[0], ALCOR[1], notPhi, P, E1, E2, notAlcorV);
            float notAlcorCos = dot(look, notAlcorV);
            // Alcor skips the nearest-wins comparison. Inside its 0.15° cone it replaces whatever
            // the Dipper loop chose, and notBest becomes its own cosine, so a later body must lie
            // even closer to the aim to displace it. It does not pass through farFromAim and uses
            // a fixed magnitude of 3.99.
            if (notAlcorV[1] > 0 && notAlcorCos > (float) Math.cos(Math.toRadians(0.15f))) {
                float notAlcorEl = (float) Math.toDegrees(Math.asin(Math.max(-1.0f, Math.min(1.0f, notAlcorV[1]))));
                float notAlcorAz = (float) Math.toDegrees(Math.atan2(-notAlcorV[0], notAlcorV[2]));
                float notAlcorA = 0.55f * notDipAmt * magToAlpha(3.99f) * starVisibility(notAlcorAz, notAlcorEl, 3.99f, notMoon) * pointVisibility(notAlcorEl) * celestialOcclusion(notAlcorAz, notAlcorEl, false);
                if (notAlcorA >= 0.05f) { notBody = I18n.func_135052_a("btb.sky.alcor", new Object[0]); notKey = "alcor"; notBest = notAlcorCos; }
            }
        }
        if (SkyVisibility.stellarTwilight(frameSunElevation, 2.2f) > 0) {
            float notPhi = siderealPhi(worldTime, frameGeometryPartialTicks);
            float[] P = POLE_VEC, E1 = POLE_E1, E2 = POLE_E2;
            float notDipAmt = 1.0f;
            float[] notV = idVecScratch;
            for (int i = 0; i < CASSIOPEIA.length; i++) {
                dipperVecInto(CASSIOPEIA[i][0], CASSIOPEIA[i][1], notPhi, P, E1, E2, notV);
                if (notV[1] <= 0) continue;
                if (farFromAim(look, notV)) continue;
                float notEl = (float) Math.toDegrees(Math.asin(Math.max(-1.0f, Math.min(1.0f, notV[1]))));
                float notMag = CASSIOPEIA[i][5];
                // Row 2's table magnitude is replaced by one derived from a time-varying factor,
                // so its visibility changes with world time.
                if (i == 2) notMag = magnitudeFromFactor(notMag, gammaCasFactor(worldTime));
                float notAz = (float) Math.toDegrees(Math.atan2(-notV[0], notV[2]));
                float notA = notDipAmt * magToAlpha(notMag) * starVisibility(notAz, notEl, notMag, notMoon) * pointVisibility(notEl) * celestialOcclusion(notAz, notEl, false);
                if (notA < 0.05f) continue;

                float cos = dot(look, notV);
                if (cos > notBest) {
                    notBest = cos;
                    notBody = I18n.func_135052_a("btb.sky.cassiopeia", new Object[0]) + " (" + CASSIOPEIA_NAMES[i] + ")";
                    notKey = "cassiopeia:" + i;
                }
            }
        }
        if (SkyVisibility.stellarTwilight(frameSunElevation, 1.25f) > 0) {
            float notPhi = siderealPhi(worldTime, frameGeometryPartialTicks);
            float[] P = POLE_VEC, E1 = POLE_E1, E2 = POLE_E2;
            float notDipAmt = 1.0f;
            float[] notV = idVecScratch;
            for (int i = 0; i < CYGNUS.length; i++) {
                dipperVecInto(CYGNUS[i][0], CYGNUS[i][1], notPhi, P, E1, E2, notV);
                if (notV[1] <= 0) continue;
                if (farFromAim(look, notV)) continue;
                float notEl = (float) Math.toDegrees(Math.asin(Math.max(-1.0f, Math.min(1.0f, notV[1]))));
                float notMag = CYGNUS[i][5];
                if (i == 0) notMag = magnitudeFromFactor(notMag, denebFactor(worldTime));
                float notAz = (float) Math.toDegrees(Math.atan2(-notV[0], notV[2]));
                // Stars brighter than magnitude 1.5 (a lower number is brighter) take the same
                // occlusion mode that Polaris and the planets pass as true. Dimmer ones use false.
                float notA = notDipAmt * magToAlpha(notMag) * starVisibility(notAz, notEl, notMag, notMoon) * pointVisibility(notEl) * celestialOcclusion(notAz, notEl, notMag < 1.5f);
                if (notA < 0.05f) continue;

                float cos = dot(look, notV);
                if (cos > notBest) { notBest = cos; notBody = I18n.func_135052_a("btb.sky.cygnus", new Object[0]) + " (" + CYGNUS_NAMES[i] + ")"; notKey = "cygnus:" + i; }
            }
        }
        if (SkyVisibility.stellarTwilight(frameSunElevation, 0.08f) > 0) {
            float notPhi = siderealPhi(worldTime, frameGeometryPartialTicks);
            float[] P = POLE_VEC, E1 = POLE_E1, E2 = POLE_E2;
            float notDipAmt = 1.0f;
            float[] notV = idVecScratch;
            for (int i = 0; i < AURIGA.length; i++) {
                dipperVecInto(AURIGA[i][0], AURIGA[i][1], notPhi, P, E1, E2, notV);
                if (notV[1] <= 0) continue;
                if (farFromAim(look, notV)) continue;
                float notEl = (float) Math.toDegrees(Math.asin(Math.max(-1.0f, Math.min(1.0f, notV[1]))));
                float notMag = AURIGA[i][5];
                // The variable factor becomes a magnitude shift of -2.5·log10(factor). A factor of
                // 1.0 leaves the magnitude alone, 0.5 adds about 0.75, and the 0.01 floor caps the
                // dimming at +5 while keeping log10 away from zero or negatives.
                if (i == 5) notMag -= 2.5f * (float) Math.log10(Math.max(0.01f, almaazFactor(worldTime)));
                float notAz = (float) Math.toDegrees(Math.atan2(-notV[0], notV[2]));
                float notA = notDipAmt * magToAlpha(notMag) * starVisibility(notAz, notEl, notMag, notMoon) * pointVisibility(notEl) * celestialOcclusion(notAz, notEl, notMag < 1.5f);
                if (notA < 0.05f) continue;

                float cos = dot(look, notV);
                if (cos > notBest) { notBest = cos; notBody = I18n.func_135052_a("btb.sky.auriga", new Object[0]) + " (" + AURIGA_NAMES[i] + ")"; notKey = "auriga:" + i; }
            }
        }
        float notSunT = sunTheta(worldTime);                                 // one sun lookup shared by every planet below
        // Refills idArcTheta and idArcAlpha for this world time. The loop below reads both by
        // index.
        fillArcBodies(worldTime);
        for (int i = 0; i < ARC_BODY_KEYS.length; i++) {
            // Cleared first so an entry skipped by any continue reads as not shown. idArcAz and
            // idArcEl are only meaningful where idArcShown is true.
            idArcShown[i] = false;
            String key = ARC_BODY_KEYS[i];

            float theta = idArcTheta[i];
            // Planets get a culmination from their angle relative to the sun. Other arc bodies use
            // a fixed value from the table.
            float culm = ARC_BODY_IS_PLANET[i] ? planetCulm(worldTime, theta - notSunT) : ARC_BODY_CULMINATIONS[i];
            bodyAltAzInto(theta, culm, idScratch);
            float notAz = idScratch[0], notEl0 = idScratch[1];
            // The horizon cut, point visibility and occlusion use the scattered elevation, while
            // the weather weight below takes the unscattered notEl0.
            float notEl = notEl0 + arcScatter(i, worldTime);
            if (notEl < 0.0f) continue;
            // Venus needs four times the usual alpha before it can be named.
            float minAlpha = "venus".equals(key) ? 0.2f : 0.05f;
            float notBA = magnitudeForKey(key, worldTime);
            float notBM = moonWeight(notBA, notMoon);
            if (idArcAlpha[i] * notBM * weatherWeight(notBA, notEl0) * pointVisibility(notEl) * celestialOcclusion(notAz, notEl, true) < minAlpha) continue;

            // The position is kept per entry only for bodies that passed every test above.
            idArcAz[i] = notAz; idArcEl[i] = notEl; idArcShown[i] = true;
            float cos = dotAltAz(look, notAz, notEl);
            if (cos > notBest) {
                notBest = cos;
                notBody = I18n.func_135052_a(ARC_BODY_LANG_KEYS[i], new Object[0]);
                notKey = key;
            }
        }
        // One sidereal angle serves every remaining figure in this method.
        float notISeasonPhi = siderealPhi(worldTime, frameGeometryPartialTicks);
        float notHeliA = 1.0f;

        float[] notSv = idVecScratch;
        for (int i = 0; i < ORION.length; i++) {
            dipperVecInto(ORION[i][0], ORION[i][1], notISeasonPhi, POLE_VEC, POLE_E1, POLE_E2, notSv);
            if (notSv[1] <= 0) continue;
            if (farFromAim(look, notSv)) continue;
            float el = vectorElevation(notSv); float mag = ORION[i][5];
            // Same magnitude shift as Auriga row 5: a factor of 0.1 dims the star by 2.5.
            if (i == 0) mag -= 2.5f * (float) Math.log10(Math.max(0.01f, betelgeuseFactor(worldTime)));
            float notAz = vectorAzimuth(notSv);
            // Unlike the earlier figures, these loops apply twilight per star with its own
            // magnitude and use heliacalVisibility in place of starVisibility, with the moon and
            // weather weights spelled out.
            float alpha = notHeliA * magToAlpha(mag) * heliacalVisibility(notAz, el, mag) * SkyVisibility.stellarTwilight(frameSunElevation, mag) * pointVisibility(el) * moonWeight(mag, notMoon) * weatherWeight(mag, el) * celestialOcclusion(notAz, el, mag < 1.5f);
            if (alpha < 0.05f) continue;
            float cos = dot(look, notSv);
            if (cos > notBest) {
                notBest = cos;
                String star = ORION_NAMES[i];
                // While betelgeuseDimming holds, row 0 shows the dimming label in place of its
                // plain name.
                if (i == 0 && betelgeuseDimming(worldTime)) star = I18n.func_135052_a("btb.sky.betelgeuse_dimming", new Object[0]);
                notBody = I18n.func_135052_a("btb.sky.orion", new Object[0]) + " (" + star + ")";
                notKey = "orion:" + i;
            }
        }
        float notPzSeasonPhi = notISeasonPhi;
        float notPzAmt = 1.0f;

        float[] notPv = idVecScratch;
        for (int i = 0; i < PLEIADES.length; i++) {
            dipperVecInto(PLEIADES[i][0], PLEIADES[i][1], notPzSeasonPhi, POLE_VEC, POLE_E1, POLE_E2, notPv);
            if (notPv[1] <= 0) continue;
            if (farFromAim(look, notPv)) continue;
            float el = vectorElevation(notPv); float mag = PLEIADES[i][5];
            float az = vectorAzimuth(notPv);
            float alpha = notPzAmt * magToAlpha(mag) * heliacalVisibility(az, el, mag) * SkyVisibility.stellarTwilight(frameSunElevation, mag) * pointVisibility(el) * moonWeight(mag, notMoon) * weatherWeight(mag, el) * celestialOcclusion(az, el, false);
            if (alpha < 0.05f) continue;
            float cos = dot(look, notPv);
            if (cos > notBest) {
                notBest = cos; notBody = I18n.func_135052_a("btb.sky.pleiades", new Object[0]) + " (" + PLEIADES_NAMES[i] + ")";
                notKey = "pleiades:" + i;
            }
        }
        float twAmt = 1.0f;

        float[] twV = idVecScratch;
        for (int i = 0; i < CANISMINOR.length; i++) {
            dipperVecInto(CANISMINOR[i][0], CANISMINOR[i][1], notISeasonPhi, POLE_VEC, POLE_E1, POLE_E2, twV);
            if (twV[1] <= 0) continue;
            if (farFromAim(look, twV)) continue;
            float el = vectorElevation(twV); float mag = CANISMINOR[i][5];
            float az = vectorAzimuth(twV);
            float alpha = twAmt * magToAlpha(mag) * heliacalVisibility(az, el, mag) * SkyVisibility.stellarTwilight(frameSunElevation, mag) * pointVisibility(el) * moonWeight(mag, notMoon) * weatherWeight(mag, el) * celestialOcclusion(az, el, mag < 1.5f);
            if (alpha < 0.05f) continue;
            float cos = dot(look, twV);
            if (cos > notBest) { notBest = cos; notBody = I18n.func_135052_a("btb.sky.canisminor", new Object[0]) + " (" + CANISMINOR_NAMES[i] + ")"; notKey = "canisminor:" + i; }
        }
        float trAmt = 1.0f;

        float[] trV = idVecScratch;
        for (int i = 0; i < TRIANGULUM.length; i++) {
            dipperVecInto(TRIANGULUM[i][0], TRIANGULUM[i][1], notISeasonPhi, POLE_VEC, POLE_E1, POLE_E2, trV);
            if (trV[1] <= 0) continue;
            if (farFromAim(look, trV)) continue;
            float el = vectorElevation(trV); float mag = TRIANGULUM[i][5];
            if (i == 1) mag = magnitudeFromFactor(mag, triAlphaEllipsoidal(worldTime));
            float az = vectorAzimuth(trV);
            float alpha = trAmt * magToAlpha(mag) * heliacalVisibility(az, el, mag) * SkyVisibility.stellarTwilight(frameSunElevation, mag) * pointVisibility(el) * moonWeight(mag, notMoon) * weatherWeight(mag, el) * celestialOcclusion(az, el, false);
            if (alpha < 0.05f) continue;
            float cos = dot(look, trV);
            if (cos > notBest) { notBest = cos; notBody = I18n.func_135052_a("btb.sky.triangulum", new Object[0]) + " (" + TRIANGULUM_NAMES[i] + ")"; notKey = "triangulum:" + i; }
        }
        float arAmt = 1.0f;

        float[] arV = idVecScratch;
        for (int i = 0; i < ARIES.length; i++) {
            dipperVecInto(ARIES[i][0], ARIES[i][1], notISeasonPhi, POLE_VEC, POLE_E1, POLE_E2, arV);
            if (arV[1] <= 0) continue;
            if (farFromAim(look, arV)) continue;
            float el = vectorElevation(arV); float mag = ARIES[i][5];
            float az = vectorAzimuth(arV);
            float alpha = arAmt * magToAlpha(mag) * heliacalVisibility(az, el, mag) * SkyVisibility.stellarTwilight(frameSunElevation, mag) * pointVisibility(el) * moonWeight(mag, notMoon) * weatherWeight(mag, el) * celestialOcclusion(az, el, false);
            if (alpha < 0.05f) continue;
            float cos = dot(look, arV);
            if (cos > notBest) { notBest = cos; notBody = I18n.func_135052_a("btb.sky.aries", new Object[0]) + " (" + ARIES_NAMES[i] + ")"; notKey = "aries:" + i; }
        }
        float lnAmt = 1.0f;

        float[] lnV = idVecScratch;
        for (int i = 0; i < LEO.length; i++) {
            dipperVecInto(LEO[i][0], LEO[i][1], notISeasonPhi, POLE_VEC, POLE_E1, POLE_E2, lnV);
            if (lnV[1] <= 0) continue;
            if (farFromAim(look, lnV)) continue;
            float el = vectorElevation(lnV); float mag = LEO[i][5];
            if (i == 5) mag = magnitudeFromFactor(mag, leoEpsilonFactor(worldTime));
            float az = vectorAzimuth(lnV);
            float alpha = lnAmt * magToAlpha(mag) * heliacalVisibility(az, el, mag) * SkyVisibility.stellarTwilight(frameSunElevation, mag) * pointVisibility(el) * moonWeight(mag, notMoon) * weatherWeight(mag, el) * celestialOcclusion(az, el, mag < 1.5f);
            if (alpha < 0.05f) continue;
            float cos = dot(look, lnV);
            if (cos > notBest) { notBest = cos; notBody = I18n.func_135052_a("btb.sky.leo", new Object[0]) + " (" + LEO_NAMES[i] + ")"; notKey = "leo:" + i; }
        }
        float crvAmt = 1.0f;

        float[] crvV = idVecScratch;
        for (int i = 0; i < CORVUS.length; i++) {
            dipperVecInto(CORVUS[i][0], CORVUS[i][1], notISeasonPhi, POLE_VEC, POLE_E1, POLE_E2, crvV);
            if (crvV[1] <= 0) continue;
            if (farFromAim(look, crvV)) continue;
            float el = vectorElevation(crvV); float mag = CORVUS[i][5];
            float az = vectorAzimuth(crvV);
            float alpha = crvAmt * magToAlpha(mag) * heliacalVisibility(az, el, mag) * SkyVisibility.stellarTwilight(frameSunElevation, mag) * pointVisibility(el) * moonWeight(mag, notMoon) * weatherWeight(mag, el) * celestialOcclusion(az, el, false);
            if (alpha < 0.05f) continue;
            float cos = dot(look, crvV);
            if (cos > notBest) { notBest = cos; notBody = I18n.func_135052_a("btb.sky.corvus", new Object[0]) + " (" + CORVUS_NAMES[i] + ")"; notKey = "corvus:" + i; }
        }
        float hyaAmt = 1.0f;

        float[] hyaV = idVecScratch;
        for (int i = 0; i < HYADES.length; i++) {
            dipperVecInto(HYADES[i][0], HYADES[i][1], notISeasonPhi, POLE_VEC, POLE_E1, POLE_E2, hyaV);
            if (hyaV[1] <= 0) continue;
            if (farFromAim(look, hyaV)) continue;
            float el = vectorElevation(hyaV); float mag = HYADES[i][5];
            float az = vectorAzimuth(hyaV);
            float alpha = hyaAmt * magToAlpha(mag) * heliacalVisibility(az, el, mag) * SkyVisibility.stellarTwilight(frameSunElevation, mag) * pointVisibility(el) * moonWeight(mag, notMoon) * weatherWeight(mag, el) * celestialOcclusion(az, el, mag < 1.5f);
            if (alpha < 0.05f) continue;
            float cos = dot(look, hyaV);
            if (cos > notBest) { notBest = cos; notBody = I18n.func_135052_a("btb.sky.hyades", new Object[0]) + " (" + HYADES_NAMES[i] + ")"; notKey = "hyades:" + i; }
        }

        // each helper below leaves its candidate in partTwoCandidate* when it beats the current best
        float notAlgolMag = algolMagnitude(worldTime);
        // Each helper takes the current best cosine, and a non-null partTwoCandidateName
        // afterwards is taken as the new best along with its Dot and Key. The copy-back line after
        // every call is what carries the best forward; dropping one makes the next helper compare
        // against a stale value. The int and float pair gives a row index and its live magnitude,
        // and calls with no such row pass -1 and 0.0f. Perseus also passes the label key for that
        // row.
        identifyPartTwoFixedFigure(look, PERSEUS, PERSEUS_NAMES, PERSEUS_PART_TWO_STAR_KEYS, "btb.sky.perseus", worldTime, notMoon, notBest, 3, notAlgolMag, "btb.sky.algol");
        if (partTwoCandidateName != null) { notBest = partTwoCandidateDot; notBody = partTwoCandidateName; notKey = partTwoCandidateKey; }
        identifyPartTwoFixedFigure(look, GEMINI, GEMINI_NAMES, GEMINI_PART_TWO_STAR_KEYS, "btb.sky.gemini", worldTime, notMoon, notBest, -1, 0.0f);
        if (partTwoCandidateName != null) { notBest = partTwoCandidateDot; notBody = partTwoCandidateName; notKey = partTwoCandidateKey; }

        identifyPartTwoFixedFigure(look, URSA_MINOR, URSA_MINOR_NAMES, URSA_MINOR_PART_TWO_STAR_KEYS, "btb.sky.ursa_minor", worldTime, notMoon, notBest, -1, 0.0f);
        if (partTwoCandidateName != null) { notBest = partTwoCandidateDot; notBody = partTwoCandidateName; notKey = partTwoCandidateKey; }
        identifyPartTwoFixedFigure(look, ANDROMEDA, ANDROMEDA_NAMES, ANDROMEDA_PART_TWO_STAR_KEYS, "btb.sky.andromeda", worldTime, notMoon, notBest, -1, 0.0f);
        if (partTwoCandidateName != null) { notBest = partTwoCandidateDot; notBody = partTwoCandidateName; notKey = partTwoCandidateKey; }
        identifyPartTwoFixedFigure(look, GREAT_SQUARE, GREAT_SQUARE_NAMES, GREAT_SQUARE_PART_TWO_STAR_KEYS, "btb.sky.great_square", worldTime, notMoon, notBest, -1, 0.0f);
        if (partTwoCandidateName != null) { notBest = partTwoCandidateDot; notBody = partTwoCandidateName; notKey = partTwoCandidateKey; }
        identifyPartTwoFixedFigure(look, CORONA_BOREALIS, CORONA_BOREALIS_NAMES, CORONA_BOREALIS_PART_TWO_STAR_KEYS, "btb.sky.corona_borealis", worldTime, notMoon, notBest, -1, 0.0f);
        if (partTwoCandidateName != null) { notBest = partTwoCandidateDot; notBody = partTwoCandidateName; notKey = partTwoCandidateKey; }

        identifyPartTwoFixedFigure(look, OPHIUCHUS, OPHIUCHUS_NAMES, OPHIUCHUS_PART_THREE_STAR_KEYS, "btb.sky.ophiuchus", worldTime, notMoon, notBest, -1, 0.0f);
        if (partTwoCandidateName != null) { notBest = partTwoCandidateDot; notBody = partTwoCandidateName; notKey = partTwoCandidateKey; }
        identifyPartTwoFixedFigure(look, BOOTES, BOOTES_NAMES, BOOTES_PART_THREE_STAR_KEYS, "btb.sky.bootes", worldTime, notMoon, notBest, -1, 0.0f);
        if (partTwoCandidateName != null) { notBest = partTwoCandidateDot; notBody = partTwoCandidateName; notKey = partTwoCandidateKey; }
        identifyPartTwoFixedFigure(look, COMA_CLUSTER, COMA_CLUSTER_NAMES, COMA_CLUSTER_PART_THREE_STAR_KEYS, "btb.sky.coma_cluster", worldTime, notMoon, notBest, -1, 0.0f);
        if (partTwoCandidateName != null) { notBest = partTwoCandidateDot; notBody = partTwoCandidateName; notKey = partTwoCandidateKey; }
        identifyPartTwoFixedFigure(look, MELOTTE_20, MELOTTE_20_NAMES, MELOTTE_20_PART_THREE_STAR_KEYS, "btb.sky.alpha_persei", worldTime, notMoon, notBest, -1, 0.0f);
        if (partTwoCandidateName != null) { notBest = partTwoCandidateDot; notBody = partTwoCandidateName; notKey = partTwoCandidateKey; }

        identifyPartTwoFixedFigure(look, AQUILA, AQUILA_NAMES, AQUILA_PART_FOUR_STAR_KEYS, "btb.sky.aquila", worldTime, notMoon, notBest, 5, etaAquilaeMagnitude(worldTime));
        if (partTwoCandidateName != null) { notBest = partTwoCandidateDot; notBody = partTwoCandidateName; notKey = partTwoCandidateKey; }
        identifyStandaloneStars(look, PART_FOUR_STANDALONE_STARS, PART_FOUR_STANDALONE_LANG_KEYS, PART_FOUR_STANDALONE_STAR_KEYS, worldTime, notMoon, notBest);
        if (partTwoCandidateName != null) { notBest = partTwoCandidateDot; notBody = partTwoCandidateName; notKey = partTwoCandidateKey; }

        identifyPartTwoFixedFigure(look, VIRGO, VIRGO_NAMES, VIRGO_PART_FOUR_STAR_KEYS, "btb.sky.virgo", worldTime, notMoon, notBest, -1, 0.0f);
        if (partTwoCandidateName != null) { notBest = partTwoCandidateDot; notBody = partTwoCandidateName; notKey = partTwoCandidateKey; }
        identifyPartTwoFixedFigure(look, LAMBDA_ORIONIS, LAMBDA_ORIONIS_NAMES, LAMBDA_ORIONIS_PART_FOUR_STAR_KEYS, "btb.sky.lambda_orionis", worldTime, notMoon, notBest, -1, 0.0f);
        if (partTwoCandidateName != null) { notBest = partTwoCandidateDot; notBody = partTwoCandidateName; notKey = partTwoCandidateKey; }
        identifyPartTwoFixedFigure(look, DRACO, DRACO_NAMES, DRACO_PART_FOUR_STAR_KEYS, "btb.sky.draco", worldTime, notMoon, notBest, -1, 0.0f);
        if (partTwoCandidateName != null) { notBest = partTwoCandidateDot; notBody = partTwoCandidateName; notKey = partTwoCandidateKey; }

        identifyPartTwoFixedFigure(look, LYRA, LYRA_NAMES, LYRA_PART_FIVE_STAR_KEYS, "btb.sky.lyra", worldTime, notMoon, notBest, 2, sheliakMagnitude(worldTime));
        if (partTwoCandidateName != null) { notBest = partTwoCandidateDot; notBody = partTwoCandidateName; notKey = partTwoCandidateKey; }
        identifyPartTwoFixedFigure(look, HERCULES, HERCULES_NAMES, HERCULES_PART_FIVE_STAR_KEYS, "btb.sky.hercules", worldTime, notMoon, notBest, 4, rasalgethiMagnitude(worldTime));
        if (partTwoCandidateName != null) { notBest = partTwoCandidateDot; notBody = partTwoCandidateName; notKey = partTwoCandidateKey; }
        // Cepheus uses the longer overload, with no single override row, a null, and an array of
        // live magnitudes for this world time.
        identifyPartTwoFixedFigure(look, CEPHEUS, CEPHEUS_NAMES, CEPHEUS_PART_FIVE_STAR_KEYS, "btb.sky.cepheus", worldTime, notMoon, notBest, -1, 0.0f, null, cepheusLiveMagnitudes(worldTime));
        if (partTwoCandidateName != null) { notBest = partTwoCandidateDot; notBody = partTwoCandidateName; notKey = partTwoCandidateKey; }
        identifyStandaloneStars(look, PART_FIVE_STANDALONE_STARS, PART_FIVE_STANDALONE_LANG_KEYS, PART_FIVE_STANDALONE_STAR_KEYS, worldTime, notMoon, notBest);
        if (partTwoCandidateName != null) { notBest = partTwoCandidateDot; notBody = partTwoCandidateName; notKey = partTwoCandidateKey; }

        // Standalone stars and deep-sky objects come last, so with equal cosines a figure star
        // found earlier keeps the label.
        identifyStandaloneStars(look, PART_THREE_STANDALONE_STARS, PART_THREE_STANDALONE_LANG_KEYS, PART_THREE_STANDALONE_STAR_KEYS, worldTime, notMoon, notBest);
        if (partTwoCandidateName != null) { notBest = partTwoCandidateDot; notBody = partTwoCandidateName; notKey = partTwoCandidateKey; }
        identifyStandaloneStars(look, PART_TWO_STANDALONE_STARS, PART_TWO_STANDALONE_LANG_KEYS, PART_TWO_STANDALONE_STAR_KEYS, worldTime, notMoon, notBest);
        if (partTwoCandidateName != null) { notBest = partTwoCandidateDot; notBody = partTwoCandidateName; notKey = partTwoCandidateKey; }
        identifyVesta(look, worldTime, notMoon, notBest);
        if (partTwoCandidateName != null) { notBest = partTwoCandidateDot; notBody = partTwoCandidateName; notKey = partTwoCandidateKey; }
        identifyAndromedaGalaxy(look, worldTime, notMoon, notBest);
        if (partTwoCandidateName != null) { notBest = partTwoCandidateDot; notBody = partTwoCandidateName; notKey = partTwoCandidateKey; }
        identifyOrionNebula(look, worldTime, notMoon, notBest);
        if (partTwoCandidateName != null) { notBest = partTwoCandidateDot; notBody = partTwoCandidateName; notKey = partTwoCandidateKey; }
        identifyDoubleCluster(look, worldTime, notMoon, notBest);
        if (partTwoCandidateName != null) { notBest = partTwoCandidateDot; notBody = partTwoCandidateName; notKey = partTwoCandidateKey; }
        identifyBeehiveCluster(look, worldTime, notMoon, notBest);
        if (partTwoCandidateName != null) { notBest = partTwoCandidateDot; notBody = partTwoCandidateName; notKey = partTwoCandidateKey; }
        identifyHerculesCluster(look, worldTime, notMoon, notBest);
        if (partTwoCandidateName != null) { notBest = partTwoCandidateDot; notBody = partTwoCandidateName; notKey = partTwoCandidateKey; }
        identifyMira(look, worldTime, notMoon, notBest);
        if (partTwoCandidateName != null) { notBest = partTwoCandidateDot; notBody = partTwoCandidateName; notKey = partTwoCandidateKey; }
        identifyBlazeStar(look, worldTime, notMoon, notBest);
        if (partTwoCandidateName != null) { notBest = partTwoCandidateDot; notBody = partTwoCandidateName; notKey = partTwoCandidateKey; }

        // Stays null when nothing passed, so the key never outlives the look that found it.
        lastBodyKey = notKey;
        // The label is passed through conjunctionTag with its key, and both may be null.
        return conjunctionTag(notBody, notKey);
    }

}
