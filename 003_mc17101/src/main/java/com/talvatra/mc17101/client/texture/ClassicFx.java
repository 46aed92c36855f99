package com.talvatra.mc17101.client.texture;

import com.talvatra.mc17101.client.render.block.DyedCauldronTexture;
import com.talvatra.mc17101.core.config.ModConfig;

import cpw.mods.fml.common.eventhandler.SubscribeEvent;
import cpw.mods.fml.common.gameevent.TickEvent;
import cpw.mods.fml.relauncher.Side;
import cpw.mods.fml.relauncher.SideOnly;

import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.renderer.texture.TextureMap;
import net.minecraft.client.renderer.texture.TextureUtil;
import net.minecraft.util.MathHelper;
import net.minecraftforge.client.event.TextureStitchEvent;

/**
 * Procedural animations for classic tiles in the block atlas - still and flowing water,
 * fire and the portal - stepped once per client tick and uploaded into their sprites,
 * with the mipmap levels rebuilt each time.
 */
@SideOnly(Side.CLIENT)
public final class ClassicFx {

    /**
     * The only instance; the constructor is private.
     */
    public static final ClassicFx INSTANCE = new ClassicFx();

    private static final int BLOCK_ATLAS = 0;
    /** The vanilla tile size. */
    private static final int TILE = 16, ANISOTROPIC_BORDER = 8;
    /** sRGB byte to linear light: the mip chain averages light, not numbers. */
    private static final float[] LINEAR = new float[256];
    static {
        // A 2.2 power curve, so mid grey 128 maps to about 0.22, not 0.5.
        for (int v = 0; v < 256; v++) LINEAR[v] = (float) Math.pow(v / 255.0F, 2.2);
    }

    private final Effect[] effects = {
        new StillWater(), new FlowingWater(),
        new Flames("fire_layer_0"), new Flames("fire_layer_1"),
        new Portal()
    };
    /** The stitched atlas; nothing is animated until it is set. */
    private TextureMap atlas;
    /** The dyed cauldron water sprite's state, for tests. */
    public static String maskStateForTest = "";

    private ClassicFx() {}

    public static String describeForTest() {
        StringBuilder out = new StringBuilder();
        for (Effect effect : INSTANCE.effects) {
            if (out.length() > 0) out.append(", ");
            out.append(effect.name)
               .append(effect.sprite == null ? " not driven"
                   : " " + effect.width + "px");
            if (effect.masked()) out.append(" + dyed cauldron");
        }
        return out.toString();
    }

    @SubscribeEvent
    public void onTextureStitchPost(TextureStitchEvent.Post event) {
        // Stitches of any other atlas are ignored and leave the stored atlas unchanged.
        if (event.map.func_130086_a() != BLOCK_ATLAS) return;
        atlas = event.map;
        // A negative level count detaches every effect.
        int levels = ClassicLava.mipmapLevels(event.map);
        // Disabled effects are attached with null, which stops their updates until a later stitch
        // brings them back.
        for (Effect effect : effects)
            effect.attach(levels >= 0 && effect.enabled()
                ? ClassicLava.styleSprite(event.map, effect.name, effect.tiles) : null,
                levels);
        // The dyed cauldron water: a grayscale mask following the still water's motion.
        Effect water = effects[0];
        // The mask is driven only while still water itself is.
        TextureAtlasSprite dyed = water.sprite == null ? null
            : event.map.getTextureExtry("mc17101:dyed_cauldron_water");
        maskStateForTest = dyed == null ? "no dyed sprite"
            : dyed.func_94211_a() + "x" + dyed.func_94216_b()
                + (dyed.func_130098_m() ? ", animated" : ", still");
        // Only a square, still sprite at least a tile wide with even padding gets the mask.
        int dyedWidth = dyed == null ? 0 : dyed.func_94211_a();
        // For example, a 20px sprite has a 2px border and is accepted; 17px is rejected because 17
        // - 16 is odd.
        water.attachMask(dyed == null || dyedWidth < TILE
                      || dyed.func_94216_b() != dyedWidth
                      || (dyedWidth - TILE) % 2 != 0
                      || dyed.func_130098_m() ? null : dyed,
                         levels);
    }

