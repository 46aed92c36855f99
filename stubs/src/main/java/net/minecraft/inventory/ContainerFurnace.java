// Stand-in for Minecraft 1.7.10: net.minecraft.inventory.ContainerFurnace (no registry serves it); only what this mod uses.
package net.minecraft.inventory;

import net.minecraft.entity.player.InventoryPlayer;
import net.minecraft.tileentity.TileEntityFurnace;

/** The furnace's input, fuel and output slots, then the player's inventory. */
public class ContainerFurnace extends Container {
    public ContainerFurnace(InventoryPlayer playerInventory, TileEntityFurnace furnace) {
        func_75146_a(new Slot(furnace, 0, 56, 17));
        func_75146_a(new Slot(furnace, 1, 56, 53));
        func_75146_a(new Slot(furnace, 2, 116, 35));
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) func_75146_a(new Slot(playerInventory, col + row * 9 + 9, 8 + col * 18, 84 + row * 18));
        }
        for (int col = 0; col < 9; col++) func_75146_a(new Slot(playerInventory, col, 8 + col * 18, 142));
    }
}
