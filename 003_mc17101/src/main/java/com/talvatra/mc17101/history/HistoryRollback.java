package com.talvatra.mc17101.history;

import com.talvatra.mc17101.OnePointSevenMod;
import com.talvatra.mc17101.core.config.ModConfig;
import com.talvatra.mc17101.handler.admin.AdminLog;

import cpw.mods.fml.common.registry.GameData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import net.minecraft.block.Block;
import net.minecraft.block.BlockChest;
import net.minecraft.block.material.Material;
import net.minecraft.command.ICommandSender;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.inventory.IInventory;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.tileentity.TileEntityChest;
import net.minecraft.util.ChatComponentTranslation;
import net.minecraft.util.IChatComponent;
import net.minecraft.world.WorldServer;
import net.minecraftforge.common.DimensionManager;

/**
 * Undoes a {@code /history} query.
 *
 * <p>A rollback is previewed and then confirmed with an explicit {@code confirm}. Applying spreads
 * entries over ticks, writes only where the entry says it was, rewrites nothing changed since, and
 * reports every refusal.
 *
 * {@code /history <filters> restore} puts the damage back. It is previewed, confirmed and
 * refuses whatever was changed again since.
 */
public final class HistoryRollback {

    /** Most records a single rollback will take on. */
    public static final int MAX_RECORDS = 50_000;

    /** Largest radius a rollback accepts. */
    public static final int MAX_RADIUS = 100;

    /**
     * Used when the query gives no radius.
     */
    private static final int DEFAULT_RADIUS = 10;

    /** Entries applied per server tick at most. */
    private static final int PER_TICK = 500;
    /**
     * 25 ms, half of the 50 ms a server tick gets at 20 ticks per second.
     */
    private static final long TICK_BUDGET_NANOS = 25L * 1_000_000L;

    /** How long a preview waits for its confirmation. */
    public static final long PREVIEW_TTL_MILLIS = TimeUnit.MINUTES.toMillis(2);

    /** Notes shown in chat after a job; the rest only go to the admin log. */
    static final int MAX_NOTES_IN_CHAT = 25;
    /** Notes kept per job at most. */
    static final int MAX_NOTES_LOGGED = 200;

    /** Actions a rollback can undo. */
    static final EnumSet<HistoryAction> REVERSIBLE = EnumSet.of(HistoryAction.BREAK,
            HistoryAction.PLACE, HistoryAction.CONTAINER, HistoryAction.EXPLODE,
            HistoryAction.BUCKET_FILL, HistoryAction.BUCKET_EMPTY,
            HistoryAction.BURN, HistoryAction.FLOW);

    /**
     * Outcome codes returned by apply; any other value falls into the unknown branch of step.
     */
    private static final int APPLIED = 0;
    private static final int CHANGED = 1;   // world no longer matches the entry (rebuilt after us)
    private static final int MISSING = 2;   // container is gone or unreachable
    private static final int UNKNOWN = 3;   // block or item that is not registered
    private static final int NO_WORLD = 4;   // the record's world could not be loaded

    /**
     * Keyed by sender key, so each sender has at most one preview.
     */
    private static final Map<String, Pending> PENDING = new HashMap<String, Pending>();
    private static Job running;

    private HistoryRollback() {
    }

    /** The filter words a rollback can act on. */
    public static String[] filterWords() {
        return new String[]{"break", "place", "container", "+container", "-container",
                "explosion", "bucket", "fire", "liquid"};
    }

    /** Forgets pending previews and any running job. */
    public static void resetSession() {
        PENDING.clear();
        running = null;
    }

    public static boolean isRunning() {
        return running != null;
    }

