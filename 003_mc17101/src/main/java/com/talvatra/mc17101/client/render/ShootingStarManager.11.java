package com.talvatra.mc17101.client.render;

import com.talvatra.mc17101.achievement.ModAchievements;
import com.talvatra.mc17101.handler.achievement.ClientSkyCache;
import com.talvatra.mc17101.handler.achievement.SkyAchievements;
import cpw.mods.fml.relauncher.Side;
import cpw.mods.fml.relauncher.SideOnly;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.I18n;
import net.minecraft.stats.Achievement;

@SideOnly(Side.CLIENT)
public final class ShootingStarManager {

    private boolean distantHorizonsLateOverlaysPending;
    private long lastTransientWorldTime = Long.MIN_VALUE;
    private static double frameRenderTime;
    private static float frameSunElevation;
    private static float frameGeometryPartialTicks;

    private static final float[] POLE_VEC;
    private static final float[] POLE_E1;
    private static final float[] POLE_E2;

    private static final float[][] CORONA_BOREALIS;
    private static final float[][] PART_THREE_STANDALONE_STARS;
    private static final String[] PART_THREE_STANDALONE_STAR_KEYS;

    private static final float[][] AQUILA;
    private static final String[] AQUILA_PART_FOUR_STAR_KEYS;

    private static final float[][] PART_FOUR_STANDALONE_STARS;
    private static final String[] PART_FOUR_STANDALONE_STAR_KEYS;

    private static final float[][] VIRGO;
    private static final String[] VIRGO_PART_FOUR_STAR_KEYS;

    private static final float[][] LAMBDA_ORIONIS;
    private static final float[][] DRACO;
    private static final String[] DRACO_PART_FOUR_STAR_KEYS;
    private static final String[] LAMBDA_ORIONIS_PART_FOUR_STAR_KEYS;

    private static final float[][] LYRA;
    private static final String[] LYRA_PART_FIVE_STAR_KEYS;
    private static final float[][] HERCULES;
    private static final String[] HERCULES_PART_FIVE_STAR_KEYS;
    private static final float[][] CEPHEUS;
    private static final String[] CEPHEUS_PART_FIVE_STAR_KEYS;

    private static final float[][] PART_FIVE_STANDALONE_STARS;
    private static final String[] PART_FIVE_STANDALONE_STAR_KEYS;

    private static final String[] ARC_BODY_KEYS;
    private static final String[] ARC_BODY_LANG_KEYS;
    private static final boolean[] ARC_BODY_IS_PLANET;

    /** Per-arc-body sky state, indexed like {@link #ARC_BODY_KEYS}. */
    private final float[] idArcTheta = new float[ARC_BODY_KEYS.length];
    private final float[] idArcAlpha = new float[ARC_BODY_KEYS.length];
    private final float[] idArcAz = new float[ARC_BODY_KEYS.length];
    private final float[] idArcEl = new float[ARC_BODY_KEYS.length];
    private final boolean[] idArcShown = new boolean[ARC_BODY_KEYS.length];
    private String lastBodyKey;

    private int figureShown = -1;
    private int figureAimed = -1;
    private double figureFrameTime = Double.NaN;
    private float figureFade;

    public static final ShootingStarManager INSTANCE;

    /** Great-circle separation in degrees between two azimuth/elevation directions. */
    private static float separationDeg(float az1, float el1, float az2, float el2) {
        double e1 = Math.toRadians(el1);
        double e2 = Math.toRadians(el2);
        double cos = Math.sin(e1) * Math.sin(e2) + Math.cos(e1) * Math.cos(e2) * Math.cos(Math.toRadians(az1 - az2));
        // Rounding can push the dot product slightly past ±1, where acos would return NaN, so it
        // is clamped first.
        return (float) Math.toDegrees(Math.acos(Math.max(-1.0, Math.min(1.0, cos))));
    }

