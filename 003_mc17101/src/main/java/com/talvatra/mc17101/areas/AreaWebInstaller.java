/*
 * Copies the page scripts bundled in the jar into Dynmap's web/js folder and writes JSON files
 * beside them: live areas with zoom thresholds, recent history and request answers, and a per-day
 * timeline. installAtStart runs install, registers one RetryLater tick handler when the folder is
 * missing, and then checks configuration.txt for the component entry. Each file is written to a
 * ".tmp" sibling and then moved over the target rather than written in place. dataWarned is shared
 * by every JSON write, so only the first failure is logged. The data and timeline records both
 * build each area through entryJson, and only the timeline includes corners.
 */
package com.talvatra.mc17101.areas;

import com.talvatra.mc17101.OnePointSevenMod;
import com.talvatra.mc17101.core.config.ModConfig;
import com.google.gson.JsonArray;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import cpw.mods.fml.common.FMLCommonHandler;
import cpw.mods.fml.common.eventhandler.SubscribeEvent;
import cpw.mods.fml.common.gameevent.TickEvent;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.server.MinecraftServer;

public final class AreaWebInstaller {

    /**
     * Jar path prefix; install and installed append each name from FILES to it.
     */
    public static final String RESOURCE_DIR = "/assets/mc17101/dynmap/";

    /**
     * Copied byte for byte in this order; install stops at the first failing file, so files before
     * it stay written.
     */
    public static final List<String> FILES = Arrays.asList("btbareas.js", "btbareas.main.js");

    public static final String DATA_FILE = "btbareas.data.json";

    /**
     * Set on the first failed JSON write and never reset, so later failures of any JSON file go
     * unlogged for the rest of the process.
     */
    private static boolean dataWarned;

    public static final String RESOURCE = RESOURCE_DIR + "btbareas.main.js";

    /**
     * The warning in installAtStart prints both lines trimmed; componentConfigured only looks for
     * the second one.
     */
    public static final List<String> COMPONENT_LINES = Arrays.asList(
        "  - class: org.dynmap.ClientComponent",
        "    type: btbareas");

    /** How many recent history entries the data file carries. */
    public static final int HISTORY_SHOWN = 30;

    public static final String TIMELINE_FILE = "btbareas.timeline.json";

    private AreaWebInstaller() {}

    /**
     * Without a running server this resolves to "dynmap" in the working directory; otherwise the
     * server's func_71209_f resolves "dynmap".
     */
    public static File dynmapDir() {
        MinecraftServer server = MinecraftServer.func_71276_C();
        return server == null ? new File("dynmap") : server.func_71209_f("dynmap");
    }

    public static File webDir() {
        // For example dynmap/web/js, with the platform's separator.
        return new File(dynmapDir(), "web" + File.separator + "js");
    }

    public static File configFile() {
        return new File(dynmapDir(), "configuration.txt");
    }

    /**
     * Installs the page at the beginning of the server, and warns when the map cannot show the
     * "Draw area" button. If the install did nothing because the web folder is missing, it is
     * re-run 600 ticks later, if the area feature is still on.
     */
    static void installAtStart() {
        installAtStart(true);
    }

    /**
     * The retry calls this with mayRetry false, so at most one RetryLater is registered per start.
     * The component check still runs when installing is turned off in the config.
     */
    private static void installAtStart(boolean mayRetry) {
        if (ModConfig.dynmapAreasInstallWeb) {
            String result = install();
            OnePointSevenMod.LOG.info("Dynmap areas: web component {}", result);
            // Only install's missing-folder result starts with this prefix; the jar and IO errors
            // produce "not written: " followed by other text. Returning here defers the component
            // warning until the retry.
            if (mayRetry && result.startsWith("not written: no ")) {
                FMLCommonHandler.instance().bus().register(new RetryLater());
                return;
            }
        }
        if (!componentConfigured()) {
            OnePointSevenMod.LOG.warn(
                "Dynmap areas: {} does not list the component, so the map has no \"Draw area\". "
                    + "Add under components: {} / {} and restart.",
                configFile(), COMPONENT_LINES.get(0).trim(), COMPONENT_LINES.get(1).trim());
        }
    }