    /**
     * {@code restore} is the same thing with the world on the other side - see {@link #plan}.
     */
    public static void handle(EntityPlayerMP player, HistoryStore store, boolean restore, String[] params) {
        if (!ModConfig.historyRollbackEnabled) {
            say(player, "btb.history.rollback.disabled");
            return;
        }
        // Only the first parameter can be a confirm or cancel word; "ja" and "avbryt" are accepted
        // too.
        String first = params.length > 0 ? params[0].toLowerCase(Locale.ROOT) : "";
        if ("confirm".equals(first) || "ja".equals(first)) {
            confirm(player, store, restore);
            return;
        }
        if ("cancel".equals(first) || "avbryt".equals(first)) {
            cancel(player, restore);
            return;
        }

        if (params.length == 0 || !HistoryCommand.hasParam(params, "t")) {
            // No time window means "undo everything"
            say(player, "btb.history.rollback.need_time");
            return;
        }
        // A global radius is only allowed together with a named player.
        boolean global = false;
        for (String param : params) {
            String lower = param.toLowerCase(Locale.ROOT);
            // Both the "r:" and "radius:" spellings are recognised.
            if ((lower.startsWith("r:") || lower.startsWith("radius:")) && lower.endsWith("global")) {
                global = true;
            }
        }
        // Worked: "t:1h r:global" is refused, while the same with a user filter naming a player
        // goes on.
        if (global && !namesAPlayer(params)) {
            say(player, "btb.history.rollback.no_global", MAX_RADIUS);
            return;
        }

        final StringBuilder description = new StringBuilder();
        HistoryQuery query = HistoryCommand.buildQuery(player, store, params, description,
                DEFAULT_RADIUS, MAX_RADIUS);
        if (query == null) {
            return;
        }

        // Only reversible actions are searched; a filter naming none of them leaves nothing to do.
        EnumSet<HistoryAction> actions = EnumSet.copyOf(REVERSIBLE);
        if (query.actions != null) {
            actions.retainAll(query.actions);
        }
        if (actions.isEmpty()) {
            say(player, "btb.history.rollback.nothing_reversible", join(filterWords()));
            return;
        }
        query.actions = actions;
        query.includeEntityPositions = false;
        // One past the cap, so "too many" and "exactly the cap fits" stay apart.
        query.limit = MAX_RECORDS + 1;

        final String title = HistoryFormat.translate("btb.history.header_query", description.toString());
        final UUID playerId = player.func_110124_au();
        final String playerName = player.func_70005_c_();
        final String key = HistoryCommand.senderKey(player);
        final int dimension = query.dimension;
        final HistoryStore asked = store;
        say(player, "btb.history.searching");
        store.query(query, result -> {
            // The player is looked up again by id and name, because the answer may come after they
            // left; then the result is dropped and nothing is left pending.
            ICommandSender who = HistoryCommand.resolve(null, playerId, playerName);
            if (!(who instanceof EntityPlayerMP)) {
                return;
            }
            EntityPlayerMP asking = (EntityPlayerMP) who;
            if (result.error != null) {
                say(asking, "btb.history.failed", result.error);
                return;
            }
            if (result.truncated || result.records.size() > MAX_RECORDS) {
                say(asking, "btb.history.rollback.too_many", MAX_RECORDS);
                return;
            }
            // A partial result is refused as a whole rather than rolled back in part.
            if (result.partial) {
                say(asking, "btb.history.rollback.partial");
                return;
            }

            Plan plan = plan(result.records, restore);
            if (plan.records.isEmpty()) {
                say(asking, restore ? "btb.history.rollback.none_restore" : "btb.history.rollback.none", title);
                if (plan.alreadyDone > 0) {
                    say(asking, "btb.history.rollback.already", plan.alreadyDone);
                }
                return;
            }
            // One preview per sender key; a new preview replaces an older one of either kind.
            PENDING.put(key, new Pending(asked, plan, restore, dimension,
                    System.currentTimeMillis() + PREVIEW_TTL_MILLIS, title));

            say(asking, restore ? "btb.history.rollback.preview_restore" : "btb.history.rollback.preview", title);
            if (plan.blocksBack > 0) {
                say(asking, "btb.history.rollback.blocks_back", plan.blocksBack);
            }
            if (plan.blocksAway > 0) {
                say(asking, "btb.history.rollback.blocks_away", plan.blocksAway);
            }
            if (plan.containerChanges > 0) {
                say(asking, "btb.history.rollback.items", plan.containerChanges, plan.items);
            }
            if (plan.alreadyDone > 0) {
                say(asking, "btb.history.rollback.already", plan.alreadyDone);
            }
            say(asking, restore ? "btb.history.rollback.confirm_hint_restore"
                    : "btb.history.rollback.confirm_hint", PREVIEW_TTL_MILLIS / 1000);
        });
    }

