package com.talvatra.mc17101.areas;

import com.talvatra.mc17101.OnePointSevenMod;
import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The trail of the area set: one JSON line for every edit. The file is only <b>appended</b> to,
 * a line at a time.
 *
 * <p>One read yields three things. The <b>base</b>: the set as it stood when the trail began. The
 * <b>state</b> of every area changed on each day, as it stood after that day's last change. And an
 * <b>index</b> of the lines, so one change can be read back from the file.
 *
 * <p>Undo and restore remove nothing: each appends a line of its own.
 */
public final class AreaHistory {

    /** The file name of the trail, beside the set. */
    public static final String FILE = "btb_areas_history.jsonl";

    /** Whose clock decides the day. */
    public static final ZoneId ZONE = ZoneId.of("Europe/Stockholm");

    public static final String OP_START = "start";
    public static final String OP_ADD = "add";
    public static final String OP_CHANGE = "change";
    public static final String OP_DELETE = "delete";
    public static final String OP_ASSIGN = "assign";
    public static final String OP_UNDO = "undo";
    public static final String OP_RESTORE = "restore";

    /** One area changed by one edit: what it stood as, and what it stands as after. */
    public static final class Change {
        public String id;
        public Area before;
        public Area after;

        public Change(String id, Area before, Area after) {
            this.id = id;
            this.before = before;
            this.after = after;
        }
    }

    /** One line, as the file writes it. */
    public static final class Entry {
        public int n;
        public long t;
        public String by;
        public String op;
        public String label;
        public int undoes;
        public List<Change> changes;
    }

    /** A line in the index: what it knows without its changes, and where the line starts. */
    public static final class Summary {
        public final int n;
        public final long t;
        public final String by;
        public final String op;
        public final String label;
        public final int count;
        public final int undoes;
        /** The line that undid this edit, or 0 while it stands. */
        public int undoneBy;
        final long offset;

        Summary(Entry e, long offset) {
            n = e.n;
            t = e.t;
            by = e.by;
            op = e.op;
            label = e.label;
            count = e.changes == null ? 0 : e.changes.size();
            undoes = e.undoes;
            this.offset = offset;
        }
    }

    private static final Gson GSON = new Gson();

    private final File file;
    private final List<Summary> summaries = new ArrayList<>();
    private final Map<Integer, Summary> byNumber = new HashMap<>();
    /**
     * -1 means no line was taken. The first recorded line then gets number 0.
     */
    private int last = -1;
    private long baseTime;
    private final Map<String, Area> base = new LinkedHashMap<>();
    private final TreeMap<String, LinkedHashMap<String, Area>> days = new TreeMap<>();

    public AreaHistory(File directory, Collection<Area> current) {
        this.file = new File(directory, FILE);
        load();
        // Also true when the file exists but could not be read or has no readable line; a new
        // start line is then appended.
        if (last < 0) {
            // No trail yet: start it with the set as it stands now.
            List<Change> all = new ArrayList<>();
            for (Area a : current) {
                all.add(new Change(a.id, null, a.copy()));
            }
            record(OP_START, "", "", all, 0, System.currentTimeMillis());
        }
    }

    private void load() {
        if (!file.isFile()) {
            return;
        }
        byte[] bytes;
        try {
            bytes = Files.readAllBytes(file.toPath());
        } catch (IOException e) {
            OnePointSevenMod.LOG.error("Could not read {}; the area history starts over beside it", file, e);
            return;
        }
        int start = 0;
        // The position one past the end counts as a line end, so a last line without a newline is
        // still read.
        for (int i = 0; i <= bytes.length; i++) {
            if (i < bytes.length && bytes[i] != '\n') {
                continue;
            }
            if (i > start) {
                // start is the byte offset of the line, which read(n) seeks back to.
                String line = new String(bytes, start, i - start, StandardCharsets.UTF_8).trim();
                if (!line.isEmpty()) {
                    try {
                        Entry e = GSON.fromJson(line, Entry.class);
                        if (e != null && e.op != null) {
                            take(e, start);
                        }
                    } catch (RuntimeException bad) {
                        // One bad line must not lose the rest of the trail.
                        OnePointSevenMod.LOG.warn("{}: skipped an unreadable line at byte {}", file.getName(), start);
                    }
                }
            }
            start = i + 1;
        }
        // A write cut short must not fuse with the line written after it.
        if (bytes.length > 0 && bytes[bytes.length - 1] != '\n') {
            try (FileOutputStream out = new FileOutputStream(file, true)) {
                out.write('\n');
            } catch (IOException e) {
                OnePointSevenMod.LOG.warn("Could not mend the end of {}", file, e);
            }
        }
    }

