package com.talvatra.mc17101.client;

import com.talvatra.mc17101.core.config.ModConfig;
import com.talvatra.mc17101.world.beta.BetaBiome;

import cpw.mods.fml.common.eventhandler.SubscribeEvent;
import cpw.mods.fml.common.gameevent.TickEvent;
import cpw.mods.fml.relauncher.Side;
import cpw.mods.fml.relauncher.SideOnly;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.WorldClient;
import net.minecraft.entity.EntityLivingBase;
import net.minecraft.util.MathHelper;
import net.minecraft.world.biome.BiomeGenBase;

/**
 * Client-side Beta darkness. After vanilla has filled the lightmap, every entry is blended toward
 * a Beta-style sky and block light curve. The blend weight follows the share of Beta biomes
 * sampled around the view entity and fades toward it a little every tick.
 */
@SideOnly(Side.CLIENT)
public final class BetaDarkness {

    /**
     * The single instance holds per-world state, so every tick handler and lightmap call sees the
     * same world, share and weight.
     */
    public static final BetaDarkness INSTANCE = new BetaDarkness();

    /** Minimum ambient level of the Beta sky curve. */
    private static final float BETA_FLOOR = 0.05F;

    /** Combined scale of the lightmap's two 0.96 passes (0.96 squared). */
    private static final float PASSES_SCALE = 0.9216F;

    /** Combined offset of the lightmap's two passes: 0.03 * 0.96 + 0.03. */
    private static final float PASSES_LIFT = 0.058799997F;

    /**
     * Ticks between biome samples; with the timer reset to 0 after each sample, the tenth
     * increment triggers the next.
     */
    private static final int SAMPLE_INTERVAL = 10;

    /** Sample radius in 16-block steps around the view entity. */
    private static final int SAMPLE_RADIUS = 2;

    /**
     * Five by five samples 16 blocks apart, so the grid spans 64 blocks on each axis around the
     * view entity.
     */
    private static final int SAMPLE_SPACING = 16;

    /** Weight change per tick; a full change takes three seconds. */
    private static final float FADE_PER_TICK = 0.016666668F;

    /**
     * The {@link ModConfig#betaDarkness} value that applies full darkness regardless of the
     * surrounding biomes.
     */
    public static final int EVERYWHERE = 3;

    private WorldClient world;
    private int sampleTimer;

    /** Target weight from the latest sample. */
    private float share;

    /** Weight applied now, fading toward {@link #share}. */
    private float weight;

    /** A new world jumps straight to the sampled weight instead of fading. */
    private boolean snapPending;

    private BetaDarkness() {
    }

    @SubscribeEvent
    public void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        Minecraft mc = Minecraft.func_71410_x();
        WorldClient current = mc.field_71441_e;
        EntityLivingBase view = mc.field_71451_h;
        // Clearing world makes the next world count as new so it snaps; weight 0 makes apply leave
        // the buffer alone meanwhile.
        if (current == null || view == null) {
            world = null;
            weight = 0.0F;
            return;
        }
        if (current != world) {
            world = current;
            snapPending = true;
            sampleTimer = SAMPLE_INTERVAL;
        }

