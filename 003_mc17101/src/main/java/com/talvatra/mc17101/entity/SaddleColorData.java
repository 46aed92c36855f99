/*
 * Stores a saddle's colour as an int under one key in the item's NBT compound, where only 0 to 15
 * count as colours. Reads give -1 when the stack, its tag or a numeric entry is missing, and
 * writing an out-of-range value removes the key rather than storing it.
 */
package com.talvatra.mc17101.entity;

import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;

/**
 * Reads and writes a saddle's colour (0 to 15) in its item NBT. A missing
 * or invalid value reads as {@link #UNCOLORED}.
 */
public final class SaddleColorData {

    public static final String NBT_KEY = "BtbSaddleColor";
    public static final int UNCOLORED = -1;
    public static final int MIN_COLOR = 0;
    public static final int MAX_COLOR = 15;

    private SaddleColorData() {}

    /**
     * Example: 16 or -5 becomes -1, while 7 stays 7.
     */
    public static int sanitize(int color) {
        return color >= MIN_COLOR && color <= MAX_COLOR ? color : UNCOLORED;
    }

    public static int get(ItemStack saddle) {
        if (saddle == null || !saddle.func_77942_o()) return UNCOLORED;
        NBTTagCompound tag = saddle.func_77978_p();
        // 99 matches any numeric tag type
        return tag.func_150297_b(NBT_KEY, 99)
            ? sanitize(tag.func_74762_e(NBT_KEY))
            : UNCOLORED;
    }

    public static void set(ItemStack saddle, int color) {
        if (saddle == null) return;
        int safeColor = sanitize(color);
        if (safeColor == UNCOLORED) {
            if (saddle.func_77942_o()) saddle.func_77978_p().func_82580_o(NBT_KEY);
            return;
        }
        // A stack may have no tag compound yet, so one is attached before the colour is written.
        if (!saddle.func_77942_o()) saddle.func_77982_d(new NBTTagCompound());
        saddle.func_77978_p().func_74768_a(NBT_KEY, safeColor);
    }
}
