// Stand-in for Minecraft 1.7.10: net.minecraft.client.gui.inventory.GuiContainer (no registry serves it); only what this mod uses.
package net.minecraft.client.gui.inventory;

import net.minecraft.client.gui.GuiScreen;

public class GuiContainer extends GuiScreen {
}
