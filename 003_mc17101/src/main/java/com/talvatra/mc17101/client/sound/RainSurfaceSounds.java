package com.talvatra.mc17101.client.sound;

import com.talvatra.mc17101.core.config.ModConfig;

import cpw.mods.fml.common.eventhandler.SubscribeEvent;
import cpw.mods.fml.common.gameevent.TickEvent;
import cpw.mods.fml.relauncher.Side;
import cpw.mods.fml.relauncher.SideOnly;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

import net.minecraft.block.Block;
import net.minecraft.block.material.Material;
import net.minecraft.client.Minecraft;
import net.minecraft.client.audio.SoundHandler;
import net.minecraft.client.multiplayer.WorldClient;
import net.minecraft.entity.EntityLivingBase;
import net.minecraft.util.MathHelper;
import net.minecraft.util.ResourceLocation;
import net.minecraft.world.biome.BiomeGenBase;

/**
 * Rain sounds on exposed metal, glass, wood, leaves, water and lava surfaces
 * around the view entity.
 *
 * One ring of blocks (by Manhattan distance) is scanned per interval, outward up
 * to {@link #RADIUS} and then back to the centre. Candidates from every ring are
 * kept until their ring is scanned again. Each interval a few candidates are
 * picked at random, weighted towards near blocks and surfaces that are not
 * already playing.
 */
@SideOnly(Side.CLIENT)
public final class RainSurfaceSounds {

    /**
     * Rings go from 0 to 15 at one ring per INTERVAL. A full sweep takes 32 ticks, then starts
     * again at ring 0, so each ring's candidates are renewed every 32 ticks.
     */
    private static final int RADIUS = 15;
    private static final int VERTICAL = 6;

    /** Ticks between scans and newly started sounds. */
    private static final int INTERVAL = 2;

    /** Sounds started at most each interval. */
    private static final int PER_CYCLE = 2;

    /** Cap on concurrent sounds started here. */
    private static final int MAX_PLAYING = 10;
    /**
     * In unpaused ticks: 60 is three seconds at 20 ticks a second.
     */
    private static final int BLOCK_COOLDOWN = 60;
    /**
     * This chance is rolled each time a lava block is scanned.
     */
    private static final float LAVA_CHANCE = 0.10F;

    /** Ticks after its start during which a sound is kept even if the handler does not report it playing. */
    private static final int START_GRACE = 20;

    enum Surface {
        METAL("rain.metal"),
        GLASS("rain.glass"),
        WOOD("rain.wood"),
        LEAVES("rain.leaves"),
        WATER("rain.water"),
        LAVA("rain.lava");

        final ResourceLocation event;

        Surface(String event) {
            this.event = new ResourceLocation("mc17101", event);
        }
    }

    private static final Surface[] SURFACES = Surface.values();

    public static final RainSurfaceSounds INSTANCE = new RainSurfaceSounds();

    private final Random random = new Random();

    /** Started by us and not yet finished. */
    private final List<RainSurfaceSound> playing = new ArrayList<RainSurfaceSound>();

    /** Start tick of each playing sound, for the grace window. */
    private final Map<RainSurfaceSound, Integer> startedAt = new HashMap<RainSurfaceSound, Integer>();

    /** Per-block tick before which this position may not be selected again. */
    private final Map<Long, Integer> coolUntil = new HashMap<Long, Integer>();

    /** {x, y, z, surface index, ring}, rebuilt one ring per interval. */
    private final List<int[]> candidates = new ArrayList<int[]>();

    /** Sounds started per surface since the last debug readout. */
    private final int[] startedCount = new int[SURFACES.length];

    private WorldClient lastWorld;
    private int ring;
    private int timer;
    private int ticks;

    private RainSurfaceSounds() {}

