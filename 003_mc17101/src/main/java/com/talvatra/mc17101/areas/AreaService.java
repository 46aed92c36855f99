package com.talvatra.mc17101.areas;

import com.talvatra.mc17101.OnePointSevenMod;
import com.talvatra.mc17101.core.config.ModConfig;
import com.talvatra.mc17101.handler.admin.AdminLog;
import com.talvatra.mc17101.util.ServerLang;
import com.mojang.authlib.GameProfile;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.server.MinecraftServer;

/**
 * The Dynmap-areas system behind one class: the session, the {@code !btbarea} requests from the
 * web chat, the changes to the store with their history and backups, and the marker popups.
 * <p>
 * Every successful change is drawn on Dynmap when a renderer is live, written into the web data
 * file, logged, and reported to the ops.
 * <p>
 * Nothing is loaded while the Dynmap areas are disabled in the config.
 */
public final class AreaService {

    private AreaService() {}

    private static AreaStore store;
    private static AreaKeys keys;
    private static AreaHistory history;
    private static AreaBackups backups;
    private static AreaRequest.Parser parser;
    private static volatile AreaRenderer renderer;
    private static boolean dynmapStarted;

    // ---------------------------------------------------------------
    // Session lifecycle.
    // ---------------------------------------------------------------

    /** Opens the store, the keys, the history, the backups and the parser for a world, and starts Dynmap if it is here. */
    public static void beginSession(File worldRoot) {
        if (!ModConfig.dynmapAreasEnabled || worldRoot == null) return;
        store = new AreaStore(worldRoot);
        keys = new AreaKeys(worldRoot);
        history = new AreaHistory(worldRoot, store.all());
        backups = new AreaBackups(worldRoot);
        backups.maybeBackup(System.currentTimeMillis());
        // Answers from an earlier world must not be picked up by the page of the new one.
        synchronized (answers) { answers.clear(); }
        // The parser holds this session's keys even after endSession clears the field.
        final AreaKeys currentKeys = keys;
        parser = new AreaRequest.Parser(new AreaRequest.KeyCheck() {
            public AreaKeys.Entry owner(String key) { return currentKeys.ownerOf(key); }
            public boolean retired(String key) { return currentKeys.isRetired(key); }
        });

        if (dynmapPresent()) {
            // Throwable also catches linkage errors from a Dynmap that is present but does not
            // match.
            try {
                DynmapAreas.start();
                dynmapStarted = true;
            } catch (Throwable failure) {
                // The map is an add-on: a failing Dynmap API must not stop the session.
                OnePointSevenMod.LOG.warn("Dynmap is present but its API could not be used for areas: {}", failure.toString());
            }
        } else {
            // No Dynmap here: the areas are still loaded.
            OnePointSevenMod.LOG.info("Dynmap areas: {} areas loaded, no Dynmap to draw them on", store.size());
        }
    }

    /** Stops the Dynmap part and forgets the session; the files behind the store stay. */
    public static void endSession() {
        if (dynmapStarted) {
            try { DynmapAreas.stop(); } catch (Throwable ignored) {
                // Unloading a world must not fail on the map.
            }
            dynmapStarted = false;
        }
        // With the renderer cleared, render and pushAll do nothing until a new one is set.
        renderer = null;
        parser = null;
        store = null;
        keys = null;
        history = null;
        backups = null;
    }

    public static boolean dynmapPresent() {
        try {
            // false means the class is only looked up and its static initializers do not run.
            Class.forName("org.dynmap.DynmapCommonAPIListener", false, AreaService.class.getClassLoader());
            return true;
        } catch (ClassNotFoundException absent) {
            return false;
        }
    }

    public static boolean enabled() {
        return store != null;
    }

    public static AreaStore store() {
        return store;
    }

    public static AreaKeys keys() {
        return keys;
    }

    public static AreaHistory history() {
        return history;
    }

    /** The backups; null before a session is open. */
    public static AreaBackups backups() {
        return backups;
    }

    /** Asks the running server whether the player is an op. */
    private static final OpCheck SERVER_OPS = new OpCheck() {
        public boolean isOp(String uuid, String name) {
            MinecraftServer server = MinecraftServer.func_71276_C();
            // With no server running, nobody counts as an op, and only the keys file can grant
            // drawing.
            if (server == null || server.func_71203_ab() == null) return false;
            try {
                // A text that is not a UUID makes UUID.fromString throw, which counts as not an
                // op.
                return server.func_71203_ab().func_152596_g(
                        new GameProfile(UUID.fromString(uuid), name));
            } catch (IllegalArgumentException badUuid) {
                return false;
            }
        }
    };

    private static OpCheck opCheck = SERVER_OPS;

    /**
     * Whether this player may draw: an op right now, or granted in the keys file.
     */
    public static boolean mayDraw(String uuid, String name) {
        final AreaKeys k = keys;
        return opCheck.isOp(uuid, name) || (k != null && k.isGranted(uuid));
    }

