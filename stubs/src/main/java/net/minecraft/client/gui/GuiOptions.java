// Stand-in for Minecraft 1.7.10: net.minecraft.client.gui.GuiOptions (no registry serves it); only what this mod uses.
package net.minecraft.client.gui;

import net.minecraft.client.settings.GameSettings;

public class GuiOptions extends GuiScreen {
    public GuiOptions(GuiScreen parent, GameSettings settings) {}
}