    private static void confirm(EntityPlayerMP player, HistoryStore store, boolean restore) {
        String key = HistoryCommand.senderKey(player);
        Pending pending = PENDING.get(key);
        if (pending == null || pending.restore != restore) {
            // The pending preview must be of the same kind as the confirmation.
            say(player, "btb.history.rollback.nothing_pending");
            return;
        }
        // The preview is dropped before the checks below, so an expired, other-store or busy
        // confirmation needs a fresh preview.
        PENDING.remove(key);
        if (System.currentTimeMillis() > pending.expires || pending.store != store) {
            say(player, "btb.history.rollback.expired");
            return;
        }
        if (running != null) {
            say(player, "btb.history.rollback.busy");
            return;
        }
        // Integer.MIN_VALUE as the preview's dimension marks a search across every dimension; the
        // job then resolves the world for each record instead of once here.
        boolean global = pending.dimension == Integer.MIN_VALUE;
        WorldServer world = global ? null : worldFor(pending.dimension);
        if (!global && world == null) {
            say(player, "btb.history.rollback.world_gone");
            return;
        }

        final Job job = new Job(player.func_110124_au(), player.func_70005_c_(), store, world,
                pending.plan.records, restore, pending.title);
        // Only one job runs at a time for all players; tick() drives it until finish() clears this
        // field.
        running = job;
        say(player, "btb.history.rollback.started", pending.plan.records.size());
        AdminLog.log("ROLLBACK", player.func_70005_c_() + (restore ? " restores " : " rolls back ")
                + pending.plan.records.size() + " entries " + pending.title + " in "
                + (global ? "every dimension" : AdminLog.dimName(pending.dimension)));
        job.step(); // start on this tick, so a one-tick job still answers this tick
    }

    /** True when a user or player filter names at least one player. */
    static boolean namesAPlayer(String[] params) {
        for (String param : params) {
            int colon = param.indexOf(':');
            if (colon <= 0) {
                continue;
            }
            String key = param.substring(0, colon).toLowerCase(Locale.ROOT);
            if (!"u".equals(key) && !"user".equals(key) && !"p".equals(key) && !"player".equals(key)) {
                continue;
            }
            String value = param.substring(colon + 1);
            if (value.startsWith("!")) {
                // Returns at once, so a negated filter decides even when a later parameter names
                // someone.
                return false; // "every player except someone" names nobody
            }
            for (String name : value.split(",")) {
                name = name.trim();
                // Names starting with # do not count as a player, and neither do empty entries
                // such as in "u:,".
                if (!name.isEmpty() && !name.startsWith("#")) {
                    return true;
                }
            }
        }
        return false;
    }

    static WorldServer worldFor(int dimension) {
        WorldServer world = DimensionManager.getWorld(dimension);
        if (world == null && DimensionManager.isDimensionRegistered(dimension)) {
            // An unloaded dimension is loaded on demand.
            DimensionManager.initDimension(dimension);
            world = DimensionManager.getWorld(dimension);
        }
        return world;
    }

    private static void cancel(EntityPlayerMP player, boolean restore) {
        String key = HistoryCommand.senderKey(player);
        Pending pending = PENDING.get(key);
        if (pending == null || pending.restore != restore) {
            say(player, "btb.history.rollback.nothing_pending");
            return;
        }
        PENDING.remove(key);
        say(player, "btb.history.rollback.cancelled");
    }

    /** Advances the running job, if any. Cheap when idle. */
    public static void tick() {
        Job job = running;
        if (job != null) {
            job.step();
        }
    }

    private static void say(ICommandSender who, String key, Object... args) {
        who.func_145747_a(new ChatComponentTranslation(key, args));
    }

    private static String join(String[] words) {
        StringBuilder text = new StringBuilder();
        for (String word : words) {
            if (text.length() > 0) {
                text.append(", ");
            }
            text.append(word);
        }
        return text.toString();
    }

    // ----------------------------------------------------------------------------- planning

    /** What a rollback would do, counted for the preview. */
    static final class Plan {
        final List<HistoryRecord> records = new ArrayList<HistoryRecord>();
        int blocksBack;
        int blocksAway;
        int containerChanges;
        int items;
        int alreadyDone;
    }

    /**
     * Undoing means applying the change in one direction and skipping the other: undoing a BREAK
     * writes blocks where nothing is, undoing a PLACE takes blocks away. An entry whose flag says
     * it is already in the wanted state is left alone.
     */
    static Plan plan(List<HistoryRecord> matches, boolean restore) {
        Plan plan = new Plan();
        for (HistoryRecord record : matches) {
            if (!REVERSIBLE.contains(record.action)) {
                continue;
            }
            boolean rolledBack = record.isRolledBack();
            // Rolling back takes only unflagged entries and restoring only flagged ones; entries
            // skipped while restoring are not counted.
            if (rolledBack != restore) {
                if (!restore) {
                    plan.alreadyDone++;
                }
                continue;
            }
            // Such records are counted nowhere, so the preview can show fewer entries than the
            // query matched.
            if (record.file == null || record.offset < 0) {
                continue; // without its place in a file the record's flags cannot be updated
            }
            plan.records.add(record);
            if (record.action == HistoryAction.CONTAINER) {
                plan.containerChanges++;
                // extra is a signed item count, so its size is what moves in either direction.
                plan.items += Math.abs(record.extra);
            } else if (putsBlockBack(record.action) != restore) {
                plan.blocksBack++;
            } else {
                plan.blocksAway++;
            }
        }
        if (restore) {
            // Restore works through the entries in reverse order.
            Collections.reverse(plan.records);
        }
        return plan;
    }

