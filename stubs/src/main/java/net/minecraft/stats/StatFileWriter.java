// Stand-in for Minecraft 1.7.10: net.minecraft.stats.StatFileWriter (no registry serves it); only what this mod uses.
package net.minecraft.stats;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.util.IJsonSerializable;

/** The values of one player's statistics. */
public class StatFileWriter {
    protected final Map<StatBase, Integer> field_150875_a = new HashMap<>();
    /** The progress kept with some statistics' values (the biomes of Adventuring Time). */
    protected final Map<StatBase, IJsonSerializable> progress = new HashMap<>();

    public boolean func_77443_a(Achievement achievement) {
        return func_77444_a(achievement) > 0;
    }

    public boolean func_77442_b(Achievement achievement) {
        return achievement.field_75992_c == null || func_77443_a(achievement.field_75992_c);
    }

    public int func_77444_a(StatBase stat) {
        Integer value = field_150875_a.get(stat);
        return value == null ? 0 : value;
    }

    public void func_150873_a(EntityPlayer player, StatBase stat, int value) {
        field_150875_a.put(stat, value);
    }

    public IJsonSerializable func_150870_b(StatBase stat) {
        return progress.get(stat);
    }
}
