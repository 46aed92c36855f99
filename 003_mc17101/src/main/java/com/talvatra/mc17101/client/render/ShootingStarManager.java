package com.talvatra.mc17101.client.render;
import cpw.mods.fml.relauncher.Side;
import cpw.mods.fml.relauncher.SideOnly;

import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import net.minecraft.util.ResourceLocation;

/**
 * FML strips this class from a dedicated server, so server-side code must never reference it, or
 * it fails at class load.
 */
@SideOnly(Side.CLIENT)
public final class ShootingStarManager {

    /**
     * Every field is final. Once constructed, an instance can be handed between threads through
     * PENDING without extra locking, and it cannot be changed after it is queued.
     */
    private static final class PendingSpawn {

        final long seed;

        final byte eventType;

        final float paramA;

        final float paramB;

        PendingSpawn(long seed, byte eventType, float paramA, float paramB) {
            this.seed = seed;
            this.eventType = eventType;
            this.paramA = paramA;
            this.paramB = paramB;
        }
    }

    /**
     * This colour is dominated by green, with each component between 0 and 1.
     */
    private static final float OXYGEN_557_R = 0.22f;

    private static final float OXYGEN_557_G = 1.00f;

    private static final float OXYGEN_557_B = 0.45f;

    private boolean distantHorizonsRenderHookActive;

    private boolean distantHorizonsLateOverlaysPending;

    /**
     * Long.MIN_VALUE marks that no time has been seen yet, so the first real time always reads as
     * a change.
     */
    private long lastTransientWorldTime = Long.MIN_VALUE;

    private long lastTransientTotalTime = Long.MIN_VALUE;

    private static final float SKY_RADIUS = 300f;

    private static final int FAN_SEGMENTS = 20;

    /**
     * These tables hold 21 entries for 20 segments, because a fan of n segments needs n + 1 rim
     * points. Index with 0..FAN_SEGMENTS inclusive.
     */
    private static final float[] FAN_COS = new float[FAN_SEGMENTS + 1];

    private static final float[] FAN_SIN = new float[FAN_SEGMENTS + 1];

    private static final int TRAIL_SAMPLES = 16;

    private static final int MAX_ACTIVE = 40;

    private static final int MAX_ACTIVE_PROCESSIONS = 4;

    /**
     * At 20 ticks per second, 7200 ticks is 6 minutes.
     */
    private static final int MAX_STAR_AGE_TICKS = 7200;

    /**
     * At 20 ticks per second, 80 ticks is 4 seconds.
     */
    private static final int SUPERBOLIDE_AFTERLIGHT_TICKS = 80;

    private static final int SUPERBOLIDE_FULLBRIGHT_EXTRA = 25;

    private static final float POLARIS_AZIMUTH = 180f;

    private static final float POLARIS_ELEVATION = 60f;

    private static final float POLARIS_POLE_DIST = 0.74f;

    private static final float POLARIS_POSITION_ANGLE = -127.9771f;

    private static final float POLARIS_CROSS = 3.5f;

    /**
     * Roll thresholds rise strictly, and the code relies on that order. The gaps between them are
     * 12,000, 2,500, 400 and 100, so each rarer kind has a much narrower band. Changing one value
     * widens or narrows its neighbour's band too.
     */
    private static final int ROLL_COMMON = 84_990;

    private static final int ROLL_COLORFUL = 96_990;

    private static final int ROLL_FIREBALL = 99_490;

    private static final int ROLL_EARTHGRAZER = 99_890;

    private static final int ROLL_BOLIDE = 99_990;

    private static final int TYPE_COMMON = 0;

    private static final int TYPE_COLORFUL = 1;

    private static final int TYPE_FIREBALL = 2;

    private static final int TYPE_EARTHGRAZER = 3;

    private static final int TYPE_BOLIDE = 4;

    private static final int TYPE_SUPERBOLIDE = 5;

    private static final int TYPE_PROCESSION_MEMBER = 6;

    private static final int MAX_PENDING_SPAWNS = 128;