    @SubscribeEvent
    public void onClientTick(TickEvent.ClientTickEvent event) {
        // Nothing runs before the first block atlas stitch.
        if (event.phase != TickEvent.Phase.END || atlas == null) return;
        boolean any = false;
        for (Effect effect : effects) any |= effect.sprite != null;
        if (!any) return;
        Minecraft mc = Minecraft.func_71410_x();
        // The simulations don't advance on ticks that return here.
        if (mc.field_71441_e == null || mc.func_147113_T()) return;
        // Bound once, before every effect uploads.
        mc.func_110434_K().func_110577_a(TextureMap.field_110575_b);
        for (Effect effect : effects) effect.tickAndUpload();
    }

    /** One animated texture: a 16x16 tile simulation, repeated across its sprite. */
    private static abstract class Effect {
        final String name;
        final int tiles; // tiles the sprite spans across - 2 for flowing water, else 1
        final int[] tile = new int[256];
        final Random random = new Random();
        TextureAtlasSprite sprite;
        int width; // pixels, level 0
        private int border; // the pixels padding each side of the frame
        private int[][] frame; // one buffer per mip level, reused every tick
        private boolean warm;
        /** Sprite that receives a neutral-toned copy of each frame; null when none. */
        private TextureAtlasSprite mask;
        private int[][] maskFrame;
        private int maskWidth;
        private int maskBorder;

        void attachMask(TextureAtlasSprite sprite, int levels) {
            mask = sprite;
            if (sprite == null) return;
            maskWidth = sprite.func_94211_a();
            maskBorder = (maskWidth - TILE) / 2;
            maskFrame = new int[levels + 1][];
            for (int k = 0; k <= levels; k++)
                maskFrame[k] = new int[(maskWidth >> k) * (maskWidth >> k)];
        }

        Effect(String name, int tiles) { this.name = name; this.tiles = tiles; }

        abstract boolean enabled();

        /** One simulation step per game tick. */
        abstract void step();

        /** Fill {@link #tile} with the current frame's pixels. */
        abstract void paint();

        /** Steps run once before the first frame. */
        int warmUp() { return 100; }

        void attach(TextureAtlasSprite sprite, int levels) {
            this.sprite = sprite;
            if (sprite == null) return;
            width = sprite.func_94211_a();
            // A 40px flowing water sprite leaves (40 - 32) / 2 = 4px on each side; a 16px still
            // water sprite has none.
            border = (width - TILE * tiles) / 2;
            frame = new int[levels + 1][];
            for (int k = 0; k <= levels; k++) frame[k] = new int[(width >> k) * (width >> k)];
            // Warm-up runs once per effect, not again on each re-stitch, so the running simulation
            // carries on.
            if (!warm) {
                for (int i = 0; i < warmUp(); i++) step();
                warm = true;
            }
        }

        void tickAndUpload() {
            if (sprite == null) return;
            step();
            paint();
            // Repeat the tile across the whole sprite, offset by its border.
            int[] base = frame[0];
            for (int y = 0; y < width; y++) {
                // Subtraction binds tighter than &, so this is (y - border) mod 16, also for
                // negative values: y = 0 with border 4 reads row 12, so the padding continues the
                // tile without a seam.
                int row = (y - border & (TILE - 1)) * TILE;
                for (int x = 0; x < width; x++)
                    base[x + y * width] = tile[row + (x - border & (TILE - 1))];
            }
            // A frame with any transparent texel is mipmapped with the cutout rule.
            boolean clear = false;
            // Decided on level 0 alone and used for every level and for the mask.
            for (int pixel : base) if (pixel >>> 24 == 0) { clear = true; break; }
            // Each level is halved from the one before, so the levels must be filled in this
            // order.
            for (int k = 1; k < frame.length; k++)
                halve(frame[k - 1], frame[k], width >> k, clear);
            TextureUtil.func_147955_a(frame, width, width, sprite.func_130010_a(),
                                      sprite.func_110967_i(), false, false);
            if (mask == null) return;
            // The mask: the same frame in neutral tones.
            int[] maskBase = maskFrame[0];
            for (int y = 0; y < maskWidth; y++) {
                int row = (y - maskBorder & (TILE - 1)) * TILE;
                for (int x = 0; x < maskWidth; x++)
                    maskBase[x + y * maskWidth] = DyedCauldronTexture.neutral(
                        tile[row + (x - maskBorder & (TILE - 1))]);
            }
            for (int k = 1; k < maskFrame.length; k++)
                halve(maskFrame[k - 1], maskFrame[k], maskWidth >> k, clear);
            TextureUtil.func_147955_a(maskFrame, maskWidth, maskWidth,
                                      mask.func_130010_a(), mask.func_110967_i(),
                                      false, false);
        }