    /**
     * For a shown planet, names the closest other shown planet within one degree as a conjunction;
     * otherwise returns the name unchanged.
     */
    private String conjunctionTag(String name, String key) {
        // A null name or key returns the name as given, which may itself be null.
        if (name == null || key == null) return name;
        int self = -1;
        for (int arc = 0; arc < ARC_BODY_KEYS.length; arc++) {
            if (ARC_BODY_IS_PLANET[arc] && ARC_BODY_KEYS[arc].equals(key)) self = arc;
        }
        // Only a planet that is currently shown can take a conjunction tag. Stars, hidden planets
        // and unknown keys keep their plain name.
        if (self < 0 || !idArcShown[self]) return name;
        int partner = -1;
        // Starting at 1 limits partners to one degree. Because the test is <=, a later arc at the
        // same separation replaces an earlier one.
        float closest = 1f;
        for (int arc = 0; arc < ARC_BODY_KEYS.length; arc++) {
            if (arc == self || !ARC_BODY_IS_PLANET[arc] || !idArcShown[arc]) continue;
            float sep = separationDeg(idArcAz[self], idArcEl[self], idArcAz[arc], idArcEl[arc]);
            if (sep <= closest) {
                closest = sep;
                partner = arc;
            }
        }
        if (partner < 0) return name;
        return I18n.func_135052_a("btb.sky.conjunction",
                new Object[]{name, I18n.func_135052_a(ARC_BODY_LANG_KEYS[partner], new Object[0])});
    }

    /** Sun elevation in degrees following vanilla's eased celestial-angle curve. */
    private static float vanillaSunElevationAt(long worldTime) {
        // Worked example: time 6000 gives angle 0 and an elevation of 90°. Time 18000 gives 0.5
        // and -90°. Time 0 wraps to 0.75, eases to about 0.7845, and gives about 12.4°.
        float angle = worldTime % 24000L / 24000f - 0.25f;
        if (angle < 0f) angle += 1f;
        if (angle > 1f) angle -= 1f;
        float linear = angle;
        angle = 1f - (float) ((Math.cos(angle * Math.PI) + 1.0) / 2.0);
        // Only one third of the cosine easing is kept, blended onto the linear day fraction.
        angle = linear + (angle - linear) / 3f;
        return (float) Math.toDegrees(Math.asin(Math.cos(angle * Math.PI * 2.0)));
    }

    /**
     * Scans each night of the given day range for visible planet pairs within {@code maxDeg}.
     * Each row is {day, arc a, arc b, closest separation in thousandths of a degree, world time of it}.
     */
    public static List<long[]> planetPairsForTest(long fromDay, long toDay, float maxDeg) {
        // The scan reads the per-arc arrays of the shared instance after each fillArcBodies call.
        ShootingStarManager m = INSTANCE;
        // These statics are shared with frame rendering. The scan overwrites them for every
        // sample, and the finally block restores them even if a sample throws.
        float savedSun = frameSunElevation;
        float savedPartial = frameGeometryPartialTicks;
        int n = ARC_BODY_KEYS.length;
        float[] az = new float[n];
        float[] el = new float[n];
        boolean[] shown = new boolean[n];
        float[] scratch = new float[3];
        List<long[]> rows = new ArrayList<>();
        try {
            frameGeometryPartialTicks = 0f;
            // toDay is exclusive, so fromDay >= toDay returns an empty list.
            for (long day = fromDay; day < toDay; day++) {
                // Pair tables start fresh each day. A bestTime of 0 means no sample has been
                // recorded for that pair yet.
                float[][] best = new float[n][n];
                long[][] bestTime = new long[n][n];
                // There are 53 samples, 250 ticks apart, running from 11500 of this day to 500 of
                // the next day.
                for (int tick = 11500; tick <= 24500; tick += 250) {
                    long worldTime = day * 24000L + tick;
                    frameSunElevation = vanillaSunElevationAt(worldTime);
                    m.fillArcBodies(worldTime);
                    float sunAngle = sunTheta(worldTime);
                    for (int arc = 0; arc < n; arc++) {
                        shown[arc] = false;
                        if (!ARC_BODY_IS_PLANET[arc]) continue;
                        float theta = m.idArcTheta[arc];
                        // scratch receives azimuth in [0] and elevation in [1].
                        bodyAltAzInto(theta, planetCulm(worldTime, theta - sunAngle), scratch);
                        // The scatter moves only the elevation. The horizon and visibility tests
                        // use the scattered value.
                        float drawEl = scratch[1] + arcScatter(arc, worldTime);
                        if (drawEl < 0f) continue;
                        // Venus must reach a combined alpha of 0.2 to count, while other planets
                        // need only 0.05.
                        float minAlpha = "venus".equals(ARC_BODY_KEYS[arc]) ? 0.2f : 0.05f;
                        if (m.idArcAlpha[arc] * pointVisibility(drawEl) < minAlpha) continue;
                        az[arc] = scratch[0];
                        el[arc] = drawEl;
                        shown[arc] = true;
                    }
                    for (int a = 0; a < n; a++) {
                        if (!shown[a]) continue;
                        for (int b = a + 1; b < n; b++) {
                            if (!shown[b]) continue;
                            float sep = separationDeg(az[a], el[a], az[b], el[b]);
                            // Separations equal to maxDeg are accepted. The first accepted sample
                            // is always stored, because best starts at 0.
                            if (!(sep > maxDeg) && (bestTime[a][b] == 0L || sep < best[a][b])) {
                                best[a][b] = sep;
                                bestTime[a][b] = worldTime;
                            }
                        }
                    }
                }
                for (int a = 0; a < n; a++) {
                    for (int b = a + 1; b < n; b++) {
                        if (bestTime[a][b] != 0L) {
                            // Example: a closest separation of 0.4567° is stored as 457.
                            rows.add(new long[]{day, a, b, Math.round(best[a][b] * 1000.0), bestTime[a][b]});
                        }
                    }
                }
            }
        } finally {
            frameSunElevation = savedSun;
            frameGeometryPartialTicks = savedPartial;
        }
        return rows;
    }

