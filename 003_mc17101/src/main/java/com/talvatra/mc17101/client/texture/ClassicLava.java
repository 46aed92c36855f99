package com.talvatra.mc17101.client.texture;

import com.talvatra.mc17101.OnePointSevenMod;
import com.talvatra.mc17101.core.config.ModConfig;

import cpw.mods.fml.common.eventhandler.SubscribeEvent;
import cpw.mods.fml.common.gameevent.TickEvent;
import cpw.mods.fml.relauncher.ReflectionHelper;
import cpw.mods.fml.relauncher.Side;
import cpw.mods.fml.relauncher.SideOnly;

import java.lang.reflect.Field;
import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.renderer.texture.TextureMap;
import net.minecraft.client.renderer.texture.TextureUtil;
import net.minecraft.util.MathHelper;
import net.minecraft.util.ResourceLocation;
import net.minecraftforge.client.event.TextureStitchEvent;

/**
 * Animates the bundled style pack's lava sprites with the classic generated lava.
 * Each client tick it steps the lava simulation, draws it at the sprite's own size
 * (border included) and uploads the full mip chain into the block atlas.
 *
 * <p>A sprite is only driven when the style is enabled, the atlas's mipmap levels
 * can be read, and the lava texture comes from the style pack rather than a
 * player resource pack. The driven sprites are re-attached after every atlas
 * stitch.
 *
 * <p>Mip levels are box-filtered in linear light so the smaller levels don't
 * brighten or darken.
 */
@SideOnly(Side.CLIENT)
public final class ClassicLava {

    public static final ClassicLava INSTANCE = new ClassicLava();

    /** Texture type of the block atlas. */
    private static final int BLOCK_ATLAS = 0;
    /** Side of the generated lava tile. */
    private static final int TILE = 16;
    /** Border the atlas adds around a sprite under anisotropic filtering. */
    private static final int ANISOTROPIC_BORDER = 8;
    /** Simulation steps run before the first frame, so the lava starts settled. */
    private static final int WARM_UP_TICKS = 400;
    /** sRGB to linear-light lookup, used when averaging mip levels. */
    private static final float[] LINEAR = new float[256];

    static {
        for (int i = 0; i < LINEAR.length; i++) {
            // Gamma 2.2 decode, so index 128 maps to about 0.22 rather than 0.5. Averaging these
            // values keeps mip levels at the base level's brightness.
            LINEAR[i] = (float) Math.pow(i / 255.0F, 2.2);
        }
    }

    /** {@code TextureMap.mipmapLevels}, looked up once by its MCP or SRG name. */
    private static Field mipmapLevelsField;

    private final Pool still = new Pool(false);
    private final Pool flow = new Pool(true);

    private TextureMap atlas;

    private ClassicLava() {}

    public static String describeForTest() {
        return "still " + INSTANCE.still.describe() + ", flow " + INSTANCE.flow.describe();
    }

    @SubscribeEvent
    public void onTextureStitchPost(TextureStitchEvent.Post event) {
        // Only the block atlas holds the lava sprites. Other atlases leave the current binding
        // untouched.
        if (event.map.func_130086_a() != BLOCK_ATLAS) return;
        atlas = event.map;
        // With the style off or unreadable mip levels, neither sprite is driven.
        int levels = ModConfig.styleLavaEnabled ? mipmapLevels(event.map) : -1;
        // Still lava is one tile and flowing lava two tiles wide. Passing null unbinds a pool, so
        // its ticks become no-ops until the next stitch.
        still.attach(levels < 0 ? null : styleSprite(event.map, "lava_still", 1), 1, levels);
        flow.attach(levels < 0 ? null : styleSprite(event.map, "lava_flow", 2), 2, levels);
    }