    /**
     * ArrayBlockingQueue has a fixed capacity and is safe for concurrent producers and consumers.
     * Once it is full, a non-blocking offer is refused rather than the queue growing.
     */
    private static final ArrayBlockingQueue<PendingSpawn> PENDING;

    private final List<Star> stars = new ArrayList<>();

    private final List<Procession> processions = new ArrayList<>();

    private long auroraSeed;

    private int auroraHoldTicks;

    private float auroraVisibility;

    private long builtCurtainSeed;

    private AuroraCurtain[] curtains;

    /**
     * At 0.008 per step, a change of 1.0 takes 125 steps.
     */
    private static final float AURORA_FADE_STEP = 0.008f;

    private static final int AURORA_SEGMENTS = 120;

    private static float[] auroraEdgeFade;

    private float[] auroraAzs;

    private float[] auroraEls;

    private float[] auroraHs;

    private float[] auroraAlphas;

    private float auroraBotR, auroraBotG, auroraBotB;

    private float auroraTopR, auroraTopG, auroraTopB;

    private float auroraBorderR, auroraBorderG, auroraBorderB;

    private static final float NELM_CLEAR = 6.5f;

    private static final float CLOUD_EXTINCTION_MAX = 12f;

    private static final float WEATHER_FADE_WIDTH = 1.5f;

    /**
     * These are astronomical magnitudes, where smaller means brighter and 5 magnitudes is a factor
     * of 100 in flux. For example, Venus at -4.9 against Sirius at -1.46 differs by 3.44, about 24
     * times brighter.
     */
    private static final float MAG_VENUS = -4.9f;

    private static final float MAG_JUPITER = -2.9f;

    private static final float MAG_SIRIUS = -1.46f;

    private static final float MAG_ARCTURUS = -0.05f;

    private static final float MAG_VEGA = 0.03f;

    private static final float MAG_ALTAIR = 0.77f;

    private static final float MAG_SPICA = 0.97f;

    private static final float MAG_ANTARES = 0.91f;

    private static final float MAG_MERCURY = 0.0f;

    private static final float MAG_DIPPER_BRIGHTEST = 1.76f;

    private static final float MAG_ORION_BRIGHTEST = 0.13f;

    private static final float MAG_PLEIADES = 2.87f;

    private static final float MAG_PLEIADES_HAZE = 5.6f;

    private static final float MAG_PROCYON = 0.37f;

    private static final float MAG_GOMEISA = 2.89f;

    private static final float MAG_BETA_TRI = 3.00f;

    private static final float MAG_ALPHA_TRI = 3.42f;

    private static final float MAG_GAMMA_TRI = 4.01f;

    private static final float MAG_HAMAL = 2.00f;

    private static final float MAG_SHERATAN = 2.64f;

    private static final float MAG_MESARTHIM = 3.86f;

    private static final float MAG_BHARANI = 3.63f;

    private static final float MAG_REGULUS = 1.40f;

    private static final float MAG_DENEBOLA = 2.14f;

    private static final float MAG_ALGIEBA = 2.00f;

    private static final float MAG_ZOSMA = 2.56f;

    private static final float MAG_ALGENUBI = 2.98f;

    private static final float MAG_ADHAFERA = 3.41f;

    private static final float MAG_CHERTAN = 3.32f;

    private static final float MAG_ALJABHAH = 3.41f;

    private static final float MAG_RASALAS = 3.88f;

    private static final float MAG_SCHEDAR = 2.24f;

    private static final float MAG_CAPH = 2.28f;

    private static final float MAG_NAVI = 2.20f;

    private static final float MAG_RUCHBAH = 2.68f;

    private static final float MAG_SEGIN = 3.37f;

    private static final float MAG_DENEB = 1.25f;

    private static final float MAG_SADR = 2.23f;

    private static final float MAG_ALBIREO = 3.05f;

    private static final float MAG_FAWARIS = 2.87f;

    private static final float MAG_ALJANAH = 2.48f;