    /** Who is an op — a seam for tests; the game asks the server it is running on. */
    public interface OpCheck {
        boolean isOp(String uuid, String name);
    }

    public static void setOpCheckForTest(OpCheck check) {
        opCheck = check == null ? SERVER_OPS : check;
    }

    public static void setRenderer(AreaRenderer live) {
        renderer = live;
    }

    public static boolean rendererLive() {
        return renderer != null;
    }

    /** Pushes everything on record to the live map and writes the web data; does nothing without a live map. */
    public static int pushAll() {
        AreaRenderer r = renderer;
        AreaStore s = store;
        if (r == null || s == null) return 0;
        try {
            r.pushAll(s.all());
        } catch (Throwable failure) {
            OnePointSevenMod.LOG.warn("Dynmap did not take the areas: {}", failure.toString());
        }
        // The web data is written even if the map refused the areas.
        publish(s, true);
        return s.size();
    }

    /**
     * Writes the web data file, and the timeline when asked. A failure is logged, not thrown.
     */
    private static void publish(AreaStore s, boolean timeline) {
        try {
            AreaHistory h = history;
            // The history is read once, so a session ending in between cannot split the data file
            // from the timeline.
            AreaWebInstaller.writeData(s.all(), h, answersSnapshot());
            if (timeline && h != null) AreaWebInstaller.writeTimeline(h);
        } catch (Throwable failure) {
            OnePointSevenMod.LOG.warn("Dynmap areas: the web data file was not written: {}", failure.toString());
        }
    }

    // ---------------------------------------------------------------
    // !btbarea — requests from the web chat, and the answers to them.
    // ---------------------------------------------------------------

    /** How long an answer is kept for the page to pick up. */
    private static final long ANSWER_TTL_MS = 15 * 60_000L;

    /** How many answers are kept at once; the oldest are dropped first. */
    private static final int MAX_ANSWERS = 40;

    public static final class Answer {
        public final String token;
        public final long t;
        /** True when the request was applied. */
        public final boolean ok;
        /** A result name, or NOT_OP, WRONG_KEY, RETIRED_KEY, BAD — machine-readable on purpose. */
        public final String code;
        /** The key owner's name; null when the key was not known. */
        public final String by;
        /** One line the page can show: a label or a reason. */
        public final String detail;
        /** On CONFLICT, who changed that area since the page read it. */
        public final String otherBy;
        /** On CONFLICT, when they changed it. */
        public final long otherAt;
        /** The change number, 0 when no change was recorded. */
        public final int n;

        Answer(String token, boolean ok, String code, String by, String detail, String otherBy, long otherAt, int n) {
            this.token = token;
            this.t = System.currentTimeMillis();
            this.ok = ok;
            this.code = code;
            this.by = by;
            this.detail = detail;
            this.otherBy = otherBy;
            this.otherAt = otherAt;
            this.n = n;
        }
    }

    private static final Map<String, Answer> answers = new LinkedHashMap<>();

    /** Keeps the answer under its token, dropping expired and surplus ones from the oldest end. */
    private static void answer(Answer a) {
        if (a.token == null) return;
        synchronized (answers) {
            // Removing first moves a repeated token to the newest end; a plain put on an existing
            // key would keep its old place in the insertion order and it could be dropped too
            // early.
            answers.remove(a.token);
            answers.put(a.token, a);
            long cutoff = System.currentTimeMillis() - ANSWER_TTL_MS;
            Iterator<Answer> it = answers.values().iterator();
            while (it.hasNext()) {
                Answer old = it.next();
                // Trimming runs from the oldest end and stops at the first answer that is both
                // inside the limit and younger than the cutoff. With 41 answers, only the oldest
                // goes. The answer just added is last and fresh, so it is never dropped here.
                if (answers.size() <= MAX_ANSWERS && old.t >= cutoff) break;
                it.remove();
            }
        }
    }

    /** The answers still on record, oldest first. */
    public static List<Answer> answersSnapshot() {
        synchronized (answers) { return new ArrayList<>(answers.values()); }
    }

