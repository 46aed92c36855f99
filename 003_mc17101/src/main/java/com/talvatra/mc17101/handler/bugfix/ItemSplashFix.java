/*
 * Plays a splash sound when a dropped EntityItem enters water on a world whose field_72995_K flag
 * is false. Join events only queue weak references; each END world tick drains the queue into
 * per-world maps of State, then checks every tracked item of the ticking world whose chunk is
 * loaded. An item's first check only records whether it is in water, so items that appear already
 * in water stay silent. Later dry-to-wet changes play the sound, throttled per packed block
 * position. Static counters expose stats for tests.
 */
package com.talvatra.mc17101.handler.bugfix;

import com.talvatra.mc17101.core.config.ModConfig;

import cpw.mods.fml.common.FMLCommonHandler;
import cpw.mods.fml.common.eventhandler.SubscribeEvent;
import cpw.mods.fml.common.gameevent.TickEvent;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Queue;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.block.Block;
import net.minecraft.block.material.Material;
import net.minecraft.entity.item.EntityItem;
import net.minecraft.util.MathHelper;
import net.minecraft.world.World;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.EntityJoinWorldEvent;

public final class ItemSplashFix {

    private static final String SOUND_ID = "random.splash";

    private static final float PITCH_MIN = 0.9f;
    private static final float PITCH_MAX = 1.1f;

    private static final double BOUNDING_BOX_Y_OFFSET = 0.01d;

    /**
     * Added to the bounding-box bottom before flooring, so for example 63.995 samples block 64
     * rather than 63.
     */
    private static final double WATER_CHECK_Y_OFFSET = 0.01d;

    /**
     * Keys hold x in bits 0-25, y in bits 26-35 and z in bits 36-61; masking keeps only those low
     * bits, so positions that agree in them share a key.
     */
    private static final long BIT_MASK_XZ = (1L << 26) - 1L;

    private static final long BIT_MASK_Y = (1L << 10) - 1L;

    private static final int SHIFT_Y = 26;

    private static final int SHIFT_Z = 36;

    /**
     * seen stays false until the first tick check; wasInWater holds the result of the previous
     * check.
     */
    private static final class State {
        boolean seen;       // First we check item state, _then_ schedule splash
        boolean wasInWater;
    }

    /**
     * Per world, the packed block key maps to the world time of the last splash played there.
     */
    private final Map<World, Map<Long, Long>> lastPosTickByWorld = new WeakHashMap<>();

    /**
     * maybeGc scans only once a world's map reaches 4096 entries, and drops entries more than 200
     * ticks old.
     */
    private static final int GC_THRESHOLD_ENTRIES = 4096;

    private static final int GC_OLDER_THAN_TICKS = 200;

    private final Map<World, Map<EntityItem, State>> trackedItemsByWorld = new WeakHashMap<>();

    private final Queue<WeakReference<EntityItem>> pendingItems = new ConcurrentLinkedQueue<>();

    private static ItemSplashFix registeredInstance;

    private static long statSplashes;
    private static long statTickNanos;
    private static long statTicks;
    private static int  statTracked;

    public static long splashesForTest() {
        return statSplashes;
    }

    /**
     * Reports the average microseconds per tick, e.g. 4,500,000 ns over 3 ticks gives 1500, then
     * resets the timing counters but not statTracked or statSplashes.
     */
    public static String statsForTest() {
        final String statString = "tracked " + statTracked
            + ", "  + statTicks + " ticks"
            + ", "  + (statTicks == 0 ? 0 : (statTickNanos / statTicks) / 1000) + " us per tick";
        statTickNanos = 0;
        statTicks = 0;
        return statString;
    }

    /**
     * Tick events arrive on the FML bus and join events on the Forge bus, so the instance is
     * registered on both; resetSession acts on the latest instance.
     */
    public static void register() {
        final ItemSplashFix inst = new ItemSplashFix();
        ItemSplashFix.registeredInstance = inst;
        FMLCommonHandler.instance().bus().register(inst);
        MinecraftForge.EVENT_BUS.register(inst);
    }

    @SubscribeEvent
    public void onEntityJoinWorld(EntityJoinWorldEvent event) {
        if (!ModConfig.itemSplashFixEnabled) return;

        if (event.world.field_72995_K) return;
        if (event.entity instanceof EntityItem) {
            pendingItems.add(new WeakReference<>((EntityItem) event.entity));
        }
    }

