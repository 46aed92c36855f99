// Stand-in for Minecraft 1.7.10: net.minecraft.inventory.ContainerBrewingStand (no registry serves it); only what this mod uses.
package net.minecraft.inventory;

import net.minecraft.entity.player.InventoryPlayer;
import net.minecraft.tileentity.TileEntityBrewingStand;

/** The three bottle slots and the ingredient slot, then the player's inventory. */
public class ContainerBrewingStand extends Container {
    public ContainerBrewingStand(InventoryPlayer playerInventory, TileEntityBrewingStand stand) {
        func_75146_a(new Slot(stand, 0, 0, 0));
        func_75146_a(new Slot(stand, 1, 0, 0));
        func_75146_a(new Slot(stand, 2, 0, 0));
        func_75146_a(new Slot(stand, 3, 0, 0));
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) func_75146_a(new Slot(playerInventory, col + row * 9 + 9, 0, 0));
        }
        for (int col = 0; col < 9; col++) func_75146_a(new Slot(playerInventory, col, 0, 0));
    }
}
