package com.talvatra.mc17101.client.diag;

import com.talvatra.mc17101.client.ClientPhotoManager;
import com.talvatra.mc17101.client.ITextureManagerCacheAccess;
import com.talvatra.mc17101.client.canvas.ClientCanvasManager;
import com.talvatra.mc17101.entity.item.EntityCanvas;
import com.talvatra.mc17101.item.ModItems;

import cpw.mods.fml.common.Loader;
import cpw.mods.fml.common.eventhandler.SubscribeEvent;
import cpw.mods.fml.common.gameevent.TickEvent;
import cpw.mods.fml.relauncher.Side;
import cpw.mods.fml.relauncher.SideOnly;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.entity.Entity;
import net.minecraft.entity.item.EntityItemFrame;
import net.minecraft.entity.item.EntityPainting;
import net.minecraft.item.ItemStack;

/**
 * Measures how much of a frame is spent drawing entities, per entity class, over a sampling
 * period.
 *
 * <p>Wrapped render methods call {@link #enter()} and {@link #exit(Entity, long)}; this class takes
 * plain values rather than event types so those wrappers stay simple.
 *
 * <p>The clock is {@link System#nanoTime()}, bracketed per top-level entity render and counted per
 * frame.
 */
@SideOnly(Side.CLIENT)
public final class RenderStats {

    /**
     * The bus needs an instance for onRenderTick, but all measurement state is static, so this
     * single object is the one to register.
     */
    public static final RenderStats INSTANCE = new RenderStats();

    /** True while a sample is being taken. */
    public static volatile boolean enabled;

    private static final int TOP_CLASSES = 12;

    //{ simple class name, {samples, total nanos} }
    private static final Map<String, long[]> BY_CLASS = new HashMap();
    //{ simple class name, {samples per frame, ms per frame} } from the most recent run
    private static final Map<String, double[]> LAST = new HashMap();
    //per-class counts of entities the renderer declined to draw; no timing, because their work is
    //exactly what was not done
    private static final Map<String, long[]> CULLED = new HashMap();
    /**
     * Culled entities per frame for each class from the most recent run, filled by report().
     */
    private static final Map<String, Double> LAST_CULLED = new HashMap();

    /**
     * Nesting level of wrapped render calls, 0 outside any of them. Every enter() must be paired
     * with exactly one exit() or later timings are lost.
     */
    private static int depth;
    private static long sampleStartNanos;
    private static long sampleEndNanos;
    private static long frameStartNanos;
    private static long frames;
    private static long frameNanos;
    private static long worstFrameNanos;

    private static Consumer<List<String>> onDone;

    //the report from the most recent run, readable without a chat window
    private static volatile List<String> lastReport = Collections.emptyList();
    private static volatile double lastMillisPerFrame;

    private RenderStats() {}

    public static boolean isRunning() {
        return enabled;
    }

    /**
     * Start a measurement. Returns false if one is already running rather than corrupting it.
     *
     * @param seconds  how long to sample
     * @param callback called with the report lines when the sample ends
     */
    public static boolean begin(int seconds, Consumer<List<String>> callback) {
        // Refuse a second sample so the running one's counters and callback are left intact.
        if (enabled) {
            return false;
        }
        BY_CLASS.clear();
        CULLED.clear();
        depth = 0;
        frames = 0;
        frameNanos = 0;
        worstFrameNanos = 0;
        // Zero means no frame START seen yet, so END events from a frame already in progress are
        // not counted.
        frameStartNanos = 0;
        sampleStartNanos = System.nanoTime();
        // At least one second. The product is a long, so 10 seconds gives an end 10_000_000_000 ns
        // after the start.
        sampleEndNanos = sampleStartNanos + Math.max(1, seconds) * 1_000_000_000L;
        onDone = callback;
        // Set last, once every counter has been reset.
        enabled = true;
        return true;
    }

