package com.talvatra.mc17101.client.gui.options;

import com.talvatra.mc17101.OnePointSevenMod;
import com.talvatra.mc17101.core.config.ModConfig;

import cpw.mods.fml.relauncher.Side;
import cpw.mods.fml.relauncher.SideOnly;

import java.lang.reflect.Field;
import java.util.Locale;

import net.minecraft.client.resources.I18n;
import net.minecraft.item.ItemStack;
import net.minecraftforge.common.config.Property;

/**
 * One row of the options screen. Values are not stored here: each option points at a
 * {@link ModConfig} field of the same name (or a {@link Virtual} provider), and every
 * read/write goes through reflection, mirroring writes into the Forge config property.
 */
@SideOnly(Side.CLIENT)
public final class BtbOption {

    /** What kind of control a row shows. */
    public enum Kind { TOGGLE, SLIDER, CYCLE, ACTION }

    /** How a numeric value is rendered as text. */
    public enum Unit { PLAIN, PERCENT, TIMES, BLOCKS, TICKS, KBPS }

    /** Stable id: the {@link ModConfig} field name, the config-file key, and the .lang key suffix. */
    public final String id;

    public final Kind kind;

    /** The block/item the row shows as its icon. */
    public final ItemStack icon;

    /** "client" or "gameplay": the config category the option lives under. */
    public final String category;

    // stepped-value geometry (SLIDER)
    double min;
    double max;
    double step = 1;

    /** Move along a logarithmic axis. */
    boolean log;

    /** Render {@code 0} as "Off" instead of as a number. */
    boolean zeroIsOff;

    Unit unit = Unit.PLAIN;

    /** CYCLE: number of positions; the value is the position index, {@code 0..size-1}. */
    int cycleSize;

    /** Id of the master toggle this row depends on; {@code null} while there is none. */
    String parent;

    /** Flipping it needs a resource reload. */
    boolean reload;

    /** Flipping it also needs the sounds reloaded. */
    boolean reloadSounds;

    /** Flipping it only takes effect after a restart. */
    boolean restart;

    /** The setting has a downside worth showing next to the label. */
    boolean warning;

    /** ACTION: what pressing the row runs. */
    Runnable action;

    /**
     * When set, the row reads and writes through this provider instead of the
     * {@link ModConfig} field named by {@link #id id}.
     */
    Virtual virtual;

    private Field field;
    private boolean fieldResolved;

    BtbOption(String id, Kind kind, ItemStack icon, String category) {
        this.id = id;
        this.kind = kind;
        this.icon = icon;
        this.category = category;
    }

    /** Options in the "gameplay" category are server-side settings. */
    public boolean isServer() {
        return "gameplay".equals(category);
    }

    // --- text (a missing key shows its own path) -----------

    public String name() {
        return I18n.func_135052_a("btb.options." + id + ".name");
    }

    public String desc() {
        return I18n.func_135052_a("btb.options." + id + ".desc");
    }

    /** Empty when the option has no extra text beyond name and desc. */
    public String more() {
        String key = "btb.options." + id + ".more";
        String text = I18n.func_135052_a(key);
        // A missing key comes back as the key itself, which is how absence is detected.
        return text.equals(key) ? "" : text;
    }

    // --- access (nothing cached but the Field handle) --------------

    private Property property() {
        if (kind == Kind.ACTION || ModConfig.cfg == null) return null;
        return ModConfig.cfg.getCategory(category).get(id);
    }

    private Field field() {
        if (kind == Kind.ACTION) return null;
        if (!fieldResolved) {
            // Marked before the lookup so a missing field is looked up and logged only once. The
            // row then reads 0 and ignores writes.
            fieldResolved = true;
            try {
                // getField finds only public fields, and the null receiver in get and set means
                // the field has to be static.
                field = ModConfig.class.getField(id);
            } catch (NoSuchFieldException e) {
                OnePointSevenMod.LOG.warn("Options screen: ModConfig has no field {}", id);
            }
        }
        return field;
    }

    /** Current value as a number: booleans report 0/1. */
    public double get() {
        if (virtual != null) return virtual.get();
        Field f = field();
        if (f == null) return 0;
        try {
            Class<?> t = f.getType();
            if (t == boolean.class) return f.getBoolean(null) ? 1 : 0;
            if (t == int.class) return f.getInt(null);
            if (t == float.class) return f.getFloat(null);
            if (t == double.class) return f.getDouble(null);
        } catch (IllegalAccessException ignored) {
        }
        // Field types other than boolean, int, float and double read as 0.
        return 0;
    }

    public boolean on() {
        // Same 0.5 threshold that set uses to turn a number into a boolean.
        return get() >= 0.5;
    }

    /** Sets the value, clamped and snapped, and writes it through to the config property as well. */
    public void set(double value) {
        if (virtual != null) {
            // A virtual row is still clamped and snapped by its own kind first, so the provider
            // only receives whole numbers inside the row's range.
            virtual.set((int) Math.round(clampAndSnap(value)));
            return;
        }
        Field f = field();
        // The property is null while no config is loaded, and the field is then written alone.
        Property p = property();
        if (f == null) return;
        value = clampAndSnap(value);
        try {
            Class<?> t = f.getType();
            if (t == boolean.class) {
                boolean b = value >= 0.5;
                f.setBoolean(null, b);
                if (p != null) p.set(b);
            } else if (t == int.class) {
                int i = (int) Math.round(value);
                f.setInt(null, i);
                if (p != null) p.set(i);
            } else if (t == float.class) {
                f.setFloat(null, (float) value);
                if (p != null) p.set(value);
            } else if (t == double.class) {
                f.setDouble(null, value);
                if (p != null) p.set(value);
            }
        } catch (IllegalAccessException ignored) {
        }
    }

