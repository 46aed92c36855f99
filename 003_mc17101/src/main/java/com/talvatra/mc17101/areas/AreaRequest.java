package com.talvatra.mc17101.areas;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * A validated request carried in chat lines that start with {@code !btbarea}.
 *
 * <p>A request may be split over several lines; the parts are reassembled
 * by the token the sender chose and then validated as one.</p>
 */
public final class AreaRequest {
    public enum Op {
        /**
         * ADD carries a whole area; DELETE only its id and an optional base.
         */
        ADD, DELETE,
        /** Re-parents a list of areas; nothing else about them changes. */
        ASSIGN,
        /** Undoes the last N accepted changes. */
        UNDO,
        /** Liveness check with no change attached. */
        HELLO
    }

    /** Prefix of every request line. */
    public static final String PREFIX = "!btbarea";

    /** Most lines one request may be split over. */
    public static final int MAX_PARTS = 60;

    /** How long a half-sent request is remembered. */
    private static final long PART_TTL_MS = 120_000L;

    /** The largest number of ids one assign may carry. */
    public static final int MAX_ASSIGN = 100;

    /** The most rows one point list may carry. */
    public static final int MAX_SHARED = 100;

    public final Op op;
    /**
     * Derived from op in the constructor, so they always agree with it.
     */
    public final boolean delete;
    public final boolean assign;
    public final Area area;

    /** For add/del: the area id. Null otherwise. */
    public final String id;

    /** For assign: the ids to re-parent. Null for add/del. */
    public final List<String> ids;

    /** For assign: the new parent, or null for "no parent". Null for add/del. */
    public final String parent;

    /** For add/del: the optional non-negative base sent along; null when absent. */
    public final Long base;

    /**
     * Taken from the "force" field for undo, add and del; deletion() always sets it, hello and
     * assign never do.
     */
    public final boolean force;

    /** For undo: the number of steps. 0 for every other Op. */
    public final int undo;

    /** For add: the "shared" rows, four numbers each; empty when absent. */
    public final List<double[]> moves;

    /** For add: the "ins" rows, two numbers each; empty when absent. */
    public final List<double[]> inserts;

    /**
     * Null point lists become empty ones, so moves and inserts are never null.
     */
    private AreaRequest(Op op, String id, Area area, List<String> ids,
                        String parent, Long base, boolean force,
                        int undo, List<double[]> moves, List<double[]> inserts) {
        this.op = op;
        this.delete = op == Op.DELETE;
        this.assign = op == Op.ASSIGN;
        this.id = id;
        this.area = area;
        this.ids = ids;
        this.parent = parent;
        this.base = base;
        this.force = force;
        this.undo = undo;
        this.moves = moves == null ? Collections.<double[]>emptyList() : moves;
        this.inserts = inserts == null ? Collections.<double[]>emptyList() : inserts;
    }

    /** A validated deletion. */
    public static AreaRequest deletion(String id) {
        return new AreaRequest(Op.DELETE, id, null, null, null, null, true, 0, null, null);
    }

    /** A validated undo request. */
    public static AreaRequest undoing(int n, boolean force) {
        return new AreaRequest(Op.UNDO, null, null, null, null, null, force, n, null, null);
    }

    /** What a received chat line meant. */
    public static final class Outcome {
        /** True when the line was a !btbarea command at all. */
        public final boolean ours;
        /** The request, when valid; null otherwise. */
        public final AreaRequest request;
        /** Why it was refused; null when valid; null when not ours. */
        public final String error;
        /** True while a split request still lacks some of its parts. */
        public final boolean waiting;
        /** The sender's token; null when the line did not carry one. */
        public final String token;
        /** The active key the line was sent with; null when unknown or retired. */
        public final AreaKeys.Entry owner;

        private Outcome(boolean ours, AreaRequest request, String error,
                        boolean waiting, String token, AreaKeys.Entry owner) {
            this.ours = ours;
            this.request = request;
            this.error = error;
            this.waiting = waiting;
            this.token = token;
            this.owner = owner;
        }

        /**
         * Shared by every line that is not a request.
         */
        static final Outcome NOT_OURS = new Outcome(false, null, null, false, null, null);

        static Outcome error(String why) { return new Outcome(true, null, why, false, null, null); }
        static Outcome done(AreaRequest request) { return new Outcome(true, request, null, false, null, null); }
        /**
         * Copies the outcome, stamping only the sender's token and key onto it.
         */
        Outcome with(String token, AreaKeys.Entry owner) { return new Outcome(ours, request, error, waiting, token, owner); }
        static Outcome waiting(String token, AreaKeys.Entry owner) { return new Outcome(true, null, null, true, token, owner); }
    }

