// Stand-in for Minecraft 1.7.10: net.minecraft.inventory.ContainerPlayer (no registry serves it); only what this mod uses.
package net.minecraft.inventory;

public class ContainerPlayer extends Container {
    public InventoryCrafting field_75181_e = new InventoryCrafting(this, 2, 2);
}
