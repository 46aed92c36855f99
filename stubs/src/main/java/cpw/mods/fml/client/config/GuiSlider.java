// Stand-in for Forge Mod Loader (FML): cpw.mods.fml.client.config.GuiSlider (no registry serves it); only what this mod uses.
package cpw.mods.fml.client.config;

import net.minecraft.client.gui.GuiButton;

public class GuiSlider extends GuiButton {
    public GuiSlider(int id, int x, int y, String text) {
        super(id, x, y, text);
    }

    public double getValue() { return 0.0D; }
}