    /** Asks the directory who, if anyone, bears a key string. */
    public interface KeyCheck {
        AreaKeys.Entry owner(String key);
        boolean retired(String key);
    }

    /**
     * Reassembles requests split over several chat lines and validates the
     * whole as one, exactly as for an unsplit line.
     */
    public static final class Parser {
        private final KeyCheck keys;

        /**
         * parts[i] holds part i + 1; have counts the filled slots.
         */
        private static final class Pending {
            final String[] parts;
            int have;
            long since;
            /**
             * Taken from the first fragment only; later fragments must bear an active key but need
             * not bear the same one.
             */
            AreaKeys.Entry owner; // key of the first fragment

            Pending(int count) {
                this.parts = new String[count];
            }
        }

        /**
         * Keyed by token, "/" and part count, e.g. "ab/3", so the same token sent with a different
         * count starts a separate request.
         */
        private final Map<String, Pending> pending = new HashMap<>();

        public Parser(KeyCheck keys) { this.keys = keys; }

        /** Parses one received chat line. */
        public Outcome accept(String message) {
            return accept(message, System.currentTimeMillis());
        }

        /** Clock-injected parser entry point for its tests. */
        public Outcome accept(String message, long now) {
            if (message == null) return Outcome.NOT_OURS;
            String line = message.trim();
            if (!line.startsWith(PREFIX)) return Outcome.NOT_OURS;
            // The word followed by a space or nothing — "!btbareaX" is somebody else's.
            if (line.length() > PREFIX.length() && line.charAt(PREFIX.length()) != ' ') {
                return Outcome.NOT_OURS;
            }
            // Runs only for lines carrying the prefix, and before the limit below is checked, so
            // stale entries make room first.
            expire(now);

            // The payload keeps its spaces: key, token, part counter, payload.
            String[] w = line.split(" ", 5);
            if (w.length < 5) return Outcome.error("too few words");
            String token = w[2];
            // Doubled spaces produce empty words, so a missing token shows up here as an empty
            // one.
            if (token.isEmpty() || token.length() > 16) return Outcome.error("bad token");
            AreaKeys.Entry owner = keys.owner(w[1]);
            if (owner == null) {
                // The token is echoed back, but no owner, since the key is unknown or retired.
                return Outcome.error(keys.retired(w[1]) ? "retired key" : "wrong key")
                        .with(token, null);
            }

            int index, count;
            try {
                int slash;
                // Without a slash indexOf gives -1 and substring throws, which the catch turns
                // into the same error. "2/3" gives index 2 of count 3.
                index = Integer.parseInt(w[3].substring(0, slash = w[3].indexOf('/')));
                count = Integer.parseInt(w[3].substring(slash + 1));
            } catch (RuntimeException bad) {
                return Outcome.error("bad part numbers").with(token, owner);
            }
            if (count < 1 || count > MAX_PARTS || index < 1 || index > count) {
                return Outcome.error("bad part numbers").with(token, owner);
            }
            String payload = w[4];
            // One part is itself: ordinary lines cost nothing extra.
            if (count == 1) return AreaRequest.parse(payload).with(token, owner);

            String entry = token + "/" + count;
            Pending p = pending.get(entry);
            if (p == null) {
                // The limit applies only to new entries; parts for a request already waiting are
                // still taken.
                if (pending.size() >= 64) {
                    return Outcome.error("too many unfinished requests").with(token, owner);
                }
                p = new Pending(count);
                p.since = now;
                p.owner = owner;
                pending.put(entry, p);
            }
            // A repeated part replaces its slot without counting twice, so "have" counts distinct
            // parts and completion needs every index from 1 to count.
            if (p.parts[index - 1] == null) p.have++;
            p.parts[index - 1] = payload;
            if (p.have < count) return Outcome.waiting(token, owner);

            // Complete: the whole is parsed as one request.
            pending.remove(entry);
            StringBuilder whole = new StringBuilder();
            // Parts are joined with nothing between them, so a sender must cut the payload at
            // exact character boundaries: `{"op":` and `"hello"}` join into `{"op":"hello"}`.
            for (String part : p.parts) whole.append(part);
            // The key of the first fragment owns the whole request.
            return AreaRequest.parse(whole.toString()).with(token, p.owner);
        }

