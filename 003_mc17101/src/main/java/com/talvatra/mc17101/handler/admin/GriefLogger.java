package com.talvatra.mc17101.handler.admin;

import com.talvatra.mc17101.entity.projectile.EntityExplosiveArrow;

import cpw.mods.fml.common.eventhandler.SubscribeEvent;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.block.Block;
import net.minecraft.block.material.Material;
import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityLivingBase;
import net.minecraft.entity.item.EntityTNTPrimed;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.init.Blocks;
import net.minecraft.init.Items;
import net.minecraft.item.ItemStack;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.world.ChunkPosition;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.world.BlockEvent;
import net.minecraftforge.event.world.ExplosionEvent;

/**
 * Records likely griefing - player-placed TNT, fire or lava, lava buckets used on blocks, ignited
 * TNT, and player-caused explosions that actually destroyed blocks.
 *
 * The in-memory buffer only covers activity since the last restart, so recent entries are
 * seeded from the admin log (up to {@link #RELOAD_DAYS} days back).
 */
public final class GriefLogger {
    private static final int MAX_ENTRIES = 500;
    /** Days of the admin log to consider when seeding recent entries on boot. */
    private static final int RELOAD_DAYS = 14;
    /**
     * Parses one GRIEF line of the admin log as written by {@link #addEntry}: time stamp, player,
     * action, coordinates and dimension name.
     */
    private static final Pattern ADMIN_LOG_LINE = Pattern.compile(
            "^\\[(\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2})\\] \\[GRIEF\\] (\\S+) (.+)"
                    + " at (-?\\d+), (-?\\d+), (-?\\d+) \\(([^)]*)\\)$");
    /** Per-thread, since SimpleDateFormat is not thread-safe. */
    private static final ThreadLocal<SimpleDateFormat> TIME_FORMAT =
            ThreadLocal.withInitial(() -> new SimpleDateFormat("HH:mm:ss"));
    public static final GriefLogger INSTANCE = new GriefLogger();

    public static final class LogEntry {
        public final String player;
        public final String action;
        public final int x, y, z, dimension;
        public final long timestamp;

        public LogEntry(String player, String action, int x, int y, int z, int dimension) {
            this(player, action, x, y, z, dimension, System.currentTimeMillis());
        }

        /** Full constructor for replaying entries read back from the admin log file. */
        private LogEntry(String player, String action, int x, int y, int z, int dimension,
                         long timestamp) {
            this.player = player;
            this.action = action;
            this.x = x;
            this.y = y;
            this.z = z;
            this.dimension = dimension;
            this.timestamp = timestamp;
        }

        public String format() {
            String time = TIME_FORMAT.get().format(new Date(timestamp));
            String dimName = AdminLog.dimName(dimension);
            return "\u00A77[" + time + "] \u00A7f" + player
                    + " \u00A7e" + action
                    + " \u00A77at \u00A7f" + x + ", " + y + ", " + z
                    + " \u00A77(" + dimName + ")";
        }
    }

    private final List<LogEntry> entries = new ArrayList<LogEntry>();

    private GriefLogger() {
    }

    private void addEntry(LogEntry entry) {
        synchronized (entries) {
            entries.add(entry);
            while (entries.size() > MAX_ENTRIES) {
                entries.remove(0);
            }
        }
        AdminLog.log("GRIEF", entry.player + " " + entry.action + " at " + entry.x + ", "
                + entry.y + ", " + entry.z + " (" + AdminLog.dimName(entry.dimension) + ")");
    }

    public List<LogEntry> getRecent(int count) {
        synchronized (entries) {
            int start = Math.max(0, entries.size() - count);
            return new ArrayList<LogEntry>(entries.subList(start, entries.size()));
        }
    }

    /** Clears the buffer. The log file itself is left untouched. */
    public void resetSession() {
        synchronized (entries) {
            entries.clear();
        }
    }

    /**
     * Seeds the in-memory buffer from the GRIEF lines of the admin log. File I/O runs outside the
     * lock so online listeners are not blocked.
     */
    public void loadFromAdminLog() {
        List<LogEntry> loaded = new ArrayList<LogEntry>();
        SimpleDateFormat stamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        for (String line : AdminLog.readCategoryLines("GRIEF", RELOAD_DAYS)) {
            Matcher match = ADMIN_LOG_LINE.matcher(line);
            if (!match.matches() || "Unknown".equals(match.group(2))) {
                continue;
            }
            Integer dimension = dimensionId(match.group(7));
            if (dimension == null) {
                continue; // dimension name not recognised
            }
            try {
                loaded.add(new LogEntry(match.group(2), match.group(3),
                        Integer.parseInt(match.group(4)), Integer.parseInt(match.group(5)),
                        Integer.parseInt(match.group(6)), dimension,
                        stamp.parse(match.group(1)).getTime()));
            } catch (ParseException ignored) {
            } catch (NumberFormatException ignored) {
            }
        }
        synchronized (entries) {
            loaded.addAll(entries); // keep anything buffered while the files were read
            entries.clear();
            entries.addAll(loaded.subList(Math.max(0, loaded.size() - MAX_ENTRIES), loaded.size()));
        }
    }

    /**
     * Counts the affected positions of an explosion that are not air, i.e. the blocks it is about
     * to destroy.
     */
    static int destroyedBlocks(ExplosionEvent.Detonate event) {
        int count = 0;
        for (Object o : event.getAffectedBlocks()) {
            ChunkPosition position = (ChunkPosition) o;
            if (event.world.func_147439_a(position.field_151329_a, position.field_151327_b,
                    position.field_151328_c).func_149688_o() != Material.field_151579_a) {
                count++;
            }
        }
        return count;
    }