    /**
     * Throws ArrayIndexOutOfBoundsException when arc is outside the key table.
     */
    public static String arcBodyKeyForTest(int arc) {
        return ARC_BODY_KEYS[arc];
    }

    public static String arcBodyLangKeyForTest(int arc) {
        return ARC_BODY_LANG_KEYS[arc];
    }

    private final Map<String, Double> discoveryReportTimes = new HashMap<>();
    private final Set<String> flashedDiscoveries = new HashSet<>();
    private String freshFlashKey;
    private double freshFlashTime;
    private static final double FRESH_FLASH_TICKS = 20.0;
    private String lastIdentifiedName;
    private static final float LOOKUP_PRECHECK_COS;
    private static final float SUN_VIS_DEG = 13.7f;
    private static final float SUN_GLARE_DEG = 4.3f;
    private static final float MOON_VIS_DEG = 8.53f;
    private static final float SUN_VIS_COS;
    private static final float SUN_OUTER_COS;
    private static final float MOON_VIS_COS;
    private static final float SOLID_DISC_EDGE_DEG = 0.18f;
    private static final float SUN_SOLID_INNER_COS;
    private static final float SUN_SOLID_OUTER_COS;
    private static final float MOON_SOLID_INNER_COS;
    private static final float MOON_SOLID_OUTER_COS;
    private static final float EARTHSHINE_DISC_FRACTION = 0.5f;
    private static final float EARTHSHINE_ALPHA = 0.035f;
    private static final int MERCURY_EPOCH_DAYS = 58;
    private static long mercuryCachedEpoch;
    private static float mercuryCachedElong;
    private static final int VENUS_EPOCH_DAYS = 292;
    private static long venusCachedEpoch;
    private static float venusCachedElong;

    private static final String[][] FIGURE_KEY_PREFIXES;

    private static final float[] POLARIS_FIGURE_ROW;
    private static final float[] RASALHAGUE_ROW;
    private static final float[] MIRZAM_ROW;
    private static final float[] WEZEN_ROW;
    private static final float[] ELTANIN_ROW;
    private static final float[] DSCHUBBA_ROW;
    private static final float[] ENIF_ROW;
    private static final float[] ALDERAMIN_ROW;
    private static final float[] ACRAB_ROW;
    private static final float[] SIRIUS_FIGURE_ROW;
    private static final float[] ARCTURUS_FIGURE_ROW;
    private static final float[] VEGA_FIGURE_ROW;
    private static final float[] ALTAIR_FIGURE_ROW;
    private static final float[] SPICA_FIGURE_ROW;
    private static final float[] ANTARES_FIGURE_ROW;

    private static final float[][][] FIGURE_SEGMENTS;
    private static final float FIGURE_LINE_ALPHA = 0.30f;
    private static final float FIGURE_LINE_HALF_WIDTH_DEG = 0.08f;
    private static final float FIGURE_LINE_GAP_FACTOR = 0.75f;
    private static final float FIGURE_FADE_IN_TICKS = 6f;
    private static final float FIGURE_FADE_OUT_TICKS = 10f;
    private static final double FIGURE_AIM_HOLD_TICKS = 4.0;
    private static boolean figureLinesEnabled;

