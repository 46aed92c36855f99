package com.talvatra.mc17101.history;

import com.talvatra.mc17101.OnePointSevenMod;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Dictionnaire des identités et des noms, conservé dans deux fichiers TSV
 * en ajout seul.
 *
 * {@code users.tsv} mélange deux sortes de lignes : un joueur réel a un UUID,
 * une source (par exemple {@code #minecart}) n'en a pas.
 *
 * A player keeps the same id across name changes; the most recently seen
 * name is used for display.
 */
public final class HistoryDictionary {

    /**
     * Receives every line this class persists. Nothing is ever rewritten, only appended.
     */
    public interface LineSink {
        void append(File file, String line);
    }

    /**
     * A player when {@code uuid} is set, otherwise a named source.
     */
    public static final class User {
        public final int id;
        /** {@code null} for sources. */
        public final UUID uuid;
        /** Display name, or the source key. */
        public volatile String name;

        User(int id, UUID uuid, String name) {
            this.id = id;
            this.uuid = uuid;
            this.name = name;
        }

        public boolean isSource() {
            return uuid == null;
        }
    }

    private final File usersFile;

    private final File namesFile;

    private final LineSink sink;

    /**
     * Concurrent maps allow lock-free reads. Creation happens under synchronized(this), with a
     * re-check.
     */
    private final Map<Integer, User> usersById = new ConcurrentHashMap<>();
    private final Map<UUID, Integer> usersByUuid = new ConcurrentHashMap<>();
    /** Keyed by lower-case source name. */
    private final Map<String, Integer> sourcesByName = new ConcurrentHashMap<>();

    private final Map<Integer, String> namesById = new ConcurrentHashMap<>();
    private final Map<String, Integer> idsByName = new ConcurrentHashMap<>();

    /**
     * Players and sources share one id sequence, since both live in users.tsv. Both counters start
     * at 1, so ids created here are never 0.
     */
    private final AtomicInteger nextUser = new AtomicInteger(1);
    private final AtomicInteger nextName = new AtomicInteger(1);

    HistoryDictionary(File directory, LineSink sink) {
        this.usersFile = new File(directory, "users.tsv");
        this.namesFile = new File(directory, "names.tsv");
        this.sink = sink;
    }

    /** Reads both files; a later line for the same id replaces the earlier one. */
    void load() {
        for (String line : readLines(usersFile)) {
            // The limit of -1 keeps trailing empty fields. "7\tuuid\t" still splits into 3 parts
            // instead of being skipped as 2.
            String[] parts = line.split("\t", -1);
            if (parts.length < 3) {
                continue;
            }
            try {
                int id = Integer.parseInt(parts[0]);
                // An empty UUID column marks a source.
                UUID uuid = parts[1].isEmpty() ? null : UUID.fromString(parts[1]);
                User user = new User(id, uuid, parts[2]);
                usersById.put(id, user);
                if (uuid != null) {
                    usersByUuid.put(uuid, id);
                } else {
                    sourcesByName.put(parts[2].toLowerCase(Locale.ROOT), id);
                }
                if (id >= nextUser.get()) {
                    // Jamais réutiliser une clé déjà écrite sur disque.
                    nextUser.set(id + 1);
                }
            } catch (IllegalArgumentException ignored) {
                // An invalid line is skipped; the rest of the file still loads.
            }
        }
        for (String line : readLines(namesFile)) {
            String[] parts = line.split("\t", -1);
            if (parts.length < 2 || parts[1].isEmpty()) {
                continue;
            }
            try {
                int id = Integer.parseInt(parts[0]);
                namesById.put(id, parts[1]);
                // If a name appears twice, its last id wins for lookup by name.
                idsByName.put(parts[1], id);
                if (id >= nextName.get()) {
                    nextName.set(id + 1);
                }
            } catch (NumberFormatException ignored) {
                // Same as in the previous loop.
            }
        }
    }

    private static List<String> readLines(File file) {
        List<String> lines = new ArrayList<>();
        // A missing file loads as empty. On a read error, the lines read so far are still
        // returned.
        if (!file.isFile()) {
            return lines;
        }
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                new FileInputStream(file), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (!line.isEmpty()) {
                    lines.add(line);
                }
            }
        } catch (IOException exception) {
            OnePointSevenMod.LOG.error("History: could not read {}", file.getName(), exception);
        }
        return lines;
    }

    /**
     * Returns the id for the player's UUID, creating it on first use and
     * recording a changed name.
     */
    public int userId(UUID uuid, String name) {
        // A null uuid throws NullPointerException, because ConcurrentHashMap rejects null keys.
        Integer id = usersByUuid.get(uuid);
        if (id != null) {
            User user = usersById.get(id);
            // A null name never overwrites the stored one.
            if (user != null && name != null && !name.equals(user.name)) {
                user.name = name;
                // Append-only: the new line supersedes the old one on the next load.
                sink.append(usersFile, id + "\t" + uuid + "\t" + clean(name));
            }
            return id;
        }
        synchronized (this) {
            // Another thread might have created the identity while waiting for the lock.
            id = usersByUuid.get(uuid);
            if (id != null) {
                return id;
            }
            int created = nextUser.getAndIncrement();
            // A missing name is stored and written as "?".
            usersById.put(created, new User(created, uuid, name == null ? "?" : name));
            usersByUuid.put(uuid, created);
            sink.append(usersFile,
                    created + "\t" + uuid + "\t" + clean(name == null ? "?" : name));
            return created;
        }
    }

    /** @return the id of the source, created on first use. */
    public int sourceId(String source) {
        // Sources are stored and displayed under their lower-case key. A null source throws
        // NullPointerException.
        String key = source.toLowerCase(Locale.ROOT);
        Integer id = sourcesByName.get(key);
        if (id != null) {
            return id;
        }
        synchronized (this) {
            // Double-check : un autre thread a pu créer la source pendant l'attente du verrou.
            id = sourcesByName.get(key);
            if (id != null) {
                return id;
            }
            int created = nextUser.getAndIncrement();
            usersById.put(created, new User(created, null, key));
            sourcesByName.put(key, created);
            // La colonne UUID vide distingue une source d'un joueur sur disque.
            sink.append(usersFile, created + "\t\t" + clean(key));
            return created;
        }
    }

    /** @return the id of the name, created on first use. */
    public int nameId(String name) {
        // The match is exact and case-sensitive.
        Integer id = idsByName.get(name);
        if (id != null) {
            return id;
        }
        synchronized (this) {
            id = idsByName.get(name);
            if (id != null) {
                return id;
            }
            int created = nextName.getAndIncrement();
            namesById.put(created, name);
            idsByName.put(name, created);
            sink.append(namesFile, created + "\t" + clean(name));
            return created;
        }
    }

    public User user(int id) {
        return usersById.get(id);
    }

    /** Falls back to {@code #id} for an unknown id. */
    public String userName(int id) {
        User user = usersById.get(id);
        return user == null ? "#" + id : user.name;
    }

    public String name(int id) {
        String name = namesById.get(id);
        // Un identifiant inconnu autre que 0 s'affiche comme ?id.
        if (name == null && id != 0) {
            return "?" + id;
        }
        return name == null ? "" : name;
    }

    /** Exact match to a display name, or to a source with or without its #. */
    public Integer findUser(String text) {
        if (text == null || text.isEmpty()) {
            return null;
        }
        String key = text.toLowerCase(Locale.ROOT);
        // With a leading #, an existing source is returned at once. Without one, players are
        // checked first, case-insensitively, so a player named "Minecart" wins over source
        // "#minecart".
        Integer source = sourcesByName.get(key.startsWith("#") ? key : "#" + key);
        if (source != null && key.startsWith("#")) {
            return source;
        }
        // This is a linear scan over every user.
        for (User user : usersById.values()) {
            if (user.isSource()) {
                continue;
            }
            if (user.name.equalsIgnoreCase(text)) {
                return user.id;
            }
        }
        return source;
    }

    /**
     * All the IDs that match: an exact ID like {@code minecraft:diamond} takes
     * priority; otherwise the partial match searches the name without its
     * namespace.
     */
    public List<Integer> findNames(String text) {
        List<Integer> found = new ArrayList<>();
        if (text == null || text.isEmpty()) {
            return found;
        }
        // The exact lookup is case-sensitive. The partial search below ignores case.
        Integer exact = idsByName.get(text);
        if (exact == null) {
            exact = idsByName.get("minecraft:" + text);
        }
        if (exact != null) {
            found.add(exact);
            return found;
        }
        String key = text.toLowerCase(Locale.ROOT);
        // The partial search matches on the part after the first colon. "dia" finds both
        // minecraft:diamond and minecraft:diamond_sword. Order follows the map's iteration, not
        // insertion.
        for (Map.Entry<String, Integer> entry : idsByName.entrySet()) {
            String name = entry.getKey().toLowerCase(Locale.ROOT);
            int colon = name.indexOf(':');
            String local = colon < 0 ? name : name.substring(colon + 1);
            if (local.equals(key) || local.contains(key)) {
                found.add(entry.getValue());
            }
        }
        return found;
    }

    public int userCount() {
        return usersById.size();
    }

    public int nameCount() {
        return namesById.size();
    }

    private static String clean(String value) {
        StringBuilder out = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            // Les caractères de contrôle casseraient les lignes TSV.
            out.append(c < 0x20 || c == 0x7f ? ' ' : c);
        }
        return out.toString();
    }
}
