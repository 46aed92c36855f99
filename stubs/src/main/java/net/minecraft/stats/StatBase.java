// Stand-in for Minecraft 1.7.10: net.minecraft.stats.StatBase (no registry serves it); only what this mod uses.
package net.minecraft.stats;

import java.util.Locale;

import net.minecraft.util.IChatComponent;

/** A statistic with an id and a display name; registering puts it in StatList. */
public class StatBase {
    public static IStatType field_75980_h = value -> String.format(Locale.US, "%,d", value);
    /**
     * Always minutes to two places, so 72000 ticks gives "60.00 min"; the game picks seconds,
     * minutes, hours, days or years by size.
     */
    public static IStatType field_75981_i = value -> String.format(Locale.US, "%.2f min", value / 20.0D / 60.0D);
    public static IStatType field_75979_j = value -> String.format(Locale.US, "%.2f m", value / 100.0D);

    public final String field_75975_e;
    private final IChatComponent field_75978_a;
    private final IStatType field_75976_b;

    public StatBase(String id, IChatComponent name, IStatType type) {
        this.field_75975_e = id;
        this.field_75978_a = name;
        this.field_75976_b = type;
    }

    public StatBase(String id, IChatComponent name) {
        this(id, name, field_75980_h);
    }

    public StatBase func_75966_h() {
        return this;
    }

    public StatBase func_75971_g() {
        StatList.func_151178_a(this);
        return this;
    }

    public boolean func_75967_d() {
        return false;
    }

    public String func_75968_a(int value) {
        return field_75976_b.func_75843_a(value);
    }

    public IChatComponent func_150951_e() {
        return field_75978_a;
    }

    @Override
    public String toString() {
        return "Stat{id=" + field_75975_e + "}";
    }
}
