// Stand-in for Minecraft 1.7.10: net.minecraft.client.gui.inventory.GuiBrewingStand (no registry serves it); only what this mod uses.
package net.minecraft.client.gui.inventory;

import net.minecraft.entity.player.InventoryPlayer;
import net.minecraft.tileentity.TileEntityBrewingStand;

public class GuiBrewingStand extends GuiContainer {
    public GuiBrewingStand(InventoryPlayer playerInventory, TileEntityBrewingStand stand) {
        super(null);
    }
    protected void func_146976_a(float partialTicks, int mouseX, int mouseY) {}
}