    public void onLeaveWorld() {
        // These resets return per-world state to the field initialisers, so the next world begins
        // with no figure, flash or body selected.
        figureAimed = -1;
        figureShown = -1;
        figureFade = 0f;
        figureFrameTime = Double.NaN;
        discoveryReportTimes.clear();
        flashedDiscoveries.clear();
        lastBodyKey = null;
        freshFlashKey = null;
        distantHorizonsLateOverlaysPending = false;
        lastTransientWorldTime = Long.MIN_VALUE;
        clearTransientSkyState();
    }

    public static String lastIdentifiedForTest() {
        // When nothing has been identified, both parts print as "null".
        return INSTANCE.lastIdentifiedName + " [" + INSTANCE.lastBodyKey + "]";
    }

    /** x/y/z and elevation of a Part IV or V star at a world time. */
    public static float[] partFourDirectionForTest(String key, long worldTime) {
        float[] row = partFourRowForTest(key);
        float[] v = new float[3];
        dipperVecInto(row[0], row[1], siderealPhi(worldTime, 0f), POLE_VEC, POLE_E1, POLE_E2, v);
        return new float[]{v[0], v[1], v[2], vectorElevation(v)};
    }

    /** Catalogue row (polar distance, position angle first) for a Part IV or V star key. */
    private static float[] partFourRowForTest(String key) {
        // These four explicit rows are checked before the figure tables and win over any entry
        // there.
        if ("altair".equals(key)) return new float[]{81.1317f, 131.7642f};
        if ("spica".equals(key)) return new float[]{101.1613f, 35.3666f};
        if ("vega".equals(key)) return new float[]{51.2163f, 113.303f};
        if ("hercules_cluster".equals(key)) return new float[]{53.5397f, 84.4913f};
        float[][][] figures = {AQUILA, PART_FOUR_STANDALONE_STARS, VIRGO, LAMBDA_ORIONIS, DRACO,
            PART_THREE_STANDALONE_STARS, LYRA, HERCULES, CEPHEUS, PART_FIVE_STANDALONE_STARS};
        String[][] keys = {AQUILA_PART_FOUR_STAR_KEYS, PART_FOUR_STANDALONE_STAR_KEYS, VIRGO_PART_FOUR_STAR_KEYS,
            LAMBDA_ORIONIS_PART_FOUR_STAR_KEYS, DRACO_PART_FOUR_STAR_KEYS, PART_THREE_STANDALONE_STAR_KEYS,
            LYRA_PART_FIVE_STAR_KEYS, HERCULES_PART_FIVE_STAR_KEYS, CEPHEUS_PART_FIVE_STAR_KEYS,
            PART_FIVE_STANDALONE_STAR_KEYS};
        // Tables are searched in the listed order, and the first matching key wins. Each figure
        // row lines up by index with its key array.
        for (int f = 0; f < figures.length; f++) {
            for (int i = 0; i < keys[f].length; i++) {
                if (keys[f][i].equals(key)) return figures[f][i];
            }
        }
        // A key found in no table is an error, not a null.
        throw new IllegalArgumentException("not a Part IV or V key: " + key);
    }

    /** Magnitudes of Sheliak, Rasalgethi, mu Cephei and delta Cephei at a world time. */
    public static float[] partFiveVariablesForTest(long worldTime) {
        return new float[]{
            sheliakMagnitude(worldTime),
            rasalgethiMagnitude(worldTime),
            muCepheiMagnitude(worldTime),
            deltaCepheiMagnitude(worldTime)
        };
    }

    /** x/y/z and elevation of the blaze star, or of its Corona Borealis neighbour. */
    public static float[] blazeStarDirectionForTest(boolean neighbour, long worldTime) {
        float[] v = new float[3];
        // Index 5 of Corona Borealis is the neighbour. Column 0 is the polar distance and column 1
        // is the position angle.
        float polar = neighbour ? CORONA_BOREALIS[5][0] : 64.0798f;
        float angle = neighbour ? CORONA_BOREALIS[5][1] : 73.944f;
        dipperVecInto(polar, angle, siderealPhi(worldTime, 0f), POLE_VEC, POLE_E1, POLE_E2, v);
        return new float[]{v[0], v[1], v[2], vectorElevation(v)};
    }

    public static float etaAquilaeMagnitudeForTest(long worldTime) {
        return etaAquilaeMagnitude(worldTime);
    }

    private static boolean clientHasAchievement(Achievement achievement) {
        Minecraft mc = Minecraft.func_71410_x();
        // With no player, or no stat file, the answer is false.
        return mc.field_71439_g != null && mc.field_71439_g.func_146107_m() != null
            && mc.field_71439_g.func_146107_m().func_77443_a(achievement);
    }