    /** Tries installing again once - main thread, after tick 600. */
    public static final class RetryLater {
        /**
         * Counts only END-phase ticks, because the phase test short-circuits before the increment.
         */
        private int ticks;

        @SubscribeEvent
        public void onServerTick(TickEvent.ServerTickEvent event) {
            // Proceeds on the 600th END tick.
            if (event.phase != TickEvent.Phase.END || ++ticks < 600) return;
            // Unregistering first makes this handler act exactly once.
            FMLCommonHandler.instance().bus().unregister(this);
            // With mayRetry false, a folder that is still missing is only logged, and the
            // component check runs this time.
            if (AreaService.enabled()) installAtStart(false);
        }
    }

    /** Creates or refreshes the page in web\js. Never throws; the outcome comes back as text. */
    public static String install() {
        File dir = webDir();
        // This prefix is what installAtStart watches for to schedule the retry.
        if (!dir.isDirectory()) return "not written: no " + dir;

        List<String> written = new ArrayList<>();
        List<String> current = new ArrayList<>();
        for (String name : FILES) {
            File file = new File(dir, name);
            final byte[] want;
            try {
                // A resource missing from the jar aborts the whole install and reports the
                // IOException message.
                want = resource(RESOURCE_DIR + name);
            } catch (IOException e) {
                return "not written: " + e.getMessage();
            }
            try {
                // Identical bytes are left alone, so a restart with unchanged scripts writes
                // nothing and reports "current in".
                if (file.isFile() && java.util.Arrays.equals(Files.readAllBytes(file.toPath()), want)) {
                    current.add(name);
                } else {
                    // The new content goes to a ".tmp" sibling and is then moved over the target,
                    // replacing any existing file.
                    File tmp = new File(file.getPath() + ".tmp");
                    Files.write(tmp.toPath(), want);
                    Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    written.add(name);
                }
            } catch (IOException e) {
                return "not written: " + e;
            }
        }
        if (written.isEmpty()) return "current in " + dir;
        // For example "written to dynmap/web/js: [btbareas.main.js] (current: [btbareas.js])".
        return "written to " + dir + ": " + written + (current.isEmpty() ? "" : " (current: " + current + ")");
    }

    /**
     * One area as the page reads it (nx/nz only when both are set).
     * The corners are included only when asked for.
     */
    public static JsonObject entryJson(Area a, boolean withCorners) {
        JsonObject o = new JsonObject();
        o.addProperty("label", a.label);
        o.addProperty("world", a.world);
        o.addProperty("level", a.level);
        o.addProperty("parent", a.parent == null ? "" : a.parent);
        // Only the low 24 bits are kept, so the alpha byte is dropped: 0xFF336699 becomes
        // "#336699".
        o.addProperty("color", String.format(Locale.ROOT, "#%06X", a.color & 0xFFFFFF));
        o.addProperty("composed", a.isComposed());
        o.addProperty("scale", a.nameScale);
        // A font name not from the list falls back to serif.
        o.addProperty("font", Area.validFont(a.nameFont) ? a.nameFont : "serif");
        o.addProperty("short", a.shortLabel == null ? "" : a.shortLabel);
        // A name position needs both coordinates; with only one set, neither is written.
        if (a.nameX != null && a.nameZ != null) {
            o.addProperty("nx", a.nameX);
            o.addProperty("nz", a.nameZ);
        }
        o.addProperty("angle", a.nameAngle);
        o.addProperty("curve", a.nameCurve);
        o.addProperty("outline", a.nameOutline);
        if (a.isLabel()) {
            o.addProperty("kind", "label");
            o.addProperty("size", a.labelSize);
            o.addProperty("every", a.everyZoom);
            if (a.labelUntil != null) o.addProperty("until", a.labelUntil);
        }
        if (a.owner != null && !a.owner.isEmpty()) o.addProperty("owner", a.owner);
        if (a.description != null && !a.description.isEmpty()) o.addProperty("desc", a.description);
        o.addProperty("st", a.stamp());
        if (a.createdBy != null) o.addProperty("by", a.createdBy);
        if (a.created > 0) o.addProperty("at", a.created);
        if (a.editedBy != null) o.addProperty("eb", a.editedBy);
        if (a.edited > 0) o.addProperty("et", a.edited);
        // Corners are packed as "x,z;x,z…"; x={0,16.5} and z={0,8} give "0,0;16.5,8". Shapes with
        // fewer than two corners get no "c".
        if (withCorners && a.corners() >= 2) {
            StringBuilder c = new StringBuilder();
            for (int i = 0; i < a.corners(); i++) {
                if (i > 0) c.append(';');
                c.append(num(a.x[i])).append(',').append(num(a.z[i]));
            }
            o.addProperty("c", c.toString());
        }
        return o;
    }