    /**
     * Handles a chat line from the Dynmap web chat. Returns whether the line was an area request;
     * every request that is read gets an answer, and refusals are logged.
     */
    public static boolean handleWebChat(String source, String name, String message) {
        AreaRequest.Parser p = parser;
        AreaStore s = store;
        // With no session, lines that look like requests are still claimed, so they are not
        // treated as ordinary chat, but they get no answer.
        if (p == null || s == null) return message != null && message.trim().startsWith("!btbarea");
        AreaRequest.Outcome outcome = p.accept(message);
        if (!outcome.ours) return false;
        // A request that is still waiting is claimed but gets no answer yet.
        if (outcome.waiting) return true;

        String web = "web " + (name == null || name.trim().isEmpty() ? "?" : name.trim());
        String by = outcome.owner == null ? null : outcome.owner.name;
        if (outcome.error != null) {
            String code = "wrong key".equals(outcome.error) ? "WRONG_KEY"
                    : "retired key".equals(outcome.error) ? "RETIRED_KEY" : "BAD";
            OnePointSevenMod.LOG.warn("Dynmap area request from {} dropped: {}", by == null ? web : by, outcome.error);
            AdminLog.log("AREA", (by == null ? web : by) + " sent a request that was dropped: " + outcome.error);
            answer(new Answer(outcome.token, false, code, by, outcome.error, null, 0L, 0));
            publish(s, false);
            return true;
        }
        // Op status is checked again for every request, so a key whose owner has lost op or the
        // grant stops working at once.
        if (!mayDraw(outcome.owner.uuid, outcome.owner.name)) {
            AdminLog.log("AREA", by + " is no longer an op and was not let draw; the map's request was refused ("
                    + outcome.request + ")");
            answer(new Answer(outcome.token, false, "NOT_OP", by, null, null, 0L, 0));
            publish(s, false);
            return true;
        }
        Reply reply = applyFull(outcome.request, by);
        boolean ok = reply.result.ok;
        // A conflict is an expected outcome for a stale page, so it is answered but not logged as
        // a refusal.
        if (!ok && reply.result != Result.CONFLICT) {
            OnePointSevenMod.LOG.warn("Dynmap area request from {} refused: {}", by, reply.result);
            AdminLog.log("AREA", by + " sent a request that was refused: " + reply.result + " (" + outcome.request + ")");
        }
        answer(new Answer(outcome.token, ok, reply.result.name(), by, reply.detail,
                reply.otherBy, reply.otherAt, reply.n));
        // The timeline is rewritten only when a change number was recorded; the answer list is
        // written every time.
        publish(s, reply.n > 0);
        return true;
    }

    public enum Result {
        ADDED(true), CHANGED(true), DELETED(true), ASSIGNED(true), UNDONE(true), HELLO(true),
        UNKNOWN(false), BAD_PARENT(false), FULL(false), CONFLICT(false), OFF(false);

        public final boolean ok;

        Result(boolean ok) {
            this.ok = ok;
        }
    }

    /** What came of a request. */
    public static final class Reply {
        public final Result result;
        /** The change number in the history, where one was made. */
        public final int n;
        /** The label the change concerns. */
        public final String detail;
        /** On CONFLICT, who changed the area since the page read it, and when. */
        public final String otherBy;
        public final long otherAt;

        Reply(Result result, int n, String detail, String otherBy, long otherAt) {
            this.result = result;
            this.n = n;
            this.detail = detail;
            this.otherBy = otherBy;
            this.otherAt = otherAt;
        }

        static Reply of(Result result) {
            return new Reply(result, 0, null, null, 0L);
        }

        /**
         * A missing current area gives no name and stamp 0.
         */
        static Reply conflict(Area current, String label) {
            // An area never edited names its creator instead.
            return new Reply(Result.CONFLICT, 0, label,
                    current == null ? null : current.editedBy != null ? current.editedBy : current.createdBy,
                    current == null ? 0L : current.stamp());
        }
    }

    /**
     * Applies one request in the name of the given actor and publishes the web data when a change
     * was recorded.
     */
    public static Result apply(AreaRequest request, String actor) {
        return applyAndPublish(request, actor).result;
    }

    /**
     * The same, returning the whole reply with the change number.
     */
    public static Reply applyAndPublish(AreaRequest request, String actor) {
        Reply reply = applyFull(request, actor);
        AreaStore s = store;
        // The timeline is rewritten only when the history took an entry.
        if (s != null && reply.n > 0) publish(s, true);
        return reply;
    }

    private static Reply applyFull(AreaRequest request, String actor) {
        AreaStore s = store;
        if (s == null) return Reply.of(Result.OFF);
        long now = System.currentTimeMillis();
        // A backup may be taken before anything but a HELLO.
        AreaBackups b = backups;
        // This comes before the batch begins, and a HELLO never triggers a backup.
        if (b != null && request.op != AreaRequest.Op.HELLO) b.maybeBackup(now);
        s.beginBatch();
        try {
            switch (request.op) {
                case HELLO: return Reply.of(Result.HELLO);
                case UNDO: return undo(s, request, actor, now);
                case ASSIGN: return assign(s, request, actor, now);
                case DELETE: return delete(s, request, actor, now);
                default: return add(s, request, actor, now);
            }
        } finally {
            // The batch is closed on every path, including the early HELLO return and an
            // exception.
            s.endBatch();
        }
    }

