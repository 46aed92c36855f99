// Stand-in for Minecraft 1.7.10: net.minecraft.inventory.Container (no registry serves it); only what this mod uses.
package net.minecraft.inventory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.item.ItemStack;

/** A set of slots a player works with. Clicks and merges are plain (no simulation). */
public abstract class Container {
    public List field_75153_a = new ArrayList();
    public List<Slot> field_75151_b = new ArrayList<>();
    public int field_75152_c;
    protected List field_75149_d = new ArrayList();

    protected Slot func_75146_a(Slot slot) {
        slot.field_75222_d = field_75151_b.size();
        field_75151_b.add(slot);
        field_75153_a.add(null);
        return slot;
    }

    public Slot func_75139_a(int index) {
        return field_75151_b.get(index);
    }

    public Slot func_75147_a(IInventory inventory, int index) {
        for (Slot slot : field_75151_b) {
            if (slot.field_75224_c == inventory && slot.getSlotIndex() == index) return slot;
        }
        return null;
    }

    public void func_75141_a(int index, ItemStack stack) {
        func_75139_a(index).func_75215_d(stack);
    }

    public void func_75142_b() {
    }

    /**
     * Does nothing and returns null here; Minecraft's slot click moves stacks between slot and
     * cursor.
     */
    public ItemStack func_75144_a(int slot, int button, int mode, EntityPlayer player) {
        return null;
    }

    public ItemStack func_82846_b(EntityPlayer player, int index) {
        return null;
    }

    public boolean func_75145_c(EntityPlayer player) {
        return false;
    }

    public void func_75130_a(IInventory inventory) {
        func_75142_b();
    }

    public void func_75134_a(EntityPlayer player) {
    }

    /**
     * Always false here, unlike Minecraft, which merges the stack into the slots from start to
     * end.
     */
    protected boolean func_75135_a(ItemStack stack, int start, int end, boolean reverse) {
        return false;
    }
}
