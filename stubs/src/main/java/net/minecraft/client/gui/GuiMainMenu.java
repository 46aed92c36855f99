// Stand-in for Minecraft 1.7.10: net.minecraft.client.gui.GuiMainMenu (no registry serves it); only what this mod uses.
package net.minecraft.client.gui;

public class GuiMainMenu extends GuiScreen {
    private String field_73975_c = "missingno";
}