    /**
     * What one request changes, and the one way it is recorded: every change goes through here, so
     * the store, Dynmap and the history cannot go out of step — and one request is one entry, no
     * matter how many areas it touches.
     */
    private static final class Tx {
        final AreaStore s;
        final String actor;
        final long now;
        final List<AreaHistory.Change> changes = new ArrayList<>();
        /** One change per area: the first state before and the last state after. */
        final Map<String, AreaHistory.Change> byId = new LinkedHashMap<>();

        Tx(AreaStore s, String actor, long now) {
            this.s = s;
            this.actor = actor;
            this.now = now;
        }

        boolean put(Area a) {
            Area before = s.get(a.id);
            if (!s.put(a)) return false;
            note(a.id, before, a);
            render(a, null);
            return true;
        }

        Area remove(String id) {
            Area before = s.remove(id);
            if (before != null) {
                note(id, before, null);
                render(null, id);
            }
            return before;
        }

        /** An edit, stamped. */
        Area edit(Area a) {
            Area changed = a.copy();
            changed.editedBy = actor;
            changed.edited = now;
            return changed;
        }

        /**
         * Several steps of one request may touch the same area. The entry keeps the state from the
         * first touch as "before" and overwrites "after" each time, so one area appears once per
         * history entry.
         */
        private void note(String id, Area before, Area after) {
            AreaHistory.Change c = byId.get(id);
            if (c == null) {
                // Copies are stored so that later edits to the live objects do not rewrite what
                // the history holds.
                c = new AreaHistory.Change(id, before == null ? null : before.copy(), null);
                byId.put(id, c);
                changes.add(c);
            }
            c.after = after == null ? null : after.copy();
        }

        int commit(String op, String label, int undoes) {
            AreaHistory h = history;
            // Nothing touched, or no history open, means no entry and a change number of 0.
            if (changes.isEmpty() || h == null) return 0;
            int n = h.record(op, actor, label, changes, undoes, now);
            // A negative number from the history is reported as 0, the same as "no change
            // recorded", which callers use to skip the timeline.
            return Math.max(0, n);
        }
    }

    /** A change made against an area that has since been changed, unless forced. */
    private static boolean outdated(Area current, AreaRequest request) {
        // A request without a base stamp, or a forced one, never conflicts.
        if (request.force || request.base == null) return false;
        // A missing area counts as stamp 0, so a base of 0 means the page expected the area not to
        // exist yet.
        long have = current == null ? 0L : current.stamp();
        return have != request.base;
    }

    private static Reply delete(AreaStore s, AreaRequest request, String actor, long now) {
        Area current = s.get(request.id);
        if (current == null) return Reply.of(Result.UNKNOWN);
        if (outdated(current, request)) return Reply.conflict(current, current.label);
        Tx tx = new Tx(s, actor, now);
        // The area is removed before its children are looked up, so it is not counted among them.
        tx.remove(current.id);
        // The children are not deleted with it: they only lose their parent.
        int orphans = orphanChildrenOf(tx, current.id);
        int n = tx.commit("delete", current.label, 0);
        AdminLog.log("AREA", actor + " deleted the " + describe(current)
                + (orphans > 0 ? "; " + orphans + " areas inside it are on their own now" : "")
                + " (change #" + n + ")");
        tellOps("commands.btb.area.notice_delete", actor, current.label, current.world);
        return new Reply(Result.DELETED, n, current.label, null, 0L);
    }