    private static final float MAG_CAPELLA = 0.08f;

    private static final float MAG_MENKALINAN = 1.90f;

    private static final float MAG_MAHASIM = 2.62f;

    private static final float MAG_ELNATH = 1.65f;

    private static final float MAG_HASSALEH = 2.69f;

    private static final float MAG_ALMAAZ = 3.00f;

    private static final float MAG_SACLATENI = 3.75f;

    private static final float MAG_HAEDUS = 3.17f;

    private static final float MAG_GIENAH = 2.59f;

    private static final float MAG_ALGORAB = 2.96f;

    private static final float MAG_KRAZ = 2.65f;

    private static final float MAG_MINKAR = 3.02f;

    private static final float MAG_ALCHIBA = 4.03f;

    private static final float MAG_ALDEBARAN = 0.85f;

    private static final float MAG_PRIMA_HYADUM = 3.65f;

    private static final float MAG_SECUNDA_HYADUM = 3.77f;

    private static final float MAG_AIN = 3.53f;

    private static final float MAG_THETA1_TAU = 3.84f;

    private static final float MAG_THETA2_TAU = 3.40f;

    private static final float MAG_M31_CORE = 3.40f;

    private static final float MAG_M31_SURFACE = 5.10f;

    private static final float MAG_M42 = 4.00f;

    private static final float MAG_M42_SURFACE = 5.30f;

    private static final float M42_POLAR_DIST = 95.3876f;

    private static final float M42_POSITION_ANGLE = -82.1116f;

    private static final float MAG_MIRFAK = 1.79f;

    private static final float MAG_ALGOL_BRIGHT = 2.12f;

    private static final float MAG_CASTOR = 1.58f;

    private static final float MAG_POLLUX = 1.14f;

    private static final float MAG_ALHENA = 1.93f;

    private static final float MAG_ALPHARD = 1.98f;

    private static final float MAG_RASALHAGUE = 2.07f;

    private static final float MAG_MIRZAM = 1.98f;

    private static final float MAG_DIPHDA = 2.04f;

    private static final float MAG_WEZEN = 1.84f;

    private static final float MAG_KOCHAB = 2.08f;

    private static final float MAG_DOUBLE_CLUSTER_H = 5.30f;

    private static final float MAG_DOUBLE_CLUSTER_CHI = 6.10f;

    private static final float MAG_M44_SURFACE = 4.70f;

    private static final float MAG_COMET = -4.0f;

    private static final float[] COMET_TAIL_ROW_OFFSET;

    private static final float[] COMET_TAIL_ROW_ALPHA;

    private float frameRain;

    /**
     * These are per-instance scratch buffers, reused to avoid allocating each frame. A caller must
     * finish with the values before any other code that uses the same buffer runs.
     */
    private final float[] renderVecScratch = new float[3];

    private final float[] renderVecScratch2 = new float[3];

    private final float[] renderAltAzScratch = new float[3];

    /**
     * This holds six 3-component vectors in one block.
     */
    private final float[][] auroraScratch = new float[6][3];

    /**
     * Long.MIN_VALUE means nothing is cached yet; any real world time will differ from it.
     */
    private long mwCacheWorldTime = Long.MIN_VALUE;

    private boolean mwCacheSunMoon;

    /**
     * These frame values are static, so every instance reads the same per-frame state; the last
     * write wins.
     */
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

    private float boomShake;

    private long cometSeed;

    private int cometHoldTicks;

    private float cometVisibility;

    private float cometPhase;

    /**
     * This starts at Long.MIN_VALUE so that it compares unequal to every comet seed except that
     * exact value.
     */
    private long builtCometSeed = Long.MIN_VALUE;

    private float cometBasePa, cometBaseDec;

    private float cometDriftPa, cometDriftDec;

    private float cometTrajPa, cometTrajDec;

    private static final float CIRCUMPOLAR_ALIGN_DEG = -24.068344f;

    private float lastCometAz, lastCometEl;

    private boolean cometDrawnForTest;