        boolean masked() { return mask != null; }
    }

    /** The still-water simulation. */
    private static final class StillWater extends Effect {
        private float[] red = new float[256], green = new float[256];
        private final float[] blue = new float[256], alpha = new float[256];

        StillWater() { super("water_still", 1); }

        boolean enabled() { return ModConfig.classicWaterEnabled; }

        void step() {
            for (int i = 0; i < TILE; i++)
                for (int j = 0; j < TILE; j++) {
                    float n = 0;
                    for (int k = i - 1; k <= i + 1; k++)
                        n += red[(k & (TILE - 1)) + (j & (TILE - 1)) * TILE];
                    // A horizontal three-texel blur that wraps around the tile, plus the blue
                    // layer; dividing by 3.3 instead of 3 makes ripples fade.
                    green[i + j * TILE] = n / 3.3F + blue[i + j * TILE] * 0.8F;
                }
            for (int i = 0; i < TILE; i++)
                for (int j = 0; j < TILE; j++) {
                    int p = i + j * TILE;
                    // alpha feeds blue and keeps dropping below zero; blue is floored at zero.
                    blue[p] += alpha[p] * 0.05F;
                    if (blue[p] < 0.0F) blue[p] = 0.0F;
                    alpha[p] -= 0.1F;
                    // About 5% of texels per step get a fresh 0.5 pulse.
                    if (random.nextDouble() < 0.05D) alpha[p] = 0.5F;
                }
            // After the swap red holds the newest values; green is overwritten in full next step.
            float[] t = green; green = red; red = t;
        }

        void paint() { for (int p = 0; p < 256; p++) tile[p] = water(red[p]); }
    }

    /** The flowing-water simulation, blurred vertically and scrolled one row per tick. */
    private static final class FlowingWater extends Effect {
        private float[] red = new float[256], green = new float[256];
        private final float[] blue = new float[256], alpha = new float[256];
        private int ticks;

        FlowingWater() { super("water_flow", 2); }

        boolean enabled() { return ModConfig.classicWaterEnabled; }

        void step() {
            ticks++;
            for (int i = 0; i < TILE; i++)
                for (int j = 0; j < TILE; j++) {
                    float n = 0;
                    // Blurs each row with the two above it, so the pattern drifts down.
                    for (int k = j - 2; k <= j; k++)
                        n += red[(i & (TILE - 1)) + (k & (TILE - 1)) * TILE];
                    green[i + j * TILE] = n / 3.2F + blue[i + j * TILE] * 0.8F;
                }
            for (int i = 0; i < TILE; i++)
                for (int j = 0; j < TILE; j++) {
                    int p = i + j * TILE;
                    blue[p] += alpha[p] * 0.05F;
                    if (blue[p] < 0.0F) blue[p] = 0.0F;
                    alpha[p] -= 0.3F;
                    if (random.nextDouble() < 0.2D) alpha[p] = 0.5F;
                }
            float[] t = green; green = red; red = t;
        }

        void paint() {
            // Scroll the picture down one row per tick, wrapping around the tile.
            for (int p = 0; p < 256; p++) {
                // Reads the texel ticks rows higher, wrapping over the 256 texels: with ticks = 3,
                // p = 0 reads index 208 (row 13). Only the low 8 bits are used, so overflow of
                // ticks * TILE changes nothing.
                int i = p - ticks * TILE & TILE * TILE - 1;
                tile[p] = water(red[i]);
            }
        }
    }