    private static Reply add(AreaStore s, AreaRequest request, String actor, long now) {
        // The request's area is copied, so the stamps set below do not change the request.
        Area a = request.area.copy();
        Area before = s.get(a.id);
        if (outdated(before, request)) return Reply.conflict(before, a.label);
        // The parent is checked against what the store holds, not what the page thought.
        if (a.parent != null) {
            Area parent = s.get(a.parent);
            String wanted = Area.parentLevelOf(a.level);
            // A parent must exist and not be a free name, must be of the level above this one
            // (parentLevelOf), and must be in the same world. A level with no parent level refuses
            // any parent.
            if (parent == null || parent.isLabel() || wanted == null || !wanted.equals(parent.level)
                    || !parent.world.equals(a.world)) return Reply.of(Result.BAD_PARENT);
        }
        // What exists keeps who drew it and when; the edit is stamped with the actor.
        if (before != null) {
            a.createdBy = before.createdBy;
            a.created = before.created;
            a.editedBy = actor;
            a.edited = now;
        } else {
            a.createdBy = actor;
            a.created = now;
        }
        Tx tx = new Tx(s, actor, now);
        // Nothing is stored or recorded before this put, so FULL leaves the store as it was.
        if (!tx.put(a)) return Reply.of(Result.FULL);
        int orphans = 0;
        if (before != null) {
            // A changed level or a free name no longer fits its children, so they are detached in
            // the same entry.
            if (!before.level.equals(a.level) || a.isLabel()) {
                orphans = orphanChildrenOf(tx, a.id);
            } else if (!before.label.equals(a.label)) {
                // The children's popups show the parent's label, so they are drawn again.
                for (Area child : s.all()) if (a.id.equals(child.parent)) render(child, null);
            }
        }
        // Neighbours sharing the moved or inserted corners follow along.
        int neighbours = 0;
        // Free names and composed areas have no corners of their own to share.
        if (!a.isLabel() && !a.isComposed()) {
            neighbours = moveSharedCorners(tx, a, request.moves)
                    + insertSharedCorners(tx, a, request.inserts);
        }
        int n = tx.commit(before == null ? "add" : "change", a.label, 0);
        AdminLog.log("AREA", (before == null ? actor + " drew the "
                : actor + " changed the ") + describe(a)
                + (a.parent == null ? "" : ", in " + a.parent) + ": "
                + (a.isLabel() ? "a free name at " + Math.round(a.nameX) + ", " + Math.round(a.nameZ)
                    : a.isComposed() ? "no corners of its own, it consists of the areas inside it"
                    : a.corners() + " corners, " + extent(a))
                + (neighbours > 0 ? "; the shared border moved " + neighbours + " neighbours along" : "")
                + (orphans > 0 ? "; " + orphans + " areas inside it are on their own now" : "")
                + " (change #" + n + ")");
        // The ops online hear of the change.
        tellOps(before == null ? "commands.btb.area.notice_add" : "commands.btb.area.notice_change",
                actor, a.label, a.world);
        return new Reply(before == null ? Result.ADDED : Result.CHANGED, n, a.label, null, 0L);
    }

    private static String describe(Area a) {
        return (a.isLabel() ? "free name" : a.level) + " \"" + a.label + "\" (" + a.id + ") in " + a.world;
    }

    private static Reply assign(AreaStore s, AreaRequest request, String actor, long now) {
        // A parent that is missing or is a free name is refused; children that do not fit are skipped.
        Area parent = null;
        if (request.parent != null) {
            parent = s.get(request.parent);
            if (parent == null || parent.isLabel()) return Reply.of(Result.BAD_PARENT);
        }
        Tx tx = new Tx(s, actor, now);
        List<String> done = new ArrayList<>();
        List<String> skipped = new ArrayList<>();
        for (String id : request.ids) {
            Area a = s.get(id);
            // An area fits when it exists and is not a free name, and, for a new parent, is one
            // level below it and in the same world. A null parent detaches the areas.
            boolean fits = a != null && !a.isLabel() && (parent == null
                    || (parent.level.equals(Area.parentLevelOf(a.level)) && parent.world.equals(a.world)));
            if (!fits) {
                skipped.add(id);
                continue;
            }
            Area ch = tx.edit(a);
            ch.parent = parent == null ? null : parent.id;
            tx.put(ch);
            done.add(id);
        }
        // If every id was skipped, nothing is recorded and the request counts as UNKNOWN.
        if (done.isEmpty()) return Reply.of(Result.UNKNOWN);
        String target = parent == null ? "nothing" : parent.level + " \"" + parent.label + "\" (" + parent.id + ")";
        int n = tx.commit("assign", parent == null ? "" : parent.label, 0);
        AdminLog.log("AREA", actor + " made " + done.size() + " areas belong to " + target + ": "
                + done + (skipped.isEmpty() ? "" : "; left as they were (missing or wrong level/world): " + skipped)
                + " (change #" + n + ")");
        // The ops online hear of the change.
        tellOps("commands.btb.area.notice_assign", actor, done.size(), parent == null ? "-" : parent.label);
        return new Reply(Result.ASSIGNED, n, parent == null ? "" : parent.label, null, 0L);
    }

    private static Reply undo(AreaStore s, AreaRequest request, String actor, long now) {
        AreaHistory h = history;
        AreaHistory.Entry e = h == null ? null : h.read(request.undo);
        if (e == null || "start".equals(e.op) || e.changes == null) return Reply.of(Result.UNKNOWN);
        // Unless forced, every area must still be what that change left it; otherwise it is a conflict.
        if (!request.force) {
            for (AreaHistory.Change c : e.changes) {
                Area current = s.get(c.id);
                if (!AreaHistory.same(current, c.after)) {
                    return Reply.conflict(current != null ? current : c.after,
                            current != null ? current.label : e.label);
                }
            }
        }
        Tx tx = new Tx(s, actor, now);
        List<String> removed = new ArrayList<>();
        // The changes are undone newest first, so an area touched twice returns to its first
        // state.
        List<AreaHistory.Change> reversed = new ArrayList<>(e.changes);
        Collections.reverse(reversed);
        for (AreaHistory.Change c : reversed) {
            if (c.before == null) {
                if (tx.remove(c.id) != null) removed.add(c.id);
            } else {
                // A restored area is stamped as edited by the one undoing, so its stamp moves on
                // and outdated pages see a conflict.
                tx.put(tx.edit(c.before));
            }
        }
        // The children of a removed area lose their parent, as on delete.
        for (String id : removed) orphanChildrenOf(tx, id);
        // An area put back whose parent is gone stands on its own.
        for (AreaHistory.Change c : e.changes) {
            Area back = s.get(c.id);
            if (back != null && back.parent != null && s.get(back.parent) == null) {
                Area loose = tx.edit(back);
                loose.parent = null;
                tx.put(loose);
            }
        }
        // The new entry records which change it undoes.
        int n = tx.commit("undo", e.label, e.n);
        AdminLog.log("AREA", actor + " undid change #" + e.n + " (" + e.op + " \"" + e.label + "\" by " + e.by + ") as change #" + n);
        tellOps("commands.btb.area.notice_undo", actor, e.label);
        return new Reply(Result.UNDONE, n, e.label, null, 0L);
    }

