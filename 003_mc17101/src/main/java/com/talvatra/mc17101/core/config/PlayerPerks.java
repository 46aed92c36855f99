/*
 * Holds the set of player UUIDs granted cosmetic perks and mirrors it to a JSON array file in the
 * config directory. give and remove persist only when the set actually changes, and each change
 * queues a full copy for a single background writer. flush waits, up to a timeout, until all
 * changes made before the call are written. canUseCosmetics combines this set with a permission
 * check.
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
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import net.minecraft.command.ICommandSender;
import net.minecraft.entity.player.EntityPlayerMP;

public final class PlayerPerks {
    /**
     * A concurrent key set, so has can be called from any thread while the set changes.
     */
    private static final Set<UUID> cosmeticPerks = ConcurrentHashMap.newKeySet();
    private static File saveFile;
    private static final Gson gson = new GsonBuilder().setPrettyPrinting().create();

    private static final Object SAVE_MONITOR = new Object();
    private static final ThreadPoolExecutor DISK_IO = new ThreadPoolExecutor(
        1, 1, 0L, TimeUnit.MILLISECONDS, new ArrayBlockingQueue<Runnable>(1),
        runnable -> {
            Thread thread = new Thread(runnable, "mc17101-perks-disk");
            thread.setDaemon(true);
            return thread;
        },
        new ThreadPoolExecutor.AbortPolicy());
    private static PendingSave pendingSave;
    private static boolean drainScheduled;
    private static long nextRevision;
    private static long processedRevision;
    private static long successfulRevision;

    private static final class PendingSave {
        private final long revision;
        private final File file;
        private final Set<UUID> snapshot;

        private PendingSave(long revision, File file, Set<UUID> snapshot) {
            this.revision = revision;
            this.file = file;
            this.snapshot = snapshot;
        }
    }

    private PlayerPerks() {}

    public static void init(File configDir) {
        saveFile = new File(configDir, "mc17101_perks.json");
        load();
    }

    public static boolean give(UUID uuid) {
        boolean added = cosmeticPerks.add(uuid);
        // Adding a UUID that is already present returns false and skips the write.
        if (added) save();
        return added;
    }

    public static boolean remove(UUID uuid) {
        boolean removed = cosmeticPerks.remove(uuid);
        if (removed) save();
        return removed;
    }

    public static boolean has(UUID uuid) {
        return cosmeticPerks.contains(uuid);
    }

    public static boolean canUseCosmetics(ICommandSender sender, String commandName) {
        // Any sender for which func_70003_b(2, commandName) is true passes. Otherwise only an
        // EntityPlayerMP whose func_110124_au UUID is in the set passes, so other senders fail.
        if (sender.func_70003_b(2, commandName)) return true;
        return sender instanceof EntityPlayerMP
            && has(((EntityPlayerMP) sender).func_110124_au());
    }

    private static void load() {
        // Requires init to have set saveFile. A missing file, or one that parses to null, keeps
        // the current set, and a failed parse is logged.
        if (!saveFile.exists()) return;
        try (FileReader reader = new FileReader(saveFile)) {
            Type type = new TypeToken<Set<UUID>>() {}.getType();
            Set<UUID> loaded = gson.fromJson(reader, type);
            if (loaded != null) {
                cosmeticPerks.clear();
                cosmeticPerks.addAll(loaded);
            }
        } catch (Exception e) {
            OnePointSevenMod.LOG.error("Failed to load player perks", e);
        }
    }

    private static void save() {
        if (saveFile == null) {
            OnePointSevenMod.LOG.error("PlayerPerks.save() called before init() - perk change not persisted");
            return;
        }

        // Copying before taking the lock gives the writer a set no other thread changes, and a
        // newer copy overwrites an older one still waiting in pendingSave.
        Set<UUID> snapshot = new HashSet<UUID>(cosmeticPerks);
        synchronized (SAVE_MONITOR) {
            long revision = ++nextRevision;
            pendingSave = new PendingSave(revision, saveFile, snapshot);
            if (!ensureDrainScheduledLocked()) {
                OnePointSevenMod.LOG.error("Perk save worker rejected its drain job; changes remain pending");
            }
        }
    }

    public static boolean flush(long timeoutMillis) {
        long deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(Math.max(1L, timeoutMillis));
        synchronized (SAVE_MONITOR) {
            long targetRevision = nextRevision;
            // Nothing is owed if every revision up to the one current at this call was written.
            if (successfulRevision >= targetRevision) return true;
            if (pendingSave != null && !drainScheduled && !ensureDrainScheduledLocked()) {
                return false;
            }
            while (successfulRevision < targetRevision) {
                // Returns false once the target revision has been attempted and no drain job
                // remains, which means the newest write failed. Example: target 2, written 1, and
                // revision 2 failed, so processed is 2 and waiting ends.
                if (processedRevision >= targetRevision && !drainScheduled) return false;
                long remaining = deadline - System.nanoTime();
                if (remaining <= 0L) {
                    OnePointSevenMod.LOG.warn("Timed out flushing player perks");
                    return false;
                }
                try {
                    // Each pass waits only for what remains of the deadline. drainSaves and
                    // ensureDrainScheduledLocked call notifyAll after changing the counters or the
                    // flag, which wakes this wait.
                    TimeUnit.NANOSECONDS.timedWait(SAVE_MONITOR, remaining);
                } catch (InterruptedException exception) {
                    Thread.currentThread().interrupt();
                    OnePointSevenMod.LOG.warn("Interrupted while flushing player perks");
                    return false;
                }
            }
            return true;
        }
    }

    private static boolean ensureDrainScheduledLocked() {
        // A drain already queued or running will pick up the newest pendingSave, so no second job
        // is submitted.
        if (drainScheduled || pendingSave == null) return true;
        drainScheduled = true;
        try {
            DISK_IO.execute(PlayerPerks::drainSaves);
            return true;
        } catch (RejectedExecutionException exception) {
            drainScheduled = false;
            // Waking waiters lets a blocked flush see that no drain is running and return.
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

            // Disk I/O runs without the lock, so give, remove and flush are not held up by the
            // write.
            boolean succeeded = writeAtomically(save.file, save.snapshot);
            synchronized (SAVE_MONITOR) {
                processedRevision = Math.max(processedRevision, save.revision);
                if (succeeded) {
                    successfulRevision = Math.max(successfulRevision, save.revision);
                }
                // If the write failed and nothing newer arrived, the snapshot stays pending for a
                // later save or flush to retry, and the worker exits rather than spinning.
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

    private static boolean writeAtomically(File targetFile, Set<UUID> snapshot) {
        // Serializes into a .tmp file beside the target, then renames it over the target with an
        // atomic move so the old file is replaced in one step. When the file system refuses atomic
        // moves, a plain replacing move is used. Any exception is logged and returned as false,
        // which drainSaves treats as a failed revision.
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
            OnePointSevenMod.LOG.error("Failed to save player perks", e);
            return false;
        }
    }
}