    /** True when the body's catalogue part has it cartographed, or the whole part is already earned. */
    private static boolean isIndividualBodyKnown(String bodyKey) {
        // Parts are checked one after another. A body is known if its own part has it cartographed
        // or that part's achievement is held. A key found in no part set is never known.
        if (SkyAchievements.STAR_KEYS.contains(bodyKey)
            && (ClientSkyCache.cartographed.contains(bodyKey)
                || clientHasAchievement(ModAchievements.SKY_CARTOGRAPHER))) return true;
        if (SkyAchievements.PART_TWO_STAR_KEYS.contains(bodyKey)
            && (ClientSkyCache.cartographedPartTwo.contains(bodyKey)
                || clientHasAchievement(ModAchievements.SKY_CARTOGRAPHER_PART_TWO))) return true;
        if (SkyAchievements.PART_THREE_STAR_KEYS.contains(bodyKey)
            && (ClientSkyCache.cartographedPartThree.contains(bodyKey)
                || clientHasAchievement(ModAchievements.SKY_CARTOGRAPHER_PART_THREE))) return true;
        if (SkyAchievements.PART_FOUR_STAR_KEYS.contains(bodyKey)
            && (ClientSkyCache.cartographedPartFour.contains(bodyKey)
                || clientHasAchievement(ModAchievements.SKY_CARTOGRAPHER_PART_FOUR))) return true;
        return SkyAchievements.PART_FIVE_STAR_KEYS.contains(bodyKey)
            && (ClientSkyCache.cartographedPartFive.contains(bodyKey)
                || clientHasAchievement(ModAchievements.SKY_CARTOGRAPHER_PART_FIVE));
    }

    /** Known body whose discovery groups are all discovered (or the discovery achievement is held). */
    private static boolean isBodyReportConfirmed(String bodyKey) {
        if (!isIndividualBodyKnown(bodyKey)) return false;
        // The discovery achievement confirms every known body without checking groups.
        if (clientHasAchievement(ModAchievements.SKY_DISCOVERY)) return true;
        // A body is refused only by a group it satisfies that has not been discovered yet. A known
        // body that matches no group is confirmed.
        for (String groupKey : SkyAchievements.DISCOVERY_KEYS) {
            if (SkyAchievements.bodySatisfiesDiscoveryGroup(bodyKey, groupKey)
                    && !ClientSkyCache.discovered.contains(groupKey)) return false;
        }
        return true;
    }

    /** Green for a freshly flashed discovery, fading back to the normal colour. */
    private int freshDiscoveryColor() {
        int green = 0xFF55FF55;
        int normal = 0xFFDDEEFF;
        // Only the body identified last can flash, and only if it is the freshly flashed key.
        if (lastBodyKey != null && lastBodyKey.equals(freshFlashKey)) {
            // t runs from 0 to 1 over 20 render ticks. For example, 5 ticks after the flash gives
            // 0.25.
            double t = (frameRenderTime - freshFlashTime) / FRESH_FLASH_TICKS;
            if (t >= 1.0) return normal;
            // A render time earlier than the flash time gives a negative t. That is clamped to 0,
            // which shows full green.
            return freshLerpArgb(green, normal, (float) Math.max(0.0, t));
        }
        return normal;
    }

    private static int freshLerpArgb(int from, int to, float t) {
        // Each channel is interpolated separately, with t clamped to [0,1].
        t = t < 0f ? 0f : (t > 1f ? 1f : t);
        // The unsigned shift keeps alpha from sign-extending. The other channels are masked with
        // 0xFF after an ordinary shift.
        int a = (int) (((from >>> 24) & 0xFF) + (((to >>> 24) & 0xFF) - ((from >>> 24) & 0xFF)) * t);
        int r = (int) (((from >> 16) & 0xFF) + (((to >> 16) & 0xFF) - ((from >> 16) & 0xFF)) * t);
        int g = (int) (((from >> 8) & 0xFF) + (((to >> 8) & 0xFF) - ((from >> 8) & 0xFF)) * t);
        // The int cast truncates. For example, 0x55 to 0xDD at t = 0.5 gives 85 + 136 × 0.5 = 153,
        // which is 0x99.
        int b = (int) ((from & 0xFF) + ((to & 0xFF) - (from & 0xFF)) * t);
        return a << 24 | r << 16 | g << 8 | b;
    }

}
