// Stand-in for Minecraft 1.7.10: net.minecraft.inventory.Slot (no registry serves it); only what this mod uses.
package net.minecraft.inventory;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.item.ItemStack;

/** One slot of a container, over one slot of an inventory. */
public class Slot {
    private final int field_75225_a;
    public final IInventory field_75224_c;
    public int field_75222_d;
    public int field_75223_e;
    public int field_75221_f;

    public Slot(IInventory inventory, int index, int x, int y) {
        this.field_75224_c = inventory;
        this.field_75225_a = index;
        this.field_75223_e = x;
        this.field_75221_f = y;
    }

    public ItemStack func_75211_c() {
        return field_75224_c.func_70301_a(field_75225_a);
    }

    public boolean func_75216_d() {
        return func_75211_c() != null;
    }

    public void func_75215_d(ItemStack stack) {
        field_75224_c.func_70299_a(field_75225_a, stack);
        func_75218_e();
    }

    public void func_75218_e() {
        field_75224_c.func_70296_d();
    }

    public int func_75219_a() {
        return field_75224_c.func_70297_j_();
    }

    public boolean func_75214_a(ItemStack stack) {
        return true;
    }

    public boolean func_82869_a(EntityPlayer player) {
        return true;
    }

    public void func_82870_a(EntityPlayer player, ItemStack stack) {
        func_75218_e();
    }

    /**
     * Empty here; Minecraft compares two stacks of the same item and passes any count gained to
     * the crafting hook.
     */
    public void func_75220_a(ItemStack newStack, ItemStack oldStack) {
    }

    public int getSlotIndex() {
        return field_75225_a;
    }
}
