package com.talvatra.mc17101.areas;

import com.talvatra.mc17101.OnePointSevenMod;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

/**
 * The personal keys of the area map, one per player, with the admin who granted the permission.
 */
public final class AreaKeys {

    public static final String FILE = "btb_areas_keys.json";
    /** The file of the shared key from before the personal keys; it is only recognised as retired. */
    public static final String LEGACY_FILE = "btb_areas_key.txt";

    /** The alphabet of a key: no i, l, o, 0 or 1, so no two characters are easily mixed up. */
    private static final String ALPHABET = "abcdefghjkmnpqrstuvwxyz23456789";
    public static final int LENGTH = 24;

    /** One row: whom the key belongs to, and who granted the permission. */
    public static final class Entry {
        public String uuid;
        public String name;
        public String key;
        public long made;
        /** The admin who granted, null while the key was only asked for. */
        public String grantedBy;
        public long granted;
    }

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final Type LIST_TYPE = new TypeToken<List<Entry>>() {}.getType();

    private final File file;
    private final List<Entry> entries = new ArrayList<>();
    private String legacyKey;

    public AreaKeys(File directory) {
        this.file = new File(directory, FILE);
        load(new File(directory, LEGACY_FILE));
    }

    private void load(File legacy) {
        if (file.isFile()) {
            try (Reader reader = new InputStreamReader(Files.newInputStream(file.toPath()), StandardCharsets.UTF_8)) {
                List<Entry> loaded = GSON.fromJson(reader, LIST_TYPE);
                if (loaded != null) {
                    for (Entry e : loaded) {
                        // Rows without a uuid, or with a key shorter than 8, are dropped. byUuid
                        // relies on every kept row having a uuid.
                        if (e != null && e.uuid != null && e.key != null && e.key.length() >= 8) {
                            entries.add(e);
                        }
                    }
                }
            } catch (Exception failure) {
                // The list then starts empty, and the next save replaces the unreadable file with
                // only the rows in memory.
                OnePointSevenMod.LOG.error("Could not read {}; every op asks for a new key", file, failure);
            }
        }
        if (legacy.isFile()) {
            try {
                String read = new String(Files.readAllBytes(legacy.toPath()), StandardCharsets.UTF_8).trim();
                // A shared key shorter than 8 characters is not recognised.
                if (read.length() >= 8) {
                    legacyKey = read;
                }
            } catch (IOException failure) {
                OnePointSevenMod.LOG.warn("Could not read {}", legacy, failure);
            }
        }
    }

    /** Returns the key of the player, making one first when none exists. Also updates the stored
       name when the player goes by a new one. */
    public synchronized String keyFor(String uuid, String name) {
        Entry e = byUuid(uuid);
        if (e == null) {
            return newKeyFor(uuid, name);
        }
        // A null name leaves the stored name as it is.
        if (name != null && !name.equals(e.name)) {
            e.name = name;
            save();
        }
        return e.key;
    }

    /** Draws a new key for the player, replacing any old one. */
    public synchronized String newKeyFor(String uuid, String name) {
        Entry e = byUuid(uuid);
        if (e == null) {
            e = new Entry();
            e.uuid = uuid;
            entries.add(e);
        }
        e.name = name;
        // The old key stops matching at once, because ownerOf compares only against current keys.
        e.key = fresh();
        e.made = System.currentTimeMillis();
        save();
        return e.key;
    }

    /** Grants the player permission, making a key first when none exists. */
    public synchronized void grant(String uuid, String name, String by) {
        // An existing key is kept; only the grant fields and the name are set.
        Entry e = byUuid(uuid);
        if (e == null) {
            e = new Entry();
            e.uuid = uuid;
            e.key = fresh();
            e.made = System.currentTimeMillis();
            entries.add(e);
        }
        e.name = name;
        e.grantedBy = by;
        e.granted = System.currentTimeMillis();
        save();
    }

    /** Whether this uuid has been granted permission. */
    public synchronized boolean isGranted(String uuid) {
        Entry e = uuid == null ? null : byUuid(uuid);
        // A row that was only asked for has grantedBy null, so it is not granted.
        return e != null && e.grantedBy != null;
    }

    /** Removes the first row with this name, its key with it. */
    public synchronized boolean revoke(String name) {
        for (int i = 0; i < entries.size(); i++) {
            // Matches the name without regard to case, removes only the first match, and skips
            // rows with no name.
            if (entries.get(i).name != null && entries.get(i).name.equalsIgnoreCase(name)) {
                entries.remove(i);
                save();
                return true;
            }
        }
        return false;
    }

    /** The holder of this key, or null when the key is not here. */
    public synchronized Entry ownerOf(String offered) {
        if (offered == null) {
            return null;
        }
        byte[] wanted = offered.getBytes(StandardCharsets.UTF_8);
        Entry found = null;
        for (Entry e : entries) {
            // No early stop: every key is compared in constant time, so the timing does not tell
            // which one matched.
            if (MessageDigest.isEqual(e.key.getBytes(StandardCharsets.UTF_8), wanted)) {
                // If two rows shared a key, the later row would be returned.
                found = e;
            }
        }
        return found;
    }

    /** Whether it is the retired shared key. */
    public synchronized boolean isRetired(String offered) {
        return legacyKey != null && offered != null
                && MessageDigest.isEqual(legacyKey.getBytes(StandardCharsets.UTF_8),
                        offered.getBytes(StandardCharsets.UTF_8));
    }

    public synchronized List<Entry> all() {
        return new ArrayList<>(entries);
    }

    private Entry byUuid(String uuid) {
        for (Entry e : entries) {
            if (e.uuid.equals(uuid)) {
                return e;
            }
        }
        return null;
    }

    private static String fresh() {
        // A fresh SecureRandom is made for each key.
        SecureRandom random = new SecureRandom();
        StringBuilder out = new StringBuilder(LENGTH);
        for (int i = 0; i < LENGTH; i++) {
            out.append(ALPHABET.charAt(random.nextInt(ALPHABET.length())));
        }
        return out.toString();
    }

    private void save() {
        try {
            // The whole list is written each time, through the same writeWhole the backups use.
            AreaStore.writeWhole(file, GSON.toJson(entries, LIST_TYPE).getBytes(StandardCharsets.UTF_8));
        } catch (IOException failure) {
            // The keys stay in memory even when the write fails.
            OnePointSevenMod.LOG.error("Could not write {}", file, failure);
        }
    }
}
