// Stand-in for Minecraft 1.7.10: net.minecraft.inventory.InventoryEnderChest (no registry serves it); only what this mod uses.
package net.minecraft.inventory;

public class InventoryEnderChest extends InventoryBasic {
    public InventoryEnderChest() {
        super("container.enderchest", false, 27);
    }
}