    /** "128" instead of "128.0" for whole numbers. */
    private static String num(double value) {
        // Integral values print without a fraction: 128.0 gives "128", while 128.5 stays "128.5".
        return value == Math.rint(value) ? Long.toString((long) value) : Double.toString(value);
    }

    /** The live areas and zoom thresholds, without history or answers. */
    public static String dataJson(Collection<Area> areas, int regionMinZoom, int placeMinZoom) {
        // A null history gives an empty "history" array, and no answers give an empty "answers"
        // object.
        return dataJson(areas, regionMinZoom, placeMinZoom, null, Collections.emptyList());
    }

    /**
     * The same record plus the last {@link #HISTORY_SHOWN} history entries (without corners)
     * and the given request answers, keyed by their token.
     */
    public static String dataJson(Collection<Area> areas, int regionMinZoom, int placeMinZoom,
                                  AreaHistory history, List<AreaService.Answer> answers) {
        JsonObject root = new JsonObject();
        JsonObject list = new JsonObject();
        // Areas are keyed by id, so a later area with the same id replaces the earlier entry.
        for (Area a : areas) list.add(a.id, entryJson(a, false));
        JsonArray thresholds = new JsonArray();
        // Minimum zoom per level; none is below the previous level's.
        thresholds.add(new JsonPrimitive(-1));
        thresholds.add(new JsonPrimitive(Math.max(0, regionMinZoom)));
        thresholds.add(new JsonPrimitive(Math.max(Math.max(0, regionMinZoom), placeMinZoom)));
        root.add("areas", list);
        root.add("thresholds", thresholds);
        JsonArray hist = new JsonArray();
        if (history != null) {
            // The newest HISTORY_SHOWN summaries, in whatever order recent returns them. Null text
            // fields become "".
            for (AreaHistory.Summary s : history.recent(HISTORY_SHOWN)) {
                JsonObject o = new JsonObject();
                o.addProperty("n", s.n);
                o.addProperty("t", s.t);
                o.addProperty("by", s.by == null ? "" : s.by);
                o.addProperty("op", s.op);
                o.addProperty("label", s.label == null ? "" : s.label);
                o.addProperty("count", s.count);
                // Zero means no link, so "undoes" and "undone" appear only when set.
                if (s.undoes > 0) o.addProperty("undoes", s.undoes);
                if (s.undoneBy > 0) o.addProperty("undone", s.undoneBy);
                hist.add(o);
            }
        }
        root.add("history", hist);
        JsonObject ans = new JsonObject();
        for (AreaService.Answer a : answers) {
            JsonObject o = new JsonObject();
            o.addProperty("t", a.t);
            o.addProperty("ok", a.ok);
            o.addProperty("code", a.code);
            if (a.by != null) o.addProperty("by", a.by);
            if (a.detail != null) o.addProperty("detail", a.detail);
            if (a.otherBy != null) o.addProperty("other", a.otherBy);
            if (a.otherAt > 0) o.addProperty("otherAt", a.otherAt);
            if (a.n > 0) o.addProperty("n", a.n);
            // Answers are keyed by token; a repeated token keeps the later answer.
            ans.add(a.token, o);
        }
        root.add("answers", ans);
        // Milliseconds since the epoch, which changes the content on every call.
        root.addProperty("written", System.currentTimeMillis());
        return root.toString();
    }

