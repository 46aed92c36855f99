package com.talvatra.mc17101.client.render;
import cpw.mods.fml.relauncher.Side;
import cpw.mods.fml.relauncher.SideOnly;

import java.nio.FloatBuffer;
import java.util.concurrent.ArrayBlockingQueue;

/**
 * FML strips this class on the dedicated server, so only client-only code may reference it.
 */
@SideOnly(Side.CLIENT)
public final class ShootingStarManager {

    /**
     * Holds 21 entries for a 20-step circle, so entry 20 repeats entry 0 and a fan can close its
     * rim without wrapping the index.
     */
    private static final float[] FAN_COS = new float[21];
    private static final float[] FAN_SIN = new float[21];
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

    /**
     * Fixed capacity of 128 pending spawns. ArrayBlockingQueue is thread-safe for handing spawns
     * between threads and rejects null elements.
     */
    private static final ArrayBlockingQueue<PendingSpawn> PENDING = new ArrayBlockingQueue<PendingSpawn>(128);

    /**
     * Pairs index for index with COMET_TAIL_ROW_ALPHA, so both arrays must keep the same length.
     */
    private static final float[] COMET_TAIL_ROW_OFFSET = { -1.0F, -0.3F, 0.3F, 1.0F };
    /**
     * The outer rows are fully transparent and the inner two are at 0.8, so the tail fades out
     * toward both edges.
     */
    private static final float[] COMET_TAIL_ROW_ALPHA = { 0.0F, 0.8F, 0.8F, 0.0F };

    private static float fovModifierEased = 1.0F;
    private static float frameLookY = 1.0F;
    /**
     * -1 is the smallest possible cosine, so a test of the form "cos >= frameCullCos" passes for
     * every direction until a real value is stored.
     */
    private static float frameCullCos = -1.0F;

    private static final long[] LAP_NANOS = new long[6];

    /* Texgen planes for the Milky Way dither. */
    private static final FloatBuffer MILKY_DITHER_S_PLANE = texGenPlane(0.02F, 0.0F);
    /**
     * S depends only on the first axis and T only on the second, each at 0.02 per unit. With
     * repeat wrapping, that is one tile every 50 units.
     */
    private static final FloatBuffer MILKY_DITHER_T_PLANE = texGenPlane(0.0F, 0.02F);

    /* Cumulative background star counts by magnitude bin. */
    private static final int[] BG_MAG_CUMULATIVE = { 0, 0, 0, 1, 1, 2, 3, 4, 5, 5, 6, 6, 9, 17, 22, 37, 50, 77, 112,
            157, 235, 349, 475, 702, 989, 1408, 1961, 2642, 3584, 4816, 6376, 8147, 8196 };

    /* Pole direction and a tangent pair; POLE_E2 is the cross product POLE_VEC x POLE_E1. */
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
    private static final float[] idScratch = new float[3];
    private static final float[] idVecScratch = new float[3];
    /**
     * cos(34 degrees) is about 0.829.
     */
    private static final float HELIACAL_FAR_COS = (float) Math.cos(Math.toRadians(34.0));

    /* Rows: two sky angles in degrees, colour r, g, b, apparent magnitude. */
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

    private static final float[][] CORVUS = {
            { 107.5419f, 18.0199f, .88f, .93f, 1f, 2.590f },
            { 106.5154f, 21.5344f, .93f, .96f, 1f, 2.960f },
            { 113.3968f, 22.6652f, 1f, .93f, .73f, 2.650f },
            { 112.6198f, 16.5995f, 1f, .8f, .56f, 3.020f },
            { 114.7289f, 16.1717f, 1f, .98f, .88f, 4.030f }
    };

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
        // Magnitudes run the opposite way to brightness, so -1.46 here is brighter than any
        // tabulated star row.
        SIRIUS_FIGURE_ROW = beaconRow("sirius", -1.46F);
        ARCTURUS_FIGURE_ROW = beaconRow("arcturus", -0.05F);
        VEGA_FIGURE_ROW = beaconRow("vega", 0.03F);
        ALTAIR_FIGURE_ROW = beaconRow("altair", 0.77F);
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

}