        /**
         * Age counts from the first fragment, because "since" is set only when the entry is made.
         * A request whose parts span more than PART_TTL_MS is dropped, and its later parts start a
         * fresh entry.
         */
        private void expire(long now) {
            Iterator<Pending> it = pending.values().iterator();
            while (it.hasNext()) if (now - it.next().since > PART_TTL_MS) it.remove();
        }
    }

    /** Parses and validates that one payload, or says why it is refused. */
    public static Outcome parse(String json) {
        JsonObject o;
        try {
            JsonElement parsed = new JsonParser().parse(json);
            if (!parsed.isJsonObject()) return Outcome.error("not an object");
            o = parsed.getAsJsonObject();
        } catch (RuntimeException bad) {
            return Outcome.error("bad JSON");
        }

        String op = string(o, "op", 8);
        boolean force = bool(o, "force");

        // Every other field, force included, is ignored.
        if ("hello".equals(op)) {
            return Outcome.done(
                    new AreaRequest(Op.HELLO, null, null, null, null, null, false, 0, null, null));
        }

        if ("undo".equals(op)) {
            // n is rounded, so 0.4 becomes 0 and is refused; no upper bound is applied here.
            Integer count = integer(o, "n");
            if (count == null || count < 1) return Outcome.error("bad n");
            return Outcome.done(
                    new AreaRequest(Op.UNDO, null, null, null, null, null, force, count, null, null));
        }

        if ("assign".equals(op)) {
            JsonElement idsEl = o.get("ids");
            if (idsEl == null || !idsEl.isJsonArray()) return Outcome.error("bad ids");
            JsonArray array = idsEl.getAsJsonArray();
            // Counted before duplicates fold, so 100 copies of one id pass and leave a one-id
            // list.
            if (array.size() < 1 || array.size() > MAX_ASSIGN) return Outcome.error("bad ids");
            List<String> ids = new java.util.ArrayList<String>();
            for (int i = 0; i < array.size(); i++) {
                JsonElement e = array.get(i);
                // A number passes its text to Area.validId, e.g. 5 as "5".
                if (!e.isJsonPrimitive() || !Area.validId(e.getAsString()))
                    return Outcome.error("bad ids");
                // Duplicates are folded into one.
                if (!ids.contains(e.getAsString())) ids.add(e.getAsString());
            }
            // Absent or empty parent means "no parent"; anything else must be
            // a valid id outside the list. Self-parenting is the cheapest cycle there is.
            String parent = string(o, "parent", 33);
            if (parent != null && parent.isEmpty()) parent = null;
            // Only a parent named in the list itself is refused here.
            if (parent != null && (!Area.validId(parent) || ids.contains(parent))) {
                return Outcome.error("bad parent");
            }
            return Outcome.done(new AreaRequest(Op.ASSIGN, null, null, ids, parent, null, false, 0, null, null));
        }

        // Read before the op is known, so an unknown op with a bad id is reported as "bad id", not
        // "bad op".
        String id = string(o, "id", 33);
        if (!Area.validId(id)) return Outcome.error("bad id");
        Long base = null;
        if (o.has("base")) {
            // A null base counts as present and is refused below. Gson cuts a fractional number
            // toward zero, e.g. 7.9 gives 7.
            Long b = whole(o, "base");
            // A base that is present must be a non-negative whole number.
            if (b == null || b < 0) return Outcome.error("bad base");
            base = b;
        }

        if ("del".equals(op)) {
            return Outcome.done(
                    new AreaRequest(Op.DELETE, id, null, null, null, base, force, 0, null, null));
        }
        if (!"add".equals(op)) return Outcome.error("bad op");

        Area area = new Area();
        area.id = id;
        // Length is measured before trimming, so surrounding spaces count toward the 48.
        area.label = string(o, "label", 49);
        if (area.label == null || area.label.trim().isEmpty()
                || area.label.length() > 48) {
            return Outcome.error("bad label");
        }
        area.label = area.label.trim();

        area.world = string(o, "world", 33);
        if (!Area.validWorld(area.world)) return Outcome.error("bad world");

        // Only "area" (the default) and "label" are known kinds.
        String kind = string(o, "kind", 9);
        if (kind != null && !kind.isEmpty() && !"area".equals(kind)) {
            if (!"label".equals(kind)) return Outcome.error("bad kind");
            area.kind = "label";
        }

        double[] x, z;
        // Point labels and composed areas carry no corners of their own.
        if (area.isLabel() || bool(o, "composed")) {
            x = new double[0];
            z = new double[0];
        } else {
            // Prefer the compact delta form when present: it states the
            // same corners in a fraction of the bytes.
            String ce = string(o, "c", 12000);
            // When "c" is present the x and z lists are not read, even if "c" turns out malformed.
            if (ce != null) {
                double[][] decoded = decodeCompact(ce);
                if (decoded == null) return Outcome.error("bad corners");
                x = decoded[0];
                z = decoded[1];
            } else {
                x = numbers(o, "x");
                z = numbers(o, "z");
            }
            // Two corners are enough here; the extent check below refuses a degenerate shape.
            if (x == null || z == null || x.length != z.length
                    || x.length < 2 || x.length > 500) {
                return Outcome.error("bad corners");
            }
            // For example x {0, 10} with z {5, 5.4} is 0.4 deep and refused as flat.
            double minX = x[0], maxX = x[0], minZ = z[0], maxZ = z[0];
            for (int i = 1; i < x.length; i++) {
                minX = Math.min(minX, x[i]);
                maxX = Math.max(maxX, x[i]);
                minZ = Math.min(minZ, z[i]);
                maxZ = Math.max(maxZ, z[i]);
            }
            // Less than one block wide or deep is not an area.
            if (maxX - minX < 1.0 || maxZ - minZ < 1.0) {
                return Outcome.error("flat shape");
            }
        }
        area.x = x;
        area.z = z;

        String color = string(o, "color", 7);
        // Exactly six hex digits, e.g. "ff8800" gives 0xFF8800.
        if (color == null || color.length() != 6) return Outcome.error("bad color");
        try {
            area.color = Integer.parseInt(color, 16);
        } catch (NumberFormatException bad) {
            return Outcome.error("bad color");
        }

        String level = string(o, "level", 8);
        area.level = level == null ? "region" : level;
        if (!Area.validLevel(area.level)) return Outcome.error("bad level");
        // A composed area may not take the last entry of Area.LEVELS; this reuses the corner
        // error.
        if (area.isComposed() && Area.levelIndex(area.level) >= Area.LEVELS.length - 1) {
            return Outcome.error("bad corners");
        }

        String parent = string(o, "parent", 33);
        // A parent sent with a point label is ignored, not refused; only the direct self-parent is
        // refused here.
        if (parent != null && !parent.isEmpty() && !area.isLabel()) {
            if (!Area.validId(parent)) return Outcome.error("bad parent");
            if (parent.equals(id)) return Outcome.error("bad parent");
            area.parent = parent;
        }
        area.applyStyle();
        JsonElement ns = o.get("nameScale");
        // A nameScale that is not a primitive, such as an array, is ignored rather than refused;
        // 1.234 is stored as 1.23.
        if (ns != null && ns.isJsonPrimitive()) {
            double v;
            try { v = ns.getAsDouble(); } catch (RuntimeException bad) {
                return Outcome.error("bad nameScale");
            }
            // Rejected, never clamped.
            if (Double.isNaN(v) || v < 0 || v > 3) return Outcome.error("bad nameScale");
            area.nameScale = Math.rint(v * 100.0) / 100.0;
        }
        String nameFont = string(o, "nameFont", 16);
        if (nameFont != null && !nameFont.isEmpty()) {
            if (!Area.validFont(nameFont)) return Outcome.error("bad nameFont");
            area.nameFont = nameFont;
        }
        // The trimmed short form; empty means "no short form".
        String short16 = string(o, "shortLabel", 17);
        if (short16 != null) {
            // Unlike the label, the limit applies after trimming.
            short16 = short16.trim();
            if (short16.length() > 16) return Outcome.error("bad shortLabel");
            area.shortLabel = short16.isEmpty() ? null : short16;
        }
        // The name position: both coordinates or neither, and a point
        // label needs one. Rounded like a corner.
        JsonElement nx = o.get("nameX"), nz = o.get("nameZ");
        // One coordinate without the other is ignored; infinities fail the bound; 12.34 is stored
        // as 12.3.
        if (nx != null && !nx.isJsonNull() && nz != null && !nz.isJsonNull()) {
            double a, b;
            try { a = nx.getAsDouble(); b = nz.getAsDouble(); }
            catch (RuntimeException bad) { return Outcome.error("bad name position"); }
            if (Double.isNaN(a) || Double.isNaN(b)
                    || Math.abs(a) > 30_000_000 || Math.abs(b) > 30_000_000) {
                return Outcome.error("bad name position");
            }
            area.nameX = Math.rint(a * 10.0) / 10.0;
            area.nameZ = Math.rint(b * 10.0) / 10.0;
        }
        // A point label has no corners, so it must bring its own name position.
        if (area.isLabel() && area.nameX == null) {
            return Outcome.error("bad name position");
        }
        // Angle, curve and outline are optional but bounded when present.
        Integer na = integer(o, "nameAngle");
        // An explicit null counts as present and is refused; 179.6 rounds to 180 and is accepted.
        if (o.has("nameAngle") && (na == null || na < -180 || na > 180)) {
            return Outcome.error("bad nameAngle");
        }
        if (na != null) area.nameAngle = na;
        Integer nc = integer(o, "nameCurve");
        if (o.has("nameCurve") && (nc == null || nc < -100 || nc > 100)) {
            return Outcome.error("bad nameCurve");
        }
        if (nc != null) area.nameCurve = nc;
        Integer nol = integer(o, "nameOutline");
        if (o.has("nameOutline") && (nol == null || nol < 0 || nol > 50)) {
            return Outcome.error("bad nameOutline");
        }
        if (nol != null) area.nameOutline = nol;
        // Sizing and zoom range apply to point labels only.
        if (area.isLabel()) {
            Integer sz = integer(o, "labelSize");
            if (o.has("labelSize") && (sz == null || sz < 2 || sz > 500)) {
                return Outcome.error("bad labelSize");
            }
            if (sz != null) area.labelSize = sz;
            // When set, labelUntil is not read and stays unset.
            area.everyZoom = bool(o, "everyZoom");
            String until = string(o, "labelUntil", 8);
            if (until != null && !until.isEmpty() && !area.everyZoom) {
                // labelUntil may not have a smaller Area.levelIndex than the label's own level.
                if (!Area.validLevel(until)
                        || Area.levelIndex(until) < Area.levelIndex(area.level)) {
                    return Outcome.error("bad labelUntil");
                }
                // The label's own level is the default and is stored as null.
                area.labelUntil = until.equals(area.level) ? null : until;
            }
        }
        // A blank owner means "none", and a point label carries none.
        String owner = string(o, "owner", 49);
        if (owner != null) {
            owner = owner.trim();
            if (owner.length() > 48) return Outcome.error("bad owner");
            // A point label always ends with no owner, whatever was sent.
            area.owner = owner.isEmpty() || area.isLabel() ? null : owner;
        }
        // Checked before trimming, like the label; an absent description becomes an empty string,
        // never null.
        String desc = string(o, "desc", 301);
        if (desc != null && desc.length() > 300) {
            return Outcome.error("description too long");
        }
        area.description = desc == null ? "" : desc.trim();

        // Absent lists come back empty; a present but malformed one refuses the whole add.
        List<double[]> shared = points(o, "shared", 4);
        if (shared == null) return Outcome.error("bad shared");
        List<double[]> inserts = points(o, "ins", 2);
        if (inserts == null) return Outcome.error("bad ins");

        return Outcome.done(new AreaRequest(Op.ADD, id, area, null, null, base, force, 0, shared, inserts));
    }