    /** The recorded log: the base state with its areas, then the changes of each day. */
    public static String timelineJson(AreaHistory history) {
        JsonObject root = new JsonObject();
        JsonObject base = new JsonObject();
        base.addProperty("t", history.baseTime());
        // Each base and day entry carries a "d" day key from dayOf alongside raw times.
        base.addProperty("d", AreaHistory.dayOf(history.baseTime()));
        JsonObject baseAreas = new JsonObject();
        for (Map.Entry<String, Area> e : history.base().entrySet())
            baseAreas.add(e.getKey(), entryJson(e.getValue(), true));
        base.add("areas", baseAreas);
        JsonArray days = new JsonArray();
        // Days appear in the iteration order of the map that history.days returns.
        for (Map.Entry<String, LinkedHashMap<String, Area>> d : history.days().entrySet()) {
            JsonObject day = new JsonObject();
            day.addProperty("d", d.getKey());
            JsonObject changes = new JsonObject();
            for (Map.Entry<String, Area> e : d.getValue().entrySet())
                // null = deleted that day.
                if (e.getValue() == null) changes.add(e.getKey(), JsonNull.INSTANCE);
                else changes.add(e.getKey(), entryJson(e.getValue(), true));
            day.add("areas", changes);
            days.add(day);
        }
        root.add("base", base);
        root.add("days", days);
        root.addProperty("written", System.currentTimeMillis());
        return root.toString();
    }

    /** Rewrites the live-areas file next to the page. Never throws. */
    public static void writeData(Collection<Area> areas) {
        writeData(areas, null, Collections.emptyList());
    }

    public static void writeData(Collection<Area> areas, AreaHistory history, List<AreaService.Answer> answers) {
        // The zoom thresholds are read from the config on every write, so config changes apply on
        // the next write.
        write(DATA_FILE, dataJson(areas, ModConfig.dynmapAreasRegionMinZoom,
            ModConfig.dynmapAreasPlaceMinZoom, history, answers));
    }

    /** Rewrites the timeline file next to the page. */
    public static void writeTimeline(AreaHistory history) {
        write(TIMELINE_FILE, timelineJson(history));
    }

    private static void write(final String name, final String json) {
        File dir = webDir();
        // Without the web folder nothing is written and nothing is logged.
        if (!dir.isDirectory()) return;
        File file = new File(dir, name);
        try {
            File tmp = new File(file.getPath() + ".tmp");
            Files.write(tmp.toPath(), json.getBytes(StandardCharsets.UTF_8));
            Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            // Logs once per process; see dataWarned.
            if (!dataWarned) {
                dataWarned = true;
                OnePointSevenMod.LOG.warn("Dynmap areas: could not write {}: {}", file, e.toString());
            }
        }
    }

    /**
     * True only when every file exists and matches the jar's bytes; a missing resource or read
     * error counts as not installed.
     */
    public static boolean installed() {
        File dir = webDir();
        for (String name : FILES) {
            File file = new File(dir, name);
            if (!file.isFile()) return false;
            try {
                if (!java.util.Arrays.equals(Files.readAllBytes(file.toPath()),
                    resource(RESOURCE_DIR + name))) return false;
            } catch (IOException e) {
                return false;
            }
        }
        return true;
    }

    /**
     * Lines starting with "#" are skipped. Spaces are removed before comparing, so "  type:
     * btbareas" matches, but a trailing comment or inner tab does not. Where the line sits in the
     * file is not checked.
     */
    public static boolean componentConfigured() {
        File config = configFile();
        if (!config.isFile()) return false;
        try {
            for (String line : Files.readAllLines(config.toPath(), StandardCharsets.UTF_8)) {
                String t = line.trim();
                if (t.startsWith("#")) continue;
                if (t.replace(" ", "").equals("type:btbareas")) return true;
            }
            return false;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Reads the whole resource into memory, and the finally block closes the stream even when a
     * read fails.
     */
    private static byte[] resource(String path) throws IOException {
        InputStream in = AreaWebInstaller.class.getResourceAsStream(path);
        if (in == null) throw new IOException("the jar has no " + path);
        try {
            // The 32 KB figure is only the starting capacity; the stream grows as needed.
            ByteArrayOutputStream out = new ByteArrayOutputStream(32768);
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            return out.toByteArray();
        } finally {
            in.close();
        }
    }
}
