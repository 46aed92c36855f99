package com.talvatra.mc17101.client.weather;

import com.talvatra.mc17101.core.config.ModConfig;

import cpw.mods.fml.common.Loader;
import cpw.mods.fml.common.eventhandler.EventPriority;
import cpw.mods.fml.common.eventhandler.SubscribeEvent;
import cpw.mods.fml.common.gameevent.TickEvent;
import cpw.mods.fml.relauncher.Side;
import cpw.mods.fml.relauncher.SideOnly;

import net.minecraft.block.Block;
import net.minecraft.block.material.Material;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.WorldClient;
import net.minecraft.entity.EntityLivingBase;
import net.minecraft.init.Blocks;
import net.minecraft.potion.Potion;
import net.minecraft.util.MathHelper;
import net.minecraft.world.EnumSkyBlock;
import net.minecraft.world.biome.BiomeGenBase;
import net.minecraftforge.client.event.EntityViewRenderEvent;
import net.minecraftforge.common.BiomeDictionary;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GLContext;

/**
 * Client-side weather fog: a ground mist while the server reports fog, and the dust veil of
 * sandstorms blown in from upwind. Both depend on the surrounding biomes, fade out above
 * certain eye heights and weaken where the sky is not visible.
 */
@SideOnly(Side.CLIENT)
public final class WeatherFx {

    public static final WeatherFx INSTANCE = new WeatherFx();

    /** Mist fog end at the lowest fog density. */
    private static final float MIST_END = 80F;
    /** Mist fog end at full fog density. */
    private static final float THICK_FOG_END = 16F;
    /** Mist fog end multiplier at full swamp share. */
    private static final float SWAMP_END_FACTOR = 0.65F;
    /** Dust fog end at the lowest storm intensity. */
    private static final float LIGHT_SAND_END = 40F;
    /** Dust fog end at full storm intensity. */
    private static final float HEAVY_SAND_END = 8F;
    /** Dust fog end multiplier at full thunder. */
    private static final float THUNDER_SAND_FACTOR = 0.7F;
    /** Fog end at full cover in a pass with a negative mode. */
    private static final float SKY_FULL_END = 6F;

    /** Weight of the grey mist colour at full fog. */
    private static final float FOG_GREY = 0.85F;
    /** Sandstorm fog colour. */
    private static final float SAND_R = 0.86F;
    private static final float SAND_G = 0.72F;
    private static final float SAND_B = 0.48F;
    /** Sandstorm fog colour over red sand. */
    private static final float RED_SAND_R = 0.74F;
    private static final float RED_SAND_G = 0.42F;
    private static final float RED_SAND_B = 0.22F;
    /** Ticks between biome rescans. */
    private static final int SAMPLE_INTERVAL = 10;
    /** Blocks between samples of the biome grid. */
    private static final int SAMPLE_SPACING = 12;
    /** Grid half-width in samples, giving a 5x5 grid. */
    private static final int SAMPLE_RADIUS = 2;
    /** Blocks upwind of the player where the sand grid is centred. */
    private static final int UPWIND_FETCH = 12;
    /** Share of the dust that rain removes over mist biomes. */
    private static final float RAIN_WASHOUT = 0.5F;
    /** Per-tick blend toward new biome shares. */
    private static final float BIOME_BLEND = 0.03F;
    /** Per-tick blend toward a new sky exposure reading. */
    private static final float EXPOSURE_BLEND = 0.08F;

    /** Whether the server currently reports fog. */
    private static boolean serverFog;
    /** The next update jumps straight to its targets instead of fading. */
    private static boolean snap = true;

    /** Offset added to the world time, for tests. */
    static long characterShiftForTest = 0L;

    private static int passMode;
    private static float passFar;
    private static boolean passCloudFog;
    private static Boolean nvFogDistance;

    private WorldClient world;
    private int sampleTimer;
    private float fogLevel;
    private float sandLevel;
    private float fogBiome;
    private float swampShare;
    private float sandShare;
    private float redShare;
    private float exposure = 1F;
    private float targetFogBiome;
    private float targetSwamp;
    private float targetSand;
    private float targetRed;
    private float thunder;
    private float fogDensity;
    private float stormIntensity;
    private float gustPulse = 1F;
    private float windFactor = 1F;
    private float gust = 0.5F;
    private float stormNearby;
    private float prevFog;
    private float curFog;
    private float prevSand;
    private float curSand;
    private float frameFog;
    private float frameSand;
    private boolean frameApplies;

    private WeatherFx() {}

