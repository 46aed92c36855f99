// Stand-in for Minecraft 1.7.10: net.minecraft.client.renderer.InventoryEffectRenderer (no registry serves it); only what this mod uses.
package net.minecraft.client.renderer;

import net.minecraft.client.gui.inventory.GuiContainer;

public class InventoryEffectRenderer extends GuiContainer {
}