    /** The colour both waters share: a simulation value mapped to a translucent blue. */
    private static int water(float value) {
        // Clamped to 0..1 and squared: 0.5 gives r 40, g 66, alpha 158. Blue is always 255.
        float f = value > 1.0F ? 1.0F : (value < 0.0F ? 0.0F : value);
        float sq = f * f;
        int r = (int) (32.0F + sq * 32.0F);
        int g = (int) (50.0F + sq * 64.0F);
        int a = (int) (146.0F + sq * 50.0F);
        return (a << 24) | (r << 16) | (g << 8) | 255;
    }

    /** The fire simulation over a 16x20 heat grid; the top 16 rows are painted. */
    private static final class Flames extends Effect {
        private float[] heat = new float[TILE * 20], next = new float[TILE * 20];

        Flames(String name) { super(name, 1); }

        boolean enabled() { return ModConfig.classicFireEnabled; }

        void step() {
            for (int i = 0; i < TILE; i++)
                for (int j = 0; j < TILE + 4; j++) {
                    float n = 0;
                    int count = 18;
                    // The cell below counts 18 times, which makes heat rise; the row index wraps
                    // at the grid's bottom.
                    n += heat[i + ((j + 1) % (TILE + 4)) * TILE] * count;
                    for (int nx = i - 1; nx <= i + 1; nx++)
                        for (int ny = j; ny <= j + 1; ny++) {
                            if (nx >= 0 && ny >= 0 && nx < TILE && ny < TILE + 4)
                                n += heat[nx + ny * TILE];
                            count++;
                        }
                    // count is bumped even for neighbours outside the grid, so the divisor is
                    // always 24 * 1.06 = 25.44 and the side columns, summing fewer values, cool
                    // faster.
                    next[i + j * TILE] = n / (count * 1.06F);
                    // The reseeded bottom row ranges from 0.2 to just under 4.3; rows 16 to 19 are
                    // never painted.
                    if (j >= TILE + 3) { // the bottom row - keep it hot
                        next[i + j * TILE] = (float) (random.nextDouble()
                            * random.nextDouble() * random.nextDouble() * 4.0D
                            + random.nextDouble() * 0.1F + 0.2F);
                    }
                }
            float[] t = next; next = heat; heat = t;
        }

        void paint() {
            for (int x = 0; x < TILE; x++)
                for (int y = 0; y < TILE; y++) {
                    float v = heat[x + y * TILE] * 1.8F;
                    if (v > 1.0F) v = 1.0F;
                    if (v < 0.0F) v = 0.0F;
                    int r = (int) (v * 155.0F + 100.0F);
                    int g = (int) (v * v * 255.0F);
                    int b = (int) (v * v * v * v * v * v * v * v * v * v * 255.0F);
                    // Texels below half heat are fully transparent, so fire frames take the cutout
                    // mipmap path.
                    int a = v < 0.5F ? 0 : 255;
                    tile[x + y * TILE] = (a << 24) | (r << 16) | (g << 8) | b;
                }
        }
    }

    /** The portal shimmer: 32 frames precomputed once, replayed one per tick. */
    private static final class Portal extends Effect {
        private final int[][] frames = new int[32][256];
        private int ticks;

