// Stand-in for Minecraft 1.7.10: net.minecraft.client.gui.inventory.GuiFurnace (no registry serves it); only what this mod uses.
package net.minecraft.client.gui.inventory;

import net.minecraft.entity.player.InventoryPlayer;
import net.minecraft.tileentity.TileEntityFurnace;

public class GuiFurnace extends GuiContainer {
    public GuiFurnace(InventoryPlayer playerInventory, TileEntityFurnace furnace) {
        super(null);
    }
    protected void func_146976_a(float partialTicks, int mouseX, int mouseY) {}
}