    /** True when undoing the action puts the block it names back into the world. */
    static boolean putsBlockBack(HistoryAction action) {
        return action != HistoryAction.PLACE && action != HistoryAction.BUCKET_EMPTY;
    }

    /**
     * A preview waiting for confirm or cancel. Its plan is applied as it stands, without a new
     * query, so each record checks the world again when applied.
     */
    private static final class Pending {
        final HistoryStore store;
        final Plan plan;
        final boolean restore;
        final int dimension;
        final long expires;
        final String title;

        Pending(HistoryStore store, Plan plan, boolean restore, int dimension, long expires, String title) {
            this.store = store;
            this.plan = plan;
            this.restore = restore;
            this.dimension = dimension;
            this.expires = expires;
            this.title = title;
        }
    }

    // ----------------------------------------------------------------------------- applying

    /** A record the job left alone, and why. */
    private static final class Note {
        final HistoryRecord record;
        final String key;
        final String reason;
        /** Items short, or 0 for other refusals. */
        final int number;

        Note(HistoryRecord record, String key, String reason, int number) {
            this.record = record;
            this.key = key;
            this.reason = reason;
            this.number = number;
        }
    }

    /**
     * One confirmed rollback or restore, applied a slice per tick. index is the next record to
     * try, and the counters feed the final summary.
     */
    private static final class Job {
        final UUID playerId;
        final String playerName;
        final HistoryStore store;
        /** Null when the range spans worlds; {@link #step} resolves per record then. */
        final WorldServer fixedWorld;
        /** The world of the record being applied. */
        WorldServer world;
        final List<HistoryRecord> records;
        final boolean restore;
        final String title;

        int index;
        int applied;
        int changed;
        int missing;
        int unknown;
        int noWorld;
        int shortItems;
        int shortRecords;
        int flagsFailed;
        int ticks;
        final List<Note> notes = new ArrayList<Note>();

        Job(UUID playerId, String playerName, HistoryStore store, WorldServer world,
                List<HistoryRecord> records, boolean restore, String title) {
            this.playerId = playerId;
            this.playerName = playerName;
            this.store = store;
            this.fixedWorld = world;
            this.records = records;
            this.restore = restore;
            this.title = title;
        }

        /** Applies records until the tick budget is spent. Every record is attempted exactly once. */
        void step() {
            ticks++;
            long deadline = System.nanoTime() + TICK_BUDGET_NANOS;
            int done = 0;
            // Stops at 500 entries or 25 ms, whichever comes first; 50,000 entries therefore take
            // at least 100 ticks.
            while (index < records.size() && done < PER_TICK && System.nanoTime() < deadline) {
                // The index moves on before the record is applied, so a record that throws is not
                // tried again on the next tick.
                HistoryRecord record = records.get(index++);
                done++;
                // Resolved per record when the job spans dimensions.
                world = fixedWorld != null ? fixedWorld : HistoryRollback.worldFor(record.dimension);
                int result;
                if (world == null) {
                    result = NO_WORLD;
                } else {
                    try {
                        result = apply(record);
                    } catch (RuntimeException failure) {
                        // A failing record is counted as unknown rather than stopping the job.
                        OnePointSevenMod.LOG.warn("History: could not {} a record at {}, {}, {}: {}",
                                restore ? "restore" : "roll back", record.x, record.y, record.z, failure.toString());
                        result = UNKNOWN;
                    }
                }
                switch (result) {
                    case APPLIED:
                        applied++;
                        int flags = restore ? record.flags & ~HistoryRecord.FLAG_ROLLED_BACK : record.flags | HistoryRecord.FLAG_ROLLED_BACK;
                        boolean persisted = store.patchFlags(record, flags);
                        if (persisted) {
                            break;
                        }
                        // The flag is what stops a second rollback from applying this entry again.
                        flagsFailed++;
                        break;
                    case CHANGED:
                        changed++;
                        note(record, "btb.history.rollback.note_changed", "changed since", 0);
                        break;
                    case MISSING:
                        missing++;
                        note(record, "btb.history.rollback.note_missing", "container gone", 0);
                        break;
                    case NO_WORLD:
                        noWorld++;
                        note(record, "btb.history.rollback.note_no_world", "world not loaded", 0);
                        break;
                    default:
                        unknown++;
                        note(record, "btb.history.rollback.note_unknown", "unknown block or item", 0);
                        break;
                }
            }
            if (index >= records.size()) {
                finish();
            }
        }