    // ---------------------------------------------------------------
    // Recovery from a backup.
    // ---------------------------------------------------------------

    public static final class Restore {
        public final int changed;
        public final int back;
        public final int gone;
        public final int n;

        Restore(int changed, int back, int gone, int n) {
            this.changed = changed;
            this.back = back;
            this.gone = gone;
            this.n = n;
        }

        public int total() {
            return changed + back + gone;
        }
    }

    /**
     * Makes the store match a saved set of areas: what was changed goes back, what has come since
     * goes, what was lost comes back. Without {@code apply} it only counts; applied, it is recorded
     * as one change.
     */
    public static Restore restore(List<Area> saved, String day, String actor, boolean apply) {
        AreaStore s = store;
        if (s == null) return new Restore(0, 0, 0, 0);
        Map<String, Area> wanted = new LinkedHashMap<>();
        // With duplicate ids in the saved list, the last one wins.
        for (Area a : saved) wanted.put(a.id, a);

        int changed = 0, back = 0, gone = 0;
        for (Area a : wanted.values()) {
            Area current = s.get(a.id);
            if (current == null) back++;
            else if (!AreaHistory.same(current, a)) changed++;
        }
        for (Area current : s.all()) if (!wanted.containsKey(current.id)) gone++;

        // Counting alone, or a saved set that already matches, takes no backup and records
        // nothing.
        if (!apply || changed + back + gone == 0) return new Restore(changed, back, gone, 0);

        long now = System.currentTimeMillis();
        // A backup of the present may be taken before it is changed.
        AreaBackups b = backups;
        if (b != null) b.maybeBackup(now);
        s.beginBatch();
        int n;
        try {
            Tx tx = new Tx(s, actor, now);
            // Areas not in the saved set are removed first. Then only the areas that differ are
            // put back, so an unchanged area keeps its stamp.
            for (Area current : s.all()) if (!wanted.containsKey(current.id)) tx.remove(current.id);
            for (Area a : wanted.values()) {
                if (!AreaHistory.same(s.get(a.id), a)) tx.put(tx.edit(a));
            }
            n = tx.commit("restore", day, 0);
        } finally {
            s.endBatch();
        }
        AdminLog.log("AREA", actor + " restored the areas from the backup of " + day + ": "
                + changed + " changed back, " + back + " back, " + gone + " removed (change #" + n + ")");
        tellOps("commands.btb.area.notice_restore", actor, day);
        // pushAll redraws the live map and writes the web data.
        if (rendererLive()) pushAll();
        else {
            // No live map: the web data is written here.
            publish(s, true);
        }
        return new Restore(changed, back, gone, n);
    }

    /** Detaches the children of an area; they are not deleted. */
    private static int orphanChildrenOf(Tx tx, String parentId) {
        List<Area> orphans = new ArrayList<>();
        // Only direct children are detached; their own children keep them as parent.
        for (Area a : tx.s.all()) if (parentId.equals(a.parent)) orphans.add(a);
        for (Area a : orphans) {
            Area ch = tx.edit(a);
            ch.parent = null;
            tx.put(ch);
        }
        return orphans.size();
    }

    // ---------------------------------------------------------------
    // Shared corners: when one area's shape is redrawn, the neighbours'
    // corners on its border follow, so the border between them stays closed.
    // ---------------------------------------------------------------

    private static final double SAME = 0.05;

    /** An area's corners as one loop — a two-corner box as its four corners. */
    private static double[][] ringOf(Area a) {
        // A two-corner box becomes a four-corner loop in the order (x0,z0), (x1,z0), (x1,z1),
        // (x0,z1). For example, x {0, 10} and z {0, 5} give the corners (0,0), (10,0), (10,5),
        // (0,5). A neighbour box that takes a shared corner is saved as this four-corner shape.
        if (a.corners() == 2) {
            return new double[][]{
                    {a.x[0], a.x[1], a.x[1], a.x[0]},
                    {a.z[0], a.z[0], a.z[1], a.z[1]}
            };
        }
        return new double[][]{a.x.clone(), a.z.clone()};
    }