    /**
     * Over-long values are cut to cap, not refused. Callers that enforce a limit pass one more
     * than it and check the length, e.g. label with cap 49, refused above 48. Numbers and booleans
     * come back as their text, e.g. true as "true".
     */
    private static String string(JsonObject o, String name, int cap) {
        JsonElement e = o.get(name);
        if (e == null || e.isJsonNull() || !e.isJsonPrimitive()) return null;
        String s = e.getAsString();
        return s.length() > cap ? s.substring(0, cap) : s;
    }

    /**
     * A string counts only if it reads "true" in any case; a number such as 1 reads as false, as
     * does anything unreadable.
     */
    private static boolean bool(JsonObject o, String name) {
        JsonElement e = o.get(name);
        if (e == null || !e.isJsonPrimitive()) return false;
        try { return e.getAsBoolean(); } catch (RuntimeException bad) { return false; }
    }

    /** Rows of {@code width} bounded numbers, or null if malformed; absent means empty. */
    private static List<double[]> points(JsonObject o, String name, int width) {
        JsonElement e = o.get(name);
        if (e == null || e.isJsonNull()) return new java.util.ArrayList<double[]>();
        if (!e.isJsonArray()) return null;
        JsonArray array = e.getAsJsonArray();
        if (array.size() > MAX_SHARED) return null;
        List<double[]> out = new java.util.ArrayList<double[]>();
        for (int i = 0; i < array.size(); i++) {
            JsonElement item = array.get(i);
            if (!item.isJsonArray() || item.getAsJsonArray().size() != width) return null;
            double[] p = new double[width];
            for (int k = 0; k < width; k++) {
                JsonElement v = item.getAsJsonArray().get(k);
                if (!v.isJsonPrimitive()) return null;
                try { p[k] = v.getAsDouble(); } catch (RuntimeException bad) { return null; }
                if (Double.isNaN(p[k]) || Math.abs(p[k]) > 30_000_000) return null;
                p[k] = Math.rint(p[k] * 10.0) / 10.0;
            }
            out.add(p);
        }
        return out;
    }

