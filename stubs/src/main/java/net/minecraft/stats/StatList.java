// Stand-in for Minecraft 1.7.10: net.minecraft.stats.StatList (no registry serves it); only what this mod uses.
package net.minecraft.stats;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.util.ChatComponentTranslation;

/** Every registered statistic, by id, and the per-block and per-item statistics. */
public class StatList {
    protected static Map field_75942_a = new HashMap();
    public static List field_75940_b = new ArrayList();
    public static List field_75938_d = new ArrayList();
    public static List field_75939_e = new ArrayList();
    public static final StatBase[] field_75934_C = new StatBase[4096];
    public static final StatBase[] field_75928_D = new StatBase[32000];
    public static final StatBase[] field_75929_E = new StatBase[32000];
    public static final StatBase[] field_75930_F = new StatBase[32000];

    public static StatBase field_75948_k = new StatBasic("stat.playOneMinute",
            new ChatComponentTranslation("stat.playOneMinute"), StatBase.field_75981_i).func_75966_h().func_75971_g();
    public static StatBase field_75945_l = new StatBasic("stat.walkOneCm",
            new ChatComponentTranslation("stat.walkOneCm"), StatBase.field_75979_j).func_75966_h().func_75971_g();

    static void func_151178_a(StatBase stat) {
        if (field_75942_a.containsKey(stat.field_75975_e)) {
            throw new RuntimeException("Duplicate stat id: \"" + stat.field_75975_e + "\"");
        }
        field_75940_b.add(stat);
        field_75942_a.put(stat.field_75975_e, stat);
    }

    public static StatBase func_151177_a(String id) {
        return (StatBase) field_75942_a.get(id);
    }
}