    /** A loop less than one block wide or deep is not a shape anymore. */
    private static boolean flat(double[] x, double[] z) {
        double minX = x[0], maxX = x[0], minZ = z[0], maxZ = z[0];
        for (int i = 1; i < x.length; i++) {
            minX = Math.min(minX, x[i]);
            maxX = Math.max(maxX, x[i]);
            minZ = Math.min(minZ, z[i]);
            maxZ = Math.max(maxZ, z[i]);
        }
        // Without this check, moving a neighbour's corners onto one line would leave it with no
        // area. Such a neighbour is left as it was.
        return maxX - minX < 1 || maxZ - minZ < 1;
    }

    /** Moves the neighbours' corners found at a moved corner's old place to its new place. */
    private static int moveSharedCorners(Tx tx, Area moved, List<double[]> moves) {
        if (moves.isEmpty()) return 0;
        int count = 0;
        for (Area o : tx.s.all()) {
            if (o.id.equals(moved.id) || o.isLabel() || o.corners() < 2 || !o.world.equals(moved.world)) continue;
            double[][] ring = ringOf(o);
            boolean changed = false;
            // Each move is {old x, old z, new x, new z}. A corner within SAME (0.05) of the old
            // place on both axes takes the new place.
            for (double[] m : moves) {
                for (int i = 0; i < ring[0].length; i++) {
                    if (Math.abs(ring[0][i] - m[0]) < SAME && Math.abs(ring[1][i] - m[1]) < SAME) {
                        ring[0][i] = m[2];
                        ring[1][i] = m[3];
                        changed = true;
                    }
                }
            }
            // A neighbour that would turn flat is skipped entirely, not partly moved.
            if (!changed || flat(ring[0], ring[1])) continue;
            Area next = tx.edit(o);
            next.x = ring[0];
            next.z = ring[1];
            if (tx.put(next)) count++;
        }
        return count;
    }

    /** Inserts the given points as corners into the neighbours' edges they lie on. */
    private static int insertSharedCorners(Tx tx, Area drawn, List<double[]> inserts) {
        if (inserts.isEmpty()) return 0;
        int count = 0;
        for (Area o : tx.s.all()) {
            if (o.id.equals(drawn.id) || o.isLabel() || o.corners() < 2 || !o.world.equals(drawn.world)) continue;
            List<Double> xs = new ArrayList<>(), zs = new ArrayList<>();
            double[][] ring = ringOf(o);
            for (int i = 0; i < ring[0].length; i++) {
                xs.add(ring[0][i]);
                zs.add(ring[1][i]);
            }
            boolean changed = false;
            for (double[] p : inserts) {
                // A neighbour stops taking points once it has 500 corners.
                if (xs.size() >= 500) break;
                // A point already among the corners is not to be added.
                boolean has = false;
                for (int i = 0; i < xs.size() && !has; i++) {
                    has = Math.abs(xs.get(i) - p[0]) < SAME && Math.abs(zs.get(i) - p[1]) < SAME;
                }
                if (has) continue;
                for (int i = 0; i < xs.size(); i++) {
                    // The modulo closes the loop, so the edge from the last corner back to the
                    // first is also tried.
                    int j = (i + 1) % xs.size();
                    if (onEdge(p[0], p[1], xs.get(i), zs.get(i), xs.get(j), zs.get(j))) {
                        // The point goes in after the first edge it lies on, and only once per
                        // neighbour.
                        xs.add(i + 1, p[0]);
                        zs.add(i + 1, p[1]);
                        changed = true;
                        break;
                    }
                }
            }
            if (!changed) continue;
            Area next = tx.edit(o);
            next.x = new double[xs.size()];
            next.z = new double[zs.size()];
            for (int i = 0; i < xs.size(); i++) {
                next.x[i] = xs.get(i);
                next.z[i] = zs.get(i);
            }
            if (tx.put(next)) count++;
        }
        return count;
    }

    /** Whether the (x, z) point lies on the edge between a and b, strictly between its ends and not on a corner. */
    static boolean onEdge(double px, double pz, double ax, double az, double bx, double bz) {
        double dx = bx - ax, dz = bz - az;
        double len2 = dx * dx + dz * dz;
        // Edges shorter than one block take no inserted corners.
        if (len2 < 1) return false;
        // t is where the point projects onto the edge, from 0 at a to 1 at b. For example,
        // a=(0,0), b=(10,0) and p=(5,0.4) give t=0.5, off=0.4 and fromA=5, so p lies on the edge.
        // p=(0.3,0) gives fromA=0.3, so it does not.
        double t = ((px - ax) * dx + (pz - az) * dz) / len2;
        if (t <= 0 || t >= 1) return false;
        double cx = ax + dx * t, cz = az + dz * t;
        double off = Math.hypot(px - cx, pz - cz);
        double fromA = Math.hypot(px - ax, pz - az);
        double fromB = Math.hypot(px - bx, pz - bz);
        // Within 0.6 of the edge, and more than 0.5 away from either end.
        return off <= 0.6 && fromA > 0.5 && fromB > 0.5;
    }

