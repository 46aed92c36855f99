// Stand-in for Minecraft 1.7.10: net.minecraft.client.gui.inventory.GuiContainerCreative (no registry serves it); only what this mod uses.
package net.minecraft.client.gui.inventory;

import net.minecraft.client.renderer.InventoryEffectRenderer;
import net.minecraft.entity.player.EntityPlayer;

public class GuiContainerCreative extends InventoryEffectRenderer {
    public GuiContainerCreative(EntityPlayer player) {
        super(null);
    }
}