    private void take(Entry e, long offset) {
        Summary s = new Summary(e, offset);
        summaries.add(s);
        // A repeated number replaces the older summary in the map, while the list keeps both.
        byNumber.put(e.n, s);
        // max keeps last from going down when numbers arrive out of order.
        last = Math.max(last, e.n);
        if (e.undoes > 0) {
            // Only a line taken earlier can be marked; an undo that comes before its target in the
            // file marks nothing.
            Summary undone = byNumber.get(e.undoes);
            if (undone != null) {
                undone.undoneBy = e.n;
            }
        }
        if (e.changes == null) {
            return;
        }
        if (OP_START.equals(e.op)) {
            // The starting line holds the base.
            baseTime = e.t;
            for (Change c : e.changes) {
                if (c.after != null) {
                    base.put(c.id, c.after);
                }
            }
            return;
        }
        // Every other line updates the state of its day: each changed id maps to its state after
        // the edit (null for a deletion).
        String day = dayOf(e.t);
        LinkedHashMap<String, Area> states = days.get(day);
        if (states == null) {
            states = new LinkedHashMap<>();
            days.put(day, states);
        }
        for (Change c : e.changes) {
            // Removed first so the id moves to the end, in the order of the last change.
            states.remove(c.id);
            // A deletion stores null, so the id stays present with no state.
            states.put(c.id, c.after);
        }
    }

    /** The day of the moment in ZONE, as yyyy-MM-dd. */
    public static String dayOf(long millis) {
        return Instant.ofEpochMilli(millis).atZone(ZONE).toLocalDate().toString();
    }

    /** Appends one line and returns its number, or -1 when the write failed. */
    public synchronized int record(String op, String by, String label, List<Change> changes,
                                   int undoes, long now) {
        Entry e = new Entry();
        // Numbers follow on from the highest seen, one per line.
        e.n = last + 1;
        e.t = now;
        e.by = by;
        e.op = op;
        e.label = label;
        e.undoes = undoes;
        e.changes = changes;
        byte[] line = (GSON.toJson(e) + "\n").getBytes(StandardCharsets.UTF_8);
        // The current length is where the new line will begin.
        long offset = file.isFile() ? file.length() : 0;
        try {
            File parent = file.getParentFile();
            if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
                throw new IOException("no directory " + parent);
            }
            try (FileOutputStream out = new FileOutputStream(file, true)) {
                out.write(line);
            }
        } catch (IOException failure) {
            OnePointSevenMod.LOG.error("Could not write the area history {}", file, failure);
            return -1;
        }
        // Taken only after the write succeeds, so memory never holds a line the file lacks.
        take(e, offset);
        return e.n;
    }

    /** Reads one line back from the file: the changes themselves are not kept in memory. */
    public synchronized Entry read(int n) {
        Summary s = byNumber.get(n);
        if (s == null) {
            return null;
        }
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            in.seek(s.offset);
            ByteArrayOutputStream line = new ByteArrayOutputStream();
            int b;
            // Reads byte by byte up to the newline or the end of the file.
            while ((b = in.read()) >= 0 && b != '\n') {
                line.write(b);
            }
            return GSON.fromJson(new String(line.toByteArray(), StandardCharsets.UTF_8), Entry.class);
        } catch (IOException | RuntimeException failure) {
            OnePointSevenMod.LOG.warn("Could not read change {} of {}", n, file, failure);
            return null;
        }
    }

    public synchronized Summary summary(int n) {
        return byNumber.get(n);
    }

    /** The newest changes, the starting line left out: that is not an edit. */
    public synchronized List<Summary> recent(int count) {
        List<Summary> out = new ArrayList<>();
        // Walks backwards, so the result is newest first.
        for (int i = summaries.size() - 1; i >= 0 && out.size() < count; i--) {
            if (!OP_START.equals(summaries.get(i).op)) {
                out.add(summaries.get(i));
            }
        }
        return out;
    }

    public synchronized long baseTime() {
        return baseTime;
    }

    public synchronized Map<String, Area> base() {
        // The map is copied, but the Area objects in it are shared with the history.
        return Collections.unmodifiableMap(new LinkedHashMap<>(base));
    }

    /** A copy of the day states, so the caller may change it freely. */
    public synchronized TreeMap<String, LinkedHashMap<String, Area>> days() {
        // Only the maps are copied; the Area values are still shared.
        TreeMap<String, LinkedHashMap<String, Area>> copy = new TreeMap<>();
        for (Map.Entry<String, LinkedHashMap<String, Area>> d : days.entrySet()) {
            copy.put(d.getKey(), new LinkedHashMap<>(d.getValue()));
        }
        return copy;
    }

    /** Whether two areas are the same in every field, judged by their JSON. */
    public static boolean same(Area a, Area b) {
        if (a == null || b == null) {
            return a == b;
        }
        // The JSON of two objects of one class lists fields in the same order, so equal text means
        // equal fields. Gson leaves out null fields by default.
        return GSON.toJson(a).equals(GSON.toJson(b));
    }
}