    @SubscribeEvent
    public void onWorldTick(TickEvent.WorldTickEvent e) {
        if (!ModConfig.itemSplashFixEnabled) return;

        if (e == null || e.world == null) return;
        if (e.phase != TickEvent.Phase.END) return;

        final World w = e.world;
        if (w.field_72995_K) return;

        WeakReference<EntityItem> ref;
        // The drain covers items of every world, filing each one under its own world's map rather
        // than w's.
        while ((ref = pendingItems.poll()) != null) {
            final EntityItem ei = ref.get();
            if (ei == null) continue;
            final World itemWorld = ei.field_70170_p;
            if (itemWorld == null) continue;
            Map<EntityItem, State> m = trackedItemsByWorld.get(itemWorld);
            if (m == null) {
                m = new WeakHashMap<>();
                trackedItemsByWorld.put(itemWorld, m);
            }
            // The guard keeps the existing State when the same item was queued twice.
            if (!m.containsKey(ei)) {
                m.put(ei, new State());
            }
        }

        // A negative throttle becomes 0, which lets every splash through; the volume is clamped to
        // 0..1.
        final int cluster = Math.max(0, ModConfig.itemSplashClusterThrottleTicks);
        final float vol = MathHelper.func_76131_a(ModConfig.itemSplashVolume, 0f, 1f);
        final long now = w.func_82737_E();

        final Map<EntityItem, State> items = trackedItemsByWorld.get(w);
        if (items == null || items.isEmpty()) return;

        final long t0 = System.nanoTime();
        statTracked = items.size();

        final Iterator<Map.Entry<EntityItem, State>> it = items.entrySet().iterator();
        while (it.hasNext()) {
            final Map.Entry<EntityItem, State> tracked = it.next();
            final EntityItem item = tracked.getKey();

            // Dead items and items that moved to another world are dropped through the iterator,
            // which allows removal during iteration.
            if (item == null || item.field_70128_L) { it.remove(); continue; }
            if (item.field_70170_p != w)          { it.remove(); continue; }

            // Shifting by 4 turns block coordinates into chunk coordinates, e.g. -1.5 floors to -2
            // and -2 >> 4 = -1. Items in unloaded chunks keep their State unchanged until their
            // chunk loads.
            int cx = MathHelper.func_76128_c(item.field_70165_t) >> 4;
            int cz = MathHelper.func_76128_c(item.field_70161_v) >> 4;
            if (!w.func_72863_F().func_73149_a(cx, cz)) continue;

            final boolean nowInWater = isInWater(item);
            final State s = tracked.getValue();

            if (!s.seen) {
                s.seen = true;
                s.wasInWater = nowInWater;
                continue;
            }

            if (nowInWater && !s.wasInWater) {
                final int bx = floor(item.field_70165_t);
                final int by = floor(item.field_70121_D.field_72338_b + WATER_CHECK_Y_OFFSET);
                final int bz = floor(item.field_70161_v);
                final long key = packPos(bx, by, bz);

                Map<Long, Long> last = lastPosTickByWorld.get(w);
                if (last == null) {
                    last = new HashMap<>();
                    lastPosTickByWorld.put(w, last);
                }

                final Long prev = last.get(key);
                // With a throttle of 10 and a last splash at 100, time 105 is blocked and 110 is
                // allowed; blocked splashes don't update the map, so the window counts from the
                // last splash actually played.
                boolean allow = (prev == null) || ((now - prev) >= cluster);
                if (allow) {
                    w.func_72908_a(
                        item.field_70165_t,
                        item.field_70163_u,
                        item.field_70161_v,
                        SOUND_ID,
                        vol,
                        randPitch(w, PITCH_MIN, PITCH_MAX));

                    last.put(key, now);
                    maybeGc(last, now);

                    statSplashes++;
                }
            }

            // Updated even when the throttle blocked the sound, so one entry into water never
            // retriggers on the next tick.
            s.wasInWater = nowInWater;
        }

        statTickNanos += System.nanoTime() - t0;
        statTicks++;
    }

    /**
     * The cast truncates toward zero, so negatives step down one: -0.5 casts to 0 and returns -1,
     * while 2.7 returns 2.
     */
    private static int floor(double d) {
        final int i = (int) d;
        return d < i ? i - 1 : i;
    }

    /**
     * Samples one block: floored x, floored bounding-box bottom plus the offset, and floored z,
     * compared with Material.field_151586_h.
     */
    private static boolean isInWater(EntityItem it) {
        final World w = it.field_70170_p;
        final int bx = floor(it.field_70165_t);
        final int by = floor(it.field_70121_D.field_72338_b + WATER_CHECK_Y_OFFSET);
        final int bz = floor(it.field_70161_v);
        final Block b = w.func_147439_a(bx, by, bz);

        return b != null && b.func_149688_o() == Material.field_151586_h;
    }

    /**
     * For example (1, 2, 3) packs to 1 | 2 << 26 | 3 << 36, and x = -1 becomes 0x3FFFFFF.
     */
    private static long packPos(int x, int y, int z) {
        final long lx = (long) x & BIT_MASK_XZ;
        final long ly = (long) y & BIT_MASK_Y;
        final long lz = (long) z & BIT_MASK_XZ;
        return lx | (ly << SHIFT_Y) | (lz << SHIFT_Z);
    }

    /**
     * Uniform in [min, max) from the world's field_73012_v random; an empty or inverted range
     * returns min.
     */
    private static float randPitch(World w, float min, float max) {
        if (max <= min) return min;
        return min + (w.field_73012_v.nextFloat() * (max - min));
    }

    /**
     * If every entry is recent, the map stays at or above the threshold and is scanned again on
     * each later splash.
     */
    private static void maybeGc(final Map<Long, Long> last, final long now) {
        if (last.size() < GC_THRESHOLD_ENTRIES) return;
        final Iterator<Map.Entry<Long, Long>> it = last.entrySet().iterator();
        while (it.hasNext()) {
            final Map.Entry<Long, Long> e = it.next();
            if ((now - e.getValue()) > GC_OLDER_THAN_TICKS) it.remove();
        }
    }

    /**
     * Items already in worlds are not queued again, so only items that join after the reset are
     * tracked.
     */
    public static void resetSession() {
        final ItemSplashFix inst = registeredInstance;
        if (inst == null) return;
        inst.pendingItems.clear();
        inst.trackedItemsByWorld.clear();
        inst.lastPosTickByWorld.clear();
    }


}