    /**
     * Per-surface counts for testing: sounds started since the last call, sounds
     * playing now and the loudest current volume. Resets the started counts.
     */
    public static String describeForTest() {
        final RainSurfaceSounds s = INSTANCE;
        final int[] live = new int[SURFACES.length];
        final float[] loudest = new float[SURFACES.length];
        for (RainSurfaceSound sound : s.playing) {
            final int i = sound.surfaceIndex();
            live[i]++;
            loudest[i] = Math.max(loudest[i], sound.func_147653_e());
        }
        final StringBuilder line = new StringBuilder();
        for (int i = 0; i < SURFACES.length; i++) {
            line.append(SURFACES[i])
                    .append(String.format(" started %d playing %d loudest %.2f; ",
                            s.startedCount[i], live[i], loudest[i]));
            s.startedCount[i] = 0;
        }
        return line.append("total playing ").append(s.playing.size()).toString();
    }

    @SubscribeEvent
    public void onClientTick(TickEvent.ClientTickEvent event) {
        // Runs once per tick, at the END phase only.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        final Minecraft mc = Minecraft.func_71410_x();
        final WorldClient world = mc.field_71441_e;
        final EntityLivingBase view = mc.field_71451_h;

        // The map and list entries belong to the old world. Sounds already playing stop themselves
        // once the world no longer matches theirs.
        if (world != lastWorld) {
            lastWorld = world;
            playing.clear();
            startedAt.clear();
            coolUntil.clear();
            candidates.clear();
            ring = 0;
        }
        if (world == null || view == null) {
            return;
        }
        // Nothing advances while the game is paused.
        if (mc.func_147113_T()) {
            return;
        }
        // Counts only unpaused ticks. The grace window and the cooldowns are both measured on this
        // counter.
        ticks++;

        final SoundHandler handler = mc.func_147118_V();
        // A sound is dropped once it has finished itself, or once it is past START_GRACE and the
        // handler no longer reports it. Every sound in playing must have an entry in startedAt, or
        // the unboxing below throws.
        for (Iterator<RainSurfaceSound> it = playing.iterator(); it.hasNext();) {
            final RainSurfaceSound sound = it.next();
            final boolean young = ticks - startedAt.get(sound) < START_GRACE;
            if (!sound.func_147667_k() && (young || handler.func_147692_c(sound))) {
                continue;
            }
            it.remove();
            startedAt.remove(sound);
        }
        // Every 200 ticks expired cooldowns are purged so the map cannot grow without bound.
        if (ticks % 200 == 0) {
            for (Iterator<Integer> it = coolUntil.values().iterator(); it.hasNext();) {
                if (it.next() <= ticks) {
                    it.remove();
                }
            }
        }

        final float rain = world.field_73011_w.field_76576_e ? 0F : world.func_72867_j(1F);
        if (!ModConfig.rainSurfaceSoundsEnabled || rain < 0.1F) {
            // Restarts the sweep from ring 0 when rain returns. Sounds already playing fade on
            // their own as rain drops.
            if (!candidates.isEmpty() || ring != 0) {
                candidates.clear();
                ring = 0;
            }
            return;
        }

        if (++timer < INTERVAL) {
            return;
        }
        timer = 0;
        scanRing(world, view);

        // Candidates from other rings can be up to 30 ticks old, which is why start() checks the
        // block again before playing it.
        ring = ring >= RADIUS ? 0 : ring + 1;

        if (candidates.isEmpty()) {
            return;
        }
        start(world, view, handler);
    }

    private void scanRing(WorldClient world, EntityLivingBase view) {
        // Keep everything we found for other rings. Only this ring is replaced.
        for (Iterator<int[]> it = candidates.iterator(); it.hasNext();) {
            if (it.next()[4] == ring) {
                it.remove();
            }
        }
        final int px = MathHelper.func_76128_c(view.field_70165_t);
        final int py = MathHelper.func_76128_c(view.field_70163_u);
        final int pz = MathHelper.func_76128_c(view.field_70161_v);

        // Visits the Manhattan shell |dx|+|dy|+|dz| = ring, with |dy| limited to 6. Ring 0 is the
        // viewer's own block, and ring 1 gives 6 blocks.
        for (int dy = -VERTICAL; dy <= VERTICAL; dy++) {
            final int flat = ring - Math.abs(dy);
            final int y = py + dy;
            if (flat < 0 || y < 0 || y > 255) {
                continue;
            }
            for (int dx = -flat; dx <= flat; dx++) {
                final int dz = flat - Math.abs(dx);
                consider(world, px + dx, y, pz + dz, px, pz);
                // Skips the mirror when dz is 0, so the same block is not added twice.
                if (dz != 0) {
                    consider(world, px + dx, y, pz - dz, px, pz);
                }
            }
        }
    }

