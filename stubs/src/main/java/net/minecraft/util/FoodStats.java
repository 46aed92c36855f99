// Stand-in for Minecraft 1.7.10: net.minecraft.util.FoodStats (no registry serves it); only what this mod uses.
package net.minecraft.util;

import net.minecraft.nbt.NBTTagCompound;

public class FoodStats {
    private int field_75127_a = 20;
    private float field_75125_b = 5.0F;

    public void func_75122_a(int food, float saturation) {
        field_75127_a = Math.min(food + field_75127_a, 20);
        field_75125_b = Math.min(field_75125_b + food * saturation * 2.0F, field_75127_a);
    }

    public void func_75112_a(NBTTagCompound tag) {
        if (tag.func_150297_b("foodLevel", 99)) {
            field_75127_a = tag.func_74762_e("foodLevel");
            field_75125_b = tag.func_74760_g("foodSaturationLevel");
        }
    }

    /**
     * Writes only the food level and saturation; vanilla also writes "foodTickTimer" and
     * "foodExhaustionLevel".
     */
    public void func_75117_b(NBTTagCompound tag) {
        tag.func_74768_a("foodLevel", field_75127_a);
        tag.func_74776_a("foodSaturationLevel", field_75125_b);
    }

    public int func_75116_a() {
        return field_75127_a;
    }

    public float func_75115_e() {
        return field_75125_b;
    }
}