        Portal() {
            super("portal", 1);
            // The fixed seed gives the same 32 frames on every run.
            Random portalRandom = new Random(100L); // fixed seed
            float px, py, sx, sy, f;
            int b, r, g, a;
            for (int i = 0; i < 32; i++)
                for (int j = 0; j < TILE; j++)
                    for (int k = 0; k < TILE; k++) {
                        f = 0.0F;
                        for (int l = 0; l < 2; ++l) {
                            px = (float)(l * 8);
                            py = (float)(l * 8);
                            sx = ((float)j - px) / 16.0F * 2.0F;
                            sy = ((float)k - py) / 16.0F * 2.0F;
                            if (sx < -1.0F) sx += 2.0F;
                            if (sx >= 1.0F) sx -= 2.0F;
                            if (sy < -1.0F) sy += 2.0F;
                            if (sy >= 1.0F) sy -= 2.0F;
                            float d = sx * sx + sy * sy;
                            float pp = (float)Math.atan2((double)sy, (double)sx) + ((float)i / 32.0F * (float)Math.PI * 2.0F - d * 10.0F + (float)(l * 2)) * (float)(l * 2 - 1);
                            pp = (MathHelper.func_76126_a(pp) + 1.0F) / 2.0F;
                            pp /= d + 1.0F;
                            f += pp * 0.5F;
                        }
                        f += portalRandom.nextFloat() * 0.1F;
                        // Masking with 255 keeps the low byte, so a value above 255 wraps instead
                        // of saturating.
                        b = (int)(f * 100.0F + 155.0F) & 255;
                        r = (int)(f * f * 200.0F + 55.0F) & 255;
                        g = (int)(f * f * f * f * 255.0F) & 255;
                        a = (int)(f * 100.0F + 155.0F) & 255;
                        // j is the column and k the row of the stored frame.
                        frames[i][k * TILE + j] = (a << 24) | (r << 16)
                            | (g << 8) | b;
                    }
        }

        boolean enabled() { return ModConfig.classicPortalEnabled; }

        int warmUp() { return 0; } // the frames are precomputed

        void step() { ticks++; }

        void paint() {
            // ticks & 31 cycles through the 32 frames, and keeps doing so when ticks overflows.
            System.arraycopy(frames[ticks & 31], 0, tile, 0, 256);
        }
    }

    /** Half-size toward the next mip level: a 2x2 average in linear light, or the
     *  cutout rule when the frame has transparent texels. */
    private static void halve(int[] from, int[] to, int toWidth, boolean clear) {
        int fromWidth = toWidth << 1;
        for (int y = 0; y < toWidth; y++)
            for (int x = 0; x < toWidth; x++) {
                // Top-left texel of the 2x2 source block: column 2x of row 2y.
                int i = (x + y * fromWidth) * 2;
                int p = from[i], q = from[i + 1];
                int r = from[i + fromWidth], s = from[i + 1 + fromWidth];
                to[x + y * toWidth] = clear
                    ? cutout(p, q, r, s)
                    : (channel(p, q, r, s, 24) << 24) | (channel(p, q, r, s, 16) << 16)
                        | (channel(p, q, r, s, 8) << 8) | channel(p, q, r, s, 0);
            }
    }

    /** One channel averaged in linear light. */
    private static int channel(int a, int b, int c, int d, int shift) {
        float sum = LINEAR[a >>> shift & 255] + LINEAR[b >>> shift & 255]
            + LINEAR[c >>> shift & 255] + LINEAR[d >>> shift & 255];
        // Alpha is averaged like colour: two texels at 255 and two at 0 give 0.5 linear, which
        // comes back as 186, not 127.
        return (int)(Math.pow(sum * 0.25D, 1.0D / 2.2D) * 255.0D);
    }

    /** Four texels averaged in linear light with fully transparent texels counting as
     *  zero; an averaged alpha below 96 becomes fully transparent. */
    private static int cutout(int a, int b, int c, int d) {
        // Fully transparent texels add nothing but still count in the divide by four; one visible
        // texel out of four gives alpha 135, which stays above the 96 cut.
        int out = gamma(shown(a, 24) + shown(b, 24) + shown(c, 24) + shown(d, 24));
        if (out < 96) out = 0;
        out <<= 24;
        return out | gamma(shown(a, 16) + shown(b, 16) + shown(c, 16) + shown(d, 16)) << 16
            | gamma(shown(a, 8) + shown(b, 8) + shown(c, 8) + shown(d, 8)) << 8
            | gamma(shown(a, 0) + shown(b, 0) + shown(c, 0) + shown(d, 0));
    }

    /** A texel's channel in linear light, zero when the texel is fully transparent. */
    private static float shown(int rgba, int shift) {
        return (rgba >>> 24) == 0 ? 0.0F : LINEAR[rgba >>> shift & 255];
    }

    private static int gamma(float sum) {
        return (int)(Math.pow(sum / 4.0F, 1.0D / 2.2D) * 255.0D);
    }
}
