// Stand-in for Minecraft 1.7.10: net.minecraft.inventory.InventoryMerchant (no registry serves it); only what this mod uses.
package net.minecraft.inventory;

import net.minecraft.entity.IMerchant;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.item.ItemStack;

/** The merchant's two payment slots and its result slot. */
public class InventoryMerchant implements IInventory {
    private final ItemStack[] field_70474_b = new ItemStack[3];

    public InventoryMerchant(EntityPlayer player, IMerchant merchant) {
    }

    @Override
    public int func_70302_i_() {
        return field_70474_b.length;
    }

    @Override
    public ItemStack func_70301_a(int slot) {
        return field_70474_b[slot];
    }

    @Override
    public ItemStack func_70304_b(int slot) {
        ItemStack stack = field_70474_b[slot];
        field_70474_b[slot] = null;
        return stack;
    }

    @Override
    public void func_70299_a(int slot, ItemStack stack) {
        field_70474_b[slot] = stack;
    }

    @Override
    public String func_145825_b() {
        return "mob.villager";
    }
}
