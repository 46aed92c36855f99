// Stand-in for Minecraft 1.7.10: net.minecraft.dispenser.BehaviorDefaultDispenseItem (no registry serves it); only what this mod uses.
package net.minecraft.dispenser;

import net.minecraft.item.ItemStack;

/** Drops the item in front of the dispenser; the stand-in world spawns nothing, so it only takes one item. */
public class BehaviorDefaultDispenseItem implements IBehaviorDispenseItem {
    @Override
    public final ItemStack func_82482_a(IBlockSource source, ItemStack stack) {
        ItemStack rest = func_82487_b(source, stack);
        func_82485_a(source);
        return rest;
    }

    protected ItemStack func_82487_b(IBlockSource source, ItemStack stack) {
        stack.func_77979_a(1);
        return stack;
    }

    protected void func_82485_a(IBlockSource source) {
    }
}
