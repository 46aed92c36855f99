// Stand-in for Minecraft 1.7.10: net.minecraft.nbt.NBTTagCompound (no registry serves it); only what this mod uses.
package net.minecraft.nbt;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/** A map from names to values (plain Java values, or NBTTagList/NBTTagCompound). */
public class NBTTagCompound extends NBTBase {
    /**
     * Keeps keys in insertion order, so saves and toString list them in the order they were set,
     * whereas Minecraft backs a compound with a HashMap that has no set order.
     */
    final Map<String, Object> values = new LinkedHashMap<>();

    public NBTTagCompound() {
    }

    @Override
    public byte func_74732_a() {
        return 10;
    }

    @Override
    public NBTBase func_74737_b() {
        NBTTagCompound copy = new NBTTagCompound();
        for (Map.Entry<String, Object> e : values.entrySet()) copy.values.put(e.getKey(), copyOf(e.getValue()));
        return copy;
    }

    public Set<String> func_150296_c() {
        return values.keySet();
    }

    public boolean func_74764_b(String key) {
        return values.containsKey(key);
    }

    /** Whether the key holds a value of the given type id (99: any number). */
    public boolean func_150297_b(String key, int type) {
        byte id = func_150299_b(key);
        if (id == type) return true;
        return type == 99 && id >= 1 && id <= 6;
    }

    public byte func_150299_b(String key) {
        Object v = values.get(key);
        return v == null ? 0 : idOf(v);
    }

    public boolean func_82582_d() {
        return values.isEmpty();
    }

    public void func_82580_o(String key) {
        values.remove(key);
    }

    public void func_74782_a(String key, NBTBase tag) {
        if (tag instanceof NBTTagString) values.put(key, ((NBTTagString) tag).func_150285_a_());
        else if (tag instanceof NBTTagDouble) values.put(key, ((NBTTagDouble) tag).func_150286_g());
        else values.put(key, tag);
    }

    public void func_74774_a(String key, byte value) {
        values.put(key, value);
    }

    public void func_74777_a(String key, short value) {
        values.put(key, value);
    }

    public void func_74768_a(String key, int value) {
        values.put(key, value);
    }

    public void func_74772_a(String key, long value) {
        values.put(key, value);
    }

    public void func_74776_a(String key, float value) {
        values.put(key, value);
    }

    public void func_74780_a(String key, double value) {
        values.put(key, value);
    }

    public void func_74778_a(String key, String value) {
        values.put(key, value);
    }

    public void func_74783_a(String key, int[] value) {
        values.put(key, value);
    }

    public void func_74757_a(String key, boolean value) {
        values.put(key, (byte) (value ? 1 : 0));
    }

    /**
     * A missing key gives 0 as in Minecraft, but a key holding a non-number also gives 0 here,
     * where Minecraft throws on the failed cast.
     */
    private Number number(String key) {
        Object v = values.get(key);
        return v instanceof Number ? (Number) v : 0;
    }

    public byte func_74771_c(String key) {
        return number(key).byteValue();
    }

    public short func_74765_d(String key) {
        return number(key).shortValue();
    }

    public int func_74762_e(String key) {
        return number(key).intValue();
    }

    public long func_74763_f(String key) {
        return number(key).longValue();
    }

    public float func_74760_g(String key) {
        return number(key).floatValue();
    }

    public double func_74769_h(String key) {
        return number(key).doubleValue();
    }

    public boolean func_74767_n(String key) {
        return func_74771_c(key) != 0;
    }

    public String func_74779_i(String key) {
        Object v = values.get(key);
        return v instanceof String ? (String) v : "";
    }

    public int[] func_74759_k(String key) {
        Object v = values.get(key);
        return v instanceof int[] ? (int[]) v : new int[0];
    }

    public NBTTagCompound func_74775_l(String key) {
        Object v = values.get(key);
        return v instanceof NBTTagCompound ? (NBTTagCompound) v : new NBTTagCompound();
    }

    /** The list under the key if its elements have the given type id (or it is empty), else a new empty list. */
    public NBTTagList func_150295_c(String key, int type) {
        Object v = values.get(key);
        if (v instanceof NBTTagList) {
            NBTTagList list = (NBTTagList) v;
            if (list.func_74745_c() == 0 || list.func_150303_d() == type) return list;
        }
        return new NBTTagList();
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof NBTTagCompound)) return false;
        Map<String, Object> other = ((NBTTagCompound) o).values;
        if (!other.keySet().equals(values.keySet())) return false;
        for (Map.Entry<String, Object> e : values.entrySet()) {
            Object a = e.getValue(), b = other.get(e.getKey());
            if (a instanceof byte[] && b instanceof byte[]) {
                if (!java.util.Arrays.equals((byte[]) a, (byte[]) b)) return false;
            } else if (a instanceof int[] && b instanceof int[]) {
                if (!java.util.Arrays.equals((int[]) a, (int[]) b)) return false;
            } else if (!a.equals(b)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Only the key set is hashed here, while Minecraft hashes the whole map mixed with the
        // type id.
        return values.keySet().hashCode();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("{");
        for (Map.Entry<String, Object> e : values.entrySet()) {
            if (sb.length() > 1) sb.append(',');
            Object v = e.getValue();
            sb.append(e.getKey()).append(':').append(v instanceof String ? "\"" + v + "\"" : v instanceof int[]
                    ? java.util.Arrays.toString((int[]) v) : String.valueOf(v));
        }
        return sb.append('}').toString();
    }
}