    /**
     * Unpacks the compact wire form into absolute corners.
     *
     * <p>"dx,dz;dx,dz;…" — the first pair is absolute, the rest are
     * deltas from the one before. Returns null when malformed or when a
     * corner falls outside the bounds.</p>
     */
    static double[][] decodeCompact(String encoded) {
        // split drops a trailing ";", while an empty pair between two others has no comma and is
        // refused.
        String[] part = encoded.split(";");
        if (part.length < 2 || part.length > 500) return null;
        double[] x = new double[part.length];
        double[] z = new double[part.length];
        long cx = 0, cz = 0;
        for (int i = 0; i < part.length; i++) {
            int comma = part[i].indexOf(',');
            if (comma <= 0) return null;
            long dx, dz;
            try {
                dx = Long.parseLong(part[i].substring(0, comma).trim());
                dz = Long.parseLong(part[i].substring(comma + 1).trim());
            } catch (NumberFormatException bad) {
                return null;
            }
            cx = i == 0 ? dx : cx + dx;
            cz = i == 0 ? dz : cz + dz;
            if (Math.abs(cx) > 30_000_000 || Math.abs(cz) > 30_000_000) return null;
            x[i] = cx;
            z[i] = cz;
        }
        return new double[][]{x, z};
    }

    /**
     * Rounds to nearest with halves going up, e.g. 2.5 gives 3 and -2.5 gives -2; a numeric string
     * such as "7" is read as 7.
     */
    private static Integer integer(JsonObject o, String name) {
        JsonElement e = o.get(name);
        if (e == null || e.isJsonNull() || !e.isJsonPrimitive()) return null;
        try {
            double v = e.getAsDouble();
            if (Double.isNaN(v) || Double.isInfinite(v)) return null;
            return (int) Math.round(v);
        } catch (RuntimeException bad) {
            return null;
        }
    }