    /**
     * Called on entry to a wrapped render method. Returns the value
     * {@link #exit(Entity, long)} wants; zero means "this is a nested call, do not time it".
     */
    public static long enter() {
        // Only the outermost call reads the clock. Zero is the marker exit() uses to skip nested
        // calls.
        return depth++ == 0 ? System.nanoTime() : 0L;
    }

    /** Called on exit. Nested calls are not timed. */
    public static void exit(Entity entity, long started) {
        // depth is decremented before any early return so it stays balanced even for nested calls
        // or a null entity. Timing is recorded whether or not a sample is running, and begin()
        // discards what built up in between.
        if (--depth > 0 || started == 0 || entity == null) {
            return;
        }
        String klass = entity.getClass().getSimpleName();
        long[] acc = BY_CLASS.get(klass);
        if (acc == null) {
            acc = new long[2];
            BY_CLASS.put(klass, acc);
        }
        acc[0]++;
        acc[1] += System.nanoTime() - started;
    }

    /** Called when a renderer skips drawing an entity that is still loaded; counted per class. */
    public static void culled(Entity entity) {
        String klass = entity.getClass().getSimpleName();
        long[] acc = CULLED.get(klass);
        if (acc == null) {
            acc = new long[1];
            CULLED.put(klass, acc);
        }
        acc[0]++;
    }

    @SubscribeEvent
    public void onRenderTick(TickEvent.RenderTickEvent event) {
        if (!enabled) {
            return;
        }
        if (event.phase == TickEvent.Phase.START) {
            frameStartNanos = System.nanoTime();
            return;
        }
        //no START seen yet in this sample
        if (frameStartNanos == 0L) {
            return;
        }
        long now = System.nanoTime();
        long took = now - frameStartNanos;
        frames++;
        frameNanos += took;
        if (took > worstFrameNanos) {
            worstFrameNanos = took;
        }

        // The sample ends only at a frame END, so it covers whole frames and may run slightly past
        // sampleEndNanos.
        if (now >= sampleEndNanos) {
            finish(now);
        }
    }

    private static void finish(long now) {
        // Cleared before the report and callback so the callback can call begin() straight away.
        enabled = false;
        List<String> lines = report(now - sampleStartNanos);
        lastReport = lines;
        // onDone is taken and cleared before the call, so a begin() inside the callback keeps the
        // callback it installs.
        Consumer<List<String>> cb = onDone;
        onDone = null;
        if (cb != null) {
            cb.accept(lines);
        }
    }