        /** At most {@link #MAX_NOTES_LOGGED} notes are kept. */
        private void note(HistoryRecord record, String key, String reason, int number) {
            // Notes past 200 are dropped, while the counters still count every refusal.
            if (notes.size() >= MAX_NOTES_LOGGED) {
                return;
            }
            blobOf(record); // loads the stored details while the record is at hand
            notes.add(new Note(record, key, reason, number));
        }

        private void finish() {
            // Cleared first, so tick() stops calling this job and a new confirmation can start.
            running = null;
            IChatComponent message = new ChatComponentTranslation(
                    restore ? "btb.history.rollback.done_restore" : "btb.history.rollback.done", applied, records.size());
            if (changed > 0) {
                message.func_150257_a(new ChatComponentTranslation("btb.history.rollback.skipped_changed", changed));
            }
            if (missing > 0) {
                message.func_150257_a(new ChatComponentTranslation("btb.history.rollback.skipped_missing", missing));
            }
            if (unknown > 0) {
                message.func_150257_a(new ChatComponentTranslation("btb.history.rollback.skipped_unknown", unknown));
            }
            if (noWorld > 0) {
                message.func_150257_a(new ChatComponentTranslation("btb.history.rollback.skipped_no_world", noWorld));
            }
            if (shortItems > 0) {
                message.func_150257_a(new ChatComponentTranslation("btb.history.rollback.short_items", shortItems));
            }
            if (flagsFailed > 0) {
                message.func_150257_a(new ChatComponentTranslation("btb.history.rollback.flags_failed", flagsFailed));
            }
            ICommandSender requester = HistoryCommand.resolve(null, playerId, playerName);
            // The requester may be offline by now; the summary still goes to the admin log and the
            // console.
            if (requester != null) {
                requester.func_145747_a(message);
            }
            String summary = playerName + (restore ? " restored " : " rolled back ") + applied + " of " + records.size()
                    + " " + title + " in " + ticks + " ticks; changed since " + changed + ", missing " + missing
                    + ", unknown " + unknown + ", world not loaded " + noWorld
                    + ", items short " + shortItems + ", marks not saved " + flagsFailed;
            AdminLog.log("ROLLBACK", summary);
            // Console as well as the admin log.
            OnePointSevenMod.LOG.info("History: {}", summary);
            listNotes(requester);
        }

        /** What was refused, and why: the first notes in chat, all kept notes in the admin log. */
        private void listNotes(ICommandSender requester) {
            if (notes.isEmpty()) {
                return;
            }
            long now = System.currentTimeMillis();
            if (requester != null) {
                requester.func_145747_a(new ChatComponentTranslation("btb.history.rollback.notes_header"));
                int shown = 0;
                for (Note note : notes) {
                    if (shown >= MAX_NOTES_IN_CHAT) {
                        break;
                    }
                    shown++;
                    IChatComponent line = new ChatComponentTranslation(note.key, note.number);
                    line.func_150257_a(HistoryFormat.line(store, note.record, true, now));
                    requester.func_145747_a(line);
                }
                int total = changed + missing + unknown + noWorld + shortRecords;
                if (total > shown) {
                    requester.func_145747_a(new ChatComponentTranslation("btb.history.rollback.notes_more", total - shown));
                }
            }
            for (Note note : notes) {
                // Only short-item notes carry a number above 0.
                String reason = note.number > 0 ? note.number + " items short" : note.reason;
                AdminLog.log("ROLLBACK", "left alone (" + reason + "): " + HistoryFormat.plain(store, note.record));
            }
        }

