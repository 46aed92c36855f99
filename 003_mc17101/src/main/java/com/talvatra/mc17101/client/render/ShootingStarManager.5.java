package com.talvatra.mc17101.client.render;
import com.talvatra.mc17101.util.SkyVisibility;
import cpw.mods.fml.relauncher.Side;
import cpw.mods.fml.relauncher.SideOnly;

import java.nio.FloatBuffer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.util.ResourceLocation;
import net.minecraft.world.World;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;

@SideOnly(Side.CLIENT)
public final class ShootingStarManager {

    private float frameRain;

    // Reused scratch vectors for allocation-free per-frame rendering.
    private final float[] renderVecScratch = new float[3];
    private final float[] renderAltAzScratch = new float[3];

    // Per-frame sky state.
    private static float frameSunElevation;
    private static boolean frameSunMoonEnabled;
    private static float frameMoonDirX;
    private static float frameLookX;
    private static float frameLookY;
    private static float frameLookZ;
    private static float frameCullCos;

    // Milky Way vertex cache; rebuilt only when the world time or the sun/moon setting changes.
    private long mwCacheWorldTime = Long.MIN_VALUE;
    private boolean mwCacheSunMoon;
    private static long mwRebuildNanosTotal;
    private static long mwRebuildNanosMax;
    private static int mwRebuilds;

    private static final FloatBuffer MILKY_DITHER_S_PLANE;
    private static final FloatBuffer MILKY_DITHER_T_PLANE;
    private static ResourceLocation milkyDitherNoiseTexture;
    private static ResourceLocation milkyDitherEdgeTexture;

    // Milky Way grid: columns along the band and rows across it.
    private static final int MW_NL = 128;
    private static final int MW_B = 64;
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

    // Night airglow: horizon-to-zenith dome with cached vertices and band alphas.
    private static final int AG_AZ = 16;
    private static final float AG_TOP = 90.0F;
    private static final float AG_BOTTOM = -16.0F;
    private static final float AG_RADIUS = 300.0F;
    private static float[] airglowVertices;
    private static float[] airglowBandAlpha;

    // Zodiacal light: cached cone shape, mirrored toward the Sun's side each frame.
    private static final int ZL_U = 8;
    private static final int ZL_V = 14;
    private static float[] zodiacSideFade;
    private static float[] zodiacOneMinusT;
    private static float[] zodiacVertices;

    private static float[][] mwCd;
    private static float[][] mwSd;

    private static final float[] POLE_VEC;
    private static final float[] POLE_E1;
    private static final float[] POLE_E2;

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
}