    private static float fovModifierEased;

    private static float frameLookX;

    private static float frameLookY;

    private static float frameLookZ;

    private static float frameCullCos;

    private static final float VIEW_CONE_FOV_SCALE = 1.25f;

    private static final float VIEW_CONE_MARGIN_DEG = 8f;

    private static long passNanosTotal;

    private static long passNanosMax;

    private static int passFrames;

    private static long mwRebuildNanosTotal;

    private static long mwRebuildNanosMax;

    private static int mwRebuilds;

    private static long identifyNanosTotal;

    private static long identifyNanosMax;

    private static int identifyCalls;

    private static final long[] LAP_NANOS;

    private static long lapStarted;

    private static long starLoopNanosTotal;

    private static long starDrawNanosTotal;

    private static long starsDrawnTotal;

    private static int starFields;

    private static final float GALACTIC_POLE_DIST = 62.87175f;

    private static final float GALACTIC_POLE_PA = 26.93f;

    private static final float MILKY_WIDTH_DEG = 22f;

    private static final float MILKY_CENTER_T = 2.56682f;

    private static final float MILKY_MAG = 5.5f;

    private static final int MILKY_SEGMENTS = 128;

    private static final float MILKY_RIFT_OFFSET_RAD = 0.7f;

    private static final float MILKY_RIFT_SPAN_RAD = 0.72f;

    private static final float MILKY_RIFT_DEPTH = 0.58f;

    private static final int MILKY_ROWS = 65;

    private static final int MILKY_DITHER_NOISE_SIZE = 256;

    private static final int MILKY_DITHER_EDGE_BANDS = 4;

    private static final float MILKY_DITHER_CODE_RADIUS = 1.5f;

    private static final float MILKY_DITHER_EYE_SCALE = 0.02f;

    private static final FloatBuffer MILKY_DITHER_S_PLANE;

    private static final FloatBuffer MILKY_DITHER_T_PLANE;

    private static ResourceLocation milkyDitherNoiseTexture;

    private static ResourceLocation milkyDitherEdgeTexture;

    private static float[] mwCt;

    private static float[] mwSt;

    private static float[] mwBright;

    private static float[] mwCr;

    private static float[] mwCg;

    private static float[] mwCb;

    private static float[] mwBell;

    private static float[] mwVertexX;

    private static float[] mwVertexY;

    private static float[] mwVertexZ;

    private static float[] mwVertexVisibility;

    private static float[][] mwCd;

    private static float[][] mwSd;

    private static final int AIRGLOW_ROWS = 6;

    private static final int AIRGLOW_COLS = 16;

    /**
     * The horizon value is a little over three times the zenith value (0.038 against 0.012).
     */
    private static final float AIRGLOW_HORIZON_ALPHA = 0.038f;

    private static final float AIRGLOW_ZENITH_ALPHA = 0.012f;

    private static final int AIRGLOW_BELOW_ROWS = 4;

    private static final float AIRGLOW_FADE_DEG = 16f;

    private static float[] airglowVertices;

    private static float[] airglowBandAlpha;

    private static final float ZODIAC_HEIGHT_DEG = 60f;

    private static final float ZODIAC_BASE_HW_DEG = 16f;

    private static final float ZODIAC_MAG = 5f;

    private static final int ZODIAC_ROWS = 14;

    private static final int ZODIAC_COLS = 8;

    private static float[] zodiacVertices;

    private static float[] zodiacSideFade;

    private static float[] zodiacOneMinusT;

    private static float[][] bgStars;

    private static final int VANILLA_STAR_COUNT = 8404;

    private static final int NAMED_STAR_COUNT = 208;

    private static final float BG_BRIGHT_CUTOFF_MAG = 2.7f;

    private static final int BG_BRIGHT_SKIP = 47;

    /**
     * This count is 8404 - 208 - 47, i.e. VANILLA_STAR_COUNT minus NAMED_STAR_COUNT minus
     * BG_BRIGHT_SKIP. Keep the four constants in step if any of them changes.
     */
    private static final int BG_STAR_COUNT = 8149;