        /** Applies one record and returns its outcome code. */
        private int apply(HistoryRecord record) {
            HistoryDictionary dictionary = store.dictionary();
            int x = record.x;
            int y = record.y;
            int z = record.z;
            switch (record.action) {
                case CONTAINER:
                    return container(record, dictionary);
                case PLACE: {
                    // Undoing a place: the block that was put there comes out. Redoing it puts
                    // that same block back.
                    Block placed = blockOf(dictionary.name(record.object));
                    if (placed == null) {
                        return UNKNOWN;
                    }
                    if (!restore) {
                        // Undone only while the placed block still stands there; its meta is not
                        // compared.
                        if (world.func_147439_a(x, y, z) != placed) {
                            return CHANGED;
                        }
                        // extra holds the dictionary id of the block the placement replaced; 0
                        // means air, and an id that no longer resolves falls back to air as well.
                        Block back = record.extra == 0 ? Blocks.field_150350_a
                                : blockOf(dictionary.name(record.extra));
                        if (back == null) {
                            back = Blocks.field_150350_a;
                        }
                        // The inventory is emptied first so the block's removal leaves nothing to
                        // drop.
                        clearContents(x, y, z);
                        return set(x, y, z, back, defaultMeta(back), placed) ? APPLIED : UNKNOWN;
                    }
                    // Re-placing: refuse to build over something that stands there now.
                    if (!canOverwrite(x, y, z)) {
                        return CHANGED;
                    }
                    return set(x, y, z, placed, record.meta, null) ? APPLIED : UNKNOWN;
                }
                case BUCKET_EMPTY: {
                    // Undoing a pour takes the liquid up again.
                    Block liquid = liquidOf(dictionary.name(record.object));
                    if (liquid == null) {
                        return UNKNOWN;
                    }
                    if (!restore) {
                        if (!sameLiquid(world.func_147439_a(x, y, z), liquid)) {
                            return CHANGED;
                        }
                        // The liquid is passed as the block left, so neighbours are notified and
                        // the flow settles.
                        return set(x, y, z, Blocks.field_150350_a, 0, liquid) ? APPLIED : UNKNOWN;
                    }
                    if (!canOverwrite(x, y, z)) {
                        return CHANGED;
                    }
                    return set(x, y, z, liquid, 0, null) ? APPLIED : UNKNOWN;
                }
                case BUCKET_FILL: {
                    // Taken-up liquid goes back to where it was taken from.
                    Block liquid = liquidOf(dictionary.name(record.object));
                    if (liquid == null) {
                        return UNKNOWN;
                    }
                    if (!restore) {
                        if (!canOverwrite(x, y, z)) {
                            return CHANGED;
                        }
                        return set(x, y, z, liquid, 0, null) ? APPLIED : UNKNOWN;
                    }
                    if (!sameLiquid(world.func_147439_a(x, y, z), liquid)) {
                        return CHANGED;
                    }
                    return set(x, y, z, Blocks.field_150350_a, 0, liquid) ? APPLIED : UNKNOWN;
                }
                default: {
                    Block block = blockOf(dictionary.name(record.object));
                    if (block == null) {
                        return UNKNOWN;
                    }
                    if (!restore) {
                        if (!canOverwrite(x, y, z)) {
                            // Something else stands there now; writing would undo a rebuild
                            // that happened after the damage.
                            return CHANGED;
                        }
                        if (!set(x, y, z, block, record.meta, null)) {
                            return UNKNOWN;
                        }
                        // Tile data goes in after the block, since restoreTile finds no tile
                        // entity until the block exists.
                        restoreTile(x, y, z, blobOf(record));
                        return APPLIED;
                    }
                    // Re-breaking. Only if what stands there is still the damage.
                    if (world.func_147439_a(x, y, z) != block) {
                        return CHANGED;
                    }
                    clearContents(x, y, z);
                    return set(x, y, z, Blocks.field_150350_a, 0, block) ? APPLIED : UNKNOWN;
                }
            }
        }

        /** The stored details of a record, read on first use and kept on the record. */
        private NBTTagCompound blobOf(HistoryRecord record) {
            if (record.blob == null && record.hasBlob()) {
                record.blob = HistoryStore.readBlob(store.blobFile(HistoryStore.dayKey(record.time),
                        record.dimension), record.blobOffset);
            }
            return record.blob;
        }

        /** Empties the inventory at a position before its block goes away. */
        private void clearContents(int x, int y, int z) {
            TileEntity tile = world.func_147438_o(x, y, z);
            if (!(tile instanceof IInventory)) {
                return;
            }
            IInventory inventory = (IInventory) tile;
            for (int slot = 0; slot < inventory.func_70302_i_(); slot++) {
                if (inventory.func_70301_a(slot) != null) {
                    inventory.func_70299_a(slot, null);
                }
            }
        }