    /** Inverse of {@link AdminLog#dimName}; null when the name is not recognised. */
    private static Integer dimensionId(String name) {
        if ("Overworld".equals(name)) {
            return 0;
        } else if ("Nether".equals(name)) {
            return -1;
        } else if ("End".equals(name)) {
            return 1;
        } else if (name.startsWith("dim")) {
            try {
                return Integer.parseInt(name.substring(3).trim());
            } catch (NumberFormatException ignored) {
            }
        }
        return null;
    }

    public List<LogEntry> getByPlayer(String playerName, int count) {
        List<LogEntry> result = new ArrayList<LogEntry>();
        synchronized (entries) {
            for (int i = entries.size() - 1; i >= 0 && result.size() < count; i--) {
                if (entries.get(i).player.equalsIgnoreCase(playerName)) {
                    result.add(0, entries.get(i));
                }
            }
        }
        return result;
    }

    public List<LogEntry> getNear(int cx, int cy, int cz, int dim, int radius, int count) {
        List<LogEntry> result = new ArrayList<LogEntry>();
        long radiusSquared = (long) radius * radius;
        synchronized (entries) {
            for (int i = entries.size() - 1; i >= 0 && result.size() < count; i--) {
                LogEntry e = entries.get(i);
                if (e.dimension != dim) continue;
                long dx = e.x - cx, dy = e.y - cy, dz = e.z - cz;
                if (dx * dx + dy * dy + dz * dz <= radiusSquared) {
                    result.add(0, e);
                }
            }
        }
        return result;
    }

    @SubscribeEvent
    public void onBlockPlace(BlockEvent.PlaceEvent event) {
        if (event.player == null || event.world.field_72995_K) return;
        // Prefer placedBlock, falling back to the event's block.
        Block placed = event.placedBlock != null ? event.placedBlock : event.block;
        if (placed == null) return;
        String action;
        if (placed == Blocks.field_150335_W) {
            action = "placed TNT";
        } else if (placed == Blocks.field_150480_ab) {
            action = "placed FIRE";
        } else if (placed == Blocks.field_150356_k || placed == Blocks.field_150353_l) {
            action = "placed LAVA";
        } else {
            return;
        }
        addEntry(new LogEntry(event.player.func_70005_c_(), action,
                event.x, event.y, event.z, event.player.field_71093_bK));
    }

    @SubscribeEvent
    public void onPlayerInteract(PlayerInteractEvent event) {
        if (event.action != PlayerInteractEvent.Action.RIGHT_CLICK_BLOCK
                || event.entityPlayer == null
                || event.entityPlayer.field_70170_p.field_72995_K) return;
        ItemStack held = event.entityPlayer.func_70694_bm();
        if (held == null) return;
        String action;
        if (held.func_77973_b() == Items.field_151129_at) {
            // Right-clicking a tile entity without sneaking uses the block rather than
            // emptying the bucket, so it is not recorded.
            TileEntity te = event.world.func_147438_o(event.x, event.y, event.z);
            if (!event.entityPlayer.func_70093_af() && te != null) return;
            action = "interacted with LAVA BUCKET";
        } else if (held.func_77973_b() == Items.field_151033_d
                || held.func_77973_b() == Items.field_151059_bz) {
            // Flint and steel or a fire charge only counts when used on TNT.
            if (event.world.func_147439_a(event.x, event.y, event.z) != Blocks.field_150335_W) return;
            action = "ignited TNT";
        } else {
            return;
        }
        addEntry(new LogEntry(event.entityPlayer.func_70005_c_(), action,
                event.x, event.y, event.z, event.entityPlayer.field_71093_bK));
    }

    @SubscribeEvent
    public void onExplosion(ExplosionEvent.Detonate event) {
        if (event.world.field_72995_K) return;
        // Only explosions that are allowed to destroy blocks are of interest.
        if (!event.explosion.field_82755_b) return;
        EntityLivingBase placer = event.explosion.func_94613_c();
        // An explosive arrow's blast is attributed to whoever shot it.
        if (placer == null && event.explosion.field_77283_e instanceof EntityExplosiveArrow) {
            Entity shooter = ((EntityExplosiveArrow) event.explosion.field_77283_e).getThrower();
            if (shooter instanceof EntityLivingBase) {
                placer = (EntityLivingBase) shooter;
            }
        }
        if (!(placer instanceof EntityPlayer)) return;
        int blocksDestroyed = destroyedBlocks(event);
        // An explosion that destroys nothing is not recorded.
        if (blocksDestroyed == 0) return;
        String player = placer.func_70005_c_();
        String action;
        if (event.explosion.field_77283_e instanceof EntityTNTPrimed) {
            action = "caused a TNT explosion";
        } else if (event.explosion.field_77283_e instanceof EntityExplosiveArrow) {
            action = "caused an explosive-arrow blast";
        } else {
            action = "caused an explosion";
        }
        action += " that destroyed " + blocksDestroyed + (blocksDestroyed == 1 ? " block" : " blocks");
        addEntry(new LogEntry(player, action,
                (int) Math.floor(event.explosion.field_77284_b),
                (int) Math.floor(event.explosion.field_77285_c),
                (int) Math.floor(event.explosion.field_77282_d),
                event.world.field_73011_w.field_76574_g));
    }
}
