package com.talvatra.mc17101.client.render;
import com.talvatra.mc17101.achievement.ModAchievements;
import com.talvatra.mc17101.client.compat.NotFineCompat;
import com.talvatra.mc17101.client.weather.WeatherFx;
import com.talvatra.mc17101.core.config.ModConfig;
import com.talvatra.mc17101.core.network.NetworkHandler;
import com.talvatra.mc17101.handler.achievement.ClientSkyCache;
import com.talvatra.mc17101.handler.achievement.SkyAchievements;
import com.talvatra.mc17101.network.MessageDiscoverBody;
import com.talvatra.mc17101.util.BlazeStar;
import com.talvatra.mc17101.util.BloodMoon;
import com.talvatra.mc17101.util.SkyVisibility;
import com.talvatra.mc17101.util.VestaEphemeris;
import cpw.mods.fml.common.eventhandler.EventPriority;
import cpw.mods.fml.common.eventhandler.SubscribeEvent;
import cpw.mods.fml.common.gameevent.TickEvent;
import cpw.mods.fml.relauncher.Side;
import cpw.mods.fml.relauncher.SideOnly;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.Tessellator;
import net.minecraft.client.renderer.entity.RenderManager;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.resources.I18n;
import net.minecraft.entity.Entity;
import net.minecraft.stats.Achievement;
import net.minecraft.util.MathHelper;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.Vec3;
import net.minecraft.world.World;
import net.minecraftforge.client.event.FOVUpdateEvent;
import net.minecraftforge.client.event.RenderWorldLastEvent;
import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import static org.lwjgl.opengl.GL11.*;

/**
 * FML strips this class from a dedicated server, so server-side code must never reference it, or
 * it fails at class load.
 *
 * Random shooting stars streaking across the night sky.
 *
 * Each star gets its own random start point, heading, speed, trail
 * length and color. Rare kinds are fireballs with a persistent glowing
 * trail, and close-up bolides that end in a flash, explosion and smoke.
 *
 * Owns the per-tick lifecycle of the transient sky events: queued spawns,
 * shooting stars, processions, aurora and comet fading, expiry and the
 * field cap.
 *
 * Client-only sky state: holds the live meteor streaks and names the sky body the player is aiming
 * at. The static frame fields and scratch arrays are shared by every instance, so identification
 * calls must not overlap.
 */
@SideOnly(Side.CLIENT)
public final class ShootingStarManager {

    /**
     * Every field is final. Once constructed, an instance can be handed between threads through
     * PENDING without extra locking, and it cannot be changed after it is queued.
     *
     * A queued spawn request awaiting the next client tick. For radiant
     *  showers paramA/paramB carry the radiant; for aurora and comet paramA
     *  carries the hold length, and for the comet paramB its phase.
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
     *
     * Last observed world/total time, used to detect clock jumps that should
     *  tear down the transient sky state.
     */
    private long lastTransientWorldTime = Long.MIN_VALUE;

    private long lastTransientTotalTime = Long.MIN_VALUE;

    private static final float SKY_RADIUS = 300f;

    private static final int FAN_SEGMENTS = 20;

    /**
     * These tables hold 21 entries for 20 segments, because a fan of n segments needs n + 1 rim
     * points. Index with 0..FAN_SEGMENTS inclusive.
     *
     * Holds 21 entries for a 20-step circle, so entry 20 repeats entry 0 and a fan can close its
     * rim without wrapping the index.
     */
    // ── Circle vertex tables for soft disc rendering ──────────────────────
    private static final float[] FAN_COS = new float[FAN_SEGMENTS + 1];

    private static final float[] FAN_SIN = new float[FAN_SEGMENTS + 1];

    static {
        // The bound is inclusive, so index 20 is written too. Stopping at k < 20 would leave the
        // closing entry at zero.
        for (int k = 0; k <= 20; k++) {
            // Each step is 18 degrees. For example, k = 5 gives 90 degrees, so cos is 0 and sin is
            // 1; k = 20 gives 360 degrees, back to cos 1 and sin 0.
            double a = k * Math.PI * 2.0 / 20.0;
            FAN_COS[k] = (float) Math.cos(a);
            FAN_SIN[k] = (float) Math.sin(a);
        }
    }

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
     * Fixed capacity of 128 pending spawns. ArrayBlockingQueue is thread-safe for handing spawns
     * between threads and rejects null elements.
     *
     * ArrayBlockingQueue has a fixed capacity and is safe for concurrent producers and consumers.
     * Once it is full, a non-blocking offer is refused rather than the queue growing.
     *
     * Spawn requests waiting for the next client tick.
     */
    private static final ArrayBlockingQueue<PendingSpawn> PENDING = new ArrayBlockingQueue<PendingSpawn>(128);

    /**
     * Live streaks. identifyBody checks these before any fixed body and returns on the first one
     * inside its cone.
     */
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

    /**
     * Per-column edge fade, built once.
     */
    // ---- Aurora ----
    // A few rippling curtains spread horizontally across the sky in green/violet tones.
    private static float[] auroraEdgeFade;

    /**
     * Shared aurora column buffers (121 columns), allocated once.
     */
    private float[] auroraAzs;

    private float[] auroraEls;

    private float[] auroraHs;

    private float[] auroraAlphas;

    /**
     * Aurora palette, baked once per seed.
     */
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

    /**
     * Pairs index for index with COMET_TAIL_ROW_ALPHA, so both arrays must keep the same length.
     *
     * Normalized cross-tail ribbon edge offsets.
     */
    private static final float[] COMET_TAIL_ROW_OFFSET = { -1.0F, -0.3F, 0.3F, 1.0F };
    /**
     * The outer rows are fully transparent and the inner two are at 0.8, so the tail fades out
     * toward both edges.
     *
     * Alpha weight at each cross-tail ribbon edge.
     */
    private static final float[] COMET_TAIL_ROW_ALPHA = { 0.0F, 0.8F, 0.8F, 0.0F };

    /**
     * Rain strength for the current frame.
     */
    private float frameRain; // rain strength sampled once per frame

    /**
     * These are per-instance scratch buffers, reused to avoid allocating each frame. A caller must
     * finish with the values before any other code that uses the same buffer runs.
     *
     * Reused to avoid allocating every frame. Its contents are only valid until the next write.
     *
     * Two scratch vectors exist because the offset helpers read a centre held in the first array
     * while writing the offset point into the second. The methods using them share these buffers,
     * so they must not run concurrently on one instance.
     */
    // Reused scratch vectors for allocation-free per-frame rendering.
    private final float[] renderVecScratch = new float[3];

    /**
     * Also written by the Vesta methods, so those must not run while a tail strip is being built.
     */
    private final float[] renderVecScratch2 = new float[3];

    // Per-frame alt/az scratch, filled by bodyAltAzInto and reused by the star loop.
    private final float[] renderAltAzScratch = new float[3];

    /**
     * This holds six 3-component vectors in one block.
     *
     * Scratch sky points (bc, tc, bl, tl, br, tr), reused every frame.
     */
    private final float[][] auroraScratch = new float[6][3];

    /**
     * Long.MIN_VALUE means nothing is cached yet; any real world time will differ from it.
     */
    // Milky Way vertex cache; rebuilt only when the world time or the sun/moon setting changes.
    private long mwCacheWorldTime = Long.MIN_VALUE;

    private boolean mwCacheSunMoon;

    /**
     * These frame values are static, so every instance reads the same per-frame state; the last
     * write wins.
     *
     * Render time sampled once per frame; drives the twinkle.
     */
    private static double frameRenderTime;

    // Per-frame sky state.
    /**
     * Sun elevation sampled once per frame — shared gate for every magnitude-based fade.
     *
     * Per-frame cache of the sun elevation, read by the twilight gates.
     *
     * Static, so one value is shared by every instance and read by every visibility calculation in
     * the frame.
     *
     * Elevación solar del frame actual, usada para pesar el brillo de
     *  cada cuerpo por el crepúsculo.
     *
     * Sun elevation for the current frame.
     *
     * Per-frame values are static, so every instance shares them. They must be set before any
     * identify or occlusion call in that frame.
     */
    private static float frameSunElevation;

    /**
     * Partial ticks of the current frame, added to world time for smooth sky motion.
     *
     * Added to dayTime by every light-curve helper so that variable stars change smoothly between
     * ticks instead of stepping once per tick.
     *
     * Partial ticks of the current frame, used to place streaks for identification.
     */
    // partialTicks the current frame's geometry is sampled at.
    private static float frameGeometryPartialTicks;

    /**
     * Whether sun/moon disc occlusion is applied this frame.
     */
    private static boolean frameSunMoonEnabled;

    private static float frameMoonDirX;

    private static float frameMoonDirY;

    private static float frameMoonPhase;

    /**
     * Lunar luminance this frame: 0 new moon, 1 full.
     *
     * Moon illumination (0 new … 1 full), scaling the glare.
     */
    private static float frameMoonLuminance;

    /**
     * These are the outer cosines of the moon glare for bright and faint objects. Beyond them
     * moonOcclude returns 1.
     */
    private static float frameMoonBrightOuterCos;

    private static float frameMoonFaintOuterCos;

    /**
     * Camera shake strength after a boom, decaying every tick.
     */
    private float boomShake;

    // ── Comet state ───────────────────────────────────────────────────────
    private long cometSeed;

    private int cometHoldTicks;

    private float cometVisibility;

    private float cometPhase;

    /**
     * This starts at Long.MIN_VALUE so that it compares unequal to every comet seed except that
     * exact value.
     *
     * Long.MIN_VALUE differs from the default seed of 0, so the first render always builds the
     * parameters.
     */
    private long builtCometSeed = Long.MIN_VALUE;

    private float cometBasePa, cometBaseDec;

    private float cometDriftPa, cometDriftDec;

    private float cometTrajPa, cometTrajDec;

    private static final float CIRCUMPOLAR_ALIGN_DEG = -24.068344f;

    private float lastCometAz, lastCometEl;

    private boolean cometDrawnForTest;

    private static float fovModifierEased = 1.0F;

    private static float frameLookX;
    private static float frameLookY = 1.0F;

    private static float frameLookZ;
    /**
     * -1 is the smallest possible cosine, so a test of the form "cos >= frameCullCos" passes for
     * every direction until a real value is stored.
     */
    private static float frameCullCos = -1.0F;

    private static final float VIEW_CONE_FOV_SCALE = 1.25f;

    private static final float VIEW_CONE_MARGIN_DEG = 8f;

    private static long passNanosTotal;

    private static long passNanosMax;

    private static int passFrames;

    private static long mwRebuildNanosTotal;

    private static long mwRebuildNanosMax;

    private static int mwRebuilds;

    // identifyBody cost instrumentation
    private static long identifyNanosTotal;

    private static long identifyNanosMax;

    private static int identifyCalls;

    private static final long[] LAP_NANOS = new long[6];

    private static long lapStarted;

    // Star-field render timing counters.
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

    /* Texgen planes for the Milky Way dither. */
    private static final FloatBuffer MILKY_DITHER_S_PLANE = texGenPlane(0.02F, 0.0F);
    /**
     * S depends only on the first axis and T only on the second, each at 0.02 per unit. With
     * repeat wrapping, that is one tile every 50 units.
     */
    private static final FloatBuffer MILKY_DITHER_T_PLANE = texGenPlane(0.0F, 0.02F);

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

    /**
     * Background star catalogue, built lazily: {polarDist, pa, mag, sizeWorld, R, G, B,
     *  cos(dist), sin(dist), cos(pa), sin(pa), alpha, cos(glare outer), cos(glare inner)}.
     */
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

    /* Cumulative background star counts by magnitude bin. */
    /**
     * Cumulative star counts per 0.25-mag bin, starting at magnitude -1.5.
     */
    private static final int[] BG_MAG_CUMULATIVE = { 0, 0, 0, 1, 1, 2, 3, 4, 5, 5, 6, 6, 9, 17, 22, 37, 50, 77, 112,
            157, 235, 349, 475, 702, 989, 1408, 1961, 2642, 3584, 4816, 6376, 8147, 8196 };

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

    // Atmosphere lookup tables, indexed by the sine of the elevation.
    private static float[] atmoRefraction;   // Δel indexed by 0.05° buckets, el in [0..90]

    private static float[] atmoSinApparent;  // sine of refracted altitude in the same buckets

    private static float[] atmoAirmass;

    private static float[] atmoAirmassApparent;

    private static float[] atmoExtinctionApparent;   // low-altitude extinction, same buckets

    private static final int ATMO_Y_STEPS = 4096;

    private static float[] atmoYElevation;             // el(y) for y bins, y∈[0..1]

    private static float[] atmoYSinApparent;           // sine of refracted elevation in the same y bins

    private static float[] atmoYExtinction;            // extinction(y) in the same bins

    private static final float MOON_WASH_MAX = 4.0f;

    private static final float ECL_SCATTER_AMP = 1.5f;

    /* Pole direction and a tangent pair; POLE_E2 is the cross product POLE_VEC x POLE_E1. */
    // the pole and the two basis vectors of the equatorial frame
    private static final float[] POLE_VEC = unitVec(180f, 60f);
    private static final float[] POLE_E1 = unitVec(180f, 150f);
    /**
     * Cross product E2 = POLE_VEC x POLE_E1. Its length is |POLE_VEC|·|POLE_E1|·sin of the angle
     * between them, so E2 is a unit vector only while both inputs are unit vectors at right
     * angles. Changing either angle above can break that.
     */
    private static final float[] POLE_E2 = new float[] {
            POLE_VEC[1] * POLE_E1[2] - POLE_VEC[2] * POLE_E1[1],
            POLE_VEC[2] * POLE_E1[0] - POLE_VEC[0] * POLE_E1[2],
            POLE_VEC[0] * POLE_E1[1] - POLE_VEC[1] * POLE_E1[0] };
    /**
     * Shared static scratch buffers, overwritten by the next call that uses them. A caller must
     * copy any result it still needs before making another such call.
     */
    private static final float[] altAzScratch = new float[3];
    /**
     * Receives [azimuth, elevation] in degrees from polarisAltAzInto and bodyAltAzInto, and is
     * overwritten by each call.
     */
    private static final float[] idScratch = new float[3];
    /**
     * Receives x, y, z direction vectors with y as up, so elevation is asin of the y component.
     */
    private static final float[] idVecScratch = new float[3];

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
    /**
     * cos(34 degrees) is about 0.829.
     */
    private static final float HELIACAL_FAR_COS = (float) Math.cos(Math.toRadians(34.0));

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

    /* Rows: two sky angles in degrees, colour r, g, b, apparent magnitude. */
    // rows are [ra, dec, ..., ..., ..., mag]
    private static final float[][] DIPPER = {
            { 28.249f, 0.0003f, 1f, .78f, .55f, 1.790f },
            { 33.6176f, -0.4713f, .95f, .97f, 1f, 2.370f },
            { 36.3052f, 12.5260f, .95f, .97f, 1f, 2.440f },
            { 32.9674f, 17.9248f, .95f, .97f, 1f, 3.310f },
            { 34.0402f, 27.5756f, .95f, .97f, 1f, 1.760f },
            { 35.0746f, 35.0498f, .95f, .97f, 1f, 2.040f },
            /* Alkaid */ { 40.6867f, 40.9535f, .9f, .94f, 1f, 1.860f }
    };

    /**
     * The figure links row 0 to row 1 through LAMBDA_ORIONIS[1] as well as directly, so that row
     * order matters here.
     */
    private static final float[][] ORION = {
            { 82.5929f, -77.1387f, 1f, .55f, .35f, .50f },
            { 83.6503f, -84.6489f, .95f, .95f, 1f, 1.640f },
            { 91.9426f, -80.7420f, .72f, .82f, 1f, 1.740f },
            { 91.2019f, -81.8783f, .72f, .82f, 1f, 1.690f },
            { 90.2991f, -82.9300f, .72f, .82f, 1f, 2.250f },
            { 98.2016f, -87.2972f, .75f, .85f, 1f, 0.130f },
            { 99.6696f, -78.9925f, .9f, .93f, 1f, 2.070f }
    };

    /**
     * Nine tightly clustered rows; a smaller magnitude means a brighter star.
     */
    private static final float[][] PLEIADES = {
            { 65.8949f, -109.0605f, .74f, .83f, 1f, 2.870f },
            { 65.9466f, -108.6411f, .76f, .85f, 1f, 3.620f },
            { 65.8633f, -108.6349f, .78f, .86f, 1f, 5.050f },
            { 66.0516f, -109.3501f, .77f, .85f, 1f, 4.180f },
            { 65.8867f, -109.7128f, .75f, .84f, 1f, 3.700f },
            { 65.6323f, -109.4750f, .76f, .85f, 1f, 3.870f },
            { 65.5327f, -109.6296f, .75f, .84f, 1f, 4.300f },
            { 65.7105f, -109.7308f, .77f, .86f, 1f, 5.450f },
            { 65.4455f, -109.4547f, .77f, .86f, 1f, 5.760f }
    };

    /* Haze lobes around the Pleiades. */
    private static final float[][] PLEIADES_HAZE_LOBES = {
            { 15.0F, 0.18F, 0.62F, 1.0F },
            { 145F, 0.30F, 0.48F, 0.72F },
            { 265F, 0.26F, 0.42F, 0.58F },
    };

    private static final float[][] CANISMINOR = {
            { 84.775f, -51.1062f, 1f, .97f, .88f, .370f },
            { 81.7107f, -54.1440f, .8f, .87f, 1f, 2.890f }
    };
    /**
     * Index-aligned with the CANISMINOR rows.
     *
     * Each _NAMES array is read with the same index as its table row, so both must keep the same
     * length and order.
     */
    private static final String[] CANISMINOR_NAMES = { "Procyon", "Gomeisa" };

    private static final float[][] TRIANGULUM = {
            { 55.0127f, -133.5457f, .97f, .98f, 1f, 3.000f },
            { 60.4212f, -137.6612f, 1f, .97f, .88f, 3.420f },
            { 56.1528f, -131.6030f, .85f, .9f, 1f, 4.010f }
    };
    /**
     * Index-aligned with the TRIANGULUM rows.
     */
    private static final String[] TRIANGULUM_NAMES = { "Alaybasan", "Mothallah", "Apdu" };

    private static final int TRI_ALPHA_INDEX = 1;

    private static final float[][] ARIES = {
            { 66.5376f, -134.1383f, 1f, .8f, .58f, 2.000f },
            { 69.1920f, -137.2716f, .92f, .96f, 1f, 2.640f },
            { 70.7061f, -137.5491f, .9f, .94f, 1f, 3.860f },
            { 62.7395f, -123.4357f, .88f, .93f, 1f, 3.630f }
    };
    /**
     * Index-aligned with the ARIES rows. Row 3 starts the figure chain 3-0-1-2.
     */
    private static final String[] ARIES_NAMES = { "Hamal", "Sheratan", "Mesarthim", "Bharani" };

    private static final float[][] LEO = {
            { 78.0328f, -13.8387f, .88f, .93f, 1f, 1.400f },
            { 73.2373f, -14.0985f, .92f, .95f, 1f, 3.410f },
            { 70.1585f, -10.9385f, 1f, .86f, .64f, 2.000f },
            { 66.5827f, -11.7591f, 1f, .98f, .92f, 3.410f },
            { 63.9930f, -17.7408f, 1f, .82f, .6f, 3.880f },
            { 66.2257f, -19.4689f, 1f, .95f, .82f, 2.980f },
            { 69.4763f, 2.5954f, .93f, .96f, 1f, 2.560f },
            { 74.5704f, 2.6284f, .95f, .97f, 1f, 3.320f },
            { 75.4279f, 11.3332f, .95f, .97f, 1f, 2.140f }
    };
    /**
     * Nine names for the nine LEO rows, in row order.
     */
    private static final String[] LEO_NAMES = {
            "Regulus", "Eta Leonis", "Algieba", "Adhafera", "Rasalas",
            "Epsilon Leonis", "Zosma", "Chertan", "Denebola"
    };

    private static final int LEO_EPS_INDEX = 5;

    private static final float[][] CASSIOPEIA = {
            { 30.8502f, -163.6371f, 1f, .99f, .92f, 2.280f },
            { 33.4627f, -155.8048f, 1f, .84f, .64f, 2.240f },
            { 29.2833f, -151.7545f, .85f, .92f, 1f, 2.200f },
            { 29.7647f, -144.4778f, .95f, .97f, 1f, 2.680f },
            { 26.3299f, -137.3329f, .88f, .93f, 1f, 3.370f }
    };
    /**
     * Five names for the five CASSIOPEIA rows, which form the chain 0-1-2-3-4.
     */
    private static final String[] CASSIOPEIA_NAMES = { "Caph", "Schedar", "Tiansi", "Ruchbah", "Segin" };

    private static final int CAS_GAMMA_INDEX = 2;

    private static final float[][] CYGNUS = {
            { 44.7197f, 144.4263f, .9f, .94f, 1f, 1.250f },
            { 49.7433f, 139.6254f, 1f, .97f, .86f, 2.230f },
            { 62.0403f, 126.7486f, 1f, .83f, .58f, 3.050f },
            { 44.8692f, 130.3120f, .9f, .94f, 1f, 2.870f },
            { 56.0297f, 145.6211f, 1f, .82f, .6f, 2.480f }
    };
    /**
     * Row 1 is the shared vertex of the CYGNUS figure; lines to 0, 2, 3 and 4 all meet there.
     */
    private static final String[] CYGNUS_NAMES = { "Deneb", "Sadr", "Albireo", "Fawaris", "Aljanah" };

    private static final int CYG_DENEB_INDEX = 0;

    private static final float[][] AURIGA = {
            { 44.0020f, -86.7593f, 1f, .9f, .68f, .080f },
            { 45.0526f, -76.0495f, .95f, .97f, 1f, 1.900f },
            { 52.7874f, -76.0014f, .92f, .95f, 1f, 2.620f },
            { 61.3925f, -84.3587f, .88f, .93f, 1f, 1.650f },
            { 56.8339f, -91.6833f, 1f, .8f, .56f, 2.690f },
            { 46.1767f, -90.4395f, 1f, .98f, .9f, 3.000f },
            { 48.9242f, -90.3121f, 1f, .81f, .58f, 3.750f },
            { 48.7656f, -89.3030f, .88f, .93f, 1f, 3.170f }
    };
    private static final String[] AURIGA_NAMES = {
            "Capella", "Menkalinan", "Mahasim", "Elnath",
            "Hassaleh", "Almaaz", "Saclateni", "Haedus"
    };

    private static final int AUR_ALMAAZ_INDEX = 5;

    private static final float[][] PERSEUS = {
            { 34.1045f, -123.2575f, 1f, .78f, .55f, 3.790f },
            { 40.1388f, -114.8510f, 1f, .94f, .75f, 1.790f },
            { 45.1425f, -118.5575f, 1f, .82f, .59f, 3.810f },
            { 49.0444f, -118.8894f, .88f, .94f, 1f, 2.120f },
            { 42.2125f, -110.2004f, .84f, .91f, 1f, 3.010f },
            { 49.9898f, -106.4682f, .8f, .89f, 1f, 2.890f }
    };
    private static final String[] PERSEUS_NAMES = {
            "Miram", "Mirfak", "Misam", "Algol", "Sarvvis", "\u00c1ldu"
    };
    /**
     * Key "perseus:i" names row i of PERSEUS, so keys, names and rows must stay in the same order
     * and length.
     */
    private static final String[] PERSEUS_PART_TWO_STAR_KEYS = {
            "perseus:0", "perseus:1", "perseus:2", "perseus:3", "perseus:4", "perseus:5"
    };

    private static final int PERSEUS_ALGOL_INDEX = 3;

    private static final float[][] GEMINI = {
            { 58.1117f, -52.2822f, .9f, .95f, 1f, 1.580f },
            { 61.9738f, -49.6027f, 1f, .78f, .52f, 1.140f },
            { 73.6007f, -66.5037f, .94f, .97f, 1f, 1.930f }
    };
    private static final String[] GEMINI_NAMES = { "Castor", "Pollux", "Alhena" };
    /**
     * Key "gemini:i" names row i of GEMINI.
     */
    private static final String[] GEMINI_PART_TWO_STAR_KEYS = { "gemini:0", "gemini:1", "gemini:2" };

    private static final float[][] ANDROMEDA = {
            { 60.9096f, -163.8347f, .86f, .92f, 1f, 2.060f },
            { 54.3794f, -148.4986f, 1f, .66f, .43f, 2.050f },
            { 47.6703f, -134.9570f, 1f, .76f, .5f, 2.100f }
    };
    private static final String[] ANDROMEDA_NAMES = { "Alpheratz", "Mirach", "Almach" };
    private static final String[] ANDROMEDA_PART_TWO_STAR_KEYS = { "andromeda:0", "andromeda:1", "andromeda:2" };

    private static final float[][] GREAT_SQUARE = {
            /* Markab */ { 74.7947f, 180.2586f, .91f, .95f, 1f, 2.490f },
            /* Scheat */ { 61.9172f, 180.0119f, 1f, .55f, .35f, 2.440f },
            /* Algenib */ { 74.8164f, -162.6227f, .76f, .86f, 1f, 2.830f }
    };
    private static final String[] GREAT_SQUARE_NAMES = { "Markab", "Scheat", "Algenib" };
    private static final String[] GREAT_SQUARE_PART_TWO_STAR_KEYS = { "great_square:0", "great_square:1",
            "great_square:2" };

    private static final float[][] CORONA_BOREALIS = {
            { 58.6409f, 67.3008f, .82f, .9f, 1f, 4.140f },
            /* Nusakan */ { 60.8943f, 66.0256f, 1f, .97f, .87f, 3.680f },
            { 63.2853f, 67.7403f, .91f, .95f, 1f, 2.230f },
            { 63.7044f, 69.7540f, .9f, .95f, 1f, 3.840f },
            { 63.9316f, 71.4669f, 1f, .92f, .72f, 4.630f },
            { 63.1221f, 73.4652f, 1f, .8f, .56f, 4.140f },
            { 60.1489f, 74.4290f, .9f, .95f, 1f, 4.980f }
    };
    private static final String[] CORONA_BOREALIS_NAMES = {
            "Theta Coronae Borealis", "Nusakan", "Alphecca", "Gamma Coronae Borealis",
            "Delta Coronae Borealis", "Epsilon Coronae Borealis", "Iota Coronae Borealis"
    };
    private static final String[] CORONA_BOREALIS_PART_TWO_STAR_KEYS = { "corona_borealis:0", "corona_borealis:1",
            "corona_borealis:2", "corona_borealis:3", "corona_borealis:4", "corona_borealis:5", "corona_borealis:6" };

    private static final float[][] OPHIUCHUS = {
            { 93.6943f, 77.6531f, 1f, .6f, .32f, 2.730f },
            /* Yed Posterior */ { 94.6925f, 78.6487f, 1f, .79f, .54f, 3.230f },
            /* Zeta Ophiuchi */ { 100.5671f, 83.3581f, .7f, .83f, 1f, 2.560f },
            /* Kappa Ophiuchi */ { 80.6250f, 88.4854f, 1f, .75f, .48f, 3.190f },
            { 105.7249f, 91.6629f, .94f, .96f, 1f, 2.430f },
            /* Theta Ophiuchi */ { 114.9995f, 94.5707f, .74f, .85f, 1f, 3.270f },
            { 85.4327f, 99.9365f, 1f, .75f, .48f, 2.760f }
    };
    private static final String[] OPHIUCHUS_NAMES = {
            "Yed Prior", "Yed Posterior", "Zeta Ophiuchi", "Kappa Ophiuchi",
            "Sabik", "Theta Ophiuchi", "Cebalrai"
    };
    private static final String[] OPHIUCHUS_PART_THREE_STAR_KEYS = { "ophiuchus:0", "ophiuchus:1", "ophiuchus:2",
            "ophiuchus:3", "ophiuchus:4", "ophiuchus:5", "ophiuchus:6" };

    private static final float[][] BOOTES = {
            { 71.6023f, 42.7395f, 1f, .9f, .72f, 2.680f },
            { 59.6286f, 52.0258f, 1f, .72f, .44f, 3.580f },
            /* Seginus */ { 51.6918f, 52.0878f, .96f, .97f, 1f, 3.030f },
            { 76.2717f, 54.3556f, .94f, .96f, 1f, 3.780f },
            { 62.9258f, 55.3151f, 1f, .78f, .52f, 2.370f },
            /* Nekkar */ { 49.6094f, 59.5548f, 1f, .79f, .54f, 3.490f },
            /* Delta Bootis */ { 56.6852f, 62.9440f, 1f, .8f, .56f, 3.470f }
    };
    private static final String[] BOOTES_NAMES = {
            "Muphrid", "Rho Bootis", "Seginus", "Zeta Bootis",
            "Izar", "Nekkar", "Delta Bootis"
    };
    private static final String[] BOOTES_PART_THREE_STAR_KEYS = { "bootes:0", "bootes:1", "bootes:2", "bootes:3",
            "bootes:4", "bootes:5", "bootes:6" };

    private static final float[][] COMA_CLUSTER = {
            { 61.7316f, 20.8028f, 1f, .77f, .51f, 4.350f },
            /* 12 Comae Berenices */ { 64.1538f, 19.6946f, 1f, .89f, .69f, 4.800f },
            /* 13 Comae Berenices */ { 63.9014f, 20.1448f, .94f, .96f, 1f, 5.180f },
            { 62.7318f, 20.6686f, 1f, .98f, .91f, 4.950f },
            /* 16 Comae Berenices */ { 63.1743f, 20.8154f, .95f, .97f, 1f, 5.000f },
            /* 17 Comae Berenices */ { 64.0870f, 21.2960f, .93f, .96f, 1f, 5.290f },
            /* 21 Comae Berenices */ { 65.7170f, 22.4610f, .94f, .96f, 1f, 5.460f }
    };
    private static final String[] COMA_CLUSTER_NAMES = {
            "Gamma Comae Berenices", "12 Comae Berenices", "13 Comae Berenices",
            "14 Comae Berenices", "16 Comae Berenices", "17 Comae Berenices", "21 Comae Berenices"
    };
    private static final String[] COMA_CLUSTER_PART_THREE_STAR_KEYS = { "coma_cluster:0", "coma_cluster:1",
            "coma_cluster:2", "coma_cluster:3", "coma_cluster:4", "coma_cluster:5", "coma_cluster:6" };

    private static final float[][] MELOTTE_20 = {
            { 39.7778f, -116.2744f, .78f, .88f, 1f, 5.160f },
            { 39.9050f, -116.1498f, .8f, .89f, 1f, 5.030f },
            { 40.4911f, -113.5898f, .78f, .88f, 1f, 4.740f },
            { 40.9371f, -113.9189f, .8f, .89f, 1f, 4.970f },
            { 41.8074f, -111.8092f, .8f, .89f, 1f, 4.230f },
            { 42.2875f, -103.7663f, .78f, .88f, 1f, 4.030f }
    };
    private static final String[] MELOTTE_20_NAMES = {
            "29 Persei", "31 Persei", "34 Persei",
            "HD 21278", "Psi Persei", "48 Persei"
    };
    /**
     * The prefix "alpha_persei" differs from the array name. FIGURE_KEY_PREFIXES groups it under
     * figure 11 together with "perseus".
     */
    private static final String[] MELOTTE_20_PART_THREE_STAR_KEYS = { "alpha_persei:0", "alpha_persei:1",
            "alpha_persei:2", "alpha_persei:3", "alpha_persei:4", "alpha_persei:5" };

    private static final float[][] PART_THREE_STANDALONE_STARS = {
            { 116.2967f, 117.8847f, .74f, .85f, 1f, 2.050f },
            { 38.5111f, 103.2199f, 1f, .67f, .38f, 2.230f },
            { 112.6217f, 74.1517f, .72f, .84f, 1f, 2.290f },
            { 80.1250f, 160.1148f, 1f, .72f, .44f, 2.380f },
            { 27.4144f, 153.7132f, .97f, .98f, 1f, 2.450f },
            { 85.9103f, -120.3618f, 1f, .59f, .31f, 2.530f },
            { 109.8055f, 75.4276f, .72f, .84f, 1f, 2.560f },
            /* Arneb */ { 107.8223f, -82.7491f, 1f, .98f, .91f, 2.580f }
    };
    /**
     * Index i names row i of PART_THREE_STANDALONE_STARS.
     */
    private static final String[] PART_THREE_STANDALONE_LANG_KEYS = {
            "btb.sky.nunki", "btb.sky.eltanin", "btb.sky.dschubba", "btb.sky.enif",
            "btb.sky.alderamin", "btb.sky.menkar", "btb.sky.acrab", "btb.sky.arneb"
    };
    /**
     * Parallel to PART_THREE_STANDALONE_STARS and its language keys. Rows 1, 2, 3, 4 and 6 are
     * aliased by position as ELTANIN_ROW, DSCHUBBA_ROW, ENIF_ROW, ALDERAMIN_ROW and ACRAB_ROW, and
     * those keys also appear as prefixes in FIGURE_KEY_PREFIXES.
     */
    private static final String[] PART_THREE_STANDALONE_STAR_KEYS = {
            "nunki", "eltanin", "dschubba", "enif",
            "alderamin", "menkar", "acrab", "arneb"
    };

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

    private static final float[][] AQUILA = {
            { 74.9317f, 118.9740f, 1f, .77f, .51f, 4.020f },
            { 76.1365f, 120.4209f, .93f, .96f, 1f, 2.990f },
            { 94.8826f, 120.6306f, .86f, .92f, 1f, 3.430f },
            { 86.8852f, 125.4429f, 1f, .98f, .91f, 3.360f },
            /* Tarazed */ { 79.3867f, 130.6333f, 1f, .72f, .44f, 2.720f },
            { 88.9943f, 132.1865f, 1f, .96f, .85f, 3.870f },
            { 83.5932f, 132.8966f, 1f, .8f, .56f, 3.710f },
            { 90.8215f, 136.8945f, .9f, .94f, 1f, 3.220f }
    };
    private static final String[] AQUILA_NAMES = {
            "Epsilon Aquilae", "Okab", "Lambda Aquilae", "Delta Aquilae",
            "Tarazed", "Eta Aquilae", "Alshain", "Theta Aquilae"
    };
    private static final String[] AQUILA_PART_FOUR_STAR_KEYS = { "aquila:0", "aquila:1", "aquila:2", "aquila:3",
            "aquila:4", "aquila:5", "aquila:6", "aquila:7" };

    private static final int AQUILA_ETA_INDEX = 5;

    private static final float[][] PART_FOUR_STANDALONE_STARS = {
            { 99.3829f, 63.3201f, .84f, .91f, 1f, 2.620f },
            { 83.5744f, 70.1353f, 1f, .75f, .48f, 2.630f }
    };
    private static final String[] PART_FOUR_STANDALONE_LANG_KEYS = {
            "btb.sky.zubeneschamali", "btb.sky.unukalhai"
    };
    private static final String[] PART_FOUR_STANDALONE_STAR_KEYS = {
            "zubeneschamali", "unukalhai"
    };