    private void consider(WorldClient world, int x, int y, int z, int px, int pz) {
        final Block block = world.func_147439_a(x, y, z);
        final Surface surface = classify(block.func_149688_o());
        if (surface == null) {
            return;
        }
        // Only a fraction of lava blocks are considered; rolling first skips the sky lookups.
        if (surface == Surface.LAVA && random.nextFloat() >= LAVA_CHANCE) {
            return;
        }
        if (!exposed(world, x, y, z, surface, px, pz)) {
            return;
        }
        final BiomeGenBase biome;
        try {
            biome = world.func_72807_a(x, z);
        } catch (RuntimeException unpopulated) {
            return;
        }
        if (biome == null || !biome.func_76738_d()
                || biome.func_150564_a(x, y, z) < 0.15F) {
            return;
        }
        candidates.add(new int[] {x, y, z, surface.ordinal(), ring});
    }

    /**
     * Whether rain reaches this block: from above, or for solid surfaces on an
     * open neighbouring column (for glass, only the side facing the viewer).
     */
    private static boolean exposed(WorldClient world, int x, int y, int z,
                                   Surface surface, int px, int pz) {
        // Water and lava count only from above. Other surfaces can also catch rain on a side.
        if (world.func_72874_g(x, z) == y + 1) {
            return true;
        }
        if (surface == Surface.WATER || surface == Surface.LAVA) {
            return false;
        }
        if (surface == Surface.GLASS) {
            // Uses the x side whenever x differs from the viewer. The z side is used only within
            // the viewer's own x column, and a block in the viewer's own column never counts from
            // the side.
            final int sx = x > px ? 1 : x < px ? -1 : 0;
            final int sz = sx != 0 ? 0 : z > pz ? 1 : z < pz ? -1 : 0;
            if (sx == 0 && sz == 0) {
                return false;
            }
            return rainFallsAt(world, x - sx, y, z - sz);
        }
        return rainFallsAt(world, x + 1, y, z) || rainFallsAt(world, x - 1, y, z)
                || rainFallsAt(world, x, y, z + 1) || rainFallsAt(world, x, y, z - 1);
    }

    private static boolean rainFallsAt(WorldClient world, int x, int y, int z) {
        return world.func_72874_g(x, z) <= y;
    }