    /** Server fog state; {@code instant} skips the fade. */
    public static void onServerFog(boolean fogging, boolean instant) {
        serverFog = fogging;
        // A non-instant report leaves any pending snap in place.
        if (instant) snap = true;
    }

    /** Parameters of the fog pass about to be set up; a negative mode selects the full-cover fog. */
    public static void beginFogPass(int mode, float farPlane, boolean cloudFog) {
        passMode = mode;
        passFar = farPlane;
        passCloudFog = cloudFog;
    }

    /** Once set, fog ends are capped slightly inside the vanilla render distance. */
    private static boolean distantHorizonsDrawing;

    private static Boolean angelicaLoaded;

    /**
     * Marks that distant terrain is being drawn, so fog ends get capped from now on, and
     * reports whether weather fog applies in the current frame.
     */
    public static boolean hidesDistantTerrain() {
        // Nothing in this class clears this flag again.
        distantHorizonsDrawing = true;
        return INSTANCE.frameApplies;
    }

    /** Weather cover of the sky, 0..1: the larger of mist and dust, each scaled by its reach. */
    public static float skyCover(float partialTicks) {
        WeatherFx w = INSTANCE;
        float t = w.prevFog + (w.curFog - w.prevFog) * partialTicks;
        float s = w.prevSand + (w.curSand - w.prevSand) * partialTicks;
        return Math.max(t * w.fogReach(), s * w.sandReach());
    }

    /** How much the mist covers the sun, 0..1. */
    public static float sunCover(float partialTicks) {
        WeatherFx w = INSTANCE;
        return 0.85F * w.fogReach() * (w.prevFog + (w.curFog - w.prevFog) * partialTicks);
    }

    /** Share of sky cover the mist reaches, growing with the fog density. */
    private float fogReach() {
        // Density 0 gives 0.35 and density 1 gives 1.
        return 0.35F + 0.65F * fogDensity;
    }

    /** Share of sky cover the dust reaches, growing with the storm intensity. */
    private float sandReach() {
        return 0.35F + 0.65F * stormIntensity;
    }

    /** Dust level around the viewer, before sky exposure. */
    float stormNearby() {
        return stormNearby;
    }

    /** Storm intensity with the current gust pulse, capped at 1. */
    float stormIntensity() {
        // Unlike the value passed to the sandstorm on each tick, this one is capped at 1.
        return Math.min(1F, stormIntensity * gustPulse);
    }

    float windFactor() {
        return windFactor;
    }

    float gust() {
        return gust;
    }

    float exposure() {
        return exposure;
    }

    /** Readable summary of the current state, for tests. */
    public static String describeForTest() {
        WeatherFx w = INSTANCE;
        return String.format("serverFog=%s fogLevel=%.2f fog=%.2f density=%.2f sand=%.2f intensity=%.2f"
                        + " wind=%.2f gust=%.2f pulse=%.2f biomeFog=%.2f swamp=%.2f sandShare=%.2f"
                        + " red=%.2f exposure=%.2f thunder=%.2f",
                serverFog, w.fogLevel, w.curFog, w.fogDensity,
                w.curSand, w.stormIntensity, w.windFactor, w.gust, w.gustPulse,
                w.fogBiome, w.swampShare, w.sandShare, w.redShare, w.exposure, w.thunder);
    }

    /** Advances the fog and dust levels once per client tick. */
    @SubscribeEvent
    public void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.func_71410_x();
        WorldClient w = mc.field_71441_e;
        EntityLivingBase view = mc.field_71451_h;
        if (w == null || view == null) {
            // The world check makes the reset run once when the world goes away, not on every tick
            // after.
            if (world != null) reset();
            return;
        }
        if (w != world) {
            // New world or dimension: start fresh, including the sandstorm.
            world = w;
            snap = true;
            Sandstorm.INSTANCE.reset();
        }

        // Paused: freeze the fade.
        if (mc.func_147113_T()) return;

        boolean overworld = w.field_73011_w.func_76569_d() && !w.field_73011_w.field_76576_e;
        double age = w.func_82737_E() + characterShiftForTest;
        fogDensity = WeatherCharacter.fogDensity(age);
        float fogTarget = serverFog && overworld ? 1F : 0F;
        fogLevel = snap ? fogTarget : approach(fogLevel, fogTarget, 1F / WeatherCharacter.fogRampTicks(age));

        // A snap samples at once and restarts the interval, so targets are fresh before the blend
        // below.
        if (snap || ++sampleTimer >= SAMPLE_INTERVAL) {
            sampleTimer = 0;
            sampleBiomes(w, view);
        }