        private boolean set(int x, int y, int z, Block block, int meta, Block leaving) {
            // The liquid test covers both the block written and the one left, so taking a liquid
            // away also updates its neighbours. Other writes use flag 2, which sends the change to
            // clients without neighbour updates.
            boolean liquid = block.func_149688_o().func_76224_d()
                    || (leaving != null && leaving.func_149688_o().func_76224_d());
            // Liquid changes also notify neighbours (flag 3) so the flow updates.
            return world.func_147465_d(x, y, z, block, meta, liquid ? 3 : 2);
        }

        /** Only air, liquids and replaceable blocks may be written over. */
        private boolean canOverwrite(int x, int y, int z) {
            Block current = world.func_147439_a(x, y, z);
            Material material = current.func_149688_o();
            // Anything else, a rebuilt block included, makes the caller report CHANGED.
            return material == Material.field_151579_a || material.func_76224_d()
                    || current.isReplaceable(world, x, y, z);
        }

        private void restoreTile(int x, int y, int z, NBTTagCompound blob) {
            // Tag type 8 is a string: without a string id, or with the TooBig mark, the block
            // comes back with default details.
            if (blob == null || blob.func_74767_n("TooBig") || !blob.func_150297_b("id", 8)) {
                return;
            }
            TileEntity tile = world.func_147438_o(x, y, z);
            if (tile == null) {
                return;
            }
            // A copy, so the cached blob stays as it was stored
            NBTTagCompound copy = (NBTTagCompound) blob.func_74737_b();
            // The stored position is replaced with this one so the tile entity reads its own
            // coordinates.
            copy.func_74768_a("x", x);
            copy.func_74768_a("y", y);
            copy.func_74768_a("z", z);
            // MoreItems is left out of what the tile entity reads.
            copy.func_82580_o("MoreItems");
            try {
                tile.func_145839_a(copy);
            } catch (RuntimeException unreadable) {
                // The block stays back without its details.
                OnePointSevenMod.LOG.warn(
                        "History: the details at {}, {}, {} could not be put back: {}", x, y, z, unreadable.toString());
                return;
            }
            tile.func_70296_d();
            world.func_147471_g(x, y, z);
        }

        /**
         * Returns MISSING when no inventory stands there, and APPLIED even when fewer items moved
         * than wanted.
         */
        private int container(HistoryRecord record, HistoryDictionary dictionary) {
            IInventory inventory = containerAt(record.x, record.y, record.z);
            if (inventory == null) {
                return MISSING;
            }
            Item item = HistoryRollback.itemOf(dictionary.name(record.object));
            if (item == null) {
                return UNKNOWN;
            }
            ItemStack prototype = new ItemStack(item, 1, record.meta);
            NBTTagCompound blob = blobOf(record);
            // Tag type 10 is a compound; the item's tag goes onto the prototype so only stacks
            // with equal tags match.
            if (blob != null && blob.func_150297_b("tag", 10)) {
                prototype.func_77982_d((NBTTagCompound) blob.func_74775_l("tag").func_74737_b());
            }

            // Undo subtracts what the change added, redo repeats it.
            int amount = restore ? record.extra : -record.extra;
            int wanted = Math.abs(amount);
            int moved = amount > 0 ? insert(inventory, prototype, wanted) : remove(inventory, prototype, wanted);
            if (moved < wanted) {
                // Not everything fit or could be found.
                shortItems += wanted - moved;
                shortRecords++;
                note(record, "btb.history.rollback.note_short", "items short", wanted - moved);
            }
            inventory.func_70296_d();
            // Lets clients see the new contents.
            world.func_147471_g(record.x, record.y, record.z);
            // A shortfall still returns APPLIED and the record gets its flag, so a later rollback
            // will not try the missing items again.
            return APPLIED;
        }

        /** A chest answers for both halves of a double chest. */
        private IInventory containerAt(int x, int y, int z) {
            TileEntity tile = world.func_147438_o(x, y, z);
            if (tile instanceof TileEntityChest) {
                Block block = world.func_147439_a(x, y, z);
                if (block instanceof BlockChest) {
                    // If no combined inventory comes back, the single chest is used.
                    IInventory whole = ((BlockChest) block).func_149951_m(world, x, y, z);
                    if (whole != null) {
                        return whole;
                    }
                }
                return (IInventory) tile;
            }
            return tile instanceof IInventory ? (IInventory) tile : null;
        }
    }

