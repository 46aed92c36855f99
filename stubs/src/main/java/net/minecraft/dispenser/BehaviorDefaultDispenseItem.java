// Stand-in for Minecraft 1.7.10: net.minecraft.dispenser.BehaviorDefaultDispenseItem (no registry serves it); only what this mod uses.
package net.minecraft.dispenser;

import net.minecraft.item.ItemStack;

/** Drops the item in front of the dispenser; the stand-in world spawns nothing, so it only takes one item. */
public class BehaviorDefaultDispenseItem implements IBehaviorDispenseItem {
    protected ItemStack func_82487_b(IBlockSource source, ItemStack stack) {
        stack.func_77979_a(1);
        return stack;
    }
}
