// Stand-in for Minecraft 1.7.10: net.minecraft.client.gui.GuiGameOver (no registry serves it); only what this mod uses.
package net.minecraft.client.gui;

public class GuiGameOver extends GuiScreen {
}