    /** Null when absent or not a number. */
    private static Long whole(JsonObject o, String name) {
        JsonElement e = o.get(name);
        if (e == null || e.isJsonNull() || !e.isJsonPrimitive()) return null;
        try { return e.getAsLong(); } catch (RuntimeException bad) { return null; }
    }

    /** Returns null unless the element is a list of finite, bounded numbers. */
    private static double[] numbers(JsonObject o, String name) {
        JsonElement e = o.get(name);
        if (e == null || !e.isJsonArray()) return null;
        JsonArray array = e.getAsJsonArray();
        if (array.size() > 500) return null;
        double[] out = new double[array.size()];
        for (int i = 0; i < out.length; i++) {
            JsonElement item = array.get(i);
            if (!item.isJsonPrimitive()) return null;
            double v;
            try {
                v = item.getAsDouble();
            } catch (RuntimeException bad) {
                return null;
            }
            // Rejected, never clamped.
            if (Double.isNaN(v) || Double.isInfinite(v) || Math.abs(v) > 30_000_000) return null;
            // Rounded to a tenth, like every other coordinate.
            out[i] = Math.rint(v * 10.0) / 10.0;
        }
        return out;
    }

    @Override
    public String toString() {
        // ADD and DELETE share the default branch. Only the bracketed part is lowercased, with
        // Locale.ROOT so the default locale does not matter, and the id keeps its case.
        switch (op) {
            case ASSIGN:
                return "assign " + ids + " to " + (parent == null ? "nothing" : parent);
            case UNDO:
                return "undo " + undo + (force ? " (forced)" : "");
            case HELLO:
                return "hello";
            default:
                return (delete ? "delete " : "add ") + id
                        + (area == null ? "" : " (" + area.level + ", "
                        + (area.isLabel() ? "free name" : area.corners() + " corners")
                        + " in " + area.world + ")").toLowerCase(Locale.ROOT);
        }
    }
}
