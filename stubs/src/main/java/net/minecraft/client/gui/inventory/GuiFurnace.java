// Stand-in for Minecraft 1.7.10: net.minecraft.client.gui.inventory.GuiFurnace (no registry serves it); only what this mod uses.
package net.minecraft.client.gui.inventory;

public class GuiFurnace extends GuiContainer {
}