    /**
     * Eleven rows, matching VIRGO_NAMES and VIRGO_PART_FOUR_STAR_KEYS one for one.
     */
    private static final float[][] VIRGO = {
            { 83.4706f, 10.5332f, 1f, .62f, .37f, 4.040f },
            { 90.6668f, 19.0448f, .94f, .96f, 1f, 3.900f },
            /* Porrima */
            { 91.4494f, 24.4835f, 1f, .98f, .91f, 2.740f },
            { 86.6025f, 27.9692f, 1f, .54f, .33f, 3.380f },
            { 79.0409f, 29.6125f, 1f, .8f, .56f, 2.790f },
            { 90.5958f, 37.7416f, .94f, .96f, 1f, 3.380f },
            { 88.4555f, 44.4800f, .94f, .96f, 1f, 4.240f },
            { 100.2737f, 47.2923f, 1f, .73f, .46f, 4.210f },
            { 96.0005f, 48.0720f, 1f, .96f, .84f, 4.080f },
            { 95.6582f, 54.8334f, 1f, .97f, .89f, 3.880f },
            { 88.1071f, 55.6305f, .93f, .96f, 1f, 3.730f }
    };
    private static final String[] VIRGO_NAMES = {
            "Nu Virginis", "Zaniah", "Porrima", "Minelauva",
            "Vindemiatrix", "Heze", "Tau Virginis", "Kang",
            "Syrma", "Mu Virginis", "109 Virginis"
    };
    private static final String[] VIRGO_PART_FOUR_STAR_KEYS = { "virgo:0", "virgo:1", "virgo:2", "virgo:3", "virgo:4",
            "virgo:5", "virgo:6", "virgo:7", "virgo:8", "virgo:9", "virgo:10" };
    /**
     * Row 1 is borrowed by the Orion figure, so reordering these rows changes that line.
     */
    private static final float[][] LAMBDA_ORIONIS = {
            { 80.5104f, -82.2265f, .72f, .84f, 1f, 4.410f },
            { 80.0658f, -82.1472f, .7f, .81f, 1f, 3.390f },
            { 80.7093f, -81.7050f, 1f, .79f, .54f, 4.090f },
    };
    private static final String[] LAMBDA_ORIONIS_NAMES = {
            "Phi-1 Orionis", "Meissa", "Phi-2 Orionis"
    };

    /**
     * Fourteen rows, each matched by DRACO_NAMES and DRACO_PART_FOUR_STAR_KEYS. Rows 7 and 9 also
     * join ELTANIN_ROW in figure 21.
     */
    private static final float[][] DRACO = {
            { 20.6689f, 6.9193f, 1f, .66f, .43f, 3.850f },
            { 20.2118f, 22.4389f, .8f, .89f, 1f, 3.890f },
            { 25.6241f, 45.1657f, .93f, .96f, 1f, 3.680f },
            { 31.0339f, 65.3007f, 1f, .75f, .48f, 3.290f },
            { 31.4347f, 74.5406f, 1f, .94f, .8f, 4.000f },
            { 28.4858f, 80.0662f, 1f, .8f, .56f, 2.740f },
            { 24.2854f, 91.2650f, .84f, .91f, 1f, 3.170f },
            { 37.6986f, 96.6765f, 1f, .89f, .7f, 2.810f },
            { 34.8214f, 97.1238f, .97f, .98f, 1f, 4.120f },
            { 33.1274f, 102.4505f, 1f, .75f, .48f, 3.750f },
            { 17.2672f, 109.3324f, 1f, .96f, .84f, 3.580f },
            { 22.3385f, 122.2071f, 1f, .79f, .55f, 3.070f },
            { 16.6445f, 122.9558f, 1f, .75f, .48f, 4.450f },
            /* Epsilon Draconis */
            { 19.7321f, 131.1115f, 1f, .81f, .58f, 3.910f },
    };
    private static final String[] DRACO_NAMES = {
            "Giausar", "Kappa Draconis", "Thuban", "Edasich", "Theta Draconis",
            "Athebyne", "Aldhibah", "Rastaban", "Nu Draconis", "Grumium",
            "Chi Draconis", "Altais", "Tau Draconis", "Epsilon Draconis"
    };
    private static final String[] DRACO_PART_FOUR_STAR_KEYS = { "draco:0", "draco:1", "draco:2", "draco:3",
            "draco:4", "draco:5", "draco:6", "draco:7", "draco:8", "draco:9", "draco:10", "draco:11", "draco:12",
            "draco:13" };
    private static final String[] LAMBDA_ORIONIS_PART_FOUR_STAR_KEYS = { "lambda_orionis:0", "lambda_orionis:1",
            "lambda_orionis:2" };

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

    private static final float[][] LYRA = {
            /* Epsilon Lyrae */ { 50.3609f, 115.1589f, .97f, .98f, 1f, 3.830f },
            { 52.3950f, 115.2617f, .96f, .97f, 1f, 4.360f },
            { 56.6372f, 116.5883f, .84f, .91f, 1f, 3.630f },
            { 53.1011f, 117.6942f, 1f, .52f, .32f, 4.300f },
            { 57.3106f, 118.8042f, .88f, .93f, 1f, 3.240f }
    };
    private static final String[] LYRA_NAMES = {
            "Epsilon Lyrae", "Zeta Lyrae", "Sheliak", "Delta Lyrae", "Sulafat"
    };
    private static final String[] LYRA_PART_FIVE_STAR_KEYS = { "lyra:0", "lyra:1", "lyra:2", "lyra:3", "lyra:4" };
    public static final ShootingStarManager INSTANCE;

    private static final int LYRA_SHELIAK_INDEX = 2;

    private static final float[][] HERCULES = {
            { 68.5103f, 81.6233f, 1f, .82f, .58f, 2.770f },
            /* Zeta Herculis */
            { 58.3969f, 84.3900f, 1f, .92f, .76f, 2.810f },
            /* Eta Herculis */
            { 51.0778f, 84.7925f, 1f, .81f, .57f, 3.530f },
            { 59.0736f, 89.1408f, .93f, .96f, 1f, 3.920f },
            { 75.6098f, 92.7306f, 1f, .5f, .3f, 3.060f },
            { 65.1608f, 92.8263f, .95f, .97f, 1f, 3.140f },
            { 53.1908f, 92.8300f, 1f, .72f, .44f, 3.160f },
            { 62.2794f, 100.6829f, 1f, .88f, .68f, 3.420f }
    };
    private static final String[] HERCULES_NAMES = {
            "Kornephoros", "Zeta Herculis", "Eta Herculis", "Epsilon Herculis",
            "Rasalgethi", "Sarin", "Pi Herculis", "Mu Herculis"
    };
    private static final String[] HERCULES_PART_FIVE_STAR_KEYS = { "hercules:0", "hercules:1", "hercules:2",
            "hercules:3", "hercules:4", "hercules:5", "hercules:6", "hercules:7" };
    private static final int HERCULES_RASALGETHI_INDEX = 4;

    /**
     * Rows 0 and 2 also join ALDERAMIN_ROW in figure 24.
     */
    private static final float[][] CEPHEUS = {
            { 19.4392f, 156.2333f, .72f, .84f, 1f, 3.230f },
            { 31.2200f, 159.9450f, 1f, .45f, .28f, 4.080f },
            { 31.7989f, 166.7821f, 1f, .76f, .5f, 3.350f },
            { 31.5847f, 171.3613f, 1f, .95f, .82f, 3.880f },
            { 23.7994f, 176.4883f, 1f, .79f, .54f, 3.520f },
            /* Errai */
            { 12.3675f, 188.9050f, 1f, .78f, .52f, 3.210f }
    };
    private static final String[] CEPHEUS_NAMES = {
            "Alfirk", "Mu Cephei", "Zeta Cephei", "Delta Cephei",
            "Iota Cephei", "Errai"
    };
    private static final String[] CEPHEUS_PART_FIVE_STAR_KEYS;
    private static final int CEPHEUS_MU_INDEX = 1;
    private static final int CEPHEUS_DELTA_INDEX = 3;
    private static final float[][] PART_FIVE_STANDALONE_STARS;
    private static final String[] PART_FIVE_STANDALONE_LANG_KEYS;
    private static final String[] PART_FIVE_STANDALONE_STAR_KEYS;
    private static final float[][] PART_TWO_STANDALONE_STARS;
    private static final String[] PART_TWO_STANDALONE_LANG_KEYS;
    private static final String[] PART_TWO_STANDALONE_STAR_KEYS;
    private static final float[][] URSA_MINOR;
    private static final String[] URSA_MINOR_NAMES;
    private static final String[] URSA_MINOR_PART_TWO_STAR_KEYS;
    private static final float M31_POLAR_DIST = 48.7307f;
    private static final float M31_POSITION_ANGLE = -155.2471f;
    private static final float M31_MAJOR_AXIS_PA = 35.0f;
    private static final float DOUBLE_CLUSTER_H_DIST = 32.8500f;
    private static final float DOUBLE_CLUSTER_H_PA = -131.1817f;
    private static final float DOUBLE_CLUSTER_CHI_DIST = 32.8503f;
    private static final float DOUBLE_CLUSTER_CHI_PA = -130.3662f;
    private static final float M44_POLAR_DIST = 70.3789f;
    private static final float M44_POSITION_ANGLE = -35.8775f;
    private static final float[][] M44_MEMBER_STARS;
    private static final float[][] M44_HAZE_LOBES;
    private static final float MIRA_POLAR_DIST = 92.9776f;
    private static final float MIRA_POSITION_ANGLE = -131.095f;
    private static final double ALGOL_PERIOD_DAYS = 2.867328;
    private static final double MIRA_PERIOD_DAYS = 331.96;

    private static final float[][] CORVUS = {
            { 107.5419f, 18.0199f, .88f, .93f, 1f, 2.590f },
            { 106.5154f, 21.5344f, .93f, .96f, 1f, 2.960f },
            { 113.3968f, 22.6652f, 1f, .93f, .73f, 2.650f },
            { 112.6198f, 16.5995f, 1f, .8f, .56f, 3.020f },
            { 114.7289f, 16.1717f, 1f, .98f, .88f, 4.030f }
    };
    private static final String[] CORVUS_NAMES;
    private static final float[][] HYADES;
    private static final String[] HYADES_NAMES;
    private static final String[] DIPPER_NAMES;
    private static final String[] ORION_NAMES;
    private static final String[] PLEIADES_NAMES;
    private static final float[] ALCOR;
    private static final float MAG_ALCOR = 3.99f;
    private String lastBodyKey;

    private final Map<String, Double> discoveryReportTimes = new HashMap<>();
    private final Set<String> flashedDiscoveries = new HashSet<>();
    private String freshFlashKey;
    private double freshFlashTime;
    private String lastIdentifiedName;

    // Milky Way grid: columns along the band and rows across it.
    private static final int MW_NL = 128;
    private static final int MW_B = 64;

    // Night airglow: horizon-to-zenith dome with cached vertices and band alphas.
    private static final int AG_AZ = 16;
    private static final float AG_TOP = 90.0F;
    private static final float AG_BOTTOM = -16.0F;
    private static final float AG_RADIUS = 300.0F;

    // Zodiacal light: cached cone shape, mirrored toward the Sun's side each frame.
    private static final int ZL_U = 8;
    private static final int ZL_V = 14;

    /**
     * Its length must equal CEPHEUS.length because renderFixedFigure indexes the overrides by star
     * index.
     */
    private final float[] cepheusLive = new float[CEPHEUS.length];

    private static final float M31_SEMI_MAJOR_DEG = 0.90f;
    private static final float M31_AXIS_RATIO = 3.17f;
    private static final int M31_DISC_STEPS = 4;
    private static final float M31_DISC_FALLOFF = 2.2f;
    private static final float M31_BULGE_SEMI_MAJOR_DEG = 0.30f;
    private static final float M31_BULGE_AXIS_RATIO = 1.6f;
    private static final float M31_DUST_EDGE_SHIFT_DEG = 0.035f;

    private static final int BETELGEUSE_INDEX = 0;
    /**
     * Factor de brillo de Betelgeuse. Dos fuentes superpuestas: (1) un
     * paseo lento de dos cadenas de senos (±0.15/±0.1 alrededor de 1); y
     * (2) un oscurecimiento raro: en una de cada 51 ventanas de 180 días
     * (elegida con una semilla fija por ventana) el brillo baja hasta un
     * 55% y se recupera con forma de seno. El resultado queda acotado a
     * [0.3, 1.2].
     */
    private static long betelgeuseCachedWindow;
    private static boolean betelgeuseCachedDimming;

    private static final double TRI_ALPHA_PERIOD_DAYS = 1.736315;


    private static final float LOOKUP_CONE_DEG = 3.0f;
    private static final float LOOKUP_CONE_METEOR_DEG = 4.0f;
    private static final float LOOKUP_CONE_ALCOR_DEG = 0.15f;
    private static final float LOOKUP_CONE_M31_DEG = 1.4f;
    private static final float LOOKUP_CONE_NEBULA_DEG = 1.1f;
    private static final float LOOKUP_CONE_CLUSTER_DEG = 0.55f;
    private static final float LOOKUP_CONE_M44_DEG = 1.1f;
    private static final float LOOKUP_MIN_ALPHA = 0.05f;
    private static final float LOOKUP_VENUS_MIN_ALPHA = 0.20f;

    private static final String[] ARC_BODY_KEYS;
    private static final String[] ARC_BODY_LANG_KEYS;
    private static final float[] ARC_BODY_CULMINATIONS;
    private static final boolean[] ARC_BODY_IS_PLANET;

    /**
     * These arrays are sized by ARC_BODY_KEYS.length. fillArcBodies writes indices 0 to 11, so at
     * least 12 keys are needed.
     *
     * Per-arc-body sky state, indexed like {@link #ARC_BODY_KEYS}.
     */
    private final float[] idArcTheta = new float[ShootingStarManager.ARC_BODY_KEYS.length];
    private final float[] idArcAlpha = new float[ShootingStarManager.ARC_BODY_KEYS.length];
    private final float[] idArcAz = new float[ShootingStarManager.ARC_BODY_KEYS.length];
    private final float[] idArcEl = new float[ShootingStarManager.ARC_BODY_KEYS.length];
    private final boolean[] idArcShown = new boolean[ShootingStarManager.ARC_BODY_KEYS.length];
    private static final float CONJUNCTION_MAX_DEG = 1.0f;
    /**
     * This holds the best dot so far, seeded by resetPartTwoCandidate and raised only by
     * considerPartTwoTarget.
     */
    private float partTwoCandidateDot;
    private String partTwoCandidateName;
    private String partTwoCandidateKey;
    private static final double DISCOVERY_RETRY_TICKS = 240.0;

    /**
     * -1 means no figure.
     */
    private int figureShown = -1;
    private int figureAimed = -1;
    // render time of the previous fade update
    private double figureFrameTime = Double.NaN;
    private float figureFade;
    private static final double FRESH_FLASH_TICKS = 20.0;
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

    // Key prefixes per figure, same order as FIGURE_SEGMENTS.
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

    // ---- constellation figure lines ------------------------------------
    private static final float[][][] FIGURE_SEGMENTS;
    private static final float FIGURE_LINE_ALPHA = 0.30f;
    private static final float FIGURE_LINE_HALF_WIDTH_DEG = 0.08f;
    private static final float FIGURE_LINE_GAP_FACTOR = 0.75f;
    private static final float FIGURE_FADE_IN_TICKS = 6f;
    private static final float FIGURE_FADE_OUT_TICKS = 10f;
    private static final double FIGURE_AIM_HOLD_TICKS = 4.0;
    private static boolean figureLinesEnabled;
    /**
     * Far enough in the past that no aim counts as live at start.
     */
    private double figureAimTime = -1e9;
    // segments drawn in the current frame: test observable
    private int figureSegmentsDrawn;
    private final float[] figureVecA = new float[3];
    // per-frame scratch vectors
    private final float[] figureVecB = new float[3];

    static {
        // Static initialisers run top to bottom, so fields first assigned in this block are still
        // null to any initialiser written above it. That is why the rows, names and
        // FIGURE_SEGMENTS are all set here, in this order.
        CEPHEUS_PART_FIVE_STAR_KEYS = new String[] { "cepheus:0", "cepheus:1", "cepheus:2",
                "cepheus:3", "cepheus:4", "cepheus:5" };

        // Row 0 ends the last figure segment together with PART_FOUR_STANDALONE_STARS[0], the
        // zubenelgenubi/zubeneschamali pair. Row 1 is keyed "hatysa", which figure 1 groups with
        // Orion.
        PART_FIVE_STANDALONE_STARS = new float[][] {
                { 106.0417f, 56.7879f, .95f, .97f, 1f, 2.750f },
                { 95.9100f, -82.0733f, .72f, .82f, 1f, 2.770f },
                { 95.0864f, -88.9692f, .95f, .97f, 1f, 2.790f }
        };
        // Must stay parallel to PART_FIVE_STANDALONE_STARS.
        PART_FIVE_STANDALONE_LANG_KEYS = new String[] {
                "btb.sky.zubenelgenubi", "btb.sky.hatysa", "btb.sky.cursa"
        };
        PART_FIVE_STANDALONE_STAR_KEYS = new String[] {
                "zubenelgenubi", "hatysa", "cursa"
        };

        // Indices 1, 2 and 4 are picked out by position as RASALHAGUE_ROW, MIRZAM_ROW and
        // WEZEN_ROW below. Reordering these rows moves the figure lines to other stars.
        PART_TWO_STANDALONE_STARS = new float[][] {
                { 98.6586f, -24.0348f, 1f, .67f, .42f, 1.980f },
                { 77.4400f, 97.8021f, .95f, .97f, 1f, 2.070f },
                { 107.9559f, -70.2567f, .72f, .84f, 1f, 1.980f },
                { 107.9866f, -155.0343f, 1f, .74f, .46f, 2.040f },
                { 116.3932f, -58.8338f, 1f, .95f, .82f, 1.840f }
        };
        PART_TWO_STANDALONE_LANG_KEYS = new String[] {
                "btb.sky.alphard", "btb.sky.rasalhague", "btb.sky.mirzam", "btb.sky.diphda", "btb.sky.wezen"
        };
        PART_TWO_STANDALONE_STAR_KEYS = new String[] {
                "alphard", "rasalhague", "mirzam", "diphda", "wezen"
        };

        // Row 0 receives the line from POLARIS_FIGURE_ROW in figure 13.
        URSA_MINOR = new float[][] {
                { 3.4135f, 97.1225f, .91f, .95f, 1f, 4.340f },
                { 7.9627f, 85.5610f, 1f, .91f, .72f, 4.190f },
                { 12.2055f, 70.0829f, .93f, .96f, 1f, 4.290f },
                { 14.2447f, 78.4446f, 1f, .96f, .84f, 4.950f },
                { 18.1660f, 64.2505f, .94f, .97f, 1f, 3.000f },
                /* Kochab */
                { 15.8445f, 56.7447f, 1f, .72f, .46f, 2.080f }
        };
        URSA_MINOR_NAMES = new String[] {
                "Yildun", "Epsilon Ursae Minoris", "Zeta Ursae Minoris",
                "Eta Ursae Minoris", "Pherkad", "Kochab"
        };
        URSA_MINOR_PART_TWO_STAR_KEYS = new String[] { "ursa_minor:0", "ursa_minor:1", "ursa_minor:2",
                "ursa_minor:3", "ursa_minor:4", "ursa_minor:5" };

        // These rows have seven values, unlike the six-value star rows, so they do not fit where a
        // six-value row is read.
        M44_MEMBER_STARS = new float[][] {
                { 144.2f, 0.094f, 6.30F, .95f, .97f, 1f, 0.055f },
                { 356.2f, 0.388f, 6.39F, 1f, .9f, .7f, 0.05f },
                { 36.2f, 0.061f, 6.44F, 1f, .88f, .67f, 0.048f }
        };

        // Same four-column layout as PLEIADES_HAZE_LOBES.
        M44_HAZE_LOBES = new float[][] {
                { 0f, 0f, .42f, 1.0f },
                { 48f, .30f, .31f, .70f },
                { 126f, .44f, .28f, .58f },
                { 205f, .37f, .30f, .62f },
                { 287f, .53f, .25f, .48f },
        };

        // Set here, after the CORVUS rows, and kept in the same order.
        CORVUS_NAMES = new String[] { "Gienah", "Algorab", "Kraz", "Epsilon Corvi", "Alchiba" };

        // Row 3 is joined to AURIGA[3] in figure 10, so it crosses into another table.
        HYADES = new float[][] {
                /* Aldebaran */
                { 73.4907f, -96.9515f, 1f, .76f, .5f, .850f },
                { 74.3724f, -100.9833f, 1f, .92f, .72f, 3.650f },
                { 72.4575f, -100.1979f, 1f, .85f, .62f, 3.770f },
                { 70.8196f, -98.7775f, 1f, .85f, .62f, 3.530f },
                { 74.0377f, -98.7879f, 1f, .92f, .72f, 3.840f },
                /* Chamukuy */
                { 74.1291f, -98.7661f, .96f, .97f, 1f, 3.400f }
        };
        HYADES_NAMES = new String[] {
                "Aldebaran", "Prima Hyadum", "Secunda Hyadum",
                "Ain", "Theta-1 Tauri", "Chamukuy"
        };

        // Index i names DIPPER row i, so this array must have the same length and order as DIPPER.
        DIPPER_NAMES = new String[] {
                "Dubhe", "Merak", "Phecda", "Megrez",
                "Alioth", "Mizar", "Alkaid"
        };
        // Same order as the ORION rows; index 5, at magnitude 0.13, is the brightest of the group.
        ORION_NAMES = new String[] {
                "Betelgeuse", "Bellatrix", "Alnitak",
                "Alnilam", "Mintaka", "Rigel", "Saiph"
        };
        // Nine names for the nine PLEIADES rows, in row order.
        PLEIADES_NAMES = new String[] {
                "Alcyone", "Atlas", "Pleione", "Merope",
                "Electra", "Maia", "Taygeta", "Celaeno", "Asterope"
        };

        // Holds only the two sky angles, not the six values of a star row.
        ALCOR = new float[] { 35.012f, 35.3747f };

        // Long.MIN_VALUE is the starting value, so a cache comparison misses on first use unless a
        // computed window is itself Long.MIN_VALUE.
        betelgeuseCachedWindow = Long.MIN_VALUE;

        // ARC_BODY_KEYS, ARC_BODY_LANG_KEYS, ARC_BODY_CULMINATIONS and ARC_BODY_IS_PLANET are
        // parallel: index i in each describes the same body. All four hold 12 entries and must be
        // edited together.
        ARC_BODY_KEYS = new String[] { "venus", "mercury", "jupiter", "mars", "saturn", "sirius", "arcturus", "vega",
                "altair", "spica", "antares", "uranus" };
        ARC_BODY_LANG_KEYS = new String[] { "btb.sky.venus", "btb.sky.mercury", "btb.sky.jupiter", "btb.sky.mars",
                "btb.sky.saturn", "btb.sky.sirius", "btb.sky.arcturus", "btb.sky.vega", "btb.sky.altair",
                "btb.sky.spica", "btb.sky.antares", "btb.sky.uranus" };
        // Entries flagged as planets in ARC_BODY_IS_PLANET (indices 0 to 4 and 11) hold 0.0 here.
        // Only the fixed stars carry a nonzero value.
        ARC_BODY_CULMINATIONS = new float[] { 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 13.2839F, 49.1824F, 68.7837F, 38.8683F,
                18.8387F, 3.568F, 0.0F };
        ARC_BODY_IS_PLANET = new boolean[] { true, true, true, true, true, false, false, false, false, false, false,
                true };

        /* Angular radii as cosines. */
        LOOKUP_PRECHECK_COS = (float) Math.cos(Math.toRadians(4.0));
        // Each angular radius is kept as its cosine, so a containment test compares a dot product
        // instead of taking an arccos. A larger angle gives a smaller cosine.
        SUN_VIS_COS = (float) Math.cos(Math.toRadians(13.699999809265137));
        SUN_OUTER_COS = (float) Math.cos(Math.toRadians(18.0));
        MOON_VIS_COS = (float) Math.cos(Math.toRadians(8.529999732971191));
        // The inner and outer cosines bracket the disc edge. For example, 13.52 degrees gives
        // about 0.9723 and 13.88 degrees gives about 0.9708, so the inner value is always the
        // larger of the pair.
        SUN_SOLID_INNER_COS = (float) Math.cos(Math.toRadians(13.519999504089355));
        SUN_SOLID_OUTER_COS = (float) Math.cos(Math.toRadians(13.880000114440918));
        // The same inner/outer band as the sun, around the moon's radius of about 8.35 to 8.71
        // degrees.
        MOON_SOLID_INNER_COS = (float) Math.cos(Math.toRadians(8.34999942779541));
        MOON_SOLID_OUTER_COS = (float) Math.cos(Math.toRadians(8.710000038146973));

        // The same Long.MIN_VALUE starting value for both epoch caches.
        mercuryCachedEpoch = Long.MIN_VALUE;
        venusCachedEpoch = Long.MIN_VALUE;

        /* Star-key prefixes per figure, in FIGURE_SEGMENTS order. */
        FIGURE_KEY_PREFIXES = new String[][] {
            /* 0 */
            { "dipper", "alcor" },
            /* 1 */
            { "orion", "lambda_orionis", "orion_nebula", "hatysa" },
            /* 2 */
            { "leo" },
            /* 3 */
            { "cassiopeia" },
            /* 4 */
            { "canisminor" },
            /* 5 */
            { "triangulum" },
            /* 6 */
            { "aries" },
            /* 7 */
            { "cygnus" },
            /* 8 */
            { "auriga" },
            /* 9 */
            { "corvus" },
            /* 10 */
            { "hyades" },
            /* 11 */
            { "perseus", "alpha_persei", "double_cluster" },
            /* 12 */
            { "gemini" },
            /* 13 */
            { "ursa_minor", "polaris" },
            /* 14 */
            { "andromeda", "andromeda_galaxy" },
            /* 15 */
            { "great_square", "enif" },
            /* 16 */
            { "corona_borealis" },
            /* 17 */
            { "ophiuchus", "rasalhague" },
            /* 18 */
            { "bootes", "arcturus" },
            /* 19 */
            { "aquila", "altair" },
            /* 20 */
            { "virgo", "spica" },
            /* 21 */
            { "draco", "eltanin" },
            /* 22 */
            { "lyra", "vega" },
            /* 23 */
            { "hercules", "hercules_cluster" },
            /* 24 */
            { "cepheus", "alderamin" },
            /* 25 */
            { "sirius", "mirzam", "wezen" },
            /* 26 */
            { "antares", "dschubba", "acrab" },
            /* 27 */
            { "zubeneschamali", "zubenelgenubi" } };

        // A six-value row in the same layout as the star tables, with black colour and magnitude
        // 2.0. It is used only as the first endpoint of figure 13 in FIGURE_SEGMENTS.
        POLARIS_FIGURE_ROW = new float[] {
            0.74f, -127.9771f, 0f, 0f, 0f, 2.0f
        };
        // These rows hold the same float[] objects as the table entries, not copies, so a change
        // to one shows in both. They must be assigned after PART_TWO_STANDALONE_STARS and
        // PART_THREE_STANDALONE_STARS exist and before FIGURE_SEGMENTS is built; if assigned
        // later, the segment arrays would hold null endpoints.
        RASALHAGUE_ROW = PART_TWO_STANDALONE_STARS[1];
        MIRZAM_ROW = PART_TWO_STANDALONE_STARS[2];
        WEZEN_ROW = PART_TWO_STANDALONE_STARS[4];
        ELTANIN_ROW = PART_THREE_STANDALONE_STARS[1];
        DSCHUBBA_ROW = PART_THREE_STANDALONE_STARS[2];
        ENIF_ROW = PART_THREE_STANDALONE_STARS[3];
        ALDERAMIN_ROW = PART_THREE_STANDALONE_STARS[4];
        ACRAB_ROW = PART_THREE_STANDALONE_STARS[6];
        // Magnitudes run the opposite way to brightness, so MAG_SIRIUS here is brighter than any
        // tabulated star row.
        SIRIUS_FIGURE_ROW = beaconRow("sirius", MAG_SIRIUS);
        ARCTURUS_FIGURE_ROW = beaconRow("arcturus", MAG_ARCTURUS);
        VEGA_FIGURE_ROW = beaconRow("vega", MAG_VEGA);
        ALTAIR_FIGURE_ROW = beaconRow("altair", MAG_ALTAIR);
        SPICA_FIGURE_ROW = beaconRow("spica", 0.97F);
        // These beacon rows serve as hub endpoints. Bootes, Aquila and Virgo repeat them in every
        // other slot, so several lines fan out from one bright star.
        ANTARES_FIGURE_ROW = beaconRow("antares", 0.91F);

        /* Figure line segments as consecutive row pairs, one entry per FIGURE_KEY_PREFIXES entry. */
        FIGURE_SEGMENTS = new float[][][] {
                figurePairs(DIPPER, 0, 1, 1, 2, 2, 3, 3, 0, 3, 4, 4, 5, 5, 6),
                figureJoin(figurePairs(ORION, 0, 1, 0, 2, 1, 4, 4, 3, 3, 2, 2, 6, 4, 5),
                        new float[][] { ORION[0], LAMBDA_ORIONIS[1], LAMBDA_ORIONIS[1], ORION[1] }),
                figurePairs(LEO, 0, 1, 1, 2, 2, 3, 3, 4, 4, 5, 2, 6, 6, 8, 8, 7, 7, 0),
                figurePairs(CASSIOPEIA, 0, 1, 1, 2, 2, 3, 3, 4),
                figurePairs(CANISMINOR, 0, 1),
                figurePairs(TRIANGULUM, 0, 1, 1, 2, 2, 0),
                figurePairs(ARIES, 3, 0, 0, 1, 1, 2),
                figurePairs(CYGNUS, 0, 1, 1, 2, 3, 1, 1, 4),
                figurePairs(AURIGA, 0, 1, 1, 2, 2, 3, 3, 4, 4, 0),
                figurePairs(CORVUS, 0, 1, 1, 2, 2, 3, 3, 0, 3, 4),
                figureJoin(figurePairs(HYADES, 1, 2, 2, 3, 1, 5, 5, 0), new float[][] { HYADES[3], AURIGA[3] }),
                figurePairs(PERSEUS, 0, 1, 1, 2, 2, 3, 1, 4, 4, 5),
                figurePairs(GEMINI, 0, 1, 1, 2),
                figureJoin(new float[][] { POLARIS_FIGURE_ROW, URSA_MINOR[0] },
                        figurePairs(URSA_MINOR, 0, 1, 1, 2, 2, 5, 5, 4, 4, 3, 3, 2)),
                figurePairs(ANDROMEDA, 0, 1, 1, 2),
                { ANDROMEDA[0], GREAT_SQUARE[1], GREAT_SQUARE[1], GREAT_SQUARE[0], GREAT_SQUARE[0], GREAT_SQUARE[2],
                        GREAT_SQUARE[2], ANDROMEDA[0], GREAT_SQUARE[0], ENIF_ROW },
                figurePairs(CORONA_BOREALIS, 0, 1, 1, 2, 2, 3, 3, 4, 4, 5, 5, 6),
                figureJoin(new float[][] { RASALHAGUE_ROW, OPHIUCHUS[3], OPHIUCHUS[6], RASALHAGUE_ROW },
                        figurePairs(OPHIUCHUS, 3, 0, 0, 1, 1, 2, 2, 4, 4, 6, 4, 5)),
                figureJoin(new float[][] { ARCTURUS_FIGURE_ROW, BOOTES[4], ARCTURUS_FIGURE_ROW, BOOTES[1],
                        ARCTURUS_FIGURE_ROW, BOOTES[0], ARCTURUS_FIGURE_ROW, BOOTES[3] },
                        figurePairs(BOOTES, 4, 6, 6, 5, 5, 2, 2, 1)),
                figureJoin(new float[][] { ALTAIR_FIGURE_ROW, AQUILA[4], ALTAIR_FIGURE_ROW, AQUILA[6],
                        ALTAIR_FIGURE_ROW, AQUILA[3] }, figurePairs(AQUILA, 3, 2, 3, 5, 5, 7, 1, 0, 1, 3)),
                figureJoin(new float[][] { SPICA_FIGURE_ROW, VIRGO[2], SPICA_FIGURE_ROW, VIRGO[5], SPICA_FIGURE_ROW,
                        VIRGO[7] }, figurePairs(VIRGO, 0, 1, 1, 2, 2, 3, 3, 4, 3, 5, 5, 6, 6, 10, 5, 8, 8, 9)),
                figureJoin(new float[][] { ELTANIN_ROW, DRACO[7], DRACO[9], ELTANIN_ROW },
                        figurePairs(DRACO, 7, 8, 8, 9, 9, 11, 11, 13, 11, 10, 10, 6, 6, 5, 5, 4, 4, 3, 3, 2, 2, 1, 1,
                                0)),
                figureJoin(new float[][] { VEGA_FIGURE_ROW, LYRA[0], VEGA_FIGURE_ROW, LYRA[1] },
                        figurePairs(LYRA, 1, 2, 2, 4, 4, 3, 3, 1)),
                figurePairs(HERCULES, 1, 2, 2, 6, 6, 3, 3, 1, 1, 0, 0, 4, 3, 5, 5, 7),
                figureJoin(new float[][] { ALDERAMIN_ROW, CEPHEUS[0], CEPHEUS[2], ALDERAMIN_ROW },
                        figurePairs(CEPHEUS, 0, 5, 5, 4, 4, 2, 0, 4, 2, 3)),
                { SIRIUS_FIGURE_ROW, MIRZAM_ROW, SIRIUS_FIGURE_ROW, WEZEN_ROW },
                { ANTARES_FIGURE_ROW, DSCHUBBA_ROW, DSCHUBBA_ROW, ACRAB_ROW },
                { PART_FOUR_STANDALONE_STARS[0], PART_FIVE_STANDALONE_STARS[0] } };

        // Figure lines start switched on.
        figureLinesEnabled = true;
        // Created last, so the constructor sees every table, row alias and FIGURE_SEGMENTS already
        // filled in.
        INSTANCE = new ShootingStarManager();
    }

    private ShootingStarManager() {}

    public static void spawn(long seed, byte eventType, float paramA, float paramB) {
        // offer does not block: when the queue is full the request is silently dropped. The queue
        // is drained only on the client tick.
        PENDING.offer(new PendingSpawn(seed, eventType, paramA, paramB));
    }

