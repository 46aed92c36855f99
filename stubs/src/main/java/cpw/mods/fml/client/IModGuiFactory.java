// Stand-in for Forge Mod Loader (FML): cpw.mods.fml.client.IModGuiFactory (no registry serves it); only what this mod uses.
package cpw.mods.fml.client;

import java.util.Set;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiScreen;

public interface IModGuiFactory {
    public static class RuntimeOptionCategoryElement {
    }

    public interface RuntimeOptionGuiHandler {
    }

    void initialize(Minecraft minecraftInstance);
    Class<? extends GuiScreen> mainConfigGuiClass();
    Set<RuntimeOptionCategoryElement> runtimeGuiCategories();
    RuntimeOptionGuiHandler getHandlerFor(RuntimeOptionCategoryElement element);
}