        // When this check holds, sampling and fading stop, but a pending snap still samples so a
        // new world never starts at a stale weight.
        if (mc.func_147113_T() && !snapPending) {
            return;
        }
        if (snapPending || ++sampleTimer >= SAMPLE_INTERVAL) {
            sampleTimer = 0;
            // Only surface worlds darken; the "everywhere" mode skips biome sampling.
            float sampled = !current.field_73011_w.func_76569_d() ? 0.0F
                    : ModConfig.betaDarkness == EVERYWHERE ? 1.0F
                    : betaShare(current, MathHelper.func_76128_c(view.field_70165_t), MathHelper.func_76128_c(view.field_70161_v));
            // A NaN sample keeps the old target and leaves snapPending set, so the next tick
            // samples again.
            if (!Float.isNaN(sampled)) {
                share = sampled;
                if (snapPending) {
                    weight = sampled;
                    snapPending = false;
                }
            }
        }
        // Until a sample lands, the weight is held rather than faded toward a target from another
        // world.
        if (snapPending) {
            return;
        }
        // Moves at most FADE_PER_TICK without overshooting the target; 0 to 1 takes 60 ticks.
        if (weight < share) {
            weight = Math.min(share, weight + FADE_PER_TICK);
        } else {
            weight = Math.max(share, weight - FADE_PER_TICK);
        }
    }

    /** The weight currently applied, for tests. */
    public float weightForTest() {
        return weight;
    }

    /**
     * Beta fraction over the sample square. NaN when no sample is loaded, so the caller keeps its
     * previous target.
     */
    private static float betaShare(WorldClient w, int x, int z) {
        // Samples whose chunk check is true, whose lookup throws, or whose biome is null count for
        // neither total; 15 Beta of 20 readable gives 0.75.
        int samples = 0;
        int beta = 0;
        for (int dx = -SAMPLE_RADIUS; dx <= SAMPLE_RADIUS; dx++) {
            for (int dz = -SAMPLE_RADIUS; dz <= SAMPLE_RADIUS; dz++) {
                int sx = x + dx * SAMPLE_SPACING;
                int sz = z + dz * SAMPLE_SPACING;
                if (w.func_72938_d(sx, sz).func_76621_g()) {
                    continue;
                }
                BiomeGenBase biome;
                try {
                    biome = w.func_72807_a(sx, sz);
                } catch (RuntimeException unpopulated) {
                    continue;
                }
                if (biome == null) {
                    continue;
                }
                samples++;
                if (biome instanceof BetaBiome) {
                    beta++;
                }
            }
        }
        return samples == 0 ? Float.NaN : (float) beta / (float) samples;
    }

    /**
     * Blends the freshly filled lightmap buffer toward Beta darkness.
     *
     * @return true when the buffer was changed and must be uploaded again
     */
    public boolean apply(int[] colors, float partialTicks, float torchFlicker, float boss, float nightVision) {
        int mode = ModConfig.betaDarkness;
        float strength = weight;
        WorldClient world = this.world;
        Minecraft mc = Minecraft.func_71410_x();
        // The stored world must still be the client's current one, so a buffer is never darkened
        // with weight left over from another world.
        if (mode <= 0 || strength <= 0.001F || world == null || world != mc.field_71441_e) {
            return false;
        }
        // The gamma slider counts at half strength in mode 1 and not at all otherwise; a
        // lightning flash cancels the sky darkening.
        float slider = mc.field_71474_y.field_74333_Y * (mode == 1 ? 0.5F : 0.0F);
        // Darkening is in sky levels: a sun factor of 0 subtracts 11, so sky level 15 is treated
        // as 4.
        float darkening = world.field_73016_r > 0 ? 0.0F
                : 11.0F * (1.0F - world.field_73011_w.getSunBrightnessFactor(partialTicks));
        // The torch flicker is the same for every entry, so it is folded into one factor.
        float[] table = world.field_73011_w.field_76573_f;
        float flicker = torchFlicker * 0.1F + 1.5F;

        float[] rgb = new float[3];
        // Entry i uses sky level i / 16 and block level i % 16, so the table must hold at least 16
        // values.
        for (int i = 0; i < 256; i++) {
            float sky = skyPart(i / 16 - darkening);
            float block = table[i % 16] * flicker;
            rgb[0] = sky + block;
            rgb[1] = sky + block * ((block * 0.6F + 0.4F) * 0.6F + 0.4F);
            rgb[2] = sky + block * (block * block * 0.6F + 0.4F);
            finish(rgb, boss, nightVision, slider);
            int old = colors[i];
            // Moves each vanilla channel toward the Beta value by the weight; old 200, Beta 0.5
            // (127.5) and weight 0.5 give 164.
            int r = blend(old >> 16 & 0xFF, rgb[0], strength);
            int g = blend(old >> 8 & 0xFF, rgb[1], strength);
            int b = blend(old & 0xFF, rgb[2], strength);
            // Alpha is always forced to opaque.
            colors[i] = 0xFF000000 | (r << 16) | (g << 8) | b;
        }
        return true;
    }

    /**
     * Beta sky brightness for a sky light level, mapped back through the lightmap's two 0.96
     * passes so that {@link #finish} lands on the Beta value.
     */
    static float skyPart(float level) {
        // Example: level 15 gives Beta 1.0 and returns about 1.021; level 7.5 gives 0.24; level 0
        // gives 0.05, which lies below the lift and returns 0.
        float clamped = Math.max(0.0F, Math.min(15.0F, level));
        float dark = 1.0F - clamped / 15.0F;
        float beta = (1.0F - dark) / (dark * 3.0F + 1.0F) * 0.95F + BETA_FLOOR;
        // The two passes in finish give x * 0.9216 + 0.0588, so this inverts them; results below
        // the lift clamp to 0 and end at 0.0588.
        return Math.max(0.0F, (beta - PASSES_LIFT) / PASSES_SCALE);
    }

    /**
     * Applies the lightmap's scale and offset, the boss-fog tint, night vision and the gamma
     * slider (brightening 1 - (1-x)^4), then the final scale and clamp.
     */
    private static void finish(float[] rgb, float boss, float nightVision, float slider) {
        for (int c = 0; c < 3; c++) {
            rgb[c] = rgb[c] * 0.96F + 0.03F;
        }
        if (boss > 0.0F) {
            rgb[0] = rgb[0] * (1.0F - boss) + rgb[0] * 0.7F * boss;
            rgb[1] = rgb[1] * (1.0F - boss) + rgb[1] * 0.6F * boss;
            rgb[2] = rgb[2] * (1.0F - boss) + rgb[2] * 0.6F * boss;
        }
        if (nightVision > 0.0F) {
            // After the first pass each channel is at least 0.03 while the sums are non-negative,
            // so the reciprocals stay finite; lift scales the brightest channel to 1.
            float lift = Math.min(1.0F / rgb[0], Math.min(1.0F / rgb[1], 1.0F / rgb[2]));
            for (int c = 0; c < 3; c++) {
                rgb[c] = rgb[c] * (1.0F - nightVision) + rgb[c] * lift * nightVision;
            }
        }
        for (int c = 0; c < 3; c++) {
            // Capping at 1 keeps the inverse in 0..1; v 0.5 curves to 0.9375, and slider 0.5
            // yields 0.71875.
            float v = Math.min(1.0F, rgb[c]);
            float inverse = 1.0F - v;
            float curved = 1.0F - inverse * inverse * inverse * inverse;
            v = v * (1.0F - slider) + curved * slider;
            rgb[c] = Math.max(0.0F, Math.min(1.0F, v * 0.96F + 0.03F));
        }
    }

    /**
     * Rounds, then clamps to a byte.
     */
    private static int blend(int vanilla, float beta, float weight) {
        return MathHelper.func_76125_a(Math.round(vanilla + (beta * 255.0F - vanilla) * weight), 0, 255);
    }
}
