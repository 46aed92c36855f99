// Stand-in for Minecraft 1.7.10: net.minecraft.client.gui.inventory.GuiInventory (no registry serves it); only what this mod uses.
package net.minecraft.client.gui.inventory;

import net.minecraft.client.renderer.InventoryEffectRenderer;
import net.minecraft.entity.player.EntityPlayer;

public class GuiInventory extends InventoryEffectRenderer {
    public GuiInventory(EntityPlayer player) {
        super(null);
    }
}
