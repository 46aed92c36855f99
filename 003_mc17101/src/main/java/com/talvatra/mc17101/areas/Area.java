package com.talvatra.mc17101.areas;

import java.util.Locale;

/**
 * One area on the map: an outlined region, a country composed of other areas, or a floating
 * label. Gson reads the fields directly, and every field can be missing from an older file.
 */
public final class Area {

    /* The levels an area can have. */
    public static final String LEVEL_COUNTRY = "country";
    public static final String LEVEL_REGION = "region";
    public static final String LEVEL_PLACE = "place";
    /** From weightiest to smallest. */
    public static final String[] LEVELS = {LEVEL_COUNTRY, LEVEL_REGION, LEVEL_PLACE};
    /** A border drawn heavier the weightier its level: one weight per entry of LEVELS. */
    public static final int[] LINE_WEIGHTS = { 3, 2, 1 };

    /* Size limits. */
    public static final int MAX_CORNERS = 500;
    public static final int MAX_LABEL = 48;
    public static final int MAX_SHORT_LABEL = 16;
    public static final int MAX_DESCRIPTION = 300;
    public static final int MAX_ID = 32;
    public static final double MAX_COORDINATE = 30_000_000;
    public static final double FILL_OPACITY = 0.3;
    public static final double LINE_OPACITY = 0.9;
    /* The font a label is set in: this short list is the whole palette. */
    public static final String[] FONTS = {
            "serif", "sans", "impact", "mono", "comic",
            "cinzel", "fraktur", "medieval", "pirate", "fell",
            "palatino", "garamond", "trebuchet", "verdana"
    };
    public static final String DEFAULT_FONT = "serif";
    /** How much the name may be enlarged: from the default 1x up to this cap. */
    public static final double MAX_NAME_SCALE = 3.0;

    public String id;
    public String label;
    /** The id of the world the area stands in. */
    public String world;
    /** The corners of the outline, as parallel arrays. Empty when the area is composed of other
     *  areas. */
    public double[] x;
    public double[] z;
    /** The level, one of LEVELS. */
    public String level = LEVEL_REGION;
    /** The enclosing area's id. */
    public String parent;
    /** The colour as 0xRRGGBB. Opacity and weight are set by applyStyle. */
    public int color = 0xFF8800;
    public double fillOpacity = FILL_OPACITY;
    public double lineOpacity = LINE_OPACITY;
    public int weight = 2;
    /** A longer description. */
    public String description = "";
    /** Multiplies the size of the name painted on the map; the default 1 keeps it as drawn. */
    public double nameScale = 1.0;
    /** The font of the name, one of FONTS. */
    public String nameFont = DEFAULT_FONT;
    /** A shorter form of the label. */
    public String shortLabel;
    /** The moved placement of the name; each axis is null on its own while unset. The angle is in
     *  whole degrees. */
    public Double nameX;
    public Double nameZ;
    public int nameAngle;
    /** How far the letters of the name curve. */
    public int nameCurve;
    /** The width of the outline around the name, 0 to MAX_NAME_OUTLINE. */
    public static final int DEFAULT_NAME_OUTLINE = 14;
    public static final int MAX_NAME_OUTLINE = 50;
    public int nameOutline = DEFAULT_NAME_OUTLINE;
    /** A floating label: a text at one point, with no outline of its own and not composed of
     *  areas. */
    public static final String KIND_LABEL = "label";
    /** The bounds and default of a label's text size. */
    public static final int MIN_LABEL_SIZE = 2;
    public static final int MAX_LABEL_SIZE = 500;
    public static final int DEFAULT_LABEL_SIZE = 48;
    /** The longest owner text. */
    public static final int MAX_OWNER = 48;
    public String kind;
    /** The text size of a label. */
    public int labelSize = DEFAULT_LABEL_SIZE;
    /** A label drawn at every zoom. */
    public boolean everyZoom;
    /** The level a label is drawn until, or null for no limit. */
    public String labelUntil;
    /** The owner of the area. */
    public String owner;
    /** The author and the moment of creation in epoch milliseconds. */
    public String createdBy;
    public long created;
    /** The last editor and the moment of the edit in epoch milliseconds; 0 while never edited. */
    public String editedBy;
    public long edited;

    /** The moment of the last edit, or of the creation while never edited. */
    public long stamp() {
        return edited > 0 ? edited : created;
    }

    /**
     * Counts the corners by x alone; z is expected to be the same length.
     */
    public int corners() {
        return x == null ? 0 : x.length;
    }

    /** Composed of other areas, and thus without an outline of its own. */
    public boolean isComposed() {
        return corners() == 0 && !isLabel();
    }

    /** A floating label. */
    public boolean isLabel() {
        return KIND_LABEL.equals(kind);
    }