    private void start(WorldClient world, EntityLivingBase view, SoundHandler handler) {
        final boolean indoors = indoors(world, view);

        final int[] active = new int[SURFACES.length];
        for (RainSurfaceSound sound : playing) {
            active[sound.surfaceIndex()]++;
        }

        // Sized once. candidates does not change during this call.
        final float[] weight = new float[candidates.size()];
        // An attempt that finds a changed block still counts against PER_CYCLE.
        for (int started = 0; started < PER_CYCLE && playing.size() < MAX_PLAYING; started++) {
            float total = 0F;
            for (int i = 0; i < weight.length; i++) {
                final int[] c = candidates.get(i);
                final Integer until = coolUntil.get(key(c[0], c[1], c[2]));
                // Blocks still cooling down get zero weight.
                final float base = until != null && until > ticks ? 0F : loudness(c, view);
                // Squared to favour near blocks; divided by how many sounds of this
                // surface are already playing so one surface does not dominate.
                weight[i] = base * base / (1 + active[c[3]]);
                total += weight[i];
            }
            // Zero total means every candidate is cooling down or out of range.
            if (total <= 0F) {
                return;
            }
            float lot = random.nextFloat() * total;
            int pick = 0;
            // The last index is the fallback when rounding leaves lot slightly above zero.
            while (pick < weight.length - 1 && (lot -= weight[pick]) > 0F) {
                pick++;
            }
            final int[] c = candidates.get(pick);
            final Surface surface = SURFACES[c[3]];
            // The block has changed since it was scanned. It is cooled down so it is not drawn
            // again, and its stale entry stays until its ring is rescanned.
            if (classify(world.func_147439_a(c[0], c[1], c[2]).func_149688_o()) != surface) {
                coolUntil.put(key(c[0], c[1], c[2]), ticks + BLOCK_COOLDOWN);
                continue;
            }
            float base = loudness(c, view);

            float pitch;
            if (indoors) {
                // The viewer is sheltered: quieter and lower.
                base *= 0.5F;
                // Indoors the pitch is 0.65 to 0.85. Outdoors it is 0.90 to 1.20.
                pitch = 0.65F + random.nextFloat() * 0.20F;
            } else {
                pitch = 0.90F + random.nextFloat() * 0.30F;
            }

            final RainSurfaceSound sound = new RainSurfaceSound(
                    world, surface, c[0], c[1], c[2], base, pitch);
            handler.func_147682_a(sound);
            playing.add(sound);
            startedAt.put(sound, ticks);
            coolUntil.put(key(c[0], c[1], c[2]), ticks + BLOCK_COOLDOWN);
            startedCount[c[3]]++;
            // Counted at once, so a second pick in the same cycle already sees this sound.
            active[c[3]]++;
        }
    }

    private static float loudness(int[] c, EntityLivingBase view) {
        final double ox = c[0] + 0.5D - view.field_70165_t;
        final double oy = c[1] + 0.5D - view.field_70163_u;
        final double oz = c[2] + 0.5D - view.field_70161_v;
        final float distance = MathHelper.func_76133_a(ox * ox + oy * oy + oz * oz);
        if (distance > RADIUS + 2) {
            return 0F;
        }
        // Distance 6 gives 0.6. The floor of 0.3 holds from distance 10.5 out to the cut-off at
        // 17.
        return Math.max(0.3F, Math.min(1F, 1F - distance / RADIUS));
    }

    /** Mostly sheltered from the sky at head height. */
    private static boolean indoors(WorldClient world, EntityLivingBase view) {
        final int x = MathHelper.func_76128_c(view.field_70165_t);
        final int head = MathHelper.func_76128_c(view.field_70163_u) + 1;
        final int z = MathHelper.func_76128_c(view.field_70161_v);
        if (world.func_72937_j(x, head, z)) {
            return false;
        }
        // The centre column was just found not to see the sky, so at most the 8 neighbours add to
        // open. Indoors means fewer than 3 of them are open.
        int open = 0;
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                if (world.func_72937_j(x + dx, head, z + dz)) {
                    open++;
                }
            }
        }
        return open < 3;
    }

    private static Surface classify(Material material) {
        if (material == Material.field_151573_f || material == Material.field_151574_g) {
            return Surface.METAL;
        }
        if (material == Material.field_151592_s || material == Material.field_151588_w
                || material == Material.field_151598_x) {
            return Surface.GLASS;
        }
        if (material == Material.field_151575_d) {
            return Surface.WOOD;
        }
        if (material == Material.field_151584_j) {
            return Surface.LEAVES;
        }
        if (material == Material.field_151586_h) {
            return Surface.WATER;
        }
        if (material == Material.field_151587_i) {
            return Surface.LAVA;
        }
        return null;
    }

    /** x and z fit in 26 bits, y in 12: exact for any block position. */
    private static long key(int x, int y, int z) {
        // Masking keeps negative coordinates from sign-extending into the other fields. x and z
        // wrap beyond ±33,554,432.
        return ((long) (x & 0x3FFFFFF) << 38)
                | ((long) (z & 0x3FFFFFF) << 12)
                | (y & 0xFFF);
    }
}
