package com.talvatra.mc17101.areas;

import com.talvatra.mc17101.OnePointSevenMod;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Whole copies of the area set, kept beside it, one file per day.
 *
 * <p>One copy per week at the most, the last twenty-six kept.
 */
public final class AreaBackups {

    /**
     * The backup folder sits inside the world folder, beside btb_areas.json.
     */
    public static final String DIR = "btb_areas_backups";
    /** A new copy once the newest is this many days old. */
    static final int DAYS_BETWEEN = 7;
    /** The copies beyond this many are removed, oldest first. */
    static final int KEEP = 26;

    private static final Pattern NAME = Pattern.compile("btb_areas_(\\d{4}-\\d{2}-\\d{2})\\.json");
    private static final Type LIST_TYPE = new TypeToken<List<Area>>() {}.getType();

    private final File dir;
    private final File areasFile;

    public AreaBackups(File worldRoot) {
        this.dir = new File(worldRoot, DIR);
        this.areasFile = new File(worldRoot, "btb_areas.json");
    }

    /**
     * Copies the set if the newest copy is DAYS_BETWEEN days old or more, or missing.
     * The day of the copy, or null when none came about.
     */
    public synchronized String maybeBackup(long now) {
        List<String> days = days();
        // The day is taken in AreaHistory.ZONE, the same clock that names the files.
        LocalDate today = LocalDate.parse(AreaHistory.dayOf(now));
        // A copy made on day 1 blocks days 1 to 7; on day 8 the check fails and a new copy is
        // made.
        if (!days.isEmpty() && LocalDate.parse(days.get(0)).plusDays(DAYS_BETWEEN).isAfter(today)) {
            return null;
        }
        return backupNow(now);
    }

    /** Copies the set right away. The day of the copy, or null when none came about. */
    public synchronized String backupNow(long now) {
        if (!areasFile.isFile()) {
            return null;
        }
        String day = AreaHistory.dayOf(now);
        try {
            // A second copy on the same day writes over that day's file.
            AreaStore.writeWhole(fileOf(day), Files.readAllBytes(areasFile.toPath()));
        } catch (IOException e) {
            OnePointSevenMod.LOG.error("Could not copy {} to {}", areasFile, dir, e);
            return null;
        }
        // Remove the copies beyond KEEP; the list is newest first.
        List<String> days = days();
        for (int i = KEEP; i < days.size(); i++) {
            if (!fileOf(days.get(i)).delete()) {
                OnePointSevenMod.LOG.warn("Could not remove the old area backup {}", days.get(i));
            }
        }
        return day;
    }

    /** The days of the backups, newest first. */
    public synchronized List<String> days() {
        List<String> out = new ArrayList<>();
        File[] files = dir.listFiles();
        if (files != null) {
            for (File f : files) {
                Matcher m = NAME.matcher(f.getName());
                // Other files in the folder are ignored, and never counted or removed.
                if (m.matches() && f.isFile()) {
                    out.add(m.group(1));
                }
            }
        }
        // The lexical order is the date order.
        Collections.sort(out, Collections.reverseOrder());
        return out;
    }

    /** The set as it stood that day, areas with invalid ids skipped. Null when there is no copy or
     *  the copy cannot be read. */
    public synchronized List<Area> read(String day) {
        // The day must fit the file name pattern, so a value with a slash or other text never
        // forms a path.
        if (day == null || !NAME.matcher("btb_areas_" + day + ".json").matches()) {
            return null;
        }
        File f = fileOf(day);
        if (!f.isFile()) {
            return null;
        }
        try (Reader reader = new InputStreamReader(Files.newInputStream(f.toPath()), StandardCharsets.UTF_8)) {
            List<Area> loaded = new Gson().fromJson(reader, LIST_TYPE);
            List<Area> out = new ArrayList<>();
            if (loaded != null) {
                for (Area a : loaded) {
                    // Rows that are null or have an id validId rejects are dropped.
                    if (a != null && Area.validId(a.id)) {
                        out.add(a);
                    }
                }
            }
            return out;
        } catch (Exception e) {
            OnePointSevenMod.LOG.warn("Could not read the area backup {}", f, e);
            return null;
        }
    }

    private File fileOf(String day) {
        return new File(dir, "btb_areas_" + day + ".json");
    }
}
