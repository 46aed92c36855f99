package com.talvatra.mc17101.handler.admin;

import com.talvatra.mc17101.OnePointSevenMod;
import com.gtnewhorizon.gtnhlib.util.ServerThreadUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.command.ICommandSender;
import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityList;
import net.minecraft.nbt.CompressedStreamTools;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.ChatComponentText;
import net.minecraft.util.ChatComponentTranslation;
import net.minecraft.world.WorldServer;

/**
 * {@code /btb restoreanimals}: compares the animals kept in a world backup with the world as it
 * is now, and lists (preview) or puts back (apply) the named ones that exist nowhere any more.
 *
 * <p>A backup is one or more compressed NBT files in {@code <world>/btb_restore/}, each with an
 * "Animals" list of saved entities; every entry carries "btb_dim", the save folder of its
 * dimension ("" for the overworld), and "btb_src", the backup it came from. An animal counts as
 * present when its UUID is loaded in a world, saved in a chunk of a region file, or parked on a
 * player in a player file. A missing animal whose death is in the PET admin log is only put back
 * with {@code revive}. The anchor word, when given, limits the run to the animals it names (see
 * {@link #selects}). The disk reads run on a background thread; the result comes back on the
 * server thread.
 */
public final class AnimalRestorer {

    private static final String BACKUP_DIR = "btb_restore";
    /** Admin-log days searched for pet deaths (the log keeps 100). */
    private static final int DEATH_LOG_DAYS = 100;
    private static final int MAX_CHAT_LINES = 30;

