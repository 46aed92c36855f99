// Stand-in for Minecraft 1.7.10: net.minecraft.inventory.ContainerChest (no registry serves it); only what this mod uses.
package net.minecraft.inventory;

/** A chest's slots, then the player's inventory. */
public class ContainerChest extends Container {
    public ContainerChest(IInventory playerInventory, IInventory chest) {
        int rows = chest.func_70302_i_() / 9;
        for (int i = 0; i < chest.func_70302_i_(); i++) func_75146_a(new Slot(chest, i, 8 + i % 9 * 18, 18 + i / 9 * 18));
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) func_75146_a(new Slot(playerInventory, col + row * 9 + 9, 8 + col * 18, 103 + row * 18));
        }
        for (int col = 0; col < 9; col++) func_75146_a(new Slot(playerInventory, col, 8 + col * 18, 161));
    }
}