        // Exponential approach: each tick closes 3% of the remaining gap, and a snap closes all of
        // it.
        float blend = snap ? 1F : BIOME_BLEND;
        fogBiome += (targetFogBiome - fogBiome) * blend;
        swampShare += (targetSwamp - swampShare) * blend;
        sandShare += (targetSand - sandShare) * blend;
        redShare += (targetRed - redShare) * blend;

        // Sky exposure at eye level, from the sky light: 0 at light 3 or less, 1 at 10 or more.
        int ex = MathHelper.func_76128_c(view.field_70165_t);
        int ez = MathHelper.func_76128_c(view.field_70161_v);
        double eyeY = view.field_70163_u + view.func_70047_e();
        // Clamped only for the light lookup; the height fades below use the unclamped eye height.
        int ey = MathHelper.func_76125_a(MathHelper.func_76128_c(eyeY), 0, 255);
        float sky = w.func_72972_b(EnumSkyBlock.Sky, ex, ey, ez);
        // Sky light 3 gives 0, 10 gives 1, and 6.5 gives 0.5.
        float exposureTarget = clamp01((sky - 3F) / 7F);
        exposure += (exposureTarget - exposure) * (snap ? 1F : EXPOSURE_BLEND);

        float rain = overworld ? w.func_72867_j(1F) : 0F;
        thunder = overworld ? w.func_72819_i(1F) : 0F;
        // The dust level follows the rain strength.
        sandLevel = snap ? rain : approach(sandLevel, rain, 1F / WeatherCharacter.stormRampTicks(age));

        gust = WeatherCharacter.gust(age);
        windFactor = WeatherCharacter.windFactor(age);
        stormIntensity = WeatherCharacter.stormIntensity(age);
        // Gust 0.5 gives a pulse of 1. Gust 1 with gustiness 0.4 gives 1.2, and gust 0 gives 0.8.
        gustPulse = 1F + (gust - 0.5F) * WeatherCharacter.gustiness(age);

        // Rain over mist biomes washes part of the dust out.
        boolean weatherFx = ModConfig.weatherEffectsEnabled && overworld;
        // Full mist share under full rain halves the dust; without rain it is 1.
        float washout = 1F - RAIN_WASHOUT * fogBiome * rain;
        // Dust fades out between eye heights 100 and 130, mist between 88 and 128.
        stormNearby = weatherFx ? sandLevel * sandShare * washout * fade(eyeY, 100, 130) : 0F;

        // Previous and current levels are interpolated per frame in the render hooks.
        prevFog = curFog;
        prevSand = curSand;
        curFog = weatherFx ? fogLevel * fogBiome * exposure * fade(eyeY, 88, 128) : 0F;
        curSand = stormNearby * exposure;
        // On a snap the previous levels match the current ones, so frame interpolation does not
        // fade in from stale levels.
        if (snap) {
            prevFog = curFog;
            prevSand = curSand;
        }
        // Cleared only after every level and share has taken its target, so one whole tick jumps.
        snap = false;