    private static final int[] BG_MAG_CUMULATIVE;

    /**
     * Bin k runs from -1.5 + 0.25k to -1.25 + 0.25k. For example, the 2.7 bright cutoff falls in
     * bin 16, which covers 2.5 to 2.75.
     */
    private static final float BG_MAG_BIN_MIN = -1.5f;

    private static final float BG_MAG_BIN_WIDTH = 0.25f;

    /**
     * This total equals VANILLA_STAR_COUNT minus NAMED_STAR_COUNT (8404 - 208 = 8196), before the
     * 47 bright skips are removed.
     */
    private static final float BG_MAG_CATALOG_TOTAL = 8196.0f;

    private static final float BG_MOON_FADE_WIDTH = 0.1f;

    private static final float BG_DESATURATE = 0.46f;

    private static final float BG_SCINTILLATION_CEILING = 1.25f;

    private static final float BG_MIN_ALPHA = 0.008f;

    private static final int STAR_SPRITE_SIZE = 32;

    private static final float STAR_SPRITE_SIZE_SCALE = 1.6f;

    private static ResourceLocation starSprite;

    private static final double TWO_PI = 2.0 * Math.PI;

    private static final float ATMO_PER_DEG = 20f;

    /**
     * At 20 entries per degree, 1800 steps span exactly 90 degrees, which is 0.05 degrees per
     * step.
     */
    private static final int ATMO_LAST = 1800;

    private static float[] atmoRefraction;

    private static float[] atmoSinApparent;

    private static float[] atmoAirmass;

    private static float[] atmoAirmassApparent;

    private static float[] atmoExtinctionApparent;

    private static final int ATMO_Y_STEPS = 4096;

    private static float[] atmoYElevation;

    private static float[] atmoYSinApparent;

    private static float[] atmoYExtinction;

    private static final float MOON_WASH_MAX = 4.0f;

    private static final float ECL_SCATTER_AMP = 1.5f;

    private static final float[] POLE_VEC;

    private static final float[] POLE_E1;

    private static final float[] POLE_E2;

    private static final float[] altAzScratch;

    private static final float[] idScratch;

    private static final float[] idVecScratch;

    private static final float HORIZON_FADE_DEG = 5f;

    private static final float CORE_RADIUS_FACTOR = 0.45f;

    private static final float HALO_RADIUS_FACTOR = 1.33f;

    private static final int JUPITER_SYNODIC_DAYS = 399;

    private static final float JUPITER_PHASE0 = 200f;

    private static final int MARS_SYNODIC_DAYS = 780;

    private static final float MARS_PHASE0 = 60f;

    private static final float JUPITER_BRIGHTNESS = 0.9f;

    private static final float MARS_BRIGHTNESS = 0.85f;

    private static final int SATURN_SYNODIC_DAYS = 378;

    private static final float SATURN_PHASE0 = 310f;

    private static final int URANUS_SYNODIC_DAYS = 370;

    private static final float URANUS_PHASE0 = 141f;

    private static final float URANUS_BRIGHTNESS = 0.35f;

    private static final int SATURN_RING_PERIOD_DAYS = 5384;

    private static final float OBLIQUITY = 23.44f;

    private static final float MARS_RETRO_AMP = 12f;

    private static final float MARS_RETRO_WIDTH = 7f;

    private static final int YEAR_DAYS = 365;

    private static final float SIRIUS_PHASE0 = 178.7128f;

    private static final float SIRIUS_CULM = 13.2839f;

    private static final float HELIACAL_FAR_COS;

    private static final float ARCTURUS_PHASE0 = 66.0847f;

    private static final float ARCTURUS_CULM = 49.1824f;

    private static final float VEGA_PHASE0 = 0.7653f;

    private static final float VEGA_CULM = 68.7837f;

    private static final float ALTAIR_PHASE0 = 342.3042f;

    private static final float ALTAIR_CULM = 38.8683f;

