// Stand-in for Minecraft 1.7.10: net.minecraft.inventory.SlotCrafting (no registry serves it); only what this mod uses.
package net.minecraft.inventory;

import net.minecraft.entity.player.EntityPlayer;

public class SlotCrafting extends Slot {
    private final IInventory field_75239_a;
    private EntityPlayer field_75238_b;

    public SlotCrafting(EntityPlayer player, IInventory craftMatrix, IInventory result, int index, int x, int y) {
        super(result, index, x, y);
        this.field_75238_b = player;
        this.field_75239_a = craftMatrix;
    }
}