    /** The config property's default. */
    public double defaultValue() {
        if (virtual != null) return virtual.defaultValue();
        Property p = property();
        if (p == null) return 0;
        String d = p.getDefault();
        // Anything but "true", ignoring case, counts as off.
        if (kind == Kind.TOGGLE) return Boolean.parseBoolean(d) ? 1 : 0;
        try {
            return Double.parseDouble(d);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public boolean isDefault() {
        // The tolerance matches the six-decimal rounding in clampAndSnap, so a snapped value
        // compares equal to its default.
        return kind == Kind.ACTION || Math.abs(get() - defaultValue()) < 1e-6;
    }

    /** Back to the config property's default. */
    public void reset() {
        if (kind != Kind.ACTION) set(defaultValue());
    }

    // --- stepped values: cycle wraps, a slider snaps to its step -------------------------------

    double clampAndSnap(double value) {
        if (kind == Kind.TOGGLE) return value >= 0.5 ? 1 : 0;
        // Double modulo so that negative input wraps as well: with cycleSize 4, -1 gives (-1 % 4 +
        // 4) % 4 = 3, and 5 gives 1. A CYCLE row needs cycleSize above zero, or the integer modulo
        // throws.
        if (kind == Kind.CYCLE) return (((int) Math.round(value) % cycleSize) + cycleSize) % cycleSize;
        double v = Math.max(min, Math.min(max, value));
        // Steps count from min, not from zero: min 0.1, step 0.1 and value 0.37 give 0.1 +
        // round(2.7) * 0.1 = 0.4.
        if (step > 0) v = min + Math.round((v - min) / step) * step;
        v = Math.round(v * 1e6) / 1e6; // Snapping 0.05 steps leaves 0.15000000000000002
        // Clamped again because snapping can overshoot: min 0, max 1, step 0.4 and value 1 snap to
        // 1.2, which comes back to 1.
        return Math.max(min, Math.min(max, v));
    }

    /** Position of the current value along the slider's axis, {@code 0..1}. */
    public double fraction() {
        double v = get();
        if (log) {
            double lo = Math.max(1e-6, min);
            // A min of 0 is lifted to 1e-6 so the logarithm stays finite. With min 0.1, max 4 and
            // value 0.4, the position is ln 4 / ln 40, about 0.38.
            return Math.log(Math.max(lo, v) / lo) / Math.log(max / lo);
        }
        return (v - min) / (max - min);
    }

    /** Jumps to a position along the axis and snaps at once; on a log axis rounds to two significant digits. */
    public void setFraction(double t) {
        t = Math.max(0, Math.min(1, t));
        if (log) {
            double lo = Math.max(1e-6, min);
            double raw = lo * Math.pow(max / lo, t);
            // One power of ten below the value's magnitude, so rounding keeps two significant
            // digits: raw 2.37 gives mag 0.1 and 2.4, and raw 1234 gives mag 100 and 1200. set
            // then snaps that to the step as well.
            double mag = Math.pow(10, Math.floor(Math.log10(raw)) - 1);
            set(Math.round(raw / mag) * mag);
        } else {
            set(min + t * (max - min));
        }
    }

    public String display() {
        return display(get());
    }

    public String display(double v) {
        if (kind == Kind.TOGGLE) return I18n.func_135052_a(v >= 0.5 ? "btb.options.on" : "btb.options.off");
        if (kind == Kind.CYCLE) {
            int i = (int) Math.round(v);
            String key = "btb.options." + id + ".value." + i;
            String text = I18n.func_135052_a(key);
            // Positions without their own text fall back to a shared pattern that receives the
            // index.
            return text.equals(key) ? I18n.func_135052_a("btb.options." + id + ".value.n", i) : text;
        }
        // Anything below 0.5 counts as zero here.
        if (zeroIsOff && v < 0.5) return I18n.func_135052_a("btb.options.off");
        switch (unit) {
            // The stored value is a fraction: 0.35 renders as 35%.
            case PERCENT: return Math.round(v * 100) + "%";
            // Locale.ROOT keeps the decimal separator a dot, so 1.5 renders as ×1.5.
            case TIMES: return String.format(Locale.ROOT, "×%.1f", v);
            case BLOCKS: return I18n.func_135052_a("btb.options.unit.blocks", group(Math.round(v)));
            case TICKS: return I18n.func_135052_a("btb.options.unit.ticks", Math.round(v));
            // Stored in bits per second and shown in thousands: 12000 renders as 12.
            case KBPS: return I18n.func_135052_a("btb.options.unit.kbps", Math.round(v / 1000));
            default: return String.valueOf(Math.round(v));
        }
    }

    /** Groups digits by three with spaces. */
    private static String group(long v) {
        String s = String.valueOf(v);
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            // A space goes before each remaining group of three: 1234567 becomes 1 234 567.
            if (i > 0 && (s.length() - i) % 3 == 0) out.append(' ');
            out.append(s.charAt(i));
        }
        return out.toString();
    }

    /** A settings provider behind a row that does not map straight onto its {@link BtbOption#id id} field.
     *  Values are the same doubles {@link BtbOption#get()} reports. */
    interface Virtual {
        double get();

        /** {@code value} is the row's value, already clamped, snapped and rounded. */
        void set(int value);

        double defaultValue();

        /** Whether the provider also writes other rows than its own. */
        boolean coversOtherRows();
    }
}
