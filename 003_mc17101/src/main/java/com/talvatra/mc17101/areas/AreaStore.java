/*
 * Keeps areas in memory, keyed by id, and mirrors them to one JSON list file in the given
 * directory. The constructor reads that file once; put and remove change the map and then rewrite
 * the whole file, unless a batch is open, in which case they only mark the store dirty and the
 * outermost endBatch writes once. Every save goes through writeWhole, which writes a sibling .tmp
 * file and moves it over the target. Public methods lock on the store, so the map, the batch
 * counter and the dirty flag share one lock.
 */
package com.talvatra.mc17101.areas;

import com.talvatra.mc17101.OnePointSevenMod;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Persists areas as one human-readable JSON list.
 */
public final class AreaStore {
    public static final String AREAS_FILE = "btb_areas.json";
    public static final int MAX_AREAS = 500;

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final Type LIST_TYPE = new TypeToken<List<Area>>() {}.getType();

    private final File areasFile;
    /**
     * Insertion order is the order written to disk. Re-putting an existing id keeps its old place.
     */
    private final Map<String, Area> areas = new LinkedHashMap<String, Area>();

    /** Nesting depth of open batches; any positive value defers saving. */
    private int batch;
    /**
     * Set only while a batch is open; cleared by endBatch just before the deferred save.
     */
    private boolean dirty;

    public AreaStore(File directory) {
        areasFile = new File(directory, AREAS_FILE);
        load();
    }

    private void load() {
        if (!areasFile.isFile()) {
            return;
        }
        try (Reader reader = new InputStreamReader(Files.newInputStream(areasFile.toPath()), StandardCharsets.UTF_8)) {
            List<Area> loaded = GSON.fromJson(reader, LIST_TYPE);
            if (loaded != null) {
                // Null entries and entries whose id fails validation are dropped. A later entry
                // with the same id replaces an earlier one.
                for (Area area : loaded) {
                    if (area != null && Area.validId(area.id)) {
                        areas.put(area.id, area);
                    }
                }
            }
        } catch (Exception failure) {
            // A file that will not read is reported and loading stops.
            OnePointSevenMod.LOG.error("Could not read {}; starting with no areas", areasFile, failure);
        }
    }

    /** Snapshot in label order, so command listings read alphabetically. */
    public synchronized List<Area> all() {
        List<Area> list = new ArrayList<Area>(areas.values());
        // Compares lower-cased labels, so "beta" sorts before "Gamma".
        Collections.sort(list, new Comparator<Area>() {
            @Override
            public int compare(Area a, Area b) {
                return a.label.toLowerCase(Locale.ROOT).compareTo(b.label.toLowerCase(Locale.ROOT));
            }
        });
        return list;
    }

    public synchronized Area get(String id) {
        return areas.get(id);
    }

    public synchronized int size() {
        return areas.size();
    }

    /** False when the store is full and the area is new. An edit always lands. */
    public synchronized boolean put(Area area) {
        // The cap applies only to new ids. With 500 stored, a new id is refused, but replacing one
        // of the 500 still succeeds.
        if (!areas.containsKey(area.id) && areas.size() >= MAX_AREAS) {
            return false;
        }
        areas.put(area.id, area);
        changed();
        return true;
    }

    /** The removed area, or null when it was not registered. */
    public synchronized Area remove(String id) {
        Area gone = areas.remove(id);
        if (gone != null) {
            changed();
        }
        return gone;
    }

    /** Pair with {@link #endBatch()}; nesting is allowed and saves once. */
    public synchronized void beginBatch() {
        batch++;
    }

    public synchronized void endBatch() {
        if (batch > 0) {
            batch--;
        }
        // Example: begin, begin, put, put, end leaves batch at 1 with no write; the second end
        // brings it to 0 and writes once. Extra ends never take the count below zero.
        if (batch == 0 && dirty) {
            dirty = false;
            saveAreas();
        }
    }

    private void changed() {
        if (batch > 0) {
            dirty = true;
        } else {
            saveAreas();
        }
    }

    private void saveAreas() {
        try {
            // Writes in insertion order, not the label order of all(). A failed write is only
            // logged, and the flag is already clear, so the next change rewrites the file.
            writeWhole(areasFile, GSON.toJson(new ArrayList<Area>(areas.values()), LIST_TYPE).getBytes(StandardCharsets.UTF_8));
        } catch (IOException failure) {
            OnePointSevenMod.LOG.error("Could not write {}", areasFile, failure);
        }
    }

    /** Writes through a temporary file, so a crash mid-save cannot truncate. */
    static void writeWhole(File file, byte[] bytes) throws IOException {
        File parent = file.getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            throw new IOException("no directory " + parent);
        }
        // The target is replaced only by a finished file, never half-written.
        File temporary = new File(file.getPath() + ".tmp");
        try (Writer writer = new OutputStreamWriter(Files.newOutputStream(temporary.toPath()), StandardCharsets.UTF_8)) {
            writer.write(new String(bytes, StandardCharsets.UTF_8));
        }
        try {
            Files.move(temporary.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException notAtomic) {
            // If the atomic move throws, the file is replaced with a plain move instead.
            Files.move(temporary.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
