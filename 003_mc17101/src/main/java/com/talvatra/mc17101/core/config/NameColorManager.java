/*
 * Keeps each player's name color character in memory by UUID and persists the whole map as
 * pretty-printed JSON in the config directory. init sets the file and loads it, and each setColor
 * then hands a snapshot of the map to one background writer. Revision counters guarded by
 * SAVE_MONITOR let flush block until every save requested before its call is on disk, or report
 * that it is not.
 */
package com.talvatra.mc17101.core.config;

import com.talvatra.mc17101.OnePointSevenMod;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.lang.reflect.Type;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class NameColorManager {

    /**
     * ConcurrentHashMap lets getColor read while other threads write; nulls are never stored
     * because setColor removes the entry instead.
     */
    private static final Map<UUID, Character> playerColors = new ConcurrentHashMap<UUID, Character>();
    private static File saveFile;
    private static final Gson gson = new GsonBuilder().setPrettyPrinting().create();

    private static final Object SAVE_MONITOR = new Object();
    /**
     * One daemon thread with a one-slot queue, so execute throws RejectedExecutionException when
     * the thread is busy and the slot is full. A daemon thread does not keep the JVM alive, so
     * writes still waiting at exit can be lost unless flush has waited for them.
     */
    private static final ThreadPoolExecutor DISK_IO = new ThreadPoolExecutor(
        1, 1, 0L, TimeUnit.MILLISECONDS, new ArrayBlockingQueue<Runnable>(1),
        runnable -> {
            Thread thread = new Thread(runnable, "mc17101-name-color-disk");
            thread.setDaemon(true);
            return thread;
        },
        new ThreadPoolExecutor.AbortPolicy());
    /**
     * Touched only under SAVE_MONITOR. pendingSave holds at most one snapshot, nextRevision counts
     * requested saves, processedRevision is the newest attempted, successfulRevision is the newest
     * written, and drainScheduled is true while a drain job is queued or running.
     */
    private static PendingSave pendingSave;
    private static boolean drainScheduled;
    private static long nextRevision;
    private static long processedRevision;
    private static long successfulRevision;

    private static final class PendingSave {
        private final long revision;
        private final File file;
        private final Map<UUID, Character> snapshot;

        private PendingSave(long revision, File file, Map<UUID, Character> snapshot) {
            this.revision = revision;
            this.file = file;
            this.snapshot = snapshot;
        }
    }

    private NameColorManager() {}

    public static void init(File configDir) {
        saveFile = new File(configDir, "mc17101_name_colors.json");
        load();
    }

    public static void setColor(UUID uuid, Character colorChar) {
        // Before init the map still changes, but save only logs an error, so the change is never
        // written to disk.
        if (colorChar == null) playerColors.remove(uuid);
        else playerColors.put(uuid, colorChar);
        save();
    }

    public static Character getColor(UUID uuid) {
        return playerColors.get(uuid);
    }

    private static void load() {
        if (!saveFile.exists()) return;
        try (FileReader reader = new FileReader(saveFile)) {
            Type type = new TypeToken<Map<UUID, Character>>() {}.getType();
            Map<UUID, Character> loaded = gson.fromJson(reader, type);
            // An empty file parses to null and leaves the map unchanged; a parse error is thrown
            // before clear runs, so the map keeps its contents and the error is logged.
            if (loaded != null) {
                playerColors.clear();
                playerColors.putAll(loaded);
            }
        } catch (Exception e) {
            OnePointSevenMod.LOG.error("Failed to load name colors", e);
        }
    }

    private static void save() {
        if (saveFile == null) {
            OnePointSevenMod.LOG.error("NameColorManager.save() called before init() - color change not persisted");
            return;
        }

        Map<UUID, Character> snapshot = new HashMap<UUID, Character>(playerColors);
        synchronized (SAVE_MONITOR) {
            long revision = ++nextRevision;
            // Replacing pendingSave drops any older snapshot the writer has not yet taken, so a
            // burst of changes ends in one write of the latest copy.
            pendingSave = new PendingSave(revision, saveFile, snapshot);
            if (!ensureDrainScheduledLocked()) {
                OnePointSevenMod.LOG.error("Name-color save worker rejected its drain job; changes remain pending");
            }
        }
    }

    public static boolean flush(long timeoutMillis) {
        // Timeouts under 1 ms become 1, so flush(0) still waits briefly, and the fixed deadline
        // keeps spurious wakeups from stretching the wait.
        long deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(Math.max(1L, timeoutMillis));
        synchronized (SAVE_MONITOR) {
            long targetRevision = nextRevision;
            if (successfulRevision >= targetRevision) return true;
            // A snapshot left pending by a failed write or a rejected job has no drain running, so
            // it is retried from here.
            if (pendingSave != null && !drainScheduled && !ensureDrainScheduledLocked()) {
                return false;
            }
            while (successfulRevision < targetRevision) {
                // The target was tried, the drain has stopped and the target was not written, so
                // waiting cannot help. Example: target 5, successful 3; revision 5 fails with
                // nothing newer pending, processed becomes 5 and the drain stops, so this returns
                // false.
                if (processedRevision >= targetRevision && !drainScheduled) return false;
                long remaining = deadline - System.nanoTime();
                if (remaining <= 0L) {
                    OnePointSevenMod.LOG.warn("Timed out flushing name colors");
                    return false;
                }
                try {
                    TimeUnit.NANOSECONDS.timedWait(SAVE_MONITOR, remaining);
                } catch (InterruptedException exception) {
                    Thread.currentThread().interrupt();
                    OnePointSevenMod.LOG.warn("Interrupted while flushing name colors");
                    return false;
                }
            }
            return true;
        }
    }

    private static boolean ensureDrainScheduledLocked() {
        // The caller holds SAVE_MONITOR. Setting the flag before execute stops a concurrent save
        // from submitting a second job; on rejection the flag is cleared and waiters are woken so
        // flush stops waiting.
        if (drainScheduled || pendingSave == null) return true;
        drainScheduled = true;
        try {
            DISK_IO.execute(NameColorManager::drainSaves);
            return true;
        } catch (RejectedExecutionException exception) {
            drainScheduled = false;
            SAVE_MONITOR.notifyAll();
            return false;
        }
    }

    private static void drainSaves() {
        while (true) {
            PendingSave save;
            synchronized (SAVE_MONITOR) {
                save = pendingSave;
                pendingSave = null;
                if (save == null) {
                    drainScheduled = false;
                    SAVE_MONITOR.notifyAll();
                    return;
                }
            }

            boolean succeeded = writeAtomically(save.file, save.snapshot);
            synchronized (SAVE_MONITOR) {
                processedRevision = Math.max(processedRevision, save.revision);
                if (succeeded) {
                    successfulRevision = Math.max(successfulRevision, save.revision);
                }
                // A failed write is restored only when nothing newer waits, and the drain then
                // stops instead of looping; the next save or flush reschedules it. A newer
                // snapshot is a later full copy of the map, so it supersedes the failed one.
                if (!succeeded && pendingSave == null) {
                    pendingSave = save;
                    drainScheduled = false;
                    SAVE_MONITOR.notifyAll();
                    return;
                }
                SAVE_MONITOR.notifyAll();
            }
        }
    }

    private static boolean writeAtomically(File targetFile, Map<UUID, Character> snapshot) {
        File tmp = new File(targetFile.getParentFile(), targetFile.getName() + ".tmp");
        try {
            try (FileWriter writer = new FileWriter(tmp)) {
                gson.toJson(snapshot, writer);
            }
            try {
                Files.move(tmp.toPath(), targetFile.toPath(),
                    StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException ex) {
                Files.move(tmp.toPath(), targetFile.toPath(),
                    StandardCopyOption.REPLACE_EXISTING);
            }
            return true;
        } catch (Exception e) {
            OnePointSevenMod.LOG.error("Failed to save name colors", e);
            return false;
        }
    }
}
