// Stand-in for Minecraft 1.7.10: net.minecraft.inventory.SlotFurnace (no registry serves it); only what this mod uses.
package net.minecraft.inventory;

import net.minecraft.entity.player.EntityPlayer;

public class SlotFurnace extends Slot {
    private EntityPlayer field_75229_a;

    public SlotFurnace(EntityPlayer player, IInventory inventory, int index, int x, int y) {
        super(inventory, index, x, y);
        this.field_75229_a = player;
    }
}
