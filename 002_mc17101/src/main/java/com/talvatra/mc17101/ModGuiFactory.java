/*
 * Lets Forge open ModConfigGui as this mod's configuration screen; MyMod names this class in its
 * @Mod guiFactory attribute. It offers no runtime option categories or handlers and needs no
 * setup.
 */
package com.talvatra.mc17101;

import cpw.mods.fml.client.IModGuiFactory;

import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiScreen;

public class ModGuiFactory implements IModGuiFactory {
    @Override
    public void initialize(Minecraft mc) {}

    @Override
    public Class<? extends GuiScreen> mainConfigGuiClass() {
        return ModConfigGui.class;
    }

    @Override
    public Set<RuntimeOptionCategoryElement> runtimeGuiCategories() {
        return null;
    }

    @Override
    public RuntimeOptionGuiHandler getHandlerFor(RuntimeOptionCategoryElement e) {
        return null;
    }
}