    /** "minecraft:stone" -> block. Unknown names come back null. */
    static Block blockOf(String name) {
        // Names with the "entity:" prefix are never blocks.
        if (name == null || name.isEmpty() || name.startsWith("entity:")) {
            return null;
        }
        if (!GameData.getBlockRegistry().func_148741_d(name)) {
            return null;
        }
        Block block = (Block) GameData.getBlockRegistry().func_82594_a(name);
        // Air is accepted only when asked for by its own name; any other name that gives air
        // counts as unknown.
        return block == Blocks.field_150350_a && !"minecraft:air".equals(name) ? null : block;
    }

    static Item itemOf(String name) {
        if (name == null || name.isEmpty() || name.startsWith("entity:")) {
            return null;
        }
        Item item = GameData.getItemRegistry().func_148741_d(name)
                ? (Item) GameData.getItemRegistry().func_82594_a(name) : null;
        if (item == null) {
            // A name with no item of its own falls back to the item form of the block.
            Block block = blockOf(name);
            if (block != null) {
                item = Item.func_150898_a(block);
            }
        }
        return item;
    }

    /** The still form of a liquid block, or null when the name is no liquid. */
    static Block liquidOf(String name) {
        Block block = blockOf(name);
        if (block == null) {
            return null;
        }
        // Flowing water and lava map to their still blocks, so a pour or pick-up is written back
        // as a source.
        if (block == Blocks.field_150358_i) {
            block = Blocks.field_150355_j;
        }
        if (block == Blocks.field_150356_k) {
            block = Blocks.field_150353_l;
        }
        return block.func_149688_o().func_76224_d() ? block : null;
    }

    /** Same material, not same level: a liquid's level changes as it flows. */
    static boolean sameLiquid(Block present, Block wanted) {
        // Water never matches lava, as their materials differ.
        return present.func_149688_o().func_76224_d()
                && present.func_149688_o() == wanted.func_149688_o();
    }

    /** Tall grass needs meta 1 to come back as grass; everything else uses 0. */
    static int defaultMeta(Block block) {
        return block == Blocks.field_150329_H ? 1 : 0;
    }

    static boolean matches(ItemStack stack, ItemStack prototype) {
        // Same item, same damage value and equal tags; stack size is not compared.
        return stack.func_77973_b() == prototype.func_77973_b()
                && stack.func_77960_j() == prototype.func_77960_j()
                && ItemStack.func_77970_a(stack, prototype);
    }

    /** Fills matching stacks first, then the first empty slots that accept the item. Returns what fit. */
    static int insert(IInventory inventory, ItemStack prototype, int amount) {
        // Worked: an item that stacks to 16, put into a chest with limit 64, goes in stacks of at
        // most 16.
        int limit = Math.min(prototype.func_77976_d(), inventory.func_70297_j_());
        int size = inventory.func_70302_i_();
        int left = amount;
        for (int slot = 0; slot < size && left > 0; slot++) {
            ItemStack existing = inventory.func_70301_a(slot);
            if (existing == null || !matches(existing, prototype) || existing.field_77994_a >= limit) {
                continue;
            }
            int put = Math.min(limit - existing.field_77994_a, left);
            existing.field_77994_a += put;
            left -= put;
            // The stack is changed in place and set back so the inventory registers the change.
            inventory.func_70299_a(slot, existing);
        }
        for (int slot = 0; slot < size && left > 0; slot++) {
            if (inventory.func_70301_a(slot) != null) {
                continue;
            }
            ItemStack stack = prototype.func_77946_l();
            stack.field_77994_a = Math.min(limit, left);
            // A slot that refuses the item is skipped and the next empty one is tried.
            if (inventory.func_94041_b(slot, stack)) {
                inventory.func_70299_a(slot, stack);
                left -= stack.field_77994_a;
            }
        }
        return amount - left;
    }

    /** Takes from the last slots first. Returns what was taken. */
    static int remove(IInventory inventory, ItemStack prototype, int amount) {
        int size = inventory.func_70302_i_();
        int left = amount;
        // Worked: with 10 in slot 0 and 5 in slot 9, taking 7 empties slot 9 and leaves 8 in slot
        // 0.
        for (int slot = size - 1; slot >= 0 && left > 0; slot--) {
            ItemStack existing = inventory.func_70301_a(slot);
            if (existing == null || !matches(existing, prototype)) {
                continue;
            }
            int take = Math.min(existing.field_77994_a, left);
            existing.field_77994_a -= take;
            left -= take;
            // A stack taken down to 0 leaves its slot empty rather than holding a zero-size stack.
            inventory.func_70299_a(slot, existing.field_77994_a <= 0 ? null : existing);
        }
        return amount - left;
    }
}