    /** One run at a time; cleared when the result has been presented. */
    private static final AtomicBoolean RUNNING = new AtomicBoolean(false);

    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "BTB-AnimalRestorer");
        t.setDaemon(true);
        return t;
    });

    private AnimalRestorer() {
    }

    /** Lists, or with {@code apply} restores, the backed-up animals that are missing now. */
    public static void diff(final ICommandSender sender, final boolean apply, final String anchor,
            final boolean revive) {
        if (!RUNNING.compareAndSet(false, true)) {
            sender.func_145747_a(new ChatComponentTranslation("commands.btb.restoreanimals_running"));
            return;
        }
        try {
            MinecraftServer server = MinecraftServer.func_71276_C();
            final File saveDir = server.field_71305_c[0].func_72860_G().func_75765_b();
            // Entities being written right now would otherwise be missed by the disk sweep.
            SavedWorldFiles.flushPendingChunkWrites();
            final Set<UUID> present = new HashSet<>();
            final List<File> regionDirs = new ArrayList<>();
            for (WorldServer world : server.field_71305_c) {
                if (world == null) continue;
                for (Object entity : world.field_72996_f) {
                    present.add(((Entity) entity).func_110124_au());
                }
                String subfolder = world.field_73011_w.getSaveFolder();
                regionDirs.add(new File(subfolder == null ? saveDir : new File(saveDir, subfolder), "region"));
            }
            final File playerDir = SavedWorldFiles.playerDataDir();
            sender.func_145747_a(new ChatComponentTranslation("commands.btb.restoreanimals_scan_started"));
            WORKER.execute(() -> {
                List<NBTTagCompound> backup;
                List<String> deaths;
                try {
                    backup = readBackup(new File(saveDir, BACKUP_DIR));
                    for (File dir : regionDirs) collectRegionUuids(dir, present);
                    for (SavedWorldFiles.ParkedMount parked : SavedWorldFiles.readParkedMounts(playerDir)) {
                        present.add(parked.uuid);
                    }
                    deaths = AdminLog.readCategoryLines("PET", DEATH_LOG_DAYS);
                } catch (RuntimeException e) {
                    OnePointSevenMod.LOG.error("Animal restore sweep failed", e);
                    RUNNING.set(false);
                    return;
                }
                final List<NBTTagCompound> animals = backup;
                final List<String> deathLines = deaths;
                try {
                    ServerThreadUtil.addScheduledTask(() -> {
                        try {
                            present(sender, animals, present, deathLines, apply, anchor, revive);
                        } finally {
                            RUNNING.set(false);
                        }
                    });
                } catch (RuntimeException e) {
                    RUNNING.set(false);
                }
            });
        } catch (RuntimeException e) {
            RUNNING.set(false);
            throw e;
        }
    }

    /** Server thread: one line per missing animal, restoring it when asked. */
    private static void present(ICommandSender sender, List<NBTTagCompound> animals, Set<UUID> present,
            List<String> deathLines, boolean apply, String anchor, boolean revive) {
        if (animals.isEmpty()) {
            sender.func_145747_a(new ChatComponentTranslation("commands.btb.restoreanimals_no_backup", BACKUP_DIR));
            return;
        }
        int selected = 0;
        int missing = 0;
        int restored = 0;
        int failed = 0;
        for (NBTTagCompound tag : animals) {
            String name = tag.func_74779_i("CustomName");
            if (name.isEmpty() || !tag.func_150297_b("UUIDMost", 4)) continue;
            if (anchor != null && !selects(tag, name, anchor)) continue;
            selected++;
            if (present.contains(new UUID(tag.func_74763_f("UUIDMost"), tag.func_74763_f("UUIDLeast")))) continue;
            missing++;
            boolean dead = diedOf(name, deathLines);
            WorldServer world = worldFor(tag.func_74779_i("btb_dim"));
            String state;
            if (!apply) {
                state = dead ? "missing, died (revive to restore)" : "missing";
            } else if (dead && !revive) {
                state = "died, not restored (add revive)";
            } else if (world != null && spawn(world, tag)) {
                state = "restored";
                restored++;
            } else {
                state = "could not be restored";
                failed++;
            }
            if (missing <= MAX_CHAT_LINES) {
                sender.func_145747_a(new ChatComponentText(describe(tag, name, world) + " - " + state));
            }
            OnePointSevenMod.LOG.info("Animal restore: {} - {}", describe(tag, name, world), state);
        }
        if (missing > MAX_CHAT_LINES) {
            sender.func_145747_a(new ChatComponentTranslation("commands.btb.mules_more", missing - MAX_CHAT_LINES));
        }
        if (missing == 0) {
            sender.func_145747_a(new ChatComponentTranslation("commands.btb.restoreanimals_none",
                    anchor == null ? animals.size() : selected));
        } else if (apply) {
            sender.func_145747_a(new ChatComponentTranslation("commands.btb.restoreanimals_applied", restored, failed));
        } else {
            sender.func_145747_a(new ChatComponentTranslation("commands.btb.restoreanimals_preview", missing));
        }
    }

    /**
     * True when the anchor word names the animal: {@code *} and {@code named} every named animal,
     * an entity name (Horse, Wolf, Ozelot, Villager) the animals of that type, a known player's
     * name the animals that player owns, any other word the animals whose name holds it.
     */
    private static boolean selects(NBTTagCompound tag, String name, String anchor) {
        if (anchor.equals("*") || anchor.equalsIgnoreCase("named")) return true;
        String id = tag.func_74779_i("id");
        if (EntityList.field_75625_b.containsKey(anchor) || EntityList.field_75625_b.containsKey("Entity" + anchor)) {
            return id.equals(anchor) || id.equals("Entity" + anchor);
        }
        MinecraftServer server = MinecraftServer.func_71276_C();
        for (String player : server.func_152358_ax().func_152654_a()) {
            if (player.equalsIgnoreCase(anchor)) {
                String owner = DeathLogger.ownerName(server.field_71305_c[0], tag.func_74779_i("OwnerUUID"));
                return anchor.equalsIgnoreCase(owner);
            }
        }
        return name.toLowerCase(Locale.ROOT).contains(anchor.toLowerCase(Locale.ROOT));
    }

    /** True when a PET death line names the animal ({@code "Name"} in quotes). */
    private static boolean diedOf(String name, List<String> deathLines) {
        String quoted = "\"" + name + "\"";
        for (String line : deathLines) {
            if (line.contains(quoted)) return true;
        }
        return false;
    }

    /** The loaded world whose save folder is {@code dimFolder} ("" for the overworld). */
    private static WorldServer worldFor(String dimFolder) {
        for (WorldServer world : MinecraftServer.func_71276_C().field_71305_c) {
            if (world == null) continue;
            String folder = world.field_73011_w.getSaveFolder();
            if ((folder == null ? "" : folder).equals(dimFolder)) return world;
        }
        return null;
    }

    /** Loads the animal's chunk and spawns it from its saved data, UUID and name included. */
    private static boolean spawn(WorldServer world, NBTTagCompound tag) {
        NBTTagList pos = tag.func_150295_c("Pos", 6);
        if (pos.func_74745_c() < 3) return false;
        world.field_73059_b.func_73158_c((int) Math.floor(pos.func_150309_d(0)) >> 4,
                (int) Math.floor(pos.func_150309_d(2)) >> 4);
        Entity entity = EntityList.func_75615_a(tag, world);
        return entity != null && world.func_72838_d(entity);
    }

    /** Horse "Name" at x, y, z (Overworld) */
    private static String describe(NBTTagCompound tag, String name, WorldServer world) {
        String id = tag.func_74779_i("id");
        String kind = id.startsWith("Entity") ? id.substring("Entity".length()) : id;
        NBTTagList pos = tag.func_150295_c("Pos", 6);
        String where = pos.func_74745_c() < 3 ? "?" : (int) Math.floor(pos.func_150309_d(0)) + ", "
                + (int) Math.floor(pos.func_150309_d(1)) + ", " + (int) Math.floor(pos.func_150309_d(2));
        String dim = world != null ? world.field_73011_w.func_80007_l() : tag.func_74779_i("btb_dim");
        return kind + " \"" + name + "\" at " + where + " (" + dim + ")";
    }

    /** Every animal of every backup file, in file order; an animal in several files only once. */
    private static List<NBTTagCompound> readBackup(File dir) {
        List<NBTTagCompound> animals = new ArrayList<>();
        Set<UUID> seen = new HashSet<>();
        File[] files = dir.listFiles();
        if (files == null) return animals;
        Arrays.sort(files);
        for (File file : files) {
            if (!file.isFile() || !file.getName().endsWith(".dat")) continue;
            try (InputStream in = new FileInputStream(file)) {
                NBTTagList list = CompressedStreamTools.func_74796_a(in).func_150295_c("Animals", 10);
                for (int i = 0; i < list.func_74745_c(); i++) {
                    NBTTagCompound tag = list.func_150305_b(i);
                    if (seen.add(new UUID(tag.func_74763_f("UUIDMost"), tag.func_74763_f("UUIDLeast")))) animals.add(tag);
                }
            } catch (Exception unreadable) {
                OnePointSevenMod.LOG.warn("Could not read animal backup {}", file.getName());
            }
        }
        return animals;
    }

    /**
     * Adds the UUID of every entity saved in the region files of one dimension, mounts of saved
     * riders included. Read-only, straight from the Anvil files, so the live region cache is not
     * touched.
     */
    private static void collectRegionUuids(File regionDir, Set<UUID> out) {
        File[] files = regionDir.listFiles();
        if (files == null) return;
        for (File file : files) {
            if (!file.isFile() || !file.getName().endsWith(".mca")) continue;
            try {
                // One unreadable chunk does not end the sweep.
                SavedWorldFiles.readRegionEntities(file, entity -> {
                    // A saved rider holds its mount under "Riding"; a short walk covers mount chains.
                    for (int depth = 0; entity != null && depth < 4; depth++) {
                        if (entity.func_150297_b("UUIDMost", 4)) {
                            out.add(new UUID(entity.func_74763_f("UUIDMost"), entity.func_74763_f("UUIDLeast")));
                        }
                        entity = entity.func_150297_b("Riding", 10) ? entity.func_74775_l("Riding") : null;
                    }
                });
            } catch (Exception e) {
                OnePointSevenMod.LOG.warn("Animal restore could not read region file {}", file.getName());
            }
        }
    }
}