    /** A lead meteor crossing the sky at 12 deg elevation, with an exit
     *  100-130 deg away to either side, shedding debris stars as it goes. */
    private static final class Procession {
        final long seed;
        final float[] p0, dir;
        final float arcDeg, leadOmega;
        final int leadLifetime;
        final int debrisCount;
        int age;
        int spawnedDebris;
        boolean leadSpawned;

        Procession(long seed) {
            this.seed = seed;
            Random rng = new Random(seed);
            leadLifetime = 500 + rng.nextInt(201);
            debrisCount = 12 + rng.nextInt(9);
            float entryAz = rng.nextFloat() * 360f;
            float exitAz = entryAz + (rng.nextBoolean() ? 1 : -1) * (100f + rng.nextFloat() * 30f);
            float[] from = unitVec(entryAz, 12f), to = unitVec(exitAz, 12f);
            float dot = from[0] * to[0] + from[1] * to[1] + from[2] * to[2];
            // This is the part of `to` orthogonal to `from`, i.e. the great-circle direction at
            // the entry point. It is never zero, because the two points are 100-130 deg of azimuth
            // apart and never equal or opposite.
            float[] arcDir = {to[0] - from[0] * dot, to[1] - from[1] * dot, to[2] - from[2] * dot};
            float norm = (float) Math.sqrt(arcDir[0] * arcDir[0] + arcDir[1] * arcDir[1] + arcDir[2] * arcDir[2]);
            p0 = from;
            dir = new float[]{arcDir[0] / norm, arcDir[1] / norm, arcDir[2] / norm};
            // Example: a 100 deg azimuth gap at 12 deg elevation gives an arc of about 97 deg.
            // Over a 600-tick lifetime that is leadOmega of about 0.16 deg per tick. The clamp
            // keeps rounding from making acos return NaN.
            arcDeg = (float) Math.toDegrees(Math.acos(Math.max(-1f, Math.min(1f, dot))));
            leadOmega = arcDeg / leadLifetime;
        }

        /** Procession age at which debris piece i is shed. */
        int shedTick(int i) {
            Random rng = new Random(seed * 31L + i);
            // Example: lifetime 600 and 15 pieces give a 30-tick spacing, so piece 0 sheds at
            // 40-60 and piece 14 at 460-480. The same seed and index always give the same tick, so
            // recomputing it each tick is stable.
            return 40 + (int) (i * (leadLifetime * 0.75f / debrisCount)) + rng.nextInt(21);
        }

        boolean done() {
            return leadSpawned && spawnedDebris >= debrisCount;
        }
    }

    private static float[] unitVec(float azimuthDeg, float elevationDeg) {
        double azR = Math.toRadians(azimuthDeg), elR = Math.toRadians(elevationDeg);
        return new float[]{(float) (-Math.sin(azR) * Math.cos(elR)), (float) Math.sin(elR), (float) (Math.cos(azR) * Math.cos(elR))};
    }

    private static float sunTheta(long worldTime) {
        // Java's % keeps the dividend's sign, so a negative time is folded back into 0-24000.
        // Example: 6000 ticks gives 90 deg.
        double timeOfDay = ((double) worldTime + frameGeometryPartialTicks) % 24000.0;
        if (timeOfDay < 0) {
            timeOfDay += 24000.0;
        }
        return (float) (timeOfDay / 24000.0 * 360.0);
    }

    /** Sidereal clock for the night-sky elements: the daily rotation plus
     *  360/365 deg per day over a 365-day year. */
    private static float siderealPhi(long worldTime, float partialTicks) {
        double integrated = (double) worldTime + partialTicks;
        double timeOfDay = integrated % 24000.0;
        if (timeOfDay < 0) {
            timeOfDay += 24000.0;
        }
        double day = (integrated / 24000.0) % 365.0;
        if (day < 0) {
            day += 365.0;
        }
        // The day index wraps at 365, which adds exactly 360 deg, so the angle stays continuous
        // across the year boundary. Example: worldTime 24000 gives -(0 + 0.986) plus the fixed
        // offset.
        return (float) (-(timeOfDay / 24000.0 * 360.0 + day * (360.0 / 365.0))
                + -24.068344116210938);
    }

    @SubscribeEvent
    public void onClientTick(TickEvent.ClientTickEvent event) {
        // Only the END phase is handled, so the logic runs once per tick.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }

        Minecraft client = Minecraft.func_71410_x();
        World clientWorld = client.field_71441_e;
        // With no world, or when field_76574_g is not 0, all transient sky state is dropped.
        if (clientWorld == null || clientWorld.field_73011_w.field_76574_g != 0) {
            // Forget the last time so that re-entering a world does not compare against a stale
            // clock and clear things a second time.
            lastTransientWorldTime = Long.MIN_VALUE;
            clearTransientSkyState();
            return;
        }
        long worldTime = clientWorld.func_72820_D();
        long totalTime = clientWorld.func_82737_E();
        // A world-time jump not explained by the total-time clock (e.g. /time set)
        // clears the transient sky state.
        if (lastTransientWorldTime != Long.MIN_VALUE) {
            long forward = worldTime - lastTransientWorldTime;
            long totalForward = totalTime - lastTransientTotalTime;
            boolean frozen = !clientWorld.func_82736_K().func_82766_b("doDaylightCycle");
            // With the daylight cycle frozen, any world-time change is a jump; otherwise only the
            // part not matched by total-time progress counts. A drift over 20 ticks either way
            // clears the sky state.
            long discontinuity = frozen ? forward : forward - totalForward;
            if (Math.abs(discontinuity) > 20L) {
                clearTransientSkyState();
            }
        }
        lastTransientWorldTime = worldTime;
        lastTransientTotalTime = totalTime;

        // sunTheta reads this static; during the tick, geometry is evaluated at the end of the
        // tick rather than at a render-frame fraction.
        frameGeometryPartialTicks = 1.0f;
        PendingSpawn pending;
        while ((pending = PENDING.poll()) != null) {
            if (pending.eventType == 2) {
                // At most 4 processions run at once; further requests are dropped, not deferred.
                if (processions.size() < 4) {
                    processions.add(new Procession(pending.seed));
                }
                continue;
            }
            if (pending.eventType == 3) {
                auroraSeed = pending.seed;
                // Taking the max means a shorter later request never cuts an active hold short;
                // the seed is always replaced by the newest one.
                auroraHoldTicks = Math.max(auroraHoldTicks, (int) pending.paramA);
                continue;
            }
            if (pending.eventType == 4) {
                cometSeed = pending.seed;
                cometHoldTicks = Math.max(cometHoldTicks, (int) pending.paramA);
                // The newest comet request always sets the phase, even when it does not lengthen
                // the hold.
                cometPhase = pending.paramB;
                continue;
            }
            // Every other event type becomes a single star. Type 1 reads paramA/paramB as a
            // celestial position, with paramB turned into a pole distance as 90 - paramB.
            boolean fromRadiant = pending.eventType == 1;
            float azimuthDeg = pending.paramA, elevationDeg = pending.paramB;
            if (fromRadiant) {
                // Project the radiant from the rotating celestial frame into alt/az.
                float[] radiant = dipperVec(90f - pending.paramB, pending.paramA,
                        siderealPhi(worldTime, 0f), POLE_VEC, POLE_E1, POLE_E2);
                // This inverts unitVec, where x = -sin(az)cos(el) and z = cos(az)cos(el). For
                // example, the vector (-1, 0, 0) gives azimuth 90.
                azimuthDeg = (float) Math.toDegrees(Math.atan2(-radiant[0], radiant[2]));
                elevationDeg = (float) Math.toDegrees(Math.asin(Math.max(-1f, Math.min(1f, radiant[1]))));
            }
            addStar(new Star(pending.seed, fromRadiant, azimuthDeg, elevationDeg));
        }
        // The hold is counted down before the target is picked, so a hold of N keeps the target up
        // for N-1 ticks. At 0.008 per tick, a full fade from 0 to 1 takes 125 ticks.
        if (auroraHoldTicks > 0) {
            auroraHoldTicks--;
        }
        float auroraTarget = auroraHoldTicks > 0 ? 1f : 0f;
        if (auroraVisibility < auroraTarget) {
            auroraVisibility = Math.min(auroraTarget, auroraVisibility + 0.008f);
        } else if (auroraVisibility > auroraTarget) {
            auroraVisibility = Math.max(auroraTarget, auroraVisibility - 0.008f);
        }
        if (cometHoldTicks > 0) {
            cometHoldTicks--;
        }
        // The comet fades toward a phase-dependent brightness rather than 1.
        float cometTarget = cometHoldTicks > 0 ? cometBrightness(cometPhase) : 0f;
        if (cometVisibility < cometTarget) {
            cometVisibility = Math.min(cometTarget, cometVisibility + 0.008f);
        } else if (cometVisibility > cometTarget) {
            cometVisibility = Math.max(cometTarget, cometVisibility - 0.008f);
        }
        Iterator<Procession> pit = processions.iterator();
        while (pit.hasNext()) {
            Procession proc = pit.next();
            proc.age++;
            if (!proc.leadSpawned) {
                // Index -1 marks the lead; it is added on the procession's first tick.
                addStar(new Star(proc, -1));
                proc.leadSpawned = true;
            }
            // Pieces are shed in index order. The up-to-20-tick jitter can exceed the spacing, so
            // a later piece whose tick has already passed is shed on the same tick as the piece
            // before it.
            while (proc.spawnedDebris < proc.debrisCount && proc.age >= proc.shedTick(proc.spawnedDebris)) {
                addStar(new Star(proc, proc.spawnedDebris));
                proc.spawnedDebris++;
            }
            // The procession is removed once everything has been shed; its stars then live on in
            // the star list on their own.
            if (proc.done()) {
                pit.remove();
            }
        }
        if (boomShake > 0f) {
            boomShake = Math.max(0f, boomShake - 0.045f);
        }
        Iterator<Star> it = stars.iterator();
        while (it.hasNext()) {
            Star s = it.next();
            s.age++;

            // Type 5 lights up the sky like a lightning flash after its flight.
            if (s.type == TYPE_SUPERBOLIDE && s.age > s.lifetime && s.age <= s.lifetime + s.flashTicks + SUPERBOLIDE_FULLBRIGHT_EXTRA) {
                Minecraft.func_71410_x().field_71441_e.field_73016_r = 2;
            }
            // A boomAtTick of 0 or less means no boom. The boomed flag makes each star boom only
            // once.
            if (s.boomAtTick > 0 && !s.boomed && s.age >= s.boomAtTick) {
                s.boomed = true;
                Minecraft current = Minecraft.func_71410_x();
                if (current.field_71439_g != null) {
                    if (s.type == TYPE_SUPERBOLIDE) {
                        current.field_71439_g.func_85030_a("random.explode", 1.0f, 0.55f);
                        current.field_71439_g.func_85030_a("random.explode", 0.85f, 0.3f);
                        // Shake decays by 0.045 per tick, so a full boom fades in about 23 ticks.
                        boomShake = 1.0f;
                    } else if (s.type == TYPE_PROCESSION_MEMBER) {
                        current.field_71439_g.func_85030_a("random.explode", 0.12f, 0.45f);
                    }
                }
            }
            // Echoes of the type 5 boom.
            if (s.type == TYPE_SUPERBOLIDE && s.boomAtTick > 0) {
                Minecraft current = Minecraft.func_71410_x();
                if (current.field_71439_g != null) {
                    // These equality checks rely on age rising by exactly one per tick, so each
                    // echo plays once. If there is no player on that tick, that echo is skipped.
                    if (s.age == s.boomAtTick + 14) {
                        current.field_71439_g.func_85030_a("random.explode", 0.45f, 0.4f);
                    }
                    if (s.age == s.boomAtTick + 33) {
                        current.field_71439_g.func_85030_a("random.explode", 0.25f, 0.33f);
                    }
                }
            }

            // The age cap is a hard ceiling, whatever totalTicks reports.
            if (s.age > s.totalTicks() || s.age > MAX_STAR_AGE_TICKS) {
                it.remove();
            }
        }
    }

    public static int transientCountForTest() {
        ShootingStarManager self = INSTANCE;
        // A held aurora and a held comet each count as one.
        return self.stars.size() + self.processions.size() + (self.auroraHoldTicks > 0 ? 1 : 0)
                + (self.cometHoldTicks > 0 ? 1 : 0);
    }

    /** Azimuth and elevation of the last drawn comet, or null if none was drawn. */
    public static float[] cometAltAzForTest() {
        ShootingStarManager self = INSTANCE;
        return self.cometDrawnForTest ? new float[]{self.lastCometAz, self.lastCometEl} : null;
    }

    /** Returns {bearing error of the drawn tail against the intended tilt, tail width}, both in degrees. */
    public static float[] cometTailGeometryForTest(float az, float el, float tiltRad) {
        float[] head = unitVector(az, el);
        float[] p = new float[2];
        cometTailPointInto(az, el, tiltRad, 10f, 0f, p);
        float[] axis = unitVector(p[0], p[1]);
        cometTailPointInto(az, el, tiltRad, 10f, 2f, p);
        float[] side = unitVector(p[0], p[1]);
        double azR = Math.toRadians(az), elR = Math.toRadians(el);
        // eUp and eAz are the tangents at the head toward the zenith and along azimuth. A tilt of
        // 0 points the tail straight up.
        float[] eUp = {(float) (Math.sin(azR) * Math.sin(elR)), (float) Math.cos(elR), (float) (-Math.cos(azR) * Math.sin(elR))};
        float[] eAz = {(float) -Math.cos(azR), 0f, (float) -Math.sin(azR)};
        float st = (float) Math.sin(tiltRad);
        float ct = (float) Math.cos(tiltRad);
        float[] intended = {st * eAz[0] + ct * eUp[0], st * eAz[1] + ct * eUp[1], st * eAz[2] + ct * eUp[2]};
        float along = axis[0] * head[0] + axis[1] * head[1] + axis[2] * head[2];
        // The tail axis is projected onto the plane tangent at the head, so only its bearing is
        // compared.
        float[] drawn = {axis[0] - along * head[0], axis[1] - along * head[1], axis[2] - along * head[2]};
        float drawnLength = (float) Math.sqrt(drawn[0] * drawn[0] + drawn[1] * drawn[1] + drawn[2] * drawn[2]);
        float cos = (drawn[0] * intended[0] + drawn[1] * intended[1] + drawn[2] * intended[2])
                / Math.max(1e-6f, drawnLength);
        float bearingError = (float) Math.toDegrees(Math.acos(Math.max(-1f, Math.min(1f, cos))));
        float widthDot = axis[0] * side[0] + axis[1] * side[1] + axis[2] * side[2];
        // Width is the angle between the tail points at (10, 0) and (10, 2).
        float width = (float) Math.toDegrees(Math.acos(Math.max(-1f, Math.min(1f, widthDot))));
        return new float[]{bearingError, width};
    }

    private static float[] unitVector(float az, float el) {
        double azR = Math.toRadians(az), elR = Math.toRadians(el);
        return new float[]{(float) (-Math.sin(azR) * Math.cos(elR)), (float) Math.sin(elR), (float) (Math.cos(azR) * Math.cos(elR))};
    }

    private void clearTransientSkyState() {
        // Queued spawns are dropped too, so requests made before a jump never appear after it.
        // Seeds and comet phase are left alone; the next spawn overwrites them.
        PENDING.clear();
        stars.clear();
        processions.clear();
        auroraHoldTicks = 0;
        auroraVisibility = 0f;
        cometHoldTicks = 0;
        cometVisibility = 0f;
        boomShake = 0f;
    }

    /** Adds a star, dropping the oldest once more than MAX_ACTIVE are live. */
    private void addStar(Star star) {
        stars.add(star);
        if (stars.size() > MAX_ACTIVE) {
            stars.remove(0);
        }
    }

    @SubscribeEvent
    public void onFOVUpdate(FOVUpdateEvent event) {
        if (boomShake <= 0f) {
            return;
        }
        // Squaring makes the shake fall off faster than the decay. Example: boomShake 0.5 sways
        // the FOV by at most 2%.
        float strength = boomShake * boomShake;
        float sway = (float) Math.sin(frameRenderTime * 2.25);
        event.newfov *= 1f + strength * 0.08f * sway;
    }

    /**
     * LOWEST priority lets this handler see newfov after the other handlers, including the shake
     * above, have changed it.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public void onFOVTarget(FOVUpdateEvent event) {
        // Each event moves halfway toward the new value, clamped to 0.1-1.5.
        fovModifierEased = fovModifierEased + (event.newfov - fovModifierEased) * 0.500f;
        if (fovModifierEased > 1.5f) {
            fovModifierEased = 1.5f;
        }
        if (fovModifierEased < 0.1f) {
            fovModifierEased = 0.1f;
        }
    }

    @SubscribeEvent
    public void onRenderWorldLast(RenderWorldLastEvent event) {
        // While the Distant Horizons hook is active, the sky pass has already run before that
        // pass, so only the late overlays are drawn here.
        if (distantHorizonsRenderHookActive) {
            renderDistantHorizonsLateOverlays();
            return;
        }
        renderSkyPass(event.partialTicks, true);
    }

    /** Called before the Distant Horizons pass; the late overlays are drawn afterwards. */
    public void btb$renderBeforeDistantHorizons(float partialTicks) {
        distantHorizonsRenderHookActive = true;
        // The flag is reset for each frame before the early pass runs.
        distantHorizonsLateOverlaysPending = false;
        renderSkyPass(partialTicks, false);
    }

    /** Once per frame, compute the unit view-forward vector and the cosine of
     *  the camera view cone (diagonal half-angle plus an 8 deg margin). */
    private static void computeViewCone(Minecraft mc, float partialTicks) {
        Entity camera = mc.field_71451_h;
        // A zero height would make the aspect ratio divide by zero.
        if (camera == null || mc.field_71440_d <= 0) {
            frameCullCos = -1f; // conservative: all in
            return;
        }
        float yaw = camera.field_70126_B + (camera.field_70177_z - camera.field_70126_B) * partialTicks;
        float pitch = camera.field_70127_C + (camera.field_70125_A - camera.field_70127_C) * partialTicks;
        double yRad = Math.toRadians(yaw);
        double pRad = Math.toRadians(pitch);
        float cosPitch = (float) Math.cos(pRad);
        float fx = (float) -Math.sin(yRad) * cosPitch;
        float fy = (float) -Math.sin(pRad);
        float fz = (float) Math.cos(yRad) * cosPitch;
        // Front-facing third-person view looks the opposite way.
        if (mc.field_71474_y.field_74320_O == 2) {
            fx = -fx;
            fy = -fy;
            fz = -fz;
        }
        frameLookX = fx;
        frameLookY = fy;
        frameLookZ = fz;
        double aspect = (double) mc.field_71443_c / mc.field_71440_d;
        // A scale of at least 1.25 widens the cone beyond the set FOV, as a margin.
        float fovScale = Math.max(1.25f, fovModifierEased + 0.1f);
        double vHalfFov = Math.toRadians(Math.min(170f, mc.field_71474_y.field_74334_X * fovScale) * 0.5);
        // Diagonal half-angle: tan(diag) = tan(vHalf) * sqrt(1 + aspect^2). Example: FOV 70 scaled
        // to 87.5 at 16:9 gives about 62.9 deg, plus 8 is 70.9, for a cosine of about 0.33. At 90
        // deg or more the cone covers a hemisphere, so culling is turned off.
        double diagHalf = Math.atan(Math.tan(vHalfFov) * Math.sqrt(1 + aspect * aspect)) + Math.toRadians(8.0);
        frameCullCos = diagHalf >= Math.toRadians(90.0) ? -1f : (float) Math.cos(diagHalf);
    }

    /**
     * Expects a unit direction; the test is a plain angle check against the view vector.
     */
    private static boolean inViewCone(float x, float y, float z) {
        return x * frameLookX + y * frameLookY + z * frameLookZ >= frameCullCos;
    }

    /**
     * Charges the time since the previous lap call to this slot.
     */
    private static void lap(int slot) {
        long nowNanos = System.nanoTime();
        LAP_NANOS[slot] += nowNanos - lapStarted;
        lapStarted = nowNanos;
    }

    /** Average ms per frame spent in each phase of the sky pass. */
    public static String lapStatsForTest() {
        StringBuilder out = new StringBuilder("laps setup/background/stars/moon+comet+polaris/figures/meteors:");
        for (long ns : LAP_NANOS) {
            // Each figure is averaged per frame; with no frames recorded it reports 0.
            out.append(String.format(Locale.ROOT, " %.3f", passFrames == 0 ? 0.0 : (double) ns / passFrames / 1_000_000));
        }
        return out.append(" ms").toString();
    }

    /** Average and max cost of the sky pass, milky way rebuilds, name lookups and star fields since the last reset. */
    public static String passStatsForTest() {
        return String.format(Locale.ROOT,
                "sky pass avg %.2f ms, max %.2f ms over %d frames; milky way rebuild avg %.2f ms, max %.2f ms over %d; name lookup avg %.2f ms, max %.2f ms over %d; star field loop avg %.3f ms, draw avg %.3f ms, %.0f stars drawn over %d",
                passFrames == 0 ? 0.0 : (double) passNanosTotal / passFrames / 1_000_000, passNanosMax / 1_000_000.0, passFrames,
                mwRebuilds == 0 ? 0.0 : (double) mwRebuildNanosTotal / mwRebuilds / 1_000_000, mwRebuildNanosMax / 1_000_000.0, mwRebuilds,
                identifyCalls == 0 ? 0.0 : (double) identifyNanosTotal / identifyCalls / 1_000_000, identifyNanosMax / 1_000_000.0, identifyCalls,
                starFields == 0 ? 0.0 : (double) starLoopNanosTotal / starFields / 1_000_000,
                starFields == 0 ? 0.0 : (double) starDrawNanosTotal / starFields / 1_000_000,
                starFields == 0 ? 0.0 : (double) starsDrawnTotal / starFields,
                starFields);
    }

    public static void resetPassStatsForTest() {
        Arrays.fill(LAP_NANOS, 0L);
        starLoopNanosTotal = starDrawNanosTotal = starsDrawnTotal = 0;
        starFields = 0;
        passNanosTotal = passNanosMax = mwRebuildNanosTotal = mwRebuildNanosMax = identifyNanosTotal = identifyNanosMax = 0;
        passFrames = mwRebuilds = identifyCalls = 0;
    }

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
        siriusA *= moonWeight(MAG_SIRIUS, moonFull);
        arcturusA *= moonWeight(MAG_ARCTURUS, moonFull);
        vegaA *= moonWeight(MAG_VEGA, moonFull);
        altairA *= moonWeight(MAG_ALTAIR, moonFull);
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
            siriusA *= weatherWeight(MAG_SIRIUS, bodyAltAzElevation(sunTheta + planetDelta(worldTime, YEAR_DAYS, SIRIUS_PHASE0), SIRIUS_CULM));
            arcturusA *= weatherWeight(MAG_ARCTURUS, bodyAltAzElevation(sunTheta + planetDelta(worldTime, YEAR_DAYS, ARCTURUS_PHASE0), ARCTURUS_CULM));
            vegaA *= weatherWeight(MAG_VEGA, bodyAltAzElevation(sunTheta + planetDelta(worldTime, YEAR_DAYS, VEGA_PHASE0), VEGA_CULM));
            altairA *= weatherWeight(MAG_ALTAIR, bodyAltAzElevation(sunTheta + planetDelta(worldTime, YEAR_DAYS, ALTAIR_PHASE0), ALTAIR_CULM));
            spicaA *= weatherWeight(spicaMagnitude(worldTime), bodyAltAzElevation(sunTheta + planetDelta(worldTime, YEAR_DAYS, SPICA_PHASE0), SPICA_CULM));
            antaresA *= weatherWeight(antaresMagnitude(worldTime), bodyAltAzElevation(sunTheta + planetDelta(worldTime, YEAR_DAYS, ANTARES_PHASE0), ANTARES_CULM));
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
            if (star.type != TYPE_SUPERBOLIDE) continue;
            // Ticks since the star reached its lifetime, with partial ticks added so the fade is
            // smooth between ticks. Below zero the burst has not happened yet.
            float boomAge = star.age + frameGeometryPartialTicks - star.lifetime;
            float window = star.flashTicks + SUPERBOLIDE_AFTERLIGHT_TICKS;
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

    private void renderMilkyWay(float partialTicks, float moonFull) {
        World world = Minecraft.func_71410_x().field_71441_e;
        if (world.field_73011_w.field_76574_g != 0) return;
        long worldTime = world.func_72820_D();

        float night = SkyVisibility.diffuseTwilight(frameSunElevation);
        if (night <= 0.0F) return;
        float vis = night * moonWeight(5.5F, moonFull) * diffuseSkyWeatherWeight(frameRain);
        if (vis <= 0.01F) return;

        float phi = siderealPhi(worldTime, partialTicks);

        // Galactic plane as a great circle around the galactic pole direction g.
        float[] g = renderVecScratch;
        // g aliases renderVecScratch and has to stay unchanged until the rebuild loop has finished
        // reading it.
        dipperVecInto(62.87175F, 26.93F + phi, 0.0F, POLE_VEC, POLE_E1, POLE_E2, g);

        // Orthonormal basis (a, b) spanning the galactic plane.
        float ax = g[1] * POLE_VEC[2] - g[2] * POLE_VEC[1];
        float ay = g[2] * POLE_VEC[0] - g[0] * POLE_VEC[2];
        float az = g[0] * POLE_VEC[1] - g[1] * POLE_VEC[0];
        // al is 0 when g is parallel to POLE_VEC. The divisions below then yield NaN axes.
        float al = (float) Math.sqrt(ax * ax + ay * ay + az * az);
        ax /= al;
        ay /= al;
        az /= al;
        // b = g × a is perpendicular to both g and a. It has unit length whenever g does.
        float bx = g[1] * az - g[2] * ay;
        float by = g[2] * ax - g[0] * az;
        float bz = g[0] * ay - g[1] * ax;

        float baseAlpha = 0.13F * vis;
        // Seasonal brightness variation over a 365-day year.
        int doy = (int) ((worldTime / 24000L) % 365L);
        // The factor runs from 0.5 to 1.0. It is 0.75 at doy 80 and peaks near doy 171.
        baseAlpha *= 0.75F + 0.25F * (float) Math.sin(2.0 * Math.PI * (doy - 80) / 365.0);

        // Rebuild the projected vertices only when the world time or sun/moon setting changes.
        if (mwCt == null) buildMilkyWayCache();
        final int stride = MW_NL + 1;
        // mwCacheWorldTime starts at Long.MIN_VALUE, so the first call always rebuilds. Within one
        // world tick the vertices keep the phi computed from partialTicks at the frame that
        // rebuilt them.
        if (worldTime != mwCacheWorldTime || frameSunMoonEnabled != mwCacheSunMoon) {
            mwCacheWorldTime = worldTime;
            mwCacheSunMoon = frameSunMoonEnabled;
            long rebuildStarted = System.nanoTime();
            float[] apparentVertex = renderAltAzScratch;
            for (int i = 0; i <= MW_NL; i++) {
                float ct = mwCt[i];
                float st = mwSt[i];
                float px = ax * ct + bx * st;
                float py = ay * ct + by * st;
                float pz = az * ct + bz * st;
                for (int row = 0; row <= MW_B; row++) {
                    float cd = mwCd[i][row];
                    float sd = mwSd[i][row];
                    float vx = px * cd + g[0] * sd;
                    float vy = py * cd + g[1] * sd;
                    float vz = pz * cd + g[2] * sd;
                    // Vertices are stored row by row with stride MW_NL + 1 = 129, giving 65 rows
                    // of 129.
                    int index = row * stride + i;
                    mwVertexVisibility[index] = diffuseSkyVertexInto(vx, vy, vz, 10.0F, apparentVertex);
                    mwVertexX[index] = apparentVertex[0];
                    mwVertexY[index] = apparentVertex[1];
                    mwVertexZ[index] = apparentVertex[2];
                }
            }
            long rebuildCost = System.nanoTime() - rebuildStarted;
            mwRebuildNanosTotal += rebuildCost;
            ++mwRebuilds;
            if (rebuildCost > mwRebuildNanosMax) mwRebuildNanosMax = rebuildCost;
        }

        // Additive blending.
        GL11.glBlendFunc(770 /* GL_SRC_ALPHA */, 1 /* GL_ONE */);

        // The flag is set only after enable returns, so disable never pops a texture matrix that
        // was not pushed.
        boolean ditherEnabled = false;
        try {
            bindMilkyWayDitherTextures();
            enableMilkyWayDither();
            ditherEnabled = true;

            boolean previousEdgeDither = false;
            for (int band = 0; band < MW_B; band++) {
                // The four outermost bands on each side use the edge dither texture.
                boolean edgeDither = band < 4 || band >= MW_B - 4;
                // The first band always selects, so both the texture and the alpha combine mode
                // are set explicitly. With 64 bands, rows 0–3 and 60–63 use the edge texture,
                // giving two switches after that.
                if (band == 0 || edgeDither != previousEdgeDither) {
                    selectMilkyWayDitherTexture(edgeDither);
                    previousEdgeDither = edgeDither;
                }

                // Emit strips only over columns that are visible and in view.
                boolean inStrip = false;
                int lastEmitted = -1;
                for (int i = 0; i <= MW_NL; i++) {
                    boolean needed = milkyWayColumnVisible(band, i, stride);
                    // Column i is emitted when it or column i-1 is visible, so the quad to the
                    // right of every visible column is drawn.
                    boolean previousNeeded = i > 0 && milkyWayColumnVisible(band, i - 1, stride);
                    if (!needed && !previousNeeded) {
                        if (inStrip) {
                            GL11.glEnd();
                            inStrip = false;
                        }
                        continue;
                    }
                    if (!inStrip) {
                        GL11.glBegin(8 /* GL_QUAD_STRIP */);
                        inStrip = true;
                        // When a strip opens at a visible column, this back-fills column i-1 so
                        // the quad to its left is drawn too. The lastEmitted check prevents
                        // emitting the same column twice.
                        if (i > 0 && lastEmitted != i - 1) {
                            emitMilkyWayColumn(band, i - 1, stride, baseAlpha, edgeDither);
                        }
                    }
                    emitMilkyWayColumn(band, i, stride, baseAlpha, edgeDither);
                    lastEmitted = i;
                }
                // Closes any strip still open when the band ends, so glBegin and glEnd stay
                // paired.
                if (inStrip) GL11.glEnd();
            }
        } finally {
            if (ditherEnabled) disableMilkyWayDither();
        }
    }

    private boolean milkyWayColumnVisible(int band, int column, int stride) {
        int lower = band * stride + column;
        int upper = lower + stride;
        // A column counts as visible when either its lower or upper vertex is lit and in view.
        return mwVertexVisibility[lower] > 0.0F && milkyWayVertexInView(lower)
                || mwVertexVisibility[upper] > 0.0F && milkyWayVertexInView(upper);
    }

    private boolean milkyWayVertexInView(int index) {
        // The threshold scales frameCullCos by AG_RADIUS. The test therefore compares the vertex's
        // length along the look direction with that scaled radius.
        return mwVertexX[index] * frameLookX
                + mwVertexY[index] * frameLookY
                + mwVertexZ[index] * frameLookZ
                >= frameCullCos * AG_RADIUS;
    }

    private void emitMilkyWayColumn(
            int band,
            int column,
            int stride,
            float baseAlpha,
            boolean edgeDither) {
        float cr = mwCr[column];
        float cg = mwCg[column];
        float cb = mwCb[column];
        float bright = mwBright[column];
        for (int rr = band; rr <= band + 1; rr++) {
            int index = rr * stride + column;
            float a = baseAlpha * bright * mwBell[rr] * mwVertexVisibility[index];
            // Edge bands combine alpha with MODULATE against uniform noise whose mean is about
            // 0.5, which roughly halves the alpha on average. Doubling it keeps the edge bands'
            // average brightness in line with the ADD_SIGNED bands.
            if (edgeDither) a *= 2.0F;
            if (a <= 0.0F) {
                // Black RGB makes sure these vertices add no light. Under ADD_SIGNED, a zero
                // primary alpha can still come out slightly positive, up to about 1.5/255, but RGB
                // × texture stays 0.
                GL11.glColor4f(0.0F, 0.0F, 0.0F, 0.0F);
            } else {
                GL11.glColor4f(cr, cg, cb, a);
            }
            GL11.glVertex3f(mwVertexX[index], mwVertexY[index], mwVertexZ[index]);
        }
    }