    /** The direct children of an area — not the whole tree under them. */
    public static Set<String> childrenOf(String id) {
        Set<String> out = new HashSet<>();
        AreaStore s = store;
        if (s == null) return out;
        for (Area a : s.all()) if (id.equals(a.parent)) out.add(a.id);
        return out;
    }

    private static void render(Area push, String removeId) {
        AreaRenderer r = renderer;
        if (r == null) return;
        try {
            if (push != null) r.push(push);
            else r.remove(removeId);
        } catch (Throwable failure) {
            OnePointSevenMod.LOG.warn("Dynmap did not take the area change: {}", failure.toString());
        }
    }

    /** The bounding box of an area's corners, for the log. */
    public static String extent(Area a) {
        // An area with no corners would leave these start values. The log calls this only for
        // areas with corners of their own.
        double minX = Double.MAX_VALUE, maxX = -Double.MAX_VALUE, minZ = Double.MAX_VALUE, maxZ = -Double.MAX_VALUE;
        for (int i = 0; i < a.corners(); i++) {
            minX = Math.min(minX, a.x[i]);
            maxX = Math.max(maxX, a.x[i]);
            minZ = Math.min(minZ, a.z[i]);
            maxZ = Math.max(maxZ, a.z[i]);
        }
        return String.format(Locale.ROOT,
                "x %.0f..%.0f, z %.0f..%.0f", minX, maxX, minZ, maxZ);
    }

    /**
     * The popup of an area's marker, in the configured chat language: its name, its parent, its
     * owner, its size and its description. Every text from the area is escaped, and line breaks in
     * the description become {@code <br>}.
     */
    public static String popupHtml(Area a) {
        // The parent is looked up live, so a renamed parent shows its new label.
        return popupHtml(a, a.parent != null && store != null ? store.get(a.parent) : null);
    }

    static String popupHtml(Area a, Area parent) {
        String lang = ModConfig.dynmapAreasChatLanguage;
        StringBuilder html = new StringBuilder("<b>").append(escape(a.label)).append("</b>");
        // The parent's name goes under the area's own, in italics.
        if (parent != null) {
            html.append("<br><i>").append(escape(parent.label)).append("</i>");
        }
        if (a.owner != null && !a.owner.isEmpty()) {
            html.append("<br>").append(escape(ServerLang.tr(lang,
                    "place".equals(a.level) ? "btb.area.popup.owner" : "btb.area.popup.governed", a.owner)));
        }
        long blocks = a.blocks();
        if (blocks > 0) {
            html.append("<br>").append(escape(ServerLang.tr(lang, "btb.area.popup.size", groupDigits(blocks))));
        }
        if (a.description != null && !a.description.isEmpty()) {
            // Line breaks become a br.
            html.append("<br>").append(escape(a.description).replace("\r\n", "\n").replace("\n", "<br>"));
        }
        return html.toString();
    }

    /** Groups thousands with a space, the same whatever the server's locale. */
    public static String groupDigits(long n) {
        // For example, 1234567 gives "1 234 567".
        return String.format(Locale.ROOT, "%,d", n).replace(',', ' ');
    }

    /** Escapes text for HTML. */
    static String escape(String text) {
        // text must not be null; every caller passes a label, an owner or a description that is
        // known to be set.
        StringBuilder out = new StringBuilder(text.length() + 16);
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&': out.append("&amp;"); break;
                case '<': out.append("&lt;"); break;
                case '>': out.append("&gt;"); break;
                case '"': out.append("&quot;"); break;
                case '\'': out.append("&#39;"); break;
                default: out.append(c); break;
            }
        }
        return out.toString();
    }

    /** Tells the ops online of a change, in the configured chat language. */
    private static void tellOps(String key, Object... args) {
        MinecraftServer server = MinecraftServer.func_71276_C();
        if (server == null || server.func_71203_ab() == null) return;
        for (Object entry : server.func_71203_ab().field_72404_b) {
            // The player list is raw, so entries are type-checked before use.
            if (!(entry instanceof EntityPlayerMP)) continue;
            EntityPlayerMP p = (EntityPlayerMP) entry;
            if (!p.func_70003_b(2, "btb")) continue;
            p.func_145747_a(ServerLang.text(ModConfig.dynmapAreasChatLanguage, key, args));
        }
    }

}
