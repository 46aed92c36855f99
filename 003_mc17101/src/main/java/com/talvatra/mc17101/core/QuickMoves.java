package com.talvatra.mc17101.core;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.InventoryPlayer;
import net.minecraft.inventory.Container;
import net.minecraft.inventory.Slot;
import net.minecraft.item.ItemStack;

/**
 * Helpers for shift+click style moves: finding slots holding the same kind of item and moving a
 * single item out of a slot.
 */
public final class QuickMoves {

    private QuickMoves() {
    }

    /** Output-only slots: a filled slot that would not accept its own stack. */
    public static boolean isOutput(Slot slot) {
        ItemStack s = slot.func_75211_c();
        // An empty slot is never output-only; func_75214_a is asked about the slot's own stack.
        return s != null && !slot.func_75214_a(s);
    }

    /**
     * All slots in the same inventory and part as {@code clicked} holding a stack with the same item
     * and tags, excluding output-only slots and slots the player can't take from.
     */
    public static List<Slot> sameKind(Container c, Slot clicked, EntityPlayer player) {
        List<Slot> list = new ArrayList<Slot>();
        ItemStack s = clicked.func_75211_c();
        if (s == null) {
            return list;
        }
        for (Object o : c.field_75151_b) {
            Slot slot = (Slot) o;
            // Inventories are compared by identity and then by part, so hotbar and main inventory
            // slots never mix.
            if (slot.field_75224_c != clicked.field_75224_c) {
                continue;
            }
            if (part(slot) != part(clicked)) {
                continue;
            }
            if (slot.func_75211_c() != null) {
                ItemStack cur = slot.func_75211_c();
                if (slot.func_82869_a(player) && !isOutput(slot)) {
                    if (cur.func_77969_a(s) && ItemStack.func_77970_a(cur, s)) {
                        list.add(slot);
                    }
                }
            }
        }
        return list;
    }

    /** Slot region: for the player inventory hotbar 0..8 is 0, main inventory 9..35 is 1, anything
     *  above is 2; slots of other inventories are -1. */
    private static int part(Slot slot) {
        if (!(slot.field_75224_c instanceof InventoryPlayer)) {
            return -1;
        }
        int col = slot.getSlotIndex();
        // Example: index 8 gives 0, 9 gives 1 and 36 gives 2.
        return col < 9 ? 0 : (col < 36 ? 1 : 2);
    }

    /** Move exactly one item of the stack in {@code index} to where shift-click would put it, by
     *  letting Container.func_82846_b move a slot that temporarily holds a single item, then putting
     *  the rest back. Returns whether the single item left the slot. */
    public static boolean moveOne(Container c, EntityPlayer player, int index) {
        // Out-of-range indexes are rejected before func_75139_a is called.
        if (index < 0 || index >= c.field_75151_b.size()) {
            return false;
        }
        Slot slot = c.func_75139_a(index);
        ItemStack running = slot.func_75211_c();
        if (running == null || running.field_77994_a <= 0 || !slot.func_82869_a(player) || isOutput(slot)) {
            return false;
        }
        // running itself is never put back into the slot; it only serves as the template for the
        // rest.
        ItemStack orig = running.func_77946_l();
        orig.field_77994_a = 1;
        // Example: a stack of 10 leaves back = 9, and if the single item cannot move, the 1 left
        // behind makes it 10 again.
        int back = running.field_77994_a - 1;
        slot.func_75215_d(orig);
        c.func_82846_b(player, index);
        ItemStack left = slot.func_75211_c();
        back += left == null ? 0 : left.field_77994_a;
        if (back > 0) {
            ItemStack rest = running.func_77946_l();
            rest.field_77994_a = back;
            slot.func_75215_d(rest);
        } else {
            slot.func_75215_d(null);
        }
        // True only when func_82846_b emptied the slot that held the single item.
        return left == null;
    }
}