        Sandstorm.INSTANCE.tick(mc, w, view, curSand, stormIntensity * gustPulse, windFactor, gust, redShare, thunder);
    }

    /** Tints the fog colour toward grey mist and sand-coloured dust. */
    @SubscribeEvent(priority = EventPriority.LOW)
    public void onFogColors(EntityViewRenderEvent.FogColors event) {
        float a = (float) event.renderPartialTicks;
        // onFogDensity reads frameFog, frameSand and frameApplies, so it depends on this hook
        // having already run for the frame.
        frameFog = prevFog + (curFog - prevFog) * a;
        frameSand = prevSand + (curSand - prevSand) * a;
        // Shared by both fog hooks: whether weather fog applies in this frame.
        frameApplies = (frameFog > 0.001F || frameSand > 0.001F) && clearView(event.entity, event.block);
        if (!frameApplies) return;
        float r = event.red;
        float g = event.green;
        float b = event.blue;
        if (frameFog > 0F) {
            // Grey from the luminance of the current fog colour, slightly brightened.
            float grey = Math.min(1F, (r * 0.299F + g * 0.587F + b * 0.114F) * 1.08F + 0.03F);
            // At full fog the grey weight runs from 0.51 at density 0 to 0.85 at density 1.
            float k = frameFog * FOG_GREY * (0.6F + 0.4F * fogDensity);
            r += (grey - r) * k;
            g += (grey - g) * k;
            b += (Math.min(1F, grey * 1.02F) - b) * k;
        }
        if (frameSand > 0F && world != null) {
            // The dust colour darkens with the sun.
            float bright = 0.07F + 0.93F * clamp01((world.func_72971_b(a) - 0.2F) / 0.8F);
            float br = SAND_R;
            float bgc = SAND_G;
            float bb = SAND_B;
            float redness = redShare;
            if (redness > 0F) {
                br += redness * (RED_SAND_R - SAND_R);
                bgc += redness * (RED_SAND_G - SAND_G);
                bb += redness * (RED_SAND_B - SAND_B);
            }
            // Dust weight at full cover runs from 0.75 to 1 with the storm intensity.
            float k = frameSand * (0.75F + 0.25F * stormIntensity);
            r += (br * bright - r) * k;
            g += (bgc * bright - g) * k;
            b += (bb * bright - b) * k;
        }
        event.red = r;
        event.green = g;
        event.blue = b;
    }

    /**
     * Replaces the fog range with a linear mist/dust fog while weather fog applies. Each
     * channel moves its fog end geometrically from the far plane toward its own full-cover
     * end; the nearer of the two wins.
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    public void onFogDensity(EntityViewRenderEvent.FogDensity event) {
        // Cloud fog passes keep the default fog.
        if (!frameApplies || passCloudFog || !clearView(event.entity, event.block)) return;
        // Far plane of the pass, or the render distance when none was given.
        float far = passFar > 0F
                ? passFar : Minecraft.func_71410_x().field_71474_y.field_151451_c * 16F;

        float start;
        float end;
        if (passMode < 0) {
            start = 0F;
            end = logLerp(far, SKY_FULL_END, Math.max(frameFog * fogReach(), frameSand * sandReach()));
        } else {
            // Density 0.5 gives 48 blocks. A full swamp share shortens that to 31.2.
            float fogEnd = (MIST_END + (THICK_FOG_END - MIST_END) * fogDensity)
                    * (1F - (1F - SWAMP_END_FACTOR) * swampShare);
            // The dust reaches further where the viewer is sheltered from the wind, and
            // closes in with each gust.
            float sandEnd = (LIGHT_SAND_END + (HEAVY_SAND_END - LIGHT_SAND_END) * stormIntensity)
                    * (1F - (1F - THUNDER_SAND_FACTOR) * thunder)
                    * (1F + 0.6F * (1F - Sandstorm.INSTANCE.windExposure())) / gustPulse;
            // Onset distance per channel: at cover 0 its end equals the far plane, at cover 1 its
            // own end. Taking the minimum lets the thicker channel win, not whichever is nonzero.
            end = Math.min(logLerp(far, fogEnd, frameFog), logLerp(far, sandEnd, frameSand));
            if (distantHorizonsDrawing) end = Math.min(end, distantHorizonsEdge());
            // The fog starts closer to the viewer as cover grows.
            start = end * 0.75F * (1F - Math.max(frameFog, frameSand));
        }
        // The fog end never lies beyond the far plane of the pass.
        end = Math.min(end, far);

        GL11.glFogi(GL11.GL_FOG_MODE, GL11.GL_LINEAR);
        GL11.glFogf(GL11.GL_FOG_START, start);
        GL11.glFogf(GL11.GL_FOG_END, end);

        // The capability is queried once and cached for later passes.
        if (nvFogDistance == null) {
            nvFogDistance = GLContext.getCapabilities().GL_NV_fog_distance;
        }

        if (nvFogDistance) {
            // GL_FOG_DISTANCE_MODE_NV = GL_EYE_RADIAL_NV: fog by radial eye distance.
            GL11.glFogi(34138, 34139);
        }

        // Cancelling makes the range set above take effect in place of the default fog setup for
        // this pass.
        event.setCanceled(true);
    }

    /** Fog end cap slightly inside the vanilla render distance, two chunks shorter under Angelica. */
    private static float distantHorizonsEdge() {
        if (angelicaLoaded == null) angelicaLoaded = Loader.isModLoaded("angelica");
        int chunks = Minecraft.func_71410_x().field_71474_y.field_151451_c
                - (angelicaLoaded ? 2 : 0);
        // 12 chunks give 186.24 blocks, or 155.2 under Angelica. The result is never below 16.
        return Math.max(16F, chunks * 16F * 0.97F);
    }

    /** Samples the mist shares around the player and the sand shares upwind of it. */
    private void sampleBiomes(WorldClient w, EntityLivingBase view) {
        int px = MathHelper.func_76128_c(view.field_70165_t);
        int pz = MathHelper.func_76128_c(view.field_70161_v);

        // [samples, mist, swamp, sand, red sand]
        int[] local = countBiomes(w, px, pz);
        if (local[0] > 0) {
            targetFogBiome = (float) local[1] / local[0];
            // Shares left unchanged when their denominator is zero keep their previous targets. A
            // grid with no readable samples changes no target.
            if (local[1] > 0) targetSwamp = (float) local[2] / local[1];
        }

        // The dust comes from upwind of the player.
        Sandstorm storm = Sandstorm.INSTANCE;
        // Steps against the wind vector, so the grid centre lies 12 blocks upwind when the vector
        // has unit length.
        int cx = px - Math.round(storm.windX() * UPWIND_FETCH);
        int cz = pz - Math.round(storm.windZ() * UPWIND_FETCH);
        int[] upwind = countBiomes(w, cx, cz);
        if (upwind[0] > 0) {
            targetSand = (float) upwind[3] / upwind[0];
            if (upwind[3] > 0) targetRed = (float) upwind[4] / upwind[3];
        }
    }

    /** [samples, mist, swamp, sand, red sand] over a grid centred on the given position. */
    private static int[] countBiomes(WorldClient w, int cx, int cz) {
        // A 5x5 grid, 25 samples 12 blocks apart, covering 24 blocks either side of the centre.
        int[] counts = new int[5];
        for (int dx = -SAMPLE_RADIUS; dx <= SAMPLE_RADIUS; dx++) {
            for (int dz = -SAMPLE_RADIUS; dz <= SAMPLE_RADIUS; dz++) {
                BiomeGenBase biome;
                try {
                    biome = w.func_72807_a(cx + dx * SAMPLE_SPACING, cz + dz * SAMPLE_SPACING);
                } catch (final RuntimeException ex) {
                    // Unreadable sample: counts toward nothing.
                    continue;
                }
                if (biome == null) continue;
                counts[0]++;
                // Biomes with precipitation read the weather as mist.
                if (biome.func_76746_c() || biome.func_76738_d()) {
                    counts[1]++;
                    if (BiomeDictionary.isBiomeOfType(biome, BiomeDictionary.Type.SWAMP)) {
                        counts[2]++;
                    }
                } else if (biome.field_76752_A == Blocks.field_150354_m) {
                    // Sandy ground; top block metadata 1 is red sand.
                    counts[3]++;
                    // Only the top block metadata 1 counts as red sand.
                    if (biome.field_150604_aj == 1) counts[4]++;
                }
            }
        }
        return counts;
    }

    /** Back to neutral: no world. */
    private void reset() {
        world = null;
        serverFog = false;
        snap = true;
        sandLevel = 0F;
        fogLevel = 0F;
        curSand = 0F;
        prevSand = 0F;
        curFog = 0F;
        prevFog = 0F;
        stormNearby = 0F;
        frameApplies = false;
        Sandstorm.INSTANCE.reset();
    }

    /** Weather fog stays out of water, lava and blindness fog. */
    private static boolean clearView(EntityLivingBase entity, Block block) {
        // A null block counts as neither water nor lava.
        Material material = block == null ? Material.field_151579_a : block.func_149688_o();
        return material != Material.field_151586_h && material != Material.field_151587_i
                && (entity == null || !entity.func_70644_a(Potion.field_76440_q));
    }

    // ---- math ----

    /** Geometric interpolation from {@code end0} to {@code end1}, with t clamped to 0..1. */
    private static float logLerp(float end0, float end1, float t) {
        // Geometric rather than linear, so the fog closes in evenly on a log scale. With end0=192,
        // end1=16 and t=0.5 the end is 192*sqrt(16/192), about 55.4.
        return end0 * (float) Math.pow(end1 / end0, clamp01(t));
    }

    private static float fade(double y, double full, double gone) {
        if (y <= full) return 1F;
        if (y >= gone) return 0F;
        float t = (float) ((y - full) / (gone - full));
        // Smoothstep fade: 1 at or below full, 0 at or above gone. With full 88, gone 128 and
        // y=109, t=0.525 and the result is about 0.46.
        return 1F - t * t * (3F - 2F * t);
    }

    private static float approach(float value, float target, float step) {
        // Moves by at most step and never overshoots. With step 1/ramp ticks, a full 0 to 1 change
        // takes that many ticks.
        return value < target ? Math.min(target, value + step) : Math.max(target, value - step);
    }

    private static float clamp01(float v) {
        return v < 0F ? 0F : (v > 1F ? 1F : v);
    }
}
