// Stand-in for Minecraft 1.7.10: net.minecraft.inventory.AnimalChest (no registry serves it); only what this mod uses.
package net.minecraft.inventory;

public class AnimalChest extends InventoryBasic {
    public AnimalChest(String name, int size) {
        super(name, false, size);
    }
}
