// Stand-in for Minecraft 1.7.10: net.minecraft.client.gui.inventory.GuiCrafting (no registry serves it); only what this mod uses.
package net.minecraft.client.gui.inventory;

import net.minecraft.entity.player.InventoryPlayer;
import net.minecraft.world.World;

public class GuiCrafting extends GuiContainer {
    public GuiCrafting(InventoryPlayer playerInventory, World world, int x, int y, int z) {
        super(null);
    }
    protected void func_146976_a(float partialTicks, int mouseX, int mouseY) {}
}