    /** How many blocks the outline encloses. */
    public long blocks() {
        int n = corners();
        // With fewer than two corners there is no span, so the area is 0.
        if (n < 2) {
            return 0;
        }
        if (n == 2) {
            // Two corners span a rectangle between them.
            return Math.round(Math.abs(x[1] - x[0]) * Math.abs(z[1] - z[0]));
        }
        // Gauss' area formula for a ring with no self-crossings.
        double a = 0;
        for (int i = 0; i < n; i++) {
            // Wraps to 0 on the last corner, so the ring is closed.
            int j = (i + 1) % n;
            a += x[i] * z[j] - x[j] * z[i];
        }
        return Math.round(Math.abs(a) / 2.0);
    }

    public boolean isCountry() {
        return LEVEL_COUNTRY.equals(level);
    }

    /** The position in LEVELS, or -1 when the level does not exist. */
    public static int levelIndex(String level) {
        for (int i = 0; i < LEVELS.length; i++) {
            if (LEVELS[i].equals(level)) {
                return i;
            }
        }
        return -1;
    }

    public int levelIndex() {
        return levelIndex(level);
    }

    /** The level standing above, or null for the top. */
    public static String parentLevelOf(String level) {
        int i = levelIndex(level);
        // Both the top level (index 0) and an unknown level (-1) give null.
        return i <= 0 ? null : LEVELS[i - 1];
    }

    public static boolean validLevel(String level) {
        return levelIndex(level) >= 0;
    }

    public static boolean validFont(String font) {
        for (String f : FONTS) {
            if (f.equals(font)) {
                return true;
            }
        }
        return false;
    }

    /** Sets opacity and line weight to what belongs to the level, and clears a country's parent. */
    public void applyStyle() {
        fillOpacity = FILL_OPACITY;
        lineOpacity = LINE_OPACITY;
        // An unknown level falls back to index 0 and so gets the country weight of 3. Math.min
        // keeps the index inside LINE_WEIGHTS.
        int i = Math.max(0, levelIndex());
        weight = LINE_WEIGHTS[Math.min(i, LINE_WEIGHTS.length - 1)];
        // A country stands at the top, so it keeps no enclosing area.
        if (isCountry()) {
            parent = null;
        }
    }

    /** The default id for a new area, from its label: labels may carry diacritics, valid ids do not. */
    public static String slug(String label) {
        if (label == null) {
            return "";
        }
        String s = label.toLowerCase(Locale.ROOT)
                .replace('å', 'a').replace('ä', 'a').replace('ö', 'o').replace('é', 'e');
        StringBuilder out = new StringBuilder();
        boolean dash = false;
        // Stops at MAX_ID characters. A trailing dash trimmed below can leave the id one shorter.
        for (int i = 0; i < s.length() && out.length() < MAX_ID; i++) {
            char c = s.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= '0' && c <= '9')) {
                out.append(c);
                dash = false;
            } else if (!dash && out.length() > 0) {
                out.append('-');
                dash = true;
            }
        }
        // Can leave an empty string when the label has no letter or digit, and validId rejects
        // that.
        while (out.length() > 0 && out.charAt(out.length() - 1) == '-') {
            out.setLength(out.length() - 1);
        }
        return out.toString();
    }

    /** Whether the id has the safe form: lowercase letters, digits, '-' and '_', at most MAX_ID
       long. */
    public static boolean validId(String id) {
        if (id == null || id.isEmpty() || id.length() > MAX_ID) {
            return false;
        }
        for (int i = 0; i < id.length(); i++) {
            char c = id.charAt(i);
            if (!((c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || c == '-' || c == '_')) {
                return false;
            }
        }
        return true;
    }

    /** Whether the world id has the safe form: letters, digits, '-' and '_', at most MAX_ID long. */
    public static boolean validWorld(String world) {
        if (world == null || world.isEmpty() || world.length() > MAX_ID) {
            return false;
        }
        for (int i = 0; i < world.length(); i++) {
            char c = world.charAt(i);
            // Unlike validId, this accepts uppercase and non-ASCII letters and digits.
            if (!(Character.isLetterOrDigit(c) || c == '-' || c == '_')) {
                return false;
            }
        }
        return true;
    }

    /** A deep copy: the coordinate arrays are cloned too. */
    public Area copy() {
        // Every field must be listed here, or the field is lost from copies such as those kept in
        // the history.
        Area a = new Area();
        a.id = id;
        a.label = label;
        a.world = world;
        a.x = x == null ? null : x.clone();
        a.z = z == null ? null : z.clone();
        a.level = level;
        a.parent = parent;
        a.color = color;
        a.fillOpacity = fillOpacity;
        a.lineOpacity = lineOpacity;
        a.weight = weight;
        a.description = description;
        a.nameScale = nameScale;
        a.nameFont = nameFont;
        a.shortLabel = shortLabel;
        a.nameX = nameX;
        a.nameZ = nameZ;
        a.nameAngle = nameAngle;
        a.nameCurve = nameCurve;
        a.nameOutline = nameOutline;
        a.kind = kind;
        a.labelSize = labelSize;
        a.everyZoom = everyZoom;
        a.labelUntil = labelUntil;
        a.owner = owner;
        a.createdBy = createdBy;
        a.created = created;
        a.editedBy = editedBy;
        a.edited = edited;
        return a;
    }
}
