// Stand-in for Minecraft 1.7.10: net.minecraft.client.gui.inventory.GuiChest (no registry serves it); only what this mod uses.
package net.minecraft.client.gui.inventory;

import net.minecraft.inventory.IInventory;

public class GuiChest extends GuiContainer {
    public GuiChest(IInventory playerInventory, IInventory chestInventory) {
        super(null);
    }
}
