// Stand-in for Minecraft 1.7.10: net.minecraft.dispenser.IBehaviorDispenseItem (no registry serves it); only what this mod uses.
package net.minecraft.dispenser;

import net.minecraft.item.ItemStack;

public interface IBehaviorDispenseItem {
    default ItemStack func_82482_a(IBlockSource source, ItemStack stack) {
        return null;
    }
}
