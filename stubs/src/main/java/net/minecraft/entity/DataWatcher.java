// Stand-in for Minecraft 1.7.10: net.minecraft.entity.DataWatcher (no registry serves it); only what this mod uses.
package net.minecraft.entity;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.item.ItemStack;

public class DataWatcher {
    private final Map<Integer, Object> values = new HashMap<Integer, Object>();

    /**
     * Overwrites an id already added, while Minecraft throws IllegalArgumentException for a
     * duplicate id or one above 31.
     */
    public void func_75682_a(int id, Object value) {
        values.put(id, value);
    }

    public void func_75692_b(int id, Object value) {
        values.put(id, value);
    }

    public byte func_75683_a(int id) {
        Object v = values.get(id);
        return v instanceof Number ? ((Number) v).byteValue() : 0;
    }

    public int func_75679_c(int id) {
        Object v = values.get(id);
        return v instanceof Number ? ((Number) v).intValue() : 0;
    }

    public float func_111145_d(int id) {
        Object v = values.get(id);
        return v instanceof Number ? ((Number) v).floatValue() : 0.0F;
    }

    public String func_75681_e(int id) {
        Object v = values.get(id);
        return v instanceof String ? (String) v : null;
    }

    public ItemStack func_82710_f(int id) {
        Object v = values.get(id);
        return v instanceof ItemStack ? (ItemStack) v : null;
    }
}