    private static void bindMilkyWayDitherTextures() {
        Minecraft mc = Minecraft.func_71410_x();
        // Binding and texenv setup both affect unit 0.
        GL13.glActiveTexture(GL13.GL_TEXTURE0);

        if (milkyDitherNoiseTexture == null) {
            DynamicTexture texture = new DynamicTexture(256, 256);
            int[] pixels = texture.func_110565_c();
            for (int y = 0; y < 256; y++) {
                for (int x = 0; x < 256; x++) {
                    // Noise around a mid-grey alpha code, stochastically rounded to a byte.
                    double signal = (milkyDitherNoise(x, y, 0) - 0.5) * 2.0 * 1.5;
                    double desiredAlphaCode = 127.5 + signal;
                    int alpha = (int) Math.floor(desiredAlphaCode);
                    // Stochastic rounding: a desired code of 128.3 becomes 128 or, with
                    // probability about 0.3, 129. This keeps the mean equal to the desired value.
                    if (milkyDitherNoise(x, y, 1) < desiredAlphaCode - alpha) ++alpha;
                    // White RGB leaves colour unchanged under the RGB MODULATE combine.
                    pixels[y * 256 + x] = (alpha << 24) | 0x00FFFFFF;
                }
            }
            texture.func_110564_a();
            milkyDitherNoiseTexture = mc.func_110434_K().func_110578_a("btb_milky_dither_noise", texture);
            // The texture must be bound before the filter and wrap parameters are set, since they
            // apply to the bound texture.
            mc.func_110434_K().func_110577_a(milkyDitherNoiseTexture);
            // NEAREST keeps each dither texel distinct. REPEAT tiles the pattern across the
            // screen-space coordinates.
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL11.GL_REPEAT);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL11.GL_REPEAT);
        } else {
            mc.func_110434_K().func_110577_a(milkyDitherNoiseTexture);
        }

        if (milkyDitherEdgeTexture == null) {
            DynamicTexture texture = new DynamicTexture(256, 256);
            int[] pixels = texture.func_110565_c();
            for (int y = 0; y < 256; y++)
                for (int x = 0; x < 256; x++) {
                    // Uniform noise over the full alpha range.
                    int alpha = Math.min(255, (int) (milkyDitherNoise(x, y, 2) * 256.0));
                    pixels[y * 256 + x] = (alpha << 24) | 0x00FFFFFF;
                }
            texture.func_110564_a();
            milkyDitherEdgeTexture = mc.func_110434_K().func_110578_a("btb_milky_dither_edge", texture);
            mc.func_110434_K().func_110577_a(milkyDitherEdgeTexture);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL11.GL_REPEAT);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL11.GL_REPEAT);
        }

        // Leave the noise texture bound; the band loop rebinds only when edge dithering changes.
        mc.func_110434_K().func_110577_a(milkyDitherNoiseTexture);
    }

    private static double milkyDitherNoise(int x, int y, int salt) {
        // This is a fract-of-fract hash of the pixel coordinates, with a result in [0, 1). The
        // salt shifts x by 37 and y by 91 per step, so salts 0, 1 and 2 give different patterns.
        double value = 0.06711056 * (x + salt * 37) + 0.00583715 * (y + salt * 91);
        value -= Math.floor(value);
        value *= 52.9829189;
        return value - Math.floor(value);
    }

    private static FloatBuffer texGenPlane(float x, float y) {
        FloatBuffer plane = BufferUtils.createFloatBuffer(4);
        // Flipping leaves position 0 and limit 4, so GL reads exactly the four plane coefficients.
        plane.put(x).put(y).put(0.0F).put(0.0F).flip();
        return plane;
    }

    private static void enableMilkyWayDither() {
        // RGB = primary colour * texture; alpha = primary alpha + texture alpha - 0.5.
        GL13.glActiveTexture(GL13.GL_TEXTURE0);
        GL11.glTexEnvi(GL11.GL_TEXTURE_ENV, GL11.GL_TEXTURE_ENV_MODE, GL13.GL_COMBINE);
        GL11.glTexEnvi(GL11.GL_TEXTURE_ENV, GL13.GL_COMBINE_RGB, GL11.GL_MODULATE);
        GL11.glTexEnvi(GL11.GL_TEXTURE_ENV, GL13.GL_SOURCE0_RGB, GL13.GL_PRIMARY_COLOR);
        GL11.glTexEnvi(GL11.GL_TEXTURE_ENV, GL13.GL_SOURCE1_RGB, GL11.GL_TEXTURE);
        GL11.glTexEnvi(GL11.GL_TEXTURE_ENV, GL13.GL_OPERAND0_RGB, GL11.GL_SRC_COLOR);
        GL11.glTexEnvi(GL11.GL_TEXTURE_ENV, GL13.GL_OPERAND1_RGB, GL11.GL_SRC_COLOR);
        GL11.glTexEnvi(GL11.GL_TEXTURE_ENV, GL13.GL_COMBINE_ALPHA, GL13.GL_ADD_SIGNED);
        GL11.glTexEnvi(GL11.GL_TEXTURE_ENV, GL13.GL_SOURCE0_ALPHA, GL13.GL_PRIMARY_COLOR);
        GL11.glTexEnvi(GL11.GL_TEXTURE_ENV, GL13.GL_SOURCE1_ALPHA, GL11.GL_TEXTURE);
        GL11.glTexEnvi(GL11.GL_TEXTURE_ENV, GL13.GL_OPERAND0_ALPHA, GL11.GL_SRC_ALPHA);
        GL11.glTexEnvi(GL11.GL_TEXTURE_ENV, GL13.GL_OPERAND1_ALPHA, GL11.GL_SRC_ALPHA);
        GL11.glTexEnvf(GL11.GL_TEXTURE_ENV, GL13.GL_RGB_SCALE, 1.0F);
        GL11.glTexEnvf(GL11.GL_TEXTURE_ENV, GL11.GL_ALPHA_SCALE, 1.0F);

        GL11.glEnable(GL11.GL_TEXTURE_2D);

        // Eye-linear texgen with identity modelview so the dither is fixed in screen space.
        GL11.glMatrixMode(GL11.GL_TEXTURE);
        GL11.glPushMatrix();
        boolean texgenReady = false;
        try {
            GL11.glLoadIdentity();
            // glTexGen transforms eye planes by the inverse of the current modelview. Loading
            // identity here makes the planes act directly in eye space, which keeps the dither
            // pattern fixed to the screen.
            GL11.glMatrixMode(GL11.GL_MODELVIEW);
            GL11.glPushMatrix();
            try {
                GL11.glLoadIdentity();
                GL11.glTexGeni(GL11.GL_S, GL11.GL_TEXTURE_GEN_MODE, GL11.GL_EYE_LINEAR);
                GL11.glTexGeni(GL11.GL_T, GL11.GL_TEXTURE_GEN_MODE, GL11.GL_EYE_LINEAR);
                // The plane buffers are shared statics. Resetting their position means each upload
                // reads all four floats from the start.
                MILKY_DITHER_S_PLANE.position(0);
                MILKY_DITHER_T_PLANE.position(0);
                GL11.glTexGen(GL11.GL_S, GL11.GL_EYE_PLANE, MILKY_DITHER_S_PLANE);
                GL11.glTexGen(GL11.GL_T, GL11.GL_EYE_PLANE, MILKY_DITHER_T_PLANE);
            } finally {
                GL11.glPopMatrix();
            }
            GL11.glEnable(GL11.GL_TEXTURE_GEN_S);
            GL11.glEnable(GL11.GL_TEXTURE_GEN_T);
            texgenReady = true;
        } finally {
            if (!texgenReady) {
                // Undo the partial setup on failure.
                GL11.glDisable(GL11.GL_TEXTURE_GEN_S);
                GL11.glDisable(GL11.GL_TEXTURE_GEN_T);
                GL11.glMatrixMode(GL11.GL_TEXTURE);
                GL11.glPopMatrix();
                GL11.glMatrixMode(GL11.GL_MODELVIEW);
                GL11.glDisable(GL11.GL_TEXTURE_2D);
            }
        }
    }

    private static void selectMilkyWayDitherTexture(boolean edge) {
        Minecraft.func_71410_x().func_110434_K().func_110577_a(edge ? milkyDitherEdgeTexture
                : milkyDitherNoiseTexture);
        // Switching textures also switches the alpha combine: MODULATE for edge bands, ADD_SIGNED
        // for the rest.
        GL11.glTexEnvi(GL11.GL_TEXTURE_ENV, GL13.GL_COMBINE_ALPHA,
                edge ? GL11.GL_MODULATE : GL13.GL_ADD_SIGNED);
    }

    private static void disableMilkyWayDither() {
        GL13.glActiveTexture(GL13.GL_TEXTURE0);
        // Only the env mode is reset. The combine sub-settings remain set but have no effect under
        // MODULATE.
        GL11.glTexEnvi(GL11.GL_TEXTURE_ENV, GL11.GL_TEXTURE_ENV_MODE, GL11.GL_MODULATE);
        GL11.glDisable(GL11.GL_TEXTURE_GEN_S);
        GL11.glDisable(GL11.GL_TEXTURE_GEN_T);
        GL11.glMatrixMode(GL11.GL_TEXTURE);
        GL11.glPopMatrix();
        GL11.glMatrixMode(GL11.GL_MODELVIEW);
        GL11.glDisable(GL11.GL_TEXTURE_2D);
    }

    private static float wrapToPi(float radians) {
        // Java % keeps the dividend's sign, so the remainder lies in (-2π, 2π) before folding. For
        // example, 4 rad becomes 4 − 2π ≈ -2.28.
        float wrapped = radians % (float) (2.0 * Math.PI);
        if (wrapped > Math.PI) wrapped -= (float) (2.0 * Math.PI);
        if (wrapped < -Math.PI) wrapped += (float) (2.0 * Math.PI);
        return wrapped;
    }

    /**
     * Builds the static Milky Way inputs once: per-column longitude trig, brightness and colour,
     * the row bell weights, and per-column cos/sin offsets across the band.
     */
    private static void buildMilkyWayCache() {
        mwCt = new float[MW_NL + 1];
        mwSt = new float[MW_NL + 1];
        mwBright = new float[MW_NL + 1];
        mwCr = new float[MW_NL + 1];
        mwCg = new float[MW_NL + 1];
        mwCb = new float[MW_NL + 1];
        mwBell = new float[MW_B + 1];
        mwCd = new float[MW_NL + 1][MW_B + 1];
        mwSd = new float[MW_NL + 1][MW_B + 1];
        int vertexCount = (MW_NL + 1) * (MW_B + 1);
        mwVertexX = new float[vertexCount];
        mwVertexY = new float[vertexCount];
        mwVertexZ = new float[vertexCount];
        mwVertexVisibility = new float[vertexCount];

        final float halfW = (float) Math.toRadians(11.0);

        for (int r = 0; r <= MW_B; r++) {
            // The literal 64 equals MW_B, and frac spans -1 to 1 only while they match. bell =
            // cos² is 0 at rows 0 and 64 and 1 at row 32.
            float frac = -1.0F + 2.0F * r / 64;
            float bell = (float) Math.cos(frac * Math.PI * 0.5);
            mwBell[r] = bell * bell;
        }
        for (int i = 0; i <= MW_NL; i++) {
            float t = (float) (i * Math.PI * 2.0 / MW_NL);
            mwCt[i] = (float) Math.cos(t);
            mwSt[i] = (float) Math.sin(t);

            // Brightness varies along the band as a sum of sines.
            float bright = 0.42F + 0.40F * (float) Math.sin(3.0 * t + 0.7)
                    + 0.24F * (float) Math.sin(7.0 * t + 2.3)
                    + 0.12F * (float) Math.sin(13.0 * t + 1.1);
            bright = Math.max(0.05F, bright);

            // Bright central bump.
            float centerBump = (float) Math.exp(3.0 * (Math.cos(t - 2.56682F) - 1.0));
            bright *= 1.0F + 1.7F * centerBump;

            // Dark rift: a Gaussian dip in brightness.
            float fromRift = wrapToPi(t - 3.26682F);
            float riftT = fromRift / 0.72F;
            // At the rift centre brightness drops to 0.42×. At 0.72 rad away, rift = exp(-2) ≈
            // 0.135, giving about 0.92×.
            float rift = (float) Math.exp(-2.0 * riftT * riftT);
            bright *= 1.0F - 0.58F * rift;
            bright = Math.max(0.04F, bright);
            mwBright[i] = bright;

            // Brighter columns are tinted warmer.
            float coreness = Math.max(0.0F, bright - 0.55F);
            mwCr[i] = Math.min(1.0F, 0.80F + 0.30F * coreness);
            mwCg[i] = 0.84F + 0.06F * coreness;
            mwCb[i] = 0.98F - 0.20F * coreness;

            // The half-width varies between 0.85 and 1.15 of 11 degrees (9.35 to 12.65 degrees),
            // then grows by up to 1.45× at the central bump.
            float localHalfW = halfW * (0.85F + 0.3F * (0.5F + 0.5F * (float) Math.sin(2.0 * t + 1.5)));
            localHalfW *= 1.0F + 0.45F * centerBump; // wider near the central bump

            for (int r = 0; r <= MW_B; r++) {
                // The same 64-for-MW_B pairing applies here.
                float frac = -1.0F + 2.0F * r / 64;
                // A vertex built as p·cos d + g·sin d lies d radians off the galactic plane.
                float d = localHalfW * frac;
                mwCd[i][r] = (float) Math.cos(d);
                mwSd[i][r] = (float) Math.sin(d);
            }
        }
    }

    // ========================================================================
    //  Night airglow
    // ========================================================================

    /**
     * A faint blue-grey dome from just below the horizon up to the zenith, brightened by
     * moonlight and faded by twilight and weather.
     */
    private void renderNightAirglow(float moonFull) {
        float twilight = SkyVisibility.diffuseTwilight(frameSunElevation);
        if (twilight <= 0.0F) return;
        float visibility = twilight * diffuseSkyWeatherWeight(frameRain);
        if (visibility <= 0.004F) return;

        // moonLift ranges from 1.0 with no moon to 3.4 with a full moon.
        float moonLift = 1.0F + 2.4F * moonFull * moonFull;

        if (airglowVertices == null) buildAirglowCache();
        int rows = 10;
        int bands = rows + 1;

        // Additive blending.
        GL11.glBlendFunc(770 /* GL_SRC_ALPHA */, 1 /* GL_ONE */);
        for (int row = 0; row < rows; row++) {
            GL11.glBegin(8 /* GL_QUAD_STRIP */);
            for (int column = 0; column <= AG_AZ; column++) {
                for (int band = row; band <= row + 1; band++) {
                    float alpha = airglowBandAlpha[band] * visibility * moonLift;
                    GL11.glColor4f(0.56F, 0.64F, 0.76F, alpha);
                    int v = (column * bands + band) * 3;
                    GL11.glVertex3f(airglowVertices[v], airglowVertices[v + 1], airglowVertices[v + 2]);
                }
            }
            GL11.glEnd();
        }
    }

    private static void buildAirglowCache() {
        int bands = 11;
        float[] vertices = new float[(AG_AZ + 1) * bands * 3];
        float[] bandAlpha = new float[bands];
        float[] bandElevation = new float[bands];

        // The lowest four bands ramp in below the horizon; the rest fade linearly toward the zenith.
        for (int band = 0; band < bands; band++) {
            if (band < 4) {
                float f = band / 4.0F;
                bandElevation[band] = AG_BOTTOM * (1.0F - f);
                bandAlpha[band] = 0.038F * f * f * (3.0F - 2.0F * f);
            } else {
                float t = (band - 4) / 6.0F;
                bandElevation[band] = t * AG_TOP;
                bandAlpha[band] = 0.038F + -0.025999999F * t;
            }
        }

        for (int column = 0; column <= AG_AZ; column++) {
            double azimuth = Math.PI * 2.0 * column / AG_AZ;
            float sinAz = (float) Math.sin(azimuth);
            float cosAz = (float) Math.cos(azimuth);
            for (int band = 0; band < bands; band++) {
                double elevation = Math.toRadians(bandElevation[band]);
                float cosEl = (float) Math.cos(elevation);
                float sinEl = (float) Math.sin(elevation);
                int v = (column * bands + band) * 3;
                // Azimuth 0 points along +z, and increasing azimuth turns toward -x.
                vertices[v] = -sinAz * cosEl * AG_RADIUS;
                vertices[v + 1] = sinEl * AG_RADIUS;
                vertices[v + 2] = cosAz * cosEl * AG_RADIUS;
            }
        }
        airglowBandAlpha = bandAlpha;
        // Assigned last because the render path tests only this field for null. Once it is set,
        // the band alphas are already in place.
        airglowVertices = vertices;
    }

    // ========================================================================
    //  Zodiacal light
    // ========================================================================

    /**
     * A faint tapering cone of light rising from the horizon on the Sun's side during twilight,
     * brightest at its base and centre line and fading toward its tip and edges.
     */
    private void renderZodiacalLight(float moonFull) {
        float tw = SkyVisibility.zodiacalTwilight(frameSunElevation);
        if (tw <= 0.0F) return;

        float vis = tw * moonWeight(5.0F, moonFull) * diffuseSkyWeatherWeight(frameRain);
        if (vis <= 0.01F) return;

        // The Sun lies opposite the moon direction; skip when its horizontal offset is too small.
        float sx = -frameMoonDirX;
        if (Math.abs(sx) < 0.05F) return;
        // Side of the sky on which the cone is drawn.
        float hx = sx > 0.0F ? 1.0F : -1.0F;

        float baseAlpha = 0.10F * vis;

        float[] apparentVertex = renderAltAzScratch;

        if (zodiacVertices == null) buildZodiacalCache();

        int bands = ZL_V + 1;
        GL11.glBlendFunc(770 /* GL_SRC_ALPHA */, 1 /* GL_ONE */);

        for (int row = 0; row < ZL_V; row++) {
            GL11.glBegin(8 /* GL_QUAD_STRIP */);
            for (int c = 0; c <= ZL_U; c++) {
                float sideFade = zodiacSideFade[c];
                for (int rr = row; rr <= row + 1; rr++) {
                    int v = (c * bands + rr) * 3;
                    float vx = hx * zodiacVertices[v];
                    float vy = zodiacVertices[v + 1];
                    float vz = zodiacVertices[v + 2];
                    // Visibility is computed per frame because the mirrored vertices change with
                    // the Sun's side.
                    float vertexVisibility = diffuseSkyVertexInto(vx, vy, vz, 5.0F, apparentVertex);
                    float oneMinusT = zodiacOneMinusT[rr];
                    // Alpha falls with (1 − t)² toward the tip and with the cosine side fade
                    // toward the edges.
                    float a = baseAlpha * oneMinusT * oneMinusT * sideFade * vertexVisibility;
                    GL11.glColor4f(1.0F, 0.95F, 0.85F, a);
                    GL11.glVertex3f(apparentVertex[0], apparentVertex[1], apparentVertex[2]);
                }
            }
            GL11.glEnd();
        }
    }

    private static void buildZodiacalCache() {
        int bands = ZL_V + 1;
        float[] vertices = new float[(ZL_U + 1) * bands * 3];
        float[] sideFade = new float[ZL_U + 1];
        float[] oneMinusT = new float[bands];
        for (int rr = 0; rr < bands; rr++) {
            float t = rr / (float) ZL_V;
            oneMinusT[rr] = 1.0F - t;
        }

        for (int c = 0; c <= ZL_U; c++) {
            float frac = -1.0F + 2.0F * c / ZL_U;
            sideFade[c] = (float) Math.cos(frac * Math.PI * 0.5);
            for (int rr = 0; rr < bands; rr++) {
                float t = rr / (float) ZL_V;
                // Elevation runs from 0 at the base to 60 degrees at the tip, while the half-width
                // narrows from 16 degrees to 0.
                float e = (float) Math.toRadians(t * 60.0F);
                float hw = (float) Math.toRadians(16.0F * (1.0F - t));

                float cx = (float) Math.cos(e);
                float cy = (float) Math.sin(e);

                // ez is the offset off the centre plane. Scaling x and y by sqrt(1 − ez²) keeps
                // each vertex at unit length.
                float ez = frac * (float) Math.sin(hw);
                float scale = (float) Math.sqrt(Math.max(0.0F, 1.0F - ez * ez));
                int v = (c * bands + rr) * 3;
                vertices[v] = cx * scale;
                vertices[v + 1] = cy * scale;
                vertices[v + 2] = ez;
            }
        }
        zodiacSideFade = sideFade;
        zodiacOneMinusT = oneMinusT;
        // Assigned last for the same reason: only zodiacVertices is checked before use.
        zodiacVertices = vertices;
    }

    private static ResourceLocation starSprite() {
        // Built once and then reused from the cached location.
        if (starSprite != null) return starSprite;
        DynamicTexture dt = new DynamicTexture(32, 32);
        int[] px = dt.func_110565_c();
        final int S = 32;
        for (int y = 0; y < S; y++) {
            for (int x = 0; x < S; x++) {
                double u = (x + 0.5) / S * 2 - 1;
                double v = (y + 0.5) / S * 2 - 1;
                double r = Math.sqrt(u * u + v * v);
                double a;
                if (r >= 1.0) {
                    a = 0;
                } else {
                    // Tiny bright core plus a soft clipped skirt.
                    double core = Math.exp(-(r * 2.1) * (r * 2.1));
                    double skirt = (1 - r) * (1 - r) * 0.45;
                    a = Math.min(1.0, core + skirt);
                }
                // Alpha goes in the top byte and RGB stays white, so the vertex colour sets the
                // tint.
                px[y * S + x] = ((int) Math.round(a * 255) << 24) | 0x00FFFFFF;
            }
        }
        dt.func_110564_a();
        starSprite = Minecraft.func_71410_x().func_110434_K().
                func_110578_a("btb_star", dt);
        return starSprite;
    }

    private static void buildBackgroundStars() {
        Random r = new Random(1541855109824239L);
        float[][] cat = new float[8149][12];
        for (int i = 0; i < cat.length; i++) {
            // Uniformly scatter over the sphere (area-preserving polar elevation).
            float polarDist = (float) Math.toDegrees(Math.acos(2 * r.nextDouble() - 1));
            float pa = r.nextFloat() * 360f;
            // Ranks are spread over the catalogue, starting after rank 47.
            float rank = 47f + ((float) i + r.nextFloat()) / cat.length * 8149f;
            float mag = backgroundMagnitudeForRank(rank);
            // Maps the starSize range [0.28, 0.84] onto [0, 1], giving 0.09°–0.17° sprites.
            // sizeWorld projects these to radius 300, where quads are drawn; 0.09° comes out ≈
            // 0.47.
            float pointSpread = (starSize(mag) - 0.28f) / 0.55999994f;
            float sizeDeg = 0.090f + 0.080f * pointSpread;
            float sizeWorld = 300f * (float) Math.tan(Math.toRadians(sizeDeg));
            float cr = 0.95f, cg = 0.97f, cb = 1.00f;
            float tint = r.nextFloat();
            if (tint < 0.10f) { cr = 0.78f; cg = 0.85f; cb = 1.00f; }
            else if (tint < 0.22f) { cr = 1.00f; cg = 0.91f; cb = 0.78f; }
            // Moves each channel 46% toward white; for example 0.78 becomes ≈ 0.881.
            cr += (1 - cr) * 0.46f; cg += (1 - cg) * 0.46f; cb += (1 - cb) * 0.46f;
            float saturation = colourSaturation(mag);
            cr = fadeToWhite(cr, saturation);
            cg = fadeToWhite(cg, saturation);
            cb = fadeToWhite(cb, saturation);
            double distRad = Math.toRadians(polarDist), paRad = Math.toRadians(pa);
            // Mag 0 gives 12°, and mag 6 or fainter gives 30°. Both the outer (cutoff + 4°) and
            // inner cosines are stored for backgroundHeliacal.
            float glareCutoff = Math.max(10f, Math.min(30f, 12f + 3f * mag));
            // Replaces the preallocated row with the 14-value layout documented on bgStars.
            cat[i] = new float[]{
                    polarDist, pa, mag, sizeWorld, cr, cg, cb,
                    (float) Math.cos(distRad), (float) Math.sin(distRad),
                    (float) Math.cos(paRad), (float) Math.sin(paRad),
                    magToAlpha(mag),
                    (float) Math.cos(Math.toRadians(glareCutoff + 4f)),
                    (float) Math.cos(Math.toRadians(glareCutoff))
            };
        }
        bgStars = cat;
    }

    private static float backgroundMagnitudeForRank(float rank) {
        // Ranks beyond the last cumulative count, and the final bin, both return magnitude 6.5.
        float boundedRank = Math.max(0f, Math.min(8195.999f, rank));
        int previous = 0;
        for (int bin = 0; bin < BG_MAG_CUMULATIVE.length; bin++) {
            int cumulative = BG_MAG_CUMULATIVE[bin];
            if (boundedRank >= cumulative) {
                previous = cumulative;
                continue;
            }
            // Interpolate linearly inside the 0.25-mag bin.
            int count = cumulative - previous;
            if (bin == BG_MAG_CUMULATIVE.length - 1) return 6.5f;
            // A bin with zero or one star uses its midpoint. Example: rank 60 in bin 3 (counts
            // 50→70) gives -1.5 + 3.5·0.25 = -0.625.
            float within = count <= 1 ? 0.5f : (boundedRank - previous) / count;
            return -1.5f + (bin + within) * 0.25f;
        }
        return 6.5f;
    }

    /** Perceived relative brightness on the Pogson scale, mapped to an alpha in [0.04, 0.9]. */
    private static float magToAlpha(float mag) {
        // Flux is relative to mag 2.5. Mag 2.5 gives flux 1, mapped 0.625, alpha ≈ 0.578. Mag 7.5
        // gives flux 0.01 and alpha ≈ 0.054.
        float flux = (float) Math.pow(10.0, -0.4 * (mag - 2.5f));
        float mapped = flux / (flux + 0.6f);
        return Math.max(0.04f, Math.min(0.90f, 0.04f + 0.86f * mapped));
    }

    /** Relative display size by magnitude: faint stars stay tiny, only the
     *  brightest field stars grow. */
    private static float starSize(float magnitude) {
        // Mag 5 gives 0.30; mag -1.5 would give 0.85 and is capped at 0.84.
        return Math.max(0.28f, Math.min(0.84f, 0.30f + 0.085f * (5f - magnitude)));
    }

    private static float colourSaturation(float magnitude) {
        // catalogue colour is fully saturated through mag 1.5, whitens by 3.5
        // and stays white through the faint catalogue tail.
        return 1f - smoothStep(1.5f, 3.5f, magnitude);
    }

    /** Keep a weighted amount of a display colour while reducing saturation. */
    private static float fadeToWhite(float channel, float saturation) {
        return channel + (1f - channel) * (1f - saturation);
    }

    /** Positive photon-gain factor → adjusted magnitude. */
    private static float magnitudeFromFactor(float catalogueMagnitude, float fluxFactor) {
        // A factor of 2 brightens by ≈ 0.75 mag. The 0.01 floor limits dimming to +5 mag.
        return catalogueMagnitude - 2.5f * (float) Math.log10(Math.max(0.01f, fluxFactor));
    }

    private void renderBackgroundStars(long worldTime, float moonFull, float partialTicks) {
        float vis = SkyVisibility.stellarTwilight(frameSunElevation, -1.5f);
        if (vis <= 0f) return;

        if (bgStars == null) buildBackgroundStars();

        // Rotate in sidereal time — the background is in the inertial frame,
        // the sun is not.
        float phi = siderealPhi(worldTime, partialTicks);
        double phiRad = Math.toRadians(phi);
        float cp = (float) Math.cos(phiRad), sp = (float) Math.sin(phiRad);

        // This scratch is shared with renderBodyAltAz. The star loop overwrites it, so a result
        // from renderBodyAltAz must not be kept across this call.
        float[] v = renderAltAzScratch;   // scratch reused by every star

        // Atmosphere lookup tables, shared by every star this frame.
        if (atmoRefraction == null) buildAtmosphereTables();

        // Twinkle is driven by render time at three unrelated rates so the
        // pattern does not visibly repeat; mod 2π keeps the sin() argument small.
        final double TWO_PI = 2 * Math.PI;
        final float twA = (float) ((frameRenderTime * 0.85f)  % TWO_PI);
        final float twB = (float) ((frameRenderTime * 1.73f)  % TWO_PI);
        final float twC = (float) ((frameRenderTime * 2.81f)  % TWO_PI);

        // Additive blend for the star sprites.
        GL11.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE);
        GL11.glEnable(GL11.GL_TEXTURE_2D);
        Minecraft.func_71410_x().func_110434_K().func_110577_a(starSprite());

        Tessellator tess = Tessellator.field_78398_a;
        // All stars go into one batch, so GL state must not change until the draw call.
        tess.func_78382_b();
        int drawn = 0;
        long tLoop = System.nanoTime();
        for (float[] s : bgStars) {
            // vector rotated about the pole — the star's trig terms are
            // precomputed, so only the sidereal rotation is applied here
            float cd = s[7], sd = s[8];
            // Angle addition gives cos/sin of (pa + phi) from the stored pa terms, with no trig
            // call per star.
            float ca = s[9] * cp - s[10] * sp, sa = s[10] * cp + s[9] * sp;
            // Direction = pole·cos(dist) + (E1·cos a + E2·sin a)·sin(dist), built on the
            // POLE_VEC/POLE_E1/POLE_E2 basis.
            float w = POLE_E1[0] * ca + POLE_E2[0] * sa;
            v[0] = POLE_VEC[0] * cd + w * sd;
            v[1] = POLE_VEC[1] * cd + (POLE_E1[1] * ca + POLE_E2[1] * sa) * sd;
            v[2] = POLE_VEC[2] * cd + (POLE_E1[2] * ca + POLE_E2[2] * sa) * sd;
            // fast reject below the horizon, then outside the view cone
            if (v[1] < 0) continue;
            if (!inViewCone(v[0], v[1], v[2])) continue;

            float mag = s[2];
            float aEarly = s[11] * SkyVisibility.stellarTwilight(frameSunElevation, mag)
                    * backgroundMoonWeight(mag, moonFull);
            // Stars are ordered from bright to faint, so once one is too faint
            // every following one is as well.
            if (aEarly * 1.25f <= 0.008f) break;

            // v[1] is already non-negative; the min(1) keeps float rounding from making sqrt(1 -
            // x) NaN inside fastAsinDegrees.
            float el = fastAsinDegrees(Math.min(1f, v[1]));
            // Tables hold 20 buckets per degree. Elevation 90° gives index 1800, which is pulled
            // back to 1799 with frac 1.0 so that atmoLookup's index + 1 stays inside the 1801
            // entries.
            float atmoPos = el * 20f;
            int atmoIndex = (int) atmoPos;
            if (atmoIndex >= 1800) atmoIndex = 1799;
            float atmoFrac = atmoPos - atmoIndex;

            // Lift the star to its refracted altitude, keeping a unit direction.
            float refraction = atmoLookup(atmoRefraction, atmoIndex, atmoFrac);
            float apparentEl = el + refraction;
            // When the star is lifted, the horizontal part is rescaled so v stays a unit vector
            // with y = sin(apparent altitude). Refraction is zero above 35°, so the near-zenith
            // zero-length case only takes the guarded branch.
            if (refraction > 0f) {
                float apparentSine = atmoLookup(atmoSinApparent, atmoIndex, atmoFrac);
                float horizontalLength = (float) Math.sqrt(v[0] * v[0] + v[2] * v[2]);
                float scale = horizontalLength > 1e-6f
                        ? (float) Math.sqrt(Math.max(0f, 1f - apparentSine * apparentSine)) / horizontalLength
                        : 0f;
                v[0] *= scale;
                v[1] = apparentSine;
                v[2] *= scale;
            }
            float apparentExtinction = atmoLookup(atmoExtinctionApparent, atmoIndex, atmoFrac);
            // Rejects before the heliacal, weather and occlusion factors are computed.
            if (aEarly * horizonVisibility(el) * apparentExtinction * 1.25f <= 0.007992f) continue;
            float a = aEarly * backgroundHeliacal(v[0], v[1], mag, s[12], s[13]);
            if (frameRain > 0f) a *= weatherWeightWithAirmass(mag, atmoLookup(atmoAirmass, atmoIndex, atmoFrac));
            a *= celestialOcclusionFromApparentDirection(v[0], v[1], false);

            // Atmospheric extinction and fast turbulent scintillation are both
            // driven by the refracted direction.
            a *= horizonVisibility(el) * apparentExtinction;
            a *= backgroundScintillation(atmoLookup(atmoAirmassApparent, atmoIndex, atmoFrac),
                    v[0] * -11f + v[2] * 7f + apparentEl * 0.17f, twA, twB, twC);

            if (a <= 0.008f) continue;
            float cr = s[4], cg = s[5], cb = s[6];
            if (apparentEl < 15f) {
                // reddening near the horizon — scattering kills the blue
                float u = (15f - Math.max(0, apparentEl)) / 15f;
                float red = (float) Math.pow(u, 2.2);
                cr += (1 - cr) * red; cg *= 1 - 0.5f * red; cb *= 1 - red;
            }
            // Quad tangent basis (e1, e2) perpendicular to v
            float upx = 0, upy = 1, upz = 0;
            // Close to the zenith, world up is nearly parallel to v and the cross product would
            // collapse, so the x axis is used as up instead.
            if (v[1] > 0.95f) { upx = 1; upy = 0; }
            float e1x = upy * v[2] - upz * v[1], e1y = upz * v[0] - upx * v[2], e1z = upx * v[1] - upy * v[0];
            float len = 1.0f / (float) Math.sqrt(e1x * e1x + e1y * e1y + e1z * e1z);
            e1x *= len; e1y *= len; e1z *= len;
            float e2x = v[1] * e1z - v[2] * e1y, e2y = v[2] * e1x - v[0] * e1z, e2z = v[0] * e1y - v[1] * e1x;

            float sz = s[3] * 1.6f;
            // Corners lie at centre ± e1 ± e2 scaled by sz, with texture coordinates spanning the
            // whole sprite.
            float cx = v[0] * 300f, cy = v[1] * 300f, cz = v[2] * 300f;
            tess.func_78369_a(cr, cg, cb, a);
            tess.func_78374_a(cx + (-e1x - e2x) * sz, cy + (-e1y - e2y) * sz, cz + (-e1z - e2z) * sz, 0, 0);
            tess.func_78374_a(cx + ( e1x - e2x) * sz, cy + ( e1y - e2y) * sz, cz + ( e1z - e2z) * sz, 1, 0);
            tess.func_78374_a(cx + ( e1x + e2x) * sz, cy + ( e1y + e2y) * sz, cz + ( e1z + e2z) * sz, 1, 1);
            tess.func_78374_a(cx + (-e1x + e2x) * sz, cy + (-e1y + e2y) * sz, cz + (-e1z + e2z) * sz, 0, 1);
            drawn++;
        }
        // Loop and draw times are accumulated separately across frames.
        long tDraw = System.nanoTime();
        tess.func_78381_a();
        long tEnd = System.nanoTime();
        starLoopNanosTotal += tDraw - tLoop;
        starDrawNanosTotal += tEnd - tDraw;
        starsDrawnTotal += drawn;
        starFields++;

        GL11.glDisable(GL11.GL_TEXTURE_2D);
    }

    /** Polynomial asin approximation in degrees for the star loop, for y in [0, 1]. */
    private static float fastAsinDegrees(float y) {
        double x = y;
        double p = -0.0012624911;
        p = p * x + 0.0066700901;
        p = p * x - 0.0170881256;
        p = p * x + 0.0308918810;
        p = p * x - 0.0501743046;
        p = p * x + 0.0889789874;
        p = p * x - 0.2145988016;
        p = p * x + 1.5707963050;
        // asin(x) = π/2 − sqrt(1−x)·p(x). x = 1 gives 90°, and x = 0 gives about 0°.
        return (float) Math.toDegrees(Math.PI / 2.0 - Math.sqrt(1.0 - x) * p);
    }

    private static void buildAtmosphereTables() {
        final int N = 1801;   // 0.05° steps from 0° through 90°
        float[] rf = new float[N];
        float[] sinAp = new float[N];
        float[] am = new float[N];
        float[] amAp = new float[N];
        float[] app = new float[N];
        for (int i = 0; i < N; i++) {
            float e = i / 20f;
            float ap = apparentElevation(e);
            rf[i] = ap - e;
            sinAp[i] = (float) Math.sin(Math.toRadians(ap));
            am[i] = airmass(e);
            // Apparent altitude is floored at 1° for this airmass.
            amAp[i] = airmass(Math.max(1f, ap));
            app[i] = lowAltitudeExtinction(ap);
        }
        // Same outputs indexed by y = sin(el), with y bins uniform in [0..1].
        final int NY = 4097;
        float[] yEl = new float[NY];
        float[] ySinAp = new float[NY];
        float[] yExt = new float[NY];
        for (int i = 0; i < NY; i++) {
            float yc = (float) i / (NY - 1);
            float e = (float) Math.toDegrees(Math.asin(yc));
            float ap = apparentElevation(e);
            yEl[i] = e;
            ySinAp[i] = (float) Math.sin(Math.toRadians(ap));
            yExt[i] = lowAltitudeExtinction(ap);
        }
        atmoYElevation = yEl;
        atmoYSinApparent = ySinAp;
        atmoYExtinction = yExt;
        atmoSinApparent = sinAp;
        atmoAirmass = am;
        atmoAirmassApparent = amAp;
        atmoExtinctionApparent = app;
        // The null check that triggers the build tests only atmoRefraction, so it is assigned
        // last; once it is non-null, every other table is already set.
        atmoRefraction = rf;
    }

    private static float atmoLookup(float[] table, int index, float frac) {
        float v0 = table[index];
        return v0 + (table[index + 1] - v0) * frac;
    }

    /** Fast irregular brightness modulation whose amplitude grows with airmass,
     *  capped at ±22%. */
    private static float backgroundScintillation(float airmass, float apparentScreenCoordinate,
                                                 float renderPhaseA, float renderPhaseB, float renderPhaseC) {
        float atmosphericDepth = (airmass - 1f);
        // Airmass 1 gives ±0.8%; airmass 12, the table maximum, gives ±14%. The flicker weights
        // sum to 1, so flicker stays within [-1, 1].
        float turbulenceAmplitude = Math.min(0.220f, 0.008f + 0.012f * atmosphericDepth);
        float flicker = 0.50f * MathHelper.func_76126_a(renderPhaseA + apparentScreenCoordinate)
                + 0.30f * MathHelper.func_76126_a(renderPhaseB + 1.91f * apparentScreenCoordinate + 1.7f)
                + 0.20f * MathHelper.func_76126_a(renderPhaseC + 0.73f * apparentScreenCoordinate + 4.1f);
        return Math.max(0.65f, 1f + turbulenceAmplitude * flicker);
    }

    /** Moonlight limit for background stars: a full moon raises the limit by
     *  4 mag, with a sharp 0.1-mag ramp. */
    private static float backgroundMoonWeight(float mag, float moonApparentArea) {
        if (moonApparentArea <= 0f) return 1f;
        // A full moon drops the cutoff to 2.5. A star at the cutoff gets 0.5, and one 0.05 mag
        // brighter gets 1.
        float catalogueCutoff = 6.5f - 4f * moonApparentArea * moonApparentArea;
        float topVisibility = (catalogueCutoff - mag) / 0.1f + 0.5f;
        return topVisibility < 0f ? 0f : (topVisibility > 1f ? 1f : topVisibility);
    }

    /** Rain dimming for a point source at the given elevation. */
    private float weatherWeight(float mag, float el) {
        if (frameRain <= 0f) return 1f;
        return weatherWeightWithAirmass(mag, airmass(el));
    }

    /** Same rain gate, with the column density supplied by a LUT. */
    private float weatherWeightWithAirmass(float mag, float airmassAtElevation) {
        float rain = frameRain;
        if (rain <= 0f) return 1f;
        // Rain 0.5 at airmass 1 dims by 6, to a limit of 0.5. A mag 0.5 star then gets weight 0.5.
        float dimming = 12f * rain * airmassAtElevation;
        float effectiveMag = 6.5f - dimming;
        float w = (effectiveMag - mag) / 1.5f + 0.5f;
        return w < 0f ? 0f : (w > 1f ? 1f : w);
    }

    /** Kasten-Young airmass, optical column relative to the zenith — 1 at the
     *  zenith, clamped to at most 12 toward the horizon. */
    private static float airmass(float elDeg) {
        // The clamp at -4.9 keeps e + 6.07995 ≥ 1.18, so pow stays finite. At the zenith denom ≈
        // 1.0003, and the result is clamped to 1.
        float e = Math.max(-4.9f, Math.min(90f, elDeg));
        double sinH = Math.sin(Math.toRadians(e));
        double denom = sinH + 0.50572 * Math.pow(e + 6.07995, -1.6364);
        float am = denom > 0 ? (float) (1.0 / denom) : 12f;
        return Math.max(1f, Math.min(12f, am));
    }

    /** 0 at edge0 → 1 at edge1, smooth hermite. */
    private static float smoothStep(float edge0, float edge1, float value) {
        // Equal or reversed edges act as a hard step at edge1.
        if (edge1 <= edge0) return value >= edge1 ? 1f : 0f;
        float t = Math.max(0f, Math.min(1f, (value - edge0) / (edge1 - edge0)));
        return t * t * (3f - 2f * t);
    }

    /** Moon gate: a full moon lifts the limiting magnitude by ~4 mag, with a
     *  1.5-mag wide ramp. */
    private float moonWeight(float mag, float moonFull) {
        if (moonFull <= 0f) return 1f;
        float limit = 6.5f - 4f * moonFull * moonFull;
        float w = (limit - mag) / 1.5f + 0.5f;
        return w < 0f ? 0f : (w > 1f ? 1f : w);
    }

    /** Refraction lift (degrees) from the geometric altitude: ~34' at the
     *  horizon, faded out between 25° and 35°. */
    private static float refraction(float elDeg) {
        if (elDeg >= 35f) return 0f;
        float h = Math.max(-1f, elDeg);
        // h is clamped at -1 so that h + 4.4 stays at least 3.4, away from the pole. At 0°:
        // tan(1.661°) ≈ 0.029, cot ≈ 34.5′, and dividing by 60 gives ≈ 0.575°.
        double cot = 1.0 / Math.tan(Math.toRadians(h + 7.31 / (h + 4.4)));
        float r = (float) (cot / 60.0);
        if (elDeg > 25f) r *= (1f - smoothStep(25f, 35f, elDeg));
        return r;
    }

    /** Apparent altitude shown by the refracting sky layer. */
    private static float apparentElevation(float geometricElevation) {
        return geometricElevation + refraction(geometricElevation);
    }

    /** Geometric altitude whose apparent altitude is `targetApparent`. */
    private static float geometricElevationForApparent(float targetApparent) {
        float geometric = targetApparent;
        // Fixed-point iteration on a = g + refraction(g). Three passes are used because refraction
        // changes slowly with altitude.
        for (int i = 0; i < 3; i++) geometric = targetApparent - refraction(geometric);
        return geometric;
    }

    /** Ecliptic-latitude offset for a node phase in radians, ±1.5°. */
    private static float eclipticScatter(double nodeAngleRad) {
        return 1.5f * (float) Math.sin(nodeAngleRad);
    }

    private static float planetScatter(long worldTime, int periodDays, float phaseOffsetDeg) {
        // worldTime / 24000 counts days; the orbit takes periodDays·1.6 of them.
        double orbitAngle = (worldTime / 24000.0) * (2 * Math.PI) / (periodDays * 1.6);
        return eclipticScatter(orbitAngle + Math.toRadians(phaseOffsetDeg));
    }

    /** Writes azimuth into out[0] and elevation into out[1] (degrees) for a body
     *  at angle theta with the given culmination altitude. */
    private static void bodyAltAzInto(float theta, float alt, float[] out) {
        float dec = alt - 30f;
        dipperVecInto(90 - dec, 90 - theta, 0, POLE_VEC, POLE_E1, POLE_E2, out);
        float el = (float) Math.toDegrees(Math.asin(Math.max(-1f, Math.min(1f, out[1]))));
        float az = (float) Math.toDegrees(Math.atan2(-out[0], out[2]));
        out[0] = az;
        out[1] = el;
    }

    private static float bodyAltAzElevation(float theta, float alt) {
        float dec = alt - 30f;
        // Writes into the static altAzScratch, so the value is read out before any other call
        // reuses it.
        dipperVecInto(90 - dec, 90 - theta, 0, POLE_VEC, POLE_E1, POLE_E2, altAzScratch);
        return (float) Math.toDegrees(Math.asin(Math.max(-1f, Math.min(1f, altAzScratch[1]))));
    }

    private float[] renderBodyAltAz(float theta, float alt) {
        // Returns the shared scratch array; callers copy what they need before the next call or
        // the star pass.
        bodyAltAzInto(theta, alt, renderAltAzScratch);
        return renderAltAzScratch;
    }

    /** Cloud weight for the aurora: a sqrt falloff rather than a hard cut. */
    private float auroraWeatherWeight()         { return frameRain <= 0 ? 1f : (float) Math.sqrt(Math.max(0f, 1f - frameRain)); }

    /** Cloud attenuation for light scattered by the whole sky, not line of sight. */
    private static float diffuseSkyWeatherWeight(float rain) {
        // Rain 0.5 gives 0.25.
        float clear = Math.max(0f, 1f - rain);
        return clear * clear;
    }

    /** Aurora fades in as the sun sinks from -6° to -12°; full weight below -12°. */
    private static float auroraTwilight(float sunEl) {
        // At -9° the ramp is 0.5 and the smoothstep result is 0.5.
        float aurora = Math.max(0f, Math.min(1f, (-6f - sunEl) / 6f));
        return aurora * aurora * (3f - 2f * aurora);
    }

    /** Comets take the larger of the point-source and aurora weather weights. */
    private float cometWeatherWeight(float el) {
        return Math.max(weatherWeight(-4f, el), 0.5f * auroraWeatherWeight());
    }

    private static float marsMagnitude(long worldTime) {
        float delta = planetDelta(worldTime, 780, 60f);
        float phase = (float) Math.sin(Math.toRadians(delta / 2.0));
        // sin(delta/2) = 0 gives 1.8; sin(delta/2) = 1 gives -2.9.
        return 1.8f - 4.7f * phase;
    }

    private static float jupiterMagnitude(long worldTime) {
        float delta = planetDelta(worldTime, 399, 200f);
        float phase = (float) Math.sin(Math.toRadians(delta / 2.0));
        // Phase 1 gives -2.9; phase 0 gives -1.6.
        return -2.9f + (1 - phase) * 1.3f;
    }

    /** Fixed magnitude for each meteor type. */
    private static float meteorMagnitude(int type) {
        switch (type) {
            case TYPE_FIREBALL:          return -4.0f;
            case TYPE_EARTHGRAZER:       return 1.0f;
            case TYPE_BOLIDE:            return -6.0f;
            case TYPE_SUPERBOLIDE:       return -8.0f;
            case TYPE_PROCESSION_MEMBER: return -4.0f;
            default:                     return 2.0f;
        }
    }

    /** Magnitude of a named sky object; 2.0 for unknown keys. */
    private static float magnitudeForKey(String key, long worldTime) {
        if ("venus".equals(key))   return venusMagnitude(worldTime);
        if ("jupiter".equals(key)) return jupiterMagnitude(worldTime);
        if ("mars".equals(key))    return marsMagnitude(worldTime);
        if ("saturn".equals(key))  return saturnMagnitude(worldTime);
        if ("sirius".equals(key))  return -1.46f;
        if ("arcturus".equals(key))return -0.05f;
        if ("vega".equals(key))    return 0.03f;
        if ("altair".equals(key))  return 0.77f;
        if ("spica".equals(key))   return spicaMagnitude(worldTime);
        if ("antares".equals(key)) return antaresMagnitude(worldTime);
        if ("uranus".equals(key))  return uranusMagnitude(worldTime);
        if ("mercury".equals(key)) return mercuryMagnitude(worldTime);
        return 2.0f;
    }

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

    /**
     * Render a tapered cometary tail as three sky-space ribbons along its radial axis,
     * using additive blending.
     */
    private void renderCometTail(float headAz, float headAlt, float tiltRad, float lengthDeg,
                                 float headHalf, float tailHalf,
                                 float r, float g, float b, float alpha, float curveDeg) {
        int segments = 16;
        float[] rows = COMET_TAIL_ROW_OFFSET;
        float[] rowAlpha = COMET_TAIL_ROW_ALPHA;
        // 770 and 1 are GL_SRC_ALPHA and GL_ONE, giving additive blending, so overlapping ribbons
        // brighten rather than cover each other.
        GL11.glBlendFunc(770, 1);
        // Ribbon row spans edge row to edge row+1, so both offset arrays need at least four
        // entries. Adjacent ribbons share an edge with matching position and alpha.
        for (int row = 0; row < 3; row++) {
            // 8 is GL_QUAD_STRIP. Each step adds one vertex per edge, so 17 steps give 16 quads.
            GL11.glBegin(8);
            for (int i = 0; i <= segments; i++) {
                float t = (float) i / (float) segments;
                // Sway grows with t squared, bending the tail more towards its tip. Width goes
                // linearly from headHalf to tailHalf, and alpha falls as (1-t)^1.3, reaching 0 at
                // the tip.
                float curveWeight = t * t;
                float along = lengthDeg * t;
                float sway = curveDeg * curveWeight;
                float headDepth = headHalf + (tailHalf - headHalf) * t;
                float a = alpha * (float) Math.pow(1.0F - t, 1.3);
                float[] side0 = renderAltAzScratch;
                cometTailPointInto(headAz, headAlt, tiltRad, along,
                        sway + headDepth * rows[row], side0);
                float s0Az = side0[0];
                float s0Alt = side0[1];
                // This reuses side0, so the first edge's az and alt must be copied out before this
                // call.
                cometTailPointInto(headAz, headAlt, tiltRad, along,
                        sway + headDepth * rows[row + 1], side0);
                float s1Az = side0[0];
                float s1Alt = side0[1];
                float tailEdgeVisibility = pointVisibility(s0Alt) * celestialOcclusion(s0Az, s0Alt, false);
                float tailEdge1Visibility = pointVisibility(s1Alt) * celestialOcclusion(s1Az, s1Alt, false);
                float[] point = renderVecScratch;
                float[] point1 = renderVecScratch2;
                skyPointApparentInto(s0Az, s0Alt, point);
                skyPointApparentInto(s1Az, s1Alt, point1);
                float rowAlpha0 = a * rowAlpha[row];
                float rowAlpha1 = a * rowAlpha[row + 1];
                GL11.glColor4f(r, g, b, rowAlpha0 * tailEdgeVisibility);
                GL11.glVertex3f(point[0], point[1], point[2]);
                GL11.glColor4f(r, g, b, rowAlpha1 * tailEdge1Visibility);
                GL11.glVertex3f(point1[0], point1[1], point1[2]);
            }
            GL11.glEnd();
        }
    }

    private static float saturnRing(long time) {
        double days = time / 24000.0;
        // The absolute value gives a 0..1 ring term that repeats every 5384 days.
        return (float) Math.abs(Math.sin(days * Math.PI / SATURN_RING_PERIOD_DAYS));
    }

    private static float uranusMagnitude(long time) {
        float opp = (float) Math.sin(Math.toRadians(planetDelta(time, 370, 141.0f) * 0.5));
        // Ranges from 5.88 at conjunction to 5.33 at delta 180.
        return 5.88f - 0.55f * opp;
    }

    private static float saturnMagnitude(long time) {
        float opp = (float) Math.sin(Math.toRadians(planetDelta(time, 378, 310.0f) * 0.5));
        // Ranges from 1.5 with a zero ring term at conjunction to -0.5 with a full ring term at
        // delta 180.
        return 1.5f - 1.2f * saturnRing(time) - 0.8f * opp;
    }

    private static float saturnBrightness(long time) {
        return 0.45f + 0.4f * saturnRing(time);
    }

    private static float sunEclipticLon(long time) {
        double days = time / 24000.0;
        double sunLon = 280.0 + days * 360.0 / 365.0;
        // The double modulo keeps the result in [0, 360) for negative time. Example: day 365 gives
        // 280 + 360 = 640, returned as 280.
        return (float) (((sunLon % 360.0) + 360.0) % 360.0);
    }

    private static float planetCulm(long time, float delta) {
        // culm = 30 + asin(sin e * sin(L_sun + delta)) (deterministic)
        double trueLon = Math.toRadians(sunEclipticLon(time) + delta);
        double e = Math.toRadians(OBLIQUITY);
        double dec = Math.toDegrees(Math.asin(Math.sin(e) * Math.sin(trueLon)));
        // Declination stays within plus or minus 23.44, so the culmination ranges from 6.56 to
        // 53.44 degrees.
        return 30.0f + (float) dec;
    }

    private static float planetDelta(long time, int period, float off) {
        // Angle from the sun, advancing by 360 degrees per synodic period.
        double days = ((double) time + frameGeometryPartialTicks) / 24000.0;
        double delta = (off + days * 360.0 / period) % 360.0;
        if (period == 780) {
            // Near delta 180 the slope of delta - 12*tanh((delta-180)/7) is 1 - 12/7, which is
            // negative, so delta runs backward for a stretch around opposition. Far from 180 the
            // shift settles towards plus or minus 12 degrees. Example: delta 187 gives 187 -
            // 12*tanh(1), about 177.9.
            double signed = ((delta - 180.0) % 360.0 + 540.0) % 360.0 - 180.0; // [-180,180)
            double x = signed / 7.0;
            delta -= 12.0 * Math.tanh(x); // 0 at the centre: continuous, no snap
        }
        return (float) (((delta % 360.0) + 360.0) % 360.0);
    }

    private static float planetAlpha(long time, int period, float off, float widthPow) {
        float delta = planetDelta(time, period, off);
        float opp = (float) Math.pow(Math.sin(Math.toRadians(delta * 0.5)), widthPow);
        // opp is sin(delta/2)^widthPow, which is 0 at conjunction and 1 at delta 180. At or below
        // 0.06 the planet is dropped before any altitude work.
        if (opp <= 0.06f) return 0.0f;
        float theta = sunTheta(time) + delta;
        float alt = bodyAltAzElevation(theta, planetCulm(time, delta))
                + planetScatter(time, period, off);
        if (alt < 0.0f) return 0.0f;
        float mag;
        if (period == 780) mag = marsMagnitude(time);
        else if (period == 378) mag = saturnMagnitude(time);
        else if (period == 370) mag = uranusMagnitude(time);
        else mag = jupiterMagnitude(time);
        return opp * SkyVisibility.stellarTwilight(frameSunElevation, mag);
    }

    private void renderPlanet(long time, int period, float off, float alpha, float haloSize, float size,
                              float r, float g, float b) {
        float delta = planetDelta(time, period, off);
        float theta = sunTheta(time);
        float[] aa = renderBodyAltAz(theta + delta, planetCulm(time, delta));
        float az = aa[0];
        float alt = aa[1] + planetScatter(time, period, off);
        if (alt < 0.0f) return;
        alpha *= celestialOcclusion(az, alt, true);
        if (alpha <= 0.01f) return;
        // Faint halo plus a brighter, slightly whitened core.
        softGlow(az, alt, haloSize, r, g, b, 0.30f * alpha);
        // The core is whitened by 0.15 per channel, clamped to 1.
        softGlow(az, alt, size, Math.min(1.0f, r + 0.15f),
            Math.min(1.0f, g + 0.15f), Math.min(1.0f, b + 0.15f), 0.9f * alpha);
    }

    private static void vestaAltAzInto(VestaEphemeris.State state, long time, float partialTicks, float[] out) {
        double lambda = Math.toRadians(state.getEclipticLongitudeDegrees());
        double beta = Math.toRadians(state.getEclipticLatitudeDegrees());
        double epsilon = Math.toRadians(OBLIQUITY);
        double cosBeta = Math.cos(beta);
        double x = cosBeta * Math.cos(lambda);
        // Rotates ecliptic coordinates into equatorial ones about the x axis by the 23.44-degree
        // obliquity.
        double y = cosBeta * Math.sin(lambda) * Math.cos(epsilon) - Math.sin(beta) * Math.sin(epsilon);
        double z = cosBeta * Math.sin(lambda) * Math.sin(epsilon) + Math.sin(beta) * Math.cos(epsilon);
        double rightAscension = Math.toDegrees(Math.atan2(y, x));
        if (rightAscension < 0.0) {
            rightAscension += 360.0;
        }
        // Clamped because float rounding can push z slightly outside [-1, 1], where asin returns
        // NaN.
        double declination = Math.toDegrees(Math.asin(Math.max(-1.0, Math.min(1.0, z))));
        // Polar distance: declination 90 maps to 0 degrees from POLE_VEC.
        float dist = (float) (90.0 - declination);
        float pa = (float) (rightAscension - 165.93166);
        dipperVecInto(dist, pa, siderealPhi(time, partialTicks), POLE_VEC, POLE_E1, POLE_E2, out);
        float wx = out[0];
        float wy = out[1];
        float wz = out[2];
        // Copied to locals first because out is both the world-vector input and the az/alt output.
        // Azimuth is atan2(-x, z) and altitude asin(y), the convention heliacalVisibility inverts.
        out[0] = (float) Math.toDegrees(Math.atan2(-wx, wz));
        out[1] = (float) Math.toDegrees(Math.asin(Math.max(-1.0f, Math.min(1.0f, wy))));
    }

    private float vestaVisibility(VestaEphemeris.State state, long time, float partialTicks, float skyBrightness) {
        if (state == null || !state.isPotentiallyVisible()) {
            return 0.0f;
        }
        float[] altAz = renderVecScratch2;
        vestaAltAzInto(state, time, partialTicks, altAz);
        float az = altAz[0];
        float alt = altAz[1];
        if (alt < 0.0f) {
            return 0.0f;
        }
        float magnitude = (float) state.getMagnitude();
        return starVisibility(az, alt, magnitude, skyBrightness)
                * celestialOcclusion(az, alt, false);
    }

    /**
     * state must be non-null; only vestaVisibility checks it.
     */
    private void renderVesta(VestaEphemeris.State state, long time, float partialTicks, float alpha) {
        vestaAltAzInto(state, time, partialTicks, renderVecScratch2);
        magnitudeStar(renderVecScratch2[0], renderVecScratch2[1], (float) state.getMagnitude(),
                1.0f, 0.94f, 0.84f, alpha);
    }

    private static float seasonalGeometryMask(long t, float off, float culm, float slackDeg) {
        float delta = planetDelta(t, 365, off);
        float alt = bodyAltAzElevation(sunTheta(t) + delta, culm);
        // This is a hard 0/1 cut at slackDeg with no fade.
        return alt < slackDeg ? 0.0f : 1.0f;
    }

    /**
     * Heliacal-rise gate: fades a body out as it nears the sun, using its apparent
     * (refraction-lifted) direction and a magnitude-dependent separation cutoff.
     */
    private static float heliacalVisibility(float az, float alt, float mag) {
        double a = Math.toRadians(az), e = Math.toRadians(apparentElevation(alt));
        float ce = (float) Math.cos(e);
        float x = (float) -Math.sin(a) * ce;
        float y = (float) Math.sin(e);
        return heliacalVisibilityFromApparentDirection(x, y, mag);
    }

    private static float heliacalVisibilityFromApparentDirection(float x, float y, float mag) {
        // Only x and y enter the dot product. The sun direction is taken as the negation of the
        // cached moon direction.
        float dotSun = -(x * frameMoonDirX + y * frameMoonDirY);
        if (dotSun <= HELIACAL_FAR_COS) return 1.0f;
        // Separation cutoff in degrees, clamped to [10, 30], with a 4 degree fade.
        float far = Math.max(10.0f, Math.min(30.0f, 12.0f + 3.0f * mag));
        float sep = (float) Math.toDegrees(Math.acos(Math.max(-1.0f, Math.min(1.0f, dotSun))));
        return smoothStep(far, far + 4.0f, sep);
    }

    private static float backgroundHeliacal(float x, float y, float mag, float hotFar, float hotNear) {
        float dotSun = -(x * frameMoonDirX + y * frameMoonDirY);
        // hotFar and hotNear are cosine thresholds. At or below hotFar the body is fully visible,
        // at or above hotNear it is hidden, and only the band between uses the magnitude cutoff.
        if (dotSun <= HELIACAL_FAR_COS || dotSun <= hotFar) return 1.0f;
        if (dotSun >= hotNear) return 0.0f;
        return heliacalVisibilityFromApparentDirection(x, y, mag);
    }

    private static float seasonalBodyAlpha(long t, float off, float culm, float slackDeg, float mag) {
        // Period 365 moves a fixed star once around relative to the sun per year.
        float delta = planetDelta(t, 365, off);
        // Writes the static altAzScratch, so calls must not interleave.
        bodyAltAzInto(sunTheta(t) + delta, culm, altAzScratch);
        float alt = altAzScratch[1];
        if (alt < slackDeg) {
            return 0.0f;
        }
        float heliacal = heliacalVisibility(altAzScratch[0], alt, mag);
        return heliacal * SkyVisibility.stellarTwilight(frameSunElevation, mag) * magToAlpha(mag);
    }

    private static float brightestMemberGate(float geometryAlpha, float mag) {
        return geometryAlpha * SkyVisibility.stellarTwilight(frameSunElevation, mag);
    }

    private static float siriusAlpha(long t) {
        return seasonalBodyAlpha(t, SIRIUS_PHASE0, SIRIUS_CULM, 0.0f, MAG_SIRIUS);
    }

    private void renderSirius(float alpha, long time, float partialTicks) {
        float delta = planetDelta(time, YEAR_DAYS, SIRIUS_PHASE0);
        float theta = sunTheta(time);
        float[] aa = renderBodyAltAz(theta + delta, SIRIUS_CULM);
        float az = aa[0];
        float alt = aa[1];
        if (alt < 0.0f) return;
        alpha *= celestialOcclusion(az, alt, true);
        if (alpha <= 0.01f) return;
        float r = 0.90f, g = 0.93f, b = 0.93f;
        float glow = alpha;
        float mag = MAG_SIRIUS;
        float sz = starSize(mag);
        // The halo is 1.33 times and the core 0.45 times the magnitude-based size. The offset and
        // culmination must stay equal to those in siriusAlpha, as with each star's render and
        // alpha pair.
        softGlow(az, alt, sz * 1.33f, r, g, b, 0.32f * glow, true);
        softGlow(az, alt, sz * 0.45f,
                Math.min(1.0f, r + 0.10f),
                1.0f,
                Math.min(1.0f, b + 0.10f), 0.95f * glow, true);
    }

    private static float arcturusAlpha(long t) {
        return seasonalBodyAlpha(t, ARCTURUS_PHASE0, ARCTURUS_CULM, 0.0f, MAG_ARCTURUS);
    }

    private void renderArcturus(float alpha, long time) {
        float delta = planetDelta(time, YEAR_DAYS, ARCTURUS_PHASE0);
        float theta = sunTheta(time);
        float[] aa = renderBodyAltAz(theta + delta, ARCTURUS_CULM);
        float az = aa[0];
        float alt = aa[1];
        if (alt < 0.0f) return;
        alpha *= celestialOcclusion(az, alt, true);
        if (alpha <= 0.01f) return;
        float glow = alpha;
        float mag = MAG_ARCTURUS;
        float sz = starSize(mag);
        softGlow(az, alt, sz * 1.33f, 1.00f, 0.71f, 0.40f, 0.30f * glow, true);
        softGlow(az, alt, sz * 0.45f, 1.00f, 0.82f, 0.56f, 0.93f * glow, true);
    }

    private static float vegaAlpha(long t) {
        return seasonalBodyAlpha(t, VEGA_PHASE0, VEGA_CULM, 0.0f, MAG_VEGA);
    }

    private void renderVega(float alpha, long time, float skyBrightness) {
        float delta = planetDelta(time, YEAR_DAYS, VEGA_PHASE0);
        float theta = sunTheta(time);
        float[] aa = renderBodyAltAz(theta + delta, VEGA_CULM);
        float az = aa[0];
        float alt = aa[1];
        if (alt < 0.0f) return;
        alpha *= celestialOcclusion(az, alt, true);
        if (alpha <= 0.01f) return;
        float glow = alpha;
        float mag = MAG_VEGA;
        float sz = starSize(mag);
        softGlow(az, alt, sz * 1.33f, 0.80f, 0.88f, 1.00f, 0.30f * glow, true);
        softGlow(az, alt, sz * 0.45f, 0.92f, 0.95f, 1.00f, 0.93f * glow, true);
    }

    private static float altairAlpha(long t) {
        return seasonalBodyAlpha(t, ALTAIR_PHASE0, ALTAIR_CULM, 0.0f, MAG_ALTAIR);
    }

    private void renderAltair(float alpha, long time) {
        float delta = planetDelta(time, YEAR_DAYS, ALTAIR_PHASE0);
        float theta = sunTheta(time);
        float[] aa = renderBodyAltAz(theta + delta, ALTAIR_CULM);
        float az = aa[0];
        float alt = aa[1];
        if (alt < 0.0f) return;
        alpha *= celestialOcclusion(az, alt, true);
        if (alpha <= 0.01f) return;
        float glow = alpha;
        float mag = MAG_ALTAIR;
        float sz = starSize(mag);
        softGlow(az, alt, sz * 1.33f, 0.97f, 0.96f, 0.92f, 0.30f * glow, true);
        softGlow(az, alt, sz * 0.45f, 1.00f, 0.99f, 0.96f, 0.93f * glow, true);
    }

    private static float spicaFactor(long time) {
        double days = ((double) time + frameGeometryPartialTicks) / 24000.0;
        double dMag = 0.98 - 0.02 * Math.cos(4.0 * Math.PI * days / 4.0145);
        // dMag runs from 0.96 to 1.00 with two cycles per 4.0145 days. The factor is the flux
        // ratio against the 0.97 base; dMag 1.00 gives 10^-0.012, about 0.973.
        return (float) Math.pow(10.0, -0.4 * (dMag - 0.97f));
    }

    private static float spicaMagnitude(long time) {
        return magnitudeFromFactor(0.97f, spicaFactor(time));
    }

    private static float spicaAlpha(long t) {
        return seasonalBodyAlpha(t, SPICA_PHASE0, SPICA_CULM, 0.0f, spicaMagnitude(t));
    }

    private void renderSpica(float alpha, long time) {
        float delta = planetDelta(time, YEAR_DAYS, SPICA_PHASE0);
        float theta = sunTheta(time);
        float[] aa = renderBodyAltAz(theta + delta, SPICA_CULM);
        float az = aa[0];
        float alt = aa[1];
        if (alt < 0.0f) return;
        alpha *= celestialOcclusion(az, alt, true);
        if (alpha <= 0.01f) return;
        float glow = alpha;
        float mag = spicaMagnitude(time);
        float sz = starSize(mag);
        softGlow(az, alt, sz * 1.33f, 0.68f, 0.80f, 1.00f, 0.30f * glow, true);
        softGlow(az, alt, sz * 0.45f, 0.83f, 0.90f, 1.00f, 0.93f * glow, true);
    }

    private static float antaresFactor(long time) {
        double days = ((double) time + frameGeometryPartialTicks) / 24000.0;
        double dMag = 1.00
                + 0.075 * Math.sin(2.0 * Math.PI * days / 2180.0 + 0.6)
                + 0.025 * Math.sin(2.0 * Math.PI * days / 417.0 + 2.0);
        // The clamp bounds the flux ratio against the 0.91 base; dMag 1.10 gives about 0.84.
        dMag = Math.max(0.90, Math.min(1.10, dMag));
        return (float) Math.pow(10.0, -0.4 * (dMag - 0.91f));
    }

    private static float antaresMagnitude(long time) {
        return magnitudeFromFactor(0.91f, antaresFactor(time));
    }

    private static float antaresAlpha(long t) {
        return seasonalBodyAlpha(t, ANTARES_PHASE0, ANTARES_CULM, 0.0f, antaresMagnitude(t));
    }

    private void renderAntares(float alpha, long time) {
        float delta = planetDelta(time, YEAR_DAYS, ANTARES_PHASE0);
        float theta = sunTheta(time);
        float[] aa = renderBodyAltAz(theta + delta, ANTARES_CULM);
        float az = aa[0];
        float alt = aa[1];
        if (alt < 0.0f) return;
        alpha *= celestialOcclusion(az, alt, true);
        if (alpha <= 0.01f) return;
        float glow = alpha;
        float mag = antaresMagnitude(time);
        float sz = starSize(mag);
        softGlow(az, alt, sz * 1.33f, 1.00f, 0.50f, 0.30f, 0.30f * glow, true);
        softGlow(az, alt, sz * 0.45f, 1.00f, 0.68f, 0.42f, 0.93f * glow, true);
    }

    private static float leoEpsilonFactor(long time) {
        double days = ((double) time + frameGeometryPartialTicks) / 24000.0;
        double dMag = 0.006 * Math.sin(2.0 * Math.PI * days / 53.0)
                + 0.004 * Math.sin(2.0 * Math.PI * days / 127.0 + 1.3);
        // Limits the factor to about 0.991 to 1.009.
        dMag = Math.max(-0.010, Math.min(0.010, dMag));
        return (float) Math.pow(10.0, -0.4 * dMag);
    }

    private static float gammaCasFactor(long time) {
        double days = ((double) time + frameGeometryPartialTicks) / 24000.0;
        double dMag = 0.010 * Math.sin(2.0 * Math.PI * days / 63.0 + 0.5)
                + 0.005 * Math.sin(2.0 * Math.PI * days / 83.0 + 2.0);
        // Unclamped, but the two terms can total at most 0.015 magnitudes.
        return (float) Math.pow(10.0, -0.4 * dMag);
    }

    private static float denebFactor(long time) {
        double days = ((double) time + frameGeometryPartialTicks) / 24000.0;
        // floor keeps the slot correct for negative days. Neighbouring slots are checked too
        // because the jitter can move a pulse start across a slot boundary: slot+1 can begin as
        // early as slot*110 + 105, inside the current slot. The first slot whose 48-day window
        // contains the day wins.
        long slot = (long) Math.floor(days / 110.0);
        long base = 0;
        double age = -1.0;
        // Pulses start roughly every 110 days (jittered by +-5 days) and last 48 days.
        for (int i = -1; i <= 1; i++) {
            long candidate = slot + i;
            long candidateHash = denebPulseHash(candidate);
            // Sixteen hash bits are mapped to [-5, 5] days. The phase below uses a different bit
            // range, so jitter and phase vary independently.
            double offset = ((candidateHash >>> 11) & 0xFFFFL) * (10.0 / 65535.0) - 5.0;
            double candidateAge = days - (candidate * 110.0 + offset);
            if (candidateAge >= 0.0 && candidateAge < 48.0) {
                base = candidateHash;
                age = candidateAge;
                break;
            }
        }
        if (age < 0.0) return 1.0f;
        // Smoothstep attack over the first 2 days of a pulse. Example: age 1 gives t 0.5 and
        // attack 0.5.
        double t = Math.min(1.0, age / 2.0);
        double attack = t * t * (3.0 - 2.0 * t);
        double settle = 1.0;
        // Over the last 12 days the settle term fades to 0 at age 48, so the pulse ends without a
        // jump back to factor 1.
        if (age > 36.0) {
            t = Math.max(0.0, (48.0 - age) / 12.0);
            settle = t * t * (3.0 - 2.0 * t);
        }
        double decay = attack * Math.exp(-age / 26.0) * settle;
        double phase = ((base >>> 29) & 0xFFFFL) * (2.0 * Math.PI / 65535.0);
        // The peak swing is 0.04 magnitudes, oscillating with an 11.7-day period under a 26-day
        // exponential decay.
        double signedFactor = 0.04 * decay * Math.sin(2.0 * Math.PI * age / 11.7 + phase);
        return (float) Math.pow(10.0, -0.4 * signedFactor);
    }

    /**
     * Mixes the slot index so neighbouring slots get unrelated jitter and phase bits. The same
     * slot always yields the same value, so pulses depend only on world time.
     */
    private static long denebPulseHash(long x) {
        x += 0x9E3779B97F4A7C15L;
        x = (x ^ (x >>> 30)) * 0xBF58476D1CE4E5B9L;
        x = (x ^ (x >>> 27)) * 0x94D049BB133111EBL;
        return x ^ (x >>> 31);
    }

    private static float almaazFactor(long time) {
        double period = 9892.0;
        double days = time / 24000.0;
        double ph = days + 5641.0;
        ph = ((ph % period) + period) % period;
        // edge is the distance in days to the nearest eclipse centre at phase 0. Depth is the full
        // 0.83 within 175 days and ramps linearly to 0 at 355. Example: edge 265 gives depth
        // 0.415, and full depth dims to about 0.47.
        double edge = Math.min(ph, period - ph);
        double depth;
        if (edge >= 355.0) depth = 0.0;
        else if (edge <= 175.0) depth = 0.83;
        else depth = 0.83 * (355.0 - edge) / 180.0;
        return (float) Math.pow(10.0, -0.4 * depth);
    }

    private static float[] dipperVec(float distDeg, float pa, float phi,
                                     float[] w, float[] e1, float[] e2) {
        // Allocates on every call; dipperVecInto avoids this.
        float[] out = new float[3];
        dipperVecInto(distDeg, pa, phi, w, e1, e2, out);
        return out;
    }

    /** {@link #dipperVec} writing into a caller-owned 3-float buffer (no
     * allocation): the point distDeg degrees from the pole {@code w}, at
     * angle pa + phi in the frame spanned by e1 and e2. */
    private static void dipperVecInto(float distDeg, float pa, float phi,
                                      float[] w, float[] e1, float[] e2, float[] out) {
        double d = Math.toRadians(distDeg);
        double ang = Math.toRadians(pa + phi);
        float cd = (float) Math.cos(d), sd = (float) Math.sin(d);
        float ca = (float) Math.cos(ang), sa = (float) Math.sin(ang);
        // The result has unit length only when w, e1 and e2 are orthonormal.
        out[0] = cd * w[0] + sd * (ca * e1[0] + sa * e2[0]);
        out[1] = cd * w[1] + sd * (ca * e1[1] + sa * e2[1]);
        out[2] = cd * w[2] + sd * (ca * e1[2] + sa * e2[2]);
    }

    /**
     * The four factors multiply, so a star is invisible as soon as any single factor reaches zero.
     */
    private float starVisibility(float az, float el, float mag, float moonFullness) {
        return heliacalVisibility(az, el, mag)
            * SkyVisibility.stellarTwilight(frameSunElevation, mag)
            * moonWeight(mag, moonFullness)
            * weatherWeight(mag, el);
    }

    private void renderDipper(float baseAlpha, long dayTime, float xPartial, float moonFullness) {
        float phi = siderealPhi(dayTime, xPartial);
        float[] pole = POLE_VEC, e1 = POLE_E1, e2 = POLE_E2;
        float[] v = renderVecScratch;

        for (int i = 0; i < DIPPER.length; i++) {
            // Row layout: [0] and [1] are passed to dipperVecInto, [2..4] are the RGB colour and
            // [5] is the magnitude.
            dipperVecInto(DIPPER[i][0], DIPPER[i][1], phi, pole, e1, e2, v);
            float rx = v[0];
            float ry = v[1];
            float rz = v[2];
            if (ry <= 0.0f) continue;
            if (!inViewCone(rx, ry, rz)) continue;

            // Clamping keeps asin from returning NaN if float rounding pushes ry just past 1.
            float el = (float)Math.toDegrees(Math.asin(Math.max(-1.0f, Math.min(1.0f, ry))));
            float az = (float)Math.toDegrees(Math.atan2(-rx, rz));
            // The first two stars in DIPPER are drawn 12% brighter than the rest.
            float pointer = (i < 2) ? 1.12f : 1.00f;
            float mag = DIPPER[i][5];
            float vis = starVisibility(az, el, mag, moonFullness);
            float alpha = baseAlpha * pointer * vis;
            alpha *= celestialOcclusion(az, el, false);
            magnitudeStar(az, el, mag,
                    DIPPER[i][2], DIPPER[i][3], DIPPER[i][4],
                    alpha);
        }

        // Reusing the loop's scratch vector is only valid because the loop has finished with it.
        float[] av = renderVecScratch;
        dipperVecInto(ALCOR[0], ALCOR[1], phi, pole, e1, e2, av);
        if (av[1] > 0.0f) {
            float ael = (float)Math.toDegrees(Math.asin(Math.max(-1.0f, Math.min(1.0f, av[1]))));
            float aaz = (float)Math.toDegrees(Math.atan2(-av[0], av[2]));
            float avis = starVisibility(aaz, ael, 3.99f, moonFullness);
            float a = 0.55f * baseAlpha * avis * celestialOcclusion(aaz, ael, false);
            magnitudeStar(aaz, ael, 3.99f, 0.95f, 0.97f, 1.00f, a);
        }
    }

    private void renderCassiopeia(float baseAlpha, long dayTime, float xPartial, float moonFullness) {
        float phi = siderealPhi(dayTime, xPartial);
        float[] pole = POLE_VEC, e1 = POLE_E1, e2 = POLE_E2;
        float[] v = renderVecScratch;

        for (int i = 0; i < CASSIOPEIA.length; i++) {
            dipperVecInto(CASSIOPEIA[i][0], CASSIOPEIA[i][1], phi, pole, e1, e2, v);
            float rx = v[0];
            float ry = v[1];
            float rz = v[2];
            if (ry <= 0.0f) continue;
            if (!inViewCone(rx, ry, rz)) continue;

            float el = (float)Math.toDegrees(Math.asin(Math.max(-1.0f, Math.min(1.0f, ry))));
            float az = (float)Math.toDegrees(Math.atan2(-rx, rz));
            float mag = CASSIOPEIA[i][5];
            if (i == 2) mag = magnitudeFromFactor(mag, gammaCasFactor(dayTime));
            float alpha = baseAlpha * starVisibility(az, el, mag, moonFullness);
            alpha *= celestialOcclusion(az, el, false);
            magnitudeStar(az, el, mag,
                    CASSIOPEIA[i][2], CASSIOPEIA[i][3], CASSIOPEIA[i][4],
                    alpha);
        }
    }

    private void renderCygnus(float baseAlpha, long dayTime, float xPartial, float moonFullness) {
        float phi = siderealPhi(dayTime, xPartial);
        float[] pole = POLE_VEC, e1 = POLE_E1, e2 = POLE_E2;
        float[] v = renderVecScratch;

        for (int i = 0; i < CYGNUS.length; i++) {
            dipperVecInto(CYGNUS[i][0], CYGNUS[i][1], phi, pole, e1, e2, v);
            float rx = v[0];
            float ry = v[1];
            float rz = v[2];
            if (ry <= 0.0f) continue;
            if (!inViewCone(rx, ry, rz)) continue;

            float el = (float)Math.toDegrees(Math.asin(Math.max(-1.0f, Math.min(1.0f, ry))));
            float az = (float)Math.toDegrees(Math.atan2(-rx, rz));
            float mag = CYGNUS[i][5];
            if (i == 0) mag = magnitudeFromFactor(mag, denebFactor(dayTime));
            float alpha = baseAlpha * starVisibility(az, el, mag, moonFullness);
            // The occlusion flag is set only for stars brighter than magnitude 1.5.
            alpha *= celestialOcclusion(az, el, mag < 1.5f);
            magnitudeStar(az, el, mag,
                    CYGNUS[i][2], CYGNUS[i][3], CYGNUS[i][4],
                    alpha);
        }
    }

    private void renderAuriga(float baseAlpha, long dayTime, float xPartial, float moonFullness) {
        float phi = siderealPhi(dayTime, xPartial);
        float[] pole = POLE_VEC, e1 = POLE_E1, e2 = POLE_E2;
        float[] v = renderVecScratch;

        for (int i = 0; i < AURIGA.length; i++) {
            dipperVecInto(AURIGA[i][0], AURIGA[i][1], phi, pole, e1, e2, v);
            float rx = v[0];
            float ry = v[1];
            float rz = v[2];
            if (ry <= 0.0f) continue;
            if (!inViewCone(rx, ry, rz)) continue;

            float el = (float)Math.toDegrees(Math.asin(Math.max(-1.0f, Math.min(1.0f, ry))));
            float az = (float)Math.toDegrees(Math.atan2(-rx, rz));
            float mag = AURIGA[i][5];
            // The factor is floored at 0.01 so log10 never sees zero or a negative value. A factor
            // of 1 leaves the magnitude unchanged, 0.5 adds 0.75 and 0.01 adds 5.
            if (i == 5) mag -= 2.5f * (float)Math.log10(Math.max(0.01f, almaazFactor(dayTime)));
            float alpha = baseAlpha * starVisibility(az, el, mag, moonFullness);
            alpha *= celestialOcclusion(az, el, mag < 1.5f);
            magnitudeStar(az, el, mag,
                    AURIGA[i][2], AURIGA[i][3], AURIGA[i][4],
                    alpha);
        }
    }

    private void renderFixedFigure(float[][] star, long dayTime, float xPartial,
                                   float moonFullness, int variableIndex, float variableMagnitude) {
        renderFixedFigure(star, dayTime, xPartial, moonFullness, variableIndex, variableMagnitude, null);
    }

    private void renderFixedFigure(float[][] star, long dayTime, float xPartial, float moonFullness,
                                   int variableIndex, float variableMagnitude,
                                   float[] magnitudeOverrides) {
        float phi = siderealPhi(dayTime, xPartial);
        float[] v = renderVecScratch;

        for (int i = 0; i < star.length; i++) {
            dipperVecInto(star[i][0], star[i][1], phi, POLE_VEC, POLE_E1, POLE_E2, v);
            float rx = v[0];
            float ry = v[1];
            float rz = v[2];
            if (ry <= 0.0f) continue;
            if (!inViewCone(rx, ry, rz)) continue;

            float el = (float)Math.toDegrees(Math.asin(Math.max(-1.0f, Math.min(1.0f, ry))));
            float az = (float)Math.toDegrees(Math.atan2(-rx, rz));

            float magnitude = star[i][5];
            // A non-NaN override takes precedence over variableIndex. The overrides array must be
            // at least star.length long. Unlike the named figures, no baseAlpha factor is applied
            // here.
            if (magnitudeOverrides != null && !Float.isNaN(magnitudeOverrides[i]))
                magnitude = magnitudeOverrides[i];
            else if (i == variableIndex) magnitude = variableMagnitude;

            float alpha = starVisibility(az, el, magnitude, moonFullness)
                * celestialOcclusion(az, el, magnitude < 1.5f);

            magnitudeStar(az, el, magnitude,
                    star[i][2], star[i][3], star[i][4],
                    alpha);
        }
    }

    private static float algolMagnitude(long dayTime) {
        // Phase is in days (24000 ticks per day), wrapped to one 2.867328-day period. Adding the
        // period back keeps the phase non-negative when dayTime is negative.
        double phase = (((double) dayTime + frameGeometryPartialTicks) / 24000.0) % ALGOL_PERIOD_DAYS;
        if (phase < 0.0) phase += ALGOL_PERIOD_DAYS;
        // This is the distance to the nearer eclipse minimum, which sits at phase 0 and again at
        // the full period.
        double dist = Math.min(phase, ALGOL_PERIOD_DAYS - phase);
        double halfWidth = 5.0 / 24.0;
        // Outside a 5-hour half-window (0.2083 days) the star stays at 2.12. Inside it, a
        // smoothstep dims it to 3.39 at dist 0. For example, dist 0.104 gives t 0.5, smooth 0.5
        // and magnitude 2.755.
        if (dist >= halfWidth) return 2.12f;
        double t = dist / halfWidth;
        double smooth = t * t * (3.0 - 2.0 * t);
        return (float) (3.39 - (3.39 - 2.12f) * smooth);
    }

    private static float etaAquilaeMagnitude(long dayTime) {
        return cepheidMagnitude(dayTime, ETA_AQL_PERIOD_DAYS, ETA_AQL_DAYS_PAST_MAX_AT_DAY0, ETA_AQL_RISE_FRACTION, ETA_AQL_MAX_MAG, ETA_AQL_MIN_MAG);
    }

    private static float cepheidMagnitude(long dayTime, double period, double maxOffset,
                                          double riseFraction, float maxMag, float minMag) {
        // maxOffset shifts the phase in days. After the floor, frac lies in [0,1), including for
        // negative dayTime.
        double frac = (((double) dayTime + frameGeometryPartialTicks) / 24000.0 + maxOffset) / period;
        frac -= Math.floor(frac);
        double flux;
        double fall = 1.0 - riseFraction;
        // Flux falls from 1 to 0 over the first (1 - riseFraction) of the cycle, then rises back
        // over riseFraction. With riseFraction 0.32, the fall lasts 0.68 of the period.
        if (frac < fall) {
            double t = frac / fall;
            flux = 1.0 - t * t * (3.0 - 2.0 * t);
        } else {
            double t = (frac - fall) / riseFraction;
            flux = t * t * (3.0 - 2.0 * t);
        }
        // A flux of 1 gives maxMag (the brighter, smaller number) and a flux of 0 gives minMag.
        // Each cycle therefore starts at maximum light.
        return (float) (minMag - (minMag - maxMag) * flux);
    }

    private static float sheliakMagnitude(long dayTime) {
        double period = 12.9454;
        double phase = (((double) dayTime + frameGeometryPartialTicks) / 24000.0 + 2.037) / period;
        phase -= Math.floor(phase);
        // The amplitude swings between 0.6 and 1.11 over one period. The curve peaks twice per
        // period, so phase 0 reaches 4.36 and phase 0.5 reaches 3.85. Maximum light is 3.25, at
        // phases 0.25 and 0.75.
        double amplitude = 0.855 + 0.255 * Math.cos(2.0 * Math.PI * phase);
        double curve = 0.5 * (1.0 + Math.cos(2.0 * Math.PI * 2.0 * phase));
        return (float) (3.25 + amplitude * curve);
    }

    private static float deltaCepheiMagnitude(long dayTime) {
        return cepheidMagnitude(dayTime, DELTA_CEP_PERIOD_DAYS, DELTA_CEP_DAYS_PAST_MAX_AT_DAY0, DELTA_CEP_RISE_FRACTION, DELTA_CEP_MAX_MAG, DELTA_CEP_MIN_MAG);
    }

    private static float muCepheiMagnitude(long dayTime) {
        double d = ((double) dayTime + frameGeometryPartialTicks) / 24000.0;
        double mod = 2.0 * Math.PI * (d / 730.0 + 0.10 * Math.sin(d / 911.0 + 0.4));
        double mag = 4.15 + 0.48 * Math.sin(mod + 1.1) + 0.30 * Math.sin(2.0 * Math.PI * d / 4400.0 + 2.0);
        // The sum of the two sines can fall outside 3.2..5.4, so the result is clamped to that
        // range.
        return (float) Math.max(3.2, Math.min(5.4, mag));
    }

    private static float rasalgethiMagnitude(long dayTime) {
        double d = ((double) dayTime + frameGeometryPartialTicks) / 24000.0;
        double mod = 2.0 * Math.PI * (d / 128.0 + 0.08 * Math.sin(d / 173.0 + 1.3));
        double alphaMag = 3.22 + 0.30 * Math.sin(mod + 0.6) + 0.12 * Math.sin(2.0 * Math.PI * d / 1300.0 + 0.9);
        // The primary is clamped before being combined, so the combined value can never exceed the
        // clamp plus the constant light.
        alphaMag = Math.max(2.74, Math.min(4.00, alphaMag));
        // Combined light of the variable primary and a constant second component.
        return (float)(-2.5 * Math.log10(Math.pow(10.0, -0.4 * alphaMag) + Math.pow(10.0, -2.1559999465942385)));
    }

    /**
     * Returns the shared cepheusLive array, overwritten on each call. NaN entries mean "use the
     * catalogue magnitude"; only indices 1 and 3 are live.
     */
    private float[] cepheusLiveMagnitudes(long dayTime) {
        float[] mags = cepheusLive;
        Arrays.fill(mags, Float.NaN);
        mags[1] = muCepheiMagnitude(dayTime);
        mags[3] = deltaCepheiMagnitude(dayTime);
        return mags;
    }

    private void renderHerculesCluster(long dayTime, float xPartial, float moonFullness) {
        float[] center = renderVecScratch;
        dipperVecInto(M13_POLAR_DIST, M13_POSITION_ANGLE,
            siderealPhi(dayTime, xPartial), POLE_VEC, POLE_E1, POLE_E2, center);
        if (center[1] < 0.0f) return;
        float el = vectorElevation(center);
        float az = vectorAzimuth(center);
        float heliacal = heliacalVisibility(az, el, 5.78f);
        float occlusion = celestialOcclusion(az, el, false);

        // The haze uses diffuse twilight and the rain weight, while the core uses per-magnitude
        // stellar twilight. As a result, the two fade at different times.
        float haze = heliacal
            * SkyVisibility.diffuseTwilight(frameSunElevation)
            * moonWeight(5.78f, moonFullness)
            * diffuseSkyWeatherWeight(frameRain)
            * occlusion;
        if (haze > 0.0f) {
            softGlow(az, el, 0.22f, 0.95f, 0.92f, 0.84f, 0.075f * haze);
        }
        float core = heliacal
            * magToAlpha(5.78f)
            * SkyVisibility.stellarTwilight(frameSunElevation, 5.78f)
            * moonWeight(5.78f, moonFullness)
            * weatherWeight(5.78f, el)
            * occlusion;
        if (core > 0.003f) {
            softGlow(az, el, 0.10f, 0.97f, 0.95f, 0.88f, 0.30f * core);
        }
    }

    private void renderAndromedaGalaxy(long dayTime, float xPartial, float moonFullness) {
        float[] center = renderVecScratch;
        dipperVecInto(M31_POLAR_DIST, M31_POSITION_ANGLE,
            siderealPhi(dayTime, xPartial), POLE_VEC, POLE_E1, POLE_E2, center);
        if (center[1] < 0.0f) return;

        float centerEl = vectorElevation(center);
        float centerAz = vectorAzimuth(center);
        float haze = heliacalVisibility(centerAz, centerEl, 5.1f)
            * SkyVisibility.diffuseTwilight(frameSunElevation)
            * moonWeight(5.1f, moonFullness)
            * diffuseSkyWeatherWeight(frameRain);
        float core = starVisibility(centerAz, centerEl, 3.4f, moonFullness);
        // The early return happens only when both the haze and the core are zero; either one alone
        // still draws.
        if (haze <= 0.0f && core <= 0.0f) return;

        renderGalaxyComponent(center, M31_SEMI_MAJOR_DEG, M31_AXIS_RATIO, M31_DISC_STEPS,
            M31_DISC_FALLOFF, M31_DUST_EDGE_SHIFT_DEG,
            0.10f * haze, 0.62f, 0.68f, 0.75f);
        renderGalaxyComponent(center, M31_BULGE_SEMI_MAJOR_DEG, M31_BULGE_AXIS_RATIO, 2,
            1.4f, 0.0f, 0.15f * haze, 0.76f, 0.80f, 0.84f);

        float coreAlpha = 0.30f * core * celestialOcclusion(centerAz, centerEl, false);
        if (coreAlpha > 0.002f) {
            softGlow(centerAz, centerEl, 0.10f, 0.92f, 0.93f, 0.92f, coreAlpha);
        }
    }

    private void renderGalaxyComponent(float[] center, float semiMajorDeg, float axisRatio,
                                       int steps, float falloff, float minorShiftDeg,
                                       float peakAlpha, float red, float green, float blue) {
        if (peakAlpha <= 0.0f) return;
        float[] node = renderVecScratch2;
        float semiMinor = semiMajorDeg / axisRatio;
        // Dividing by steps + 1 keeps the outermost node inside the ellipse. With 0.90 degrees and
        // 4 steps, nodes fall every 0.18 degrees up to 0.72 degrees. At 0.72 degrees, majorFactor
        // is 0.8, the width is 0.284 x 0.6 = 0.17 and the falloff is exp(-1.76) = 0.17.
        float step = semiMajorDeg / (steps + 1);
        for (int i = -steps; i <= steps; i++) {
            float majorOffset = i * step;
            float majorFactor = majorOffset / semiMajorDeg;
            float width = semiMinor * (float)Math.sqrt(
                Math.max(0.0f, 1.0f - majorFactor * majorFactor));
            if (width <= 0.0f) continue;
            // The major axis lies at position angle 35 and the dust-lane shift at 125, which is
            // perpendicular to it.
            celestialOffsetInto(center, 35.0f, majorOffset, node);
            if (minorShiftDeg != 0.0f) {
                celestialOffsetInto(node, 125.0f, minorShiftDeg, node);
            }
            float el = vectorElevation(node);
            float az = vectorAzimuth(node);
            float alpha = peakAlpha * (float)Math.exp(-falloff * Math.abs(majorFactor))
                * celestialOcclusion(az, el, false);
            if (alpha > 0.002f) {
                softGlow(az, el, width, red, green, blue, alpha);
            }
        }
    }

    private void renderDoubleCluster(long dayTime, float xPartial, float moonFullness) {
        renderDoubleClusterKnot(DOUBLE_CLUSTER_H_DIST, DOUBLE_CLUSTER_H_PA, 5.3f, 0,
            dayTime, xPartial, moonFullness);
        renderDoubleClusterKnot(DOUBLE_CLUSTER_CHI_DIST, DOUBLE_CLUSTER_CHI_PA, 6.1f, 1,
            dayTime, xPartial, moonFullness);
    }

    private void renderDoubleClusterKnot(float distance, float positionAngle, float mag,
                                         int salt, long dayTime, float xPartial,
                                         float moonFullness) {
        float[] center = renderVecScratch;
        dipperVecInto(distance, positionAngle, siderealPhi(dayTime, xPartial),
            POLE_VEC, POLE_E1, POLE_E2, center);
        if (center[1] < 0.0f) return;
        float el = vectorElevation(center);
        float az = vectorAzimuth(center);

        float heliacal = heliacalVisibility(az, el, mag);
        float centerOcclusion = celestialOcclusion(az, el, false);
        float clusterGlow = heliacal
            * SkyVisibility.diffuseTwilight(frameSunElevation)
            * moonWeight(mag, moonFullness)
            * diffuseSkyWeatherWeight(frameRain)
            * centerOcclusion;
        float pointAlpha = heliacal
            * magToAlpha(mag)
            * SkyVisibility.stellarTwilight(frameSunElevation, mag)
            * moonWeight(mag, moonFullness)
            * weatherWeight(mag, el);

        if (clusterGlow > 0.0f) {
            softGlow(az, el, 0.43f, 0.68f, 0.74f, 0.82f, 0.085f * clusterGlow);
        }
        // Returning here also skips the grains, which scale with pointAlpha.
        if (pointAlpha <= 0.003f) return;

        float alpha = pointAlpha
            * centerOcclusion;
        if (alpha > 0.003f) {
            softGlow(az, el, 0.17f, 0.82f, 0.87f, 0.94f, 0.34f * alpha);
        }

        // A few small grains around the centre give the knot a resolved look.
        float[] outer = renderVecScratch2;
        for (int i = 0; i < 3; i++) {
            // salt rotates the grain pattern per knot so the two knots do not share a layout. The
            // grains sit at 0.055, 0.073 and 0.091 degrees from the centre.
            celestialOffsetInto(center, salt * 71f + i * 121f, 0.055f + i * 0.018f, outer);
            float outerEl = vectorElevation(outer);
            float outerAz = vectorAzimuth(outer);
            // Each grain uses its own occlusion, not the centre's, so grains can still show when
            // the centre is occluded.
            float outerOcclusion = celestialOcclusion(outerAz, outerEl, false);
            softGlow(outerAz, outerEl, 0.045f, 0.94f, 0.96f, 1.00f,
                0.52f * pointAlpha * outerOcclusion, true);
        }
    }

    private void renderBeehiveCluster(long dayTime, float xPartial, float moonFullness) {
        float[] center = renderVecScratch;
        dipperVecInto(M44_POLAR_DIST, M44_POSITION_ANGLE,
            siderealPhi(dayTime, xPartial), POLE_VEC, POLE_E1, POLE_E2, center);
        if (center[1] <= 0.0f) return;

        float centerEl = vectorElevation(center);
        float centerAz = vectorAzimuth(center);
        float haze = heliacalVisibility(centerAz, centerEl, 4.7f)
            * SkyVisibility.diffuseTwilight(frameSunElevation)
            * moonWeight(4.7f, moonFullness)
            * diffuseSkyWeatherWeight(frameRain);
        // Zero haze returns before the lobes and member stars are drawn, so the members never
        // appear without the haze.
        if (haze <= 0.0f) return;

        float clipAlpha = celestialOcclusion(centerAz, centerEl, false);
        if (clipAlpha > 0.0f) {
            softGlow(centerAz, centerEl, 1.00f, 0.76f, 0.80f, 0.84f, 0.035f * haze * clipAlpha);
        }

        float[] off = renderVecScratch2;
        // Lobe layout: [0] position angle, [1] offset in degrees, [2] glow radius and [3] relative
        // weight.
        for (float[] lobe : M44_HAZE_LOBES) {
            celestialOffsetInto(center, lobe[0], lobe[1], off);
            if (off[1] <= 0.0f) continue;
            float lobeEl = vectorElevation(off);
            float lobeAz = vectorAzimuth(off);
            float lobeAlpha = celestialOcclusion(lobeAz, lobeEl, false);
            if (lobeAlpha <= 0.0f) continue;
            softGlow(lobeAz, lobeEl, lobe[2], 0.82f, 0.86f, 0.90f,
                0.050f * lobe[3] * haze * lobeAlpha);
        }

        // Member layout: [0] position angle, [1] offset, [2] magnitude, [3..5] RGB and [6] radius.
        for (float[] sv : M44_MEMBER_STARS) {
            celestialOffsetInto(center, sv[0], sv[1], off);
            if (off[1] <= 0.0f) continue;
            float el = vectorElevation(off);
            float az = vectorAzimuth(off);
            float mag = sv[2];
            float visibility = starVisibility(az, el, mag, moonFullness);
            float alpha = magToAlpha(mag)
                * visibility
                * celestialOcclusion(az, el, false);
            if (alpha <= 0.003f) continue;
            // A wider, fainter halo (radius + 0.055, weight 0.24) is drawn under the core point
            // (weight 0.78).
            softGlow(az, el, sv[6] + 0.055f, sv[3], sv[4], sv[5], 0.24f * alpha, true);
            softGlow(az, el, sv[6], sv[3], sv[4], sv[5], 0.78f * alpha, true);
        }
    }

    /**
     * Mira (Ceti): variable de periodo 331.96 días. La magnitud del
     * máximo y la del mínimo cambian en cada ciclo; tarda más en
     * apagarse que en volver a brillar.
     */
    private static float miraMagnitude(long worldTime) {
        double total = (worldTime + (double) frameGeometryPartialTicks) / 24000.0;
        long cycle = (long) Math.floor(total / MIRA_PERIOD_DAYS);
        double p = total / MIRA_PERIOD_DAYS - cycle;
        // The salts keep the maximum and the minimum independent for the same cycle. The maximum
        // falls in [2.2, 4.8] and the minimum in [9.3, 10.1].
        float max = 2.2f + 2.6f * skyCycleUnit(cycle, 0x4D495241L);
        // The fading branch ends at this cycle's maximum and the rising branch ends at the next
        // cycle's. So p→1 gives maxNext, which equals the value at p=0 in the next cycle, and the
        // curve has no jump between cycles.
        float maxNext = 2.2f + 2.6f * skyCycleUnit(cycle + 1, 0x4D495241L);
        float min = 9.3f + 0.8f * skyCycleUnit(cycle, 0x43455449L);
        // Both branches give min at p = RISE_END, so the curve is continuous there. Over one
        // 331.96-day cycle, 0.61 × 331.96 ≈ 202.5 days are spent fading and about 129.5 rising.
        final double RISE_END = 0.61; // ~203 días apagándose, ~129 recuperándose
        if (p < RISE_END) {
            double t = p / RISE_END;
            // Smoothstep has zero slope at both ends of each phase. At p = 0.305, t = 0.5 and u =
            // 0.5, halfway between max and min.
            double u = t * t * (3.0 - 2.0 * t);
            return (float) (max + (min - max) * u);
        }
        double t = (p - RISE_END) / (1.0 - RISE_END);
        double u = 1.0 - t * t * (3.0 - 2.0 * t);
        return (float) (maxNext + (min - maxNext) * u);
    }

    /** Valor pseudoaleatorio en [0, 1] fijo para cada ciclo y sal (mezcla splitmix64). */
    private static float skyCycleUnit(long cycle, long salt) {
        long z = cycle + salt + 0x9E3779B97F4A7C15L;
        z = (z ^ (z >>> 30)) * 0xBF58476D1CE4E5B9L;
        z = (z ^ (z >>> 27)) * 0x94D049BB133111EBL;
        z ^= (z >>> 31);
        // Takes the top 24 bits and divides by 2^24 − 1, so both 0 and 1 are reachable. The same
        // cycle and salt always give the same value, so the numbers stay steady from frame to
        // frame.
        return ((z >>> 40) & 0xFFFFFFL) / 16777215f;
    }

    private void renderMira(long worldTime, float partialTicks, float moonFull) {
        float mag = miraMagnitude(worldTime);
        // Fainter than 6.5 is not drawn. Mira's minimum is never brighter than 9.3, so it
        // disappears for part of every cycle.
        if (mag > 6.5f) return;
        float[] v = renderVecScratch;
        dipperVecInto(MIRA_POLAR_DIST, MIRA_POSITION_ANGLE, siderealPhi(worldTime, partialTicks), POLE_VEC, POLE_E1, POLE_E2, v);
        if (v[1] <= 0f) return;
        float el = vectorElevation(v);
        float az = vectorAzimuth(v);
        float visual = magToAlpha(mag);
        // Only stars brighter than magnitude 2.5 pass true to celestialOcclusion.
        float a = 0.95f * visual * starVisibility(az, el, mag, moonFull)
            * celestialOcclusion(az, el, mag < 2.5f);
        if (a <= 0.003f) return;
        float size = starSize(mag);
        float sat = colourSaturation(mag);
        // The wide, faint halo is drawn first and the small, bright core second.
        softGlow(az, el, size * 1.33f, fadeToWhite(1.00f, sat), fadeToWhite(0.38f, sat), fadeToWhite(0.22f, sat), a * 0.28f, true);
        softGlow(az, el, size * 0.45f, fadeToWhite(1.00f, sat), fadeToWhite(0.68f, sat), fadeToWhite(0.48f, sat), a * 0.95f, true);
    }

    /**
     * Magnitud aparente de la estrella variable de BlazeStar para el
     * instante actual.
     */
    private static float blazeStarMagnitude(long worldTime) {
        return BlazeStar.magnitude((worldTime + (double) frameGeometryPartialTicks) / 24000.0);
    }

    private void renderBlazeStar(long worldTime, float partialTicks, float moonFull) {
        float mag = blazeStarMagnitude(worldTime);
        if (mag > 6.5f) return;
        float[] v = renderVecScratch;
        dipperVecInto(64.0798f, 73.944f, siderealPhi(worldTime, partialTicks), POLE_VEC, POLE_E1, POLE_E2, v);
        if (v[1] <= 0f) return;
        float el = vectorElevation(v);
        float az = vectorAzimuth(v);
        float a = 0.95f * magToAlpha(mag) * starVisibility(az, el, mag, moonFull)
            * celestialOcclusion(az, el, mag < 2.5f);
        if (a <= 0.003f) return;
        // El declive la tiñe hacia tonos más cálidos.
        float fade = BlazeStar.decline(((double) worldTime + partialTicks) / 24000.0);
        float sat = colourSaturation(mag);
        float r = 1.0f;
        // Red stays at 1 while green and blue drop with decline. With fade = 1 the base values
        // become 0.82 and 0.64 before fadeToWhite.
        float g = fadeToWhite(0.97f - 0.15f * fade, sat);
        float b = fadeToWhite(0.92f - 0.28f * fade, sat);
        float size = starSize(mag);
        softGlow(az, el, size * 1.33f, r, g, b, a * 0.28f, true);
        softGlow(az, el, size * 0.45f, r, g, b, a * 0.95f, true);
    }

    private static float vectorElevation(float[] v) {
        // The clamp keeps float rounding from pushing v[1] past ±1, where asin returns NaN.
        return (float) Math.toDegrees(Math.asin(Math.max(-1f, Math.min(1f, v[1]))));
    }

    private static float vectorAzimuth(float[] v) {
        // 0° lies along +z. The result is in degrees, in the range (−180, 180].
        return (float) Math.toDegrees(Math.atan2(-v[0], v[2]));
    }

    /**
     * Punto del cielo a `sepDeg`° de `centre`, en el ángulo de posición
     * `posAngle`° medido desde la dirección del polo celeste.
     */
    private static void celestialOffsetInto(float[] centre, float posAngle, float sepDeg, float[] out) {
        // The pole is projected onto the tangent plane at centre to get the north direction n. The
        // centre must be a unit vector and not parallel to the pole; otherwise nn is 0 and the
        // result is NaN.
        float cd = centre[0] * POLE_VEC[0] + centre[1] * POLE_VEC[1] + centre[2] * POLE_VEC[2];
        float nx = POLE_VEC[0] - centre[0] * cd;
        float ny = POLE_VEC[1] - centre[1] * cd;
        float nz = POLE_VEC[2] - centre[2] * cd;
        float nn = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
        nx /= nn; ny /= nn; nz /= nn;
        // e1 = n × centre is perpendicular to both and has unit length, so t below is a unit
        // tangent. The output then stays a unit vector, because cs² + ss² = 1.
        float e1x = ny * centre[2] - nz * centre[1];
        float e1y = nz * centre[0] - nx * centre[2];
        float e1z = nx * centre[1] - ny * centre[0];
        double pa = Math.toRadians(posAngle);
        float tx = nx * (float) Math.cos(pa) + e1x * (float) Math.sin(pa);
        float ty = ny * (float) Math.cos(pa) + e1y * (float) Math.sin(pa);
        float tz = nz * (float) Math.cos(pa) + e1z * (float) Math.sin(pa);
        double sep = Math.toRadians(sepDeg);
        float cs = (float) Math.cos(sep), ss = (float) Math.sin(sep);
        out[0] = centre[0] * cs + tx * ss;
        out[1] = centre[1] * cs + ty * ss;
        out[2] = centre[2] * cs + tz * ss;
    }

    /** Las estrellas de Corvus (tabla CORVUS). */
    private void renderCorvus(float alpha, long worldTime, float partialTicks, float moonFull) {
        float phi = siderealPhi(worldTime, partialTicks);
        float[] v = renderVecScratch;
        for (int i = 0; i < CORVUS.length; i++) {
            dipperVecInto(CORVUS[i][0], CORVUS[i][1], phi, POLE_VEC, POLE_E1, POLE_E2, v);
            if (v[1] <= 0f || !inViewCone(v[0], v[1], v[2])) continue;
            float el = vectorElevation(v);
            float az = vectorAzimuth(v);
            float mag = CORVUS[i][5];
            float a = alpha * starVisibility(az, el, mag, moonFull);
            a *= celestialOcclusion(az, el, false);
            magnitudeStar(az, el, mag, CORVUS[i][2], CORVUS[i][3], CORVUS[i][4], a);
        }
    }

    /** Las estrellas de las Hyades (tabla HYADES). */
    private void renderHyades(float alpha, long worldTime, float partialTicks, float moonFull) {
        float phi = siderealPhi(worldTime, partialTicks);
        float[] v = renderVecScratch;
        for (int i = 0; i < HYADES.length; i++) {
            dipperVecInto(HYADES[i][0], HYADES[i][1], phi, POLE_VEC, POLE_E1, POLE_E2, v);
            if (v[1] <= 0f || !inViewCone(v[0], v[1], v[2])) continue;
            float el = vectorElevation(v);
            float az = vectorAzimuth(v);
            float mag = HYADES[i][5];
            float a = alpha * starVisibility(az, el, mag, moonFull);
            a *= celestialOcclusion(az, el, mag < 1.5f);
            magnitudeStar(az, el, mag, HYADES[i][2], HYADES[i][3], HYADES[i][4], a);
        }
    }

    private static float betelgeuseFactor(long worldTime) {
        double t = worldTime / 24000.0;
        // The two sine terms alone keep walk within [0.75, 1.25].
        float walk = 1f
            + 0.15f * (float) Math.sin(t / 63.7 + 0.7 + 0.6 * Math.sin(t / 777.0))
            + 0.10f * (float) Math.sin(t / 329.0 + 2.1 + 0.5 * Math.sin(t / 1850.0));

        // The chosen window and its outcome are cached in static fields. They are recomputed only
        // when the window changes, so Random is not built on every frame.
        long window = Math.floorDiv((long) t, 180L); // ventanas de 180 días
        if (window != betelgeuseCachedWindow) {
            Random r = new Random(window * 0x9E3779B97F4A7C15L ^ 0xBE7E16E05EL);
            // Each window has a 1-in-51 chance of dimming. The seed depends only on the window, so
            // the outcome is the same on every run.
            betelgeuseCachedDimming = r.nextInt(51) == 0;
            betelgeuseCachedWindow = window;
        }
        if (betelgeuseCachedDimming) {
            float frac = (float) (t - window * 180L) / 180f;    // 0..1 through the window
            // At the middle of the window (frac 0.5), walk is multiplied by 0.45. At either edge
            // the multiplier is 1.
            walk *= 1f - 0.55f * (float) Math.sin(frac * Math.PI); // deep dip, rises off
        }
        // The clamp to [0.3, 1.2] is applied after the dip.
        return Math.max(0.30f, Math.min(1.2f, walk));
    }

    /** True mientras Betelgeuse está muy oscurecida. */
    private static boolean betelgeuseDimming(long worldTime) {
        // Outside a dimming window walk is at least 0.75, so this can be true only inside one.
        return betelgeuseFactor(worldTime) < 0.62f;
    }

    private void renderOrion(float alpha, long worldTime, float partialTicks, float moonFull) {
        float phi = siderealPhi(worldTime, partialTicks);
        // La nebulosa se pinta antes que las estrellas.
        renderOrionNebula(alpha, worldTime, partialTicks, moonFull);
        float[] v = renderVecScratch;
        for (int i = 0; i < ORION.length; i++) {
            dipperVecInto(ORION[i][0], ORION[i][1], phi, POLE_VEC, POLE_E1, POLE_E2, v);
            if (v[1] <= 0f || !inViewCone(v[0], v[1], v[2])) continue;
            float el = vectorElevation(v);
            float az = vectorAzimuth(v);
            float mag = ORION[i][5];
            // Table entry 0 is the variable star. A factor of 0.5 adds about 0.75 magnitudes; 1.2
            // subtracts about 0.2. The 0.01 floor keeps log10 away from 0.
            if (i == 0) mag -= 2.5f * (float) Math.log10(Math.max(0.01f, betelgeuseFactor(worldTime)));
            float a = alpha;
            a *= starVisibility(az, el, mag, moonFull);
            a *= celestialOcclusion(az, el, mag < 1.5f);
            magnitudeStar(az, el, mag, ORION[i][2], ORION[i][3], ORION[i][4], a);
        }
    }

    /** Nebulosa de Orión: un parche difuso de tres capas más un núcleo
     *  brillante. */
    private void renderOrionNebula(float alpha, long worldTime, float partialTicks, float moonFull) {
        dipperVecInto(M42_POLAR_DIST, M42_POSITION_ANGLE, siderealPhi(worldTime, partialTicks),
            POLE_VEC, POLE_E1, POLE_E2, renderVecScratch);
        float v1y = renderVecScratch[1];
        if (v1y <= 0f) return;
        float el = vectorElevation(renderVecScratch);
        float az = vectorAzimuth(renderVecScratch);
        float occ = celestialOcclusion(az, el, false);
        // El parche se pesa como luz difusa (crepúsculo difuso, tiempo);
        // el núcleo como una estrella de magnitud 4.
        float patch = alpha * heliacalVisibility(az, el, 5.3f) * occ
            * SkyVisibility.diffuseTwilight(frameSunElevation) * moonWeight(5.3f, moonFull)
            * diffuseSkyWeatherWeight(frameRain);
        float star = alpha * heliacalVisibility(az, el, 4.0f) * occ
            * magToAlpha(4.0f) * SkyVisibility.stellarTwilight(frameSunElevation, 4.0f)
            * moonWeight(4.0f, moonFull) * weatherWeight(4.0f, el);
        // Nothing is drawn when both the patch and the core are negligible.
        if (Math.max(patch, star) <= 0.003f) return;

        // Capa A — parche difuso; los desplazamientos en azimut se
        // estiran con la elevación.
        softGlow(az,        el,        0.52f, 0.54f, 0.62f, 0.66f, 0.13f * patch);
        // Azimuth offsets are scaled by 1/cos(el) so their on-sky spacing stays about the same at
        // any elevation. The 0.20 floor caps the stretch at 5×, which applies above about 78.5°.
        float ste = 1f / Math.max(0.20f, (float) Math.cos(Math.toRadians(el)));
        softGlow(az - 0.10f * ste, el + 0.07f, 0.27f, 0.66f, 0.75f, 0.78f, 0.27f * patch);
        softGlow(az + 0.07f * ste, el - 0.04f, 0.16f, 0.82f, 0.88f, 0.88f, 0.44f * patch);
        // Capa B — núcleo brillante.
        softGlow(az, el, 0.075f, 0.96f, 0.98f, 0.96f, 0.78f * star);
    }

    /** Azimut y elevación de la nebulosa de Orión, con la misma
     *  matemática que renderOrionNebula. out[0]=azimut, out[1]=elev. */
    private static void orionNebulaAltAzInto(long worldTime, float[] out) {
        // This uses the frame's stored partial ticks rather than a caller's value.
        dipperVecInto(M42_POLAR_DIST, M42_POSITION_ANGLE, siderealPhi(worldTime, frameGeometryPartialTicks),
            POLE_VEC, POLE_E1, POLE_E2, out);
        // Both values are read before either is written, because they are derived from the same
        // out array.
        float a = vectorAzimuth(out), e = vectorElevation(out);
        out[0] = a; out[1] = e;
    }

    /** Las Pleyades: bruma difusa alrededor del cúmulo (lóbulos de
     *  PLEIADES_HAZE_LOBES) y sus estrellas (tabla PLEIADES). */
    private void renderPleiades(float alpha, long worldTime, float partialTicks, float moonFull) {
        float phi = siderealPhi(worldTime, partialTicks);
        float[] v = renderVecScratch;
        // La bruma se centra en la primera estrella de la tabla y se pesa
        // como luz difusa: crepúsculo, luna y tiempo.
        dipperVecInto(PLEIADES[0][0], PLEIADES[0][1], phi, POLE_VEC, POLE_E1, POLE_E2, v);
        // The haze is drawn only once the first table star is more than 0.5° above the horizon.
        if (vectorElevation(v) > 0.5f) {
            float az = vectorAzimuth(v), el = vectorElevation(v);
            float neb = alpha * heliacalVisibility(az, el, 5.6f)
                * SkyVisibility.diffuseTwilight(frameSunElevation) * moonWeight(5.6f, moonFull)
                * diffuseSkyWeatherWeight(frameRain);
            if (neb > 0.01f) {
                // Cada lóbulo: ángulo de posición, distancia, radio y peso.
                float[] hz = renderVecScratch2;
                for (float[] lobe : PLEIADES_HAZE_LOBES) {
                    celestialOffsetInto(v, lobe[0], lobe[1], hz);
                    // Lobes below the horizon are skipped, but the other lobes are still drawn.
                    if (hz[1] <= 0f) continue;
                    float hEl = vectorElevation(hz), hAz = vectorAzimuth(hz);
                    float occ = celestialOcclusion(hAz, hEl, false);
                    softGlow(hAz, hEl, lobe[2], 0.70f, 0.76f, 0.84f, 0.024f * lobe[3] * neb * occ);
                }
            }
        }
        for (int i = 0; i < PLEIADES.length; i++) {
            dipperVecInto(PLEIADES[i][0], PLEIADES[i][1], phi, POLE_VEC, POLE_E1, POLE_E2, v);
            if (v[1] <= 0f || !inViewCone(v[0], v[1], v[2])) continue;
            float el = vectorElevation(v);
            float az = vectorAzimuth(v);
            float mag = PLEIADES[i][5];
            float a = alpha * starVisibility(az, el, mag, moonFull);
            a *= celestialOcclusion(az, el, false);
            magnitudeStar(az, el, mag, PLEIADES[i][2], PLEIADES[i][3], PLEIADES[i][4], a);
        }
    }

    /** Can Minor (tabla CANISMINOR). */
    private void renderCanisMinor(float alpha, long worldTime, float partialTicks, float moonFull) {
        float phi = siderealPhi(worldTime, partialTicks);
        float[] v = renderVecScratch;
        for (int i = 0; i < CANISMINOR.length; i++) {
            dipperVecInto(CANISMINOR[i][0], CANISMINOR[i][1], phi, POLE_VEC, POLE_E1, POLE_E2, v);
            if (v[1] <= 0f || !inViewCone(v[0], v[1], v[2])) continue;
            float el = vectorElevation(v);
            float az = vectorAzimuth(v);
            float mag = CANISMINOR[i][5];
            float a = alpha * starVisibility(az, el, mag, moonFull);
            a *= celestialOcclusion(az, el, mag < 1.5f);
            magnitudeStar(az, el, mag, CANISMINOR[i][2], CANISMINOR[i][3], CANISMINOR[i][4], a);
        }
    }

    /** Variación elipsoidal de alfa Trianguli, como factor de luz:
     *  alpha(t) = 10^(-0.4 f), f = -0.0045(1-cos 2φ) - 0.0005(1-cos φ),
     *  φ = 2π d / 1.736315. */
    private static float triAlphaEllipsoidal(long worldTime) {
        double t = (worldTime + (double) frameGeometryPartialTicks) / 24000.0;
        double phi = 2.0 * Math.PI * t / 1.736315;
        // df is never positive, so the factor is always at least 1. Its largest value is 10^0.004
        // ≈ 1.0093, when both cosines are −1.
        double df = -0.0045 * (1.0 - Math.cos(2.0 * phi))
                  - 0.0005 * (1.0 - Math.cos(phi));
        return (float) Math.pow(10.0, -0.4 * df);
    }

    private void renderTriangulum(float alpha, long worldTime, float partialTicks, float moonFull) {
        float phi = siderealPhi(worldTime, partialTicks);
        float[] v = renderVecScratch;
        for (int i = 0; i < TRIANGULUM.length; i++) {
            dipperVecInto(TRIANGULUM[i][0], TRIANGULUM[i][1], phi, POLE_VEC, POLE_E1, POLE_E2, v);
            if (v[1] <= 0f || !inViewCone(v[0], v[1], v[2])) continue;
            float el = vectorElevation(v);
            float az = vectorAzimuth(v);
            float mag = TRIANGULUM[i][5];
            // Only table entry 1 varies.
            if (i == 1) mag = magnitudeFromFactor(mag, triAlphaEllipsoidal(worldTime));
            float a = alpha * starVisibility(az, el, mag, moonFull);
            a *= celestialOcclusion(az, el, false);
            magnitudeStar(az, el, mag, TRIANGULUM[i][2], TRIANGULUM[i][3], TRIANGULUM[i][4], a);
        }
    }

    /** Aries (tabla ARIES). */
    private void renderAries(float alpha, long worldTime, float partialTicks, float moonFull) {
        float phi = siderealPhi(worldTime, partialTicks);
        float[] v = renderVecScratch;
        for (int i = 0; i < ARIES.length; i++) {
            dipperVecInto(ARIES[i][0], ARIES[i][1], phi, POLE_VEC, POLE_E1, POLE_E2, v);
            if (v[1] <= 0f || !inViewCone(v[0], v[1], v[2])) continue;
            float el = vectorElevation(v);
            float az = vectorAzimuth(v);
            float mag = ARIES[i][5];
            float a = alpha * starVisibility(az, el, mag, moonFull);
            a *= celestialOcclusion(az, el, false);
            magnitudeStar(az, el, mag, ARIES[i][2], ARIES[i][3], ARIES[i][4], a);
        }
    }

    /** Leo (tabla LEO); la estrella 5 es variable (leoEpsilonFactor). */
    private void renderLeo(float alpha, long worldTime, float partialTicks, float moonFull) {
        float phi = siderealPhi(worldTime, partialTicks);
        float[] v = renderVecScratch;
        for (int i = 0; i < LEO.length; i++) {
            dipperVecInto(LEO[i][0], LEO[i][1], phi, POLE_VEC, POLE_E1, POLE_E2, v);
            if (v[1] <= 0f || !inViewCone(v[0], v[1], v[2])) continue;
            float el = vectorElevation(v);
            float az = vectorAzimuth(v);
            float mag = LEO[i][5];
            // Only table entry 5 varies.
            if (i == 5) mag = magnitudeFromFactor(mag, leoEpsilonFactor(worldTime));
            float a = alpha * starVisibility(az, el, mag, moonFull);
            a *= celestialOcclusion(az, el, mag < 1.5f);
            magnitudeStar(az, el, mag, LEO[i][2], LEO[i][3], LEO[i][4], a);
        }
    }

    /** Ángulo en el arco y brillo de cada cuerpo del arco, por índice de
     *  ARC_BODY_KEYS. */
    private void fillArcBodies(long worldTime) {
        float sunAngle = sunTheta(worldTime);
        idArcTheta[0] = venusTheta(worldTime);
        idArcAlpha[0] = venusAlpha(worldTime);
        idArcTheta[1] = mercuryTheta(worldTime);
        idArcAlpha[1] = mercuryAlpha(worldTime);
        // Each index must hold the body named at that index in ARC_BODY_KEYS. arcScatter finds a
        // body by key and repeats the same period and phase arguments, for example 399 and 200.0f
        // here.
        idArcTheta[2] = sunAngle + planetDelta(worldTime, 399, 200.0f);
        idArcAlpha[2] = planetAlpha(worldTime, 399, 200.0f, 1.0f) * 0.9f;
        idArcTheta[3] = sunAngle + planetDelta(worldTime, 780, 60.0f);
        idArcAlpha[3] = planetAlpha(worldTime, 780, 60.0f, 3.0f) * 0.85f;
        idArcTheta[4] = sunAngle + planetDelta(worldTime, 378, 310.0f);
        idArcAlpha[4] = planetAlpha(worldTime, 378, 310.0f, 1.0f) * saturnBrightness(worldTime);
        idArcTheta[5] = sunAngle + planetDelta(worldTime, 365, 178.7128f);
        idArcAlpha[5] = siriusAlpha(worldTime);
        // Indices 5 to 10 share the 365 argument and differ only in their phase.
        idArcTheta[6] = sunAngle + planetDelta(worldTime, 365, 66.0847f);
        idArcAlpha[6] = arcturusAlpha(worldTime);
        idArcTheta[7] = sunAngle + planetDelta(worldTime, 365, 0.7653f);
        idArcAlpha[7] = vegaAlpha(worldTime);
        idArcTheta[8] = sunAngle + planetDelta(worldTime, 365, 342.3042f);
        idArcAlpha[8] = altairAlpha(worldTime);
        idArcTheta[9] = sunAngle + planetDelta(worldTime, 365, 78.7018f);
        idArcAlpha[9] = spicaAlpha(worldTime);
        idArcTheta[10] = sunAngle + planetDelta(worldTime, 365, 32.6481f);
        idArcAlpha[10] = antaresAlpha(worldTime);
        idArcTheta[11] = sunAngle + planetDelta(worldTime, 370, 141.0f);
        idArcAlpha[11] = planetAlpha(worldTime, 370, 141.0f, 1.0f) * 0.35f;
    }

    /** Desvío fuera de la eclíptica de un cuerpo del arco; 0 para los
     *  cuerpos que no son planetas. */
    private static float arcScatter(int arc, long worldTime) {
        String k = ARC_BODY_KEYS[arc];
        if ("venus".equals(k)) {
            return eclipticScatter(worldTime / 24000.0 * 2.0 * Math.PI / 220.0 + 1.0);
        }
        if ("mercury".equals(k)) {
            return eclipticScatter(worldTime / 24000.0 * 2.0 * Math.PI / 130.0 + 2.0);
        }
        if ("jupiter".equals(k)) {
            return planetScatter(worldTime, 399, 200.0f);
        }
        if ("mars".equals(k)) {
            return planetScatter(worldTime, 780, 60.0f);
        }
        if ("saturn".equals(k)) {
            return planetScatter(worldTime, 378, 310.0f);
        }
        if ("uranus".equals(k)) {
            return planetScatter(worldTime, 370, 141.0f);
        }
        // Keys not listed above get no ecliptic offset.
        return 0.0f;
    }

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

    /**
     * Names the sky body closest to the look direction, or returns null when nothing visible is near it.
     * Each section only considers bodies that pass the same visibility test the renderer applies.
     */
    private String identifyBody(float[] look, long worldTime) {
        // Candidates must lie within 3° of the aim (cos 3° ≈ 0.99863). A larger cosine means a
        // smaller angle, so each later match must beat this value to replace the current pick.
        // Ties keep the earlier body because every test is a strict greater-than.
        float bestCos = (float) Math.cos(Math.toRadians(LOOKUP_CONE_DEG));
        String bestBody = null; String bestKey = null;
        lastBodyKey = null;                 // the key belongs to this look only
        if (look[1] < 0) return null;       // nothing to name below the horizon
        float moonLum = frameMoonLuminance;
        for (Star s : stars) {
            // Age is advanced by the frame's partial ticks so the tested point matches where the
            // streak sits this frame. A streak past its lifetime is skipped.
            float age = s.age + frameGeometryPartialTicks;
            if (age > s.lifetime) continue;
            // idVecScratch is shared by every loop in this method, so a vector held here is only
            // valid until the next loop writes into it.
            float[] p = idVecScratch; s.pathPointInto(age, p);
            // Distance of the path point. Points closer than 1 are skipped, which also keeps the
            // division below away from zero.
            float dist = (float) Math.sqrt(p[0] * p[0] + p[1] * p[1] + p[2] * p[2]);
            if (dist < 1.0f) continue;
            // Elevation in degrees from the normalised y component. It feeds the weather weight
            // used in the fade test.
            float el = (float) Math.toDegrees(Math.asin(p[1] / dist));
            float weatherW = weatherWeight(meteorMagnitude(s.type), el);
            if (s.streakAlpha(age, weatherW) < LOOKUP_MIN_ALPHA) continue;              // a faded streak doesn't get named
            float cos = (look[0] * p[0] + look[1] * p[1] + look[2] * p[2]) / dist;
            // Meteors use a wider 4° cone (cos ≈ 0.99756) and return at once. The first streak in
            // list order inside the cone wins over a closer star or a closer streak later in the
            // list. Types 2 to 6 have their own labels, and any other type is a plain meteor.
            if (cos > Math.cos(Math.toRadians(LOOKUP_CONE_METEOR_DEG))) {
                switch (s.type) {
                    case TYPE_FIREBALL: return I18n.func_135052_a("btb.sky.fireball", new Object[0]);
                    case TYPE_EARTHGRAZER: return I18n.func_135052_a("btb.sky.earthgrazer", new Object[0]);
                    case TYPE_BOLIDE: return I18n.func_135052_a("btb.sky.bolide", new Object[0]);
                    case TYPE_SUPERBOLIDE: return I18n.func_135052_a("btb.sky.superbolide", new Object[0]);
                    case TYPE_PROCESSION_MEMBER: return I18n.func_135052_a("btb.sky.procession", new Object[0]);
                    default: return I18n.func_135052_a("btb.sky.meteor", new Object[0]);
                }
            }
        }

        // Turning stars off through NotFineCompat hides everything after the meteors, planets and
        // deep-sky objects included.
        if (!NotFineCompat.starsEnabled()) { lastBodyKey = null; return null; }
        float[] polarisAltAz = idScratch; polarisAltAzInto(worldTime, frameGeometryPartialTicks, polarisAltAz);
        // Polaris weighs weather at a fixed 60° elevation rather than its computed altitude, and
        // tests occlusion in the mode passed as true.
        float polarisAlpha = polarisAlpha(worldTime) * moonWeight(polarisMagnitude(worldTime), moonLum) * weatherWeight(polarisMagnitude(worldTime), 60.0f) * pointVisibility(polarisAltAz[1]) * celestialOcclusion(polarisAltAz[0], polarisAltAz[1], true);
        if (polarisAlpha >= LOOKUP_MIN_ALPHA) {
            float cos = dotAltAz(look, polarisAltAz[0], polarisAltAz[1]);
            if (cos > bestCos) { bestCos = cos; bestBody = I18n.func_135052_a("btb.sky.polaris", new Object[0]); bestKey = "polaris"; }
        }
        // This gate gets a fixed value in the place where the later per-star loops pass a star's
        // magnitude. When twilight returns zero for it, the whole figure is skipped without
        // testing single stars.
        if (SkyVisibility.stellarTwilight(frameSunElevation, 1.76f) > 0) {
            float phi = siderealPhi(worldTime, frameGeometryPartialTicks);
            float[] P = POLE_VEC, E1 = POLE_E1, E2 = POLE_E2;
            float dipAmt = 1.0f;
            float[] v = idVecScratch;
            for (int i = 0; i < DIPPER.length; i++) {
                dipperVecInto(DIPPER[i][0], DIPPER[i][1], phi, P, E1, E2, v);
                if (v[1] <= 0) continue;                                             // below the horizon
                // farFromAim rejects stars before the trig and visibility work, so only stars that
                // pass it are weighed.
                if (farFromAim(look, v)) continue;
                // Clamped because float rounding can push the y component just past ±1, where asin
                // returns NaN and the alpha test would fail without notice.
                float el = (float) Math.toDegrees(Math.asin(Math.max(-1.0f, Math.min(1.0f, v[1]))));
                float mag = DIPPER[i][5];
                float pointerGlow = (i < 2) ? 1.12f : 1.0f;                          // the two pointer stars are boosted
                // Azimuth in degrees, zero along +z and positive toward -x, in the range -180 to
                // 180.
                float az = (float) Math.toDegrees(Math.atan2(-v[0], v[2]));
                float alpha = pointerGlow * dipAmt * magToAlpha(mag) * starVisibility(az, el, mag, moonLum) * pointVisibility(el) * celestialOcclusion(az, el, false);
                if (alpha < LOOKUP_MIN_ALPHA) continue;

                float cos = dot(look, v);
                // The key stores the row index, so reordering DIPPER rows changes which key a star
                // reports.
                if (cos > bestCos) { bestCos = cos; bestBody = I18n.func_135052_a("btb.sky.dipper", new Object[0]) + " (" + DIPPER_NAMES[i] + ")"; bestKey = "dipper:" + i; }
            }
            // Alcor: only named within a very narrow cone, and then it takes precedence
            float[] alcorV = idVecScratch; dipperVecInto(ALCOR[0], ALCOR[1], phi, P, E1, E2, alcorV);
            float alcorCos = dot(look, alcorV);
            // Alcor skips the nearest-wins comparison. Inside its 0.15° cone it replaces whatever
            // the Dipper loop chose, and bestCos becomes its own cosine, so a later body must lie
            // even closer to the aim to displace it. It does not pass through farFromAim and uses
            // the fixed magnitude MAG_ALCOR.
            if (alcorV[1] > 0 && alcorCos > (float) Math.cos(Math.toRadians(LOOKUP_CONE_ALCOR_DEG))) {
                float alcorEl = (float) Math.toDegrees(Math.asin(Math.max(-1.0f, Math.min(1.0f, alcorV[1]))));
                float alcorAz = (float) Math.toDegrees(Math.atan2(-alcorV[0], alcorV[2]));
                float alcorAlpha = 0.55f * dipAmt * magToAlpha(MAG_ALCOR) * starVisibility(alcorAz, alcorEl, MAG_ALCOR, moonLum) * pointVisibility(alcorEl) * celestialOcclusion(alcorAz, alcorEl, false);
                if (alcorAlpha >= LOOKUP_MIN_ALPHA) { bestBody = I18n.func_135052_a("btb.sky.alcor", new Object[0]); bestKey = "alcor"; bestCos = alcorCos; }
            }
        }
        if (SkyVisibility.stellarTwilight(frameSunElevation, 2.2f) > 0) {
            float phi = siderealPhi(worldTime, frameGeometryPartialTicks);
            float[] P = POLE_VEC, E1 = POLE_E1, E2 = POLE_E2;
            float dipAmt = 1.0f;
            float[] v = idVecScratch;
            for (int i = 0; i < CASSIOPEIA.length; i++) {
                dipperVecInto(CASSIOPEIA[i][0], CASSIOPEIA[i][1], phi, P, E1, E2, v);
                if (v[1] <= 0) continue;
                if (farFromAim(look, v)) continue;
                float el = (float) Math.toDegrees(Math.asin(Math.max(-1.0f, Math.min(1.0f, v[1]))));
                float mag = CASSIOPEIA[i][5];
                // Row 2's table magnitude is replaced by one derived from a time-varying factor,
                // so its visibility changes with world time.
                if (i == 2) mag = magnitudeFromFactor(mag, gammaCasFactor(worldTime));
                float az = (float) Math.toDegrees(Math.atan2(-v[0], v[2]));
                float alpha = dipAmt * magToAlpha(mag) * starVisibility(az, el, mag, moonLum) * pointVisibility(el) * celestialOcclusion(az, el, false);
                if (alpha < LOOKUP_MIN_ALPHA) continue;

                float cos = dot(look, v);
                if (cos > bestCos) {
                    bestCos = cos;
                    bestBody = I18n.func_135052_a("btb.sky.cassiopeia", new Object[0]) + " (" + CASSIOPEIA_NAMES[i] + ")";
                    bestKey = "cassiopeia:" + i;
                }
            }
        }
        if (SkyVisibility.stellarTwilight(frameSunElevation, 1.25f) > 0) {
            float phi = siderealPhi(worldTime, frameGeometryPartialTicks);
            float[] P = POLE_VEC, E1 = POLE_E1, E2 = POLE_E2;
            float dipAmt = 1.0f;
            float[] v = idVecScratch;
            for (int i = 0; i < CYGNUS.length; i++) {
                dipperVecInto(CYGNUS[i][0], CYGNUS[i][1], phi, P, E1, E2, v);
                if (v[1] <= 0) continue;
                if (farFromAim(look, v)) continue;
                float el = (float) Math.toDegrees(Math.asin(Math.max(-1.0f, Math.min(1.0f, v[1]))));
                float mag = CYGNUS[i][5];
                if (i == 0) mag = magnitudeFromFactor(mag, denebFactor(worldTime));
                float az = (float) Math.toDegrees(Math.atan2(-v[0], v[2]));
                // Stars brighter than magnitude 1.5 (a lower number is brighter) take the same
                // occlusion mode that Polaris and the planets pass as true. Dimmer ones use false.
                float alpha = dipAmt * magToAlpha(mag) * starVisibility(az, el, mag, moonLum) * pointVisibility(el) * celestialOcclusion(az, el, mag < 1.5f);
                if (alpha < LOOKUP_MIN_ALPHA) continue;

                float cos = dot(look, v);
                if (cos > bestCos) { bestCos = cos; bestBody = I18n.func_135052_a("btb.sky.cygnus", new Object[0]) + " (" + CYGNUS_NAMES[i] + ")"; bestKey = "cygnus:" + i; }
            }
        }
        if (SkyVisibility.stellarTwilight(frameSunElevation, 0.08f) > 0) {
            float phi = siderealPhi(worldTime, frameGeometryPartialTicks);
            float[] P = POLE_VEC, E1 = POLE_E1, E2 = POLE_E2;
            float dipAmt = 1.0f;
            float[] v = idVecScratch;
            for (int i = 0; i < AURIGA.length; i++) {
                dipperVecInto(AURIGA[i][0], AURIGA[i][1], phi, P, E1, E2, v);
                if (v[1] <= 0) continue;
                if (farFromAim(look, v)) continue;
                float el = (float) Math.toDegrees(Math.asin(Math.max(-1.0f, Math.min(1.0f, v[1]))));
                float mag = AURIGA[i][5];
                // The variable factor becomes a magnitude shift of -2.5·log10(factor). A factor of
                // 1.0 leaves the magnitude alone, 0.5 adds about 0.75, and the 0.01 floor caps the
                // dimming at +5 while keeping log10 away from zero or negatives.
                if (i == 5) mag -= 2.5f * (float) Math.log10(Math.max(0.01f, almaazFactor(worldTime)));
                float az = (float) Math.toDegrees(Math.atan2(-v[0], v[2]));
                float alpha = dipAmt * magToAlpha(mag) * starVisibility(az, el, mag, moonLum) * pointVisibility(el) * celestialOcclusion(az, el, mag < 1.5f);
                if (alpha < LOOKUP_MIN_ALPHA) continue;

                float cos = dot(look, v);
                if (cos > bestCos) { bestCos = cos; bestBody = I18n.func_135052_a("btb.sky.auriga", new Object[0]) + " (" + AURIGA_NAMES[i] + ")"; bestKey = "auriga:" + i; }
            }
        }
        float sunT = sunTheta(worldTime);                                    // one sun lookup shared by every planet below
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
            float culm = ARC_BODY_IS_PLANET[i] ? planetCulm(worldTime, theta - sunT) : ARC_BODY_CULMINATIONS[i];
            bodyAltAzInto(theta, culm, idScratch);
            float az = idScratch[0], el0 = idScratch[1];
            // The horizon cut, point visibility and occlusion use the scattered elevation, while
            // the weather weight below takes the unscattered el0.
            float el = el0 + arcScatter(i, worldTime);
            if (el < 0.0f) continue;
            // Venus needs four times the usual alpha before it can be named.
            float minAlpha = "venus".equals(key) ? LOOKUP_VENUS_MIN_ALPHA : LOOKUP_MIN_ALPHA;
            float bodyMag = magnitudeForKey(key, worldTime);
            float moonW = moonWeight(bodyMag, moonLum);
            if (idArcAlpha[i] * moonW * weatherWeight(bodyMag, el0) * pointVisibility(el) * celestialOcclusion(az, el, true) < minAlpha) continue;

            // The position is kept per entry only for bodies that passed every test above.
            idArcAz[i] = az; idArcEl[i] = el; idArcShown[i] = true;
            float cos = dotAltAz(look, az, el);
            if (cos > bestCos) {
                bestCos = cos;
                bestBody = I18n.func_135052_a(ARC_BODY_LANG_KEYS[i], new Object[0]);
                bestKey = key;
            }
        }
        // One sidereal angle serves every remaining figure in this method.
        float phi = siderealPhi(worldTime, frameGeometryPartialTicks);
        float orionAmt = 1.0f;

        float[] sv = idVecScratch;
        for (int i = 0; i < ORION.length; i++) {
            dipperVecInto(ORION[i][0], ORION[i][1], phi, POLE_VEC, POLE_E1, POLE_E2, sv);
            if (sv[1] <= 0) continue;
            if (farFromAim(look, sv)) continue;
            float el = vectorElevation(sv); float mag = ORION[i][5];
            // Same magnitude shift as Auriga row 5: a factor of 0.1 dims the star by 2.5.
            if (i == 0) mag -= 2.5f * (float) Math.log10(Math.max(0.01f, betelgeuseFactor(worldTime)));
            float az = vectorAzimuth(sv);
            // Unlike the earlier figures, these loops apply twilight per star with its own
            // magnitude and use heliacalVisibility in place of starVisibility, with the moon and
            // weather weights spelled out.
            float alpha = orionAmt * magToAlpha(mag) * heliacalVisibility(az, el, mag) * SkyVisibility.stellarTwilight(frameSunElevation, mag) * pointVisibility(el) * moonWeight(mag, moonLum) * weatherWeight(mag, el) * celestialOcclusion(az, el, mag < 1.5f);
            if (alpha < LOOKUP_MIN_ALPHA) continue;
            float cos = dot(look, sv);
            if (cos > bestCos) {
                bestCos = cos;
                String star = ORION_NAMES[i];
                // While betelgeuseDimming holds, row 0 shows the dimming label in place of its
                // plain name.
                if (i == 0 && betelgeuseDimming(worldTime)) star = I18n.func_135052_a("btb.sky.betelgeuse_dimming", new Object[0]);
                bestBody = I18n.func_135052_a("btb.sky.orion", new Object[0]) + " (" + star + ")";
                bestKey = "orion:" + i;
            }
        }
        float pzPhi = phi;
        float pzAmt = 1.0f;

        float[] pv = idVecScratch;
        for (int i = 0; i < PLEIADES.length; i++) {
            dipperVecInto(PLEIADES[i][0], PLEIADES[i][1], pzPhi, POLE_VEC, POLE_E1, POLE_E2, pv);
            if (pv[1] <= 0) continue;
            if (farFromAim(look, pv)) continue;
            float el = vectorElevation(pv); float mag = PLEIADES[i][5];
            float az = vectorAzimuth(pv);
            float alpha = pzAmt * magToAlpha(mag) * heliacalVisibility(az, el, mag) * SkyVisibility.stellarTwilight(frameSunElevation, mag) * pointVisibility(el) * moonWeight(mag, moonLum) * weatherWeight(mag, el) * celestialOcclusion(az, el, false);
            if (alpha < LOOKUP_MIN_ALPHA) continue;
            float cos = dot(look, pv);
            if (cos > bestCos) {
                bestCos = cos; bestBody = I18n.func_135052_a("btb.sky.pleiades", new Object[0]) + " (" + PLEIADES_NAMES[i] + ")";
                bestKey = "pleiades:" + i;
            }
        }
        float twAmt = 1.0f;

        float[] twV = idVecScratch;
        for (int i = 0; i < CANISMINOR.length; i++) {
            dipperVecInto(CANISMINOR[i][0], CANISMINOR[i][1], phi, POLE_VEC, POLE_E1, POLE_E2, twV);
            if (twV[1] <= 0) continue;
            if (farFromAim(look, twV)) continue;
            float el = vectorElevation(twV); float mag = CANISMINOR[i][5];
            float az = vectorAzimuth(twV);
            float alpha = twAmt * magToAlpha(mag) * heliacalVisibility(az, el, mag) * SkyVisibility.stellarTwilight(frameSunElevation, mag) * pointVisibility(el) * moonWeight(mag, moonLum) * weatherWeight(mag, el) * celestialOcclusion(az, el, mag < 1.5f);
            if (alpha < LOOKUP_MIN_ALPHA) continue;
            float cos = dot(look, twV);
            if (cos > bestCos) { bestCos = cos; bestBody = I18n.func_135052_a("btb.sky.canisminor", new Object[0]) + " (" + CANISMINOR_NAMES[i] + ")"; bestKey = "canisminor:" + i; }
        }
        float trAmt = 1.0f;

        float[] trV = idVecScratch;
        for (int i = 0; i < TRIANGULUM.length; i++) {
            dipperVecInto(TRIANGULUM[i][0], TRIANGULUM[i][1], phi, POLE_VEC, POLE_E1, POLE_E2, trV);
            if (trV[1] <= 0) continue;
            if (farFromAim(look, trV)) continue;
            float el = vectorElevation(trV); float mag = TRIANGULUM[i][5];
            if (i == 1) mag = magnitudeFromFactor(mag, triAlphaEllipsoidal(worldTime));
            float az = vectorAzimuth(trV);
            float alpha = trAmt * magToAlpha(mag) * heliacalVisibility(az, el, mag) * SkyVisibility.stellarTwilight(frameSunElevation, mag) * pointVisibility(el) * moonWeight(mag, moonLum) * weatherWeight(mag, el) * celestialOcclusion(az, el, false);
            if (alpha < LOOKUP_MIN_ALPHA) continue;
            float cos = dot(look, trV);
            if (cos > bestCos) { bestCos = cos; bestBody = I18n.func_135052_a("btb.sky.triangulum", new Object[0]) + " (" + TRIANGULUM_NAMES[i] + ")"; bestKey = "triangulum:" + i; }
        }
        float arAmt = 1.0f;

        float[] arV = idVecScratch;
        for (int i = 0; i < ARIES.length; i++) {
            dipperVecInto(ARIES[i][0], ARIES[i][1], phi, POLE_VEC, POLE_E1, POLE_E2, arV);
            if (arV[1] <= 0) continue;
            if (farFromAim(look, arV)) continue;
            float el = vectorElevation(arV); float mag = ARIES[i][5];
            float az = vectorAzimuth(arV);
            float alpha = arAmt * magToAlpha(mag) * heliacalVisibility(az, el, mag) * SkyVisibility.stellarTwilight(frameSunElevation, mag) * pointVisibility(el) * moonWeight(mag, moonLum) * weatherWeight(mag, el) * celestialOcclusion(az, el, false);
            if (alpha < LOOKUP_MIN_ALPHA) continue;
            float cos = dot(look, arV);
            if (cos > bestCos) { bestCos = cos; bestBody = I18n.func_135052_a("btb.sky.aries", new Object[0]) + " (" + ARIES_NAMES[i] + ")"; bestKey = "aries:" + i; }
        }
        float lnAmt = 1.0f;

        float[] lnV = idVecScratch;
        for (int i = 0; i < LEO.length; i++) {
            dipperVecInto(LEO[i][0], LEO[i][1], phi, POLE_VEC, POLE_E1, POLE_E2, lnV);
            if (lnV[1] <= 0) continue;
            if (farFromAim(look, lnV)) continue;
            float el = vectorElevation(lnV); float mag = LEO[i][5];
            if (i == 5) mag = magnitudeFromFactor(mag, leoEpsilonFactor(worldTime));
            float az = vectorAzimuth(lnV);
            float alpha = lnAmt * magToAlpha(mag) * heliacalVisibility(az, el, mag) * SkyVisibility.stellarTwilight(frameSunElevation, mag) * pointVisibility(el) * moonWeight(mag, moonLum) * weatherWeight(mag, el) * celestialOcclusion(az, el, mag < 1.5f);
            if (alpha < LOOKUP_MIN_ALPHA) continue;
            float cos = dot(look, lnV);
            if (cos > bestCos) { bestCos = cos; bestBody = I18n.func_135052_a("btb.sky.leo", new Object[0]) + " (" + LEO_NAMES[i] + ")"; bestKey = "leo:" + i; }
        }
        float crvAmt = 1.0f;

        float[] crvV = idVecScratch;
        for (int i = 0; i < CORVUS.length; i++) {
            dipperVecInto(CORVUS[i][0], CORVUS[i][1], phi, POLE_VEC, POLE_E1, POLE_E2, crvV);
            if (crvV[1] <= 0) continue;
            if (farFromAim(look, crvV)) continue;
            float el = vectorElevation(crvV); float mag = CORVUS[i][5];
            float az = vectorAzimuth(crvV);
            float alpha = crvAmt * magToAlpha(mag) * heliacalVisibility(az, el, mag) * SkyVisibility.stellarTwilight(frameSunElevation, mag) * pointVisibility(el) * moonWeight(mag, moonLum) * weatherWeight(mag, el) * celestialOcclusion(az, el, false);
            if (alpha < LOOKUP_MIN_ALPHA) continue;
            float cos = dot(look, crvV);
            if (cos > bestCos) { bestCos = cos; bestBody = I18n.func_135052_a("btb.sky.corvus", new Object[0]) + " (" + CORVUS_NAMES[i] + ")"; bestKey = "corvus:" + i; }
        }
        float hyaAmt = 1.0f;

        float[] hyaV = idVecScratch;
        for (int i = 0; i < HYADES.length; i++) {
            dipperVecInto(HYADES[i][0], HYADES[i][1], phi, POLE_VEC, POLE_E1, POLE_E2, hyaV);
            if (hyaV[1] <= 0) continue;
            if (farFromAim(look, hyaV)) continue;
            float el = vectorElevation(hyaV); float mag = HYADES[i][5];
            float az = vectorAzimuth(hyaV);
            float alpha = hyaAmt * magToAlpha(mag) * heliacalVisibility(az, el, mag) * SkyVisibility.stellarTwilight(frameSunElevation, mag) * pointVisibility(el) * moonWeight(mag, moonLum) * weatherWeight(mag, el) * celestialOcclusion(az, el, mag < 1.5f);
            if (alpha < LOOKUP_MIN_ALPHA) continue;
            float cos = dot(look, hyaV);
            if (cos > bestCos) { bestCos = cos; bestBody = I18n.func_135052_a("btb.sky.hyades", new Object[0]) + " (" + HYADES_NAMES[i] + ")"; bestKey = "hyades:" + i; }
        }

        // each helper below leaves its candidate in partTwoCandidate* when it beats the current best
        float algolMag = algolMagnitude(worldTime);
        // Each helper takes the current best cosine, and a non-null partTwoCandidateName
        // afterwards is taken as the new best along with its Dot and Key. The copy-back line after
        // every call is what carries the best forward; dropping one makes the next helper compare
        // against a stale value. The int and float pair gives a row index and its live magnitude,
        // and calls with no such row pass -1 and 0.0f. Perseus also passes the label key for that
        // row.
        identifyPartTwoFixedFigure(look, PERSEUS, PERSEUS_NAMES, PERSEUS_PART_TWO_STAR_KEYS, "btb.sky.perseus", worldTime, moonLum, bestCos, 3, algolMag, "btb.sky.algol");
        if (partTwoCandidateName != null) { bestCos = partTwoCandidateDot; bestBody = partTwoCandidateName; bestKey = partTwoCandidateKey; }
        identifyPartTwoFixedFigure(look, GEMINI, GEMINI_NAMES, GEMINI_PART_TWO_STAR_KEYS, "btb.sky.gemini", worldTime, moonLum, bestCos, -1, 0.0f);
        if (partTwoCandidateName != null) { bestCos = partTwoCandidateDot; bestBody = partTwoCandidateName; bestKey = partTwoCandidateKey; }

        identifyPartTwoFixedFigure(look, URSA_MINOR, URSA_MINOR_NAMES, URSA_MINOR_PART_TWO_STAR_KEYS, "btb.sky.ursa_minor", worldTime, moonLum, bestCos, -1, 0.0f);
        if (partTwoCandidateName != null) { bestCos = partTwoCandidateDot; bestBody = partTwoCandidateName; bestKey = partTwoCandidateKey; }
        identifyPartTwoFixedFigure(look, ANDROMEDA, ANDROMEDA_NAMES, ANDROMEDA_PART_TWO_STAR_KEYS, "btb.sky.andromeda", worldTime, moonLum, bestCos, -1, 0.0f);
        if (partTwoCandidateName != null) { bestCos = partTwoCandidateDot; bestBody = partTwoCandidateName; bestKey = partTwoCandidateKey; }
        identifyPartTwoFixedFigure(look, GREAT_SQUARE, GREAT_SQUARE_NAMES, GREAT_SQUARE_PART_TWO_STAR_KEYS, "btb.sky.great_square", worldTime, moonLum, bestCos, -1, 0.0f);
        if (partTwoCandidateName != null) { bestCos = partTwoCandidateDot; bestBody = partTwoCandidateName; bestKey = partTwoCandidateKey; }
        identifyPartTwoFixedFigure(look, CORONA_BOREALIS, CORONA_BOREALIS_NAMES, CORONA_BOREALIS_PART_TWO_STAR_KEYS, "btb.sky.corona_borealis", worldTime, moonLum, bestCos, -1, 0.0f);
        if (partTwoCandidateName != null) { bestCos = partTwoCandidateDot; bestBody = partTwoCandidateName; bestKey = partTwoCandidateKey; }

        identifyPartTwoFixedFigure(look, OPHIUCHUS, OPHIUCHUS_NAMES, OPHIUCHUS_PART_THREE_STAR_KEYS, "btb.sky.ophiuchus", worldTime, moonLum, bestCos, -1, 0.0f);
        if (partTwoCandidateName != null) { bestCos = partTwoCandidateDot; bestBody = partTwoCandidateName; bestKey = partTwoCandidateKey; }
        identifyPartTwoFixedFigure(look, BOOTES, BOOTES_NAMES, BOOTES_PART_THREE_STAR_KEYS, "btb.sky.bootes", worldTime, moonLum, bestCos, -1, 0.0f);
        if (partTwoCandidateName != null) { bestCos = partTwoCandidateDot; bestBody = partTwoCandidateName; bestKey = partTwoCandidateKey; }
        identifyPartTwoFixedFigure(look, COMA_CLUSTER, COMA_CLUSTER_NAMES, COMA_CLUSTER_PART_THREE_STAR_KEYS, "btb.sky.coma_cluster", worldTime, moonLum, bestCos, -1, 0.0f);
        if (partTwoCandidateName != null) { bestCos = partTwoCandidateDot; bestBody = partTwoCandidateName; bestKey = partTwoCandidateKey; }
        identifyPartTwoFixedFigure(look, MELOTTE_20, MELOTTE_20_NAMES, MELOTTE_20_PART_THREE_STAR_KEYS, "btb.sky.alpha_persei", worldTime, moonLum, bestCos, -1, 0.0f);
        if (partTwoCandidateName != null) { bestCos = partTwoCandidateDot; bestBody = partTwoCandidateName; bestKey = partTwoCandidateKey; }

        identifyPartTwoFixedFigure(look, AQUILA, AQUILA_NAMES, AQUILA_PART_FOUR_STAR_KEYS, "btb.sky.aquila", worldTime, moonLum, bestCos, 5, etaAquilaeMagnitude(worldTime));
        if (partTwoCandidateName != null) { bestCos = partTwoCandidateDot; bestBody = partTwoCandidateName; bestKey = partTwoCandidateKey; }
        identifyStandaloneStars(look, PART_FOUR_STANDALONE_STARS, PART_FOUR_STANDALONE_LANG_KEYS, PART_FOUR_STANDALONE_STAR_KEYS, worldTime, moonLum, bestCos);
        if (partTwoCandidateName != null) { bestCos = partTwoCandidateDot; bestBody = partTwoCandidateName; bestKey = partTwoCandidateKey; }

        identifyPartTwoFixedFigure(look, VIRGO, VIRGO_NAMES, VIRGO_PART_FOUR_STAR_KEYS, "btb.sky.virgo", worldTime, moonLum, bestCos, -1, 0.0f);
        if (partTwoCandidateName != null) { bestCos = partTwoCandidateDot; bestBody = partTwoCandidateName; bestKey = partTwoCandidateKey; }
        identifyPartTwoFixedFigure(look, LAMBDA_ORIONIS, LAMBDA_ORIONIS_NAMES, LAMBDA_ORIONIS_PART_FOUR_STAR_KEYS, "btb.sky.lambda_orionis", worldTime, moonLum, bestCos, -1, 0.0f);
        if (partTwoCandidateName != null) { bestCos = partTwoCandidateDot; bestBody = partTwoCandidateName; bestKey = partTwoCandidateKey; }
        identifyPartTwoFixedFigure(look, DRACO, DRACO_NAMES, DRACO_PART_FOUR_STAR_KEYS, "btb.sky.draco", worldTime, moonLum, bestCos, -1, 0.0f);
        if (partTwoCandidateName != null) { bestCos = partTwoCandidateDot; bestBody = partTwoCandidateName; bestKey = partTwoCandidateKey; }

        identifyPartTwoFixedFigure(look, LYRA, LYRA_NAMES, LYRA_PART_FIVE_STAR_KEYS, "btb.sky.lyra", worldTime, moonLum, bestCos, 2, sheliakMagnitude(worldTime));
        if (partTwoCandidateName != null) { bestCos = partTwoCandidateDot; bestBody = partTwoCandidateName; bestKey = partTwoCandidateKey; }
        identifyPartTwoFixedFigure(look, HERCULES, HERCULES_NAMES, HERCULES_PART_FIVE_STAR_KEYS, "btb.sky.hercules", worldTime, moonLum, bestCos, 4, rasalgethiMagnitude(worldTime));
        if (partTwoCandidateName != null) { bestCos = partTwoCandidateDot; bestBody = partTwoCandidateName; bestKey = partTwoCandidateKey; }
        // Cepheus uses the longer overload, with no single override row, a null, and an array of
        // live magnitudes for this world time.
        identifyPartTwoFixedFigure(look, CEPHEUS, CEPHEUS_NAMES, CEPHEUS_PART_FIVE_STAR_KEYS, "btb.sky.cepheus", worldTime, moonLum, bestCos, -1, 0.0f, null, cepheusLiveMagnitudes(worldTime));
        if (partTwoCandidateName != null) { bestCos = partTwoCandidateDot; bestBody = partTwoCandidateName; bestKey = partTwoCandidateKey; }
        identifyStandaloneStars(look, PART_FIVE_STANDALONE_STARS, PART_FIVE_STANDALONE_LANG_KEYS, PART_FIVE_STANDALONE_STAR_KEYS, worldTime, moonLum, bestCos);
        if (partTwoCandidateName != null) { bestCos = partTwoCandidateDot; bestBody = partTwoCandidateName; bestKey = partTwoCandidateKey; }

        // Standalone stars and deep-sky objects come last, so with equal cosines a figure star
        // found earlier keeps the label.
        identifyStandaloneStars(look, PART_THREE_STANDALONE_STARS, PART_THREE_STANDALONE_LANG_KEYS, PART_THREE_STANDALONE_STAR_KEYS, worldTime, moonLum, bestCos);
        if (partTwoCandidateName != null) { bestCos = partTwoCandidateDot; bestBody = partTwoCandidateName; bestKey = partTwoCandidateKey; }
        identifyStandaloneStars(look, PART_TWO_STANDALONE_STARS, PART_TWO_STANDALONE_LANG_KEYS, PART_TWO_STANDALONE_STAR_KEYS, worldTime, moonLum, bestCos);
        if (partTwoCandidateName != null) { bestCos = partTwoCandidateDot; bestBody = partTwoCandidateName; bestKey = partTwoCandidateKey; }
        identifyVesta(look, worldTime, moonLum, bestCos);
        if (partTwoCandidateName != null) { bestCos = partTwoCandidateDot; bestBody = partTwoCandidateName; bestKey = partTwoCandidateKey; }
        identifyAndromedaGalaxy(look, worldTime, moonLum, bestCos);
        if (partTwoCandidateName != null) { bestCos = partTwoCandidateDot; bestBody = partTwoCandidateName; bestKey = partTwoCandidateKey; }
        identifyOrionNebula(look, worldTime, moonLum, bestCos);
        if (partTwoCandidateName != null) { bestCos = partTwoCandidateDot; bestBody = partTwoCandidateName; bestKey = partTwoCandidateKey; }
        identifyDoubleCluster(look, worldTime, moonLum, bestCos);
        if (partTwoCandidateName != null) { bestCos = partTwoCandidateDot; bestBody = partTwoCandidateName; bestKey = partTwoCandidateKey; }
        identifyBeehiveCluster(look, worldTime, moonLum, bestCos);
        if (partTwoCandidateName != null) { bestCos = partTwoCandidateDot; bestBody = partTwoCandidateName; bestKey = partTwoCandidateKey; }
        identifyHerculesCluster(look, worldTime, moonLum, bestCos);
        if (partTwoCandidateName != null) { bestCos = partTwoCandidateDot; bestBody = partTwoCandidateName; bestKey = partTwoCandidateKey; }
        identifyMira(look, worldTime, moonLum, bestCos);
        if (partTwoCandidateName != null) { bestCos = partTwoCandidateDot; bestBody = partTwoCandidateName; bestKey = partTwoCandidateKey; }
        identifyBlazeStar(look, worldTime, moonLum, bestCos);
        if (partTwoCandidateName != null) { bestCos = partTwoCandidateDot; bestBody = partTwoCandidateName; bestKey = partTwoCandidateKey; }

        // Stays null when nothing passed, so the key never outlives the look that found it.
        lastBodyKey = bestKey;
        // The label is passed through conjunctionTag with its key, and both may be null.
        return conjunctionTag(bestBody, bestKey);
    }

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

    /** One active shooting star. */
    private static final class Star {
        final long seed;
        /**
         * Star class; 5 gets the flickering flash.
         */
        final int type;
        final int lifetime;        // ticks until burned out
        /**
         * Start point (azimuth / elevation, degrees).
         */
        final float startAz, startEl;
        /**
         * Per-tick motion (degrees).
         */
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
        boolean boomed;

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
        // --- Render scratch (client-thread only) ---
        private final float[] pointScratch = new float[3];
        private final float[] pointScratch2 = new float[3];
        /**
         * This is reseeded before every use, so sparks and bursts sharing it do not disturb each
         * other.
         */
        // Re-seeded and reused by the fragment loop instead of allocating a new Random each frame.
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

            if (kind < ROLL_COMMON) {
                // ── Meteor (≈85%) ────────────────────────────────────────
                type = TYPE_COMMON;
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
            } else if (kind < ROLL_COLORFUL) {
                // ── Colored meteor (12%) ─────────────────────────────────
                type = TYPE_COLORFUL;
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
            } else if (kind < ROLL_FIREBALL) {
                // ── Fireball (2.5%) ──────────────────────────────────────
                type = TYPE_FIREBALL;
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
            } else if (kind < ROLL_EARTHGRAZER) {
                // ── Extended streak (0.4%) ───────────────────────────────
                type = TYPE_EARTHGRAZER;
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
            } else if (kind < ROLL_BOLIDE) {
                // ── Close-up fireball with airburst (0.1%) ───────────────
                type = TYPE_BOLIDE;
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
                type = TYPE_SUPERBOLIDE;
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

        /**
         * A negative index builds the procession's lead body; other indices build debris shed from it.
         *
         * Procession bodies only: every star built here gets type 6, and its path comes from the
         * shared gcP0/gcDir rather than the startAz/startEl/dAz/dEl fields, which are zeroed.
         */
        Star(Procession proc, int index) {
            // Each index gets its own seed, so debris is the same on every run for a given
            // procession. For example, index -1 adds 7919 and index 0 adds 15838.
            this.seed = proc.seed + (index + 2) * 7919L;

            this.type = TYPE_PROCESSION_MEMBER;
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
            if (type == TYPE_FIREBALL) {
                return lifetime + afterglowTicks;
            }
            if (type != TYPE_BOLIDE && type != TYPE_SUPERBOLIDE) {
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
            } else if (type == TYPE_FIREBALL) {
                renderAfterglow(t);
            } else if (type == TYPE_BOLIDE || type == TYPE_SUPERBOLIDE) {
                renderExplosion(t);
                renderSmoke(t, weatherW);
                if (type == TYPE_SUPERBOLIDE && afterglowTicks > 0 && t <= lifetime + afterglowTicks) {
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
            if (type == TYPE_SUPERBOLIDE) {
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
            if (type == TYPE_FIREBALL || type == TYPE_BOLIDE || type == TYPE_SUPERBOLIDE || type == TYPE_PROCESSION_MEMBER) {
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
                if (type == TYPE_SUPERBOLIDE) {
                    renderMidBurst(t, 0.38f, 0.55f, 13L);
                    renderMidBurst(t, 0.52f, 0.7f, 31L);
                    renderMidBurst(t, 0.66f, 0.85f, 47L);
                    renderMidBurst(t, 0.78f, 1.0f, 73L);
                    renderMidBurst(t, 0.88f, 1.25f, 91L);
                }
                if (type == TYPE_FIREBALL || type == TYPE_SUPERBOLIDE || type == TYPE_PROCESSION_MEMBER) {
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
            if (type == TYPE_EARTHGRAZER) {
                pulse = 0.7f + 0.3f * (float) Math.sin(t * 0.35);
            } else if (type == TYPE_PROCESSION_MEMBER) {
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
                if (type == TYPE_SUPERBOLIDE) {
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

    /** Picks catalogue rows by index, in the given order. */
    private static float[][] figurePairs(float[][] catalogue, int... ends) {
        float[][] rows = new float[ends.length][];
        // Rows are shared with the catalogue, not copied.
        for (int i = 0; i < ends.length; i++) rows[i] = catalogue[ends[i]];
        return rows;
    }

    private static float[][] figureJoin(float[][] a, float[][] b) {
        float[][] rows = new float[a.length + b.length][];
        System.arraycopy(a, 0, rows, 0, a.length);
        System.arraycopy(b, 0, rows, a.length, b.length);
        return rows;
    }

    private static int figureForKey(String key) {
        if (key == null) return -1;
        int colon = key.indexOf(':');
        // Only the text before the first colon is matched; the first figure whose prefixes contain
        // it wins.
        String prefix = colon < 0 ? key : key.substring(0, colon);
        for (int f = 0; f < FIGURE_KEY_PREFIXES.length; f++)
            for (String p : FIGURE_KEY_PREFIXES[f])
                if (p.equals(prefix)) return f;
        return -1;
    }

    private void noteFigureAim(String attemptKey) {
        int figure = figureForKey(attemptKey);
        // A key for no figure leaves the current aim unchanged.
        if (figure < 0) return;
        figureAimed = figure;
        figureAimTime = frameRenderTime;
    }

    /** Test hook: enables or disables drawing of the figure lines. */
    public static void setFigureLinesForTest(boolean visible) {
        figureLinesEnabled = visible;
    }

    /** Test hook: one figure node's sky vector (FIGURE_SEGMENTS row order)
     *  at partialTicks 0. */
    public static float[] figureStarForTest(int figure, int row, long worldTime) {
        float[] v = new float[3];
        figureRowVecInto(FIGURE_SEGMENTS[figure][row], worldTime,
            siderealPhi(worldTime, 0F), v);
        return v;
    }

    /** Test hook: a planet arc's position from bodyAltAzInto, the second
     *  component shifted by the arc's scatter, at partialTicks 0. */
    public static float[] planetAltAzForTest(int arc, long worldTime) {
        // Sample the frame geometry at partialTicks 0 and restore the
        // caller's value afterwards.
        float savedPartial = frameGeometryPartialTicks;
        try {
            frameGeometryPartialTicks = 0F;
            INSTANCE.fillArcBodies(worldTime);
            float theta = INSTANCE.idArcTheta[arc];
            float[] out = new float[3];
            bodyAltAzInto(theta, planetCulm(worldTime, theta - sunTheta(worldTime)), out);
            return new float[]{out[0], out[1] + arcScatter(arc, worldTime)};
        } finally {
            // Restored even if the computation throws.
            frameGeometryPartialTicks = savedPartial;
        }
    }

    /** Test hook: row count per figure in FIGURE_SEGMENTS. */
    public static int[] figureRowCountsForTest() {
        int[] out = new int[FIGURE_SEGMENTS.length];
        for (int f = 0; f < out.length; f++) out[f] = FIGURE_SEGMENTS[f].length;
        return out;
    }

    /** Test hook: figure index for a key. */
    public static int figureForKeyForTest(String key) {
        return figureForKey(key);
    }

    /** Test hook: "shownIndex fade(2dp)". */
    public static String figureStateForTest() {
        return INSTANCE.figureShown + " " + String.format(Locale.ROOT, "%.2f",
            INSTANCE.figureFade);
    }

    /** Test hook: segments of the current figure that were drawn this
     *  frame (0 when nothing is shown). */
    public static int figureSegmentsDrawnForTest() {
        return INSTANCE.figureSegmentsDrawn;
    }

    private void renderFigureLines(long worldTime, float partialTicks) {
        // Frame delta, clamped to 5 s (fade: 6 s in / 10 s out).
        double renderNow = frameRenderTime;
        // The first update after NaN steps nothing. A negative delta counts as 0. The 5 s cap
        // limits one step to 5/6 when fading in and 0.5 when fading out.
        double dt = Double.isNaN(figureFrameTime) ? 0D
            : Math.max(0D, Math.min(5D, (renderNow - figureFrameTime)));
        figureFrameTime = renderNow;
        figureSegmentsDrawn = 0;

        // An aim counts for 4 s. Fade in while the aimed figure is shown;
        // otherwise fade out, and once the fade is empty switch to the
        // aimed figure (or none).
        boolean aimingLive = figureAimed >= 0
            && renderNow >= figureAimTime
            && renderNow - figureAimTime < 4D;
        if (aimingLive && figureAimed == figureShown) {
            figureFade = Math.min(1F, figureFade + (float) (dt / 6D));
        } else {
            figureFade = Math.max(0F, figureFade - (float) (dt / 10D));
            if (figureFade <= 0F) {
                // Another figure is switched in only once the fade reaches zero, so one figure
                // never replaces another while it is still visible.
                figureShown = aimingLive ? figureAimed : -1;
            }
        }

        // The fade state advances, and the drawn count is reset, even when drawing is disabled.
        if (!figureLinesEnabled || !ModConfig.constellationLinesEnabled
            || figureShown < 0 || figureFade <= 0F) return;
        // Dimmed by twilight and rain.
        float figureWeather = 1.0F - frameRain;
        // With full fade, full twilight and no rain the alpha is 0.30; rain 0.5 squares to 0.25,
        // giving 0.075.
        float fade = 0.30F * smoothStep(0.0F, 1.0F, figureFade)
                * SkyVisibility.stellarTwilight(frameSunElevation, 1.0F)
                * figureWeather * figureWeather;
        if (fade <= 0.002F) return;

        float phi = siderealPhi(worldTime, partialTicks);
        float[][] rows = FIGURE_SEGMENTS[figureShown];
        float[] a = figureVecA;
        float[] b = figureVecB;

        GL11.glBlendFunc(770, 1);
        Tessellator t = Tessellator.field_78398_a;
        t.func_78382_b();
        // Rows are read in pairs (0–1, 2–3, …), and a trailing odd row is ignored. Each endpoint's
        // gap is 0.75 × starSize of its sixth column, in degrees.
        for (int s = 0; s + 1 < rows.length; s += 2) {
            // figureSegment clips and trims a and b in place, so both are recomputed for every
            // pair.
            figureRowVecInto(rows[s], worldTime, phi, a);
            figureRowVecInto(rows[s + 1], worldTime, phi, b);
            float wa = (float) Math.toRadians(0.75F * starSize(rows[s][5]));
            float wb = (float) Math.toRadians(0.75F * starSize(rows[s + 1][5]));
            if (figureSegment(t, a, b, wa, wb, fade)) figureSegmentsDrawn++;
        }
        t.func_78381_a();
        // The additive blend is left set.
    }

    /** Draws one figure line between two sky vectors: clips it to the
     *  horizon, applies refraction, leaves a gap around each star endpoint
     *  and emits a thin ribbon with zero-alpha edges. Returns whether
     *  anything was drawn. */
    private static boolean figureSegment(Tessellator t, float[] a, float[] b,
            float wa, float wb, float fade) {
        boolean aUp = a[1] > 0F;
        boolean bUp = b[1] > 0F;
        if (!aUp && !bUp) return false;
        // An endpoint below the horizon is moved onto it and gets no gap.
        boolean trimA = true;
        boolean trimB = true;
        if (!aUp || !bUp) {
            // Fraction of the way from a to b where the vertical component reaches zero. Exactly
            // one endpoint is above the horizon here, so the divisor is never zero; e.g. a[1]=0.2
            // and b[1]=-0.1 give 0.2/0.3 ≈ 0.67.
            float t1 = a[1] / (a[1] - b[1]);
            float hx = a[0] + (b[0] - a[0]) * t1;
            float hz = a[2] + (b[2] - a[2]) * t1;
            float hl = 1F / (float) Math.sqrt(hx * hx + hz * hz);
            if (aUp) {
                b[0] = hx * hl;
                b[1] = 0F;
                b[2] = hz * hl;
                trimB = false;
            } else {
                a[0] = hx * hl;
                a[1] = 0F;
                a[2] = hz * hl;
                trimA = false;
            }
        }
        refractVectorInto(a);
        refractVectorInto(b);
        float along = a[0] * b[0] + a[1] * b[1] + a[2] * b[2];
        float widthSum = (trimA ? wa : 0F) + (trimB ? wb : 0F);
        // Clamped because float rounding can push the dot product just past ±1, where acos gives
        // NaN. A segment no longer than its two gaps plus a small margin has nothing left to draw.
        if (Math.acos(Math.max(-1F, Math.min(1F, along))) <= widthSum + 0.002F)
            return false;
        // Saves a before it is trimmed, so b is moved toward a's untrimmed position.
        float px = a[0];
        float py = a[1];
        float pz = a[2];
        if (trimA) moveToward(a, b[0], b[1], b[2], wa);
        if (trimB) moveToward(b, px, py, pz, wb);
        float nx = a[1] * b[2] - a[2] * b[1];
        float ny = a[2] * b[0] - a[0] * b[2];
        float nz = a[0] * b[1] - a[1] * b[0];
        float nl = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
        if (nl < 1e-6F) return false;
        // The cross product's length is the sine of the angle between the endpoints. Dividing by
        // it gives a half-width of 0.08°, which is about 0.0014 rad, whatever the segment length.
        float w = (float) Math.toRadians(0.08F) / nl;
        nx *= w;
        ny *= w;
        nz *= w;
        float d = 300F;
        float cr = 0.6F;
        float cg = 0.72F;
        float cb = 1.0F;
        // Two four-vertex quads share the centre line a–b at alpha `fade`. Their outer edges are
        // offset by -n and +n at alpha 0, so the ribbon fades out toward both sides.
        t.func_78369_a(cr, cg, cb, 0F);
        t.func_78377_a((a[0] - nx) * d, (a[1] - ny) * d, (a[2] - nz) * d);
        t.func_78369_a(cr, cg, cb, fade);
        t.func_78377_a(a[0] * d, a[1] * d, a[2] * d);
        t.func_78377_a(b[0] * d, b[1] * d, b[2] * d);
        t.func_78369_a(cr, cg, cb, 0F);
        t.func_78377_a((b[0] - nx) * d, (b[1] - ny) * d, (b[2] - nz) * d);
        t.func_78369_a(cr, cg, cb, fade);
        t.func_78377_a(a[0] * d, a[1] * d, a[2] * d);
        t.func_78369_a(cr, cg, cb, 0F);
        t.func_78377_a((a[0] + nx) * d, (a[1] + ny) * d, (a[2] + nz) * d);
        t.func_78377_a((b[0] + nx) * d, (b[1] + ny) * d, (b[2] + nz) * d);
        t.func_78369_a(cr, cg, cb, fade);
        t.func_78377_a(b[0] * d, b[1] * d, b[2] * d);
        return true;
    }

    /** Applies apparentElevation in place: the unit vector keeps its azimuth,
     *  only the elevation changes. */
    private static void refractVectorInto(float[] v) {
        float horiz = (float) Math.sqrt(v[0] * v[0] + v[2] * v[2]);
        // Straight up or down has no azimuth, so the vector is left as it is.
        if (horiz < 1e-6F) return;
        float el = (float) Math.toDegrees(Math.atan2(v[1], horiz));
        double refracted = Math.toRadians(apparentElevation(el));
        // Keeps the azimuth and unit length: the horizontal part becomes cos of the refracted
        // elevation.
        float scale = (float) Math.cos(refracted) / horiz;
        v[0] *= scale;
        v[2] *= scale;
        v[1] = (float) Math.sin(refracted);
    }

    /** Rotates p by `angle` toward t along the great circle through them. */
    private static void moveToward(
        float[] p, float tx, float ty, float tz, float angle) {
        float dot = p[0] * tx + p[1] * ty + p[2] * tz;
        float gx = tx - p[0] * dot;
        float gy = ty - p[1] * dot;
        float gz = tz - p[2] * dot;
        float glen = (float) Math.sqrt(gx * gx + gy * gy + gz * gz);
        // Assumes p is a unit vector; g is the part of t perpendicular to p.
        if (glen < 1e-6F) return; // parallel or antiparallel: no defined plane
        float ct = (float) Math.cos(angle);
        float st = (float) Math.sin(angle) / glen;
        p[0] = p[0] * ct + gx * st;
        p[1] = p[1] * ct + gy * st;
        p[2] = p[2] * ct + gz * st;
    }
}
