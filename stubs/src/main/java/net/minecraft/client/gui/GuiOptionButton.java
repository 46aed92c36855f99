// Stand-in for Minecraft 1.7.10: net.minecraft.client.gui.GuiOptionButton (no registry serves it); only what this mod uses.
package net.minecraft.client.gui;

import net.minecraft.client.settings.GameSettings;

public class GuiOptionButton extends GuiButton {
    private final GameSettings.Options option;

    public GuiOptionButton(int id, int x, int y, GameSettings.Options option, String text) {
        super(id, x, y, 150, 20, text);
        this.option = option;
    }

    public GameSettings.Options func_146136_c() { return option; }
}