    private static List<String> report(long sampledNanos) {
        List<String> lines = new ArrayList();
        // At least 1 so a sample with no frames still divides. For 1_000_000_000 ns over 60
        // frames, msPerFrame is 16.67, about 60 fps.
        long n = Math.max(1, frames);
        double msPerFrame = frameNanos / 1_000_000.0 / n;
        lastMillisPerFrame = msPerFrame;
        lines.add(String.format(Locale.ROOT,
            "Render: %d frames in %.1f s, %.2f ms/frame (%.0f fps), worst %.1f ms%s",
            frames,
            sampledNanos / 1_000_000_000.0,
            msPerFrame,
            msPerFrame > 0 ? 1000.0 / msPerFrame : 0.0,
            worstFrameNanos / 1_000_000.0,
            Loader.isModLoaded("angelica") ? ", with Angelica" : ""));

        List<Map.Entry<String, long[]>> rows = new ArrayList(BY_CLASS.entrySet());
        //most expensive first
        rows.sort((a, b) -> Long.compare(b.getValue()[1], a.getValue()[1]));

        LAST.clear();
        long allCount = 0;
        long allNanos = 0;
        int shown = 0;
        for (Map.Entry<String, long[]> row : rows) {
            long count = row.getValue()[0];
            long nanos = row.getValue()[1];
            allCount += count;
            allNanos += nanos;
            double perFrame = count / (double) n;
            double ms = nanos / 1_000_000.0 / n;
            LAST.put(row.getKey(), new double[] { perFrame, ms });
            // Only the first TOP_CLASSES rows are printed, but LAST and the all-entities totals
            // include every class.
            if (shown++ < TOP_CLASSES) {
                lines.add(String.format(Locale.ROOT,
                    "  %s: %.1f drawn/frame, %.2f ms/frame (%.1f us each)",
                    row.getKey(),
                    perFrame,
                    ms,
                    count == 0 ? 0.0 : nanos / 1000.0 / count));
            }
        }
        lines.add(String.format(Locale.ROOT,
            "  all entities: %.1f drawn/frame, %.2f ms/frame",
            allCount / (double) n,
            allNanos / 1_000_000.0 / n));

        LAST_CULLED.clear();
        // HashMap order, so these lines come out unsorted.
        for (Map.Entry<String, long[]> row : CULLED.entrySet()) {
            double perFrame = row.getValue()[0] / (double) n;
            LAST_CULLED.put(row.getKey(), perFrame);
            lines.add(String.format(Locale.ROOT,
                "  hidden, not drawn: %s %.1f/frame", row.getKey(), perFrame));
        }

        //what is actually loaded in the current world
        Minecraft mc = Minecraft.func_71410_x();
        // No world is loaded when the sample ends outside a game, so this section is skipped.
        if (mc.field_71441_e != null) {
            int entities = 0;
            int itemFrames = 0;
            int itemFramesWithPhoto = 0;
            int paintings = 0;
            int canvases = 0;
            for (Object o : mc.field_71441_e.field_72996_f) {
                entities++;
                // Each entity counts in at most one of these buckets, and the first matching test
                // wins.
                if (o instanceof EntityItemFrame) {
                    itemFrames++;
                    ItemStack stack = ((EntityItemFrame) o).func_82335_i();
                    if (stack != null && stack.func_77973_b() == ModItems.PHOTO_ITEM) {
                        itemFramesWithPhoto++;
                    }
                } else if (o instanceof EntityCanvas) {
                    canvases++;
                } else if (o instanceof EntityPainting) {
                    paintings++;
                }
            }
            lines.add(String.format(Locale.ROOT,
                "Loaded here: %d entities, %d item frames (%d with photos), %d paintings, %d canvases",
                entities, itemFrames, itemFramesWithPhoto, paintings, canvases));
        }
        lines.add("Photos: " + ClientPhotoManager.statsForTest());
        lines.add("Canvases: " + ClientCanvasManager.statsForTest());
        TextureManager tm = mc.func_110434_K();
        // The texture count is reported only when the manager implements this interface.
        if (tm instanceof ITextureManagerCacheAccess) {
            lines.add("Textures held by the manager: "
                + ((ITextureManagerCacheAccess) tm).btb$textureCount());
        }
        Runtime rt = Runtime.getRuntime();
        // Whole megabytes, truncated by integer division.
        lines.add(String.format(Locale.ROOT, "Heap: %d MB used of %d MB",
            (rt.totalMemory() - rt.freeMemory()) / (1024 * 1024),
            rt.totalMemory() / (1024 * 1024)));
        return lines;
    }

    /** What the most recent run reported, for tests that cannot read chat. */
    public static List<String> lastReportForTest() {
        return lastReport;
    }

    public static double lastMillisPerFrameForTest() {
        return lastMillisPerFrame;
    }

    /** {samples per frame, milliseconds per frame} for one entity class from the last run. */
    public static double[] lastForTest(String simpleClassName) {
        double[] v = LAST.get(simpleClassName);
        // An unknown class gives a fresh pair of zeros. A known class gives the array held in
        // LAST.
        return v == null ? new double[] { 0.0, 0.0 } : v;
    }

    /** Samples per frame of one class that were withheld, from the last run. */
    public static double lastCulledForTest(String simpleClassName) {
        Double v = LAST_CULLED.get(simpleClassName);
        return v == null ? 0.0 : v;
    }
}
