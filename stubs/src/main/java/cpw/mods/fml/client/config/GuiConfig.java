// Stand-in for Forge Mod Loader (FML): cpw.mods.fml.client.config.GuiConfig (no registry serves it); only what this mod uses.
package cpw.mods.fml.client.config;

import net.minecraft.client.gui.GuiScreen;
import java.util.List;

public class GuiConfig extends GuiScreen {
    public GuiConfig(GuiScreen parentScreen, List<IConfigElement> configElements, String modID, boolean allRequireWorldRestart,
            boolean allRequireMcRestart, String title) {}
}
