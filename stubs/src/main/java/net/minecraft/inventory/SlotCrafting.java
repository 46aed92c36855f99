// Stand-in for Minecraft 1.7.10: net.minecraft.inventory.SlotCrafting (no registry serves it); only what this mod uses.
package net.minecraft.inventory;

import net.minecraft.entity.player.EntityPlayer;

public class SlotCrafting extends Slot {
    public SlotCrafting(EntityPlayer player, IInventory craftMatrix, IInventory result, int index, int x, int y) {
        super(result, index, x, y);
    }
}