    @SubscribeEvent
    public void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END || atlas == null) return;
        // Nothing is driven, so the atlas is not even bound.
        if (still.sprite == null && flow.sprite == null) return;
        Minecraft mc = Minecraft.func_71410_x();
        // On either early return no step runs, so the animation pauses rather than jumping ahead
        // later.
        if (mc.field_71441_e == null || mc.func_147113_T()) return;
        // Bind the block atlas once for both uploads.
        mc.func_110434_K().func_110577_a(TextureMap.field_110575_b);
        still.tickAndUpload();
        flow.tickAndUpload();
    }

    /**
     * The named lava sprite when it is a square of {@code tiles}x16 pixels (or
     * that plus a 16 pixel border), not animated, and served by the style pack;
     * else null.
     */
    static TextureAtlasSprite styleSprite(TextureMap map, String name, int tiles) {
        TextureAtlasSprite sprite = map.getTextureExtry(name);
        if (sprite == null || sprite.func_130098_m()) return null;
        // Accepted widths: still 16 or 32, flow 32 or 48. The extra 16 is the border the atlas
        // adds, 8 on each side.
        int resolution = TILE * tiles;
        int width = sprite.func_94211_a();
        boolean power = width == resolution || width == resolution + TILE;
        if (width != sprite.func_94216_b() || !power) return null;
        return servedByStyle(new ResourceLocation("minecraft",
                "textures/blocks/" + name + ".png")) ? sprite : null;
    }

    /** True when the style pack has the file and the player's pack does not. */
    private static boolean servedByStyle(ResourceLocation file) {
        // A player pack that supplies its own lava texture wins, and the sprite is then left
        // alone.
        return OnePointSevenStylePack.INSTANCE.func_110589_b(file)
                && !OnePointSevenStylePack.playerPackHas(file);
    }

    // ------------------------------------------------------------------
    // Test hooks.
    // ------------------------------------------------------------------

    /** A copy of the still sprite's base frame, or null before it has one. */
    public static int[] stillFrameForTest() {
        return INSTANCE.still.frame == null ? null : INSTANCE.still.frame[0].clone();
    }

    // ------------------------------------------------------------------
    // One sprite.
    // ------------------------------------------------------------------

    /** Drives one lava sprite and its mip chain. */
    private static final class Pool {

        private final boolean flowing;
        private final Random random = new Random();
        /**
         * Cells are indexed y + x * TILE in soup, next, heat and heatSpeed. soup and next are
         * swapped after every step.
         */
        private float[] soup = new float[TILE * TILE];
        private float[] next = new float[TILE * TILE];
        private final float[] heat = new float[TILE * TILE];
        private final float[] heatSpeed = new float[TILE * TILE];
        private final int[] stir = new int[TILE];
        private final int[] tile = new int[TILE * TILE];

        private int ticks;
        private boolean warm;

        TextureAtlasSprite sprite;
        private int width;
        private int border;
        private int[][] frame;

        Pool(boolean flowing) {
            this.flowing = flowing;
            for (int i = 0; i < TILE; i++) {
                // The cast truncates toward zero, so offsets are only -1, 0 or 1. For example, i =
                // 2 gives 0.85, which becomes 0, and i = 4 gives 1.2, which becomes 1.
                stir[i] = (int) (MathHelper.func_76126_a(i * (float) Math.PI * 2.0F / TILE) * 1.2F);
            }
        }

        /** Re-bind after an atlas rebuild, which replaces every sprite object. */
        void attach(TextureAtlasSprite bound, int tiles, int levels) {
            sprite = bound;
            if (bound == null) return;
            width = bound.func_94211_a();
            // Border width taken from the sprite itself, so the tile origin lines up.
            border = (width - tiles * TILE) / 2;
            // Level m is (width >> m) squared. A 32px sprite with 4 levels gets sides 32, 16, 8, 4
            // and 2.
            frame = new int[levels + 1][];
            for (int mip = 0; mip <= levels; mip++) {
                frame[mip] = new int[(width >> mip) * (width >> mip)];
            }
            // The warm-up runs once per pool. Simulation state carries across atlas rebuilds, so a
            // reload does not restart the lava.
            if (!warm) {
                for (int i = 0; i < WARM_UP_TICKS; i++) step();
                warm = true;
            }
        }

        String describe() {
            return sprite == null ? "not driven"
                    : width + "px, " + (frame.length - 1) + " mip levels";
        }

        void tickAndUpload() {
            if (sprite == null) return;
            step();
            draw();
            // No blur, no clamp.
            TextureUtil.func_147955_a(frame, width, width, sprite.func_130010_a(),
                    sprite.func_110967_i(), false, false);
        }

        private void step() {
            ticks++;
            for (int y = 0; y < TILE; y++) {
                for (int x = 0; x < TILE; x++) {
                    // Neighbourhood sum, offset by the stir wobble.
                    float f = 0.0F;
                    int j = stir[x], k = stir[y];
                    for (int dy = y - 1; dy <= y + 1; dy++) {
                        for (int dx = x - 1; dx <= x + 1; dx++) {
                            // The & 15 wraps every neighbour into the tile, so the pattern repeats
                            // seamlessly. This relies on TILE being 16.
                            f += soup[(dy + j & 15) + (dx + k & 15) * TILE];
                        }
                    }
                    // Dividing a 9-cell sum by 10 damps the field. A uniform 1.0 drops to 0.9 per
                    // step before heat is added.
                    next[y + x * TILE] = f / 10.0F
                            + (heat[(y & 15) + (x & 15) * TILE] + heat[(y + 1 & 15) + (x & 15) * TILE]
                                    + heat[(y + 1 & 15) + (x + 1 & 15) * TILE]
                                    + heat[(y & 15) + (x + 1 & 15) * TILE]) / 4.0F * 0.8F;
                    // Heat spots rise, slow down, and now and then reignite.
                    heat[y + x * TILE] += heatSpeed[y + x * TILE] * 0.01F;
                    // Heat never goes negative, even though heatSpeed keeps falling by 0.06 each
                    // step.
                    if (heat[y + x * TILE] < 0.0F) heat[y + x * TILE] = 0.0F;
                    heatSpeed[y + x * TILE] -= 0.06F;
                    // With a chance of 0.005 per cell and 256 cells, about 1.3 cells reignite per
                    // step on average.
                    if (random.nextDouble() < 0.005) heatSpeed[y + x * TILE] = 1.5F;
                }
            }
            // After the swap soup holds the new state. The old array is fully overwritten on the
            // next step.
            float[] swap = next;
            next = soup;
            soup = swap;
        }

        private void draw() {
            // Flowing lava scrolls one row every three ticks.
            int scroll = flowing ? ticks / 3 * TILE : 0;
            for (int i = 0; i < TILE * TILE; i++) {
                // Doubling then clamping means any soup value of 0.5 or above is drawn at full
                // heat.
                float b = soup[i - scroll & 255] * 2.0F;
                if (b > 1.0F) b = 1.0F;
                if (b < 0.0F) b = 0.0F;
                // Red base, turning yellow in the hottest cells.
                int r = (int) (b * 100.0F + 155.0F);
                int g = (int) (b * b * 255.0F);
                int blue = (int) (b * b * b * b * 128.0F);
                tile[i] = 0xff000000 | r << 16 | g << 8 | blue;
            }
            int[] base = frame[0];
            for (int y = 0; y < width; y++) {
                // Shifted by the border so the tile starts at the sprite's interior.
                int row = (y - border & TILE - 1) * TILE;
                for (int x = 0; x < width; x++) {
                    base[x + y * width] = tile[row + (x - border & TILE - 1)];
                }
            }
            // Each level is built from the one above it, so levels must be filled in order.
            for (int i = 1; i < frame.length; i++) {
                halve(frame[i - 1], frame[i], width >> i);
            }
        }
    }

    /** One mip level down: each 2x2 block averaged in linear light, alpha opaque. */
    private static void halve(int[] from, int[] to, int size) {
        int wide = size << 1;
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                // Top-left source pixel of the 2x2 block: column 2x of row 2y in the level above.
                int i = 2 * (x + y * wide);
                int p0 = from[i], p1 = from[i + 1], p2 = from[i + wide], p3 = from[i + 1 + wide];
                // Source alpha is ignored, and every mip pixel is written opaque.
                to[x + y * size] = 0xff000000
                        | blend(p0, p1, p2, p3, 16) << 16
                        | blend(p0, p1, p2, p3, 8) << 8
                        | blend(p0, p1, p2, p3, 0);
            }
        }
    }

    private static int blend(int p0, int p1, int p2, int p3, int shift) {
        float sum = LINEAR[p0 >> shift & 255] + LINEAR[p1 >> shift & 255]
                + LINEAR[p2 >> shift & 255] + LINEAR[p3 >> shift & 255];
        // Averaging black and white pairs gives a sum of 2 and a mean of 0.5^(1/2.2), about 0.73.
        // That is 186, not the plain average of 127.
        float mean = (float) Math.pow(sum * 0.25, 1.0 / 2.2);
        return (int) (mean * 255.0);
    }

    // ------------------------------------------------------------------
    // The atlas's mip level count.
    // ------------------------------------------------------------------

    /** {@code TextureMap.mipmapLevels} read by reflection; -1 when it cannot be
     *  read, which leaves the lava undriven. */
    static int mipmapLevels(TextureMap map) {
        try {
            // A resolved field is cached for good. After a failure it stays null, so every later
            // stitch retries and logs again.
            if (mipmapLevelsField == null) {
                mipmapLevelsField = ReflectionHelper.findField(TextureMap.class, "mipmapLevels",
                        "field_147636_j");
            }
            return mipmapLevelsField.getInt(map);
        } catch (Exception e) {
            OnePointSevenMod.LOG.warn("Classic lava stays still: cannot read the atlas's mipmap levels", e);
            return -1;
        }
    }
}