    private static final float SPICA_PHASE0 = 78.7018f;

    private static final float SPICA_CULM = 18.8387f;

    private static final float ANTARES_PHASE0 = 32.6481f;

    private static final float ANTARES_CULM = 3.568f;

    private static final float[][] DIPPER;

    private static final float[][] ORION;

    private static final float[][] PLEIADES;

    private static final float[][] PLEIADES_HAZE_LOBES;

    private static final float[][] CANISMINOR;

    private static final String[] CANISMINOR_NAMES;

    private static final float[][] TRIANGULUM;

    private static final String[] TRIANGULUM_NAMES;

    private static final int TRI_ALPHA_INDEX = 1;

    private static final float[][] ARIES;

    private static final String[] ARIES_NAMES;

    private static final float[][] LEO;

    private static final String[] LEO_NAMES;

    private static final int LEO_EPS_INDEX = 5;

    private static final float[][] CASSIOPEIA;

    private static final String[] CASSIOPEIA_NAMES;

    private static final int CAS_GAMMA_INDEX = 2;

    private static final float[][] CYGNUS;

    private static final String[] CYGNUS_NAMES;

    private static final int CYG_DENEB_INDEX = 0;

    private static final float[][] AURIGA;

    private static final String[] AURIGA_NAMES;

    private static final int AUR_ALMAAZ_INDEX = 5;

    private static final float[][] PERSEUS;

    private static final String[] PERSEUS_NAMES;

    private static final String[] PERSEUS_PART_TWO_STAR_KEYS;

    private static final int PERSEUS_ALGOL_INDEX = 3;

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

    private static final double ETA_AQL_PERIOD_DAYS = 7.176641;

    private static final double ETA_AQL_DAYS_PAST_MAX_AT_DAY0 = 3.664;

    /**
     * As a share of the 7.176641-day period, 0.32 is about 2.30 days.
     */
    private static final double ETA_AQL_RISE_FRACTION = 0.32;

    /**
     * The spread between maximum and minimum is 4.39 - 3.48 = 0.91 magnitudes. The listed mean of
     * 3.87 is not the midpoint (3.935).
     */
    private static final float ETA_AQL_MAX_MAG = 3.48f;

    private static final float ETA_AQL_MIN_MAG = 4.39f;

    private static final float ETA_AQL_MEAN_MAG = 3.87f;

    private static final float[][] AQUILA;

    private static final String[] AQUILA_NAMES;

    private static final String[] AQUILA_PART_FOUR_STAR_KEYS;

    private static final int AQUILA_ETA_INDEX = 5;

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

    private static final double SHELIAK_PERIOD_DAYS = 12.9454;

    private static final double SHELIAK_DAYS_PAST_MIN_AT_DAY0 = 2.037;

    private static final float SHELIAK_MEAN_MAG = 3.63f;

    private static final double DELTA_CEP_PERIOD_DAYS = 5.366208;

    private static final double DELTA_CEP_DAYS_PAST_MAX_AT_DAY0 = 2.204;

    /**
     * As a share of the 5.366208-day period, 0.25 is about 1.34 days.
     */
    private static final double DELTA_CEP_RISE_FRACTION = 0.25;

    private static final float DELTA_CEP_MAX_MAG = 3.48f;

    private static final float DELTA_CEP_MIN_MAG = 4.37f;

    private static final float DELTA_CEP_MEAN_MAG = 3.88f;

    private static final float MU_CEP_MEAN_MAG = 4.08f;

    private static final float RASALGETHI_MEAN_MAG = 3.06f;

    private static final float MAG_RASALGETHI_COMPANION = 5.39f;

    private static final float MAG_M13 = 5.78f;

    private static final float M13_POLAR_DIST = 53.5397f;

    private static final float M13_POSITION_ANGLE = 84.4913f;

    private static final float[][] LYRA;

    private static final String[] LYRA_NAMES;

    private static final String[] LYRA_PART_FIVE_STAR_KEYS;

}
