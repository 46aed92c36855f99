// Stand-in for Minecraft 1.7.10: net.minecraft.item.ItemEnchantedBook (no registry serves it); only what this mod uses.
package net.minecraft.item;

import net.minecraft.enchantment.EnchantmentData;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;

/** A book keeping enchantments in its "StoredEnchantments" list. */
public class ItemEnchantedBook extends Item {
    public NBTTagList func_92110_g(ItemStack stack) {
        return stack.func_77978_p() != null && stack.func_77978_p().func_150297_b("StoredEnchantments", 9)
                ? stack.func_77978_p().func_150295_c("StoredEnchantments", 10) : new NBTTagList();
    }

    /**
     * This stub always appends a new entry, whereas the game's ItemEnchantedBook raises an
     * existing entry with the same id to the higher level instead.
     */
    public void func_92115_a(ItemStack stack, EnchantmentData data) {
        if (stack.func_77978_p() == null) stack.func_77982_d(new NBTTagCompound());
        NBTTagCompound root = stack.func_77978_p();
        if (!root.func_150297_b("StoredEnchantments", 9)) root.func_74782_a("StoredEnchantments", new NBTTagList());
        NBTTagList list = root.func_150295_c("StoredEnchantments", 10);
        NBTTagCompound tag = new NBTTagCompound();
        tag.func_74777_a("id", (short) data.field_76302_b.field_77352_x);
        tag.func_74777_a("lvl", (short) data.field_76303_c);
        list.func_74742_a(tag);
    }

    public ItemStack func_92111_a(EnchantmentData data) {
        ItemStack stack = new ItemStack(this);
        func_92115_a(stack, data);
        return stack;
    }
}
